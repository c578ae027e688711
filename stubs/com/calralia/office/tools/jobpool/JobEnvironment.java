// Replacement for the job pool outside this project: a key/value holder.
package com.calralia.office.tools.jobpool;

public class JobEnvironment extends JobValues
{
    private JobEnvironment()
    {
    }

    public static JobEnvironment EMPTY_ENVIRONMENT()
    {
        return new JobEnvironment();
    }
}
