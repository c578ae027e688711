// Replacement for the logging helpers outside this project; hands on to commons-logging and slf4j.
package com.calralia.office.tools.logging;

import org.apache.commons.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory
{
    private LogFactory()
    {
    }

    public static Log getJclLog(Class<?> aClass)
    {
        return org.apache.commons.logging.LogFactory.getLog(aClass);
    }

    public static Logger getSlfLog(Class<?> aClass)
    {
        return LoggerFactory.getLogger(aClass);
    }
}
