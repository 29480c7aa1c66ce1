/*
 * Acts on the scan notification's buttons through one shared instance. process() removes
 * notification 0 first, then either snoozes or switches all notifications off, and broadcasts an
 * OMButtonTappedEvent in both cases. A snooze arms an alarm aimed at NotificationReceiver and
 * saves a flag and a wall-clock deadline in UserPref. resetSnoozeNotification re-arms the time
 * left from that deadline, and wakeupNotification clears the flag when the alarm fires.
 */
package com.fendaTro.OpenMobile;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;

import app.events2.EventCenter;
import app.profile.UserPref;
import app.util.Logger;

import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.support.NotificationSettings;
import com.fendaTro.OpenMobile.support.PendingIntentFlags;
import com.sollevel.events.OMButtonTappedEvent;

/**
 * Handles the snooze and don't-notify buttons of the scan notification and restores a pending
 * snooze from UserPref after a reboot.
 */
public class ScanNotificationProcessor
{
    private static String TAG = "OM.ScanNotificationProcessor";
    private static ScanNotificationProcessor instance = null;
    /**
     * Held only in memory, so cancelWakeupAlert does nothing until scheduleSnooze has run in this
     * process.
     */
    PendingIntent snoozeIntent = null;

    private int getSnoozeTimeout()
    {
        Resources res = App.getContext().getResources();
        // The resource is in hours, so a value of 2 gives 1000*60*60*2 = 7,200,000 ms.
        return 1000 * 60 * 60 * (res.getInteger(R.integer.notification_snooze_timeout));
    }

    private void scheduleSnooze(long timeout)
    {
        try
        {
            Intent NextIntent = new Intent(App.getContext(), NotificationReceiver.class);
            NextIntent.setAction("com.sollevel.util.Util.wakeupScanNotification");
            // A fixed request code and action give the same PendingIntent on every snooze, so
            // setAlarm's cancel replaces any earlier snooze alarm.
            snoozeIntent = PendingIntent.getBroadcast(App.getContext(), 2, NextIntent,
                    PendingIntentFlags.getPendingFlags(0));
            setAlarm(App.getContext(), timeout, snoozeIntent);
            // The deadline is stored as wall-clock time because elapsed realtime restarts at boot,
            // and resetSnoozeNotification needs it to compute what is left.
            long nextNotificationTime = System.currentTimeMillis() + timeout;
            Logger.info(TAG, "snooze till next Notification Time :" + nextNotificationTime);
            UserPref credentialStore = UserPref.getInstance(App.getContext());
            credentialStore.setScanNotificationSnoozeState(true);
            credentialStore.setNextNotificationtime(nextNotificationTime);
            OMButtonTappedEvent be = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonType.SNOOZE);
            EventCenter.getInstance().broadcast(be);
        }
        catch (Exception e)
        {
            Logger.error(TAG,"Exception: " + e.getMessage());
        }
    }

    private void disableNotifications()
    {
        try
        {
            Logger.info(TAG, "Dont notify Notification");
            NotificationSettings notifySettings = NotificationSettings.getInstance(App.getContext());
            notifySettings.setAllNotificationsEnableState(false);
            OMButtonTappedEvent be = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonType.DONT_NOTIFY);
            EventCenter.getInstance().broadcast(be);
        }
        catch (Exception e)
        {
            Logger.error(TAG,"Exception: " + e.getMessage());
        }
    }

    public static ScanNotificationProcessor getInstance()
    {
        if (instance == null)
        {
            synchronized (ScanNotificationProcessor.class)
            {
                if (instance == null)
                {
                    instance = new ScanNotificationProcessor();
                }
            }
        }
        return instance;
    }

    // Cancel if the alarm is still set
    public void cancelWakeupAlert()
    {
        AlarmManager alarms = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        if (snoozeIntent != null)
        {
            alarms.cancel(snoozeIntent);
        }
    }

    public void process(String whichButton)
    {
        // Runs for every button value, including unrecognised ones, which then only remove the
        // notification.
        removeNotification(App.getContext());

        // whichButton must not be null, since equals is called on it.
        if (whichButton.equals("snooze"))
        {
            scheduleSnooze(getSnoozeTimeout());
        }
        else if (whichButton.equals("dontNotify"))
        {
            disableNotifications();
        }
    }

    public void removeNotification(Context context)
    {
        NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMgr.cancel(0);
    }

    public void resetSnoozeNotification()
    {
        try
        {
            UserPref credentialStore = UserPref.getInstance(App.getContext());
            if (credentialStore.getNotificationSnoozeState() == true)
            {
                long getnexttime = credentialStore.getNextNotificationtime();
                // With a deadline 30 minutes ahead, remaining is 1,800,000 and the alarm is
                // re-armed for that long; a past deadline gives zero or less and just clears the
                // flag.
                long remaining = getnexttime - System.currentTimeMillis();
                Logger.info(TAG, "reset Snoozing Notification after reboot with time:" + remaining);
                if (remaining > 0)
                {
                    scheduleSnooze(remaining);
                }
                else
                {
                    // simply reset notification snooze to false as tiime is already elapsed
                    credentialStore.setScanNotificationSnoozeState(false);
                }

            }
        }
        catch (Exception e)
        {
            Logger.error(TAG,"Exception: " + e.getMessage());
        }
    }
    public void setAlarm(Context context, long delay, PendingIntent pendingIntent)
    {
        Logger.info(TAG, "Setting timeout for snooze notification milli Seconds : " + delay);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves at most one pending alarm for this intent.
        alarms.cancel(pendingIntent);
        // ELAPSED_REALTIME does not wake the device, so the broadcast may arrive after the delay
        // once the device is awake.
        alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    public void wakeupNotification()
    {
        Logger.info(TAG, "SNOOZE Wakeup received");
        UserPref credentialStore = UserPref.getInstance(App.getContext());
        // Clearing the flag stops a later resetSnoozeNotification from re-arming a snooze that has
        // already fired.
        credentialStore.setScanNotificationSnoozeState(false);
    }
}
