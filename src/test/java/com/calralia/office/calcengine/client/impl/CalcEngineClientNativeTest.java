/*
 * Exercises the in-process native client's auto-restore. Once a client has a worker id and a cache
 * directory, a document the engine has lost is rebuilt from that worker's cached operations before
 * the next operation runs. The tests cover restore by a new client of the same worker id, refusal
 * by another worker id, removal of the cache on destroy, a cache entry that cannot be replayed,
 * and a client that never enabled restore. CalcEngineNativeWrapper is used directly to make the
 * engine drop a document and to list the handles it holds.
 */
package com.calralia.office.calcengine.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.openxchange.office_communication.office.jms.core.doc.DocumentCache;
import com.openxchange.office_communication.tools.persistence.SimplePersistenceFactory;
import com.openxchange.office_communication.tools.persistence.impl.DiscPersistence;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalcEngineClientNativeTest
{
    private static final String OP_A = "{\"operations\":[{\"name\":\"a\"}]}";
    private static final String OP_B = "{\"operations\":[{\"name\":\"b\"}]}";

    @Test
    void aLostDocumentIsRestoredFromTheCacheOfTheSameWorker(@TempDir Path aDir) throws Exception
    {
        String                 sDoc    = CalcEngineHandleGenerator.newHandle();
        // The cache is scoped by worker id inside the directory, so only clients with the id
        // "worker-1" can restore this document.
        CalcEngineClientNative aFirst  = impl_client(aDir, "worker-1");
        aFirst.createDocument(sDoc);
        // This operation is cached and is what the restore replays later.
        aFirst.executeOperation(sDoc, OP_A, new StringBuffer());

        // the engine loses the document, as a crashed process would
        assertTrue(new CalcEngineNativeWrapper().destroyDocument(sDoc));

        // a new client of the same worker rebuilds it before the next operation
        CalcEngineClientNative aSecond = impl_client(aDir, "worker-1");
        StringBuffer           sResult = new StringBuffer();
        // The buffer holds only the answer to OP_B, not the replayed history.
        assertEquals(ECalcEngineError.E_NONE, aSecond.executeOperation(sDoc, OP_B, sResult));
        assertEquals(OP_B, sResult.toString());
        assertTrue(new CalcEngineNativeWrapper().getHandleList().contains(sDoc));

        // another worker has no cache for it, and a destroyed document leaves none behind
        new CalcEngineNativeWrapper().destroyDocument(sDoc);
        // "worker-2" has no cache entry for this handle, so the lost document is reported as lost
        // instead of being rebuilt.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, impl_client(aDir, "worker-2").executeOperation(sDoc, OP_B, sResult));
        // This call rebuilds the document once more from the "worker-1" cache, so the destroy
        // below acts on a live document and also removes its cache, which makes the following call
        // report it lost.
        aSecond.executeOperation(sDoc, OP_B, sResult);
        aSecond.destroyDocument(sDoc);
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, aSecond.executeOperation(sDoc, OP_B, sResult));
        assertFalse(new CalcEngineNativeWrapper().getHandleList().contains(sDoc));
    }

    @Test
    void aCacheWithAnEmptyOperationLeavesNoHalfRestoredDocument(@TempDir Path aDir) throws Exception
    {
        String        sDoc   = CalcEngineHandleGenerator.newHandle();
        // The cache is filled by hand, scoped to "worker-3" in the same directory the client
        // reads, with one valid operation followed by an empty one.
        DocumentCache aCache = new DocumentCache();
        aCache.setPersistenceLayer(SimplePersistenceFactory.get(DiscPersistence.class.getName(), new String[] {"persistence.scope", "worker-3", "data.path", aDir.toString()}));
        aCache.cacheDocOperation(sDoc, OP_A);
        aCache.cacheDocOperation(sDoc, "");

        CalcEngineClientNative aClient = impl_client(aDir, "worker-3");
        // Replaying the empty operation fails, so the call reports the document lost, and the
        // handle list shows that the engine does not keep the document with only OP_A applied.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, aClient.executeOperation(sDoc, OP_B, new StringBuffer()));
        assertFalse(new CalcEngineNativeWrapper().getHandleList().contains(sDoc));
    }

    @Test
    void withoutAutoRestoreALostDocumentStaysLost() throws Exception
    {
        String                 sDoc    = CalcEngineHandleGenerator.newHandle();
        // No worker id and no restore directory are set, so nothing is cached for this client.
        CalcEngineClientNative aClient = CalcEngineClientNative.create();
        aClient.createDocument(sDoc);
        aClient.executeOperation(sDoc, OP_A, new StringBuffer());
        new CalcEngineNativeWrapper().destroyDocument(sDoc);
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, aClient.executeOperation(sDoc, OP_A, new StringBuffer()));
    }

    private static CalcEngineClientNative impl_client(Path aDir, String sWorkerId) throws Exception
    {
        CalcEngineClientNative aClient = CalcEngineClientNative.create();
        // The worker id and the restore directory are both set before the client is first used.
        aClient.setWorkerId(sWorkerId);
        aClient.enableAutoRestore(aDir.toString());
        return aClient;
    }
}
