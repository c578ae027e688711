/*
 * Names the four methods a JMS request can carry and converts each to and from the lower-case
 * string sent in the request's method property. Both conversions throw
 * UnsupportedOperationException for anything they do not match, so an unknown method fails at both
 * the sending and the receiving end.
 */
package com.calralia.office.calcengine.client.impl.jms;

import org.apache.commons.lang.StringUtils;

public enum ECalcEngineMethod
{
    E_CREATE_DOCUMENT,
    E_DESTROY_DOCUMENT,
    E_EXECUTE_OPERATION,
    E_GET_VERSION;

    public static ECalcEngineMethod fromString(String sMethod) throws Exception
    {
        ECalcEngineMethod eMethod = null;

        // equalsIgnoreCase accepts "Create-Document" as well, and a null string matches none of
        // the names, so it throws below.
        if (StringUtils.equalsIgnoreCase(sMethod, METHODSTR_CREATE_DOCUMENT))
        {
            eMethod = E_CREATE_DOCUMENT;
        }
        else if (StringUtils.equalsIgnoreCase(sMethod, METHODSTR_DESTROY_DOCUMENT))
        {
            eMethod = E_DESTROY_DOCUMENT;
        }
        else if (StringUtils.equalsIgnoreCase(sMethod, METHODSTR_EXECUTE_OPERATION))
        {
            eMethod = E_EXECUTE_OPERATION;
        }
        else if (StringUtils.equalsIgnoreCase(sMethod, METHODSTR_GET_VERSION))
        {
            eMethod = E_GET_VERSION;
        }
        else
        {
            throw new UnsupportedOperationException("no support for '" + sMethod + "' implemented yet");
        }

        return eMethod;
    }

    /**
     * This static overload returns the property string, such as "get-version"; the inherited
     * toString() still returns the constant name, such as "E_GET_VERSION".
     */
    public static String toString(ECalcEngineMethod eMethod) throws Exception
    {
        String sMethod = null;

        if (eMethod == E_CREATE_DOCUMENT)
        {
            sMethod = METHODSTR_CREATE_DOCUMENT;
        }
        else if (eMethod == E_DESTROY_DOCUMENT)
        {
            sMethod = METHODSTR_DESTROY_DOCUMENT;
        }
        else if (eMethod == E_EXECUTE_OPERATION)
        {
            sMethod = METHODSTR_EXECUTE_OPERATION;
        }
        else if (eMethod == E_GET_VERSION)
        {
            sMethod = METHODSTR_GET_VERSION;
        }
        else
        {
            throw new UnsupportedOperationException("no support for '" + eMethod + "' implemented yet");
        }

        return sMethod;
    }

    /**
     * Client and worker must use the same strings, since they are compared on receipt.
     */
    public static final String METHODSTR_GET_VERSION = "get-version";

    public static final String METHODSTR_CREATE_DOCUMENT = "create-document";

    public static final String METHODSTR_DESTROY_DOCUMENT = "destroy-document";

    public static final String METHODSTR_EXECUTE_OPERATION = "execute-operation";
}
