/*
 * Pairs a clipboard event with the string handle it is stored under; create sets both at once, and
 * the getters and setters read or replace either one independently.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;

import java.io.Serializable;

public class CalcEngineClipboardItem implements Serializable {

	private static final long serialVersionUID = 1L;
    
    /**
     * Assigns both fields directly with no checks, so a null handle or null event is stored as
     * given.
     */
    public static CalcEngineClipboardItem create(String sHandle, CalcEngineClipBoardEvent aData) throws Exception
    {
    	CalcEngineClipboardItem aItem = new CalcEngineClipboardItem();
    	aItem.m_sHandle = sHandle;
    	aItem.m_aData = aData;
    	return aItem;
    }
    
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
    
    /**
     * Both stay null on an item built with new until a setter assigns them.
     */
    private String m_sHandle = null;
    private CalcEngineClipBoardEvent m_aData = null;
}
