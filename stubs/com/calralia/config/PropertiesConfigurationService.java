// Replacement for the host's configuration: the values of a .properties file.
package com.calralia.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesConfigurationService implements ConfigurationService
{
    private PropertiesConfigurationService()
    {
    }

    /**
     * The properties are kept, not copied, so later changes to them are seen.
     */
    public static PropertiesConfigurationService create(Properties lProps) throws Exception
    {
        PropertiesConfigurationService aService = new PropertiesConfigurationService();
        aService.m_lProps = lProps;
        return aService;
    }

    public static PropertiesConfigurationService fromFile(String sPath) throws Exception
    {
        Properties lProps = new Properties();
        try (InputStream aStream = new FileInputStream(sPath))
        {
            lProps.load(aStream);
        }
        return create(lProps);
    }

    @Override
    public String getProperty(String sKey)
    {
        return m_lProps.getProperty(sKey);
    }

    @Override
    public String getProperty(String sKey, String sDefault)
    {
        return m_lProps.getProperty(sKey, sDefault);
    }

    private Properties m_lProps = null;
}
