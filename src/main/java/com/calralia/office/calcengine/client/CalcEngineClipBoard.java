package com.calralia.office.calcengine.client;

import java.util.HashMap;
import java.util.Map;

/**
 * One clipboard per user session, process-wide, holding the copied events by clipboard handle.
 */
public class CalcEngineClipBoard
{
    private CalcEngineClipBoard()
    {
    }

    public static synchronized CalcEngineClipBoard forUser(String sUserSession) throws Exception
    {
        return m_gClipBoards.computeIfAbsent(sUserSession, s -> new CalcEngineClipBoard());
    }

    public synchronized void setData(String sClipboardHandle, CalcEngineClipBoardEvent aEvent) throws Exception
    {
        m_lItems.put(sClipboardHandle, CalcEngineClipboardItem.create(sClipboardHandle, aEvent));
    }

    /**
     * @return null for a clipboard handle that was never copied.
     */
    public synchronized CalcEngineClipBoardEvent getData(String sClipboardHandle) throws Exception
    {
        CalcEngineClipboardItem aItem = m_lItems.get(sClipboardHandle);
        return (aItem == null) ? null : aItem.getData();
    }

    private static final Map<String, CalcEngineClipBoard> m_gClipBoards = new HashMap<>();

    private final Map<String, CalcEngineClipboardItem> m_lItems = new HashMap<>();
}
