/*
 * Exposes a calc engine over JSON HTTP, keyed by a document handle: GET and DELETE on a handle
 * create and destroy a document, and POST sub-paths execute operations, restore, copy and paste.
 * Internal paths set the log level, report liveness, shut down or kill the process. Each document
 * method takes the same path: fetch the shared log helper, log with the handle as context, get the
 * lazily built engine client from mem_Impl, delegate, and wrap the outcome in a
 * CalcEngineHttpEntity. Engine error codes go back as HTTP 200 with an ERROR entity, while any
 * Throwable becomes a 500 through impl_logAndCreateErrorFromException. MODE, WORKER_ID, the
 * auto-restore path and the server port are read only when the client or log helper is first
 * built, so they must be set before the first request.
 */
package com.calralia.office.calcengine.servlets;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineHttpEntity;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.client.impl.CalcEngineClientNative;
import com.calralia.office.calcengine.client.impl.CalcEngineLogContextConst;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

@Path("/")
@Consumes({"application/json;charset=UTF-8"})
@Produces({"application/json;charset=UTF-8"})
public class CalcEngineServlet {

	private static final Log LOG = LogFactory.getJclLog(CalcEngineServlet.class);

    // Fallback mode for MODE, which starts out with this value.
    public static final ECalcEngineMode DEFAULT_MODE = ECalcEngineMode.E_NATIVE;

    // Public and mutable, but read only inside mem_Impl when the client is first created; changing
    // it afterwards does not affect the client this instance already holds.
    public static ECalcEngineMode MODE = DEFAULT_MODE;

	// When null or empty, mem_Impl skips both the worker id and the auto-restore setup on the
	// native client.
	public static String WORKER_ID = null;

	//=========================================================================

	public CalcEngineServlet() {
		super();
    }

    //-------------------------------------------------------------------------

