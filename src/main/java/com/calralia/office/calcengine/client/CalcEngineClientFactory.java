/*
 * Builds calc engine clients for the mode named in the configuration. A single factory copies the
 * configured mode into a fresh descriptor, and getDirect dispatches on that mode to a per-mode
 * builder. Most builders create an innermost client and then wrap it in layers chosen by config
 * flags: clipboard binding, monitoring, error simulation, performance measurement and recording.
 * The order of these layers differs between builders and matters. HTTP and JMS modes first settle
 * on a server or client variant by checking whether this host has a server number; they rewrite
 * the descriptor mode and call getDirect again.
 */
package com.calralia.office.calcengine.client;

import com.calralia.office.calcengine.client.impl.CalcEngineClientBound2ClipBoard;
import com.calralia.office.calcengine.client.impl.CalcEngineClientHTTP;
import com.calralia.office.calcengine.client.impl.jms.CalcEngineClientJMS;
import com.calralia.office.calcengine.client.impl.CalcEngineClientJMSLBEmbedded;
import com.calralia.office.calcengine.client.impl.CalcEngineClientLocal;
import com.calralia.office.calcengine.client.impl.CalcEngineClientMonitoring;
import com.calralia.office.calcengine.client.impl.CalcEngineClientNative;
import com.calralia.office.calcengine.client.impl.CalcEngineClientPerformanceMeasurement2;
import com.calralia.office.calcengine.client.impl.CalcEngineClientSimulator;
import com.calralia.office.calcengine.client.impl.CalcEngineErrorSimulator;
import com.calralia.office.calcengine.client.impl.CalcEngineRecorder;
import com.calralia.office.tools.logging.LogFactory;
import com.openxchange.office_communication.configuration.configitems.ELoadBalancerType;

import org.apache.commons.logging.Log;

