/*
 * Writes and reads a line-based recording of calc engine calls, one file per document. The record
 * methods append lines in the order a call happens. recordRequest writes the operation key, the
 * operation name, the request key and the serialized request. recordResponse or recordError then
 * writes its key and the serialized result, so a complete item takes six lines. getFirst and
 * getNext read the items back through one shared line cursor over content that is loaded once from
 * the file or the stream. The static helpers pack and split clipboard requests and print recorded
 * files item by item.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.openxchange.office_communication.tools.common.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class CalcEngineRecordedFile {

    public final static String EXTENSION = ".ops"; //operations
    public final static String ENCODING = "utf-8";
    /**
     * Passed to FileUtils.writeLines so each record is added to the end of the file instead of
     * replacing it.
     */
    public final static boolean APPEND = true;
    public final static String LINE_ENDING = "\n";

    public final static String KEY_OP = "operation";
    public final static String KEY_REQUEST = "request";
    public final static String KEY_RESPONSE = "response";
    public final static String KEY_ERROR = "error";

    public final static String OP_EXECUTE = "op_execute";
    public final static String OP_COPY = "op_copy";
    public final static String OP_PASTE = "op_paste";
    /**
     * Parsing cuts at the first occurrence only, so the selection JSON after it may itself contain
     * this text.
     */
    public final static String CLIPBOARDEVENT_SEPARATOR = "%|%"; //clipboardhandle %|% selection JSON

    public CalcEngineRecordedFile() throws Exception {
    }

    public void setFile(File aFile) throws Exception {
        m_aFile = aFile;
    }

    /**
     * The stream is read in full on the first read; when a file is also set, the file is read
     * instead.
     */
    public void setFile(InputStream aStream) throws Exception {
        m_aStream = aStream;
    }

    /**
     * createNewFile leaves an existing file untouched, so new records are appended after whatever
     * the file already holds.
     */
    public void create() throws Exception {
        // just create the (empty) file on disc.
        m_aFile.createNewFile();

    }

    public void close() throws Exception {
    }

    /**
     * The reader takes exactly one list entry per value, so each serialized value must fit on a
     * single line for the six-line layout to hold.
     */
    public <T extends Serializable> void recordRequest(String sOp, T aData) throws Exception {
        String sData = SerializationUtils.mapObject2String(aData);

        List<String> lLines = new ArrayList<String>();
        lLines.add(KEY_OP);
        lLines.add(sOp);
        lLines.add(KEY_REQUEST);
        lLines.add(sData);

        FileUtils.writeLines(m_aFile, ENCODING, lLines, LINE_ENDING, APPEND);
    }

    /**
     * Completes the item started by recordRequest; sOp is not written again, so the operation name
     * appears only in the request part.
     */
    public <T extends Serializable> void recordResponse(String sOp, T aData) throws Exception {
        String sData = SerializationUtils.mapObject2String(aData);

        List<String> lLines = new ArrayList<String>();
        lLines.add(KEY_RESPONSE);
        lLines.add(sData);

        FileUtils.writeLines(m_aFile, ENCODING, lLines, LINE_ENDING, APPEND);
    }

    /**
     * The error key takes the response slot, which impl_readItem accepts in place of the response
     * key.
     */
    public void recordError(String sOp, Throwable aError) throws Exception {
        String sData = SerializationUtils.mapObject2String(aError);

        List<String> lLines = new ArrayList<String>();
        lLines.add(KEY_ERROR);
        lLines.add(sData);

        FileUtils.writeLines(m_aFile, ENCODING, lLines, LINE_ENDING, APPEND);
    }

    public Triple<String, Object, Object> getFirst() throws Exception {
        // Rewinds the shared cursor so reading starts again at the first item; getNext continues
        // from wherever this leaves it.
        m_nActLine.setValue(0);
        return impl_readItem(m_nActLine);
    }

    public Triple<String, Object, Object> getNext() throws Exception {
        return impl_readItem(m_nActLine);
    }

    /**
     * Reads the six lines at nIndex and advances it by six, e.g. from 0 to 6 for the first item.
     * It returns null only when nIndex is at or past the end; a trailing item shorter than six
     * lines makes List.get throw. The keys are checked only after all six reads, so on a mismatch
     * the cursor has already moved on.
     */
    private Triple<String, Object, Object> impl_readItem(MutableInt nIndex) throws Exception {

        List<String> lLines = mem_FileContent();
        if (nIndex.intValue() >= lLines.size()) {
            return null;
        }

        String sOpKey = lLines.get(nIndex.intValue());
        nIndex.increment();

        String sOp = lLines.get(nIndex.intValue());
        nIndex.increment();

        String sRequestKey = lLines.get(nIndex.intValue());
        nIndex.increment();

        String sRequest  = lLines.get(nIndex.intValue());
        nIndex.increment();

        String sResponseKey = lLines.get(nIndex.intValue());
        nIndex.increment();

        String sResponse  = lLines.get(nIndex.intValue());
        nIndex.increment();

        Validate.isTrue( StringUtils.equals(sOpKey, KEY_OP), "KEY_OP not valid.");
        Validate.isTrue( StringUtils.equals(sRequestKey, KEY_REQUEST), "KEY_REQUEST not valid.");
        Validate.isTrue( StringUtils.equals(sResponseKey, KEY_RESPONSE)  || StringUtils.equals(sResponseKey, KEY_ERROR)  , "KEY_RESPONSE not valid.");

        Validate.notEmpty( sOp, "Miss operation.");
        Validate.notEmpty( sRequest, "Miss request.");

        // Both values go back through the helper that wrote them; for an error item the response
        // is the recorded Throwable.
        Object aRequest = SerializationUtils.mapString2Object(sRequest);
        Object aResponse = SerializationUtils.mapString2Object(sResponse);

        Triple<String, Object, Object> aItem = Triple.of(sOp, aRequest, aResponse);
        return aItem;
    }

    /**
     * For "h1%|%{"a":1}" this returns ("h1", "{"a":1}"); without the separator the whole string
     * becomes the handle and the selection is empty.
     */
    public static Pair<String, String> parsePasteRequest(String sRequest) throws Exception {
        String sHandle = StringUtils.substringBefore(sRequest, CLIPBOARDEVENT_SEPARATOR);
        String sSelection= StringUtils.substringAfter(sRequest, CLIPBOARDEVENT_SEPARATOR);

        Pair<String, String> lParts = Pair.of(sHandle, sSelection);
        return lParts;
    }



    /**
     * Joins the clipboard handle and the target selection JSON, which parsePasteRequest splits
     * again; a null field is appended as the text "null".
     */
    public static String constructPasteRequest(CalcEngineClipBoardEvent aEvent) throws Exception {

        StringBuffer sRequest = new StringBuffer(256);

        sRequest.append(aEvent.sClipboardHandle);
        sRequest.append(CLIPBOARDEVENT_SEPARATOR);
        sRequest.append(aEvent.sTargetSelectionJSON);

        return sRequest.toString();
    }

    public static Pair<String, String> parseCopyRequest(String sRequest) throws Exception {

        String sHandle = StringUtils.substringBefore(sRequest, CLIPBOARDEVENT_SEPARATOR);
        String sSelection= StringUtils.substringAfter(sRequest, CLIPBOARDEVENT_SEPARATOR);

        Pair<String, String> lParts = Pair.of(sHandle, sSelection);
        return lParts;
    }

    /**
     * Same layout as the paste request, but it carries the source selection, matching
     * parseCopyRequest.
     */
    public static String constructCopyRequest(CalcEngineClipBoardEvent aEvent) throws Exception {

        StringBuffer sRequest = new StringBuffer(256);

        sRequest.append(aEvent.sClipboardHandle);
        sRequest.append(CLIPBOARDEVENT_SEPARATOR);
        sRequest.append(aEvent.sSourceSelectionJSON);

        return sRequest.toString();
    }

    public static void verifyFiles(File aFolder) throws Exception {
        // listFiles returns null when aFolder is not an existing directory, so the loop needs a
        // real folder; every entry in it is read as a recording.
        File[] lFiles = aFolder.listFiles();
        for(File aFile : lFiles) {
            verifyFile(aFile);
        }

    }

    public static void verifyFile(File aFile) throws Exception {

        System.out.println("##### verify file '" + aFile.getAbsolutePath() + "' =======================");

        CalcEngineRecordedFile aVerify = new CalcEngineRecordedFile();
        aVerify.setFile(aFile);

        // For an empty file getFirst returns null, which prints as "<null>".
        Triple<String, Object, Object> aItem = aVerify.getFirst();
        System.out.println(toHumanReadableString(aItem));

        // Ends at the first null from getNext, which comes once the cursor reaches the end of the
        // cached lines.
        while (true) {
            aItem = aVerify.getNext();
            if (aItem == null) {
                return;
            }
            System.out.println(toHumanReadableString(aItem));
        }
    }

    public static String toHumanReadableString(Triple<String,Object,Object> aItem) throws Exception {

        if(aItem == null) {
            return "<null>";
        }

        // The request deserializes to String; the response of an error item is the Throwable.
        String sOp = aItem.getLeft();
        String sRequest = (String)aItem.getMiddle();
        // String.valueOf prints a null response as "null" instead of failing.
        String sResponse = String.valueOf(aItem.getRight());

        StringBuffer sString = new StringBuffer(256);
        sString.append(KEY_OP);
        sString.append(" = ");
        sString.append(sOp);
        sString.append(LINE_ENDING);

        // Only the three known operations are printed; any other name throws and ends verifyFile
        // for that file.
        if(StringUtils.equals(sOp, OP_EXECUTE)) {
            sString.append(KEY_REQUEST);
            sString.append(" = ");
            // An execute request is printed as recorded, since it is not split into clipboard
            // parts.
            sString.append(aItem.getMiddle());
            sString.append(LINE_ENDING);
        } else
        if(StringUtils.equals(sOp, OP_COPY)) {
            Pair<String, String> lParts = parseCopyRequest(sRequest);
            sString.append("clipboard-handle = ");
            sString.append(lParts.getLeft());
            sString.append(LINE_ENDING);
            sString.append("source-selection = ");
            sString.append(lParts.getRight());
            sString.append(LINE_ENDING);
        } else
        if(StringUtils.equals(sOp, OP_PASTE)) {
            Pair<String, String> lParts = parsePasteRequest(sRequest);
            sString.append("clipboard-handle = ");
            sString.append(lParts.getLeft());
            sString.append(LINE_ENDING);
            sString.append("target-selection = ");
            sString.append(lParts.getRight());
            sString.append(LINE_ENDING);
        } else  {
            throw new UnsupportedOperationException("Support for op '" + sOp + "' not implemented.");
        }

        sString.append(KEY_RESPONSE);
        sString.append(" = ");
        sString.append(sResponse);
        sString.append(LINE_ENDING);

        return sString.toString();
    }

    /**
     * Loads the lines once and keeps them, so records appended after the first read are not seen
     * by getFirst or getNext.
     */
    private List<String> mem_FileContent() throws Exception {

        if(m_aFileContent != null) {
            return m_aFileContent;
        }

        if(m_aFile != null) {

            m_aFileContent = FileUtils.readLines(m_aFile, ENCODING);

        } else

        if(m_aStream != null) {

            m_aFileContent = IOUtils.readLines(m_aStream, ENCODING);

        } else {
            throw new IOException("No file nor any stream content defined.");
        }

        return m_aFileContent;
    }

    /**
     * Prints every item of every file in a fixed local folder.
     */
    public static void main(String[] lArgs) throws Exception {

        File aFolder = new File("/tmp/ce-recording");
        verifyFiles(aFolder);
    }

    private File m_aFile = null;
    private InputStream m_aStream = null;
    private List<String> m_aFileContent = null;
    /**
     * Shared by getFirst and getNext; it always points at the first line of the next item.
     */
    private MutableInt m_nActLine = new MutableInt(0);
}