    @GET
    @Path("{handle}")
    public Response createDocument(@PathParam ("handle") String sHandle) throws Exception {
    	try {
    	    final ContextAwareLogHelp aLog = mem_Log();
    	    // The handle is pushed into the shared log helper's context so that the message
    	    // carries the document it concerns.
    	    LOG.info(aLog.enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sHandle)
    	            .forLevel(ELogLevel.E_INFO)
    	            .toLog("create document"));

    	    final ICalcEngineClient  iImpl   = mem_Impl();
    	          // createDocument returns nothing here, so failures can only surface as
    	          // exceptions, which the catch turns into a 500.
    	          iImpl.createDocument(sHandle);
    	          CalcEngineHttpEntity aResponse = CalcEngineHttpEntity.OK(null, null);
    	          return Response.ok(aResponse).build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @DELETE
    @Path("{handle}")
    public Response destroyDocument(@PathParam ("handle") String sHandle) throws Exception {
    	try {
    	    final ContextAwareLogHelp aLog = mem_Log();
    	    LOG.info(aLog.enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sHandle)
    	            .forLevel(ELogLevel.E_INFO)
    	            .toLog("destroy document"));

    	    final ICalcEngineClient  iImpl   = mem_Impl();
    	          // Like createDocument, success is assumed unless the client throws.
    	          iImpl.destroyDocument(sHandle);
    	          CalcEngineHttpEntity aResponse = CalcEngineHttpEntity.OK(null, null);
    	          return Response.ok(aResponse).build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @POST
    @Path("{handle}/execute")
    public Response executeOperation(@PathParam ("handle") String              sHandle,
    					             CalcEngineHttpEntity aEntity) throws Exception {
    	try {
    	    final ContextAwareLogHelp aLog = mem_Log();
    	    LOG.info(aLog.enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sHandle)
    	            .forLevel(ELogLevel.E_INFO)
    	            .toLog("execute operation"));

    	    final ICalcEngineClient  iImpl   = mem_Impl();
    	    final String               sOpJSON = aEntity.getJSONPayload();

    	          // Out parameter: the client writes the operation result into this buffer, and
    	          // 256 is only the starting capacity.
    	          StringBuffer        sResult = new StringBuffer(256);
    	          ECalcEngineError    eError  = iImpl.executeOperation(sHandle, sOpJSON, sResult);
    	          CalcEngineHttpEntity aResponse = null;
    	    // An engine error still yields HTTP 200; callers must inspect the entity to see ERROR
    	    // versus OK, because only thrown exceptions produce a 500.
    	    if (eError == ECalcEngineError.E_NONE)
    	    {
    	        String sOpResult = sResult.toString();
    	          // The result text is returned as the entity's JSON payload, with no clipboard
    	          // event attached.
    	          aResponse = CalcEngineHttpEntity.OK(sOpResult, null);
    	    }
    	    else
    	          aResponse = CalcEngineHttpEntity.ERROR(eError);
    	          return Response.ok(aResponse).build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @POST
    @Path("{handle}/restore")
    public Response restoreDocument(@PathParam ("handle") String              sHandle,
            					    CalcEngineHttpEntity aEntity) throws Exception {
    	try {
    	    final ContextAwareLogHelp aLog = mem_Log();
    	    LOG.info(aLog.enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sHandle)
    	            .forLevel(ELogLevel.E_INFO)
    	            .toLog("restore document"));

    	    final ICalcEngineClient  iImpl       = mem_Impl();
    	    final String               sOpJSON     = aEntity.getJSONPayload();
    	          // The request payload is passed to the client unchanged as the JSON to restore
    	          // from.
    	          ECalcEngineError   eError      = iImpl.restoreDocument(sHandle, sOpJSON);
    	          CalcEngineHttpEntity   aResponse = null;
    	    if (eError == ECalcEngineError.E_NONE)
    	          aResponse = CalcEngineHttpEntity.OK(null, null);
    	    else
    	          aResponse = CalcEngineHttpEntity.ERROR(eError);
    	          return Response.ok(aResponse).build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @POST
    @Path("{handle}/copy")
    public Response copy(@PathParam ("handle") String sHandle,
    					 CalcEngineHttpEntity           aEntity) throws Exception {
    	try {
    	    final ContextAwareLogHelp aLog = mem_Log();
    	    LOG.info(aLog.enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sHandle)
    	            .forLevel(ELogLevel.E_INFO)
    	            .toLog("copy"));

    	    final ICalcEngineClient     iImpl   = mem_Impl();
    	    // The same event object is passed to the client and then placed in the OK response, so
    	    // whatever the client filled into it is what the caller receives.
    	    final CalcEngineClipBoardEvent aEvent  = aEntity.getClipboardEvent();
    	          ECalcEngineError      eError  = iImpl.copy(sHandle, aEvent);
    	          CalcEngineHttpEntity      aResponse = null;
    	    if (eError == ECalcEngineError.E_NONE)
    	          aResponse = CalcEngineHttpEntity.OK(null, aEvent);
    	    else
    	          aResponse = CalcEngineHttpEntity.ERROR(eError);
    	          return Response.ok(aResponse).build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @POST
    @Path("{handle}/paste")
    public Response paste(@PathParam ("handle") String              sHandle,
    					  CalcEngineHttpEntity aEntity) throws Exception {
    	try {
    	    final ContextAwareLogHelp aLog = mem_Log();
    	    LOG.info(aLog.enterContext(CalcEngineLogContextConst.CONTEXT_DOC_HANDLE, sHandle)
    	            .forLevel(ELogLevel.E_INFO)
    	            .toLog("paste"));

    	    final ICalcEngineClient     iImpl   = mem_Impl();
    	    // As in copy, the event goes back to the caller after the client has processed it.
    	    final CalcEngineClipBoardEvent aEvent  = aEntity.getClipboardEvent();
    	          ECalcEngineError      eError  = iImpl.paste(sHandle, aEvent);
    	          CalcEngineHttpEntity      aResponse = null;
    	    if (eError == ECalcEngineError.E_NONE)
    	          aResponse = CalcEngineHttpEntity.OK(null, aEvent);
    	    else
    	          aResponse = CalcEngineHttpEntity.ERROR(eError);
    	          return Response.ok(aResponse).build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @POST
    @Path("internal/setloglevel")
    public Response setLogLevel(CalcEngineHttpEntity aEntity) throws Exception {
    	try {
    	    // Fetching the client here can trigger its first creation, so this call also fixes
    	    // MODE, WORKER_ID and the auto-restore path for this instance.
    	    final ICalcEngineClient  iImpl     = mem_Impl();
    	    final String               sLogLevel = aEntity.getJSONPayload();
    	    // With a null default, any level text that fromJSON cannot map yields null and takes
    	    // the 400 branch below.
    	    final ELogLevel            eLogLevel = ELogLevel.fromJSON(sLogLevel, /*Default*/null);
    	    if (eLogLevel == null)
    	          return Response.status(Response.Status.BAD_REQUEST).build();

    	    iImpl.setLogLevel(eLogLevel);
    	    return Response.ok().build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @POST
    @Path("internal/isalive")
    public Response isAlive() throws Exception {
    	final ContextAwareLogHelp aLog = mem_Log();
    	try	{
    	    LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG)
    	            .toLog("got is-alive request ..."));
    	    // Locks the servlet instance, the same monitor shutdown uses to set the flag, so the
    	    // read sees the flag once shutdown has set it.
    	    synchronized (this)
    	    {
    	        if (m_bInShutdown)
    	        {
    	            LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG)
    	                    .toLog("... is 'not alive' - is in shutdown mode already !"));
    	              // Reports 503 from the moment shutdown is accepted, even though the process
    	              // keeps running for about 250 ms more.
    	              return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
    	        }
    	    }
    	    LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG)
    	            .toLog("... is alive"));
    	      return Response.ok().build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @POST
    @Path("internal/shutdown")
    public Response shutdown() throws Exception {
    	final ContextAwareLogHelp aLog = mem_Log();
    	try {
    	    LOG.info(aLog.forLevel(ELogLevel.E_INFO)
    	            .toLog("got shutdown request ..."));
    	    // Checking and setting the flag under one lock means only the first shutdown request
    	    // starts the exit thread; later ones return 200 without doing anything.
    	    synchronized (this)
    	    {
    	        if (m_bInShutdown)
    	        {
    	            LOG.warn(aLog.forLevel(ELogLevel.E_WARNING)
    	                    .toLog("... already in shutdown. New shutdown request will be ignored silently."));
    	              return Response.ok().build();
    	        }
    	        m_bInShutdown = true;
    	    }

    	    LOG.info(aLog.forLevel(ELogLevel.E_INFO)
    	            .toLog("... start shutdown asynchronous"));

    	    // Exiting on a separate thread lets this request return its 200 before the JVM stops.
    	    new Thread() {

    	        @Override
				public void run() {
    	            try	{
    	            	// Delay in milliseconds before exiting, 500/2 = 250, which matches the
    	            	// logged text.
    	            	final int TIME = (500/ 2);
    	                LOG.info(aLog.forLevel(ELogLevel.E_INFO)
                                .toLog("... shutdown in 250 ms"));
    	                // Here 'this' is the anonymous Thread, not the servlet, because wait needs
    	                // its own object's monitor; holding it blocks neither isAlive nor
    	                // shutdown.
    	                synchronized(this) {
    	                	wait(TIME);
    	                }
    	                LOG.info(aLog.forLevel(ELogLevel.E_INFO)
                                .toLog("... shutdown finished (exit now) !"));
    	                // Exits with status 0 once the delay has passed.
    	                System.exit(0);
    	            } catch (Throwable ex) {
    	            	// ignore
    	            }
    	        }
    	    }.start();

    	    return Response.ok().build();
    	} catch (Throwable ex) {
            return impl_logAndCreateErrorFromException(ex);
    	}
    }

    //-------------------------------------------------------------------------

    @POST
    @Path("internal/kill")
    public void kill() throws Exception {
    	// Ends the JVM at once, without building a response or setting the shutdown flag, so the
    	// caller may get no reply at all.
    	System.exit(666);
    }

    //-------------------------------------------------------------------------

    public synchronized void setServerPort(int nPort) throws Exception {
    	// Only the log helper created on the first mem_Log call reads this value; setting it later
    	// does not change that helper's port context.
    	m_nServerPort = nPort;
    }

	//-------------------------------------------------------------------------

    public synchronized void setAutoRestorePath(String sPath) throws Exception {
    	// Used only when mem_Impl first creates the client, and only when WORKER_ID is non-empty
    	// and the client is the native implementation.
    	m_sAutoRestorePath = sPath;
    }

    //-------------------------------------------------------------------------
    // internals
    //-------------------------------------------------------------------------

    private Response impl_logAndCreateErrorFromException(Throwable ex) throws Exception {
        // Logs the message together with the stack trace before the throwable is turned into an
        // error entity.
        LOG.error(ex.getMessage(), ex);
		final CalcEngineHttpEntity aError = CalcEngineHttpEntity.ERROR(ex);
		// Unlike engine error codes, thrown failures are reported with HTTP 500.
		return Response.serverError().entity(aError).build();
    }

    //-------------------------------------------------------------------------

    private synchronized ICalcEngineClient mem_Impl() throws Exception {
	    // Synchronized lazy creation, so concurrent first requests share one client instance per
	    // servlet object.
	    if (m_iImpl == null) {
	    	final CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
	    	aDesc.m_eMode = MODE;
	    	m_iImpl = CalcEngineClientFactory.getDirect(aDesc);
	    	// Worker id and auto-restore apply only to the native client; other implementations
	    	// returned by the factory skip this setup.
	    	if (!StringUtils.isEmpty(WORKER_ID) && m_iImpl instanceof CalcEngineClientNative) {
	    		final CalcEngineClientNative aImpl = (CalcEngineClientNative)m_iImpl;
	    		aImpl.setWorkerId(WORKER_ID);
	    		// Auto-restore is switched on only when a path was set before this first creation.
	    		if (!StringUtils.isEmpty(m_sAutoRestorePath))
	    			aImpl.enableAutoRestore(m_sAutoRestorePath);
	    	}
	    }
	    return m_iImpl;
    }

    //-------------------------------------------------------------------------

    private synchronized ContextAwareLogHelp mem_Log() throws Exception {
        // Built once, and the worker port context is added only at creation, with the port value
        // held at that moment (0 if setServerPort was not called yet).
        if (m_aLog == null) {
            m_aLog = new ContextAwareLogHelp(LOG);
            m_aLog.enterContext(CalcEngineLogContextConst.CONTEXT_WORKER_PORT, Integer.toString(m_nServerPort));
        }
        return m_aLog;
    }

    //-------------------------------------------------------------------------
    // members
    //-------------------------------------------------------------------------

    private ICalcEngineClient  m_iImpl          = null;

    @Context private ServletContext  m_aContext       = null;

    // Defaults to 0 until setServerPort runs.
    private int                m_nServerPort    = 0;

    // Set once by shutdown and never reset; both shutdown and isAlive read it while holding the
    // servlet's lock.
    private boolean            m_bInShutdown    = false;

    private ContextAwareLogHelp m_aLog           = null;

    private String             m_sAutoRestorePath = null;
}
