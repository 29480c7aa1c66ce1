/*
 * Gives every event a broadcast intent built from its own class name, so each subclass gets its
 * own action without writing any intent code.
 */
package com.sollevel.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class of the events broadcast through app.events2.EventCenter and received by
 * app.events.OMEventReceiver. Local broadcasts hand the event object over as it is; subclasses
 * that travel further write their own fields in writeToParcel.
 */
public abstract class OMEvent implements AppEvent, Parcelable {

    /**
     * The key under which the intent holds the name of the event's extra.
     */
    public static final String EXTRA_CLASS_NAME = "class-name";

    /**
     * Builds the broadcast intent: the action is the event's class name, which EventCenter.subscribe
     * filters on, and the event itself is the extra stored under that same name, which the
     * "class-name" extra gives to the receiver.
     */
    @Override
    public Intent getIntent() {
        // getClass gives the runtime subclass, so an OMScreenEvent yields the action
        // com.sollevel.events.OMScreenEvent, not OMEvent.
        String className = getClass().getName();
        Intent intent = new Intent(className);
        intent.putExtra(EXTRA_CLASS_NAME, className);
        intent.putExtra(className, this);
        return intent;
    }

    /**
     * Zero says the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // the base event has no fields of its own
    }
}
