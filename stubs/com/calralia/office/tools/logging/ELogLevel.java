// Replacement for the log level enum outside this project.
package com.calralia.office.tools.logging;

import org.apache.commons.lang3.StringUtils;

public enum ELogLevel
{
    E_TRACE,
    E_DEBUG,
    E_INFO,
    E_WARNING,
    E_ERROR;

    /**
     * A JSON string, e.g. "\"info\"".
     */
    public static String toJSON(ELogLevel eLevel) throws Exception
    {
        return "\"" + impl_name(eLevel) + "\"";
    }

    /**
     * Takes the text with or without its quotes; unknown or unparsable text gives eFallback.
     */
    public static ELogLevel fromJSON(String sJSON, ELogLevel eFallback) throws Exception
    {
        String sName = StringUtils.strip(sJSON, "\" ");
        for (ELogLevel eLevel : values())
        {
            if (StringUtils.equalsIgnoreCase(sName, impl_name(eLevel)))
                return eLevel;
        }
        return eFallback;
    }

    public static int toInt(ELogLevel eLevel) throws Exception
    {
        return eLevel.ordinal();
    }

    private static String impl_name(ELogLevel eLevel)
    {
        return StringUtils.lowerCase(StringUtils.removeStart(eLevel.name(), "E_"));
    }
}
