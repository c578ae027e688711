// Replacement for the job pool outside this project: the key/value holder behind its arguments,
// environments, configurations and results.
package com.calralia.office.tools.jobpool;

import java.util.HashMap;
import java.util.Map;

abstract class JobValues
{
    public synchronized void set(String sKey, Object aValue)
    {
        m_lValues.put(sKey, aValue);
    }

    public synchronized Object get(String sKey)
    {
        return m_lValues.get(sKey);
    }

    public synchronized Object get(String sKey, Object aDefault)
    {
        return m_lValues.getOrDefault(sKey, aDefault);
    }

    private final Map<String, Object> m_lValues = new HashMap<>();
}
