/*
 * Wraps another calc engine client and records how long createDocument, destroyDocument and
 * executeOperation take, in wall-clock milliseconds. Each timing is appended to a comma-separated
 * string for its operation name in a static map. After every timing, the whole map is rewritten as
 * CSV to a file in the system temp directory. The map and the file are static, so all instances in
 * the JVM share and rewrite one file. The other calls are forwarded without timing, except
 * getVersion, which answers by itself.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

/**
 *
 * <pre>C Calc-Engine-Client</pre>
 */
public class CalcEngineClientPerformanceMeasurement implements ICalcEngineClient {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientPerformanceMeasurement.class);

    //-------------------------------------------------------------------------
    private CalcEngineClientPerformanceMeasurement () throws Exception {
        // nothing todo
    }

    //-------------------------------------------------------------------------
    public synchronized static CalcEngineClientPerformanceMeasurement create (ICalcEngineClient iWrapped) throws Exception {
        CalcEngineClientPerformanceMeasurement aClient = new CalcEngineClientPerformanceMeasurement();
        // Every delegating call uses this wrapped client, which is set right after construction;
        // dispose clears it again.
        aClient.m_iWrapped = iWrapped;
        return aClient;
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#createDocument(String)
     */
    @Override
    public void createDocument (String sHandle) throws Exception {
        // The start time is taken before the call so that the finally block can measure the full
        // duration of the wrapped call.
        long nStart = System.currentTimeMillis();
        try
        {
            m_iWrapped.createDocument(sHandle);
        }
        finally
        {
            // Measuring in finally means calls that throw are timed and written too, so the CSV
            // mixes successful and failed calls.
            long nEnd   = System.currentTimeMillis();
            long nTime  = nEnd - nStart;
            MEASURE("create-document", nTime);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#destroyDocument(String)
     */
    @Override
    public void destroyDocument (String sHandle) throws Exception {
        long nStart = System.currentTimeMillis();
        try
        {
            m_iWrapped.destroyDocument(sHandle);
        }
        finally
        {
            long nEnd   = System.currentTimeMillis();
            long nTime  = nEnd - nStart;
            MEASURE("destroy-document", nTime);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#executeOperation(String, String, StringBuffer)
     */
    @Override
    public ECalcEngineError executeOperation (String sHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception {
        long nStart = System.currentTimeMillis();
        try
        {
            // The time is recorded whatever error code comes back, so a call that ends with
            // E_DOCUMENT_LOST is timed like a successful one.
            ECalcEngineError eError = m_iWrapped.executeOperation(sHandle, sOperationJSON, sResultJSON);
            return eError;
        }
        finally
        {
            long nEnd   = System.currentTimeMillis();
            long nTime  = nEnd - nStart;
            MEASURE("execute-operation", nTime);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public ECalcEngineError restoreDocument (String sHandle, String... lPagedOperationJSONs) throws Exception {
        // TODO no measurement yet
        ECalcEngineError eError = m_iWrapped.restoreDocument(sHandle, lPagedOperationJSONs);
        return eError;
    }

    //-------------------------------------------------------------------------
    @Override
    public ECalcEngineError copy (String sSourceDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        // TODO no measurement yet
        ECalcEngineError eError = m_iWrapped.copy (sSourceDocHandle, aEvent);
        return eError;
    }

    //-------------------------------------------------------------------------
    @Override
    public ECalcEngineError paste (String sTargetDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        // TODO no measurement yet
        ECalcEngineError eError = m_iWrapped.paste (sTargetDocHandle, aEvent);
        return eError;
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#getVersion()
     */
    @Override
    public String getVersion () {
        // A fixed string is returned without asking the wrapped client for its version.
        return "Calc Engine Performance Measurement 1.0 :-)";
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#setLogLevel(ELogLevel)
     */
    @Override
    public void setLogLevel (ELogLevel eLevel) throws Exception {
        m_iWrapped.setLogLevel(eLevel);
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#dispose()
     */
    @Override
    public void dispose () throws Exception {
        // The wrapped client is disposed only once, and a second dispose finds null and does
        // nothing.
        if (m_iWrapped != null)
            m_iWrapped.dispose();
        m_iWrapped = null;
    }

    //-------------------------------------------------------------------------
    private static synchronized void MEASURE (String sOp, long nTime) {
        // MEASURE is static and synchronized, so timings from all instances update the shared map
        // and file one at a time.
        try
        {
            Map<String, String> lStamps = mem_Stamps();
            String              sStamp  = lStamps.get(sOp);

            // For example, a first create-document taking 12 ms stores "12", and a second taking 7
            // ms turns it into "12,7".
            if (sStamp == null)
                sStamp  = Long.toString(nTime);
            else
            {
                sStamp += ",";
                sStamp += Long.toString(nTime);
            }

            lStamps.put(sOp, sStamp);

            // The whole file is rewritten on every measurement, so each write grows with the
            // number of stamps recorded so far.
            FileUtils.writeStringToFile(mem_PerformanceFile(), impl_toString(lStamps), "utf-8");
        }
        catch(Throwable ex)
        {
            // Errors while measuring or writing are logged and swallowed, so a timing problem
            // never changes the result or the exception of the wrapped call.
            LOG.error(ex.getMessage(), ex);
        }
    }

    //-------------------------------------------------------------------------
    private static String impl_toString (Map<String, String> lStamps) throws Exception {
        // Each operation name becomes one line made of the name followed by its stamps, for
        // example "create-document,12,7". The keys come from a HashMap, so the line order is not
        // fixed.
        StringBuffer sStamps = new StringBuffer(256);
        Iterator<String> lKeys = lStamps.keySet().iterator();
        while (lKeys.hasNext())
        {
            String sOp    = lKeys.next();
            String sStamp = lStamps.get(sOp);
            sStamps.append(sOp);
            sStamps.append(",");
            sStamps.append(sStamp);
            sStamps.append("\n");
        }

        return sStamps.toString();
    }

    //-------------------------------------------------------------------------
    private static File mem_PerformanceFile () throws Exception {
        if (m_aPerformanceFile == null)
        {
            // The file name includes the configured mode, as ce-performance-<mode>.csv in the temp
            // directory, and it is resolved only once per JVM.
            CalcEngineConfig aConfig = CalcEngineConfig.get();
            String           sMode   = aConfig.getMode().name();

            File   aTempPath = FileUtils.getTempDirectory();
            String sPerfFile = "ce-performance-"+sMode+".csv";
            File   aPerfFile = new File(aTempPath, sPerfFile);

            LOG.info("place CE-Performance-File at '"+aPerfFile.getAbsolutePath()+"' ...");
            m_aPerformanceFile = aPerfFile;
        }

        return m_aPerformanceFile;
    }

    //-------------------------------------------------------------------------
    private static Map<String, String> mem_Stamps () throws Exception {
        // The map is created on first use and only ever accessed from inside the synchronized
        // MEASURE.
        if (m_lStamps == null)
            m_lStamps = new HashMap<String, String>();
        return m_lStamps;
    }

    //-------------------------------------------------------------------------
    private ICalcEngineClient m_iWrapped = null;

    /**
     * The file is static, so every instance writes to the same file once its name has been
     * resolved.
     */
    private static File m_aPerformanceFile = null;

    /**
     * The map maps an operation name to its comma-separated stamps and lives for the whole JVM, so
     * it grows with every measured call.
     */
    private static Map<String, String> m_lStamps = null;
}
