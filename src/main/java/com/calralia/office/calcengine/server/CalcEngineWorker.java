/*
 * Reads the options into a port, an interface and a restore path, and sets the servlet's static
 * mode and worker id. It then builds one servlet instance and registers it as a Jersey singleton
 * next to the entity reader and writer. A Jetty server with one connector on interface:port hosts
 * that container, and main blocks on join until the server stops.
 */
package com.calralia.office.calcengine.server;

import com.calralia.office.calcengine.client.CalcEngineHttpEntityReader;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityWriter;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.servlets.CalcEngineServlet;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The calc engine worker, as CalcEngineJob starts it:
 * -p port -i interface [-arp auto restore path] [-m max mem KB] [-s].
 * It serves one CalcEngineServlet under /calcengine/* on interface:port.
 */
public class CalcEngineWorker
{
    public static void main(String[] lArgs) throws Exception
    {
        // Port 0 stays when -p is missing; Jetty then binds a free port, while the printed address
        // and the worker id both show 0.
        int    nPort        = 0;
        String sInterface   = "localhost";
        String sRestorePath = null;
        for (int i = 0; i < lArgs.length; ++i)
        {
            // An option that takes a value advances i past that value, so a value-taking option
            // given last throws ArrayIndexOutOfBoundsException. Unknown arguments are skipped, and
            // the value of -m is read past but not used.
            if (lArgs[i].equals("-p"))
                nPort = Integer.parseInt(lArgs[++i]);
            else if (lArgs[i].equals("-i"))
                sInterface = lArgs[++i];
            else if (lArgs[i].equals("-arp"))
                sRestorePath = lArgs[++i];
            else if (lArgs[i].equals("-m"))
                ++i; // the stand-in engine has no memory bound
            else if (lArgs[i].equals("-s"))
                CalcEngineServlet.MODE = ECalcEngineMode.E_SIMULATOR;
        }

        // stable per port, so a restarted worker finds its cache
        CalcEngineServlet.WORKER_ID = "worker-" + nPort;
        // One instance serves every request, because it is added below as a singleton rather than
        // as a class.
        CalcEngineServlet aServlet = new CalcEngineServlet();
        aServlet.setServerPort(nPort);
        aServlet.setAutoRestorePath(sRestorePath);

        // The reader and writer let Jersey convert CalcEngineHttpEntity bodies from and to JSON
        // for the servlet's resource methods.
        DefaultResourceConfig aConfig = new DefaultResourceConfig(CalcEngineHttpEntityReader.class, CalcEngineHttpEntityWriter.class);
        aConfig.getSingletons().add(aServlet);
        // Turns off the WADL description that Jersey would otherwise generate.
        aConfig.getFeatures().put(DefaultResourceConfig.FEATURE_DISABLE_WADL, true);

        Server          aServer    = new Server();
        ServerConnector aConnector = new ServerConnector(aServer);
        aConnector.setHost(sInterface);
        aConnector.setPort(nPort);
        aServer.addConnector(aConnector);

        ServletContextHandler aContext = new ServletContextHandler();
        // Every path under /calcengine/ goes to the Jersey container.
        aContext.addServlet(new ServletHolder(new ServletContainer(aConfig)), "/calcengine/*");
        aServer.setHandler(aContext);
        aServer.start();

        System.out.println("worker started successfully ... [" + sInterface + ":" + nPort + "]");
        // join blocks the main thread until the server stops, which keeps the JVM running.
        aServer.join();
    }
}
