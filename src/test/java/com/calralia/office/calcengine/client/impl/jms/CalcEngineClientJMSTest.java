/*
 * Runs the client in jms-client mode against embedded ActiveMQ brokers on free loopback ports.
 * Each broker is non-persistent and without JMX, and may have a worker that reads the
 * "calcengine_in" queue and executes in-process through a given engine client. The tests cover a
 * document's life cycle over the queue, a timeout with no worker listening, the embedded balancer
 * spreading documents over two servers, the error simulator wrapped around the JMS client, and the
 * server-side "jms" mode. Brokers and workers started by impl_server are recorded and stopped
 * after each test, workers first.
 */
package com.calralia.office.calcengine.client.impl.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.CalcEngineTestConfig;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.client.impl.CalcEngineClientNative;
import com.calralia.office.calcengine.client.impl.CalcEngineClientSimulator;
import com.calralia.office.calcengine.server.CalcEngineJMSServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Mode jms-client against embedded brokers on loopback ports, the workers executing in process.
 */
class CalcEngineClientJMSTest
{
    private static final String OPS = "{\"operations\":[{\"name\":\"a\"}]}";

    @Test
    void documentsGoOverTheQueue() throws Exception
    {
        // The worker on this broker hands requests to the native engine in process.
        int nPort = impl_server(CalcEngineClientNative.create(), true);
        CalcEngineTestConfig.set("calcengine.mode", "jms-client", "calcengine.server.1.host", "localhost", "calcengine.server.1.port", "" + nPort);
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String sSource = CalcEngineHandleGenerator.newHandle();
        String sTarget = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sSource);
        iClient.createDocument(sTarget);

