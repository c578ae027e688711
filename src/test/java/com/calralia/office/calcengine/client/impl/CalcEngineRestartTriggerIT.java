/*
 * Runs local mode on two ports, one held in reserve, with a restart triggered after one destroyed
 * document. One document is kept open while two more are created and destroyed on the worker in
 * use, which passes the trigger. The test then checks that the reserved worker starts for the next
 * new document and that the kept document still works. Finally, destroying the kept document must
 * make the old worker restart with a new pid within thirty seconds.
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
 * Mode local with one reserved worker: after more than max-doc-count documents destroyed on its
 * worker, the reserved one takes new documents and the old one is restarted.
 */
class CalcEngineRestartTriggerIT
{
    static int m_gPortMin;

    @AfterAll
    static void stopWorkers()
    {
        CalcEngineTestConfig.killWorkers(m_gPortMin, m_gPortMin + 1);
    }

    @Test
    void theReservedWorkerTakesOverAndTheOldOneIsRestarted() throws Exception
    {
        m_gPortMin = CalcEngineTestConfig.freePortPair();
        // The test expects the lower port to be held in reserve and the upper one to be used
        // first, as the worker lookups below assert.
        int nPortReserved = m_gPortMin;
        int nPortInUse    = m_gPortMin + 1;
        CalcEngineTestConfig.set("calcengine.mode", "local", "calcengine.worker.bin", "target/calcengine.jar",
                                 "calcengine.worker.port_range.min", "" + m_gPortMin, "calcengine.worker.port_range.max", "" + nPortInUse,
                                 "calcengine.worker.restart.reserve-count", "1", "calcengine.worker.restart.trigger.max-doc-count", "1");
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();

        String sKept = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sKept);
        // Two documents created and destroyed go past the max-doc-count of one.
        for (int i = 0; i < 2; ++i)
        {
            String sDoc = CalcEngineHandleGenerator.newHandle();
            iClient.createDocument(sDoc);
            iClient.destroyDocument(sDoc);
        }
        // The pid is recorded while the old worker still holds sKept, to tell a restarted process
        // from it later.
        long nOldPid = CalcEngineTestConfig.worker(nPortInUse).orElseThrow().pid();
        // The reserved worker has not been launched yet at this point.
        assertTrue(CalcEngineTestConfig.worker(nPortReserved).isEmpty());

        // new documents go to the reserved worker
        String sNew = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sNew);
        assertTrue(CalcEngineTestConfig.worker(nPortReserved).isPresent());
        // The kept document is still served by the old worker, which is not restarted while it
        // holds a document.
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sKept, "{\"operations\":[{\"name\":\"a\"}]}", new StringBuffer()));

        // the old worker is restarted once its last document is gone
        iClient.destroyDocument(sKept);
        // The loop polls every 200 ms for up to 30 s; orElse(nOldPid) counts a moment with no
        // process on the port as not yet restarted, so the wait goes on until a new pid appears.
        long nEnd = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < nEnd && CalcEngineTestConfig.worker(nPortInUse).map(ProcessHandle::pid).orElse(nOldPid) == nOldPid)
            Thread.sleep(200);
        assertTrue(CalcEngineTestConfig.worker(nPortInUse).orElseThrow().pid() != nOldPid);
        // sNew lives on the reserved worker, so the restart of the old one leaves it working.
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sNew, "{\"operations\":[{\"name\":\"a\"}]}", new StringBuffer()));
    }
}
