// Replacement for the job pool outside this project: the base of a job. Executions of one job run
// one at a time, each within the pool's execution timeout.
package com.calralia.office.tools.jobpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class JobBase implements IJob
{
    protected abstract void activateImpl(JobEnvironment aEnv) throws Exception;

    protected abstract void validateImpl(JobEnvironment aEnv) throws Exception;

    protected abstract void deactivateImpl(JobEnvironment aEnv) throws Exception;

    protected abstract void executeImpl(JobEnvironment aEnv, JobArguments lArguments, JobResults lResults) throws Exception;

    @Override
    public int getId() throws Exception
    {
        return m_nId;
    }

    /**
     * An exception or a timeout gives results that were not successful.
     */
    @Override
    public synchronized JobResults executeSynchronous(JobArguments lArguments) throws Exception
    {
        JobResults lResults = new JobResults();
        Future<?> aRun = m_gExecutor.submit(() -> { executeImpl(m_aEnv, lArguments, lResults); return null; });
        try
        {
            aRun.get(m_nTimeoutMS, TimeUnit.MILLISECONDS);
            lResults.m_bSuccess = true;
        }
        catch (Exception ex)
        {
            aRun.cancel(true);
        }
        return lResults;
    }

    int             m_nId        = 0;
    JobEnvironment  m_aEnv       = null;
    long            m_nTimeoutMS = Long.MAX_VALUE;
    boolean         m_bActive    = false;

    private static final ExecutorService m_gExecutor = Executors.newCachedThreadPool(r -> {
        Thread aThread = new Thread(r, "job-execution");
        aThread.setDaemon(true);
        return aThread;
    });
}
