// Replacement for the document cache outside this project: the operations of each document, in
// cached order, kept as a JSON array in the persistence layer.
package com.openxchange.office_communication.office.jms.core.doc;

import com.openxchange.office_communication.tools.persistence.ISimplePersistenceTransacted;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DocumentCache
{
    public synchronized void setPersistenceLayer(ISimplePersistenceTransacted iPersistence) throws Exception
    {
        m_iPersistence = iPersistence;
    }

    public synchronized void cacheDocOperation(String sDocHandle, String sOperation) throws Exception
    {
        JSONArray lOperations = impl_read(sDocHandle);
        lOperations.put(sOperation);
        m_iPersistence.set(sDocHandle, lOperations.toString());
    }

    /**
     * A document that the cache does not hold has no data to restore, and throws.
     */
    public synchronized List<String> getCacheDocOperations(String sDocHandle) throws Exception
    {
        if (m_iPersistence.get(sDocHandle) == null)
            throw new IllegalStateException("No cached operations for document '" + sDocHandle + "'.");
        List<String> lOperations = new ArrayList<>();
        for (Object aOperation : impl_read(sDocHandle))
            lOperations.add((String) aOperation);
        return lOperations;
    }

    public synchronized void removeDocFromCache(String sDocHandle) throws Exception
    {
        m_iPersistence.set(sDocHandle, null);
    }

    private JSONArray impl_read(String sDocHandle) throws Exception
    {
        String sOperations = m_iPersistence.get(sDocHandle);
        return (sOperations == null) ? new JSONArray() : new JSONArray(sOperations);
    }

    private ISimplePersistenceTransacted m_iPersistence = null;
}
