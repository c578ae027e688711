/*
 * Starts and supervises a local worker process on one port and forwards spreadsheet document
 * operations to it over HTTP. activateImpl reads the job environment, stops any worker already
 * answering on that port through the internal HTTP API, builds the worker command line, starts it
 * and waits until its output shows it is ready. It then connects the client and pushes the current
 * log level to the worker. validateImpl checks liveness, executeImpl routes each request by
 * operation name to a private handler that fills the results, and deactivateImpl shuts the worker
 * down. The fields set in activateImpl are shared state, so activateImpl must succeed before
 * executeImpl can run.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.jobpool.JobArguments;
import com.calralia.office.tools.jobpool.JobBase;
import com.calralia.office.tools.jobpool.JobEnvironment;
import com.calralia.office.tools.jobpool.JobResults;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.openxchange.office_communication.tools.exec.Executable;
import com.openxchange.office_communication.tools.exec.SimpleExecutableWatcher;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;

/**
 * {@link CalcEngineJob}
 */
public class CalcEngineJob extends JobBase
{
    // static ----------------------------------------------------------
    
    private final static Log LOG = LogFactory.getJclLog(CalcEngineJob.class);
    
    /** simulation mode enabled ? */
    public static boolean SIMULATION_MODE = false;
    
    /**
     * Environment keys read by activateImpl: the worker binary and the port are required, while
     * max memory in KB and cache path are optional and add their arguments only when set.
     */
    public static final String ENV_WORKERBIN   = "env.worker-bin";
    public static final String ENV_PORT        = "env.port";
    public static final String ENV_MAXMEM      = "env.worker-maxmem";
    public static final String ENV_CACHE_PATH  = "env.cache-path";
    
    /**
     * Argument keys read by executeImpl and its handlers; the operation list key holds a String[]
     * for restore but a single String for executeOperation.
     */
    public static final String ARG_OPERATION          = "arg.operation";
    public static final String ARG_DOCUMENT_HANDLE    = "arg.document.handle";
    public static final String ARG_OPERATIONLIST      = "arg.operationlist";
    public static final String ARG_CLIPBOARD_EVENT    = "arg.clipboard.event";
    
    /**
     * Operation names that executeImpl matches, ignoring case.
     */
    public static final String OP_CREATE_DOCUMENT     = "createDocument";
    public static final String OP_DESTROY_DOCUMENT    = "destroyDocument";
    public static final String OP_RESTORE_DOCUMENT    = "restoreDocument";
    public static final String OP_EXECUTE_OPERATION   = "executeOperation";
    public static final String OP_COPY                = "copy";
    public static final String OP_PASTE               = "paste";
    public static final String OP_GET_VERSION         = "getVersion";
    
    /**
     * Result keys the handlers write: error state for every handler except create and destroy,
     * plus the execution text or the clipboard event.
     */
    public static final String RESULT_DOCUMENT_HANDLE = "result.document.handle";
    public static final String RESULT_ERROR_STATE     = "result.error-state";
    public static final String RESULT_4_EXECUTION     = "result.4.execution";
    public static final String RESULT_CLIPBOARD_EVENT = "result.clipboard.event";

    // member ----------------------------------------------------------
    
    /** reference to the worker process */
    private Executable m_aProcess = null;
    
    /** used to be appropriated informed, if the java process was shut down */
    private CountDownLatch m_aProcessSync = null;
    
    /** reference to the used worker API */
    private ICalcEngineClient m_iAPI = null; 
    
    /** reference to the internal API used to check, shut down and configure the worker. */
    private CalcEngineClientHTTP m_aInternalAPI = null;  
    
    /** reference to the virtual logging on top of the native logging. */
    private ContextAwareLogHelp m_aLog = null;
    
    // c'tor/d'tor -----------------------------------------------------
    
    public CalcEngineJob() throws Exception
    {
    }

    // overwrite JobBase --------------------------------------------------------------------------
    
    @Override
    protected void activateImpl(JobEnvironment aEnv) throws Exception
    {
        // mem_Log builds the log helper lazily and tags it with the job id, and the port context
        // is added below, so every later message carries both.
        ContextAwareLogHelp aLog  = mem_Log();
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("activate ..."));
        
        // The casts expect the environment to hold the port as Integer and max memory as Long; any
        // other type fails here with a ClassCastException.
        String  sWorkerBin    = (String)aEnv.get(ENV_WORKERBIN   , null   );
        Integer nPort         = (Integer)aEnv.get(ENV_PORT       , 0      );
        Long    nMaxMemKB     = (Long)   aEnv.get(ENV_MAXMEM     , 0L     );
        String  sCachePath    = (String) aEnv.get(ENV_CACHE_PATH , null   );
        
