// Stand-in for the execution measurement outside this project; the project only names and
// configures one.
package com.openxchange.office_communication.tools.common;

public class ExecutionMeasurement
{
    public void setID(String sID)
    {
        m_sID = sID;
    }

    public void setAutoDumpIntervalInMS(long nInterval)
    {
        m_nAutoDumpInterval = nInterval;
    }

    private String m_sID = null;
    private long m_nAutoDumpInterval = 0;
}
