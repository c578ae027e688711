// Replacement for the job pool outside this project: one pool per job class. A sticky job is
// activated on its first lease and validated on every later one; a job that fails validation is
// restarted.
package com.calralia.office.tools.jobpool;

import java.util.HashMap;
import java.util.Map;

public class JobPoolManager
{
    private JobPoolManager()
    {
    }

    public static synchronized IJobPool accessPool(Class<? extends JobBase> aJobClass) throws Exception
    {
        return m_gPools.computeIfAbsent(aJobClass, JobPool::new);
    }

    private static class JobPool implements IJobPool
    {
        JobPool(Class<? extends JobBase> aJobClass)
        {
            m_aJobClass = aJobClass;
        }

        @Override
        public synchronized void configureJobPool(JobPoolConfig aConfig) throws Exception
        {
            m_aConfig = aConfig;
        }

        @Override
        public synchronized void configureJobEnvironment(int nJobId, JobEnvironment aEnv) throws Exception
        {
            m_lEnvironments.put(nJobId, aEnv);
        }

        @Override
        public synchronized IJob leaseStickyJob(int nJobId) throws Exception
        {
            int nPoolSize = (Integer) m_aConfig.get("pool.size", Integer.MAX_VALUE);
            if (nJobId < 0 || nJobId >= nPoolSize)
                throw new IllegalArgumentException("No job '" + nJobId + "' in a pool of size " + nPoolSize + ".");

            JobBase aJob = m_lJobs.get(nJobId);
            if (aJob == null)
            {
                aJob = m_aJobClass.getDeclaredConstructor().newInstance();
                aJob.m_nId        = nJobId;
                aJob.m_aEnv       = m_lEnvironments.get(nJobId);
                aJob.m_nTimeoutMS = ((Number) m_aConfig.get("job.execution.timeout", Long.MAX_VALUE)).longValue();
                m_lJobs.put(nJobId, aJob);
            }

            if (!aJob.m_bActive)
                impl_activate(aJob);
            else
            {
                try
                {
                    aJob.validateImpl(aJob.m_aEnv);
                }
                catch (Exception ex)
                {
                    restartJob(nJobId);
                }
            }
            return aJob;
        }

        /**
         * Sticky jobs stay with their documents, so giving a lease back keeps the job running.
         */
        @Override
        public void freeJob(IJob iJob) throws Exception
        {
        }

        @Override
        public synchronized void restartJob(int nJobId) throws Exception
        {
            JobBase aJob = m_lJobs.get(nJobId);
            if (aJob == null)
                return;
            aJob.m_bActive = false;
            aJob.deactivateImpl(aJob.m_aEnv);
            impl_activate(aJob);
        }

        /**
         * A failed activation is cleaned up, so the next lease starts from scratch.
         */
        private void impl_activate(JobBase aJob) throws Exception
        {
            try
            {
                aJob.activateImpl(aJob.m_aEnv);
                aJob.m_bActive = true;
            }
            catch (Exception ex)
            {
                aJob.deactivateImpl(aJob.m_aEnv);
                throw ex;
            }
        }

        private final Class<? extends JobBase>  m_aJobClass;
        private JobPoolConfig                   m_aConfig       = JobPoolConfig.DEFAULT_CONFIG();
        private final Map<Integer, JobEnvironment> m_lEnvironments = new HashMap<>();
        private final Map<Integer, JobBase>     m_lJobs         = new HashMap<>();
    }

    private static final Map<Class<? extends JobBase>, IJobPool> m_gPools = new HashMap<>();
}
