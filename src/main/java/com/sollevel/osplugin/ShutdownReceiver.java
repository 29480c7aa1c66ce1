/*
 * Forwards the system shutdown broadcast as an OMShutdownEvent. It calls EventCenter's broadcast
 * directly rather than the base receiver's broadcastEvent, which the sibling receivers use.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import app.events2.EventCenter;

import com.sollevel.events.OMShutdownEvent;

/**
 * Turns the shutdown broadcast into an OMShutdownEvent. The event is delivered on the calling
 * thread, so that the listeners save their state before the device goes down.
 */
class ShutdownReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        // A null intent and any other action are ignored.
        if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
            EventCenter.getInstance().broadcast(new OMShutdownEvent());
    }
}
