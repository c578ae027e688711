// Replacement for the host's configuration service, which lives outside this project.
package com.calralia.config;

public interface ConfigurationService
{
    String getProperty(String sKey);

    String getProperty(String sKey, String sDefault);
}
