// Replacement for the serialization helpers outside this project: Java serialization in Base64,
// so every value is one line of text.
package com.openxchange.office_communication.tools.common;

import java.io.Serializable;
import java.util.Base64;

public class SerializationUtils
{
    private SerializationUtils()
    {
    }

    public static String mapObject2String(Serializable aObject) throws Exception
    {
        return Base64.getEncoder().encodeToString(org.apache.commons.lang3.SerializationUtils.serialize(aObject));
    }

    public static Object mapString2Object(String sString) throws Exception
    {
        return org.apache.commons.lang3.SerializationUtils.deserialize(Base64.getDecoder().decode(sString));
    }
}
