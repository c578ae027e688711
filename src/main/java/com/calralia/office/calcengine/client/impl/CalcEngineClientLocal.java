/*
 * Runs spreadsheet calculation requests in-process by handing them to a pool of worker jobs, one
 * per configured worker port, while a load balancer maps each document handle to the channel of
 * the job that serves it. The singleton builds pool and balancer lazily on first use, and
 * createDocument must bind a handle before the other per-document calls can find its channel. Each
 * call leases the channel's sticky job, runs it synchronously, then counts the request or document
 * on that channel, which may start a channel exchange whose ChannelRestartNotifier later restarts
 * the worker under the same instance lock.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineLoadBalancer;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.jobpool.IJob;
import com.calralia.office.tools.jobpool.IJobPool;
import com.calralia.office.tools.jobpool.JobArguments;
import com.calralia.office.tools.jobpool.JobEnvironment;
import com.calralia.office.tools.jobpool.JobPoolConfig;
import com.calralia.office.tools.jobpool.JobPoolManager;
import com.calralia.office.tools.jobpool.JobResults;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;

public class CalcEngineClientLocal implements ICalcEngineClient {
    /**
     * Package-visible so ChannelRestartNotifier logs under this class's logger.
     */
    static final Log LOG = LogFactory.getJclLog(CalcEngineClientLocal.class);
    private static final boolean ENABLE_JOB_EXCHANGE = false;

    // INTERFACE methods ------------------------------------------------------

    /*singleton*/private CalcEngineClientLocal () throws Exception {
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two instances, and with them
     * two pool and balancer setups.
     */
    public static synchronized CalcEngineClientLocal create () throws Exception {

        if (m_gSingleton == null)
            m_gSingleton = new CalcEngineClientLocal();

        return m_gSingleton;
    }

    public synchronized void describeEnvironment (CalcEngineDescriptor aDesc) throws Exception {

        // Only stored; a second call replaces the earlier descriptor.
        m_aDescriptor = aDesc;
    }

    @Override
    public synchronized void createDocument (String sHandle) throws Exception {

        // The job is leased on whichever channel the balancer picks now, but the handle is bound
        // to that channel only after the create operation succeeds.
        IJob iJob = impl_createStickyJob();
        try {
            JobArguments lArgs = JobArguments.EMPTY_ARGUMENTS();
            lArgs.set(CalcEngineJob.ARG_OPERATION, CalcEngineJob.OP_CREATE_DOCUMENT);
            lArgs.set(CalcEngineJob.ARG_DOCUMENT_HANDLE, sHandle);

            JobResults lResults = iJob.executeSynchronous(lArgs);
            // A failed result becomes an exception so the catch below returns the lease and
            // unbinds the handle; every Throwable, this one included, is rethrown wrapped in a
            // plain Exception.
            if (! lResults.wasSuccessfully())
                throw new Exception("Creating new document was not successfully.");

            impl_cacheStickyJob(sHandle, iJob);
        } catch (Throwable ex) {
            impl_freeStickyJob(sHandle, iJob);
            throw new Exception(ex);
        }
    }

    @Override
    public synchronized void destroyDocument (String sHandle) throws Exception {

        IJob iJob = null;

        try {
            JobArguments lArgs = JobArguments.EMPTY_ARGUMENTS();
            lArgs.set(CalcEngineJob.ARG_OPERATION, CalcEngineJob.OP_DESTROY_DOCUMENT);
            lArgs.set(CalcEngineJob.ARG_DOCUMENT_HANDLE, sHandle);

            // Throws when the handle has no channel, for example if it was never created or was
            // unbound after an earlier failure; iJob then stays null and the finally only unbinds.
            iJob = impl_getStickyJob (sHandle);
            JobResults lResults = iJob.executeSynchronous(lArgs);

            // Must run before the finally unbinds the handle, because the channel is looked up
            // through that binding; the document is counted even when the destroy result reports
            // failure.
            impl_countDocumentsAndExchangeChannelIfTresholdWasReached (sHandle);
            if (! lResults.wasSuccessfully())
                throw new Exception("Destroy of document '"+sHandle+"' was not successfully.");

        } finally {
            // Runs on success and failure alike, so after this call the handle is never bound to a
            // channel any more.
            impl_freeStickyJob(sHandle, iJob);
        }
    }

    @Override
    public synchronized ECalcEngineError executeOperation (String sHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception {

        IJob iJob = null;

        try {
            JobArguments lArgs = JobArguments.EMPTY_ARGUMENTS();
            lArgs.set(CalcEngineJob.ARG_OPERATION, CalcEngineJob.OP_EXECUTE_OPERATION);
            lArgs.set(CalcEngineJob.ARG_DOCUMENT_HANDLE, sHandle);
            lArgs.set(CalcEngineJob.ARG_OPERATIONLIST, sOperationJSON);

            iJob = impl_getStickyJob(sHandle);
            JobResults lResults = iJob.executeSynchronous(lArgs);

            // The request is counted before the success check, so failed executions also move the
            // channel toward its exchange threshold.
            impl_countRequestAndExchangeChannelIfTresholdWasReached (sHandle);
            if (! lResults.wasSuccessfully())
                throw new Exception("Execution of operations on document '"+sHandle+"' was not successfully.");

            ECalcEngineError eError = (ECalcEngineError)lResults.get(CalcEngineJob.RESULT_ERROR_STATE);
            // An engine-level error is returned as a value, not thrown, and the caller's buffer is
            // then left as it was.
            if (eError != ECalcEngineError.E_NONE)
                return eError;

            String sResult = (String)lResults.get(CalcEngineJob.RESULT_4_EXECUTION);

            // The buffer is cleared first so it holds only this call's result afterwards.
            sResultJSON.setLength(0);
            sResultJSON.append(sResult);

            return ECalcEngineError.E_NONE;
        } catch (Throwable ex) {
            // Any failure unbinds the handle, so later calls on it fail the channel lookup until
            // the document is created again.
            impl_freeStickyJob(sHandle, iJob);
            throw new Exception(ex);
        }
    }

    @Override
    public synchronized ECalcEngineError restoreDocument(String sHandle, String...lPagedOperationJSONs) throws Exception {

        IJob iJob = null;

        try {
            JobArguments lArgs = JobArguments.EMPTY_ARGUMENTS();
            lArgs.set(CalcEngineJob.ARG_OPERATION, CalcEngineJob.OP_RESTORE_DOCUMENT);
            lArgs.set(CalcEngineJob.ARG_DOCUMENT_HANDLE, sHandle);
            // The whole varargs array is passed as one argument value.
            lArgs.set(CalcEngineJob.ARG_OPERATIONLIST, lPagedOperationJSONs);

            iJob = impl_getStickyJob(sHandle);
            JobResults lResults = iJob.executeSynchronous(lArgs);

            impl_countRequestAndExchangeChannelIfTresholdWasReached (sHandle);
            if (! lResults.wasSuccessfully())
                throw new Exception("Restore of document '"+sHandle+"' was not successfully.");

            ECalcEngineError eError = (ECalcEngineError)lResults.get(CalcEngineJob.RESULT_ERROR_STATE);
            // Unlike executeOperation, the error state is returned whatever it is, including
            // E_NONE, and no other result is read.
            return eError;
        } catch (Throwable ex) {
            impl_freeStickyJob(sHandle, iJob);
            throw new Exception(ex);
        }
    }

    @Override
    public synchronized ECalcEngineError copy(String sSourceDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        IJob iJob = null;

        try {
            JobArguments lArgs = JobArguments.EMPTY_ARGUMENTS();
            lArgs.set(CalcEngineJob.ARG_OPERATION, CalcEngineJob.OP_COPY);
            lArgs.set(CalcEngineJob.ARG_DOCUMENT_HANDLE, sSourceDocHandle);
            lArgs.set(CalcEngineJob.ARG_CLIPBOARD_EVENT, aEvent);

            // The job comes from the source document's channel, so the copy runs on the worker
            // that holds that document.
            iJob = impl_getStickyJob(sSourceDocHandle);
            JobResults lResults = iJob.executeSynchronous(lArgs);

            impl_countRequestAndExchangeChannelIfTresholdWasReached (sSourceDocHandle);
            if (! lResults.wasSuccessfully())
                throw new Exception("Clipboard copy event on document '"+sSourceDocHandle+"' was not successfully.");

            ECalcEngineError eError = (ECalcEngineError)lResults.get(CalcEngineJob.RESULT_ERROR_STATE);
            if (eError != ECalcEngineError.E_NONE)
                return eError;

            CalcEngineClipBoardEvent aResult = (CalcEngineClipBoardEvent)lResults.get(CalcEngineJob.RESULT_CLIPBOARD_EVENT);
            // The job's result event is handed to the caller's event through takeOver; the caller
            // reads the copied content from its own aEvent.
            aEvent.takeOver(aResult);

            return ECalcEngineError.E_NONE;
        } catch (Throwable ex) {
            impl_freeStickyJob(sSourceDocHandle, iJob);
            throw new Exception(ex);
        }
    }

    @Override
    public synchronized ECalcEngineError paste(String sTargetDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        IJob iJob = null;

        try {
            JobArguments lArgs = JobArguments.EMPTY_ARGUMENTS();
            lArgs.set(CalcEngineJob.ARG_OPERATION, CalcEngineJob.OP_PASTE);
            lArgs.set(CalcEngineJob.ARG_DOCUMENT_HANDLE, sTargetDocHandle);
            lArgs.set(CalcEngineJob.ARG_CLIPBOARD_EVENT, aEvent);

            // Only the target document's worker is used; the clipboard content travels inside
            // aEvent.
            iJob = impl_getStickyJob(sTargetDocHandle);
            JobResults lResults = iJob.executeSynchronous(lArgs);

            impl_countRequestAndExchangeChannelIfTresholdWasReached (sTargetDocHandle);
            if (! lResults.wasSuccessfully())
                throw new Exception("Clipboard paste event on document '"+sTargetDocHandle+"' was not successfully.");

            ECalcEngineError eError = (ECalcEngineError)lResults.get(CalcEngineJob.RESULT_ERROR_STATE);
            if (eError != ECalcEngineError.E_NONE)
                return eError;

            CalcEngineClipBoardEvent aResult = (CalcEngineClipBoardEvent)lResults.get(CalcEngineJob.RESULT_CLIPBOARD_EVENT);
            aEvent.takeOver(aResult);

            return ECalcEngineError.E_NONE;
        } catch (Throwable ex) {
            impl_freeStickyJob(sTargetDocHandle, iJob);
            throw new Exception(ex);
        }
    }

    @Override
    public String getVersion () throws Exception {
        return "";
    }

    @Override
    public void setLogLevel (ELogLevel eLevel) throws Exception {
        // Always throws; the log level cannot be changed through this client.
        throw new UnsupportedOperationException("not useful within the LOCAL context ! "+
                                                "WE define right log level internal !");
    }

    @Override
    public void dispose () throws Exception {
    }

    // PRIVATE methods --------------------------------------------------------

    private void impl_countRequestAndExchangeChannelIfTresholdWasReached (String sDocHandle) throws Exception {
        CalcEngineLoadBalancer aLB = mem_LoadBalancer();
        // The channel comes from the handle's binding, so the handle must still be bound when this
        // runs.
        String                 sChannel = aLB.getChannelForItem (sDocHandle);
        aLB.countRequest (sChannel, 1L);

        impl_checkForDirtyJobAndExchangeIt (sChannel);
    }

    private void impl_countDocumentsAndExchangeChannelIfTresholdWasReached (String sDocHandle) throws Exception {
        CalcEngineLoadBalancer aLB = mem_LoadBalancer();
        // Counts documents rather than requests; the document-count threshold set in
        // impl_configureRestartTrigger is what can make this channel need an exchange.
        String                 sChannel = aLB.getChannelForItem (sDocHandle);
        aLB.countDocuments (sChannel, 1L);

        impl_checkForDirtyJobAndExchangeIt (sChannel);
    }

    private void impl_checkForDirtyJobAndExchangeIt (String sChannel) throws Exception {
        CalcEngineLoadBalancer aLB = mem_LoadBalancer();
        // One exchange at a time; the notifier clears the flag under the same lock.
        synchronized (this) {
            // Callers already hold the instance lock, so this block re-enters it. The flag takes
            // exchangeChannel's return value: if the balancer does not start an exchange it stays
            // false and a later count can try again, otherwise it stays true until the notifier
            // clears it.
            if (m_bExchangeInProgress || ! aLB.needsChannelExchange(sChannel))
                return;
            m_bExchangeInProgress = aLB.exchangeChannel(sChannel, new ChannelRestartNotifier(this, this, aLB));
        }
    }

    private IJob impl_createStickyJob () throws Exception {
        CalcEngineLoadBalancer aLB = mem_LoadBalancer();
        // The balanced channel is turned back into a job id by parsing it, so channel ids must be
        // the decimal job ids registered during init.
        String      sChannel       = aLB.getBalancedChannel();
        int         nJobId         = impl_mapChannelId2JobId(sChannel);
        IJobPool    iPool          = mem_Pool();
        IJob        iJob           = iPool.leaseStickyJob(nJobId);

        return iJob;
    }

    private void impl_cacheStickyJob (String sDocHandle, IJob iJob) throws Exception {
        int                    nJobId   = iJob.getId();
        CalcEngineLoadBalancer aLB      = mem_LoadBalancer    ();
        // The channel is recomputed from the job id rather than kept from the lease; this works
        // because the two mappings are exact inverses.
        String                 sChannel = impl_mapJobId2ChannelId(nJobId);

        aLB.bindItemToChannel(sChannel, sDocHandle);
    }

    private IJob impl_getStickyJob (String sDocHandle) throws Exception {
        CalcEngineLoadBalancer aLB = mem_LoadBalancer();
        String                 sChannel = aLB.getChannelForItem (sDocHandle);
        // Validate.notEmpty throws IllegalArgumentException for a null or empty channel, which the
        // calling operation catches and rewraps.
        Validate.notEmpty(sChannel, "No calc engine for this handle '"+sDocHandle+"' ?!");

        int                    nJobId   = impl_mapChannelId2JobId(sChannel);
        IJobPool               iPool    = mem_Pool();
        IJob                   iJob     = iPool.leaseStickyJob(nJobId);

        return iJob;
    }

    private void impl_freeStickyJob (String sDocHandle, IJob iJob) throws Exception {
        // A null job means nothing was leased yet, so only the handle binding is removed.
        if (iJob != null) {
            IJobPool iPool = mem_Pool();
            iPool.freeJob(iJob);
        }

        // An empty handle has nothing to unbind.
        if (! StringUtils.isEmpty(sDocHandle)) {
            CalcEngineLoadBalancer aLB = mem_LoadBalancer();
            aLB.unbindItemFromChannel(sDocHandle);
        }
    }

    private void impl_initPoolAndLB () throws Exception {

        // Example: ports 9000 to 9003 give a pool size of 4, jobs 0 to 3 on channels "0" to "3",
        // and with restore enabled caches under root/ce-worker-9000 up to root/ce-worker-9003.
        CalcEngineLoadBalancer aLB      = CalcEngineLoadBalancer.get ("lb-4-calc-engine-worker");
        IJobPool               iPool    = JobPoolManager.accessPool(CalcEngineJob.class);
        JobPoolConfig          aPoolConfig = JobPoolConfig.DEFAULT_CONFIG();
        CalcEngineConfig       aCEConfig =  CalcEngineConfig.get();
        int                    nPortMin = aCEConfig.getWorkerPortRangeMin();
        int                    nPortMax = aCEConfig.getWorkerPortRangeMax();
        String                 sWorkerJar = aCEConfig.getWorkerBin();
        long                   nWorkerMaxMemKB = aCEConfig.getWorkerMaxMemInKB();

        // Equal min and max are allowed and yield a pool of one job.
        Validate.isTrue(nPortMax >= nPortMin, "Wrong or missing configuration for worker port range. Range must be (at least) 1 and max needs to be greater then min.");

        boolean    bBlockOnLease = Boolean.TRUE;
        // One job per port, inclusive of both ends: min 9000 and max 9000 give 1.
        int        nPoolSize     = nPortMax - nPortMin + 1;
        int        nJobTimeout   = aCEConfig.getRequestTimeout ();

        aPoolConfig.set("block.on.lease"    , bBlockOnLease);
        aPoolConfig.set("pool.size"         , nPoolSize);
        aPoolConfig.set("job.execution.timeout", nJobTimeout);

        LOG.info("configure job pool ...");
        LOG.info("... block on lease = "+bBlockOnLease);
        LOG.info("... pool size      = "+nPoolSize);
        LOG.info("... job timeout    = "+nJobTimeout);
        iPool.configureJobPool(aPoolConfig);

        int  nJob  = 0;
        int  nPort = nPortMin;
        // Job index and port advance together, so job n always runs on port nPortMin + n.
        while (nPort <= nPortMax) {
            LOG.info("configure job env ...");
            LOG.info("... worker bin   = "+sWorkerJar);
            LOG.info("... port         = "+nPort);
            LOG.info("... maxmemb [kb] = "+nWorkerMaxMemKB);

            JobEnvironment aEnv = JobEnvironment.EMPTY_ENVIRONMENT();
            aEnv.set(CalcEngineJob.ENV_WORKERBIN, sWorkerJar);
            aEnv.set(CalcEngineJob.ENV_PORT, nPort);
            aEnv.set(CalcEngineJob.ENV_MAXMEM, nWorkerMaxMemKB);

            if (aCEConfig.isRestoreDocumentsEnabled()) {
                String sCacheRoot   = aCEConfig.getRestoreDocumentsPath();
                // Each worker gets its own cache directory named after its port, so workers never
                // share one.
                String sWorkerCache = sCacheRoot+"/ce-worker-"+nPort;
                aEnv.set(CalcEngineJob.ENV_CACHE_PATH, sWorkerCache);
            }
            iPool.configureJobEnvironment (nJob, aEnv);

            // The channel is the job index as a string, which is what impl_mapChannelId2JobId
            // later parses back.
            String sLBChannel = impl_mapJobId2ChannelId(nJob);
            aLB.registerTargetChannel(sLBChannel);

            ++nPort;
            ++nJob ;
        }

        // Runs after every channel is registered, because reservation refers to those channel ids.
        impl_configureRestartTrigger (aCEConfig, aLB, nPoolSize);

        // Assigned only at the end; if any step above throws, both fields stay null and the next
        // mem_ call reruns the whole setup.
        m_iPool         = iPool;
        m_aLoadBalancer = aLB  ;
    }

    private void impl_configureRestartTrigger (
        CalcEngineConfig       aCEConfig, 
        CalcEngineLoadBalancer aLB      ,
        int                    nPoolSize) throws Exception {

        int     nReserveCount         = aCEConfig.getWorkerRestartReserveCount();
        // A reserve count of zero or less switches the restart feature off entirely.
        boolean bRestartFeatureActive = (nReserveCount > 0);

        if (! bRestartFeatureActive)
            return;

        int nRestartTriggerCount = 0;

        // [1] max document count trigger
        int nMaxDocCountTrigger = aCEConfig.getWorkerRestartTriggerMaxDocCount();
            // Only a positive maximum document count counts as a defined trigger.
            if (nMaxDocCountTrigger > 0)
                ++nRestartTriggerCount;

        // at least one trigger must be defined. Otherwise values are mixed up :-(
        if (nRestartTriggerCount < 1) {
            LOG.warn("Worker restart feature disabled. Worker reserved - but no trigger defined. Please bring those values in sync.");
            return;
        }

        // A pool of one could not reserve a channel and still serve documents, hence the size
        // check.
        Validate.isTrue(nPoolSize > 1, "In case any restart trigger is defined we expect a worker pool size > 1. Please configure port range of worker right.");
        Validate.isTrue(nReserveCount > 0, "In case any restart trigger is defined we expect a configured reserve count also. Please configure worker reserve count right.");
        // Example: a pool of 4 allows at most 3 reserved workers.
        Validate.isTrue(nReserveCount < nPoolSize, "Count of reserved worker instances ["+nReserveCount+"] exceeds the configured pool size ["+nPoolSize+"]. Please adapt port range or reserve count of worker configuration.");

        // mark all reserved j-nodes/channels right
        String[] lReservedChannels = new String[nReserveCount];
        // Reserved channels are always the lowest job ids; a reserve count of 2 reserves "0" and
        // "1".
        for (int i=0; i<nReserveCount; ++i)
            lReservedChannels[i] = impl_mapJobId2ChannelId (i);

        String sReservedChannels4Log = ArrayUtils.toString(lReservedChannels);
        LOG.info("list of reserved channels : "+sReservedChannels4Log);
        aLB.reserveChannelsForExchange(lReservedChannels);

        // activate trigger
        if (nMaxDocCountTrigger != -1) {
            LOG.info("configure restart trigger for worker : max doc count = "+nMaxDocCountTrigger+" ...");
            aLB.setDocThreshold4ChannelExchange(nMaxDocCountTrigger);
        }
    }

    private static String impl_mapJobId2ChannelId (int nJobId) throws Exception {
        // Job 3 maps to channel "3".
        String sChannelId = Integer.toString(nJobId);
        return sChannelId;
    }

    static int impl_mapChannelId2JobId (String sChannelId) throws Exception {
        // parseInt throws NumberFormatException for a non-numeric channel id; package-visible for
        // ChannelRestartNotifier.
        int nJobId = Integer.parseInt(sChannelId);
        return nJobId;
    }

    // member ----------------------------------------------------------------

    final IJobPool mem_Pool () throws Exception {
        // Package-visible and not synchronized itself; the notifier calls it while holding this
        // instance as its lock.
        if (m_iPool == null)
            impl_initPoolAndLB();

        return m_iPool;
    }

    private CalcEngineLoadBalancer mem_LoadBalancer () throws Exception {
        // Triggers the same full setup as mem_Pool, so whichever is called first initializes both
        // fields.
        if (m_aLoadBalancer == null)
            impl_initPoolAndLB();

        return m_aLoadBalancer;
    }

    private static CalcEngineClientLocal m_gSingleton = null;

    private CalcEngineDescriptor m_aDescriptor = null;

    private IJobPool m_iPool = null;

    private CalcEngineLoadBalancer m_aLoadBalancer = null;

    /**
     * Package-visible so ChannelRestartNotifier can clear it; read and written only while holding
     * this instance's lock.
     */
    boolean m_bExchangeInProgress = false;
}
