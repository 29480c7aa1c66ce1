/*
 * Keeps at most one CnC hello alarm: schedule cancels the current one and sets a new one, and
 * onReceive turns the alarm broadcast into a call to CncMediator.periodicHello. Both sides share
 * the action string and a PendingIntent that is built the same way every time.
 */
package com.sollevel.cnc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendaTro.OpenMobile.support.PendingIntentFlags;
import com.sollevel.jsonlog.cnc.CncLog;

/**
 * The alarm of the periodic CnC hello: schedule sets it to the next poll time given by the server,
 * repeating at the poll period, and the alarm's broadcast starts the periodic hello.
 */
public class CncHelloScheduler extends BroadcastReceiver
{
    private static final String TAG = "SMC.CncHelloScheduler";
    static final String ACTION_HELLO = "com.sollevel.cnc.action.PERIODIC_HELLO";

    private static PendingIntent getAlarmIntent(Context context)
    {
        Intent intent = new Intent(context, CncHelloScheduler.class);
        intent.setAction(ACTION_HELLO);
        // Same component, action and request code 0 every time, so the system hands back the same
        // PendingIntent; that lets cancel in schedule find the earlier alarm, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Replaces any earlier hello alarm.
     *
     * @param period   poll period in ms; 0 or less sets a single alarm
     * @param pollTime wall clock time in ms of the next hello
     */
    public static void schedule(long period, long pollTime, Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmIntent(context);
        // Cancelling first keeps repeated schedule calls from stacking alarms.
        alarmManager.cancel(alarmIntent);
        if (period > 0) {
            // RTC_WAKEUP reads pollTime as wall clock time and wakes the device;
            // setInexactRepeating lets the system shift each delivery, so hellos do not come
            // exactly period ms apart.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, pollTime, period, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, pollTime, alarmIntent);
        }
        CncLog.info(TAG, "Next hello scheduled at", pollTime, "period", period);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The action check makes the receiver ignore any other intent sent to it.
        if (intent != null && ACTION_HELLO.equals(intent.getAction())) {
            ((CncMediator) CncMediator.getInstance(context.getApplicationContext())).periodicHello();
        }
    }
}
