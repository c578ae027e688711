/*
 * Wraps another ICalcEngineClient, forwarding every call to it, while executeOperation scans the
 * operation JSON for marker strings that inject failures. An operation containing the quoted
 * lost-document marker returns E_DOCUMENT_LOST without reaching the wrapped client. One containing
 * the quoted crash marker is first forwarded, so the wrapped client processes it, and then a
 * RuntimeException is thrown. dispose releases the wrapped client and clears the reference, so no
 * other method should be called after it.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

//============================================================================
/**
 *  @implements ICalcEngineClient
 *
 */
public class CalcEngineErrorSimulator implements ICalcEngineClient {

  //--------------------------------------------------------------------------
  private static final Log LOG = com.calralia.office.tools.logging.LogFactory.getJclLog( CalcEngineErrorSimulator.class );

  //--------------------------------------------------------------------------
  public static final String OPERATION_PREFIX   = "sop";
  /**
   * Markers are matched case-insensitively and only when enclosed in double quotes, as a JSON
   * string value would be.
   */
  public static final String OPERATION_4_LOST_DOC  = "sop:doclost";
  public static final String OPERATION_4_CRASH  = "sop:crash";

  //--------------------------------------------------------------------------
  private CalcEngineErrorSimulator() throws Exception {
  }

  /**
   * The constructor is private, so this factory is the way to build a wrapper; the given client
   * receives every forwarded call.
   */
  public static synchronized CalcEngineErrorSimulator  create(ICalcEngineClient iImpl) throws Exception {
    CalcEngineErrorSimulator aSimulator = new CalcEngineErrorSimulator();
    aSimulator.m_iImpl = iImpl;
    return aSimulator;
  }

  // ICalcEngineClient interface ---------------------------------

  @Override
  public void  createDocument(String  sHandle) throws Exception {
    INFO("created new document ...");
    m_iImpl.createDocument(sHandle);
  }


  @Override
  public void  destroyDocument(String  sHandle) throws Exception {
    m_iImpl.destroyDocument(sHandle);
  }


  @Override
  public ECalcEngineError  executeOperation(String       sHandle        ,
                                            String       sOperationJSON ,
                                            StringBuffer sResultJSON    ) throws Exception {
    INFO("execute operation ( handle='"+sHandle+"', operations='"+sOperationJSON+"' ) ...");

    //---------------------------------
    // TEST: OP_LOST_DOC
    INFO("... check for OP_LOST_DOC");
    // The lost-document check runs before forwarding, so the wrapped client never sees the
    // operation and sResultJSON is left as the caller passed it; if both markers are present, this
    // one wins.
    if (impl_isSimulatorOp(sOperationJSON, OPERATION_4_LOST_DOC))
    {
      INFO("... simulate 'lost document' by returning E_DOCUMENT_LOST !");
      return ECalcEngineError.E_DOCUMENT_LOST;
    }


    //---------------------------------
    // TEST: OP_CRASH - simulate flow ...
    INFO("... forward request to real engine");
    // Forwarding comes before the crash check, so the operation takes effect in the wrapped client
    // and sResultJSON is filled, yet the caller receives the exception rather than this error
    // code.
    ECalcEngineError eError = m_iImpl.executeOperation(sHandle, sOperationJSON, sResultJSON);

    INFO("... check for OP_CRASH");
    if (impl_isSimulatorOp(sOperationJSON, OPERATION_4_CRASH))
    {
      INFO("... simulate 'crash' by throwing runtime exception !");
      throw new RuntimeException("Crash was forced by special simulator operation.");
    }

    return eError;
  }


  @Override
  public ECalcEngineError  restoreDocument(String  sHandle                 ,
                                           String... lPagedOperationJSONs  ) throws Exception {
    return m_iImpl.restoreDocument(sHandle, lPagedOperationJSONs);
  }


  @Override
  public ECalcEngineError  copy(String                   sSourceDocHandle ,
                                CalcEngineClipBoardEvent aEvent           ) throws Exception {
    return m_iImpl.copy(sSourceDocHandle, aEvent);
  }


  @Override
  public ECalcEngineError  paste(String                   sTargetDocHandle,
                                 CalcEngineClipBoardEvent aEvent          ) throws Exception {
    return m_iImpl.paste(sTargetDocHandle, aEvent);
  }


  @Override
  public String  getVersion() {
    return "Calc Engine Error Simulator 1.0 :-)";
  }


  @Override
  public void  setLogLevel(ELogLevel eLevel) throws Exception {
    m_iImpl.setLogLevel(eLevel);
  }


  @Override
  public void  dispose() throws Exception {
    // The null check lets dispose run a second time without touching a released client.
    if (m_iImpl != null)
      m_iImpl.dispose();

    m_iImpl = null;
  }

  // non ICalcEngineClient impl ----------------------------------

  private static boolean impl_isSimulatorOp(String sAllOps   ,
                                           String sSimuOp) throws Exception {
    // For the crash marker, the search text is the marker inside double quotes, so
    // {"op":"SOP:CRASH"} matches, but the bare marker without quotes does not;
    // StringUtils.containsIgnoreCase returns false when sAllOps is null.
    String sSimuOpSearch = "\""+sSimuOp+"\"";
    boolean bIs = StringUtils.containsIgnoreCase(sAllOps, sSimuOpSearch);
    return bIs;
  }


  private static void INFO(String sMessage) throws Exception {
    LOG.info(sMessage);
  }

  // private members ---------------------------------------------

  /** @HOLD_REF */
  private ICalcEngineClient m_iImpl = null;
};
