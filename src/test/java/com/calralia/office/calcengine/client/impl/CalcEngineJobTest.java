/*
 * Checks that deactivating a job kills its worker process when the worker's port hangs up instead
 * of answering the shutdown. A shell script serves as the worker binary: it records its pid,
 * prints the startup line, then sleeps, so activation fails because nothing serves the port. A
 * server socket then accepts and closes every connection on that port, deactivation throws, and
 * the test checks that the recorded process no longer lives.
 */
package com.calralia.office.calcengine.client.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calralia.office.calcengine.client.CalcEngineTestConfig;
import com.calralia.office.tools.jobpool.JobEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalcEngineJobTest
{
    @Test
    void aWorkerThatHangsUpOnTheShutdownIsKilledOnDeactivate(@TempDir Path aDir) throws Exception
    {
        // With no pairs, set only clears the shared properties, so settings left by earlier tests
        // do not reach the job.
        CalcEngineTestConfig.set();
        Path aPid    = aDir.resolve("pid");
        Path aWorker = aDir.resolve("worker.sh");
        // exec lets sleep replace the shell, so the recorded pid stays that of the process the job
        // started.
        Files.writeString(aWorker, "#!/bin/sh\necho $$ > " + aPid + "\necho worker started successfully ...\nexec sleep 600\n");
        aWorker.toFile().setExecutable(true);
        // freePort closes its socket before returning, so nothing listens on the port until the
        // server socket below binds it.
        int nPort = CalcEngineTestConfig.freePort();

        JobEnvironment aEnv = JobEnvironment.EMPTY_ENVIRONMENT();
        aEnv.set(CalcEngineJob.ENV_WORKERBIN, aWorker.toString());
        aEnv.set(CalcEngineJob.ENV_PORT, nPort);
        CalcEngineJob aJob = new CalcEngineJob();
        // the worker starts, but does not serve its port
        assertThrows(Exception.class, () -> aJob.activateImpl(aEnv));
        // The script wrote the pid file before activation failed, so it can be read here.
        long nPid = Long.parseLong(Files.readString(aPid).trim());

        // now its port hangs up on every request
        try (ServerSocket aPort = new ServerSocket(nPort))
        {
            // Every connection is accepted and closed at once; closing the server socket at the
            // end of the try makes accept throw, and the thread returns.
            Thread aHangUp = new Thread(() -> {
                while (true)
                {
                    try (Socket aClient = aPort.accept())
                    {
                    }
                    catch (IOException ex)
                    {
                        return;
                    }
                }
            });
            // As a daemon, the thread cannot keep the JVM alive.
            aHangUp.setDaemon(true);
            aHangUp.start();
            assertThrows(Exception.class, () -> aJob.deactivateImpl(aEnv));
        }
        // ProcessHandle.of is empty once the pid is gone, so both "no such process" and "not
        // alive" pass.
        assertFalse(ProcessHandle.of(nPid).map(ProcessHandle::isAlive).orElse(false));
    }
}
