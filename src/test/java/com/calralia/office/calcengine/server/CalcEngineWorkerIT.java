/*
 * Starts the calc engine worker jar as a separate JVM on a free port, points the client factory at
 * it through the test configuration, and drives documents through the HTTP client. One test uses
 * the default worker in "http-client" mode and ends with a clean shutdown. The other starts the
 * worker with "-s" in "http-client-simple" mode and ends by killing it. impl_start returns only
 * once the worker has printed its start line. impl_control builds a second client on the same port
 * for liveness, shutdown and kill.
 */
package com.calralia.office.calcengine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.CalcEngineTestConfig;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.client.impl.CalcEngineClientHTTP;
import com.calralia.office.tools.logging.ELogLevel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The worker jar started by hand, driven through the HTTP client.
 */
class CalcEngineWorkerIT
{
    /**
     * A one-operation document; the worker answers an executed or copied operation unchanged, so
     * results are compared with this same text.
     */
    private static final String OPS = "{\"operations\":[{\"name\":\"a\"}]}";

    @Test
    void aNativeWorkerServesDocumentsAndShutsDown() throws Exception
    {
        int     nPort   = CalcEngineTestConfig.freePort();
        Process aWorker = impl_start(nPort);
        // This must run before getFactory().get(), so that the client it hands out targets server
        // 1 at this worker's port.
        CalcEngineTestConfig.set("calcengine.mode", "http-client", "calcengine.server.1.host", "localhost", "calcengine.server.1.port", "" + nPort);
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();

        String sSource = CalcEngineHandleGenerator.newHandle();
        String sTarget = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sSource);
        iClient.createDocument(sTarget);
        StringBuffer sResult = new StringBuffer();
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sSource, OPS, sResult));
        assertEquals(OPS, sResult.toString());

        // The source holds only the one operation executed above, so copying it into the target
        // answers exactly OPS.
        assertEquals(OPS, CalcEngineTestConfig.copyAndPaste(iClient, sSource, sTarget));

        iClient.setLogLevel(ELogLevel.E_DEBUG);
        // the native engine restores by itself only
        assertThrows(Exception.class, () -> iClient.restoreDocument(sSource, OPS));
        // A destroyed handle gives E_DOCUMENT_LOST as a result code instead of an exception.
        iClient.destroyDocument(sSource);
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation(sSource, OPS, sResult));

        // A client apart from the factory's, aimed straight at this worker, so the worker can be
        // asked about its liveness and told to stop.
        CalcEngineClientHTTP aControl = impl_control(nPort);
        assertEquals(CalcEngineClientHTTP.EAliveState.E_YES, aControl.isAlive());
        assertTrue(aControl.shutdown());
        // waitFor with a timeout returns false if the process is still running after 10 seconds,
        // so a shutdown that does not end the process fails here.
        assertTrue(aWorker.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, aWorker.exitValue());
    }

    @Test
    void aSimulatorWorkerRestoresAndIsKilled() throws Exception
    {
        int     nPort   = CalcEngineTestConfig.freePort();
        Process aWorker = impl_start(nPort, "-s");
        CalcEngineTestConfig.set("calcengine.mode", "http-client-simple", "calcengine.server.1.host", "localhost", "calcengine.server.1.port", "" + nPort);
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();

        String sDoc = CalcEngineHandleGenerator.newHandle();
        // In this mode a restore succeeds and creates the document itself, so executeOperation
        // works without createDocument.
        assertEquals(ECalcEngineError.E_NONE, iClient.restoreDocument(sDoc, OPS, OPS));
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc, OPS, new StringBuffer()));

        CalcEngineClientHTTP aControl = impl_control(nPort);
        aControl.kill();
        assertTrue(aWorker.waitFor(10, TimeUnit.SECONDS));
        // Only the low 8 bits of the status reach the parent: 666 = 2 * 256 + 154, so 154 is
        // expected.
        assertEquals(666 & 0xFF, aWorker.exitValue()); // System.exit(666) as the system reports it
        assertEquals(CalcEngineClientHTTP.EAliveState.E_NO, aControl.isAlive());
    }

    private static Process impl_start(int nPort, String... lMore) throws Exception
    {
        // The jar path is relative to the working directory, so the jar must have been built
        // before the test runs.
        ProcessBuilder aBuilder = new ProcessBuilder("java", "-jar", "target/calcengine.jar", "-p", "" + nPort, "-i", "localhost");
        // command() hands back the builder's own list, so the extra arguments such as "-s" land
        // after the fixed ones.
        aBuilder.command().addAll(java.util.List.of(lMore));
        // Merging stderr into stdout lets the loop below find the start line whichever stream
        // carries it.
        aBuilder.redirectErrorStream(true);
        Process        aWorker  = aBuilder.start();
        BufferedReader aOutput  = new BufferedReader(new InputStreamReader(aWorker.getInputStream()));
        String         sLine;
        // If the worker dies before printing the start line, readLine gives null and the method
        // returns anyway; the failure then shows in the first client call.
        while ((sLine = aOutput.readLine()) != null && !sLine.contains("worker started successfully ..."))
            ;
        // Draining the rest of the output keeps the pipe from filling up and stalling the worker;
        // errors when the stream closes are ignored.
        new Thread(() -> { try { aOutput.transferTo(java.io.Writer.nullWriter()); } catch (Exception ex) { } }).start();
        return aWorker;
    }

    private static CalcEngineClientHTTP impl_control(int nPort) throws Exception
    {
        CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
        aDesc.m_sHost = "localhost";
        aDesc.m_nPort = nPort;
        CalcEngineClientHTTP aControl = CalcEngineClientHTTP.create();
        aControl.describeEnvironment(aDesc);
        return aControl;
    }
}
