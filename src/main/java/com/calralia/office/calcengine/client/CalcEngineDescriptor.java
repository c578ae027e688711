package com.calralia.office.calcengine.client;

/**
 * CalcEngineDescriptor summarizes the configuration, that app suite has
 * selected for the given document session. <br>
 *
 */
public class CalcEngineDescriptor {

	public ECalcEngineMode m_eMode = null;
	/**
	 * The default 0 equals CalcEngineConfig.INVALID_SERVER_NUMBER.
	 */
	public int m_nServerConfigBinding = 0;
	public String m_sHost = null;
	public int m_nPort = 0;

}
