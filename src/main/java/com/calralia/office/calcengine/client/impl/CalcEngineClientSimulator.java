/*
 * Simulates a calc engine by keeping an in-memory map from handle strings to Document records,
 * where each record collects the operation JSON sent to it in one growing text buffer.
 * createDocument and restoreDocument add entries and destroyDocument removes them.
 * executeOperation first requires the handle to pass the generator's validation, then reports
 * E_DOCUMENT_LOST for a handle with no entry, and otherwise records the operation and echoes it
 * back as the result. All methods of one instance share the same map, which mem_Documents creates
 * on first use.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;

//============================================================================
/**
 *  @implements ICalcEngineClient
 *
 */
public class CalcEngineClientSimulator implements ICalcEngineClient {

  //--------------------------------------------------------------------------
  private static final Log LOG = com.calralia.office.tools.logging.LogFactory.getJclLog( CalcEngineClientSimulator.class );

  //--------------------------------------------------------------------------
  private CalcEngineClientSimulator() throws Exception {
  }

  /**
   * The constructor is private, so this synchronized factory is the way to get an instance; each
   * call returns a new simulator whose document map is still empty.
   */
  public static synchronized CalcEngineClientSimulator  create() throws Exception {
    return new CalcEngineClientSimulator();
  }

  // ICalcEngineClient interface ------------------------------------------

  @Override
  public void  createDocument(String  sHandle) throws Exception {
    INFO("created new document ...");

    Map<String, Document> lDocs = mem_Documents();

    Document aDoc = new Document();
    aDoc.sHandle = sHandle;

    // A document already stored under the same handle is replaced, which drops the operations
    // recorded for it; the handle is not validated here.
    lDocs.put(sHandle, aDoc);

    INFO("... new document with handle ["+sHandle+"] created.");
  }


  @Override
  public void  destroyDocument(String  sHandle) throws Exception {
    INFO("destroy document with handle ["+sHandle+"] ...");

    // invalid or unknown handles are silently ignored
    if (impl_isHandleValid(sHandle) && impl_isHandleKnown(sHandle))
    {
      Map<String, Document> lDocs = mem_Documents();
      lDocs.remove(sHandle);
      return;
    }
  }


  @Override
  public ECalcEngineError  executeOperation(String       sHandle        ,
                                            String       sOperationJSON ,
                                            StringBuffer sResultJSON    ) throws Exception {
    INFO("execute operation ( handle='"+sHandle+"', operations='"+sOperationJSON+"' ) ...");

    // a) valid handle
    boolean bValidHandle = impl_isHandleValid(sHandle);
    // Validate.isTrue throws IllegalArgumentException with this message, so a malformed handle
    // fails with an exception, while a well-formed but unknown handle gets the E_DOCUMENT_LOST
    // code instead.
    Validate.isTrue (bValidHandle, "Invalid handle.");

    // b) handle known ... simulate event "DOC_LOST" and warning e_DOCUMENT_LOST
    boolean bKnownHandle = impl_isHandleKnown(sHandle);
    if ( ! bKnownHandle)
      return ECalcEngineError.E_DOCUMENT_LOST;

    Map<String, Document> lDocs = mem_Documents();

    Document aDoc = lDocs.get(sHandle);
    // Operations are appended with no separator, so executing "[a]" and then "[b]" leaves "[a][b]"
    // in the buffer.
    aDoc.lOperations.append(sOperationJSON);

    // c) echo the operations as result
    sResultJSON.setLength(0);
    // The buffer was cleared just before, so any text the caller left in it is discarded and the
    // result is exactly the operation string.
    sResultJSON.append(sOperationJSON);

    return ECalcEngineError.E_NONE;
  }


  @Override
  public ECalcEngineError  restoreDocument(String  sHandle                 ,
                                           String... lPagedOperationJSONs  ) throws Exception {
    Map<String, Document> lDocs = mem_Documents();

    // unknown handles get a new document
    Document aDoc = lDocs.get(sHandle);
    // An existing document keeps its recorded operations and the restored pages go after them; the
    // handle is not validated here.
    if (aDoc == null)
    {
      aDoc = new Document();
      lDocs.put(sHandle, aDoc);
    }

    // Pages are appended in argument order, so pages "p1" and "p2" restored into an empty document
    // give "p1p2"; with no pages, at most an empty document is added.
    for (String sOperationJSON : lPagedOperationJSONs)
      aDoc.lOperations.append(sOperationJSON);

    INFO("document with handle ["+sHandle+"] restored ...");

    return ECalcEngineError.E_NONE;
  }


  @Override
  public ECalcEngineError  copy(String                     sSourceDocHandle ,
                                CalcEngineClipBoardEvent aEvent           ) throws Exception {
    throw new UnsupportedOperationException("not implemented yet");
  }


  @Override
  public ECalcEngineError  paste(String                     sTargetDocHandle ,
                                 CalcEngineClipBoardEvent aEvent           ) throws Exception {
    throw new UnsupportedOperationException("not implemented yet");
  }


  @Override
  public String  getVersion() {
    return "Calc Engine Simulator 1.0 :-)";
  }


  @Override
  public void  setLogLevel(ELogLevel eLevel) throws Exception {
    // do not log internal
  }


  @Override
  public void  dispose() throws Exception {
    // nothing to do
  }

  // non ICalcEngineClient impl ------------------------------------------

  private static boolean impl_isSpecialOp(String sOp     ,
                                          String sSpecial) throws Exception {
    // This is a case-sensitive substring test, and StringUtils.contains returns false when either
    // argument is null.
    boolean bIs = StringUtils.contains(sOp, sSpecial);
    return bIs;
  }


  private boolean impl_isHandleValid(String sHandle) throws Exception {
    return CalcEngineHandleGenerator.validateHandle(sHandle);
  }


  private boolean impl_isHandleKnown(String sHandle) throws Exception{
    Map<String, Document> lDocs = mem_Documents();
    // A handle counts as known as soon as it is a key in the map, whatever the document holds.
    return lDocs.containsKey(sHandle);
  }


  private static void INFO(String sMessage) throws Exception {
    LOG.info(sMessage);
  }

  // member / helper class ---------------------------------------------------

  private class Document {

    public String sHandle = null;

    /**
     * The initial capacity is 256 characters; the buffer grows as operations are appended.
     */
    public StringBuffer lOperations = new StringBuffer(256);

  }

  // memory access ---------------------------------------------------

  private Map<String, Document> mem_Documents() throws Exception
  {
    // The map is built on first access, so callers always get the same instance afterwards.
    if (m_lDocuments == null)
      m_lDocuments = new HashMap<String, Document>();

    return m_lDocuments;
  }

  // private members ---------------------------------------------------

  /** @HOLD_REF */
  private Map<String, Document> m_lDocuments = null;
}
