/*
 * Reads calc engine settings from the ConfigurationService on every getter call and turns the text
 * values into modes, numbers, paths and flags. The lazily created singleton returned by get()
 * keeps only the service reference. mem_CfgSrv fetches that reference once through the
 * ServiceLookup bound in CalcEngineContext, so the binding must happen before the first getter
 * runs. Mandatory keys fail through Validate with an IllegalArgumentException, and optional keys
 * fall back to defaults or sentinel values. Server entries are numbered keys built by replacing
 * the placeholder, and getDetailMode combines the configured mode with whether this host matches
 * one of those servers.
 */
package com.calralia.office.calcengine.client;

import com.calralia.config.ConfigurationService;
import com.calralia.office.tools.IPUtils;
import com.calralia.server.ServiceLookup;
import com.openxchange.office_communication.configuration.configitems.ELoadBalancerMode;
import com.openxchange.office_communication.configuration.configitems.ELoadBalancerType;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * CalcEngineConfig offers access to configuration values.<br>
 * All mandatory configuration values that are missing cause an exception.<br>
 * Configuration values are read on demand. They are not cached.<br>
 *
 */
public class CalcEngineConfig {

	public static final String PROP_PREFIX = "calcengine";
	/**
	 * Replaced literally, not as a format pattern, by StringUtils.replace; for server 3 the host
	 * key becomes calcengine.server.3.host.
	 */
	public static final String PROP_PLACEHOLDER = "%%s%%";
	// special values
	public static final int INVALID_SERVER_NUMBER = 0; // 1..MAXSERVER ; invalid means zero; >> an unknown server host maps to invalid
	/**
	 * Returned by getWorkerRestartTriggerMaxDocCount when the max-doc-count value does not parse
	 * as an int.
	 */
	public static final int INVALID_RESTARTTRIGGER_MAXDOC = -1;
	/**
	 * Upper bound for the numbered server keys probed by getServerCount, so valid server numbers
	 * run from 1 to 25.
	 */
	public static final int MAX_SERVER_COUNT = 25;
	/**
	 * Used by getWorkerMaxMemInKB when the max-mb value does not parse; 2048 MB becomes 2,097,152
	 * KB.
	 */
	public static final long DEFAULT_MAX_MEM_MB = 2 * 1024L; // 2GB
	/**
	 * Timeouts are kept as text because they are passed to getProperty as defaults and only then
	 * parsed with Integer.parseInt.
	 */
	public static final String DEFAULT_REQUEST_TIMEOUT = "55000";
	public static final String DEFAULT_WORKER_INIT_TIMEOUT = "20000";
	// configuration keys
	public static final ECalcEngineMode DEFAULT_MODE = ECalcEngineMode.E_INLINE; // calcengine.mode
	public static final String PROP_MODE = "calcengine.mode";
	public static final String PROP_SIMULATOR = "calcengine.simulator"; // boolean value
	public static final String PROP_RECORDING_PATH = "calcengine.recording-path";
	public static final String PROP_PERFORMANCE_TESTS = "calcengine.performance-tests"; // boolean value
	public static final String PROP_PERFORMANCE_TESTS_JMS_STATISTICS = "calcengine.performance-tests.jms-statistics"; // boolean value
	public static final String PROP_REQUEST_TIMEOUT = "calcengine.request.timeout";
	public static final String PROP_RESTORE_PATH = "calcengine.restore-documents.path";
	public static final String PROP_LOADBALANCER_MODE = "calcengine.load-balancer.mode";
	public static final String PROP_LOADBALANCER_TYPE = "calcengine.load-balancer.type";
	// JMS
	public static final String PROP_QUEUE_IN = "calcengine.queue.in";
	// local simulator + worker
	public static final String PROP_WORKER_BIN = "calcengine.worker.bin";
	public static final String PROP_WORKER_PORT_RANGE_MIN = "calcengine.worker.port_range.min";
	public static final String PROP_WORKER_PORT_RANGE_MAX = "calcengine.worker.port_range.max";
	public static final String PROP_WORKER_MAXMEM = "calcengine.worker.memory.max-mb";
	public static final String PROP_WORKER_INIT_TIMEOUT = "calcengine.worker.init.timeout";
	public static final String PROP_WORKER_RESTART_RESERVE_COUNT = "calcengine.worker.restart.reserve-count";
	public static final String PROP_WORKER_RESTART_TRIGGER_MAXDOC = "calcengine.worker.restart.trigger.max-doc-count";
	// HTTP + JMS
	public static final String PROP_SERVER_X_HOST = "calcengine.server.%%s%%.host";
	public static final String PROP_SERVER_X_PORT = "calcengine.server.%%s%%.port";