public class CalcEngineClientFactory
{
    // S I N G L E T O N =============================================================================
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientFactory.class);

    /**
     * Private so that instances come only through getFactory.
     */
    private CalcEngineClientFactory() throws Exception
    {
    }


    /**
     * Created lazily; every access goes through the synchronized getFactory.
     */
    private static CalcEngineClientFactory m_gSingleton = null;

    /**
     * Synchronized so that concurrent first calls cannot create two factories.
     */
    public static synchronized CalcEngineClientFactory getFactory() throws Exception
    {
        if (m_gSingleton==null)
        {
            m_gSingleton = new CalcEngineClientFactory();
        }

        return m_gSingleton;
    }

    // ===============================================================================================

    public ICalcEngineClient get() throws Exception
    {
        // Every call builds a new descriptor and asks getDirect for a client; the factory keeps no
        // client of its own.
        CalcEngineConfig aConfig = CalcEngineConfig.get();

        CalcEngineDescriptor aDesc = new CalcEngineDescriptor();

        // Only the mode is filled in; every other descriptor field keeps its default.
        aDesc.m_eMode = aConfig.getMode();

        ICalcEngineClient iClient = CalcEngineClientFactory.getDirect(aDesc);

        return iClient;
    }

    /**
     * Static, so it can be called without the factory. Modes are compared by identity. A null mode
     * reaches the final else and throws with 'null' in the message, and a null descriptor throws
     * NullPointerException. The HTTP and JMS branches change aDesc.m_eMode, so the caller sees the
     * resolved mode afterwards.
     */
    public static ICalcEngineClient getDirect(CalcEngineDescriptor aDesc) throws Exception
    {
        ICalcEngineClient iClient = null;

        if (aDesc.m_eMode==ECalcEngineMode.E_NATIVE)
        {
            iClient = impl_getImplNATIVE(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_INLINE)
        {
            iClient = impl_getImplINLINE(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_LOCAL)
        {
            iClient = impl_getImplLOCAL(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_HTTP)
        {
            iClient = impl_getImplHTTP(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_HTTP_CLIENT)
        {
            iClient = impl_getImplHTTPCLIENT(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_HTTP_CLIENT_SIMPLE)
        {
            iClient = impl_getImplHTTPCLIENTSIMPLE(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_HTTP_SERVER)
        {
            iClient = impl_getImplHTTPSERVER(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_JMS)
        {
            iClient = impl_getImplJMS(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_JMS_CLIENT)
        {
            iClient = impl_getImplJMSCLIENT(aDesc);
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_JMS_SERVER)
        {
            // No client is built for JMS server mode. E_JMS on a host that has a server number is
            // routed here, so that case also ends in this exception.
            throw new UnsupportedOperationException("JMS server can be created so easy ... look for our cal engine JMS worker registration !");
        }
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_SIMULATOR)
        {
            iClient = impl_getImplSIMULATOR(aDesc);
        }
        else
        {
            // Reached by any mode not listed above, including null.
            throw new UnsupportedOperationException("no support for '" + aDesc.m_eMode + "' implemented yet.");
        }

        // Logs the outermost wrapper. For E_HTTP and E_JMS the nested getDirect has already logged
        // once, so one creation produces two entries.
        LOG.info("created calc engine client instance => ["+iClient+"]");

        return iClient;
    }

    private static ICalcEngineClient impl_getImplNATIVE(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : NATIVE ...");
        ICalcEngineClient iClient = CalcEngineClientNative.create();

        return iClient;
    }

    /**
     * Builds native, then clipboard, then monitoring, then optional measurement, then optional
     * recorder. Unlike LOCAL, it calls no describeEnvironment and ignores the simulator flag.
     */
    private static ICalcEngineClient impl_getImplINLINE(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : INLINE ...");
        CalcEngineConfig    aCEConfig = CalcEngineConfig.get();
        CalcEngineClientNative aClient = CalcEngineClientNative.create();
        CalcEngineClientBound2ClipBoard aClipBoardWrapper = CalcEngineClientBound2ClipBoard.create(aClient);
        CalcEngineClientMonitoring aMonitoringWrapper = CalcEngineClientMonitoring.create(aClipBoardWrapper);
        ICalcEngineClient       iClient   = aMonitoringWrapper;

        if (CalcEngineConfig.get().isPerformanceMeasurementOn())
        {
            // At this point iClient is still the monitoring wrapper, so the wrapper measures the
            // same chain it would measure in LOCAL.
            CalcEngineClientPerformanceMeasurement2 aMeasure = CalcEngineClientPerformanceMeasurement2.create(aMonitoringWrapper);
            iClient = aMeasure;
        }

        if (aCEConfig.isRecordingOn())
        {
            String sRecordingPath = aCEConfig.getRecordingPath();
            // The recorder becomes the outermost layer and wraps whichever chain was built so far.
            CalcEngineRecorder aRecorder = CalcEngineRecorder.create(iClient, sRecordingPath);
            iClient = aRecorder;
        }

        return iClient;
    }

    /**
     * With every flag on, the result is
     * Recorder(Measurement(ErrorSimulator(Monitoring(ClipBoard(Local))))). With every flag off,
     * the result is the monitoring wrapper.
     */
    private static ICalcEngineClient impl_getImplLOCAL(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : LOCAL ...");
        CalcEngineConfig    aCEConfig = CalcEngineConfig.get();
        CalcEngineClientLocal aClient = CalcEngineClientLocal.create();
        CalcEngineClientBound2ClipBoard aClipBoardWrapper = CalcEngineClientBound2ClipBoard.create(aClient);
        CalcEngineClientMonitoring aMonitoringWrapper = CalcEngineClientMonitoring.create(aClipBoardWrapper);
        ICalcEngineClient       iClient   = null;

        // the environment is described at the innermost client directly
        aClient.describeEnvironment(aDesc);
        /*
        The clipboard wrapper sits directly next to the client implementation.
        Take care about the order of this wrapper usage ...
        ==> first this one and later all other wrapper.
         */
        iClient   = aMonitoringWrapper;

        /*
        Take care about the order of this wrapper usage ...
        ==> first the simulator error - and later all other wrapper.
         */
        if (aCEConfig.isSimulatorOn())
        {
            // Here the error simulator sits outside clipboard and monitoring. In the JMS client
            // chain it sits inside them, directly on the JMS client.
            CalcEngineErrorSimulator aSimulator = CalcEngineErrorSimulator.create(iClient);
            iClient = aSimulator;
        }

        if (aCEConfig.isPerformanceMeasurementOn())
        {
            // Measurement wraps the simulator when that flag is on, so simulated errors pass
            // through the measured calls.
            CalcEngineClientPerformanceMeasurement2 aMeasure = CalcEngineClientPerformanceMeasurement2.create(iClient);
            iClient = aMeasure;
        }

        if (aCEConfig.isRecordingOn())
        {
            String sRecordingPath = aCEConfig.getRecordingPath();
            CalcEngineRecorder aRecorder = CalcEngineRecorder.create(iClient, sRecordingPath);
            iClient = aRecorder;
        }

        return iClient;
    }

    private static ICalcEngineClient impl_getImplHTTP(CalcEngineDescriptor aDesc) throws Exception
    {
        // The choice of variant depends only on this host's server number. For example,
        // INVALID_SERVER_NUMBER gives E_HTTP_CLIENT, and any other number gives E_HTTP_SERVER.
        CalcEngineConfig aConfig = CalcEngineConfig.get();

        int  nTHISServerID = aConfig.getServerNumberForTHISHost();
        boolean    bServerMode = (nTHISServerID!=CalcEngineConfig.INVALID_SERVER_NUMBER);

        if (bServerMode)
        {
            aDesc.m_eMode = ECalcEngineMode.E_HTTP_SERVER;
            // Recursion ends after one step because the new mode is concrete and never routes back
            // to E_HTTP.
            return CalcEngineClientFactory.getDirect(aDesc);
        }
        else
        {
            aDesc.m_eMode = ECalcEngineMode.E_HTTP_CLIENT;
            return CalcEngineClientFactory.getDirect(aDesc);
        }
    }

    /**
     * A smaller chain: only the clipboard wrapper and optional measurement. The monitoring,
     * simulator and recording flags are not consulted.
     */
    private static ICalcEngineClient impl_getImplHTTPCLIENT(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : HTTP-CLIENT ...");
        CalcEngineClientHTTP aHTTPClient = CalcEngineClientHTTP.create();
        CalcEngineClientBound2ClipBoard aClipBoardWrapper = CalcEngineClientBound2ClipBoard.create(aHTTPClient);
        // the environment is described at the innermost client directly
        aHTTPClient.describeEnvironment(aDesc);

        if (CalcEngineConfig.get().isPerformanceMeasurementOn())
        {
            CalcEngineClientPerformanceMeasurement2 aMeasure = CalcEngineClientPerformanceMeasurement2.create(aClipBoardWrapper);
            return aMeasure;
        }
        else
        {
            return aClipBoardWrapper;
        }
    }

    /**
     * Returns the bare HTTP client with no wrappers, whatever the config flags say.
     */
    private static ICalcEngineClient impl_getImplHTTPCLIENTSIMPLE(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : HTTP-CLIENT-SIMPLE ...");
        CalcEngineClientHTTP aClient = CalcEngineClientHTTP.create();
        aClient.describeEnvironment(aDesc);
        return aClient;
    }

    /**
     * Server side of HTTP mode: a bare local client with the environment described and no
     * wrappers.
     */
    private static ICalcEngineClient impl_getImplHTTPSERVER(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : HTTP-SERVER ...");
        CalcEngineClientLocal aClient   = CalcEngineClientLocal.create();
        aClient.describeEnvironment(aDesc);
        return aClient;
    }

    /**
     * The descriptor is unused; the simulator client is returned without wrappers.
     */
    private static ICalcEngineClient impl_getImplSIMULATOR(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : SIMULATOR ...");
        CalcEngineClientSimulator aClient   = CalcEngineClientSimulator.create();
        return aClient;
    }

    private static ICalcEngineClient impl_getImplJMS(CalcEngineDescriptor aDesc) throws Exception
    {
        // Same server-number test as impl_getImplHTTP. The server branch leads to the exception in
        // getDirect.
        CalcEngineConfig aConfig = CalcEngineConfig.get();

        int  nTHISServerID = aConfig.getServerNumberForTHISHost();
        boolean    bServerMode = (nTHISServerID!=CalcEngineConfig.INVALID_SERVER_NUMBER);

        if (bServerMode)
        {
            aDesc.m_eMode = ECalcEngineMode.E_JMS_SERVER;
            return CalcEngineClientFactory.getDirect(aDesc);
        }
        else
        {
            aDesc.m_eMode = ECalcEngineMode.E_JMS_CLIENT;
            return CalcEngineClientFactory.getDirect(aDesc);
        }
    }

    /**
     * With every flag on, the result is
     * Recorder(Measurement(Monitoring(ClipBoard(ErrorSimulator(JMS))))). Clipboard and monitoring
     * are always present.
     */
    private static ICalcEngineClient impl_getImplJMSCLIENT(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : JMS-CLIENT ...");
        CalcEngineConfig    aCEConfig   = CalcEngineConfig.get();
        ELoadBalancerType   eLBType     = aCEConfig.getLoadBalancerType();
        ICalcEngineClient    iClient     = null;

        // create real jms client ...
        if (eLBType==ELoadBalancerType.E_CLIENT_EMBEDDED)
        {
            CalcEngineClientJMSLBEmbedded aJMSClient = CalcEngineClientJMSLBEmbedded.create();
            // Started before wrapping, so callers receive a client that is already running.
            aJMSClient.start();
            iClient = aJMSClient;
        }
        else
        {
            // Bound to the inbound queue named in the configuration.
            CalcEngineClientJMS aJMSClient = CalcEngineClientJMS.create(aCEConfig.getInQueue());
            aJMSClient.start();
            iClient = aJMSClient;
        }

        // and make its functionality more complete with helper clients ...
        //
        // Take care about the order of this wrapper usage ...
        // ==> first the JMS client - later all other wrapper.
        //
        if (aCEConfig.isSimulatorOn())
            iClient = CalcEngineErrorSimulator.create(iClient);

        // Applied unconditionally, and only after the optional error simulator, unlike the LOCAL
        // ordering.
        iClient = CalcEngineClientBound2ClipBoard.create(iClient);
        iClient = CalcEngineClientMonitoring.create(iClient);

        if (aCEConfig.isPerformanceMeasurementOn())
            iClient = CalcEngineClientPerformanceMeasurement2.create(iClient);

        if (aCEConfig.isRecordingOn())
        {
            String sRecordingPath = aCEConfig.getRecordingPath();
            // Outermost layer, as in the other builders.
            iClient = CalcEngineRecorder.create(iClient, sRecordingPath);
        }

        return iClient;
    }

    // C A C H E =====================================================================================
    public String m_sConfiguredServerURI = null;
    // ===============================================================================================
}
