// Replacement for the job pool outside this project: one pooled job.
package com.calralia.office.tools.jobpool;

public interface IJob
{
    int getId() throws Exception;

    JobResults executeSynchronous(JobArguments lArguments) throws Exception;
}
