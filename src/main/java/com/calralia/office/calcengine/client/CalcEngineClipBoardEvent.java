/*
 * Carries a clipboard request to the engine and the engine's answer back in six public string
 * fields, and turns them into JSON. toJSON and fromJSON map every field to a fixed key and back,
 * so a key that is absent comes back as null. toJSON4CopyEvent and toJSON4PasteEvent build the
 * texts sent to the engine, each an operations array holding one operation. A paste needs the
 * sCopyOperationsJSON of an earlier copy and embeds those operations. takeOver overwrites all six
 * fields with those of an answer, so the caller's own object ends up holding the engine's result.
 */
package com.calralia.office.calcengine.client;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One clipboard request and the engine's answer. The selections and operations are JSON texts.
 */
public class CalcEngineClipBoardEvent implements Serializable
{
    /**
     * These keys are both what toJSON writes and what fromJSON reads, so renaming one changes the
     * text format on both sides.
     */
    public static final String JSONKEY_USER_SESSION            = "user-session";
    public static final String JSONKEY_CLIPBOARD_HANDLE        = "clipboard-handle";
    public static final String JSONKEY_SOURCE_SELECTION        = "source-selection";
    public static final String JSONKEY_TARGET_SELECTION        = "target-selection";
    public static final String JSONKEY_COPY_OPERATIONS         = "copy-operations";
    public static final String JSONKEY_PASTE_OPERATIONS        = "paste-operations";

    // I N T E R F A C E =============================================================================

    /**
     * Null fields are left out.
     */
    public static String toJSON(CalcEngineClipBoardEvent aEvent) throws Exception
    {
        JSONObject aJSON = new JSONObject();
        aJSON.put(JSONKEY_USER_SESSION    , aEvent.sUserSession        );
        aJSON.put(JSONKEY_CLIPBOARD_HANDLE, aEvent.sClipboardHandle    );
        aJSON.put(JSONKEY_SOURCE_SELECTION, aEvent.sSourceSelectionJSON);
        aJSON.put(JSONKEY_TARGET_SELECTION, aEvent.sTargetSelectionJSON);
        aJSON.put(JSONKEY_COPY_OPERATIONS , aEvent.sCopyOperationsJSON );
        aJSON.put(JSONKEY_PASTE_OPERATIONS, aEvent.sPasteOperationsJSON);
        return aJSON.toString();
    }

    public static CalcEngineClipBoardEvent fromJSON(String sJSON) throws Exception
    {
        JSONObject               aJSON  = new JSONObject(sJSON);
        CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
        // optString with a null default leaves a missing key or a JSON null as null; this matches
        // toJSON, which leaves null fields out, so a round trip keeps the nulls.
        aEvent.sUserSession         = aJSON.optString(JSONKEY_USER_SESSION    , null);
        aEvent.sClipboardHandle     = aJSON.optString(JSONKEY_CLIPBOARD_HANDLE, null);
        aEvent.sSourceSelectionJSON = aJSON.optString(JSONKEY_SOURCE_SELECTION, null);
        aEvent.sTargetSelectionJSON = aJSON.optString(JSONKEY_TARGET_SELECTION, null);
        aEvent.sCopyOperationsJSON  = aJSON.optString(JSONKEY_COPY_OPERATIONS , null);
        aEvent.sPasteOperationsJSON = aJSON.optString(JSONKEY_PASTE_OPERATIONS, null);
        return aEvent;
    }

    /**
     * The engine's copy operation on the source selection.
     */
    public static String toJSON4CopyEvent(CalcEngineClipBoardEvent aEvent) throws Exception
    {
        JSONObject aCopy = new JSONObject();
        aCopy.put("name"     , "copy");
        // The selection text is parsed into a JSON value so that it nests as an object rather than
        // as a quoted string. For "{\"start\":[0,0]}" the result is an operations array with one
        // object whose name is copy and whose selection is {"start":[0,0]}.
        aCopy.put("selection", impl_parse(aEvent.sSourceSelectionJSON));
        return impl_wrap(aCopy);
    }

    /**
     * The engine's paste operation on the target selection, carrying the copied operations.
     */
    public static String toJSON4PasteEvent(CalcEngineClipBoardEvent aEvent) throws Exception
    {
        // Throws if sCopyOperationsJSON is null or has no operations array, so the event must
        // already hold the operations of a copy.
        JSONArray  lCopied = new JSONObject(aEvent.sCopyOperationsJSON).getJSONArray("operations");
        JSONObject aPaste  = new JSONObject();
        aPaste.put("name"      , "paste");
        aPaste.put("selection" , impl_parse(aEvent.sTargetSelectionJSON));
        // The copied array is embedded as it is, so the paste carries exactly the operations the
        // copy produced.
        aPaste.put("operations", lCopied);
        return impl_wrap(aPaste);
    }

    /**
     * Copies the fields of the engine's answer into this event.
     */
    public void takeOver(CalcEngineClipBoardEvent aAnswer) throws Exception
    {
        // Every field is overwritten, nulls included, so a field the answer lacks is cleared here.
        sUserSession         = aAnswer.sUserSession;
        sClipboardHandle     = aAnswer.sClipboardHandle;
        sSourceSelectionJSON = aAnswer.sSourceSelectionJSON;
        sTargetSelectionJSON = aAnswer.sTargetSelectionJSON;
        sCopyOperationsJSON  = aAnswer.sCopyOperationsJSON;
        sPasteOperationsJSON = aAnswer.sPasteOperationsJSON;
    }

    @Override
    public String toString()
    {
        // Falls back to Object's form if serialisation throws, so printing or logging an event
        // does not fail.
        try
        {
            return toJSON(this);
        }
        catch (Exception ex)
        {
            return super.toString();
        }
    }

    // H E L P E R ===================================================================================

    private static Object impl_parse(String sJSON) throws Exception
    {
        // nextValue reads one JSON value of any kind, such as an object, an array, a string or a
        // number, so a selection need not be an object. A null text becomes JSON null.
        return (sJSON == null) ? JSONObject.NULL : new JSONTokener(sJSON).nextValue();
    }

    private static String impl_wrap(JSONObject aOperation) throws Exception
    {
        // Every engine request is an object with one operations array, which here has exactly one
        // element.
        return new JSONObject().put("operations", new JSONArray().put(aOperation)).toString();
    }

    // C A C H E =====================================================================================

    private static final long serialVersionUID = 1L;

    public String sUserSession         = null;
    public String sClipboardHandle     = null;
    public String sSourceSelectionJSON = null;
    public String sTargetSelectionJSON = null;
    public String sCopyOperationsJSON  = null;
    public String sPasteOperationsJSON = null;

    // ===============================================================================================
}
