/*
 * Enforces a session time limit with two elapsed-realtime wake-up alarms, one for a warning and
 * one for the timeout, both broadcasting the same action. Settings arrive through setters as
 * "H:M:S" strings: sessionTimeout is the total limit, and warnBefore is how long before the end
 * the warning fires. startControl cancels existing alarms and computes the absolute timeout,
 * either from now for a new session (then saved in ApplicationPrefs) or from the saved value, and
 * sets both alarms. isSessionLimitExceed checks against that saved value, and handleDisconnect
 * marks the session ended and disconnects through ConnectionManager.
 */
package app.policy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.network.ConnectionManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.Logger;

public class SessionLimitController {

    private Context context;

    private boolean timeoutEnabled;

    private String sessionTimeout;

    private String warnBefore;

    private boolean warnSessionTimeout;

    /**
     * Alarm intent for the end of the session, created with request code 2.
     */
    private PendingIntent sessionTimeoutIntent;

    /**
     * Alarm intent for the warning, created with request code 1.
     */
    private PendingIntent alertIntent;

    /**
     * startControl sets this to 1; otherwise it changes only through setAlarmType.
     */
    private int alarmType;

    /**
     * Set by trackNotification. getSessionLimitNotification and getSessionLimitNotificationID read
     * from it, so trackNotification must run before them.
     */
    private NotificationHolder notificationHolder;

    private static SessionLimitController instance;

    /**
     * True after handleDisconnect and reset by startControl.
     */
    private boolean sessionEnded = false;

    private boolean sessionControlRunning;

    private String warningMessageId;

    private static final String LOG_TAG = "OM.WIFISessionLimit";
    // private constructor
    private SessionLimitController(Context context) {
        this.context = context;
    }

    public static SessionLimitController getInstance(Context context) {
        if (instance == null) {
            instance = new SessionLimitController(context);
        }
        return instance;
    }

    /**
     * Besides cancelling the alarms, this clears sessionControlRunning and removes the tracked
     * notification. Intents that were never created are skipped.
     */
    public void cancelAlert() {
        Logger.debug(LOG_TAG, "scheduled alert canceled");
        sessionControlRunning = false;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            if (alertIntent != null) {
                alarmManager.cancel(alertIntent);
            }
            if (sessionTimeoutIntent != null) {
                alarmManager.cancel(sessionTimeoutIntent);
            }
        }

