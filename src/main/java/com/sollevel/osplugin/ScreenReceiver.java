/*
 * Maps the system screen-on and screen-off broadcasts to an OMScreenEvent carrying true or false.
 * It logs each one and sends it through the base receiver's broadcastEvent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import app.util.Logger;

import com.sollevel.events.OMScreenEvent;

/**
 * Turns the screen on and screen off broadcasts into an OMScreenEvent.
 */
class ScreenReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        // A null intent or action stops here, so the equals calls below cannot throw.
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        // Actions other than the two screen actions fall through without an event.
        if (action.equals(Intent.ACTION_SCREEN_ON))
            broadcastScreen(true);
        else if (action.equals(Intent.ACTION_SCREEN_OFF))
            broadcastScreen(false);
    }

    private void broadcastScreen(boolean screenOn)
    {
        Logger.i(TAG, "screen on: ", screenOn);
        broadcastEvent(new OMScreenEvent(screenOn));
    }

    private static final String TAG = "OM.OSScreenReceiver";
}