        // Validate throws IllegalArgumentException, so a missing binary or a port of zero or less
        // stops activation before any process is built.
        Validate.notEmpty(sWorkerBin, "Miss environment var '"+ENV_WORKERBIN+"'.");
        Validate.isTrue(nPort>0     , "Miss environment var '"+ENV_PORT+"'."     );
        
        aLog.enterContext(CalcEngineLogContextConst.CONTEXT_WORKER_PORT, Integer.toString(nPort));
        
        // deactivate might running worker ...
        impl_initInternalAPI(nPort);
        // The internal API has to exist before the shutdown call, which uses it; the old worker is
        // stopped so the new one finds the port free.
        impl_shutdownMightRunningWorker();
        
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("worker executable:'"+sWorkerBin+"'"));
        
        // The command line is built fully before runAsync; for example "w/calc.jar" with port 4711
        // gives: java -jar /abs/w/calc.jar -p 4711 -i localhost.
        Executable aExe = new Executable();
        File       aWorkerBin  = new File(sWorkerBin);
        // A bare file name has no parent, and then the working path is left unset. The jar is
        // handed on absolute, as the worker runs in its own folder.
        File       aWorkerHome = aWorkerBin.getParentFile();
        if (aWorkerHome != null && aWorkerHome.isDirectory())
            aExe.setWorkingPath(aWorkerHome.getAbsolutePath());
        
        // Worker stdout is logged at info and stderr at error, each through its own sink.
        aExe.setForward4StdOut(CalcEngineWorkerLogSink.create(ELogLevel.E_INFO));
        aExe.setForward4StdErr(CalcEngineWorkerLogSink.create(ELogLevel.E_ERROR));
        // The suffix test ignores case, so ".JAR" also launches through java -jar with the
        // absolute path, because the working path may differ from the current folder.
        if (StringUtils.endsWithIgnoreCase(sWorkerBin, ".jar"))
        {
            aExe.setExecutable("java");
            aExe.addArgument("-jar");
            aExe.addArgument(aWorkerBin.getAbsolutePath());
        }
        else
        {
            aExe.setExecutable(sWorkerBin);
        }
        // Port and bind host are always passed; -arp follows only for a non-empty cache path, and
        // -m only for a max memory above zero, which is the default when the key is absent.
        aExe.addArgument("-p");
        aExe.addArgument(Integer.toString(nPort));
        aExe.addArgument("-i");
        aExe.addArgument("localhost");
        if (!StringUtils.isEmpty(sCachePath))
        {
            aExe.addArgument("-arp");
            aExe.addArgument(sCachePath);
        }
        if (nMaxMemKB>0)
        {
            aExe.addArgument("-m");
            aExe.addArgument(Long.toString(nMaxMemKB));
        }
        
        // SIMULATION_MODE comes from the static initializer at the end of the class and adds -s to
        // the worker arguments.
        if (SIMULATION_MODE)
        {
            LOG.warn(aLog.forLevel(ELogLevel.E_WARNING).
                     toLog("SIMULATION MODE ON - PLEASE CHECK IF THIS WAS EXPECTED."));
            aExe.addArgument("-s");
        }
        
        // Stored before the start, so deactivateImpl can still kill the process if the bootstrap
        // wait below times out and activation throws.
        m_aProcess = aExe;
        
        // start worker process and wait for it's port ...
        String         sWatchPoint4PortOpenA = "SelectChannelConnector@localhost:"+nPort;
        // Either text is given to the watcher as a sign of readiness, and the latch it counts down
        // is what the await below waits on; the watcher is registered before the process starts.
        String         sWatchPoint4PortOpenB = "worker started successfully ...";
        CountDownLatch aWatchPointSync       = new CountDownLatch(1);
        aExe.registerWatcher(SimpleExecutableWatcher.create(aWatchPointSync, sWatchPoint4PortOpenA, sWatchPoint4PortOpenB));
        
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("start worker ..."));
        
        // A separate latch from the readiness latch, handed to runAsync for the end of the
        // process.
        m_aProcessSync = new CountDownLatch(1);
        m_aProcess.runAsync(m_aProcessSync);
        
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("... wait for worker bootstrap"));
        
        // The timeout from the config is in milliseconds; when it runs out the exception leaves
        // the process running, so only deactivateImpl stops it.
        int nTimeout = CalcEngineConfig.get().getWorkerInitTimeout();
        boolean bStarted = aWatchPointSync.await(nTimeout, TimeUnit.MILLISECONDS);
        if (!bStarted)
            throw new Exception("Worker not started in time.");
        
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("... worker started"));
        
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("connect to worker ..."));
        
        // The client talks to the same port on localhost in simple HTTP mode; m_iAPI is set only
        // here, at the end of activation.
        CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
        aDesc.m_eMode   = ECalcEngineMode.E_HTTP_CLIENT_SIMPLE;
        aDesc.m_sHost   = "localhost"                         ;
        aDesc.m_nPort   = nPort                               ;
        ICalcEngineClient iAPI = CalcEngineClientFactory.getDirect(aDesc);
        m_iAPI = iAPI;
        
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("... worker connection established"));
        
        // investigate log level and set it on server
        if(LOG.isDebugEnabled())
            impl_setLogLevel(ELogLevel.E_DEBUG);
        else if(LOG.isInfoEnabled())
            impl_setLogLevel(ELogLevel.E_INFO);
        else if(LOG.isWarnEnabled())
            impl_setLogLevel(ELogLevel.E_WARNING);
        else if(LOG.isErrorEnabled())
            impl_setLogLevel(ELogLevel.E_ERROR);
    }

    @Override
    protected void validateImpl(JobEnvironment aEnv) throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).
                  toLog("validate ..."));
        
        // Only E_YES from the internal API counts as alive; any other answer throws, so validation
        // fails.
        boolean bIsAlive = impl_isWorkerAlive();
        if (!bIsAlive)
            throw new Exception("Worker is not alive any longer ...");
    }

    @Override
    protected void deactivateImpl(JobEnvironment aEnv) throws Exception
    {
        // A null process means activation never got as far as the start, or deactivate already
        // ran.
        if (m_aProcess==null)
            return;
        
        ContextAwareLogHelp aLog = mem_Log();
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("deactivate worker ..."));
        
        try
        {
            // A polite shutdown through the HTTP API comes first; the finally block below still
            // kills the local process if it is alive afterwards.
            impl_shutdownMightRunningWorker();
        
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                     toLog("... OK"));
        }
        finally
        {
            // Also when the worker hangs and the shutdown throws. The field is cleared first, so a
            // second deactivate returns at once.
            Executable aProcess = m_aProcess;
            m_aProcess = null;
            if (aProcess.isAlive())
                aProcess.kill();
        }
    }

    @Override
    protected void executeImpl(JobEnvironment aEnv, JobArguments lArguments, JobResults lResults) throws Exception
    {
        // m_iAPI is null until activateImpl has connected, so the job needs an environment and a
        // successful activation before execute.
        Validate.notNull(m_iAPI, "No API / no process ? Did you defined an environment for this job ?");
        
        // Names are compared ignoring case; an unknown or getVersion name ends in
        // UnsupportedOperationException, and an empty one in IllegalArgumentException.
        String sOp = (String)lArguments.get(ARG_OPERATION);
        Validate.notEmpty(sOp, "Invalid argument '"+ARG_OPERATION+"'.");
        
        if (StringUtils.equalsIgnoreCase(sOp, OP_CREATE_DOCUMENT))
            impl_createDocument(lArguments, lResults);
        else if(StringUtils.equalsIgnoreCase(sOp, OP_DESTROY_DOCUMENT))
            impl_destroyDocument(lArguments, lResults);
        else if(StringUtils.equalsIgnoreCase(sOp, OP_RESTORE_DOCUMENT))
            impl_restoreDocument(lArguments, lResults);
        else if(StringUtils.equalsIgnoreCase(sOp, OP_EXECUTE_OPERATION))
            impl_executeOperation(lArguments, lResults);
        else if(StringUtils.equalsIgnoreCase(sOp, OP_COPY))
            impl_copy(lArguments, lResults);
        else if(StringUtils.equalsIgnoreCase(sOp, OP_PASTE))
            impl_paste(lArguments, lResults);
        else
            throw new UnsupportedOperationException("No support for operation '"+sOp+"' yet. Please implement.");
    }
    
    // implementation ----------------------------------------------------
    
    private void impl_createDocument(JobArguments lArguments,
                                     JobResults   lResults  ) throws Exception
    {
        // The handle is passed on without a check; its validity is left to the client.
        String sDocHandle = (String)lArguments.get(ARG_DOCUMENT_HANDLE);
    
        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).
                 toLog("execute : createDocument [doc-handle:"+sDocHandle+"] ...."));
        
        m_iAPI.createDocument(sDocHandle);
    }
    
    private void impl_destroyDocument(JobArguments lArguments,
                                      JobResults   lResults  ) throws Exception
    {
        String sDocHandle = (String)lArguments.get(ARG_DOCUMENT_HANDLE);
    
        LOG.trace(mem_Log().forLevel(ELogLevel.E_INFO).
                  toLog("execute : destroyDocument [doc-handle:"+sDocHandle+"] ...."));
        
        m_iAPI.destroyDocument(sDocHandle);
    }
    
    private void impl_restoreDocument(JobArguments lArguments,
                                      JobResults   lResults  ) throws Exception
    {
        // Here the operation list is read as a String[], so the caller must store an array under
        // this key for restore.
        String sDocHandle    = (String)   lArguments.get(ARG_DOCUMENT_HANDLE);
        String []lOperations = (String[]) lArguments.get(ARG_OPERATIONLIST  );
    
        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).
                 toLog("execute : restoreDocument [doc-handle:"+sDocHandle+"] ...."));
        
        // Only the error state goes back to the caller; the document itself stays inside the
        // worker.
        ECalcEngineError eError = m_iAPI.restoreDocument(sDocHandle, lOperations);
        lResults.set(RESULT_ERROR_STATE, eError);
    }
    
    private void impl_executeOperation(JobArguments lArguments,
                                       JobResults   lResults  ) throws Exception
    {
        String sDocHandle       = (String)             lArguments.get(ARG_DOCUMENT_HANDLE);
        String sOperations      = (String)             lArguments.get(ARG_OPERATIONLIST  );
        
        // The client appends its answer to this buffer; 256 is only the starting capacity.
        StringBuffer sResult    = new StringBuffer(256);
    
        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).
                 toLog("execute : executeOperation [doc-handle:"+sDocHandle+"] ...."));
        
        ECalcEngineError eError = m_iAPI.executeOperation(sDocHandle, sOperations, sResult);
        lResults.set(RESULT_ERROR_STATE, eError);
        // The text is stored even when the error state shows a failure, and is then possibly
        // empty.
        lResults.set(RESULT_4_EXECUTION, sResult.toString());
    }
    
    private void impl_copy(JobArguments lArguments,
                           JobResults   lResults  ) throws Exception
    {
        String sDocHandle       = (String)                     lArguments.get(ARG_DOCUMENT_HANDLE);
        // The same event object is passed to the client and then put into the results, so anything
        // the client sets on it reaches the caller.
        CalcEngineClipBoardEvent aEvent = (CalcEngineClipBoardEvent)lArguments.get(ARG_CLIPBOARD_EVENT  );
        
        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).
                 toLog("execute : copy [doc-handle:"+sDocHandle+"] ...."));
        
        ECalcEngineError eError = m_iAPI.copy(sDocHandle, aEvent);
        lResults.set(RESULT_ERROR_STATE    , eError);
        lResults.set(RESULT_CLIPBOARD_EVENT, aEvent);
    }
    
    private void impl_paste(JobArguments lArguments,
                            JobResults   lResults  ) throws Exception
    {
        String sDocHandle       = (String)                     lArguments.get(ARG_DOCUMENT_HANDLE);
        // As in copy, the event passed in is handed back under RESULT_CLIPBOARD_EVENT after the
        // client has used it.
        CalcEngineClipBoardEvent aEvent = (CalcEngineClipBoardEvent)lArguments.get(ARG_CLIPBOARD_EVENT  );
    
        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).
                 toLog("execute : paste [doc-handle:"+sDocHandle+"] ...."));
        
        ECalcEngineError eError = m_iAPI.paste(sDocHandle, aEvent);
        lResults.set(RESULT_ERROR_STATE    , eError);
        lResults.set(RESULT_CLIPBOARD_EVENT, aEvent);
    }
    
    /**
     * The shutdown escalates in steps: no worker means return, a successful shutdown means return,
     * otherwise a kill followed by a second alive check. A failed kill is only logged, so the
     * caller goes on.
     */
    private void impl_shutdownMightRunningWorker() throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();
        
        try
        {
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                     toLog("check if worker is alive ..."));
            
            // Only E_NO ends early; any other state is treated as a worker that may be running.
            if(m_aInternalAPI.isAlive() == CalcEngineClientHTTP.EAliveState.E_NO)
            {
                LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                         toLog("... no worker alive on that port"));
                return;
            }
            
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                     toLog("... found active worker - try to shutdown them"));
            
            boolean bDown = m_aInternalAPI.shutdown();
            if (bDown)
            {
                LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                         toLog("... shutdown was triggered successfully"));
                return;
            }
            
            LOG.warn(aLog.forLevel(ELogLevel.E_WARNING).
                     toLog("... shutdown was not successfully- TRY KILL !"));
            
            // After the kill, liveness is asked again to tell whether it worked.
            m_aInternalAPI.kill();
            
            if(m_aInternalAPI.isAlive() == CalcEngineClientHTTP.EAliveState.E_NO)
            {
                LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                         toLog("... kill of worker was successfully"));
                return;
            } 
            
            // Nothing is thrown here, so activateImpl goes on to start a new worker even though
            // the port may still be taken.
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).
                      toLog("... kill of worker failed"));
        }
        catch(ClientHandlerException exConnection)
        {
            // no worker listening on that port is fine here
            String sReason = exConnection.getMessage();
            // "connection refused" means nothing listens on the port, which counts the same as no
            // worker. Other connection errors, and a null message, which fails the check, are
            // rethrown and abort activate or deactivate.
            if (!StringUtils.containsIgnoreCase(sReason, "connection refused"))
            {
                throw exConnection;
            }
        }
    }
    
    private boolean impl_isWorkerAlive() throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();
        
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).
                  toLog("check if worker is alive ..."));
        
        // Any state other than E_YES, including an unknown one, counts as not alive.
        boolean bIsAlive = (m_aInternalAPI.isAlive() == CalcEngineClientHTTP.EAliveState.E_YES);
        if (bIsAlive)
        {
            LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).
                      toLog("... YES"));
        }
        else
        {
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).
                      toLog("... WORKER NO LONGER AVAILABLE."));
        }
        
        return bIsAlive;
    }
    
    private void impl_setLogLevel(ELogLevel eLevel) throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).
                 toLog("set log level of worker to : "+eLevel));
        
        // The level goes to the worker over the internal API; a connection error propagates out of
        // activateImpl.
        m_aInternalAPI.setLogLevel(eLevel);
    }
    
    private void impl_initInternalAPI(int nPort) throws Exception
    {
        // The internal API is built once per job, so its port is fixed by the first activation and
        // a later one with another port keeps the old port.
        if (m_aInternalAPI != null)
            return;
        CalcEngineClientHTTP aInternalAPI = CalcEngineClientHTTP.create();
        CalcEngineDescriptor aDesc        = new CalcEngineDescriptor();
        aDesc.m_sHost = "localhost";
        aDesc.m_nPort = nPort;
        aInternalAPI.describeEnvironment(aDesc);
        m_aInternalAPI = aInternalAPI;
    }
    
    private ContextAwareLogHelp mem_Log() throws Exception
    {
        if (m_aLog==null)
        {
            m_aLog = new ContextAwareLogHelp(LOG);
            // identityToString gives the class name, "@" and the identity hash in hex; the part
            // after the last "@" becomes the job id in every log line.
            String sIdentity = ObjectUtils.identityToString(this);
            String sPointer  = StringUtils.substringAfterLast(sIdentity, "@");
            m_aLog.enterContext(CalcEngineLogContextConst.CONTEXT_JOB_ID, sPointer);
        }
        return m_aLog;
    }
    
    /**
     * Precedence: a config that enables the simulator wins; otherwise the system property, and
     * only when that is empty the environment variable of the same name, is parsed, where only
     * "true", in any case, turns it on.
     */
    static
    {
        try
        {
            if(!SIMULATION_MODE)
            {
                CalcEngineConfig aCfg = CalcEngineConfig.get();
                SIMULATION_MODE = aCfg.isSimulatorOn();
            }
            
            if(!SIMULATION_MODE)
            {
                String sSimulatorMode = System.getProperty("calcengine.simulator");
                if(StringUtils.isEmpty(sSimulatorMode))
                    sSimulatorMode = System.getenv("calcengine.simulator");
                if(!StringUtils.isEmpty(sSimulatorMode))
                    SIMULATION_MODE = Boolean.parseBoolean(sSimulatorMode);
            }
        }
        catch (Throwable ex)
        {
            // Any failure, such as a config that cannot load, leaves simulation off rather than
            // failing class loading.
            SIMULATION_MODE = false;
        }
    }
    
}
