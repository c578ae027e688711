/*
 * Key names for the contexts that the log helper attaches to messages, shared by the job classes
 * of this package. CalcEngineJob tags its messages with the worker port and the job id, and the
 * private constructor keeps the class from being instantiated.
 */
package com.calralia.office.calcengine.client.impl;

public class CalcEngineLogContextConst {
	// processing context
	public static final String  CONTEXT_USER_SESSION        = "user-session";
	public static final String  CONTEXT_DOC_HANDLE          = "doc-handle";
	public static final String  CONTEXT_CLIPBOARD_HANDLE    = "clipboard-handle";
	public static final String  CONTEXT_JOB_ID              = "job-id";

	// worker item !
	public static final String  CONTEXT_WORKER_HOST         = "worker-host";
	public static final String  CONTEXT_WORKER_PORT         = "worker-port";
	public static final String  CONTEXT_WORKER_NETINTERFACE = "worker-interface";

	//=============================================================================

	/** no ctor ! */
	private CalcEngineLogContextConst()
	{
		//no ctor ! use the static constants only!
	}

}
