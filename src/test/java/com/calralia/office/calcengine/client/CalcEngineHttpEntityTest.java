/*
 * Checks that the HTTP entity survives a trip through its JSON form. One test builds an OK entity
 * with a payload and a clipboard event, serializes it, parses it back and compares every field.
 * The other parses hand-written JSON that holds only an error state and a null payload, and checks
 * that the absent parts come back as null.
 */
package com.calralia.office.calcengine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CalcEngineHttpEntityTest
{
    @Test
    void carriesPayloadAndClipboardEventThroughJSON() throws Exception
    {
        // Four of the event's five strings are set, and sPasteOperationsJSON is left unset, so the
        // round trip can show that an unset field comes back null.
        CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
        aEvent.sUserSession         = "session";
        aEvent.sClipboardHandle     = "clip";
        aEvent.sSourceSelectionJSON = "{\"start\":[0,0]}";
        aEvent.sCopyOperationsJSON  = "{\"operations\":[{\"name\":\"a\"}]}";

        String               sJSON   = CalcEngineHttpEntity.toJSON(CalcEngineHttpEntity.OK("{\"operations\":[]}", aEvent));
        CalcEngineHttpEntity aEntity = CalcEngineHttpEntity.fromJSON(sJSON);

        assertEquals(ECalcEngineError.E_NONE, aEntity.getError());
        assertEquals("{\"operations\":[]}", aEntity.getJSONPayload());
        assertEquals("session", aEntity.getClipboardEvent().sUserSession);
        assertEquals("clip", aEntity.getClipboardEvent().sClipboardHandle);
        assertEquals(aEvent.sSourceSelectionJSON, aEntity.getClipboardEvent().sSourceSelectionJSON);
        assertEquals(aEvent.sCopyOperationsJSON, aEntity.getClipboardEvent().sCopyOperationsJSON);
        assertNull(aEntity.getClipboardEvent().sPasteOperationsJSON);
    }

    @Test
    void missingAndNullKeysLeaveTheFieldsEmpty() throws Exception
    {
        // The payload key is present with a null value, while the clipboard event key is missing
        // entirely, so both ways of leaving a field empty are covered; "document-lost" must map to
        // E_DOCUMENT_LOST.
        CalcEngineHttpEntity aEntity = CalcEngineHttpEntity.fromJSON("{\"error-state\":\"document-lost\",\"json-payload\":null}");
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, aEntity.getError());
        assertNull(aEntity.getJSONPayload());
        assertNull(aEntity.getClipboardEvent());
    }
}
