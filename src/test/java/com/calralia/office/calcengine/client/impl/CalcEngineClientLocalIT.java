/*
 * Runs the client in local mode against two worker processes of the packaged jar. The workers use
 * a pair of neighbouring free ports and take a temporary directory as the restore path. One test
 * checks that two new documents land on different workers, that worker output reaches the log, and
 * that copy and paste work across the workers. The other kills a document's worker and checks that
 * a new process on the same port rebuilds the document from the cache. Helpers talk to each port
 * directly over HTTP to find the worker holding a document, and all workers are killed forcibly
 * after the tests.
 */
package com.calralia.office.calcengine.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.CalcEngineTestConfig;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;

import com.sun.jersey.api.client.ClientHandlerException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mode local on two worker processes of the packaged jar, with documents restored from the cache.
 */
class CalcEngineClientLocalIT
{
    /**
     * The two operations carry different names so the order of a replayed or copied history can be
     * checked.
     */
    private static final String OP_A = "{\"operations\":[{\"name\":\"a\"}]}";
    private static final String OP_B = "{\"operations\":[{\"name\":\"b\"}]}";

    @TempDir
    static Path m_gRestorePath;

    static int m_gPortMin;

    @BeforeAll
    static void configure() throws Exception
    {
        // Both ports of the pair were free when probed, and the configured range covers exactly
        // those two, so at most two workers are started.
        m_gPortMin = CalcEngineTestConfig.freePortPair();
        CalcEngineTestConfig.set("calcengine.mode", "local", "calcengine.worker.bin", "target/calcengine.jar",
                                 "calcengine.worker.port_range.min", "" + m_gPortMin, "calcengine.worker.port_range.max", "" + (m_gPortMin + 1),
                                 "calcengine.restore-documents.path", m_gRestorePath.toString());
    }

    @AfterAll
    static void stopWorkers()
    {
        // Workers are found by the port in their command line, so this also stops workers that
        // outlived the client.
        CalcEngineTestConfig.killWorkers(m_gPortMin, m_gPortMin + 1);
    }

    @Test
    void documentsAreBalancedOverTheWorkersAndStayOnTheirs() throws Exception
    {
        ICalcEngineClient     iClient = CalcEngineClientFactory.getFactory().get();
        String                sSource = CalcEngineHandleGenerator.newHandle();
        String                sTarget = CalcEngineHandleGenerator.newHandle();
        ByteArrayOutputStream aLog    = new ByteArrayOutputStream();
        PrintStream           aErr    = System.err;
        // Standard error is redirected only while the two documents are created, which is when the
        // workers start, and it is restored in finally even if creation throws.
        System.setErr(new PrintStream(aLog, true));
        try
        {
            iClient.createDocument(sSource);
            iClient.createDocument(sTarget);
        }
        finally
        {
            System.setErr(aErr);
        }
        // worker output reaches the log
        assertTrue(aLog.toString().contains("CalcEngineWorkerLogSink - worker started successfully ..."));

        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sSource, OP_A, new StringBuffer()));
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sTarget, OP_B, new StringBuffer()));
        // impl_portOf asks both ports directly, so different answers show the two documents were
        // placed on different workers.
        assertNotEquals(impl_portOf(sSource), impl_portOf(sTarget));

        // The paste answer must equal the operations copied from the source, although source and
        // target live on different workers.
        assertEquals(OP_A, CalcEngineTestConfig.copyAndPaste(iClient, sSource, sTarget));

        iClient.destroyDocument(sSource);
        iClient.destroyDocument(sTarget);
        // the handles are no longer bound to any worker
        assertThrows(Exception.class, () -> iClient.executeOperation(sSource, OP_A, new StringBuffer()));
    }

    @Test
    void aDeadWorkerIsStartedAgainWithItsDocuments() throws Exception
    {
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String            sDoc    = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sDoc);
        iClient.executeOperation(sDoc, OP_A, new StringBuffer());

        // The port is looked up before the kill, because afterwards the replacement worker is
        // found again only through that port.
        int         nPort = impl_portOf(sDoc);
        ProcessHandle aOld = CalcEngineTestConfig.worker(nPort).orElseThrow();
        // The kill goes straight to that worker's HTTP endpoint, bypassing the client, and onExit
        // blocks until the old process has really ended.
        impl_direct(nPort).kill();
        assertTrue(aOld.onExit().get() != null);

        StringBuffer sResult = new StringBuffer();
        // The client's next call must succeed: a new process on the same port, with a different
        // pid, must have been started and must have restored the document.
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc, OP_B, sResult));
        assertNotEquals(aOld.pid(), CalcEngineTestConfig.worker(nPort).orElseThrow().pid());

        CalcEngineClipBoardEvent aCopy = CalcEngineTestConfig.event("restore-user", "restore-clip");
        iClient.copy(sDoc, aCopy);
        // The copied history holds "a", replayed from the cache after the crash, followed by "b",
        // sent to the new worker.
        assertEquals("{\"operations\":[{\"name\":\"a\"},{\"name\":\"b\"}]}", aCopy.sCopyOperationsJSON);
        iClient.destroyDocument(sDoc);
    }

    /**
     * The port of the worker that holds the document: the other one has no cache for it, or has
     * not been started. A copy leaves the document as it is.
     */
    private static int impl_portOf(String sDoc) throws Exception
    {
        // Exactly the two configured ports are probed, lower one first.
        for (int nPort = m_gPortMin; nPort <= m_gPortMin + 1; ++nPort)
        {
            try
            {
                // A worker that runs but lacks the document answers with an error other than
                // E_NONE, and the loop tries the next port; a port with no process behind it
                // throws ClientHandlerException instead.
                if (impl_direct(nPort).executeOperation(sDoc, "{\"operations\":[{\"name\":\"copy\"}]}", new StringBuffer()) == ECalcEngineError.E_NONE)
                    return nPort;
            }
            catch (ClientHandlerException ex)
            {
                // no worker on that port
            }
        }
        // Reached only when neither port both answered and held the document.
        throw new AssertionError("no worker holds '" + sDoc + "'");
    }

    private static CalcEngineClientHTTP impl_direct(int nPort) throws Exception
    {
        // A simple HTTP client bound to one host and port reaches a single worker directly, with
        // no balancing in between.
        CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
        aDesc.m_eMode = ECalcEngineMode.E_HTTP_CLIENT_SIMPLE;
        aDesc.m_sHost = "localhost";
        aDesc.m_nPort = nPort;
        CalcEngineClientHTTP aClient = CalcEngineClientHTTP.create();
        aClient.describeEnvironment(aDesc);
        return aClient;
    }
}
