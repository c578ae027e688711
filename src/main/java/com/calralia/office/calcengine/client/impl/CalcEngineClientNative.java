/*
 * Provides a calc engine client that drives one lazily created CalcEngineNativeWrapper and adds
 * optional auto restore on top of it. Create, destroy and execute calls go straight to the engine.
 * When auto restore is enabled, each successful operation is also stored in a disc-backed
 * DocumentCache under its handle. If executeOperation later meets a handle the engine no longer
 * lists, the document is rebuilt by replaying those cached operations. Copy and paste turn
 * clipboard events into operations and run them through executeOperation. Call enableAutoRestore
 * and setWorkerId before the first cached operation, because the cache reads both values only
 * once, when it is built.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.openxchange.office_communication.office.jms.core.doc.DocumentCache;
import com.openxchange.office_communication.tools.persistence.ISimplePersistenceTransacted;
import com.openxchange.office_communication.tools.persistence.SimplePersistenceFactory;
import com.openxchange.office_communication.tools.persistence.impl.DiscPersistence;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 *
 * <pre>C Calc-Engine-Client</pre>
 */
public class CalcEngineClientNative implements ICalcEngineClient {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientNative.class);

    //-------------------------------------------------------------------------
    private CalcEngineClientNative () throws Exception {
        // nothing todo
    }

    //-------------------------------------------------------------------------
    public synchronized static CalcEngineClientNative create () throws Exception {
        // The private constructor does no work, and the engine wrapper is only built on the first
        // call that needs it, so creating a client is cheap.
        CalcEngineClientNative aClient = new CalcEngineClientNative();
        return aClient;
    }

    //-------------------------------------------------------------------------
    /**
     * configure CE-client for auto restore
     *
     */
    public synchronized void enableAutoRestore (String sPath) throws Exception {
        m_sAutoRestorePath      = sPath;
        // A null or empty path leaves auto restore disabled, and caching, restoring and cache
        // cleanup all return early on this flag. Once the cache has been built, a later call with
        // a different path does not move it, because mem_DocCache reads the path only on first
        // use.
        m_bIsAutoRestoreEnabled = ! StringUtils.isEmpty(m_sAutoRestorePath);
        if (m_bIsAutoRestoreEnabled)
            LOG.info("enable auto restore at '" + sPath + "' ...");
    }

    //-------------------------------------------------------------------------
    /**
     * configure CE-client with a worker ID.
     * It is used as the persistence scope of the document cache.
     *
     */
    public synchronized void setWorkerId (String sId) throws Exception {
        // This value is read only when mem_DocCache first builds the cache, where it is passed as
        // "persistence.scope". Setting it after that point has no effect on the existing cache.
        m_sWorkerId = sId;
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#createDocument(String)
     */
    @Override
    public synchronized void createDocument (String sHandle) throws Exception {
        // lazy creation
        CalcEngineNativeWrapper aEngine = mem_Engine();
        // load
        boolean bOK = aEngine.createDocument(sHandle);

        // The wrapper reports failure only as false, so it is turned into a logged exception here
        // and the caller gets no handle-level error code.
        if ( ! bOK)
            impl_logAndThrowError("Creating new calc engine document with handle '" + sHandle + "' failed.");
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#destroyDocument(String)
     */
    @Override
    public synchronized void destroyDocument (String sHandle) throws Exception {
        // check input
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'"+sHandle+"' is an invalid handle.");
        // is handle known ? Otherwise we have to do nothing and can return directly ...
        if ( ! impl_isHandleKnown(sHandle))
        {
            // An unknown handle is not an error here. Nothing is destroyed and any cached
            // operations for that handle stay untouched.
            LOG.warn(mem_Log().enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sHandle).forLevel(ELogLevel.E_WARNING)
                              .toLog("Handle is unknown."));
            return;
        }

        // If we get here the handle is known - so the engine
        // was already created.
        CalcEngineNativeWrapper aEngine = mem_Engine();
        // destroy
        boolean bOK = aEngine.destroyDocument(sHandle);

        // A failed destroy throws before impl_cleanCacheForDoc runs, so the cached operations
        // survive and a later executeOperation on this handle may restore the document.
        if ( ! bOK)
            impl_logAndThrowError("Destroy of calc engine document with handle '" + sHandle + "' failed.");
        // clean cache
        impl_cleanCacheForDoc(sHandle);
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#executeOperation(String, String, StringBuffer)
     */
    @Override
    public synchronized ECalcEngineError executeOperation (String sHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception {
        // check input
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'"+sHandle+"' is an invalid handle.");
        // is handle known ? Otherwise we have to restore the document from our internal cache ...
        boolean bRestored = true;
        // A handle missing from the engine's list is rebuilt by replaying cached operations. If
        // auto restore is disabled or the replay fails, impl_restoreDocument returns false and the
        // caller gets E_DOCUMENT_LOST.
        if ( ! impl_isHandleKnown(sHandle))
        {
            // ... restore the document from the cached operations
            bRestored = impl_restoreDocument(sHandle);
            // report an error if there is no data to be restore
            if (!bRestored) {
                LOG.error(mem_Log().enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sHandle).forLevel(ELogLevel.E_ERROR).toLog("document lost"));
                // A lost document is returned as an error code rather than thrown, so copy and
                // paste can log it and hand it on to their callers.
                return ECalcEngineError.E_DOCUMENT_LOST;
            }
        }

        // lazy creation
        CalcEngineNativeWrapper aEngine = mem_Engine();
        // execute
        String sResult = aEngine.executeOperation(sHandle, sOperationJSON);
        // An empty result means the engine failed. The exception is thrown before
        // impl_cacheDocument, so the cache only ever holds operations that succeeded and a replay
        // repeats only those.
        if (sResult.isEmpty())
            impl_logAndThrowError("Execute operation on calc engine document '" + sHandle + "' failed.");
        
        // return the result
        sResultJSON.setLength(0);
        // The caller's buffer is cleared first so that old content never mixes with this result.
        sResultJSON.append(sResult);

        // cache every executed operation for a later auto restore
        impl_cacheDocument(sHandle, sOperationJSON);
        return ECalcEngineError.E_NONE;
    }

    //-------------------------------------------------------------------------
    @Override
    public synchronized ECalcEngineError restoreDocument (String sHandle, String... lPagedOperationJSONs) throws Exception {
        // Restoring from outside is refused on purpose, because restoring happens inside
        // executeOperation by replaying the internal cache.
        throw new UnsupportedOperationException("Restore from outside not supported yet - we do it by ourself !");
    }

    //-------------------------------------------------------------------------
    @Override
    public synchronized ECalcEngineError copy (String              sDocHandle,
                                               CalcEngineClipBoardEvent aEvent ) throws Exception {
        // check input
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sDocHandle), "'"+sDocHandle+"' is an invalid handle.");
        // create our operation
        String sOperationJSON = CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent);

        // Note: handle validity will be done here again ...
        StringBuffer sResultJSON = new StringBuffer(256);
        // Going through executeOperation means the handle is checked again, the document is
        // restored if needed, and the copy operation is cached for replay like any other
        // operation.
        ECalcEngineError eError = executeOperation (sDocHandle, sOperationJSON, sResultJSON);
        // Any code other than E_NONE is logged and passed on unchanged, and in that case the event
        // is not updated.
        if (eError != ECalcEngineError.E_NONE) {
            LOG.error(mem_Log().enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sDocHandle).forLevel(ELogLevel.E_ERROR).toLog("copy operation failed with error code : " + eError));
            return eError;
        }

        // The result is handed back through the event object, and the return value only signals
        // success or failure.
        aEvent.sCopyOperationsJSON = sResultJSON.toString();
        return ECalcEngineError.E_NONE;
    }

    //-------------------------------------------------------------------------
    @Override
    public synchronized ECalcEngineError paste (String              sDocHandle,
                                                CalcEngineClipBoardEvent aEvent ) throws Exception {
        // check input
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sDocHandle), "'"+sDocHandle+"' is an invalid handle.");
        // create our operation
        String sOperationJSON = CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent);

        // Note: handle validity will be done here again ...
        StringBuffer sResultJSON = new StringBuffer(256);
        // Same route as copy: the paste operation is validated again, restored if needed, executed
        // and cached through executeOperation.
        ECalcEngineError eError = executeOperation (sDocHandle, sOperationJSON, sResultJSON);
        if (eError != ECalcEngineError.E_NONE) {
            LOG.error(mem_Log().enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sDocHandle).forLevel(ELogLevel.E_ERROR).toLog("paset operation failed with error code : " + eError));
            return eError;
        }

        // On success the engine's result JSON is written into the event for the caller to read.
        aEvent.sPasteOperationsJSON = sResultJSON.toString();
        return ECalcEngineError.E_NONE;
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#getVersion()
     */
    @Override
    public synchronized String getVersion () throws Exception {
        // lazy creation
        CalcEngineNativeWrapper aEngine = mem_Engine();
        // load
        String sVersion = aEngine.getVersion();

        return sVersion;
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#setLogLevel(ELogLevel)
     */
    @Override
    public synchronized void setLogLevel (ELogLevel eLevel) throws Exception {
        // lazy creation
        CalcEngineNativeWrapper aEngine = mem_Engine();
        // The level is forwarded to the engine, and the engine is created first if this is its
        // first use.
        aEngine.setLogLevel(eLevel);
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#dispose()
     */
    @Override
    public synchronized void dispose () throws Exception {
    }

    //-------------------------------------------------------------------------
    private boolean impl_isHandleKnown (String sHandle) throws Exception {
        // The engine is asked for its whole handle list on every check. With a freshly created
        // engine the list holds no documents yet, so every handle counts as unknown until it is
        // created or restored.
        CalcEngineNativeWrapper aEngine  = mem_Engine();
        List<String>            lHandles = aEngine.getHandleList();
        boolean                 bIsKnown = lHandles.contains(sHandle);

        return bIsKnown;
    }

    //-------------------------------------------------------------------------
    private void impl_cacheDocument (String sHandle, String sOperations) throws Exception {
        // With auto restore disabled nothing is recorded, so no document of this client can be
        // rebuilt later.
        if ( ! m_bIsAutoRestoreEnabled) {
            LOG.debug("No document cache available. Caching document not possible.");
            return;
        }

        // The full operation JSON is logged only at debug level; otherwise only the handle is
        // logged.
        if (LOG.isDebugEnabled())
            LOG.debug("cache operation [Doc-Handle="+sHandle+", Operation=" + sOperations+"] ...");
        else
            LOG.info("cache operation [Doc-Handle="+sHandle+"] ...");
        // The operation is stored under its handle, and impl_restoreDocument later reads all
        // stored operations back as a list and replays them in that list's order.
        mem_DocCache().cacheDocOperation(sHandle, sOperations);
    }

    //-------------------------------------------------------------------------
    private boolean impl_restoreDocument (String sHandle) throws Exception {
        try {
            // With auto restore disabled there is never anything to replay, so the caller reports
            // the document as lost.
            if ( ! m_bIsAutoRestoreEnabled)
                return false;

            LOG.info("restore document [Doc-Handle="+sHandle+"] ...");
            final CalcEngineNativeWrapper aImpl = mem_Engine();
            // Read first: without cached data no empty document is left behind.
            List<String> lOperations = mem_DocCache().getCacheDocOperations(sHandle);
            // create document
            LOG.info("... create document new [Doc-Handle="+sHandle+"]");
            // The document is recreated under the same handle, so once the replay succeeds
            // impl_isHandleKnown finds it and executeOperation can go on normally.
            boolean bOK = aImpl.createDocument(sHandle);
            // couldn't create a new document => no restore possible
            if ( ! bOK) {
                // If the engine cannot create the document, no replay is attempted.
                LOG.error("Failed");
                return false;
            }
            // apply all cached import operations
            LOG.info("... apply operations [Doc-Handle="+sHandle+"]");
            // The op-nr in the log differs by path. The empty-operation message and the debug line
            // use the count before it is increased, while the failure message uses it after. For
            // example, if the first operation is empty the log shows op-nr=0, but if it fails it
            // shows op-nr=1.
            int nOp = 0;
            for (String sOperation : lOperations) {
                // it should not be empty
                if (StringUtils.isEmpty(sOperation)) {
                    LOG.error("... can not apply <empty> operation [Doc-Handle="+sHandle+", op-nr="+nOp+"] ...");
                    // The half-built document is destroyed so the handle stays unknown, and the
                    // next executeOperation on it will try a full restore again.
                    aImpl.destroyDocument(sHandle);
                    return false;
                }
                LOG.debug("... apply operation [Doc-Handle="+sHandle+", op-nr="+nOp+", Operation=" + sOperation +"] ...");

                ++nOp;
                String sResult = aImpl.executeOperation(sHandle, sOperation);
                // an empty result means the operation failed
                if (StringUtils.isEmpty(sResult)) {
                    LOG.error("... apply operation failed [Doc-Handle="+sHandle+", op-nr="+nOp+", Operation=" + sOperation +"] ...");
                    LOG.info("... destroy document [Doc-Handle="+sHandle+"] ...");
                    // As with an empty operation, the partly replayed document is removed so the
                    // engine never keeps an incomplete state under this handle.
                    aImpl.destroyDocument(sHandle);
                    return false;
                }
            }

            LOG.info("... restore document OK [Doc-Handle="+sHandle+"]");
            // An empty cached list still gives true, leaving a new empty document under the
            // handle.
            return true;
        }
        catch (Throwable ex)
        {
            // Any Throwable, including one from reading the cache or from the engine, is logged
            // and reported as false, so executeOperation returns E_DOCUMENT_LOST instead of
            // throwing.
            LOG.error(ex);
            return false;
        }
    }

    //-------------------------------------------------------------------------
    private void impl_cleanCacheForDoc (String sHandle) throws Exception {
        if ( ! m_bIsAutoRestoreEnabled)
            return;

        LOG.info("clean cache for document [Doc-Handle="+sHandle+"] ...");
        // do it
        DocumentCache aCache = mem_DocCache();
        // The cache is only cleaned after the engine has destroyed the document, so a failed
        // destroy keeps the cached operations available for a restore.
        aCache.removeDocFromCache(sHandle);
    }

    //-------------------------------------------------------------------------
    private void impl_logAndThrowError (String sMessage) throws Exception {
        LOG.error(sMessage);
        // The same text is logged and then carried by a plain Exception, so the log and the caller
        // see one message.
        throw new Exception(sMessage);
    }

    //-------------------------------------------------------------------------
    private CalcEngineNativeWrapper mem_Engine () throws Exception {
        // Each client instance owns exactly one engine wrapper, created on first use and kept for
        // the client's lifetime.
        if (m_aEngine == null)
            m_aEngine = new CalcEngineNativeWrapper();
        return m_aEngine;
    }

    //-------------------------------------------------------------------------
    private DocumentCache mem_DocCache () throws Exception {
        if (m_aDocCache == null) {
            // This is a precondition: the cache may only be built after enableAutoRestore has set
            // a non-empty path, otherwise Validate throws an IllegalArgumentException.
            Validate.isTrue(!StringUtils.isEmpty(m_sAutoRestorePath), "Auto restore not enabled - who calls this function ?");
            DocumentCache aCache = new DocumentCache();
            // The config is a flat array of key/value pairs in alternating positions: the scope
            // comes from the worker ID and the data path from the auto restore path.
            String[] lConfig = {
               "persistence.scope", m_sWorkerId         ,
               "data.path",         m_sAutoRestorePath
            };
            // The persistence implementation is chosen by DiscPersistence's class name, so the
            // cached operations are kept on disc under the configured data path.
            ISimplePersistenceTransacted iPersistence = SimplePersistenceFactory.get(DiscPersistence.class.getName(), lConfig);
            aCache.setPersistenceLayer(iPersistence);
            m_aDocCache = aCache;
        }
        return m_aDocCache;
    }

    //-------------------------------------------------------------------------
    private synchronized ContextAwareLogHelp mem_Log () throws Exception {
        // The context log helper is created once and shared by every handle-tagged log message.
        if (m_aContextLog == null)
            m_aContextLog = new ContextAwareLogHelp(LOG);
        return m_aContextLog;
    }

    //-------------------------------------------------------------------------
    private CalcEngineNativeWrapper m_aEngine = null;

    private String m_sWorkerId = null;

    /**
     * This flag is derived only from the path in enableAutoRestore and guards every cache access
     * in this class.
     */
    private boolean m_bIsAutoRestoreEnabled = false;

    private String m_sAutoRestorePath = null;

    private DocumentCache m_aDocCache = null;

    //-------------------------------------------------------------------------
    private ContextAwareLogHelp m_aContextLog = null;
}
