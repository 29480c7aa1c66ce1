/*
 * Receives broadcasts to keep a daily analytics alarm running and to start the analytics service
 * when that alarm fires. Boot always sets the alarm, and user unlock sets it only if no matching
 * PendingIntent exists. The alarm's own broadcast starts a service in this package. getIntent
 * builds the same package-scoped intent for both setting and checking, and with the shared request
 * code this lets alarmSet find the PendingIntent that setAlarm created.
 */
package com.ixvirio.hotspot.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AnalyticsAgent extends BroadcastReceiver {
    
    private final int ALARM_REQUEST_CODE = 333;
    private final int INITIAL_DELAY = 60000;
    
    public AnalyticsAgent() {
    }

    private Intent getIntent(Context context) {
        Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent");
        intent.setPackage(context.getPackageName());
        return intent;
    }
    
    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
     * one with this request code and an equal intent already exists.
     */
    protected boolean alarmSet(Context context) {
        Intent intent = getIntent(context);
        PendingIntent pindingIntent = PendingIntent.getBroadcast(context,
                ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
        return pindingIntent != null;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent")) {
            // Passes the alarm on as a service start with a different action, limited to this
            // package.
            Intent myService = new Intent("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired");
            myService.setPackage(context.getPackageName());
            context.startService(myService);
        } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            setAlarm(context);
        } else if (action.equals("android.intent.action.USER_PRESENT")) {
            if (!alarmSet(context))
                setAlarm(context);
        }
    }
    
    protected void setAlarm(Context context) {
        Intent pendingIntent = getIntent(context);
        PendingIntent recurringAnalyticsEvent = PendingIntent.getBroadcast(context,
                ALARM_REQUEST_CODE, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        // every day
        long triggerTime = SystemClock.elapsedRealtime() + INITIAL_DELAY;
        // The first fire comes 60 s after now, since INITIAL_DELAY is in milliseconds, and then
        // about once a day; FLAG_UPDATE_CURRENT reuses the existing PendingIntent, so calling this
        // again replaces the schedule rather than adding a second alarm.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
                AlarmManager.INTERVAL_DAY, recurringAnalyticsEvent);
    }

}
