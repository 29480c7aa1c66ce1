/*
 * Maps the user-foreground and user-background broadcasts to an OMScreenEvent with true or false,
 * so listeners get the same event type that the screen receiver sends. Each switch is logged.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import app.util.Logger;

import com.sollevel.events.OMScreenEvent;

/**
 * Receives the user switch broadcasts. While another user is in the foreground, this user's
 * screen is not shown, so the switch is announced like the screen turning off, and the switch
 * back like the screen turning on.
 */
class UserReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        // A null intent or action stops here, before the string comparisons.
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_USER_FOREGROUND))
            broadcastUser(true);
        else if (action.equals(Intent.ACTION_USER_BACKGROUND))
            broadcastUser(false);
    }

    private void broadcastUser(boolean foreground)
    {
        Logger.i(TAG, "user in foreground: ", foreground);
        // The event carries only the flag, so a listener cannot tell a user switch from a real
        // screen change.
        broadcastEvent(new OMScreenEvent(foreground));
    }

    private static final String TAG = "OM.OSUserReceiver";
}
