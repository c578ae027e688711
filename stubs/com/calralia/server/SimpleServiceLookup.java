// Replacement for the host's service registry: hands out the services bound to it.
package com.calralia.server;

import java.util.HashMap;
import java.util.Map;

public class SimpleServiceLookup implements ServiceLookup
{
    private SimpleServiceLookup()
    {
    }

    public static SimpleServiceLookup create() throws Exception
    {
        return new SimpleServiceLookup();
    }

    public synchronized <S> SimpleServiceLookup bindService(Class<S> aClass, S aService) throws Exception
    {
        m_lServices.put(aClass, aService);
        return this;
    }

    @Override
    public synchronized <S> S getService(Class<? extends S> aClass) throws Exception
    {
        @SuppressWarnings("unchecked")
        S aService = (S) m_lServices.get(aClass);
        return aService;
    }

    private final Map<Class<?>, Object> m_lServices = new HashMap<>();
}
