// Replacement for the host's service registry, which lives outside this project.
package com.calralia.server;

public interface ServiceLookup
{
    <S> S getService(Class<? extends S> aClass) throws Exception;
}
