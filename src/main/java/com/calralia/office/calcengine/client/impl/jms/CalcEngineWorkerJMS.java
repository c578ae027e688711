/*
 * Connects to a broker, listens on the in queue, and for each message rebuilds a request, runs it
 * on the given client and sends a response. create() stores the settings, start() connects and
 * registers the listener, and stop() closes the connection. impl_onRequest always tries to answer:
 * any failure while handling a request becomes an E_ERROR response carrying the exception text.
 * impl_call maps each method to a client call and sets the response result.
 */
package com.calralia.office.calcengine.client.impl.jms;

import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.LogFactory;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;

/**
 * The server side of the JMS client: takes each request from the in queue, calls the method it
 * names on the given client and answers to the request's reply queue with its correlation id.
 */
public class CalcEngineWorkerJMS
{
    private static final Log LOG = LogFactory.getJclLog(CalcEngineWorkerJMS.class);

    /**
     * Private so that instances come only from create().
     */
    private CalcEngineWorkerJMS() throws Exception
    {
    }

    /**
     * Stores the settings only; nothing connects until start().
     */
    public static synchronized CalcEngineWorkerJMS create(String sBrokerURL, String sInQueue, ICalcEngineClient iClient) throws Exception
    {
        CalcEngineWorkerJMS aWorker = new CalcEngineWorkerJMS();
        aWorker.m_sBrokerURL = sBrokerURL;
        aWorker.m_sInQueue   = sInQueue;
        aWorker.m_iClient    = iClient;
        return aWorker;
    }

    public synchronized void start() throws Exception
    {
        LOG.info("register calc engine JMS worker at '" + m_sBrokerURL + "' queue '" + m_sInQueue + "' ...");
        // The listener is registered before the connection starts, so no request can arrive before
        // it is in place.
        m_aConnection = new ActiveMQConnectionFactory(m_sBrokerURL).createConnection();
        m_aSession    = m_aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // A producer with no fixed destination, so each send names its own target: the reply queue
        // of the request.
        m_aReplier    = m_aSession.createProducer(null);
        // All requests arrive through this one session, and JMS delivers a session's messages one
        // at a time, so requests are handled in order, never in parallel.
        m_aSession.createConsumer(m_aSession.createQueue(m_sInQueue)).setMessageListener(this::impl_onRequest);
        m_aConnection.start();
    }

    public synchronized void stop() throws Exception
    {
        // Closing the connection also ends the listener and the consumer; nulling the field makes
        // a second stop a no-op.
        if (m_aConnection != null)
            m_aConnection.close();
        m_aConnection = null;
    }

    /**
     * Must not throw, so every failure is caught here and at most logged.
     */
    private void impl_onRequest(Message aMessage)
    {
        try
        {
            // Created before the request is parsed so that even a message that cannot be parsed
            // still gets an answer.
            CalcEngineJMSResponse aResponse = CalcEngineJMSResponse.create();
            try
            {
                CalcEngineJMSRequest aRequest = CalcEngineJMSRequest.create();
                aRequest.fromJMSMessage(aMessage);
                aResponse.setDocHandle(aRequest.getDocHandle());
                // impl_call sets the result on aResponse itself, and its return value becomes the
                // JSON text.
                aResponse.setJSONOperationResponse(impl_call(aRequest, aResponse));
            }
            catch (Throwable ex)
            {
                // Any failure, including an unknown method string or an exception from the client,
                // becomes E_ERROR with the exception text. The JMS client cannot map that text to
                // an engine error, so it throws with the text.
                LOG.error(ex.getMessage(), ex);
                aResponse.setResult(ex);
                aResponse.setJSONOperationResponse(ex.toString());
            }

            Message aAnswer = m_aSession.createMessage();
            aResponse.toJMSMessage(aAnswer);
            // Copying the request's correlation id is what lets the client's wait loop accept this
            // answer.
            aAnswer.setJMSCorrelationID(aMessage.getJMSCorrelationID());
            // If sending fails, the failure is only logged and the client waits until its timeout
            // runs out.
            m_aReplier.send(aMessage.getJMSReplyTo(), aAnswer);
        }
        catch (Throwable ex)
        {
            LOG.error("answer not sent : " + ex.getMessage(), ex);
        }
    }

    /**
     * @return the JSON response; an engine error other than E_NONE comes as its string.
     */
    private String impl_call(CalcEngineJMSRequest aRequest, CalcEngineJMSResponse aResponse) throws Exception
    {
        // The result is set to E_OK up front; an exception from the client leaves that value, but
        // impl_onRequest then replaces it with E_ERROR.
        String            sDocHandle = aRequest.getDocHandle();
        ECalcEngineMethod eMethod    = aRequest.getMethod();
        String            sResult    = null;

        aResponse.setResult(ECalcEngineResult.E_OK);
        // Everything other than create, destroy and version runs as an operation; since fromString
        // accepts only four names, that remaining case is E_EXECUTE_OPERATION.
        if (eMethod == ECalcEngineMethod.E_CREATE_DOCUMENT)
            m_iClient.createDocument(sDocHandle);
        else if (eMethod == ECalcEngineMethod.E_DESTROY_DOCUMENT)
            m_iClient.destroyDocument(sDocHandle);
        else if (eMethod == ECalcEngineMethod.E_GET_VERSION)
            sResult = m_iClient.getVersion();
        else
        {
            StringBuffer     sResultJSON = new StringBuffer(256);
            ECalcEngineError eError      = m_iClient.executeOperation(sDocHandle, aRequest.getJSONOperationRequest(), sResultJSON);
            if (eError != ECalcEngineError.E_NONE)
            {
                aResponse.setResult(ECalcEngineResult.E_ERROR);
                // The error travels as its name with result E_ERROR, and the JMS client turns it
                // back into the same ECalcEngineError.
                return ECalcEngineError.toString(eError);
            }
            sResult = sResultJSON.toString();
        }
        // Stays null for create and destroy, so their answers carry no JSON.
        return sResult;
    }

    private String            m_sBrokerURL  = null;
    private String            m_sInQueue    = null;
    private ICalcEngineClient m_iClient     = null;
    private Connection        m_aConnection = null;
    private Session           m_aSession    = null;
    private MessageProducer   m_aReplier    = null;
}
