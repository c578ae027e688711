/*
 * Carries one answer: a result value and a JSON text, together with the document handle. The
 * worker fills it and writes it with toJMSMessage; the client rebuilds it from the received
 * message with create(Message). The JSON field holds the operation result on success, and error
 * text otherwise.
 */
package com.calralia.office.calcengine.client.impl.jms;

import javax.jms.Message;

public class CalcEngineJMSResponse extends CalcEngineJMSMessage
{
    private CalcEngineJMSResponse()
    {
    }

    public static CalcEngineJMSResponse create() throws Exception
    {
        return new CalcEngineJMSResponse();
    }

    /**
     * Used by the client on each matching answer. A missing or unknown result property makes this
     * throw, and the exception reaches the caller of impl_request.
     */
    public static CalcEngineJMSResponse create(Message aMessage) throws Exception
    {
        CalcEngineJMSResponse aResponse = new CalcEngineJMSResponse();
        aResponse.fromJMSMessage(aMessage);
        return aResponse;
    }

    @Override
    public void fromJMSMessage(Message aMessage) throws Exception
    {
        super.fromJMSMessage(aMessage);

        String sResult = aMessage.getStringProperty(RESPONSE_PROP_RESULT);
        // ECalcEngineResult.fromString throws UnsupportedOperationException for text other than
        // ok, error or timeout, in any letter case.
        ECalcEngineResult eResult = ECalcEngineResult.fromString(sResult);
        setResult(eResult);

        String sJSONOperationResponse = aMessage.getStringProperty(RESPONSE_PROP_JSON_OPERATIONRESPONSE);
        setJSONOperationResponse(sJSONOperationResponse);
    }

    @Override
    public void toJMSMessage(Message aMessage) throws Exception
    {
        super.toJMSMessage(aMessage);

        ECalcEngineResult eResult = getResult();
        // toString throws for null, so a result must be set before sending; the worker sets E_OK
        // first and E_ERROR on failure.
        String sResult = ECalcEngineResult.toString(eResult);
        aMessage.setStringProperty(RESPONSE_PROP_RESULT, sResult);

        String sJSONOperationResponse = getJSONOperationResponse();
        aMessage.setStringProperty(RESPONSE_PROP_JSON_OPERATIONRESPONSE, sJSONOperationResponse);
    }

    public void setResult(ECalcEngineResult eResult) throws Exception
    {
        m_eResult = eResult;
    }

    /**
     * Keeps no part of the Throwable; it only marks the result E_ERROR, and the worker puts the
     * exception text into the JSON field separately.
     */
    public void setResult(Throwable aError) throws Exception
    {
        m_eResult = ECalcEngineResult.E_ERROR;
    }

    public ECalcEngineResult getResult() throws Exception
    {
        return m_eResult;
    }

    public void setJSONOperationResponse(String sJSON) throws Exception
    {
        m_sJSONOperationResponse = sJSON;
    }

    public String getJSONOperationResponse() throws Exception
    {
        return m_sJSONOperationResponse;
    }

    private ECalcEngineResult   m_eResult               = null;
    private String              m_sJSONOperationResponse= null;

    public static final String RESPONSE_PROP_PREFIX = CalcEngineJMSMessage.HEADER_PROP_PREFIX + ".response";

    public static final String RESPONSE_PROP_RESULT = RESPONSE_PROP_PREFIX + ".result";

    /**
     * This gives keys such as "calcengine-jms-message.header.response.result".
     */
    public static final String RESPONSE_PROP_JSON_OPERATIONRESPONSE = RESPONSE_PROP_PREFIX + ".json-operation-response";
}
