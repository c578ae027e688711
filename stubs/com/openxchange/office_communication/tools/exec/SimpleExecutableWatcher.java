// Replacement for the process runner outside this project: counts a latch down when an output
// line of the process contains one of the watch points.
package com.openxchange.office_communication.tools.exec;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

public class SimpleExecutableWatcher
{
    private SimpleExecutableWatcher()
    {
    }

    public static SimpleExecutableWatcher create(CountDownLatch aSync, String... lWatchPoints) throws Exception
    {
        SimpleExecutableWatcher aWatcher = new SimpleExecutableWatcher();
        aWatcher.m_aSync        = aSync;
        aWatcher.m_lWatchPoints = lWatchPoints;
        return aWatcher;
    }

    void watch(String sLine)
    {
        for (String sWatchPoint : m_lWatchPoints)
        {
            if (StringUtils.contains(sLine, sWatchPoint))
                m_aSync.countDown();
        }
    }

    private CountDownLatch m_aSync        = null;
    private String[]       m_lWatchPoints = null;
}
