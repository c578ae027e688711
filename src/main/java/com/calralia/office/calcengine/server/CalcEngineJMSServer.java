/*
 * Runs the server side of JMS mode on a host configured as one of the calc engine servers. start()
 * looks up this host's server number, starts an embedded ActiveMQ broker at that server's
 * configured host and port, and attaches a worker that runs requests from the configured in queue
 * on a local client. stop() shuts down the worker and then the broker. One shared instance is
 * handed out through getServer().
 */
package com.calralia.office.calcengine.server;

import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.impl.CalcEngineClientLocal;
import com.calralia.office.calcengine.client.impl.jms.CalcEngineWorkerJMS;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.lang.Validate;

/**
 * The server side of mode jms on a host that is configured as server N: an embedded broker at
 * server N's address and a JMS worker that executes the requests on the bare local client.
 */
public class CalcEngineJMSServer
{
    /**
     * Private so that getServer() hands out the only instance.
     */
    private CalcEngineJMSServer() throws Exception
    {
    }

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized CalcEngineJMSServer getServer() throws Exception
    {
        if (m_gServer == null)
            m_gServer = new CalcEngineJMSServer();
        return m_gServer;
    }

    public synchronized void start() throws Exception
    {
        CalcEngineConfig aConfig = CalcEngineConfig.get();
        int              nServer = aConfig.getServerNumberForTHISHost();
        // Throws IllegalArgumentException with this message when the host is not found in the
        // server list.
        Validate.isTrue(nServer != CalcEngineConfig.INVALID_SERVER_NUMBER, "This host is no configured calc engine server.");

        // Built the same way as the JMS client's broker URL, so a client that falls back to server
        // 1 reaches the broker of the host configured as server 1.
        String sBrokerURL = "tcp://" + aConfig.getServerHost(nServer) + ":" + aConfig.getServerPort(nServer);
        m_aBroker = new BrokerService();
        m_aBroker.setBrokerName("calcengine-" + nServer);
        // Not persistent, so requests still queued when the broker stops are lost.
        m_aBroker.setPersistent(false);
        m_aBroker.setUseJmx(false);
        m_aBroker.addConnector(sBrokerURL);
        m_aBroker.start();
        // Waiting here ensures the worker's connection below finds the broker already listening.
        m_aBroker.waitUntilStarted();

        // as the HTTP server side does
        CalcEngineDescriptor  aDesc   = new CalcEngineDescriptor();
        CalcEngineClientLocal aClient = CalcEngineClientLocal.create();
        // Binds the local client to this server number in E_JMS_SERVER mode before any request can
        // reach it.
        aDesc.m_eMode = ECalcEngineMode.E_JMS_SERVER;
        aDesc.m_nServerConfigBinding = nServer;
        aClient.describeEnvironment(aDesc);

        // The worker connects to the broker it runs alongside, over the same TCP address.
        m_aWorker = CalcEngineWorkerJMS.create(sBrokerURL, aConfig.getInQueue(), aClient);
        m_aWorker.start();
    }

    public synchronized void stop() throws Exception
    {
        // The worker stops first so that no request is handled after the broker is gone.
        if (m_aWorker != null)
            m_aWorker.stop();
        if (m_aBroker != null)
            m_aBroker.stop();
        m_aWorker = null;
        m_aBroker = null;
    }

    /**
     * The single shared instance, created on the first getServer() call.
     */
    private static CalcEngineJMSServer m_gServer = null;

    private BrokerService       m_aBroker = null;
    private CalcEngineWorkerJMS m_aWorker = null;
}
