/*
 * Serializable value object that pairs a handle string with a clipboard event. It is filled by
 * create or by the setters.
 */
package com.calralia.office.calcengine.client;

import java.io.Serializable;

public class CalcEngineClipboardItem implements Serializable
{
    /**
     * Stores both arguments as given, without null checks.
     */
    public static CalcEngineClipboardItem create(String sHandle, CalcEngineClipBoardEvent aData) throws Exception
    {
        CalcEngineClipboardItem aItem = new CalcEngineClipboardItem();
        aItem.m_sHandle = sHandle;
        aItem.m_aData   = aData;
        return aItem;
    }

    // I N T E R F A C E =============================================================================

    public String getHandle() throws Exception
    {
        return m_sHandle;
    }

    public void setHandle(String sHandle) throws Exception
    {
        m_sHandle = sHandle;
    }

    public void setData(CalcEngineClipBoardEvent aData) throws Exception
    {
        m_aData = aData;
    }

    public CalcEngineClipBoardEvent getData() throws Exception
    {
        return m_aData;
    }

    // C A C H E =====================================================================================

    private static final long serialVersionUID = 1L;

    /**
     * Both fields stay null until create or a setter assigns them. Serialization writes m_aData as
     * well, so an event object that is not serializable makes writing fail with
     * NotSerializableException.
     */
    private String                    m_sHandle = null;
    private CalcEngineClipBoardEvent    m_aData   = null;

    // ===============================================================================================
}
