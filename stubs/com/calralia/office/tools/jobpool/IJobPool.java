// Replacement for the job pool outside this project.
package com.calralia.office.tools.jobpool;

public interface IJobPool
{
    void configureJobPool(JobPoolConfig aConfig) throws Exception;

    void configureJobEnvironment(int nJobId, JobEnvironment aEnv) throws Exception;

    IJob leaseStickyJob(int nJobId) throws Exception;

    void freeJob(IJob iJob) throws Exception;

    void restartJob(int nJobId) throws Exception;
}
