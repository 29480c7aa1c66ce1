/*
 * Turns a broadcast into a typed callback: onReceive takes the intent's "class-name" string as the
 * extra key and passes that parcelable extra to onEvent.
 */
package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMEvent;

public abstract class OMEventReceiver<T extends OMEvent> extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onEvent(intent.getParcelableExtra(intent.getStringExtra("class-name")));
    }

    public abstract void onEvent(T event);
}
