// Replacement for the JMS statistics outside this project: counts messages and their durations
// and writes them to the log at most once per interval.
package com.openxchange.office_communication.jms.core.plain;

import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;

public class JMSRuntimeStats
{
    private static final Log LOG = LogFactory.getJclLog(JMSRuntimeStats.class);

    public static synchronized void setAutoDumpIntervalInMS(long nInterval)
    {
        m_gDumpInterval = nInterval;
    }

    public static synchronized void countJMSMessageStarted()
    {
        ++m_gStarted;
    }

    public static synchronized void countJMSMessageFinished()
    {
        ++m_gFinished;
    }

    public static synchronized void recordStat(JMSRuntimeStats aStat)
    {
        long nDuration = aStat.m_nClosed - aStat.m_nCreated;
        ++m_gRecorded;
        m_gDurationSum += nDuration;
        m_gDurationMax  = Math.max(m_gDurationMax, nDuration);

        long nNow = System.currentTimeMillis();
        if (nNow - m_gLastDump < m_gDumpInterval)
            return;
        m_gLastDump = nNow;
        LOG.info("jms stats : started=" + m_gStarted + " finished=" + m_gFinished + " avg-ms=" + (m_gDurationSum / m_gRecorded) + " max-ms=" + m_gDurationMax);
    }

    public void setStamp4Created()
    {
        m_nCreated = System.currentTimeMillis();
    }

    public void setStamp4Closed()
    {
        m_nClosed = System.currentTimeMillis();
    }

    private long m_nCreated = 0;
    private long m_nClosed  = 0;

    private static long m_gDumpInterval = 0;
    private static long m_gLastDump     = 0;
    private static long m_gStarted      = 0;
    private static long m_gFinished     = 0;
    private static long m_gRecorded     = 0;
    private static long m_gDurationSum  = 0;
    private static long m_gDurationMax  = 0;
}
