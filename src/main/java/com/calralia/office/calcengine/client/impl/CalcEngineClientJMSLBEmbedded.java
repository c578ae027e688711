/*
 * start must run before any document call, because the balancer stays null until then. It builds
 * and starts one JMS client for each configured server number from 1 to N, all on the configured
 * in-queue, and registers their channels with a named load balancer. createDocument asks the
 * balancer for a channel and records the document there. Each later call for a document looks up
 * its channel through impl_clientFor and forwards to that client. The version and the log level go
 * to server 1 only, and dispose disposes of every client and empties the map.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineLoadBalancer;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.client.impl.jms.CalcEngineClientJMS;
import com.calralia.office.tools.logging.ELogLevel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * The load balancer inside the client: one JMS client per configured server. A document is bound
 * to the server its channel balances to at createDocument, and every later call for it goes
 * there. The channel of server N is "N".
 */
public class CalcEngineClientJMSLBEmbedded implements ICalcEngineClient
{
    private CalcEngineClientJMSLBEmbedded() throws Exception
    {
    }

    /**
     * Returns an instance that is not yet started; start has to be called before use.
     */
    public static synchronized CalcEngineClientJMSLBEmbedded create() throws Exception
    {
        return new CalcEngineClientJMSLBEmbedded();
    }

    public synchronized void start() throws Exception
    {
        CalcEngineConfig aConfig      = CalcEngineConfig.get();
        int              nServerCount = aConfig.getServerCount();
        // Throws IllegalArgumentException with this message when no server is configured, before
        // the balancer is fetched or any client is built.
        Validate.isTrue(nServerCount > 0, "No calc engine server configured.");

        m_aLoadBalancer = CalcEngineLoadBalancer.get("lb-4-calc-engine-jms-server");
        // Server numbers start at 1 to match getServerHost and getServerPort; a count of 3 builds
        // clients on channels "1", "2" and "3".
        for (int nServer = 1; nServer <= nServerCount; ++nServer)
        {
            CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
            aDesc.m_eMode               = ECalcEngineMode.E_JMS_CLIENT;
            aDesc.m_nServerConfigBinding = nServer;
            aDesc.m_sHost               = aConfig.getServerHost(nServer);
            aDesc.m_nPort               = aConfig.getServerPort(nServer);

            // All clients are created on the same in-queue; only the descriptor set next differs
            // between them.
            CalcEngineClientJMS aClient = CalcEngineClientJMS.create(aConfig.getInQueue());
            aClient.describeEnvironment(aDesc);
            // Started before its channel is registered, so the balancer cannot hand out this
            // channel before the client has started.
            aClient.start();

            String sChannel = Integer.toString(nServer);
            m_lClients.put(sChannel, aClient);
            m_aLoadBalancer.registerTargetChannel(sChannel);
        }
    }

    @Override
    public void createDocument(String sDocHandle) throws Exception
    {
        // The channel is chosen first, then the document is created on that server, and only then
        // bound. If creation throws, the handle stays unbound and later calls for it fail in
        // impl_clientFor.
        String sChannel = m_aLoadBalancer.getBalancedChannel();
        m_lClients.get(sChannel).createDocument(sDocHandle);
        m_aLoadBalancer.bindItemToChannel(sChannel, sDocHandle);
    }

    @Override
    public void destroyDocument(String sDocHandle) throws Exception
    {
        try
        {
            // The finally unbinds the handle even when the server call throws, so a failed destroy
            // leaves no binding behind.
            impl_clientFor(sDocHandle).destroyDocument(sDocHandle);
        }
        finally
        {
            m_aLoadBalancer.unbindItemFromChannel(sDocHandle);
        }
    }

    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception
    {
        return impl_clientFor(sDocHandle).executeOperation(sDocHandle, sOperationJSON, sResultJSON);
    }

    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperationJSONs) throws Exception
    {
        return impl_clientFor(sDocHandle).restoreDocument(sDocHandle, lPagedOperationJSONs);
    }

    @Override
    public ECalcEngineError copy(String sSourceDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception
    {
        return impl_clientFor(sSourceDocHandle).copy(sSourceDocHandle, aEvent);
    }

    @Override
    public ECalcEngineError paste(String sTargetDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception
    {
        return impl_clientFor(sTargetDocHandle).paste(sTargetDocHandle, aEvent);
    }

    @Override
    public String getVersion() throws Exception
    {
        // Server 1 exists after every successful start, since the count was checked to be
        // positive; the version comes from that server alone.
        return m_lClients.get("1").getVersion();
    }

    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception
    {
        // Only server 1 receives the new level; the clients of the other servers are not called.
        m_lClients.get("1").setLogLevel(eLevel);
    }

    @Override
    public synchronized void dispose() throws Exception
    {
        for (CalcEngineClientJMS aClient : m_lClients.values())
            aClient.dispose();
        m_lClients.clear();
    }

    private ICalcEngineClient impl_clientFor(String sDocHandle) throws Exception
    {
        // Gives the channel that createDocument bound this handle to; for a handle never created
        // here, Validate.notEmpty throws IllegalArgumentException.
        String sChannel = m_aLoadBalancer.getChannelForItem(sDocHandle);
        Validate.notEmpty(sChannel, "No calc engine server for this handle '" + sDocHandle + "' ?!");
        return m_lClients.get(sChannel);
    }

    /**
     * Set by start and null until then.
     */
    private CalcEngineLoadBalancer           m_aLoadBalancer = null;
    /**
     * Keyed by channel, which is the server number as decimal text.
     */
    private final Map<String, CalcEngineClientJMS> m_lClients = new HashMap<>();
}