	/**
	 * Private, so the only instance is the one created by get().
	 */
	private CalcEngineConfig() throws Exception {
	}

	/**
	 * Synchronized so that concurrent first callers share one instance; the instance holds no
	 * configuration values, only the service reference.
	 */
	public static synchronized CalcEngineConfig get() throws Exception {
		if (m_gSingleton == null) {
			m_gSingleton = new CalcEngineConfig();
		}
		return m_gSingleton;
	}

	// configuration

	public ECalcEngineMode getMode() throws Exception {
		String sMode = mem_CfgSrv().getProperty(PROP_MODE);
		ECalcEngineMode eMode = ECalcEngineMode.fromString(sMode, DEFAULT_MODE);
		return eMode;
	}

	/**
	 * Inline, local and simulator are returned unchanged, while http and jms are split into server
	 * or client variants by whether this host appears in the numbered server list. For example,
	 * jms on a host matching calcengine.server.2.host yields E_JMS_SERVER, and on any other host
	 * it yields E_JMS_CLIENT. Host detection runs only for the non-standalone modes.
	 */
	public ECalcEngineMode getDetailMode() throws Exception {
		ECalcEngineMode eMode = getMode();
		if ((eMode == ECalcEngineMode.E_INLINE) || (eMode == ECalcEngineMode.E_LOCAL) || (eMode == ECalcEngineMode.E_SIMULATOR)) { // standalone
			return eMode;
		} else {
			boolean bIsServer = isTHISHostServer();
			if ((eMode == ECalcEngineMode.E_HTTP) && bIsServer) {
				return ECalcEngineMode.E_HTTP_SERVER;
			} else if ((eMode == ECalcEngineMode.E_HTTP) && (!bIsServer)) {
				return ECalcEngineMode.E_HTTP_CLIENT;
			} else if ((eMode == ECalcEngineMode.E_JMS) && bIsServer) {
				return ECalcEngineMode.E_JMS_SERVER;
			} else if ((eMode == ECalcEngineMode.E_JMS) && (!bIsServer)) {
				return ECalcEngineMode.E_JMS_CLIENT;
			} else {
				return DEFAULT_MODE;
			}
		}
	}

	public boolean isSimulatorOn() throws Exception {
		// Any failure, including one while reaching the configuration service, reads as false, and
		// Boolean.parseBoolean gives false for anything but true, ignoring case.
		try {
			String sSimuMode = mem_CfgSrv().getProperty(PROP_SIMULATOR);
			boolean bSimuMode = Boolean.parseBoolean(sSimuMode);
			return bSimuMode;
		} catch (Throwable ex) {
			return false;
		}
	}

	public boolean isPerformanceMeasurementOn() throws Exception {
		// Same fallback rule as isSimulatorOn: errors and values other than true give false.
		try {
			String sMode = mem_CfgSrv().getProperty(PROP_PERFORMANCE_TESTS);
			boolean bMode = Boolean.parseBoolean(sMode);
			return bMode;
		} catch (Throwable ex) {
			return false;
		}
	}

	public int getRequestTimeout() throws Exception {
		// A non-numeric value throws NumberFormatException; zero passes the check, and a negative
		// value fails with IllegalArgumentException.
		String sTimeout = mem_CfgSrv().getProperty(PROP_REQUEST_TIMEOUT, DEFAULT_REQUEST_TIMEOUT);
		int nTimeout = Integer.parseInt(sTimeout);
		Validate.isTrue(nTimeout >= 0, "Invalid configuration value : " + PROP_REQUEST_TIMEOUT + " needs to >= 0.");
		return nTimeout;
	}

	public int getWorkerInitTimeout() throws Exception {
		// Same parsing and range rules as getRequestTimeout, with DEFAULT_WORKER_INIT_TIMEOUT as
		// the default.
		String sTimeout = mem_CfgSrv().getProperty(PROP_WORKER_INIT_TIMEOUT, DEFAULT_WORKER_INIT_TIMEOUT);
		int nTimeout = Integer.parseInt(sTimeout);
		Validate.isTrue(nTimeout >= 0, "Invalid configuration value : " + PROP_WORKER_INIT_TIMEOUT + " needs to >= 0.");
		return nTimeout;
	}

