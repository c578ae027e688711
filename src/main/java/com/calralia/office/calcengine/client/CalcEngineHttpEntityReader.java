/*
 * Lets the JAX-RS runtime turn a body into a CalcEngineHttpEntity. It accepts only that exact
 * class, reads the whole stream as UTF-8 text and parses it with CalcEngineHttpEntity.fromJSON.
 */
package com.calralia.office.calcengine.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * Reads a CalcEngineHttpEntity from its JSON body.
 */
@Provider
public class CalcEngineHttpEntityReader implements MessageBodyReader<CalcEngineHttpEntity>
{
    @Override
    public boolean isReadable(Class<?> aType, Type aGenericType, Annotation[] lAnnotations, MediaType aMediaType)
    {
        // The classes are compared exactly, so subclasses of the entity are not taken by this
        // reader.
        return aType == CalcEngineHttpEntity.class;
    }

    @Override
    public CalcEngineHttpEntity readFrom(Class<CalcEngineHttpEntity> aType, Type aGenericType, Annotation[] lAnnotations,
                                         MediaType aMediaType, MultivaluedMap<String, String> lHeaders, InputStream aStream) throws IOException
    {
        try
        {
            return CalcEngineHttpEntity.fromJSON(IOUtils.toString(aStream, StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            // Rethrown unchanged, so it is not wrapped a second time by the catch below.
            throw ex;
        }
        catch (Exception ex)
        {
            // Parse failures become IOException, the checked exception that readFrom is declared
            // to throw.
            throw new IOException(ex);
        }
    }
}