        if (notificationHolder != null) {
            getSessionLimitNotification().cancel(getSessionLimitNotificationID());
        }
    }

    public int getAlarmType() {
        return alarmType;
    }

    public long getAlertTime() {
        // Returns the delay in ms from session start to the warning, which is the total limit
        // minus warnBefore, or 0 when warnBefore is null or not numeric. Example: a timeout of
        // "01:00:00" (3,600,000) with warnBefore "00:05:00" (300,000) gives 3,300,000.
        long timeBeforeAlert = 0;
        if(getWarnbefore() == null) return timeBeforeAlert;

        String warnbeforeStr = getWarnbefore();
        // The string must have exactly the H:M:S form. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, which the NumberFormatException catch does not handle.
        String[] warnbeforeTimeout = warnbeforeStr.split(":");
        try {
            int hours = Integer.valueOf(warnbeforeTimeout[0]);
            int mins  = Integer.valueOf(warnbeforeTimeout[1]);
            int secs  = Integer.valueOf(warnbeforeTimeout[2]);
            long warningScheduledTime = (long) (hours * 60 * 60 * 1000) +  (mins * 60 * 1000) + (secs * 1000);
            timeBeforeAlert = getTimeoutTime() - warningScheduledTime;
        } catch (NumberFormatException ex) {
            Logger.info(LOG_TAG, "not a valid number formate");
        }
        return timeBeforeAlert;
    }

    public NotificationManager getSessionLimitNotification() {
        // Requires trackNotification to have been called first.
        return notificationHolder.getSessionNotification();

    }

    public int getSessionLimitNotificationID() {

        return notificationHolder.getSessionNotificationID();

    }

    public String getSessionTimeout() {
        return sessionTimeout;
    }

    public long getTimeoutTime() {
        // Converts sessionTimeout from "H:M:S" to milliseconds; for example "00:30:15" gives
        // 1,815,000. A null or non-numeric value yields 0, which startControl treats as no limit.
        String sessionTimeOutStr = getSessionTimeout();
        long sessionTimeOut = 0;
        if(sessionTimeOutStr == null) return sessionTimeOut;

        String[] sessionTimeout = getSessionTimeout().split(":");
        //convert this time to milli seconds
        try {
            int hours = Integer.valueOf(sessionTimeout[0]);
            int mins  = Integer.valueOf(sessionTimeout[1]);
            int secs  = Integer.valueOf(sessionTimeout[2]);
            sessionTimeOut = (long) (hours * 60 * 60 * 1000) + (mins * 60 * 1000) + (secs * 1000);

        } catch (NumberFormatException ex) {
            Logger.info(LOG_TAG, "not a valid number formate");
        }
        return sessionTimeOut;
    }

    public String getWarnbefore() {
        return warnBefore;
    }
    public String getWarningMessageId() {
        return warningMessageId;
    }

    public void handleDisconnect() {
        // sessionEnded stays true until the next startControl.
        sessionControlRunning = false;
        sessionEnded = true;
        ConfigManager.getInstance(context).disableSessionAutoConnect(true);
        ConnectionManager.getInstance(context).disconnect(ConnectionManager.SwitchAction.DISABLE, true, null);
    }

    public boolean isSessionControlRunning() {
        return sessionControlRunning;
    }

    public boolean isSessionEnded() {
        return sessionEnded;
    }

    public boolean isSessionLimitExceed() {
        // The saved value is the absolute timeout in elapsed-realtime ms. Subtracting (timeout −
        // alert delay), which equals the warnBefore duration, gives the warning moment. Example: a
        // saved value of 10,000,000 with a one hour limit and a five minute warning gives
        // 10,000,000 − 300,000 = 9,700,000.
        long timeoutAt = ApplicationPrefs.getInstance(context).getSessionLimitTimeout() - (getTimeoutTime() - getAlertTime());
        boolean isTimeOut = false;
        Logger.info(LOG_TAG, String.format("timeout at = %d,  passed time = %d ", timeoutAt, SystemClock.elapsedRealtime()));
        // Results of zero or less are never treated as exceeded.
        if (timeoutAt > 0 && timeoutAt < SystemClock.elapsedRealtime())
            isTimeOut = true;

        return isTimeOut;
    }

    public boolean isTimeoutEnabled() {
        return timeoutEnabled;
    }

    public void setAlarm(long alarmTime, PendingIntent pendingIntent) {
        Logger.info(LOG_TAG, "WIFISEssionController setting an alarm and alarm type");
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Cancelling first replaces any alarm already set for the same intent.
            // ELAPSED_REALTIME_WAKEUP counts time since boot, matching the
            // SystemClock.elapsedRealtime values used by startControl, and wakes the device.
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);

        }
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public void setSessionTimeout(String timeout) {
        this.sessionTimeout = timeout;
    }

    public void setTimeoutEnabled(boolean timeoutEnabled) {
        this.timeoutEnabled = timeoutEnabled;
    }

    public void setWarnbefore(String warnbefore) {
        this.warnBefore = warnbefore;
    }
    public void setWarningMessageId( String id) {
        this.warningMessageId = id;
    }
    public void setWarntimeout(boolean isWarntimeout) {
        this.warnSessionTimeout = isWarntimeout;
    }

    public void startControl(Class activity, boolean isNewSession) {

        Logger.info(LOG_TAG, "Wifi session started");

        // Resetting sessionEnded and cancelling existing alarms first means a repeated call
        // replaces the earlier schedule.
        sessionEnded = false;
        // Cancel if an alert already exists
        cancelAlert();
        setAlarmType(1);
        Intent i = new Intent();
        if (activity != null)
            i.setComponent(new ComponentName(context, activity));
        // Both pending intents wrap this same action and component and differ only by request
        // code, so they remain two separate alarms.
        i.setAction("com.fendaTro.OpenMobile.util.Warning");

        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
        // there; earlier versions pass no flags.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            sessionTimeoutIntent = PendingIntent.getBroadcast(context, 2, i, 0);
            alertIntent = PendingIntent.getBroadcast(context, 1, i, 0);
        }else{

            sessionTimeoutIntent = PendingIntent.getBroadcast(context, 2, i, PendingIntent.FLAG_IMMUTABLE);
            alertIntent = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_IMMUTABLE);
        }
        long timeoutAt = getTimeoutTime();
        long alertAt = getAlertTime();
        // If the limit or the warning parses to 0, the method returns after cancelling. No alarms
        // are set and sessionControlRunning stays false.
        if(timeoutAt == 0 || alertAt == 0) return;

        // For a new session, the delays are added to the current elapsed time and the timeout is
        // saved. Example: at 1,000,000 ms with a one hour limit and a five minute warning, the
        // timeout is 4,600,000 and the alert is 4,300,000.
        if (isNewSession) {
            timeoutAt += SystemClock.elapsedRealtime();
            alertAt += SystemClock.elapsedRealtime();
            ApplicationPrefs.getInstance(context).setSessionLimitTimeout(timeoutAt);
        } else {
            // For a resumed session, the saved absolute timeout is reused and the alert is placed
            // warnBefore earlier, so a restart does not extend the session.
            timeoutAt = ApplicationPrefs.getInstance(context).getSessionLimitTimeout();
            alertAt = timeoutAt - (getTimeoutTime() - getAlertTime());
        }
        Logger.info(LOG_TAG,String.format("Session time out time = %d , Session alert time = %d , Current time = %d", timeoutAt, alertAt, SystemClock.elapsedRealtime()));
        setAlarm(timeoutAt, sessionTimeoutIntent);
        setAlarm(alertAt, alertIntent);
        // Set only after both alarms have been scheduled.
        sessionControlRunning = true;
    }

    public void trackNotification(NotificationManager notificationManager, int notificationID) {
        // Replaces any earlier tracked notification; cancelAlert removes only the latest one.
        notificationHolder = new NotificationHolder(notificationManager, notificationID);
    }

    public boolean warnSessionTimeout() {
        return warnSessionTimeout;
    }


    /**
     * Pairs the NotificationManager with the id of the session-limit notification so cancelAlert
     * can remove it.
     */
    private class NotificationHolder {

        private NotificationManager notificationManager;

        private int notificationId;

        public NotificationHolder(NotificationManager nManager, int notificationID) {
            notificationManager = nManager;
            notificationId = notificationID;
        }

        public NotificationManager getSessionNotification() {
            return notificationManager;
        }

        public int getSessionNotificationID() {
            return notificationId;
        }

    }
}