	public String getWorkerBin() throws Exception {
		String sJar = mem_CfgSrv().getProperty(PROP_WORKER_BIN);
		// An empty configured path starts the file search in impl_guessWorkerJar, and a null
		// result from that search then fails the check below.
		if (StringUtils.isEmpty(sJar)) {
			sJar = impl_guessWorkerJar();
		}
		Validate.notEmpty(sJar, "Invalid configuration value : " + PROP_WORKER_BIN + " is missing or empty.");
		return sJar;
	}

	/**
	 * @return
	 * 		the maximum amount of memory that is given to each new worker instance.<br>
	 * 		The value is returned in KB = 1024 bytes.<br>
	 */
	public long getWorkerMaxMemInKB() throws Exception {
		String sMemInMB = mem_CfgSrv().getProperty(PROP_WORKER_MAXMEM);
		long nMemInMB = 0;
		// Long.parseLong throws NumberFormatException on a missing or non-numeric value, which
		// selects the 2 GB default; a configured 512, for example, gives 524288 KB.
		try {
			nMemInMB = Long.parseLong(sMemInMB);
		} catch (NumberFormatException ex) {
			nMemInMB = DEFAULT_MAX_MEM_MB;
		}
		long nMemInKB = nMemInMB * 1024L;
		return nMemInKB;
	}

	public int getWorkerRestartReserveCount() throws Exception {
		String sReserveCount = mem_CfgSrv().getProperty(PROP_WORKER_RESTART_RESERVE_COUNT);
		int nReserveCount = 0;
		// A missing or non-numeric value yields a reserve count of zero.
		try {
			nReserveCount = Integer.parseInt(sReserveCount);
		} catch (NumberFormatException ex) {
			nReserveCount = 0;
		}
		return nReserveCount;
	}

	public int getWorkerRestartTriggerMaxDocCount() throws Exception {
		String sMaxDocs = mem_CfgSrv().getProperty(PROP_WORKER_RESTART_TRIGGER_MAXDOC);
		int nMaxDocs = INVALID_RESTARTTRIGGER_MAXDOC;
		// A missing or non-numeric value leaves the result at -1, so callers get
		// INVALID_RESTARTTRIGGER_MAXDOC whenever no usable number is configured.
		try {
			nMaxDocs = Integer.parseInt(sMaxDocs);
		} catch (NumberFormatException ex) {
			nMaxDocs = INVALID_RESTARTTRIGGER_MAXDOC;
		}
		return nMaxDocs;
	}

	/**
	 * Returns the count of configured servers.<br>
	 *
	 * @return
	 * 		a value from [0..MAX_SERVER_COUNT]
	 */
	public int getServerCount() throws Exception {
		ConfigurationService aCfg = mem_CfgSrv();
		int nNr = 1;
		int nCount = 0;
		// Probes calcengine.server.1.host, then .2.host and so on, and the first empty host ends
		// the scan. With hosts 1, 2 and 4 configured, the count is 2 and server 4 is never seen.
		while (nNr <= MAX_SERVER_COUNT) {
			String sKey = StringUtils.replace(PROP_SERVER_X_HOST, PROP_PLACEHOLDER, Integer.toString(nNr));
			String sHost = aCfg.getProperty(sKey);
			if (StringUtils.isEmpty(sHost)) {
				break; // the count is always the lowest free number
			}
			++nNr;
			++nCount;
		}
		return nCount;
	}

	public boolean isTHISHostServer() throws Exception {
		int nServerNr = getServerNumberForTHISHost();
		boolean bIsServer = (nServerNr != INVALID_SERVER_NUMBER);
		return bIsServer;
	}

	/**
	 * Gets the number of the calc engine server configuration for this document
	 * server.<br>
	 * If this host does not match any it returns INVALID_SERVER_NUMBER = 0.<br>
	 *
	 * @return INVALID_SERVER_NUMBER (zero) or 1..MAX_SERVER_COUNT
	 */
	public int getServerNumberForTHISHost() throws Exception {
		// Only numbers 1..count are checked, so getServerHost is called only for keys the count
		// has already found non-empty.
		int nServerCount = getServerCount();
		if (nServerCount < 1) {
			return INVALID_SERVER_NUMBER;
		}
		for (int nNr=1; nNr<=nServerCount; ++nNr) {
			String sHost = getServerHost(nNr);
			// Each host name is turned into an IP through IPUtils and compared with this machine's
			// addresses. The first match wins, so a machine listed twice yields its lower number.
			String sIP = IPUtils.detectIP(sHost);
			if (IPUtils.isMyIP(sIP)) {
				return nNr;
			}
		}
		return INVALID_SERVER_NUMBER;
	}

