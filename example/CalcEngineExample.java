/*
 * Loads the properties file named by the first argument into a configuration service, binds it
 * into the calc engine context, and then branches on the configured detail mode. In JMS server
 * mode it starts this host's server, waits until standard input ends, and stops the server. In any
 * other mode it gets a client from the factory and creates a source and a target document. It then
 * runs each further argument as an operation on the source, copies a range of the source through a
 * clipboard handle and pastes it into the target. Finally it prints the version, destroys both
 * documents and disposes of the client.
 */
import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertiesConfigurationService;
import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineContext;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.server.CalcEngineJMSServer;
import com.calralia.server.SimpleServiceLookup;

/**
 * Does the document server's part: binds the configuration, then either runs the JMS server of
 * this host or drives one client through documents, operations and the clipboard.
 * Usage: java -cp target/calcengine.jar example/CalcEngineExample.java config.properties [operations JSON ...]
 */
public class CalcEngineExample
{
    public static void main(String[] lArgs) throws Exception
    {
        ConfigurationService aConfig = PropertiesConfigurationService.fromFile(lArgs[0]);
        // Bound before any CalcEngineConfig or factory call below, so those calls run after the
        // loaded properties are in the lookup.
        CalcEngineContext.get().bind2ServiceLookup(SimpleServiceLookup.create().bindService(ConfigurationService.class, aConfig));

        if (CalcEngineConfig.get().getDetailMode() == ECalcEngineMode.E_JMS_SERVER)
        {
            CalcEngineJMSServer aServer = CalcEngineJMSServer.getServer();
            aServer.start();
            System.out.println("JMS server started - it stops when standard input ends.");
            // Blocks the main thread, because read returns -1 only at end of stream; with an empty
            // file redirected to standard input the server stops at once.
            while (System.in.read() != -1)
                ;
            aServer.stop();
            return;
        }

        ICalcEngineClient iClient = CalcEngineClientFactory.getFactory().get();
        String            sSource = CalcEngineHandleGenerator.newHandle();
        String            sTarget = CalcEngineHandleGenerator.newHandle();
        iClient.createDocument(sSource);
        iClient.createDocument(sTarget);

        // Starts at 1 because lArgs[0] is the properties path; with no further arguments no
        // operation runs.
        for (int i = 1; i < lArgs.length; ++i)
        {
            // A fresh buffer for each operation, so each printed result holds only that call's
            // answer.
            StringBuffer sResult = new StringBuffer();
            // An exception from one operation is printed, and the loop goes on with the next
            // argument.
            try
            {
                ECalcEngineError eError = iClient.executeOperation(sSource, lArgs[i], sResult);
                System.out.println("execute : " + eError + " : " + sResult);
            }
            catch (Exception ex)
            {
                System.out.println("execute failed : " + ex.getMessage());
            }
        }

        CalcEngineClipBoardEvent aCopy = new CalcEngineClipBoardEvent();
        aCopy.sUserSession         = "example-session";
        // A new handle names this copy; the paste below passes the same session and handle so that
        // it refers to this copy.
        aCopy.sClipboardHandle     = CalcEngineHandleGenerator.newHandle();
        aCopy.sSourceSelectionJSON = "{\"start\":[0,0],\"end\":[9,9]}";
        // copy fills sCopyOperationsJSON of the event, which is printed after the returned error
        // code.
        System.out.println("copy : " + iClient.copy(sSource, aCopy) + " : " + aCopy.sCopyOperationsJSON);

        CalcEngineClipBoardEvent aPaste = new CalcEngineClipBoardEvent();
        aPaste.sUserSession         = aCopy.sUserSession;
        aPaste.sClipboardHandle     = aCopy.sClipboardHandle;
        aPaste.sTargetSelectionJSON = "{\"start\":[0,0]}";
        System.out.println("paste : " + iClient.paste(sTarget, aPaste) + " : " + aPaste.sPasteOperationsJSON);

        System.out.println("version : " + iClient.getVersion());
        // Both documents are destroyed before dispose releases the client itself.
        iClient.destroyDocument(sSource);
        iClient.destroyDocument(sTarget);
        iClient.dispose();
    }
}
