// Replacement for the persistence layer outside this project: text values by key.
package com.openxchange.office_communication.tools.persistence;

public interface ISimplePersistenceTransacted
{
    void configure(String... lKeyValuePairs) throws Exception;

    String get(String sKey) throws Exception;

    /**
     * A null value removes the key.
     */
    void set(String sKey, String sValue) throws Exception;
}
