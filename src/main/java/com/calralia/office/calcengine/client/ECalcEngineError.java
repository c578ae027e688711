package com.calralia.office.calcengine.client;

import org.apache.commons.lang.StringUtils;

public enum ECalcEngineError
{
	/**
	 * The request was interpreted and executed without any problem.
	 */
	E_NONE,
	
	/**
	 * Means : an exception occurs while trying to execute the request.
	 */
	E_EXCEPTION,

	/**
	 * means : the document can not be found.
	 */
	E_DOCUMENT_LOST,

	/**
	 * Means: the request wasnt processed within the expected timeout.
	 */
	E_TIMEOUT;

	//-------------------
	// error values as string constants

	public final static String STR_ERROR_NONE          = "none";
	public final static String STR_ERROR_EXCEPTION     = "exception";
	public final static String STR_ERROR_DOCUMENT_LOST = "document-lost";
	public final static String STR_ERROR_TIMEOUT       = "timeout";

	//-----------------------------------------
	public static ECalcEngineError fromString(String sError) throws Exception
	{
		// Matching ignores case. Null or any unknown text throws UnsupportedOperationException
		// rather than returning a default.
		if (StringUtils.equalsIgnoreCase(sError, STR_ERROR_NONE))
			return E_NONE;

		if (StringUtils.equalsIgnoreCase(sError, STR_ERROR_EXCEPTION))
			return E_EXCEPTION;

		if (StringUtils.equalsIgnoreCase(sError, STR_ERROR_DOCUMENT_LOST))
			return E_DOCUMENT_LOST;

		if (StringUtils.equalsIgnoreCase(sError, STR_ERROR_TIMEOUT))
			return E_TIMEOUT;

		throw new UnsupportedOperationException("No support for '"+sError+"' implemented yet.");
	}
	
	//-----------------------------------------
	public static String toString(ECalcEngineError eError) throws Exception
	{
		// Static overload, not Enum.toString(): it yields the strings above, e.g. "document-lost",
		// while E_DOCUMENT_LOST.toString() still gives the constant name. Null throws.
		if (eError == E_NONE)
			return STR_ERROR_NONE;

		if (eError == E_EXCEPTION)
			return STR_ERROR_EXCEPTION;

		if (eError == E_DOCUMENT_LOST)
			return STR_ERROR_DOCUMENT_LOST;

		if (eError == E_TIMEOUT)
			return STR_ERROR_TIMEOUT;

		throw new UnsupportedOperationException("No support for '"+eError+"' implemented yet.");
	}
}
