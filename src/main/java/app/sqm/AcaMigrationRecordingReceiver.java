/*
 * Turns each non-null migration-recording event into a CREATE job. The event's payload goes to a
 * new AcaMigrationRecordCreator thread, so the record is written off the thread that calls
 * onEvent.
 */
package app.sqm;

import android.content.Context;

import app.events.OMEventReceiver;

import com.sollevel.aca.OMAcaMigrationRecordingEvent;

public class AcaMigrationRecordingReceiver extends OMEventReceiver<OMAcaMigrationRecordingEvent> {
    private final Context context;

    public AcaMigrationRecordingReceiver(Context context) {
        this.context = context;
    }

    public void onEvent(OMAcaMigrationRecordingEvent event) {
        if (event != null) {
            new AcaMigrationRecordCreator(SqmRecordHelper.RecordAction.CREATE, event.getPayload(), context).start();
        }
    }
}
