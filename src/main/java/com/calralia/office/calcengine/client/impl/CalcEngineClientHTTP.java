/*
 * Talks to one remote calc engine worker over REST. Each client call becomes a JSON request under
 * the /calcengine path, and each response becomes an error code or an Exception.
 * describeEnvironment must supply the worker descriptor before any request, because the lazily
 * built logger and web resource read host and port from it. The web resource is built once, on
 * first use, from a Jersey client whose configuration registers the entity reader and writer and
 * the request timeouts, and all later requests reuse it. For worker control, isAlive probes the
 * worker, shutdown asks it to stop and then polls isAlive for about a second, and kill posts a
 * kill request and pauses.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.CalcEngineHttpEntity;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityReader;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityWriter;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;

//=============================================================================
/**
 *  Implements communication with calc engine api using HTTP + JSON.
 */
public class CalcEngineClientHTTP implements ICalcEngineClient
{
	//-------------------------------------------------------------------------
    public enum EAliveState
    {
        E_YES       , // service was contacted and responded correctly
        E_NO        , // service could not be reached or did not respond correctly
        E_DONTKNOW  , // some unhandled exception was caught
    }
    
	//-------------------------------------------------------------------------
	private CalcEngineClientHTTP () throws Exception
	{
	    // prevent external use and force using of our factory methods
	}
    
    //-------------------------------------------------------------------------
    public static synchronized CalcEngineClientHTTP create () throws Exception
    {
        // Nothing is configured here. The instance can send requests only after
        // describeEnvironment has set the descriptor.
        final CalcEngineClientHTTP aInst = new CalcEngineClientHTTP ();
        return aInst;
    }
    
