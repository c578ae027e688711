/*
 * Names the three outcomes a JMS response can carry and converts them to and from the lower-case
 * string sent in the response's result property. Both directions throw
 * UnsupportedOperationException for anything unmatched.
 */
package com.calralia.office.calcengine.client.impl.jms;

import org.apache.commons.lang.StringUtils;

public enum ECalcEngineResult
{
    E_OK,
    E_ERROR,
    E_TIMEOUT;

    /**
     * Matching ignores case, so "OK" is accepted but " ok" with a space is not; null matches
     * nothing and throws.
     */
    public static ECalcEngineResult fromString(String sResult) throws Exception
    {
        ECalcEngineResult eResult = null;

        if (StringUtils.equalsIgnoreCase(sResult, RESULTSTR_OK))
        {
            eResult = E_OK;
        }
        else if (StringUtils.equalsIgnoreCase(sResult, RESULTSTR_ERROR))
        {
            eResult = E_ERROR;
        }
        else if (StringUtils.equalsIgnoreCase(sResult, RESULTSTR_TIMEOUT))
        {
            eResult = E_TIMEOUT;
        }
        else
        {
            throw new UnsupportedOperationException("no support for '" + sResult + "' implemented yet");
        }

        return eResult;
    }

    /**
     * Throws for null, so a response whose result was never set cannot be sent.
     */
    public static String toString(ECalcEngineResult eResult) throws Exception
    {
        String sResult = null;

        if (eResult == E_OK)
        {
            sResult = RESULTSTR_OK;
        }
        else if (eResult == E_ERROR)
        {
            sResult = RESULTSTR_ERROR;
        }
        else if (eResult == E_TIMEOUT)
        {
            sResult = RESULTSTR_TIMEOUT;
        }
        else
        {
            throw new UnsupportedOperationException("no support for '" + eResult + "' implemented yet");
        }

        return sResult;
    }

    /**
     * These are the strings stored in the result property; both sides must agree on them.
     */
    public static final String RESULTSTR_OK = "ok";

    public static final String RESULTSTR_ERROR = "error";

    public static final String RESULTSTR_TIMEOUT = "timeout";
}
