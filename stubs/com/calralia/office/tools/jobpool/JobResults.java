// Replacement for the job pool outside this project: the values a job execution gives back.
package com.calralia.office.tools.jobpool;

public class JobResults extends JobValues
{
    JobResults()
    {
    }

    public boolean wasSuccessfully()
    {
        return m_bSuccess;
    }

    boolean m_bSuccess = false;
}
