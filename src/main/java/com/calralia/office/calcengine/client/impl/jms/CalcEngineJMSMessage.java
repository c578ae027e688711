/*
 * Base of both message kinds: it holds the document handle and copies it to or from a JMS string
 * property. Subclasses call these methods first and then handle their own properties.
 */
package com.calralia.office.calcengine.client.impl.jms;

import javax.jms.Message;

public class CalcEngineJMSMessage
{
    protected CalcEngineJMSMessage()
    {
    }

    protected void fromJMSMessage(Message aMessage) throws Exception
    {
        String sDocHandle = aMessage.getStringProperty(HEADER_PROP_DOC_HANDLE);
        setDocHandle(sDocHandle);
    }

    protected void toJMSMessage(Message aMessage) throws Exception
    {
        String sDocHandle = getDocHandle();
        aMessage.setStringProperty(HEADER_PROP_DOC_HANDLE, sDocHandle);
    }

    public void setDocHandle(String sHandle) throws Exception
    {
        m_sDocHandle = sHandle;
    }

    public String getDocHandle() throws Exception
    {
        return m_sDocHandle;
    }

    private String m_sDocHandle = null;

    /**
     * Every property key starts with this prefix, for example
     * "calcengine-jms-message.header.doc-handle".
     */
    public static final String HEADER_PROP_PREFIX = "calcengine-jms-message.header";

    public static final String HEADER_PROP_DOC_HANDLE = HEADER_PROP_PREFIX + ".doc-handle";
}