    //-------------------------------------------------------------------------
    public void describeEnvironment (final CalcEngineDescriptor aDesc) throws Exception
    {
        // Only the reference is kept. The logger and web resource are derived from it on first use
        // and then cached, so calling this again after a request has been made does not change the
        // host or port in use.
        m_aDescriptor = aDesc;
    }
    
	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public void createDocument (final String sHandle) throws Exception
	{
	    // A document is created with a GET on /calcengine/<handle>. Any status other than 200 OK
	    // is turned into an Exception carrying the numeric status.
	    final ClientResponse aResponse = mem_Service()
	                                                         .path("/calcengine"  )
	                                                         .path( sHandle       )
	                                                         .get (ClientResponse.class);
		final boolean bOK = (aResponse.getClientResponseStatus() == ClientResponse.Status.OK);
		
		if ( ! bOK)
	        throw new Exception ("Failed with status : "+aResponse.getStatus());
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public void destroyDocument (final String sHandle) throws Exception
	{
		// Validate.isTrue throws IllegalArgumentException for a handle that
		// CalcEngineHandleGenerator rejects, so no request is sent for it.
		Validate.isTrue (CalcEngineHandleGenerator.validateHandle (sHandle), "'"+sHandle+"' is an invalid handle.");
		
		final ClientResponse aResponse = mem_Service()
		                                                     .path("/calcengine"  )
		                                                     .path( sHandle       )
		                                                     .delete (ClientResponse.class);
        final boolean bOK = (aResponse.getClientResponseStatus() == ClientResponse.Status.OK);

        if ( ! bOK)
            throw new Exception ("Failed with status : "+aResponse.getStatus());
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public ECalcEngineError executeOperation (final String   sHandle        ,
	                                          final String   sOperationJSON ,
	                                          final StringBuffer sResultJSON   ) throws Exception
	{
		Validate.isTrue (CalcEngineHandleGenerator.validateHandle (sHandle), "'"+sHandle+"' is an invalid handle.");

		// The operation JSON travels inside a CalcEngineHttpEntity. The CalcEngineHttpEntityWriter
		// registered in mem_ClientConfig turns that entity into the request body.
		final CalcEngineHttpEntity aRequest  = CalcEngineHttpEntity.OK (sOperationJSON);
		final ClientResponse       aResponse = mem_Service()
		                                                             .path("/calcengine"  )
		                                                             .path( sHandle       )
		                                                             .path("execute"      )
		                                                             .entity (aRequest, "application/json;charset=UTF-8")
		                                                             .post  (ClientResponse.class);
        // There are two levels of failure. A non-OK HTTP status throws, while an OK response can
        // still carry an engine error, which is returned instead of thrown.
        final boolean bOK = (aResponse.getClientResponseStatus() == ClientResponse.Status.OK);

        if ( ! bOK)
            throw new Exception ("Failed with status : "+aResponse.getStatus());
        
        final CalcEngineHttpEntity aEntity = aResponse.getEntity(CalcEngineHttpEntity.class);
        final ECalcEngineError     eError  = aEntity.getError();
        if (eError == ECalcEngineError.E_NONE)
        {
            String sJSONResult = aEntity.getJSONPayload();
            // The caller's buffer is replaced, not appended to, and only on success. On an engine
            // error it keeps whatever it held before the call.
            sResultJSON.setLength (0);
            sResultJSON.append    (sJSONResult);
        }
        
        return eError;
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public ECalcEngineError restoreDocument (final String sHandle, final String... lPagedOperationJSONs) throws Exception
	{
		Validate.isTrue (CalcEngineHandleGenerator.validateHandle (sHandle), "'"+sHandle+"' is an invalid handle.");
		
		// Each page is posted in its own request, in array order, to /calcengine/<handle>/restore.
		// The first page whose response carries an engine error stops the loop and that error is
		// returned; pages posted before it are not undone here. For example, three pages where the
		// second fails give two requests and the second page's error. With no pages, nothing is
		// sent and E_NONE is returned.
		for (String sOperationJSON : lPagedOperationJSONs)
		{
	        final CalcEngineHttpEntity aRequest  = CalcEngineHttpEntity.OK (sOperationJSON);
	        final ClientResponse       aResponse = mem_Service()
	                                                                     .path("/calcengine"  )
	                                                                     .path( sHandle       )
	                                                                     .path("restore"      )
	                                                                     .entity (aRequest, "application/json;charset=UTF-8")
	                                                                     .post  (ClientResponse.class);
	        final boolean bOK = (aResponse.getClientResponseStatus() == ClientResponse.Status.OK);

	        if ( ! bOK)
	            throw new Exception ("Failed with status : "+aResponse.getStatus());

	        final CalcEngineHttpEntity aEntity = aResponse.getEntity(CalcEngineHttpEntity.class);
	        final ECalcEngineError     eError  = aEntity.getError();
	        if (eError != ECalcEngineError.E_NONE)
	            return eError;
		}
		
		return ECalcEngineError.E_NONE;
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
    public ECalcEngineError copy (final String                    sHandle ,
                                  final CalcEngineClipBoardEvent  aEvent  ) throws Exception
    {
        Validate.isTrue (CalcEngineHandleGenerator.validateHandle (sHandle), "'"+sHandle+"' is an invalid handle.");

        // The event itself is the request body and no separate JSON payload is sent, hence the
        // null first argument.
        final CalcEngineHttpEntity aRequestEntity  = CalcEngineHttpEntity.OK (null, aEvent);
        final ClientResponse       aResponse       = mem_Service()
                                                                         .path("/calcengine"  )
                                                                         .path( sHandle       )
                                                                         .path("copy"         )
                                                                         .entity (aRequestEntity, "application/json;charset=UTF-8")
                                                                         .post  (ClientResponse.class);
        final boolean bOK = (aResponse.getClientResponseStatus() == ClientResponse.Status.OK);

        if ( ! bOK)
            throw new Exception ("Failed with status : "+aResponse.getStatus());

        final CalcEngineHttpEntity aResponseEntity= aResponse.getEntity (CalcEngineHttpEntity.class);
        final ECalcEngineError     eError         = aResponseEntity.getError();
        
        if (eError == ECalcEngineError.E_NONE)
        {
            final CalcEngineClipBoardEvent aResult = aResponseEntity.getClipboardEvent ();
            // The engine's returned event is handed to takeOver on the caller's own event object.
            // Results therefore reach the caller through aEvent, while the return value carries
            // only the error code. On an engine error aEvent is left as sent.
            aEvent.takeOver (aResult);
        }
        
        return eError;
    }

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
    public ECalcEngineError paste (final String                    sHandle ,
                                   final CalcEngineClipBoardEvent  aEvent  ) throws Exception
    {
        Validate.isTrue (CalcEngineHandleGenerator.validateHandle (sHandle), "'"+sHandle+"' is an invalid handle.");

        // Same request shape as copy, posted to the paste path. The event must already hold the
        // copy operations, which the clipboard-bound wrapper puts in before calling here.
        final CalcEngineHttpEntity aRequestEntity  = CalcEngineHttpEntity.OK (null, aEvent);
        final ClientResponse       aResponse       = mem_Service()
                                                                         .path("/calcengine"  )
                                                                         .path( sHandle       )
                                                                         .path("paste"        )
                                                                         .entity (aRequestEntity, "application/json;charset=UTF-8")
                                                                         .post  (ClientResponse.class);
        final boolean bOK = (aResponse.getClientResponseStatus() == ClientResponse.Status.OK);

        if ( ! bOK)
            throw new Exception ("Failed with status : "+aResponse.getStatus());

        final CalcEngineHttpEntity aResponseEntity= aResponse.getEntity (CalcEngineHttpEntity.class);
        final ECalcEngineError     eError         = aResponseEntity.getError();
        
        if (eError == ECalcEngineError.E_NONE)
        {
            final CalcEngineClipBoardEvent aResult = aResponseEntity.getClipboardEvent ();
            aEvent.takeOver (aResult);
        }
        
        return eError;
    }

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public String getVersion () throws Exception
	{
	    return "";
	}

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
    public void setLogLevel (final ELogLevel eLevel) throws Exception
    {
        // The level is serialized with ELogLevel.toJSON and posted to
        // /calcengine/internal/setloglevel, a worker-wide path that takes no document handle.
        final String sLevelJSON = ELogLevel.toJSON (eLevel);
        
        final CalcEngineHttpEntity aRequestEntity  = CalcEngineHttpEntity.OK (sLevelJSON);
        final ClientResponse       aResponse       = mem_Service()
                                                                         .path("/calcengine"        )
                                                                         .path("internal/setloglevel")
                                                                         .entity (aRequestEntity, "application/json;charset=UTF-8")
                                                                         .post  (ClientResponse.class);
        final boolean bOK = (aResponse.getClientResponseStatus() == ClientResponse.Status.OK);

        if ( ! bOK)
            throw new Exception ("Failed with status : "+aResponse.getStatus());
    }

	//-------------------------------------------------------------------------
	/** ICalcEngineClient */
	public void dispose () throws Exception
	{
	    // nothing to release
	}
	
    //-------------------------------------------------------------------------
    /** Used to check, if service is alive
     * 
     * @return
     *      the check result
     */
    public EAliveState isAlive () throws Exception
    {
        // The shared logger carries worker host and port as context, so every message from the
        // control methods names the worker it concerns.
        final ContextAwareLogHelp aLog = mem_Log ();
        
        try
        {
            LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("check if worker is alive ..."));
            
            final ClientResponse aResponse = mem_Service()
                                                                .path("/calcengine"        )
                                                                .path("internal/isalive"   )
                                                                .post (ClientResponse.class);
            final boolean bOK = (aResponse.getClientResponseStatus() == ClientResponse.Status.OK);
            
            if (bOK)
            {
                LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("... yes : worker is alive"));
                return EAliveState.E_YES;
            }
            
            LOG.error (aLog.forLevel(ELogLevel.E_ERROR).toLog("... no : worker is not alive"));
            return EAliveState.E_NO;
        }
        catch (ClientHandlerException exClient)
        {
            // Jersey wraps transport failures in ClientHandlerException. A ConnectException cause
            // means nothing accepted the connection, which is a definite no, so E_NO is returned
            // without an error log. Any other cause falls through to the warning and E_DONTKNOW.
            final Throwable exCause = exClient.getCause ();
            if (exCause instanceof ConnectException)
                return EAliveState.E_NO;
            
            LOG.error (aLog.forLevel(ELogLevel.E_ERROR).toLog("Client handler exception on isAlive :"), exClient);
        }
        catch (Throwable ex)
        {
            // Catching Throwable keeps failures inside the try from leaving isAlive. They are
            // logged and reported as E_DONTKNOW.
            LOG.error (aLog.forLevel(ELogLevel.E_ERROR).toLog("General exception on isAlive :"), ex);
        }

        LOG.warn (aLog.forLevel(ELogLevel.E_WARNING).toLog("... ??? : dont know if worker is alive - got unknown exception"));
        
        return EAliveState.E_DONTKNOW;
    }

    //-------------------------------------------------------------------------
    /** Used to trigger a shutdown on the opposite service.
     *  Implements some waiting until this shutdown will be exedcuted.
     *  
     * @return
     *      TRUE on success FALSE otherwise
     */
    public boolean shutdown () throws Exception
    {
        final ContextAwareLogHelp aLog = mem_Log ();
        
        try
        {
            LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("trigger shutdown on worker ..."));
            
            final ClientResponse aResponse = mem_Service()
                                                                .path("/calcengine"        )
                                                                .path("internal/shutdown"  )
                                                                .post (ClientResponse.class);
            // A non-OK status returns false at once, without the polling below.
            final ClientResponse.Status aState = aResponse.getClientResponseStatus ();
            final boolean bOK = (aState == ClientResponse.Status.OK);
            if ( ! bOK)
            {
                LOG.error (aLog.forLevel(ELogLevel.E_ERROR).toLog("... shutdown of worker failed. response was ["+aState+"]"));
                return false;
            }
        }
        catch (ClientHandlerException ex)
        {
            final Throwable exCause = ex.getCause ();
            // A timed-out shutdown request counts as failure. A refused connection means no worker
            // is running, which is treated as a completed shutdown and returns true. Any other
            // transport failure is rethrown to the caller.
            if (exCause instanceof SocketTimeoutException)
            {
                LOG.error (aLog.forLevel(ELogLevel.E_ERROR).toLog("... shutdown of worker timed out"));
                return false;
            }

            if (exCause instanceof ConnectException)
            {
                LOG.warn (aLog.forLevel(ELogLevel.E_WARNING).toLog("... shutdown of worker .. didnt found any worker (will be ignored silently)"));
                return true;
            }

            throw ex;
        }
        
        // poll the worker until it is gone or 1 sec is over
        LOG.info  (aLog.forLevel(ELogLevel.E_INFO).toLog("... check if shutdown was successfully"));
        
        // Polling runs until isAlive reports E_NO or more than 1000 ms have passed since nStart,
        // and both E_YES and E_DONTKNOW keep it going. Each round adds a 100 ms pause, so with
        // fast probes checks fall near 0, 100, 200 ms and so on, about a dozen before false is
        // returned. A worker that stops answering at 350 ms is seen gone by the check near 400 ms,
        // the fifth.
        final long nStart    = System.currentTimeMillis ();
        final long nTimeOver = nStart + 1000;
        for (;;)
        {
            final EAliveState eState = isAlive ();
            
            if (eState == EAliveState.E_NO)
            {
                LOG.info  (aLog.forLevel(ELogLevel.E_INFO).toLog("... shutdown was successfully"));
                return true;
            }
            
            final long nNow = System.currentTimeMillis ();
            if (nNow > nTimeOver)
            {
                LOG.error  (aLog.forLevel(ELogLevel.E_ERROR).toLog("... shutdown needs to long ?!"));
                break;
            }
            
            // wait a little time before checking again
            synchronized (this)
            {
                // Object.wait requires holding this object's monitor, hence the synchronized
                // block; without it wait throws IllegalMonitorStateException. Nothing in this
                // class calls notify, so the call acts as a pause.
                wait (100); 
            }
        }
        
        return false;
    }

    //-------------------------------------------------------------------------
    /** Forces this calc engine worker node to kill itself.
     */
    public void kill () throws Exception
    {
        final ContextAwareLogHelp aLog = mem_Log ();
        
        try
        {
            LOG.info  (aLog.forLevel(ELogLevel.E_INFO).toLog("trigger kill on worker ..."));
            
            // The response status is not inspected, so kill reports nothing for a non-OK answer.
            // Only exceptions other than ClientHandlerException reach the caller.
            mem_Service()
                .path("/calcengine"        )
                .path("internal/kill"      )
                .post(ClientResponse.class);
            
            // give the worker some time to terminate
            synchronized (this)
            {
                wait (500); 
            }
        }
        catch (ClientHandlerException exIgnore)
        {
            // the worker may terminate before it answers - ignore
        }
    }

	//-------------------------------------------------------------------------
	private ContextAwareLogHelp mem_Log () throws Exception
	{
		// The logger is built once and reused by all control methods. It reads m_aDescriptor
		// directly, so describeEnvironment must have been called. Its context shows the
		// descriptor's host and port even when mem_Service later falls back to configured values.
		if (m_aLog == null)
		{
            final ContextAwareLogHelp aLog = new ContextAwareLogHelp (LOG);
	        final String  sHost = m_aDescriptor.m_sHost;
	        final int     nPort = m_aDescriptor.m_nPort;
        
			aLog.enterContext (CalcEngineLogContextConst.CONTEXT_WORKER_HOST, sHost);
			aLog.enterContext (CalcEngineLogContextConst.CONTEXT_WORKER_PORT, Integer.toString(nPort));
			m_aLog = aLog;
		}
		return m_aLog;
	}

	//-------------------------------------------------------------------------
	private ClientConfig mem_ClientConfig () throws Exception
	{
		// The config is built once. Connect and read timeouts both take the configured request
		// timeout, which Jersey reads in milliseconds.
		if (m_aClientConfig == null)
		{
		    final CalcEngineConfig    aCEConfig      = CalcEngineConfig.get         ();
		    final int                 nRequestTimeout= aCEConfig      .getRequestTimeout ();
		    final DefaultClientConfig aConfig        = new DefaultClientConfig     ();

		    // register our entity writer/reader providers before the client is created
		    final Set<Class<?>> lClasses = aConfig.getClasses ();
			// These providers let .entity(...) and getEntity(CalcEngineHttpEntity.class) convert
			// request and response bodies. mem_Client passes this same config to Client.create.
			lClasses.add (CalcEngineHttpEntityWriter.class);
			lClasses.add (CalcEngineHttpEntityReader.class);
			
			final Map<String, Object> lProps = aConfig.getProperties ();
			lProps.put (ClientConfig.PROPERTY_CONNECT_TIMEOUT, nRequestTimeout);
			lProps.put (ClientConfig.PROPERTY_READ_TIMEOUT   , nRequestTimeout);
			
			m_aClientConfig = aConfig;
		}
		return m_aClientConfig;
	}
	
	//-------------------------------------------------------------------------
	private Client mem_Client () throws Exception
	{
		if (m_aClient == null)
		{
			// The client is created from the cached config, so its timeouts and providers are
			// fixed from the first request on.
			final Client aClient = Client.create (mem_ClientConfig());
			m_aClient = aClient;
		}
		return m_aClient;
	}
	
	//-------------------------------------------------------------------------
	private WebResource mem_Service () throws Exception
	{
	    if (m_aService == null)
	    {
            final ContextAwareLogHelp aLog    = mem_Log ();
            
            // host and port not set inside the descriptor are taken from CalcEngineConfig
            final CalcEngineConfig    aConfig = CalcEngineConfig.get ();
            
            String sHost = m_aDescriptor.m_sHost;
            int    nPort = m_aDescriptor.m_nPort;
            
            // For example, a descriptor with an empty host and port 8080 keeps 8080 and takes only
            // the host from server 1 of the configuration. A descriptor with port 0 takes both
            // from the configuration when its host is also empty.
            if (StringUtils.isEmpty (sHost))
                sHost = aConfig.getServerHost (1);
            
            if (nPort < 1) // a port below 1 means "not set"
                nPort = aConfig.getServerPort (1);
            
            // If neither source yields a host and a positive port, Validate throws
            // IllegalArgumentException and m_aService stays null, so the next request tries the
            // lookup again.
            Validate.notEmpty (sHost, "No host configured."  );
            Validate.isTrue   (nPort  > 0, "No port configured.");
            
            // Requests use plain http. Every request path above is appended to this base:
            // executeOperation, for instance, adds /calcengine, the handle and execute.
            final String sBaseURI = "http://"+sHost+":"+nPort;
            LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("use calc engine remote at '"+sBaseURI+"' ..."));
            
            final WebResource aService = mem_Client().resource (UriBuilder.fromUri(sBaseURI).build());
            m_aService = aService;
	    }
	    return m_aService;
	}

    //-------------------------------------------------------------------------
    // member
    
    /** used for logging */
    private ContextAwareLogHelp m_aLog = null;

    /** describe the remote */
    private CalcEngineDescriptor m_aDescriptor = null;
    
    /** needed for basic REST access */
    private ClientConfig m_aClientConfig = null;
    
    /** needed for basic REST access */
    private Client m_aClient = null;
    
    /** needed for basic REST access */
    private WebResource m_aService = null;
    
    //-------------------------------------------------------------------------
    // const 

    private final static Log LOG = LogFactory.getJclLog (CalcEngineClientHTTP.class);

	//-------------------------------------------------------------------------
} // public class CalcEngineClientHTTP
