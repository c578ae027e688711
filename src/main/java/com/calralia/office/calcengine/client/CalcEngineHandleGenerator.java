/*
 * Creates random UUID strings as document handles and moves them in and out of a one-key JSON
 * object under document-handle. Every conversion checks the handle with validateHandle, so a
 * non-UUID value fails with IllegalArgumentException instead of passing through.
 */
package com.calralia.office.calcengine.client;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.json.JSONObject;

/**
 * The CalcEngineHandleGenerator generates and converts JSON data that contains
 * calc engine document handles.
 *
 */
public class CalcEngineHandleGenerator {

	public static final String JSONKEY_DOCUMENT_HANDLE = "document-handle"; // namespace calcengine

	// statics

	private CalcEngineHandleGenerator() {
		;
	}

	public static String newHandle() throws Exception {
		String sHandle = UUID.randomUUID().toString();
		return sHandle;
	}

	public static boolean validateHandle(String sHandle) throws Exception {
		// UUID.fromString throws on malformed text and on null, and any such failure is reported
		// as false.
		try {
			UUID.fromString(sHandle);
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}

	public static String fromJSON(JSONObject aJson) throws Exception {
		// getString throws a JSONException when the key is absent, before validation runs.
		String sHandle = aJson.getString(JSONKEY_DOCUMENT_HANDLE);
        Validate.isTrue(validateHandle(sHandle), "'"+sHandle+"' is an invalid handle.");
        return sHandle;
	}

	public static String fromJSON(Map<?,?> aJson) throws Exception {
		// A missing key or a non-String value throws.
		String sHandle = (String) aJson.get(JSONKEY_DOCUMENT_HANDLE);
        Validate.isTrue(validateHandle(sHandle), "'"+sHandle+"' is an invalid handle.");
        return sHandle;
	}

	public static String fromJSON(String sJson) throws Exception {
		String sHandle = fromJSON(new JSONObject(sJson));
		return sHandle;
	}

	public static String toJSON(String sHandle) throws Exception {
		Validate.isTrue(validateHandle(sHandle), "'"+sHandle+"' is an invalid handle.");
		// For a valid handle h, the result is the one-entry object {"document-handle":"h"}.
		JSONObject aJson = new JSONObject();
		aJson.put(JSONKEY_DOCUMENT_HANDLE, sHandle);
		String sJson = aJson.toString();
		return sJson;
	}

}
