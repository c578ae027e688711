/*
 * Wraps another calc engine client and records each executeOperation, copy and paste call into a
 * per-document file in the recording folder. createDocument must come first for a handle, because
 * it creates that file and registers it in the handle map that every record step looks up;
 * destroyDocument removes the entry again. Each recorded call writes the request before delegating
 * and the response or error after it, which gives the six-line items that CalcEngineRecordedFile
 * reads back. All other calls pass straight through to the wrapped client.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class CalcEngineRecorder implements ICalcEngineClient  {

    private CalcEngineRecorder() {
    }

    /**
     * mkdirs creates any missing parent folders; the check then throws IllegalArgumentException
     * when the path is still not a directory, e.g. when it names an existing regular file.
     */
    public static synchronized CalcEngineRecorder create(ICalcEngineClient iWrapped, String sRecordingPath) throws Exception {
        CalcEngineRecorder aInst = new CalcEngineRecorder();
        aInst.m_iWrapped = iWrapped;
        aInst.m_aRecordingPath = new File(sRecordingPath);
        aInst.m_aRecordingPath.mkdirs();
        Validate.isTrue(aInst.m_aRecordingPath.isDirectory(), "Could not create folder for recording CE client data at '" + aInst.m_aRecordingPath + "'.");

        return aInst;
    }

    @Override
    public void createDocument(String sDocHandle) throws Exception {
        // The engine document is created before the recording file, so a failure in the wrapped
        // call leaves neither a file nor a map entry behind.
        m_iWrapped.createDocument(sDocHandle);
        impl_createDocFile4Recording(sDocHandle);
    }

    @Override
    public void destroyDocument(String sDocHandle) throws Exception {
        m_iWrapped.destroyDocument(sDocHandle);
        impl_closeDocFile4Recording(sDocHandle);
    }

    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception {
        ECalcEngineError eState = ECalcEngineError.E_NONE;

        // Any Throwable, whether from the wrapped client or from writing a record, becomes
        // E_EXCEPTION plus an error record, so the caller gets a state instead of an exception. A
        // non-E_NONE state that the wrapped client returns normally is still recorded as a
        // response.
        try {

            impl_recordRequest(sDocHandle, CalcEngineRecordedFile.OP_EXECUTE, sOperationJSON);
            eState = m_iWrapped.executeOperation(sDocHandle, sOperationJSON, sResultJSON);
            impl_recordResponse(sDocHandle, CalcEngineRecordedFile.OP_EXECUTE, sResultJSON.toString());
        } catch(Throwable ex) {
            eState = ECalcEngineError.E_EXCEPTION;
            impl_recordError(sDocHandle, CalcEngineRecordedFile.OP_EXECUTE, ex);
        }

        return eState;
    }

    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperationJSONs) throws Exception {
        // Restored operations are passed on without being recorded, so a recording holds only the
        // calls made through the three recording methods.
        return m_iWrapped.restoreDocument(sDocHandle, lPagedOperationJSONs);
    }

    @Override
    public ECalcEngineError copy(String sSourceDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        ECalcEngineError eState = ECalcEngineError.E_NONE;

        try {

            String sRequest = CalcEngineRecordedFile.constructCopyRequest(aEvent);

            impl_recordRequest(sSourceDocHandle, CalcEngineRecordedFile.OP_COPY, sRequest);
            eState = m_iWrapped.copy(sSourceDocHandle, aEvent);
            // The wrapped copy returns its result in the event, so the response is read from the
            // event after the call.
            String sResponse = aEvent.sCopyOperationsJSON;
            impl_recordResponse(sSourceDocHandle, CalcEngineRecordedFile.OP_COPY, sResponse);

        } catch(Throwable ex) {
            eState = ECalcEngineError.E_EXCEPTION;
            impl_recordError(sSourceDocHandle, CalcEngineRecordedFile.OP_COPY, ex);
        }

        return eState;
    }

    @Override
    public ECalcEngineError paste(String sTargetDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        ECalcEngineError eState = ECalcEngineError.E_NONE;

        try {

            String sRequest = CalcEngineRecordedFile.constructPasteRequest(aEvent);

            impl_recordRequest(sTargetDocHandle, CalcEngineRecordedFile.OP_PASTE, sRequest);
            eState = m_iWrapped.paste(sTargetDocHandle, aEvent);
            // As with copy, the paste result comes back in the event.
            String sResponse = aEvent.sPasteOperationsJSON;
            impl_recordResponse(sTargetDocHandle, CalcEngineRecordedFile.OP_PASTE, sResponse);

        } catch(Throwable ex) {
            eState = ECalcEngineError.E_EXCEPTION;
            impl_recordError(sTargetDocHandle, CalcEngineRecordedFile.OP_PASTE, ex);
        }

        return eState;
    }

    @Override
    public String getVersion() throws Exception {
        return m_iWrapped.getVersion();
    }

    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception {
        m_iWrapped.setLogLevel(eLevel);
    }

    @Override
    public void dispose() throws Exception {
        // The null check lets dispose run more than once; after it the other methods have no
        // client to delegate to.
        if (m_iWrapped != null) {
            m_iWrapped.dispose();
        }
        m_iWrapped = null;
    }

    private void impl_recordRequest(String sDocHandle, String sOperation, String sData) throws Exception {
        CalcEngineRecordedFile aFile = impl_accessDocFile4Recording(sDocHandle);
        aFile.recordRequest(sOperation, sData);
    }

    private void impl_recordResponse(String sDocHandle, String sOperation, String sData) throws Exception {
        CalcEngineRecordedFile aFile = impl_accessDocFile4Recording(sDocHandle);
        aFile.recordResponse(sOperation, sData);
    }

    private void impl_recordError(String sDocHandle, String sOperation, Throwable aError) throws Exception {
        CalcEngineRecordedFile aFile = impl_accessDocFile4Recording(sDocHandle);
        aFile.recordError(sOperation, aError);
    }

    private CalcEngineRecordedFile impl_createDocFile4Recording(String sDocHandle) throws Exception {

        Map<String, CalcEngineRecordedFile> lRecordingFiles = mem_RecordingFiles();

        File aFileOnDisc = new File(m_aRecordingPath, sDocHandle + CalcEngineRecordedFile.EXTENSION);

        CalcEngineRecordedFile aDocFile = new CalcEngineRecordedFile();
        aDocFile.setFile(aFileOnDisc);
        aDocFile.create();

        // put replaces an earlier entry for the same handle, and the file name depends on the
        // handle alone, so reusing a handle adds records to the same file.
        lRecordingFiles.put(sDocHandle, aDocFile);

        return aDocFile;
    }

    private CalcEngineRecordedFile impl_accessDocFile4Recording(String sDocHandle) throws Exception {
        Map<String, CalcEngineRecordedFile> lRecordingFiles = mem_RecordingFiles();
        // Null for a handle that createDocument did not register, or that destroyDocument has
        // already removed.
        CalcEngineRecordedFile aDocFile = lRecordingFiles.get(sDocHandle);
        return aDocFile;
    }

    private void impl_closeDocFile4Recording(String sDocHandle) throws Exception {
        Map<String, CalcEngineRecordedFile> lRecordingFiles = mem_RecordingFiles();
        CalcEngineRecordedFile aFile = lRecordingFiles.get(sDocHandle);
        if(aFile != null) {
            aFile.close();
            lRecordingFiles.remove(sDocHandle);
        }
    }

    private Map<String, CalcEngineRecordedFile> mem_RecordingFiles() throws Exception {

        if(m_lOpenFiles == null) {
            // Created on first use and keyed by document handle.
            m_lOpenFiles = new HashMap<String, CalcEngineRecordedFile>(); // key = docHandle
        }

        return m_lOpenFiles;
    }

    private ICalcEngineClient m_iWrapped = null;
    private File m_aRecordingPath = null;
    private Map<String, CalcEngineRecordedFile> m_lOpenFiles = null;
}
