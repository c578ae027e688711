/*
 * create wraps any client, and the document and request calls go through to it before impl_count
 * updates three counters under the object's lock. Each update logs the new totals at info level.
 * The document count changes only after the wrapped create or destroy returns, so a call that
 * throws leaves it unchanged. executeOperation, copy and paste go through impl_request, which
 * counts the request in a finally block. restoreDocument, getVersion and setLogLevel are forwarded
 * without counting.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;

/**
 * Forwards every call to the wrapped client and counts open documents, executed requests and the
 * failed ones among them. A request fails with an error other than E_NONE or an exception.
 */
public class CalcEngineClientMonitoring implements ICalcEngineClient
{
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientMonitoring.class);

    private CalcEngineClientMonitoring() throws Exception
    {
    }

    public static synchronized CalcEngineClientMonitoring create(ICalcEngineClient iWrapped) throws Exception
    {
        CalcEngineClientMonitoring aClient = new CalcEngineClientMonitoring();
        aClient.m_iWrapped = iWrapped;
        return aClient;
    }

    @Override
    public void createDocument(String sDocHandle) throws Exception
    {
        m_iWrapped.createDocument(sDocHandle);
        // Counted only after the wrapped call returns; an exception skips this line, so a failed
        // create adds no document.
        impl_count(1, 0, false);
    }

    @Override
    public void destroyDocument(String sDocHandle) throws Exception
    {
        m_iWrapped.destroyDocument(sDocHandle);
        impl_count(-1, 0, false);
    }

    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception
    {
        return impl_request(() -> m_iWrapped.executeOperation(sDocHandle, sOperationJSON, sResultJSON));
    }

    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperationJSONs) throws Exception
    {
        // Restores are forwarded, but they are not counted as requests.
        return m_iWrapped.restoreDocument(sDocHandle, lPagedOperationJSONs);
    }

    @Override
    public ECalcEngineError copy(String sSourceDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception
    {
        return impl_request(() -> m_iWrapped.copy(sSourceDocHandle, aEvent));
    }

    @Override
    public ECalcEngineError paste(String sTargetDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception
    {
        return impl_request(() -> m_iWrapped.paste(sTargetDocHandle, aEvent));
    }

    @Override
    public String getVersion() throws Exception
    {
        return m_iWrapped.getVersion();
    }

    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception
    {
        m_iWrapped.setLogLevel(eLevel);
    }

    @Override
    public void dispose() throws Exception
    {
        // The null check makes a second dispose do nothing, and the dropped reference keeps later
        // calls from reaching a disposed client.
        if (m_iWrapped != null)
            m_iWrapped.dispose();
        m_iWrapped = null;
    }

    private ECalcEngineError impl_request(Callable<ECalcEngineError> aRequest) throws Exception
    {
        // Starts as failed so that an exception from call(), which skips the assignment below,
        // counts as a failure. A call that returns E_NONE counts 1 request and 0 failures, while
        // any other error or a throw counts 1 of each.
        boolean bFailed = true;
        try
        {
            ECalcEngineError eError = aRequest.call();
            bFailed = (eError != ECalcEngineError.E_NONE);
            return eError;
        }
        finally
        {
            // The finally counts the request even when call() throws, and the exception still
            // reaches the caller.
            impl_count(0, 1, bFailed);
        }
    }

    /**
     * Synchronized so that concurrent requests do not lose increments; the log line shows the
     * totals after this update.
     */
    private synchronized void impl_count(long nDocs, long nRequests, boolean bFailed) throws Exception
    {
        m_nOpenDocuments += nDocs;
        m_nRequests      += nRequests;
        m_nFailed        += bFailed ? 1 : 0;
        LOG.info("monitoring : open documents=" + m_nOpenDocuments + " requests=" + m_nRequests + " failed=" + m_nFailed);
    }

    private ICalcEngineClient m_iWrapped       = null;
    /**
     * Counts only the documents created and destroyed through this wrapper.
     */
    private long              m_nOpenDocuments = 0;
    private long              m_nRequests      = 0;
    private long              m_nFailed        = 0;
}
