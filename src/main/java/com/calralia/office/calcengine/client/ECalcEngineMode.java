package com.calralia.office.calcengine.client;

import org.apache.commons.lang.StringUtils;

public enum ECalcEngineMode
{
	/** native calc engine client setup. */
	E_NATIVE,
	
	/**
	 * OLD NAME : EMBEDDED
	 * this mode describes a calc engine client setup, where both client and engine are started inside the same JVM,
	 * but all data is wrapped and transported between them.
	 */
	E_INLINE,

	/** this mode describes a calc engine client setup, where client and engine run inside the same JVM
	 * with direct access. */
	E_LOCAL,

	/** OLD NAME: REMOTE
	 * Means: the client comuncate with the engine over http. */
	E_HTTP,

	/** Means: the http client side. */     
	E_HTTP_CLIENT,

	/** Means: the client library will be used as "simple http client" only. */
	E_HTTP_CLIENT_SIMPLE,

	/** Means : the http server side component. */
	E_HTTP_SERVER,
   
	/** Means: the client comuncate with the engine over JMS. */     
	E_JMS,

	/** Means: the JMS client side. */
	E_JMS_CLIENT,

	/** Means : the server side for JMS client */
	E_JMS_SERVER,
   
	/** this mode describes a calc engine client setup using simulated calc engine instances,
	 * e.g. for load or stress tests. */ 
	E_SIMULATOR;
	
	/**
	 * Kept so old configuration values still parse; fromString() maps "embedded" to E_INLINE.
	 */
	@Deprecated // embedded was renamed to inline
	public final static String STR_MODE_EMBEDDED = "embedded";

	public final static String STR_MODE_INLINE = "inline";
	
	public final static String STR_MODE_NATIVE = "native";

	public final static String STR_MODE_LOCAL = "local";

	/**
	 * Kept so old configuration values still parse; fromString() maps "remote" to E_HTTP.
	 */
	@Deprecated // remote was renamed to http
	public final static String STR_MODE_REMOTE = "remote";

	public final static String STR_MODE_HTTP = "http";

	public final static String STR_MODE_HTTP_CLIENT = "http-client";
	
	public final static String STR_MODE_HTTP_CLIENT_SIMPLE = "http-client-simple";

	public final static String STR_MODE_HTTP_SERVER = "http-server";

	public final static String STR_MODE_JMS = "jms";
	
	public final static String STR_MODE_JMS_CLIENT = "jms-client";

	public final static String STR_MODE_JMS_SERVER = "jms-server";

	public final static String STR_MODE_SIMULATOR = "simulator";

    //--------------------------------
    public static ECalcEngineMode fromString(String sMode, ECalcEngineMode eFallback) throws Exception
    {
        // Matching ignores case, and legacy names map to their renamed modes, so "embedded" and
        // "inline" both give E_INLINE. Null, empty or unknown text returns eFallback, which may
        // itself be null, so callers must pass a usable default.
        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_EMBEDDED))
            return E_INLINE;
        
        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_NATIVE))
            return E_NATIVE;
        
        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_INLINE))
        	return E_INLINE;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_LOCAL))
            return E_LOCAL;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_REMOTE))
            return E_HTTP;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_HTTP))
            return E_HTTP;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_HTTP_CLIENT))
            return E_HTTP_CLIENT;
        
        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_HTTP_CLIENT_SIMPLE))
            return E_HTTP_CLIENT_SIMPLE;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_HTTP_SERVER))
            return E_HTTP_SERVER;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_JMS))
            return E_JMS;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_JMS_CLIENT))
            return E_JMS_CLIENT;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_JMS_SERVER))
            return E_JMS_SERVER;

        if (StringUtils.equalsIgnoreCase(sMode, STR_MODE_SIMULATOR))
            return E_SIMULATOR;

        return eFallback;
    }
}
