// Replacement for the job pool outside this project: a key/value holder.
package com.calralia.office.tools.jobpool;

public class JobArguments extends JobValues
{
    private JobArguments()
    {
    }

    public static JobArguments EMPTY_ARGUMENTS()
    {
        return new JobArguments();
    }
}
