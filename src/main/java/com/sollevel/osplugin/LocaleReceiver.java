/*
 * Reacts to the system locale change by sending an OMLocaleEvent through the base receiver. The
 * base onReceive runs first, and a null intent or any other action is ignored.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMLocaleEvent;

/**
 * Turns the locale changed broadcast into an OMLocaleEvent.
 */
class LocaleReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()))
            broadcastEvent(new OMLocaleEvent());
    }
}
