/*
 * Decorates another ICalcEngineClient so that copy and paste go through a per-user clipboard,
 * while every other call goes to the wrapped client unchanged. A successful copy stores the whole
 * clipboard event, as left by the wrapped client, under its clipboard handle in the clipboard
 * returned for the event's user session. A later paste looks up that stored event by the same
 * session and handle. It lends the stored copy operations JSON to the outgoing event for the
 * wrapped paste, then clears that field again. Instances come only from create, and dispose ends
 * use of the wrapped client.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoard;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;

//=============================================================================
/** Wraps another calc engine client and keeps the data of copy requests
 *  inside the clipboard of the user session, so later paste requests can use it.
 */
public class CalcEngineClientBound2ClipBoard implements ICalcEngineClient
{
	//-------------------------------------------------------------------------
	private CalcEngineClientBound2ClipBoard ()
	{
	    // prevent external use and force using of our factory methods
	}
    
    //-------------------------------------------------------------------------
    public static synchronized CalcEngineClientBound2ClipBoard create (final ICalcEngineClient iWrapped) throws Exception
    {
        // The wrapped client is stored as given, with no null check. Every delegating method calls
        // it directly, so a null argument only fails on the first call made through the instance.
        final CalcEngineClientBound2ClipBoard aInst = new CalcEngineClientBound2ClipBoard ();
        aInst.m_iWrapped = iWrapped;
        return aInst;
    }

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public void createDocument (final String sDocHandle) throws Exception
	{
	    // Document lifecycle, operation, version and log level calls need no clipboard handling,
	    // so they are forwarded unchanged, including any exception the wrapped client throws.
	    m_iWrapped.createDocument (sDocHandle);
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public void destroyDocument (final String sDocHandle) throws Exception
	{
        m_iWrapped.destroyDocument (sDocHandle);    
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public ECalcEngineError executeOperation (final String   sDocHandle      ,
	                                          final String   sOperationJSON ,
	                                          final StringBuffer sResultJSON   ) throws Exception
	{
	    return m_iWrapped.executeOperation (sDocHandle, sOperationJSON, sResultJSON);    
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public ECalcEngineError restoreDocument (final String sDocHandle, final String... lPagedOperationJSONs) throws Exception
	{
	    return m_iWrapped.restoreDocument (sDocHandle, lPagedOperationJSONs);    
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public ECalcEngineError copy (final String                    sSourceDocHandle ,
	                              final CalcEngineClipBoardEvent aEvent           ) throws Exception
	{
	    // A fresh log helper per call keeps the context entries added below (document handle, user
	    // session, clipboard handle) from spilling into the log lines of other requests.
	    final ContextAwareLogHelp aLog = new ContextAwareLogHelp (LOG);
	    
	    aLog.enterContext (CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sSourceDocHandle);
	    LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("copy request"));
	    
	    LOG.debug (aLog.forLevel(ELogLevel.E_DEBUG).toLog("copy event data:'"+aEvent+"'"));
	    // With the HTTP client, a successful copy merges the engine's answer into aEvent. What is
	    // cached below is therefore the event as returned, not only the request the caller built.
	    final ECalcEngineError eError = m_iWrapped.copy (sSourceDocHandle, aEvent);
	    // Only a successful copy is cached. On any error the user clipboard is left untouched, so
	    // a paste with that handle still finds whatever was stored there before.
	    if (eError == ECalcEngineError.E_NONE)
	    {
	        LOG.info (aLog.enterContext (CalcEngineLogContextConst.CONTEXT_USER_SESSION, aEvent.sUserSession).forLevel(ELogLevel.E_INFO).toLog("access user clipboard"));
	        final CalcEngineClipBoard aUserClipBoard = CalcEngineClipBoard.forUser (aEvent.sUserSession);
	        
	        LOG.debug (aLog.enterContext (CalcEngineLogContextConst.CONTEXT_CLIPBOARD_HANDLE, aEvent.sClipboardHandle).forLevel(ELogLevel.E_DEBUG).toLog("cache data:'"+aEvent+"'"));
	        // The clipboard is chosen by sUserSession and the entry by sClipboardHandle. A later
	        // paste must present the same pair, and it reads only sCopyOperationsJSON from the
	        // stored event.
	        aUserClipBoard.setData (aEvent.sClipboardHandle, aEvent);
	    }
	    else
	        LOG.error (aLog.forLevel(ELogLevel.E_ERROR).toLog("error:"+eError));
	    
	    return eError;
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public ECalcEngineError paste (final String                    sTargetDocHandle ,
	                               final CalcEngineClipBoardEvent aEvent           ) throws Exception
	{
        final ContextAwareLogHelp aLog = new ContextAwareLogHelp (LOG);
        
        aLog.enterContext (CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sTargetDocHandle);
        LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("paste request"));
        
        LOG.debug (aLog.forLevel(ELogLevel.E_DEBUG).toLog("paste event data:'"+aEvent+"'"));
        
        LOG.info  (aLog
                       .enterContext (CalcEngineLogContextConst.CONTEXT_USER_SESSION    , aEvent.sUserSession    )
                       .enterContext (CalcEngineLogContextConst.CONTEXT_CLIPBOARD_HANDLE, aEvent.sClipboardHandle)
                       .forLevel(ELogLevel.E_INFO)
                       .toLog("access user clipboard")
                  );
        // Session and clipboard handle must match the ones used by the earlier copy, or the lookup
        // will not reach that copy's cached event.
        final CalcEngineClipBoard      aUserClipBoard  = CalcEngineClipBoard.forUser     (aEvent.sUserSession    );
        final CalcEngineClipBoardEvent aCachedCopyEvent= aUserClipBoard     .getData     (aEvent.sClipboardHandle);
        
        // Only the copy operations are taken from the cached event, and all other fields of aEvent
        // stay as the caller sent them. This has to happen before the wrapped paste, which sends
        // the event on to the engine.
        aEvent.sCopyOperationsJSON = aCachedCopyEvent.sCopyOperationsJSON;
            
        LOG.debug (aLog.forLevel(ELogLevel.E_DEBUG).toLog("got cached data:"+aEvent.sCopyOperationsJSON));
        
        final ECalcEngineError eError = m_iWrapped.paste (sTargetDocHandle, aEvent);
        if (eError != ECalcEngineError.E_NONE)
            LOG.error (aLog.forLevel(ELogLevel.E_ERROR).toLog("error:"+eError));
        
        // Clearing the borrowed operations after the wrapped paste returns, on success and on
        // error alike, keeps the caller's event from carrying the cached copy data afterwards.
        aEvent.sCopyOperationsJSON = null;
        return eError;
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public String getVersion () throws Exception
	{
	    return m_iWrapped.getVersion ();    
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public void setLogLevel (final ELogLevel eLevel) throws Exception
	{
        m_iWrapped.setLogLevel (eLevel);
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public void dispose () throws Exception
	{
	    // The null check makes a second dispose a no-op, because the wrapped reference is dropped
	    // after the first.
	    if (m_iWrapped != null)
	        m_iWrapped.dispose ();
	    
	    m_iWrapped = null;
	}

    //-------------------------------------------------------------------------
    // member

    private ICalcEngineClient m_iWrapped = null;
    
    //-------------------------------------------------------------------------
    // const 

    private final static Log LOG = LogFactory.getJclLog (CalcEngineClientBound2ClipBoard.class);

	//-------------------------------------------------------------------------
} // public class CalcEngineClientBound2ClipBoard
