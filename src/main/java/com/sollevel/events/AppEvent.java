package com.sollevel.events;

import android.content.Intent;

/**
 * An event that the app broadcasts through app.events2.EventCenter: it hands over the intent
 * that carries it.
 */
public interface AppEvent {

    /**
     * @return the intent to broadcast; its action is the one subscribers filter on
     */
    Intent getIntent();
}
