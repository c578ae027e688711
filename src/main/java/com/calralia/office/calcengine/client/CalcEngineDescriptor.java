package com.calralia.office.calcengine.client;

/**
 * CalcEngineDescriptor summarizes the configuration, that app suite has
 * selected for the given document session. <br>
 *
 */
public class CalcEngineDescriptor {

	public ECalcEngineMode m_eMode = null;
	public int m_nServerConfigBinding = CalcEngineConfig.INVALID_SERVER_NUMBER;
	public String m_sHost = null;
	public int m_nPort = 0;

}
