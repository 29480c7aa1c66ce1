/*
 * Wraps the Google Play services ConnectionResult of a failed connection, so listeners can inspect
 * its error code or resolution.
 */
package com.sollevel.events;

import com.google.android.gms.common.ConnectionResult;

/**
 * Sent when the connection to Google Play location services failed.
 */
public class OMLocationConnFailedEvent extends OMEvent {
    private final ConnectionResult connectionResult;

    public OMLocationConnFailedEvent(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }
}
