/*
 * Base for the OS broadcast receivers. onReceive only checks and logs the intent's action, and
 * ConnectivityReceiver calls it first before its own handling. broadcastEvent hands app events to
 * the event center for delivery on the main thread.
 */
package com.sollevel.osplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.events.AppEvent;

/**
 * BroadcastReceiver class for events registered with the OS.
 * Contains the basic broadcast functionality.
 */
public abstract class OsEventReceiver extends BroadcastReceiver
{

    /**
     * Returning early here does not stop a subclass, so a subclass's own code must still cope with
     * a null intent or action.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            Logger.e(TAG, "unexpected null intent");
            return;
        }

        String action = intent.getAction();

        if (action == null)
        {
            Logger.e(TAG, "no action in the intent");
            return;
        }

        Logger.d(TAG, "received: ", action);
    }

    protected void broadcastEvent(AppEvent event)
    {
        EventCenter.getInstance().broadcastOnMainThread(event);
    }

    private static final String TAG = "OM.OSEventReceiver";
}
