/*
 * Builds a client from the factory after CalcEngineTestConfig.set has installed a configuration,
 * passing key/value pairs where a test needs a mode or a feature, and checks its behaviour end to
 * end. The base setup runs documents, operations, and a copy and paste through per-user
 * clipboards. Other tests switch on simulator mode, recording to a temporary directory, or
 * performance measurement. The last test checks which client class the factory returns in HTTP
 * mode for a local and for a remote server host.
 */
package com.calralia.office.calcengine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.office.calcengine.client.impl.CalcEngineClientBound2ClipBoard;
import com.calralia.office.calcengine.client.impl.CalcEngineClientLocal;
import com.calralia.office.calcengine.client.impl.CalcEngineRecordedFile;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client chains the factory builds from the configuration.
 */
class CalcEngineClientFactoryTest
{
    /**
     * One setCellContents operation that writes 1 into cell [0,0]; later checks search the result
     * texts for its name.
     */
    private static final String OPS = "{\"operations\":[{\"name\":\"setCellContents\",\"start\":[0,0],\"contents\":[[1]]}]}";

    @Test
    void inlineCopiesAndPastesThroughTheUserClipboard() throws Exception
    {
        // Each test calls set first, so that no test depends on the configuration left by another.
        CalcEngineTestConfig.set();
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String sSource = CalcEngineHandleGenerator.newHandle();
        String sTarget = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sSource);
        iClient.createDocument(sTarget);

        StringBuffer sResult = new StringBuffer();
        // A successful execute writes a result that contains the operation name.
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sSource, OPS, sResult));
        assertTrue(sResult.toString().contains("setCellContents"));

        // The copy and the paste use the same user and clipboard handle, so the paste refers to
        // what the copy stored.
        CalcEngineClipBoardEvent aCopy = CalcEngineTestConfig.event("user-1", "clip-1");
        aCopy.sSourceSelectionJSON = "{\"start\":[0,0]}";
        assertEquals(ECalcEngineError.E_NONE, iClient.copy(sSource, aCopy));

        CalcEngineClipBoardEvent aPaste = CalcEngineTestConfig.event("user-1", "clip-1");
        aPaste.sTargetSelectionJSON = "{\"start\":[5,5]}";
        assertEquals(ECalcEngineError.E_NONE, iClient.paste(sTarget, aPaste));
        assertTrue(aPaste.sPasteOperationsJSON.contains("setCellContents"));

        // the target now holds the pasted operation
        CalcEngineClipBoardEvent aCheck = CalcEngineTestConfig.event("user-1", "clip-2");
        // A new clipboard handle for the same user, so this copy does not overwrite clip-1.
        iClient.copy(sTarget, aCheck);
        assertTrue(aCheck.sCopyOperationsJSON.contains("setCellContents"));

        // a clipboard handle of another user was never copied
        assertThrows(Exception.class, () -> iClient.paste(sTarget, CalcEngineTestConfig.event("user-2", "clip-1")));

        iClient.destroyDocument(sSource);
        iClient.destroyDocument(sTarget);
        // After destroy the handle is unknown, and this is reported as E_DOCUMENT_LOST rather than
        // thrown.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation(sSource, OPS, sResult));
    }

    @Test
    void anEmptyOperationTextFails() throws Exception
    {
        CalcEngineTestConfig.set();
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String sDoc = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sDoc);
        // An empty operation text throws instead of returning an error code, and creating a handle
        // that already exists throws as well.
        assertThrows(Exception.class, () -> iClient.executeOperation(sDoc, "", new StringBuffer()));
        assertThrows(Exception.class, () -> iClient.createDocument(sDoc));
    }

    @Test
    void simulatorModeKeepsItsOwnDocuments() throws Exception
    {
        // set takes keys and values in turn; here the mode is simulator.
        CalcEngineTestConfig.set("calcengine.mode", "simulator");
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String sDoc = CalcEngineHandleGenerator.newHandle();
        StringBuffer sResult = new StringBuffer();
        // In simulator mode an unknown handle gives E_DOCUMENT_LOST, and after create the result
        // equals the operation text unchanged.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation(sDoc, OPS, sResult));
        iClient.createDocument(sDoc);
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc, OPS, sResult));
        assertEquals(OPS, sResult.toString());
    }

    @Test
    void recordingWritesAFileThatVerifies(@TempDir Path aDir) throws Exception
    {
        // Recording goes to the JUnit temporary directory, which is removed after the test.
        CalcEngineTestConfig.set("calcengine.recording-path", aDir.toString());
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String sDoc = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sDoc);
        iClient.executeOperation(sDoc, OPS, new StringBuffer());
        CalcEngineClipBoardEvent aCopy = CalcEngineTestConfig.event("user-3", "clip-3");
        iClient.copy(sDoc, aCopy);
        // a failed call is recorded as an error item
        assertEquals(ECalcEngineError.E_EXCEPTION, iClient.executeOperation(sDoc, "", new StringBuffer()));
        iClient.destroyDocument(sDoc);

        // The recording is named after the document handle plus CalcEngineRecordedFile.EXTENSION
        // and lies in the recording directory.
        File aFile = new File(aDir.toFile(), sDoc + CalcEngineRecordedFile.EXTENSION);
        CalcEngineRecordedFile aRecorded = new CalcEngineRecordedFile();
        aRecorded.setFile(aFile);
        // Items are read in recording order: the first holds the operation text, and the second
        // holds the copy as its clipboard handle, the separator and null.
        assertEquals(OPS, aRecorded.getFirst().getMiddle());
        assertEquals("clip-3" + CalcEngineRecordedFile.CLIPBOARDEVENT_SEPARATOR + "null", aRecorded.getNext().getMiddle());
        // verifyFile reads the file back as a whole; the test passes if it throws nothing.
        CalcEngineRecordedFile.verifyFile(aFile);
    }

    @Test
    void performanceMeasurementWrapsTheChain() throws Exception
    {
        CalcEngineTestConfig.set("calcengine.performance-tests", "true");
        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        // The version text shows that performance measurement is part of the client chain.
        assertTrue(iClient.getVersion().contains("Performance Measurement"));
        String sDoc = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sDoc);
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc, OPS, new StringBuffer()));
    }

    @Test
    void httpIsTheServerSideOnlyOnAServerHost() throws Exception
    {
        CalcEngineTestConfig.set("calcengine.mode", "http", "calcengine.server.1.host", "localhost", "calcengine.server.1.port", "9001");
        // When server 1 is on localhost the factory returns CalcEngineClientLocal; for an address
        // that is not this machine it returns CalcEngineClientBound2ClipBoard.
        assertInstanceOf(CalcEngineClientLocal.class, CalcEngineClientFactory.getFactory().get());

        CalcEngineTestConfig.set("calcengine.mode", "http", "calcengine.server.1.host", "192.0.2.1", "calcengine.server.1.port", "9001");
        assertInstanceOf(CalcEngineClientBound2ClipBoard.class, CalcEngineClientFactory.getFactory().get());
    }
}
