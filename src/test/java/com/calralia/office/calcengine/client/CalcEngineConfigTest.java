/*
 * Puts configuration properties into a file or passes them as key/value pairs, then reads them
 * back through CalcEngineConfig. The tests check how the mode, the numbered server entries and
 * this host's own server number combine into the detail mode. They also check how a placeholder in
 * a path is resolved, and which defaults and exceptions come from missing or malformed values.
 */
package com.calralia.office.calcengine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalcEngineConfigTest
{
    @Test
    void readsTheModeAndTheServersOfAPropertiesFile(@TempDir Path aDir) throws Exception
    {
        // Servers 1 and 2 are complete, server 3 is missing and server 4 has no port; the expected
        // count below is 2, so server 4 is not counted.
        Path aFile = aDir.resolve("calcengine.properties");
        // 192.0.2.1 is a documentation address: it resolves, but to no interface of this machine
        Files.writeString(aFile, "calcengine.mode=http\n"
                               + "calcengine.server.1.host=192.0.2.1\ncalcengine.server.1.port=9001\n"
                               + "calcengine.server.2.host=localhost\ncalcengine.server.2.port=9002\n"
                               + "calcengine.server.4.host=localhost\n"
                               + "calcengine.restore-documents.path=${sys:java.io.tmpdir}/restore\n");
        try (Reader aReader = Files.newBufferedReader(aFile))
        {
            // set() with no pairs gives a configuration that load then fills from the file.
            CalcEngineTestConfig.set().load(aReader);
        }

        CalcEngineConfig aConfig = CalcEngineConfig.get();
        assertEquals(ECalcEngineMode.E_HTTP, aConfig.getMode());
        assertEquals(2, aConfig.getServerCount());
        // Server 2 is on localhost, so this host is server 2 and http mode becomes E_HTTP_SERVER.
        assertEquals(2, aConfig.getServerNumberForTHISHost());
        assertEquals(ECalcEngineMode.E_HTTP_SERVER, aConfig.getDetailMode());
        // ${sys:java.io.tmpdir} is replaced by that system property, giving tmpdir/restore; both
        // sides go through File so that the separators compare equal.
        assertEquals(new File(FileUtils.getTempDirectoryPath(), "restore").getPath(), new File(aConfig.getRestoreDocumentsPath()).getPath());
    }

    @Test
    void aHostThatIsNotThisMachineMakesAClient() throws Exception
    {
        CalcEngineTestConfig.set("calcengine.mode", "jms", "calcengine.server.1.host", "192.0.2.1", "calcengine.server.1.port", "9001");
        // With the only server elsewhere, no server number fits this host, and jms mode becomes
        // the client detail mode.
        assertEquals(CalcEngineConfig.INVALID_SERVER_NUMBER, CalcEngineConfig.get().getServerNumberForTHISHost());
        assertEquals(ECalcEngineMode.E_JMS_CLIENT, CalcEngineConfig.get().getDetailMode());
    }

    @Test
    void defaultsAndInvalidValues() throws Exception
    {
        // An unknown mode falls back to E_INLINE and a negative timeout is rejected when it is
        // read. A non-numeric memory limit falls back to 2048 MB, which is 2048 * 1024 = 2097152
        // KB.
        CalcEngineTestConfig.set("calcengine.mode", "no-such-mode", "calcengine.request.timeout", "-1", "calcengine.worker.memory.max-mb", "x");
        CalcEngineConfig aConfig = CalcEngineConfig.get();
        assertEquals(ECalcEngineMode.E_INLINE, aConfig.getMode());
        assertThrows(IllegalArgumentException.class, aConfig::getRequestTimeout);
        assertEquals(2048L * 1024L, aConfig.getWorkerMaxMemInKB());
        // No port range is set here, and reading its minimum throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, aConfig::getWorkerPortRangeMin);
        assertFalse(aConfig.isRecordingOn());
    }
}
