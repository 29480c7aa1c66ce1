/*
 * Forwards each non-null OMConnectivityEvent to the GcmActivity given at construction; null events
 * are dropped.
 */
package com.fendaTro.OpenMobile.Ui;

import app.events.OMEventReceiver;

import com.sollevel.events.OMConnectivityEvent;

/**
 * Hands connectivity events to the GcmActivity that subscribed it.
 */
class ConnectivityEventListener extends OMEventReceiver<OMConnectivityEvent> {

    private final GcmActivity activity;

    ConnectivityEventListener(GcmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(OMConnectivityEvent event) {
        if (event != null) {
            activity.onConnectivityEvent(event);
        }
    }
}