        StringBuffer sResult = new StringBuffer();
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sSource, OPS, sResult));
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sSource, "{\"operations\":[{\"name\":\"b\"}]}", sResult));
        // The same buffer was passed to both calls, yet it ends up holding only the second answer.
        assertEquals("{\"operations\":[{\"name\":\"b\"}]}", sResult.toString());

        // The paste answer carries both source operations in the order they were executed.
        assertEquals("{\"operations\":[{\"name\":\"a\"},{\"name\":\"b\"}]}", CalcEngineTestConfig.copyAndPaste(iClient, sSource, sTarget));

        assertEquals("calc engine stand-in 1.0", iClient.getVersion());
        iClient.destroyDocument(sSource);
        iClient.destroyDocument(sTarget);
        // A destroyed handle is reported as E_DOCUMENT_LOST, while a handle that was never created
        // makes the call throw.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation(sSource, OPS, sResult));
        assertThrows(Exception.class, () -> iClient.executeOperation("no-handle", OPS, sResult));
        iClient.dispose();
    }

    @Test
    void noWorkerAnsweringTimesOut() throws Exception
    {
        // The broker runs without a worker, so requests on the queue are never answered.
        int nPort = impl_server(CalcEngineClientNative.create(), false);
        // A short request timeout keeps the unanswered calls below from waiting long.
        CalcEngineTestConfig.set("calcengine.mode", "jms-client", "calcengine.request.timeout", "300",
                                 "calcengine.server.1.host", "localhost", "calcengine.server.1.port", "" + nPort);
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String sDoc = CalcEngineHandleGenerator.newHandle();
        // A timed-out createDocument throws, while a timed-out executeOperation returns E_TIMEOUT
        // instead.
        assertThrows(Exception.class, () -> iClient.createDocument(sDoc));
        assertEquals(ECalcEngineError.E_TIMEOUT, iClient.executeOperation(sDoc, OPS, new StringBuffer()));
    }

    @Test
    void theEmbeddedBalancerSpreadsDocumentsAndKeepsThemOnTheirServer() throws Exception
    {
        // Each simulator engine is kept so the test can ask it directly whether it holds a
        // document.
        CalcEngineClientSimulator aFirst  = CalcEngineClientSimulator.create();
        CalcEngineClientSimulator aSecond = CalcEngineClientSimulator.create();
        CalcEngineTestConfig.set("calcengine.mode", "jms-client", "calcengine.load-balancer.type", "client-embedded",
                                 "calcengine.server.1.host", "localhost", "calcengine.server.1.port", "" + impl_server(aFirst, true),
                                 "calcengine.server.2.host", "127.0.0.1", "calcengine.server.2.port", "" + impl_server(aSecond, true));
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();

        int nOnFirst = 0;
        for (int i = 0; i < 4; ++i)
        {
            String sDoc = CalcEngineHandleGenerator.newHandle();
            iClient.createDocument(sDoc);
            assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc, OPS, new StringBuffer()));
            // Each simulator is asked directly, bypassing the queue, and exactly one of them must
            // hold the new document.
            boolean bOnFirst = aFirst.executeOperation(sDoc, OPS, new StringBuffer()) == ECalcEngineError.E_NONE;
            boolean bOnSecond = aSecond.executeOperation(sDoc, OPS, new StringBuffer()) == ECalcEngineError.E_NONE;
            assertTrue(bOnFirst != bOnSecond);
            nOnFirst += bOnFirst ? 1 : 0;
        }
        // Of four documents, two must land on the first server.
        assertEquals(2, nOnFirst);
    }

    @Test
    void theErrorSimulatorWrapsTheJMSClient() throws Exception
    {
        int nPort = impl_server(CalcEngineClientNative.create(), true);
        CalcEngineTestConfig.set("calcengine.mode", "jms-client", "calcengine.simulator", "true",
                                 "calcengine.server.1.host", "localhost", "calcengine.server.1.port", "" + nPort);
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String sDoc = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sDoc);
        // The error simulator answers "sop:doclost" with E_DOCUMENT_LOST.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation(sDoc, "{\"operations\":[{\"name\":\"sop:doclost\"}]}", new StringBuffer()));
        StringBuffer sResult = new StringBuffer();
        // "sop:crash" throws a RuntimeException, but only after text naming the operation has been
        // written to the buffer.
        assertThrows(RuntimeException.class, () -> iClient.executeOperation(sDoc, "{\"operations\":[{\"name\":\"sop:crash\"}]}", sResult));
        assertTrue(sResult.toString().contains("sop:crash"));
    }

    @Test
    void theServerOfThisHostStartsAndStops() throws Exception
    {
        // Mode "jms" is the server side, and the factory refuses to hand out a client for it.
        int nPort = CalcEngineTestConfig.freePort();
        CalcEngineTestConfig.set("calcengine.mode", "jms", "calcengine.server.1.host", "localhost", "calcengine.server.1.port", "" + nPort);
        assertThrows(UnsupportedOperationException.class, () -> CalcEngineClientFactory.getFactory().get());

        // The server must run before a client on "calcengine_in" can start.
        CalcEngineJMSServer.getServer().start();
        CalcEngineClientJMS aClient = CalcEngineClientJMS.create("calcengine_in");
        try
        {
            aClient.start();
            // the bare local client answers without starting a worker
            assertEquals("", aClient.getVersion());
        }
        finally
        {
            // The client is disposed before the server stops, even if the assertion fails.
            aClient.dispose();
            CalcEngineJMSServer.getServer().stop();
        }
        // Once the server has stopped, starting a new client on the same queue fails.
        assertThrows(Exception.class, () -> CalcEngineClientJMS.create("calcengine_in").start());
    }

    @AfterEach
    void stopAll() throws Exception
    {
        // Workers are stopped before the brokers they are connected to.
        for (CalcEngineWorkerJMS aWorker : m_lWorkers)
            aWorker.stop();
        for (BrokerService aBroker : m_lBrokers)
            aBroker.stop();
    }

    /**
     * Starts a broker on a free port and, if asked, a worker on it that serves "calcengine_in"
     * through iEngine; both are recorded for stopAll, and the port is returned for the
     * configuration.
     */
    private int impl_server(ICalcEngineClient iEngine, boolean bWithWorker) throws Exception
    {
        int           nPort   = CalcEngineTestConfig.freePort();
        String        sURL    = "tcp://localhost:" + nPort;
        BrokerService aBroker = new BrokerService();
        // The port makes each broker's name distinct when one test starts two of them.
        aBroker.setBrokerName("test-" + nPort);
        aBroker.setPersistent(false);
        aBroker.setUseJmx(false);
        aBroker.addConnector(sURL);
        aBroker.start();
        m_lBrokers.add(aBroker);
        if (bWithWorker)
        {
            CalcEngineWorkerJMS aWorker = CalcEngineWorkerJMS.create(sURL, "calcengine_in", iEngine);
            aWorker.start();
            m_lWorkers.add(aWorker);
        }
        return nPort;
    }

    /**
     * These lists belong to the test instance, and stopAll stops everything recorded in them after
     * each test.
     */
    private final List<BrokerService>       m_lBrokers = new ArrayList<>();
    private final List<CalcEngineWorkerJMS> m_lWorkers = new ArrayList<>();
}
