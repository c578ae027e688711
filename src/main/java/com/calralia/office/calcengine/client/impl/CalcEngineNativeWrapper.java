/*
 * Thin wrapper over the static calls of JCalcDocumentWrapper, adding trace logging and parsing of
 * the handle list. Every method is synchronized on the instance, so calls through one wrapper run
 * one at a time, while separate instances are not serialized against each other.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.JCalcDocumentWrapper;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * {@link CalcEngineNativeWrapper}
 */
public class CalcEngineNativeWrapper
{
    // static ----------------------------------------------------------
    
    private static final Log LOG = LogFactory.getJclLog(CalcEngineNativeWrapper.class);
    
    // c'tor/d'tor -----------------------------------------------------
    
    public CalcEngineNativeWrapper() throws Exception {
        super();
    }
    
    public synchronized boolean createDocument(String sHandle) throws Exception
    {
    	LOG.trace("["+this+"] create document ...");
        return JCalcDocumentWrapper.createDocument(sHandle);
    }
    
    public synchronized boolean destroyDocument(String sHandle) throws Exception
    {
    	LOG.trace("["+this+"] destroy document ...");
        return JCalcDocumentWrapper.destroyDocument(sHandle);
    }
    
    public synchronized String executeOperation(String sHandle, String sOperation) throws Exception
    {
    	LOG.trace("["+this+"] execute operation ...");
        String sNativeResult = JCalcDocumentWrapper.executeOperation(sHandle, sOperation);
        return sNativeResult;
    }
    
    public synchronized List<String> getHandleList() throws Exception
    {
        // A new list is created on each call, so callers may change the returned list.
        final String        LIST_SEPERATOR = ",";
        final List<String>  EMPTY_LIST     = new ArrayList<String>();
        
        // The native side returns all handles as one comma-separated string; null or empty gives
        // an empty list.
        String sHandleList = JCalcDocumentWrapper.getAllHandles();
        if (StringUtils.isEmpty(sHandleList))
            return EMPTY_LIST;
        
        List<String> lHandles = new ArrayList<>();
        // Empty tokens are kept by the split and dropped below, so for example "a,,b," becomes [a,
        // b].
        String[] lParsedHandles = StringUtils.splitByWholeSeparatorPreserveAllTokens(sHandleList, LIST_SEPERATOR);
        if (lParsedHandles==null)
            return EMPTY_LIST;
        
        for (String sParsedHandle : lParsedHandles)
        {
            if (!StringUtils.isEmpty(sParsedHandle))
                lHandles.add(sParsedHandle);
        }
        
        return lHandles;
    }
    
    public synchronized String getHandleNames() throws Exception
    {
        // Returns the same raw comma-separated string that getHandleList parses, without splitting
        // it.
        return JCalcDocumentWrapper.getAllHandles();
    }
    
    public synchronized String getVersion() throws Exception
    {            
    	String sVersion = JCalcDocumentWrapper.getVersion();
        return sVersion;
    }
    
    public synchronized void setLogLevel(ELogLevel eLevel) throws Exception
    {
        // The enum is turned into the integer form that the native setLogLevel takes.
        int nLevel = ELogLevel.toInt(eLevel);
      	JCalcDocumentWrapper.setLogLevel(nLevel);
    }
    
}
