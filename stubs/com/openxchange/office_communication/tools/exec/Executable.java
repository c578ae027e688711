// Replacement for the process runner outside this project, on ProcessBuilder: pumps the process
// output into the forward streams, closed when the output ends, and hands every line to the watchers.
package com.openxchange.office_communication.tools.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class Executable
{
    public void setExecutable(String sExecutable)
    {
        m_lCommand.add(0, sExecutable);
    }

    public void addArgument(String sArgument)
    {
        m_lCommand.add(sArgument);
    }

    public void setWorkingPath(String sPath)
    {
        m_sWorkingPath = sPath;
    }

    public void setForward4StdOut(OutputStream aStream)
    {
        m_aStdOut = aStream;
    }

    public void setForward4StdErr(OutputStream aStream)
    {
        m_aStdErr = aStream;
    }

    public void registerWatcher(SimpleExecutableWatcher aWatcher)
    {
        m_lWatchers.add(aWatcher);
    }

    /**
     * Starts the process and counts aFinished down when it ends.
     */
    public synchronized void runAsync(CountDownLatch aFinished) throws Exception
    {
        ProcessBuilder aBuilder = new ProcessBuilder(m_lCommand);
        if (m_sWorkingPath != null)
            aBuilder.directory(new File(m_sWorkingPath));
        m_aProcess = aBuilder.start();

        Thread aOut = impl_pump(m_aProcess.getInputStream(), m_aStdOut);
        Thread aErr = impl_pump(m_aProcess.getErrorStream(), m_aStdErr);
        Process aProcess = m_aProcess;
        impl_start(() -> {
            try
            {
                aProcess.waitFor();
                aOut.join();
                aErr.join();
            }
            catch (InterruptedException ex)
            {
                // count down all the same
            }
            aFinished.countDown();
        });
    }

    public synchronized boolean isAlive()
    {
        return m_aProcess != null && m_aProcess.isAlive();
    }

    public synchronized void kill() throws Exception
    {
        if (m_aProcess != null)
            m_aProcess.destroyForcibly().waitFor();
    }

    private Thread impl_pump(InputStream aIn, OutputStream aForward)
    {
        return impl_start(() -> {
            try (BufferedReader aReader = new BufferedReader(new InputStreamReader(aIn, StandardCharsets.UTF_8)))
            {
                String sLine;
                while ((sLine = aReader.readLine()) != null)
                {
                    if (aForward != null)
                        aForward.write((sLine + "\n").getBytes(StandardCharsets.UTF_8));
                    for (SimpleExecutableWatcher aWatcher : m_lWatchers)
                        aWatcher.watch(sLine);
                }
                if (aForward != null)
                    aForward.close();
            }
            catch (Exception ex)
            {
                // the process has gone
            }
        });
    }

    private static Thread impl_start(Runnable aRun)
    {
        Thread aThread = new Thread(aRun, "executable");
        aThread.setDaemon(true);
        aThread.start();
        return aThread;
    }

    private final List<String>                  m_lCommand     = new ArrayList<>();
    private final List<SimpleExecutableWatcher> m_lWatchers    = new CopyOnWriteArrayList<>();
    private String                              m_sWorkingPath = null;
    private OutputStream                        m_aStdOut      = null;
    private OutputStream                        m_aStdErr      = null;
    private Process                             m_aProcess     = null;
}
