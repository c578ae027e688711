// Replacement for the job pool outside this project: a key/value holder.
package com.calralia.office.tools.jobpool;

public class JobPoolConfig extends JobValues
{
    private JobPoolConfig()
    {
    }

    public static JobPoolConfig DEFAULT_CONFIG()
    {
        return new JobPoolConfig();
    }
}
