package com.calralia.office.calcengine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertiesConfigurationService;
import com.calralia.server.SimpleServiceLookup;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Optional;
import java.util.Properties;

/**
 * CalcEngineConfig keeps the configuration service it found first, so all tests of one JVM share
 * one service whose properties each test sets anew.
 */
public class CalcEngineTestConfig
{
    public static synchronized Properties set(String... lKeyValuePairs) throws Exception
    {
        if (m_gProps == null)
        {
            m_gProps = new Properties();
            ConfigurationService aConfig = PropertiesConfigurationService.create(m_gProps);
            CalcEngineContext.get().bind2ServiceLookup(SimpleServiceLookup.create().bindService(ConfigurationService.class, aConfig));
        }
        m_gProps.clear();
        for (int i = 0; i + 1 < lKeyValuePairs.length; i += 2)
            m_gProps.setProperty(lKeyValuePairs[i], lKeyValuePairs[i + 1]);
        return m_gProps;
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket aSocket = new ServerSocket(0))
        {
            return aSocket.getLocalPort();
        }
    }

    /**
     * The first of two free neighbouring ports, for a worker port range.
     */
    public static int freePortPair() throws Exception
    {
        for (;;)
        {
            try (ServerSocket aFirst = new ServerSocket(0); ServerSocket aSecond = new ServerSocket(aFirst.getLocalPort() + 1))
            {
                return aFirst.getLocalPort();
            }
            catch (IOException ex)
            {
                // taken, try another pair
            }
        }
    }

    /**
     * The worker process started on that port, if one runs.
     */
    public static Optional<ProcessHandle> worker(int nPort)
    {
        return ProcessHandle.allProcesses()
                            .filter(p -> p.info().commandLine().orElse("").matches(".*calcengine\\.jar -p " + nPort + " .*"))
                            .findFirst();
    }

    public static void killWorkers(int nPortMin, int nPortMax)
    {
        for (int nPort = nPortMin; nPort <= nPortMax; ++nPort)
            worker(nPort).ifPresent(ProcessHandle::destroyForcibly);
    }

    public static CalcEngineClipBoardEvent event(String sUserSession, String sClipboardHandle)
    {
        CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
        aEvent.sUserSession     = sUserSession;
        aEvent.sClipboardHandle = sClipboardHandle;
        return aEvent;
    }

    /**
     * Copies the source and pastes it into the target through a new clipboard handle.
     *
     * @return the paste answer
     */
    public static String copyAndPaste(ICalcEngineClient iClient, String sSource, String sTarget) throws Exception
    {
        String sClipboardHandle = CalcEngineHandleGenerator.newHandle();
        assertEquals(ECalcEngineError.E_NONE, iClient.copy(sSource, event("test-user", sClipboardHandle)));
        CalcEngineClipBoardEvent aPaste = event("test-user", sClipboardHandle);
        assertEquals(ECalcEngineError.E_NONE, iClient.paste(sTarget, aPaste));
        return aPaste.sPasteOperationsJSON;
    }

    private static Properties m_gProps = null;
}
