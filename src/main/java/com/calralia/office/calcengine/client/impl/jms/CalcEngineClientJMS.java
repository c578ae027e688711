/*
 * Implements the calc engine client interface by forwarding each document call as a message to a
 * JMS queue on an ActiveMQ broker and waiting for the matching answer. create() only records the
 * in queue name, describeEnvironment() may supply a host and port, and start() must run before any
 * call because it opens the connection, session, producer, private reply queue and consumer. Every
 * call passes through impl_request, which packs the method, document handle and JSON into message
 * properties, tags the message with a random correlation id and waits up to the configured
 * timeout. impl_expectOK turns a missing or non-OK answer into an exception. copy and paste reuse
 * executeOperation and store the result in the clipboard event.
 */
package com.calralia.office.calcengine.client.impl.jms;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.util.UUID;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Sends each call as a CalcEngineJMSRequest to the in queue of one calc engine JMS server and
 * waits for the answer on its own reply queue. Calls go one at a time.
 */
public class CalcEngineClientJMS implements ICalcEngineClient
{
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientJMS.class);

    /**
     * Private so that instances come only from create(), which sets the in queue name.
     */
    private CalcEngineClientJMS() throws Exception
    {
    }

    /**
     * No connection is opened here; the client stays unusable until start().
     */
    public static synchronized CalcEngineClientJMS create(String sInQueue) throws Exception
    {
        CalcEngineClientJMS aClient = new CalcEngineClientJMS();
        aClient.m_sInQueue = sInQueue;
        return aClient;
    }

    /**
     * Host and port not set inside the descriptor are those of server 1. Call it before start().
     */
    public synchronized void describeEnvironment(CalcEngineDescriptor aDesc) throws Exception
    {
        // Only start() reads the descriptor, so setting it after start() does not affect the open
        // connection.
        m_aDescriptor = aDesc;
    }

    public synchronized void start() throws Exception
    {
        CalcEngineConfig aConfig = CalcEngineConfig.get();
        // A null descriptor gives a null host and port 0, which the two checks below replace with
        // server 1's values.
        String           sHost   = (m_aDescriptor == null) ? null : m_aDescriptor.m_sHost;
        int              nPort   = (m_aDescriptor == null) ? 0    : m_aDescriptor.m_nPort;
        // isEmpty is true for both null and "", so a descriptor with host "" and port 0 takes both
        // values from the config.
        if (StringUtils.isEmpty(sHost))
            sHost = aConfig.getServerHost(1);
        if (nPort < 1)
            nPort = aConfig.getServerPort(1);

        String sBrokerURL = "tcp://" + sHost + ":" + nPort;
        LOG.info("connect to calc engine JMS server at '" + sBrokerURL + "' queue '" + m_sInQueue + "' ...");

        // Read on each start(); impl_request passes it to receive(long) as milliseconds.
        m_nTimeout    = aConfig.getRequestTimeout();
        m_aConnection = new ActiveMQConnectionFactory(sBrokerURL).createConnection();
        // Consumers get no messages until the connection is started, so without this every receive
        // would time out.
        m_aConnection.start();
        // Non-transacted with auto acknowledge: each answer is acknowledged as soon as receive
        // returns it.
        m_aSession    = m_aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        m_aProducer   = m_aSession.createProducer(m_aSession.createQueue(m_sInQueue));
        // JMS lets only this connection consume from a temporary queue, so answers sent here reach
        // only this client.
        m_aReplyQueue = m_aSession.createTemporaryQueue();
        m_aConsumer   = m_aSession.createConsumer(m_aReplyQueue);
    }

    @Override
    public void createDocument(String sDocHandle) throws Exception
    {
        // The answer JSON is ignored; only a timeout or a non-OK result matters, and either
        // becomes an exception.
        impl_expectOK(impl_request(ECalcEngineMethod.E_CREATE_DOCUMENT, sDocHandle, null), "create document");
    }

    @Override
    public void destroyDocument(String sDocHandle) throws Exception
    {
        impl_expectOK(impl_request(ECalcEngineMethod.E_DESTROY_DOCUMENT, sDocHandle, null), "destroy document");
    }

    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception
    {
        CalcEngineJMSResponse aResponse = impl_request(ECalcEngineMethod.E_EXECUTE_OPERATION, sDocHandle, sOperationJSON);
        if (aResponse == null)
            return ECalcEngineError.E_TIMEOUT;

        if (aResponse.getResult() == ECalcEngineResult.E_OK)
        {
            // Clear the buffer so that any earlier content of the caller's buffer is replaced, not
            // appended to.
            sResultJSON.setLength(0);
            sResultJSON.append(aResponse.getJSONOperationResponse());
            return ECalcEngineError.E_NONE;
        }

        // A timeout reported by the server maps to the same error as a missing answer.
        if (aResponse.getResult() == ECalcEngineResult.E_TIMEOUT)
            return ECalcEngineError.E_TIMEOUT;

        // an engine error comes as its string, anything else is the text of a server side exception
        try
        {
            return ECalcEngineError.fromString(aResponse.getJSONOperationResponse());
        }
        catch (UnsupportedOperationException ex)
        {
            // Reached when the text is not an engine error name, such as the exception text the
            // worker sends after a failure.
            throw new Exception("Execute operation on document '" + sDocHandle + "' failed : " + aResponse.getJSONOperationResponse());
        }
    }

    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperationJSONs) throws Exception
    {
        // Always fails; ECalcEngineMethod has no restore value.
        throw new UnsupportedOperationException("restore has no JMS method.");
    }

    @Override
    public ECalcEngineError copy(String sSourceDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception
    {
        // On an error the event is left unchanged; only E_NONE stores the result in it.
        StringBuffer     sResultJSON = new StringBuffer(256);
        ECalcEngineError eError      = executeOperation(sSourceDocHandle, CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent), sResultJSON);
        if (eError == ECalcEngineError.E_NONE)
            aEvent.sCopyOperationsJSON = sResultJSON.toString();
        return eError;
    }

    @Override
    public ECalcEngineError paste(String sTargetDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception
    {
        StringBuffer     sResultJSON = new StringBuffer(256);
        ECalcEngineError eError      = executeOperation(sTargetDocHandle, CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent), sResultJSON);
        if (eError == ECalcEngineError.E_NONE)
            aEvent.sPasteOperationsJSON = sResultJSON.toString();
        return eError;
    }

    @Override
    public String getVersion() throws Exception
    {
        // Sent with no document handle and no JSON; the version is the answer's JSON text.
        return impl_expectOK(impl_request(ECalcEngineMethod.E_GET_VERSION, null, null), "get version");
    }

    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception
    {
        // Always fails; ECalcEngineMethod has no log level value.
        throw new UnsupportedOperationException("set log level has no JMS method.");
    }

    @Override
    public synchronized void dispose() throws Exception
    {
        // Closing the connection also closes its session, producer and consumer, and deletes the
        // temporary reply queue. Nulling the field makes a second dispose a no-op, and a later
        // start() opens a new connection.
        if (m_aConnection != null)
            m_aConnection.close();
        m_aConnection = null;
    }

    /**
     * @return the answer, or null when none came within the request timeout.
     */
    private synchronized CalcEngineJMSResponse impl_request(ECalcEngineMethod eMethod, String sDocHandle, String sJSON) throws Exception
    {
        // synchronized keeps one request in flight per client: the loop below discards any answer
        // that does not match, so two concurrent callers would throw away each other's answers.
        CalcEngineJMSRequest aRequest = CalcEngineJMSRequest.create();
        aRequest.setMethod(eMethod);
        aRequest.setDocHandle(sDocHandle);
        aRequest.setJSONOperationRequest(sJSON);

        // A fresh UUID per request lets the loop tell this answer apart from late answers to
        // earlier requests.
        String  sCorrelationID = UUID.randomUUID().toString();
        Message aMessage       = m_aSession.createMessage();
        aRequest.toJMSMessage(aMessage);
        aMessage.setJMSCorrelationID(sCorrelationID);
        // The worker sends its answer to this queue and copies the correlation id onto it.
        aMessage.setJMSReplyTo(m_aReplyQueue);
        m_aProducer.send(aMessage);

        // answers of requests that timed out before may still arrive: skip them
        long nEnd = System.currentTimeMillis() + m_nTimeout;
        // nLeft is recomputed after every receive. With a 5000 ms timeout and a stale answer
        // arriving at 1200 ms, the next wait is about 3800 ms. The loop stops at nLeft <= 0
        // because receive(0) would block without limit, and a timeout of 0 skips the loop and
        // returns null at once.
        for (long nLeft = m_nTimeout; nLeft > 0; nLeft = nEnd - System.currentTimeMillis())
        {
            // receive returns null when its wait runs out; the recomputed nLeft then ends the
            // loop.
            Message aAnswer = m_aConsumer.receive(nLeft);
            if (aAnswer != null && sCorrelationID.equals(aAnswer.getJMSCorrelationID()))
                return CalcEngineJMSResponse.create(aAnswer);
        }

        LOG.error("no answer for '" + ECalcEngineMethod.toString(eMethod) + "' within " + m_nTimeout + " ms.");
        return null;
    }

    private String impl_expectOK(CalcEngineJMSResponse aResponse, String sWhat) throws Exception
    {
        // A null response means no answer arrived in time; a non-OK result carries the server's
        // text in the JSON field.
        if (aResponse == null)
            throw new Exception("Timeout on " + sWhat + ".");
        if (aResponse.getResult() != ECalcEngineResult.E_OK)
            throw new Exception(sWhat + " failed : " + aResponse.getJSONOperationResponse());
        return aResponse.getJSONOperationResponse();
    }

    /**
     * Set by create().
     */
    private String               m_sInQueue    = null;
    /**
     * Optional; null means the host and port of server 1.
     */
    private CalcEngineDescriptor m_aDescriptor = null;
    private int                  m_nTimeout    = 0;
    /**
     * Owns the session, producer, consumer and reply queue; dispose() closes it.
     */
    private Connection           m_aConnection = null;
    private Session              m_aSession    = null;
    private MessageProducer      m_aProducer   = null;
    private TemporaryQueue       m_aReplyQueue = null;
    private MessageConsumer      m_aConsumer   = null;
}
