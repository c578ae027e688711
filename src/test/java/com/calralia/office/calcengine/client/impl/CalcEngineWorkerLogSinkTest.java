/*
 * Checks that the sink receiving worker output logs a stack trace that comes last before close.
 * Standard error is redirected to a buffer for the sink's lifetime and restored in finally, then
 * the buffer is searched for the exception line.
 */
package com.calralia.office.calcengine.client.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.office.tools.logging.ELogLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CalcEngineWorkerLogSinkTest
{
    @Test
    void aStackTraceAtTheEndOfTheOutputIsLoggedOnClose() throws Exception
    {
        ByteArrayOutputStream aLog = new ByteArrayOutputStream();
        PrintStream           aErr = System.err;
        System.setErr(new PrintStream(aLog, true));
        try
        {
            CalcEngineWorkerLogSink aSink = CalcEngineWorkerLogSink.create(ELogLevel.E_INFO);
            // Nothing is written after the trace, so the test relies on close to emit it.
            aSink.write("java.lang.IllegalStateException: worker lost\n\tat a.B.c(B.java:1)\n".getBytes(StandardCharsets.UTF_8));
            aSink.close();
        }
        finally
        {
            System.setErr(aErr);
        }
        assertTrue(aLog.toString().contains("IllegalStateException: worker lost"));
    }
}
