/*
 * Turns text that arrives byte by byte, such as a worker's console output, into log entries
 * through an SLF4J logger at a level fixed at creation. write collects bytes until a newline and
 * then logs the finished line. A line that mentions an exception instead starts a block, which
 * gathers the stack-frame lines after it and is logged as one error entry. The block is flushed by
 * the next line that belongs to neither, or by close. Both methods are synchronized because they
 * share the line and exception buffers.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;

public class CalcEngineWorkerLogSink extends OutputStream {

    private CalcEngineWorkerLogSink() {
    }

    public static CalcEngineWorkerLogSink create(ELogLevel eLevel) throws Exception {

        // The level must be set, because impl_log compares against it for every line that is not
        // part of an exception block.
        Validate.notNull(eLevel, "Invalid argument 'level'.");

        CalcEngineWorkerLogSink aLogSink = new CalcEngineWorkerLogSink();
        aLogSink.m_eLevel = eLevel;

        return aLogSink;
    }

    @Override
    public synchronized void write(int nByte) throws IOException {

        try {
            StringBuffer aBuffer = mem_LineBuffer();

            // Each byte maps straight to one char with no charset decoding, and only '\n' ends a
            // line, so a '\r' before it stays in the text.
            char aByte = (char)nByte;
            if(aByte != '\n') {
                aBuffer.append(aByte);
                return;
            }

            String sLastLine = aBuffer.toString();
            aBuffer.setLength(0); // reset

            // E.g. "java.lang.IllegalStateException: x" starts a block, "\tat a.B.c(B.java:1)"
            // joins it, and "done" logs both as one error entry and then logs "done" at m_eLevel.
            // A "Caused by" line mentioning an exception joins the open block rather than flushing
            // it.
            if(StringUtils.containsIgnoreCase(sLastLine, "exception")) {

                if(m_aExceptionBuffer == null) {
                    m_aExceptionBuffer = new StringBuffer(256);
                }

                m_aExceptionBuffer.append(sLastLine + "\n");
            } else
            if(m_aExceptionBuffer != null) {

                if(StringUtils.contains(sLastLine, "\tat ")) {
                    m_aExceptionBuffer.append(sLastLine + "\n");
                } else {
                    impl_log(ELogLevel.E_ERROR, m_aExceptionBuffer.toString(), null);
                    m_aExceptionBuffer = null;
                    impl_log(m_eLevel, sLastLine, null);
                }

            } else {
                impl_log(m_eLevel, sLastLine, null);
            }
        } catch(Throwable ex) {
            // A failure is logged instead of rethrown, so the side writing to this stream is not
            // interrupted.
            impl_log(m_eLevel, ex.getMessage(), ex);
        }
    }

    /**
     * Logs an exception block that no other line followed.
     */
    @Override
    public synchronized void close() throws IOException {
        if(m_aExceptionBuffer != null) {
            impl_log(ELogLevel.E_ERROR, m_aExceptionBuffer.toString(), null);
            m_aExceptionBuffer = null;
        }
    }

    private void impl_log(ELogLevel eLevel, String sMessage, Throwable aEx) {

        String sNormalizedMessage = sMessage;
        // A message without a trailing newline gets one, and a null message becomes "null\n".
        if (! StringUtils.endsWith(sNormalizedMessage, "\n")) {
            sNormalizedMessage += "\n";
        }

        if (eLevel.equals(ELogLevel.E_ERROR)) {
            LOG.error(sNormalizedMessage, aEx);
        } else if (eLevel.equals(ELogLevel.E_WARNING)) {
            LOG.warn(sNormalizedMessage, aEx);
        } else if (eLevel.equals(ELogLevel.E_INFO)) {
            LOG.info(sNormalizedMessage, aEx);
        } else if (eLevel.equals(ELogLevel.E_DEBUG)) {
            LOG.debug(sNormalizedMessage, aEx);
        } else if (eLevel.equals(ELogLevel.E_TRACE)) {
            LOG.trace(sNormalizedMessage, aEx);
        } else {
            // Only the five levels handled above can be logged; any other level throws.
            throw new UnsupportedOperationException("No support implemented yet for '" + eLevel + "'.");
        }

    }
    private StringBuffer mem_LineBuffer() throws Exception {
        if (m_aLineBuffer == null) {
            m_aLineBuffer = new StringBuffer(256);
        }
        return m_aLineBuffer;
    }

    private ELogLevel m_eLevel = null;
    private StringBuffer m_aLineBuffer = null;
    /**
     * Non-null only while an exception block is being collected; every flush sets it back to null.
     */
    private StringBuffer m_aExceptionBuffer = null;

    private static final Logger LOG = LogFactory.getSlfLog(CalcEngineWorkerLogSink.class);
}
