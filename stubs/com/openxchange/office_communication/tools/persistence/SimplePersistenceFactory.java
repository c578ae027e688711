// Replacement for the persistence layer outside this project: creates and configures an
// implementation by its class name.
package com.openxchange.office_communication.tools.persistence;

public class SimplePersistenceFactory
{
    private SimplePersistenceFactory()
    {
    }

    public static ISimplePersistenceTransacted get(String sImplClass, String[] lKeyValuePairs) throws Exception
    {
        ISimplePersistenceTransacted iPersistence = (ISimplePersistenceTransacted) Class.forName(sImplClass).getDeclaredConstructor().newInstance();
        iPersistence.configure(lKeyValuePairs);
        return iPersistence;
    }
}
