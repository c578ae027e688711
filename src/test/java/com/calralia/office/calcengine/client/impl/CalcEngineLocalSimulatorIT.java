/*
 * Runs local mode with the simulator switch on and a single worker port. It checks that the
 * started worker gets the simulate flag and that the error simulator sits in front of it. The
 * special operation name "sop:doclost" is answered with E_DOCUMENT_LOST, while an ordinary
 * operation on the same handle afterwards still returns E_NONE.
 */
package com.calralia.office.calcengine.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.CalcEngineTestConfig;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Mode local with calcengine.simulator=true: simulating workers behind the error simulator.
 */
class CalcEngineLocalSimulatorIT
{
    static int m_gPort;

    @AfterAll
    static void stopWorkers()
    {
        CalcEngineTestConfig.killWorkers(m_gPort, m_gPort);
    }

    @Test
    void workersSimulateAndTheErrorSimulatorWrapsThem() throws Exception
    {
        // The same port serves as both min and max, so the range holds exactly one worker.
        m_gPort = CalcEngineTestConfig.freePort();
        CalcEngineTestConfig.set("calcengine.mode", "local", "calcengine.simulator", "true", "calcengine.worker.bin", "target/calcengine.jar",
                                 "calcengine.worker.port_range.min", "" + m_gPort, "calcengine.worker.port_range.max", "" + m_gPort);
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String sDoc = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sDoc);
        // The worker is found by its port in the command line, and its arguments must end with "
        // -s".
        assertTrue(CalcEngineTestConfig.worker(m_gPort).orElseThrow().info().commandLine().orElse("").endsWith(" -s"));

        // only a simulating worker restores from outside
        assertEquals(ECalcEngineError.E_NONE, iClient.restoreDocument(sDoc, "{\"operations\":[{\"name\":\"a\"}]}"));
        // This returns E_DOCUMENT_LOST, yet the next ordinary operation on the same handle still
        // returns E_NONE.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation(sDoc, "{\"operations\":[{\"name\":\"sop:doclost\"}]}", new StringBuffer()));
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc, "{\"operations\":[{\"name\":\"b\"}]}", new StringBuffer()));
    }
}
