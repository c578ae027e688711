/*
 * Lets the JAX-RS runtime send a CalcEngineHttpEntity as a body. It accepts only that exact class,
 * serialises the entity with CalcEngineHttpEntity.toJSON and writes the UTF-8 bytes in one call.
 */
package com.calralia.office.calcengine.client;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes a CalcEngineHttpEntity as its JSON body.
 */
@Provider
public class CalcEngineHttpEntityWriter implements MessageBodyWriter<CalcEngineHttpEntity>
{
    @Override
    public boolean isWriteable(Class<?> aType, Type aGenericType, Annotation[] lAnnotations, MediaType aMediaType)
    {
        return aType == CalcEngineHttpEntity.class;
    }

    /**
     * Returning -1 leaves the content length for the runtime to work out, or the body is sent
     * without one.
     */
    @Override
    public long getSize(CalcEngineHttpEntity aEntity, Class<?> aType, Type aGenericType, Annotation[] lAnnotations, MediaType aMediaType)
    {
        // unknown in advance
        return -1;
    }

    @Override
    public void writeTo(CalcEngineHttpEntity aEntity, Class<?> aType, Type aGenericType, Annotation[] lAnnotations,
                        MediaType aMediaType, MultivaluedMap<String, Object> lHeaders, OutputStream aStream) throws IOException
    {
        try
        {
            // The whole JSON text is built in memory before any byte is written, so a
            // serialisation error leaves the stream untouched.
            aStream.write(CalcEngineHttpEntity.toJSON(aEntity).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            // Rethrown unchanged, so it is not wrapped by the catch below.
            throw ex;
        }
        catch (Exception ex)
        {
            // Wrapping keeps the method within the IOException its interface declares.
            throw new IOException(ex);
        }
    }
}
