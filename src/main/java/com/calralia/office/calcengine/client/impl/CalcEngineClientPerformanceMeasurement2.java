/*
 * Wraps another calc engine client and forwards every call to it. Only executeOperation is
 * measured, through a JMSRuntimeStats record that is opened before the wrapped call and closed and
 * recorded afterwards. The started and finished counters are updated around the call as well.
 * Constructing an instance sets JMSRuntimeStats' static auto-dump interval, so that setting
 * applies process-wide. getVersion returns a fixed string of its own.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.openxchange.office_communication.jms.core.plain.JMSRuntimeStats;
import com.openxchange.office_communication.tools.common.ExecutionMeasurement;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;

/**
 *
 * <pre>C Calc-Engine-Client</pre>
 */
public class CalcEngineClientPerformanceMeasurement2 implements ICalcEngineClient {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientPerformanceMeasurement2.class);

    //-------------------------------------------------------------------------
    private CalcEngineClientPerformanceMeasurement2 () throws Exception {
        // The interval is a static setting, so each new instance sets it again to 10000 ms for
        // every user of JMSRuntimeStats.
        JMSRuntimeStats.setAutoDumpIntervalInMS(10000L); // so all 10 sec
    }

    //-------------------------------------------------------------------------
    public synchronized static CalcEngineClientPerformanceMeasurement2 create (ICalcEngineClient iWrapped) throws Exception {
        CalcEngineClientPerformanceMeasurement2 aClient = new CalcEngineClientPerformanceMeasurement2();
        // All forwarding methods use this wrapped client; dispose sets it to null again.
        aClient.m_iWrapped = iWrapped;
        return aClient;
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#createDocument(String)
     */
    @Override
    public void createDocument (String sHandle) throws Exception {
        // This call is forwarded without any measurement.
        m_iWrapped.createDocument(sHandle);
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#destroyDocument(String)
     */
    @Override
    public void destroyDocument (String sHandle) throws Exception {
        m_iWrapped.destroyDocument(sHandle);
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#executeOperation(String, String, StringBuffer)
     */
    @Override
    public ECalcEngineError executeOperation (String sHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception {
        // Stamps bracket the wrapped call, also when that call throws.
        JMSRuntimeStats aStat = new JMSRuntimeStats();
        // The created stamp and the started counter are set before the wrapped call, so the
        // recorded span covers all of it.
        aStat.setStamp4Created();
        JMSRuntimeStats.countJMSMessageStarted();

        try {
            // The result is returned from inside try, so the finally block still runs before the
            // caller receives the error code.
            return m_iWrapped.executeOperation(sHandle, sOperationJSON, sResultJSON);
        } finally {
            // Counting the finish, closing the stamp and recording all happen in finally, so the
            // started and finished counters stay balanced even when the wrapped call throws.
            JMSRuntimeStats.countJMSMessageFinished();
            aStat.setStamp4Closed();
            JMSRuntimeStats.recordStat(aStat);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public ECalcEngineError restoreDocument (String sHandle, String... lPagedOperationJSONs) throws Exception {
        // do not measure this ...
        ECalcEngineError eError = m_iWrapped.restoreDocument(sHandle, lPagedOperationJSONs);
        // The restore call is passed through unmeasured.
        return eError;
    }

    //-------------------------------------------------------------------------
    @Override
    public ECalcEngineError copy (String sSourceDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        ECalcEngineError eError = m_iWrapped.copy(sSourceDocHandle, aEvent);
        return eError;
    }

    //-------------------------------------------------------------------------
    @Override
    public ECalcEngineError paste (String sTargetDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        ECalcEngineError eError = m_iWrapped.paste(sTargetDocHandle, aEvent);
        return eError;
    }

    //-------------------------------------------------------------------------
    /**
     * @see ICalcEngineClient#getVersion()
     */
    @Override
    public String getVersion () {
        // A fixed string is returned without asking the wrapped client.
        return "Calc Engine Performance Measurement 2.0 :-)";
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
    private ExecutionMeasurement mem_ExecMeasurement () throws Exception {
        if (m_aExecMeasurement == null)
        {
            ExecutionMeasurement aMeasurement = new ExecutionMeasurement ();
            // The ID includes the identity string of this instance, so each client gets its own
            // measurement name.
            aMeasurement.setID("ce-perf-client-jms-" + ObjectUtils.identityToString(this));
            // This measurement is set to auto dump every 1000 ms, unlike the 10000 ms set for
            // JMSRuntimeStats in the constructor.
            aMeasurement.setAutoDumpIntervalInMS(1000L);
            m_aExecMeasurement = aMeasurement;
        }

        return m_aExecMeasurement;
    }

    //-------------------------------------------------------------------------
    private ICalcEngineClient m_iWrapped = null;

    //-------------------------------------------------------------------------
    private ExecutionMeasurement m_aExecMeasurement = null;
}
