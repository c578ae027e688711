// Replacement for the persistence layer outside this project: one file per key under
// <data.path>/<persistence.scope>, so a new process with the same pair reads the values back.
package com.openxchange.office_communication.tools.persistence.impl;

import com.openxchange.office_communication.tools.persistence.ISimplePersistenceTransacted;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class DiscPersistence implements ISimplePersistenceTransacted
{
    @Override
    public synchronized void configure(String... lKeyValuePairs) throws Exception
    {
        String sPath  = null;
        String sScope = null;
        for (int i = 0; i + 1 < lKeyValuePairs.length; i += 2)
        {
            if ("data.path".equals(lKeyValuePairs[i]))
                sPath = lKeyValuePairs[i + 1];
            else if ("persistence.scope".equals(lKeyValuePairs[i]))
                sScope = lKeyValuePairs[i + 1];
        }
        m_aFolder = (sScope == null) ? new File(sPath) : new File(sPath, sScope);
        FileUtils.forceMkdir(m_aFolder);
    }

    @Override
    public synchronized String get(String sKey) throws Exception
    {
        File aFile = new File(m_aFolder, sKey);
        return aFile.isFile() ? FileUtils.readFileToString(aFile, StandardCharsets.UTF_8) : null;
    }

    @Override
    public synchronized void set(String sKey, String sValue) throws Exception
    {
        File aFile = new File(m_aFolder, sKey);
        if (sValue == null)
            FileUtils.deleteQuietly(aFile);
        else
            FileUtils.writeStringToFile(aFile, sValue, StandardCharsets.UTF_8);
    }

    private File m_aFolder = null;
}
