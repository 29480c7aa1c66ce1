/*
 * Event carrying the AcaExchange given to its constructor; the payload may be null.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

public class OMAcaMigrationRecordingEvent extends OMEvent {
    private AcaExchange payload = null;

    public OMAcaMigrationRecordingEvent(AcaExchange data) {
        payload = data;
    }

    public AcaExchange getPayload() {
        return payload;
    }
}
