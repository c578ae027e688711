// Replacement for the context log helper outside this project: puts the entered context before
// each message.
package com.calralia.office.tools.logging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class ContextAwareLogHelp
{
    /**
     * The messages go to the caller's log, so the log itself is not kept.
     */
    public ContextAwareLogHelp(Log aLog)
    {
    }

    public synchronized ContextAwareLogHelp enterContext(String sKey, String sValue)
    {
        m_lContext.put(sKey, sValue);
        return this;
    }

    /**
     * The caller picks the level by the log method it calls.
     */
    public ContextAwareLogHelp forLevel(ELogLevel eLevel)
    {
        return this;
    }

    public synchronized String toLog(String sMessage)
    {
        return m_lContext + " " + sMessage;
    }

    private final Map<String, String> m_lContext = new LinkedHashMap<>();
}
