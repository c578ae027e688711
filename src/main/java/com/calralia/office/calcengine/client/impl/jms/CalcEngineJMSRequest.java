/*
 * Carries one client call: the method and its JSON operation text, together with the document
 * handle from the base class. The client fills a request and writes it with toJMSMessage; the
 * worker reads it back with fromJMSMessage.
 */
package com.calralia.office.calcengine.client.impl.jms;

import javax.jms.Message;

public class CalcEngineJMSRequest extends CalcEngineJMSMessage
{
    private CalcEngineJMSRequest()
    {
    }

    /**
     * Creates an empty request; the method must be set before toJMSMessage, because converting a
     * null method throws.
     */
    public static CalcEngineJMSRequest create() throws Exception
    {
        return new CalcEngineJMSRequest();
    }

    @Override
    public void fromJMSMessage(Message aMessage) throws Exception
    {
        super.fromJMSMessage(aMessage);

        String sMethod = aMessage.getStringProperty(REQUEST_PROP_METHOD);
        // An unknown or missing method string throws UnsupportedOperationException. The worker
        // catches this and answers with an error.
        ECalcEngineMethod eMethod = ECalcEngineMethod.fromString(sMethod);
        setMethod(eMethod);

        String sJSONOperationRequest = aMessage.getStringProperty(REQUEST_PROP_JSON_OPERATIONREQUEST);
        setJSONOperationRequest(sJSONOperationRequest);
    }

    @Override
    public void toJMSMessage(Message aMessage) throws Exception
    {
        super.toJMSMessage(aMessage);

        ECalcEngineMethod eMethod = getMethod();
        // ECalcEngineMethod.toString throws for null, so a request whose method was never set
        // cannot be sent.
        String sMethod = ECalcEngineMethod.toString(eMethod);
        aMessage.setStringProperty(REQUEST_PROP_METHOD, sMethod);

        String sJSONOperationRequest = getJSONOperationRequest();
        // Stays null for create, destroy and version calls, because the client passes no JSON for
        // them.
        aMessage.setStringProperty(REQUEST_PROP_JSON_OPERATIONREQUEST, sJSONOperationRequest);
    }

    public void setMethod(ECalcEngineMethod eMethod) throws Exception
    {
        m_eMethod = eMethod;
    }

    public ECalcEngineMethod getMethod() throws Exception
    {
        return m_eMethod;
    }

    public void setJSONOperationRequest(String sJSON) throws Exception
    {
        m_sJSONOperationRequest = sJSON;
    }

    public String getJSONOperationRequest() throws Exception
    {
        return m_sJSONOperationRequest;
    }

    private ECalcEngineMethod   m_eMethod               = null;
    private String              m_sJSONOperationRequest = null;

    /**
     * This gives keys such as "calcengine-jms-message.header.request.method".
     */
    public static final String REQUEST_PROP_PREFIX = CalcEngineJMSMessage.HEADER_PROP_PREFIX + ".request";

    public static final String REQUEST_PROP_METHOD = REQUEST_PROP_PREFIX + ".method";

    public static final String REQUEST_PROP_JSON_OPERATIONREQUEST = REQUEST_PROP_PREFIX + ".json-operation-request";
}