	public String getServerHost(int nNr) throws Exception {
		// Throws IllegalArgumentException when the numbered host key is missing or empty, for
		// example for a number above getServerCount.
		String sKey = StringUtils.replace(PROP_SERVER_X_HOST, PROP_PLACEHOLDER, Integer.toString(nNr));
		String sHost = mem_CfgSrv().getProperty(sKey);
		Validate.notEmpty(sHost, "Invalid configuration value : " + sKey + " is missing or empty.");
		return sHost;
	}

	public int getServerPort(int nNr) throws Exception {
		// The port must be present, numeric and greater than zero; a non-numeric value throws
		// NumberFormatException before the range check runs.
		String sKey = StringUtils.replace(PROP_SERVER_X_PORT, PROP_PLACEHOLDER, Integer.toString(nNr));
		String sPort = mem_CfgSrv().getProperty(sKey);
		Validate.notEmpty(sPort, "Invalid configuration value : " + sKey + " is missing or empty.");
		int nPort = Integer.parseInt(sPort);
		Validate.isTrue(nPort > 0, "Invalid configuration value : " + sKey + " needs to > 0.");
		return nPort;
	}

	/**
	 * When a new worker instance is instantiated an free port in this range is assigned to it.<br>
	 * Port ranges when running multiple worker instances simultaneously.<br>
	 * The value causes an exception when it's missing or when it's invalid.<br>
	 */
	public int getWorkerPortRangeMin() throws Exception {
		// Mandatory: an empty value fails validation, a non-numeric one throws
		// NumberFormatException, and zero or below fails the range check.
		String sPort = mem_CfgSrv().getProperty(PROP_WORKER_PORT_RANGE_MIN);
		Validate.notEmpty(sPort, "Invalid configuration value : " + PROP_WORKER_PORT_RANGE_MIN + " is missing or empty.");
		int nPort = Integer.parseInt(sPort);
		Validate.isTrue(nPort > 0, "Invalid configuration value : " + PROP_WORKER_PORT_RANGE_MIN + " needs to > 0.");
		return nPort;
	}

	/**
	 * @see #getWorkerPortRangeMin()
	 */
	public int getWorkerPortRangeMax() throws Exception {
		// Same mandatory rules as getWorkerPortRangeMin, applied to the upper bound.
		String sPort = mem_CfgSrv().getProperty(PROP_WORKER_PORT_RANGE_MAX);
		Validate.notEmpty(sPort, "Invalid configuration value : " + PROP_WORKER_PORT_RANGE_MAX + " is missing or empty.");
		int nPort = Integer.parseInt(sPort);
		Validate.isTrue(nPort > 0, "Invalid configuration value : " + PROP_WORKER_PORT_RANGE_MAX + " needs to > 0.");
		return nPort;
	}

	public boolean isRecordingOn() throws Exception {
		// Recording depends only on the path: any non-empty recording path means recording is on.
		String sRecordingPath = getRecordingPath();
		boolean bIsOn = !StringUtils.isEmpty(sRecordingPath);
		return bIsOn;
	}

	/**
	 * Path to the directory, in which the recorded test cases are written.<br>
	 * It's possible to switch on the recording without providing a record-dir
	 * in which case there is no recording - and no need for an exception if recording-dir is missing.<br>
	 */
	public String getRecordingPath() throws Exception {
		String sPath = mem_CfgSrv().getProperty(PROP_RECORDING_PATH);
		return sPath;
	}

	public boolean isRestoreDocumentsEnabled() throws Exception {
		// Enabled exactly when the resolved restore path is non-empty.
		String sPath = getRestoreDocumentsPath();
		boolean bIsEnabled = !StringUtils.isEmpty(sPath);
		return bIsEnabled;
	}

