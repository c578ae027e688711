/*
 * Carries an error state, a text payload and an optional clipboard event between the calc engine
 * and its HTTP peer. Instances are built through the static factories and serialized with toJSON
 * and fromJSON. toJSON always writes the error state, and writes the payload and the event only
 * when present, the event as a JSON string produced by CalcEngineClipBoardEvent.toJSON. fromJSON
 * reverses this: absent keys stay unset, and one surrounding pair of double quotes is stripped
 * from the payload and event strings. No shown method changes an instance after a factory or
 * fromJSON returns it.
 */
package com.calralia.office.calcengine.client;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * The CalcEngineHttpEntity transports an error state, an optional JSON payload
 * and an optional clipboard event and converts them from and to JSON.<br>
 *
 */
public class CalcEngineHttpEntity {

	public static final String JSONKEY_ERROR_STATE = "error-state";
	public static final String JSONKEY_JSON_PAYLOAD = "json-payload";
	public static final String JSONKEY_CLIPBOARDEVENT = "clipboard-event";

	private CalcEngineHttpEntity() {
		;
	}

	/**
	 * Leaves every field null, including the error state.
	 */
	public static CalcEngineHttpEntity EMPTY() throws Exception {
		CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();
		return aEntity;
	}

	public static CalcEngineHttpEntity OK(String sPayload) throws Exception {
		CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();
		aEntity.m_eError = ECalcEngineError.E_NONE;
		aEntity.m_sJSONPayload = sPayload;
		aEntity.m_aClipboardEvent = null;
		return aEntity;
	}

	public static CalcEngineHttpEntity OK(String sPayload, CalcEngineClipBoardEvent aClipboardEvent) throws Exception {
		CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();
		aEntity.m_eError = ECalcEngineError.E_NONE;
		aEntity.m_sJSONPayload = sPayload;
		aEntity.m_aClipboardEvent = aClipboardEvent;
		return aEntity;
	}

	public static CalcEngineHttpEntity ERROR(ECalcEngineError eError) throws Exception {
		CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();
		aEntity.m_eError = eError;
		return aEntity;
	}

	/**
	 * The exception message travels in the payload field, so for E_EXCEPTION the payload is plain
	 * text rather than JSON; a null message leaves no payload key in toJSON.
	 */
	public static CalcEngineHttpEntity ERROR(Throwable aEx) throws Exception {
		CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();
		aEntity.m_eError = ECalcEngineError.E_EXCEPTION;
		aEntity.m_sJSONPayload = aEx.getMessage();
		return aEntity;
	}

	public ECalcEngineError getError() throws Exception {
		return m_eError;
	}

	public String getJSONPayload() throws Exception {
		return m_sJSONPayload;
	}

	public CalcEngineClipBoardEvent getClipboardEvent() throws Exception {
		return m_aClipboardEvent;
	}

	@Override
	public String toString() {
		// Falls back to the plain object text if serialization throws, so toString does not pass
		// serialization exceptions on.
		try {
			StringBuffer sString = new StringBuffer(256);
			sString.append(super.toString());
			sString.append(" : ");
			sString.append(toJSON(this));
			return sString.toString();
		} catch (Exception ex) {
			return super.toString();
		}
	}

	public static String toJSON(CalcEngineHttpEntity aEntity) throws Exception {
		JSONObject aJson = new JSONObject();

		// Always the error state
		aJson.put(JSONKEY_ERROR_STATE, ECalcEngineError.toString(aEntity.m_eError));

		// The UI payload can be null
		if (!StringUtils.isEmpty(aEntity.m_sJSONPayload)) {
			// Empty payloads are left out just like null ones, so fromJSON reads both back as
			// null.
			aJson.put(JSONKEY_JSON_PAYLOAD, aEntity.m_sJSONPayload);
		}

		// The clipboard event can be null
		if (aEntity.m_aClipboardEvent != null) {
			// The event is stored as a string value, not a nested object, which is why fromJSON
			// casts it to String.
			String sEventJson = CalcEngineClipBoardEvent.toJSON(aEntity.m_aClipboardEvent);
			aJson.put(JSONKEY_CLIPBOARDEVENT, sEventJson);
		}

		String sJson = aJson.toString();
		return sJson;
	}

	public static CalcEngineHttpEntity fromJSON(String sJSON) throws Exception {
		JSONObject aJSON = new JSONObject(sJSON);
		CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();

		// isNull is true for a missing key as well as for an explicit JSON null, so absent fields
		// stay null.
		if (!aJSON.isNull(JSONKEY_ERROR_STATE)) {
			aEntity.m_eError = ECalcEngineError.fromString(aJSON.getString(JSONKEY_ERROR_STATE));
		}

		if (!aJSON.isNull(JSONKEY_JSON_PAYLOAD)) {
			// The cast throws ClassCastException if the payload arrived as a JSON object rather
			// than a string.
			aEntity.m_sJSONPayload = impl_trimPureJSONString((String) aJSON.get(JSONKEY_JSON_PAYLOAD));
		}

		if (!aJSON.isNull(JSONKEY_CLIPBOARDEVENT)) {
			String sEventJson = (String) aJSON.get(JSONKEY_CLIPBOARDEVENT);
			sEventJson = impl_trimPureJSONString(sEventJson);
			aEntity.m_aClipboardEvent = CalcEngineClipBoardEvent.fromJSON(sEventJson);
		}

		return aEntity;
	}

	/**
	 * Removes at most one leading and one trailing double quote: a value that arrives as "{}" with
	 * the quotes included becomes {}, and a value without quotes is left unchanged.
	 */
	private static String impl_trimPureJSONString(String sIn) {
		String sOut = sIn;
		sOut = StringUtils.removeStartIgnoreCase(sOut, "\""); //$NON-NLS-1$
		sOut = StringUtils.removeEndIgnoreCase(sOut, "\""); //$NON-NLS-1$
		return sOut;
	}

// members

	private ECalcEngineError m_eError = null;
	private String m_sJSONPayload = null;
	private CalcEngineClipBoardEvent m_aClipboardEvent = null;

}
