package com.calralia.office.calcengine.server;

public class CalcEngineJMSServer
{
    /**
     * Private; instances are only obtained through the synchronized static getServer().
     */
    private CalcEngineJMSServer() throws Exception
    {
    }

    public static synchronized CalcEngineJMSServer getServer() throws Exception
    {
        return null;
    }

    public void start() throws Exception
    {
    }

    public void stop() throws Exception
    {
    }
}