	/**
	 * Path to the directory, in which the restore files are written.<br>
	 */
	public String getRestoreDocumentsPath() throws Exception {
		// Token in the configured value that stands for the JVM temp directory.
		final String VAR_TEMP = "${sys:java.io.tmpdir}";

		String sPath = mem_CfgSrv().getProperty(PROP_RESTORE_PATH);
		// StringUtils.contains is null-safe, so an absent path is returned unchanged. Otherwise
		// every occurrence of the token is replaced; for example, ${sys:java.io.tmpdir}/restore
		// becomes /tmp/restore when the temp directory is /tmp.
		if (StringUtils.contains(sPath, VAR_TEMP)) {
			String sTemp = FileUtils.getTempDirectoryPath();
			sPath = StringUtils.replace(sPath, VAR_TEMP, sTemp);
		}
		return sPath;
	}

	public String getInQueue() throws Exception {
		final String DEFAULT = "calcengine_in";
		String sQueue = mem_CfgSrv().getProperty(PROP_QUEUE_IN, DEFAULT);
		return sQueue;
	}

	public ELoadBalancerMode getLoadBalancerMode() throws Exception {
		final String DEFAULT = "round-robin";
		// The text default round-robin goes through ELoadBalancerMode.fromString exactly like a
		// configured value; getLoadBalancerType below treats its default the same way.
		String sMode = mem_CfgSrv().getProperty(PROP_LOADBALANCER_MODE, DEFAULT);
		ELoadBalancerMode eMode = ELoadBalancerMode.fromString(sMode);
		return eMode;
	}

	public ELoadBalancerType getLoadBalancerType() throws Exception {
		final String DEFAULT = "server-dynamic-router";
		String sType = mem_CfgSrv().getProperty(PROP_LOADBALANCER_TYPE, DEFAULT);
		ELoadBalancerType eType = ELoadBalancerType.fromString(sType);
		return eType;
	}

	public boolean isJmsStatisticsEnabled() throws Exception {
		final String DEFAULT = "false";
		// Unlike isSimulatorOn, this getter does not catch failures, so they propagate to the
		// caller.
		String sEnabled = mem_CfgSrv().getProperty(PROP_PERFORMANCE_TESTS_JMS_STATISTICS, DEFAULT);
		boolean bEnabled = Boolean.parseBoolean(sEnabled);
		return bEnabled;
	}

	// internal helper

	/**
	 * I try to find out the calcengineworker even in an eclipse installation.<br>
	 */
	private static String impl_guessWorkerJar() throws Exception {
		// Searches two places in order and returns null instead of throwing when neither yields an
		// existing file, which leaves the error to getWorkerBin.
		File aCheck = null;

		// installed on the server
		aCheck = new File("/opt/open-xchange/sbin/calcengineworker");
		// The fixed install location is used whenever it exists as a regular file.
		if (aCheck.isFile()) {
			return aCheck.getAbsolutePath();
		}

		// installed in eclipse 
		String sTempDir = System.getProperty("java.io.tmpdir");
		File aTempDir = new File(sTempDir);
		File aEclipseWorkerEnv = new File(aTempDir, "com_calralia_office_calcengine_worker.properties");
		// A development setup is recognised by a properties file in the JVM temp directory whose
		// worker.jar entry names the worker file.
		if (!aEclipseWorkerEnv.isFile()) {
			return null;
		}

		InputStream aStream = FileUtils.openInputStream(aEclipseWorkerEnv);
		// The finally block closes the stream on every return path, and an IOException from load
		// propagates to the caller.
		try {
			Properties aPropFile = new Properties();
			aPropFile.load(aStream);
			String sJar = aPropFile.getProperty("worker.jar");
			// A missing worker.jar key and a path that is not an existing file both give null.
			if (sJar == null) {
				return null;
			}
			aCheck = new File(sJar);
			if (!aCheck.isFile()) {
				return null;
			}
			return aCheck.getAbsolutePath();

		} finally {
			IOUtils.closeQuietly(aStream);
		}
	}

	private ConfigurationService mem_CfgSrv() throws Exception {
		// The service is looked up on first use and then kept, and a null from getService is
		// looked up again on the next call. If CalcEngineContext has not been bound yet,
		// accessServiceLookup returns null and the getService call throws NullPointerException.
		if (m_aCfgSrv == null) {
			CalcEngineContext aCEContext = CalcEngineContext.get();
			ServiceLookup aSmgr = aCEContext.accessServiceLookup();
			m_aCfgSrv = aSmgr.getService(ConfigurationService.class);
		}
		return m_aCfgSrv;
	}

// members

	private static CalcEngineConfig m_gSingleton = null;
	/**
	 * Cached configuration service; the configuration values themselves are re-read on every
	 * getter call.
	 */
	private ConfigurationService m_aCfgSrv = null;

}
