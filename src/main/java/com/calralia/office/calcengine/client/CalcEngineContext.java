/*
 * Holds one process-wide ServiceLookup in a lazily created singleton; bind2ServiceLookup stores it
 * and accessServiceLookup returns it, both synchronized on the instance.
 */
package com.calralia.office.calcengine.client;

import com.calralia.server.ServiceLookup;

/**
 * Through ServiceLookup the CalcEngineContext offers access to all Services in OX.<br>
 *
 */
public class CalcEngineContext {

	private CalcEngineContext() {
		;
	}

	public static synchronized CalcEngineContext get() throws Exception {
		if (m_gContext == null) {
			m_gContext = new CalcEngineContext();
		}
		return m_gContext;
	}

	/**
	 * Must run before CalcEngineConfig first needs its configuration service, because a config
	 * that has already cached the service never sees a later rebind.
	 */
	public synchronized void bind2ServiceLookup(ServiceLookup aLookup) throws Exception {
		m_aServiceLookup = aLookup;
	}

	public synchronized ServiceLookup accessServiceLookup() throws Exception {
		return m_aServiceLookup;
	}


// members

	private static CalcEngineContext m_gContext = null;
	private ServiceLookup m_aServiceLookup = null;

}
