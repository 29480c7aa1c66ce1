/*
 * A single instance that owns the Demeter recorder, uploader and traffic counters and ties them to
 * the heartbeat. initialize must run for heartbeats to be heard: it subscribes to
 * OMHeartBeatRecordEvent and schedules the periodic heartbeat. Each event then runs
 * recordHeartbeat on its own thread. That measures traffic, writes one heartbeat record file,
 * resets the cellular counters and uploads the queue. updateDeviceRecord writes a master record
 * and uploads on its own. deleteDemeterRecords wipes the queued files and stored state without
 * needing the instance.
 */
package com.sollevel.demeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import app.core.BoolFlags;
import app.core.ResourceIds;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.CoreUtil;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.NamedThread;

import com.fendaTro.OpenMobile.support.PendingIntentFlags;
import com.sollevel.demeter.record.CellRecord;
import com.sollevel.demeter.record.DeviceRecord;
import com.sollevel.demeter.record.NetworkRecord;
import com.sollevel.demeter.record.RecordBuilderFactory;
import com.sollevel.demeter.record.ScanRecord;
import com.sollevel.events.OMHeartBeatRecordEvent;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs Demeter, the device and network quality records: it keeps the device record, and on each
 * heartbeat (a scheduled HeartbeatRecordService job, or a HeartbeatReceiver alarm) it records the
 * device, the cellular use since the last heartbeat, the Wi-Fi session's use and the networks and
 * cells in view, and uploads the queued records to the SQM server.
 */
public class DemeterManager {
    private static final String TAG = "OM.DemeterManager";

    /**
     * Part of the file name of the device ("master") records; the uploader keeps these longer
     * than the others when it trims the queue.
     */
    public static final String MASTER_RECORD_MARKER = "master";

    static final String HEARTBEAT_RECORD = "heartbeat";
    /**
     * uploadRecords and deleteDemeterRecords both find the queue through this pair of directory
     * names.
     */
    static final String RECORD_DIR = "Demeter";
    static final String RECORD_SUB_DIR = "Queued/Records";

    /**
     * Lets scheduleHeartbeat find a heartbeat job that is already pending instead of scheduling a
     * second one.
     */
    private static final int HEARTBEAT_JOB_ID = 10342;
    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms, used both as the job period and as the alarm
     * interval.
     */
    private static final long HEARTBEAT_INTERVAL_MILLIS = 6 * 60 * 60 * 1000L;

    private static DemeterManager instance;

    private final Context context;
    private final DemeterUploader uploader;
    private DemeterRecorder recorder;
    private DualTrafficCounter trafficCounter;
    private MobileRecordProvider mobileRecordProvider;
    private HeartbeatListener heartbeatListener;

    private DemeterManager(Context context) {
        this.context = context;
        this.uploader = new DemeterUploader(context);
        // A recorder exists from construction, so updateDeviceRecord works before initialize.
        // initialize replaces it with one that carries the dbSave choice.
        this.recorder = new DemeterRecorder(false, context);
    }

    /**
     * Returns null when the build turns Demeter off.
     */
    public static synchronized DemeterManager getInstance(Context context) {
        // Checked on every call, before the instance is created or returned.
        if (context.getResources().getBoolean(BoolFlags.disable_demeter))
            return null;
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            // Falls back to the given context when getApplicationContext returns null.
            instance = new DemeterManager(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * Starts recording: heartbeats are listened to and scheduled.
     *
     * @param dbSave marks the records to be saved by the server
     */
    public synchronized void initialize(boolean dbSave) {
        // The recorder is rebuilt on every call so a new dbSave value takes effect. The counter,
        // provider and listener are created only once, so repeated calls never subscribe twice.
        recorder = new DemeterRecorder(dbSave, context);
        if (trafficCounter == null)
            trafficCounter = new DualTrafficCounter(context);
        if (mobileRecordProvider == null)
            mobileRecordProvider = new MobileRecordProvider(context);
        if (heartbeatListener == null) {
            heartbeatListener = new HeartbeatListener();
            EventCenter.getInstance().subscribe(OMHeartBeatRecordEvent.class, heartbeatListener);
        }
        // Runs on every initialize, and returns early when the heartbeat job is already pending.
        scheduleHeartbeat();
    }

    /**
     * The heartbeat is a periodic job; where the job scheduler is missing or refuses it, a
     * repeating alarm to HeartbeatReceiver gives it instead.
     */
    private void scheduleHeartbeat() {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                // A pending heartbeat job is kept as it is, including its period.
                for (JobInfo job : scheduler.getAllPendingJobs()) {
                    if (job.getId() == HEARTBEAT_JOB_ID)
                        return;
                }
                JobInfo job = new JobInfo.Builder(HEARTBEAT_JOB_ID, new ComponentName(context, HeartbeatRecordService.class))
                        .setPeriodic(HEARTBEAT_INTERVAL_MILLIS)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();
                // Only a successful schedule returns here. A refused job, a missing scheduler or
                // an exception falls through to the alarm.
                if (scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS)
                    return;
            }
        } catch (Exception e) {
            Logger.error(TAG, "unable to schedule the heartbeat: " + e.getMessage());
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;
        // Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on every call, so
        // setting the alarm again replaces the earlier one instead of adding a second.
        PendingIntent heartbeat = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartbeatReceiver.class),
                PendingIntentFlags.getPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        // ELAPSED_REALTIME does not wake the device. The first heartbeat comes one interval from
        // now, not at once.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL_MILLIS,
                HEARTBEAT_INTERVAL_MILLIS, heartbeat);
    }

    /**
     * The device record as it stands now.
     */
    public DeviceRecord getDeviceRecord() {
        DeviceRecord.Builder builder = (DeviceRecord.Builder) RecordBuilderFactory.createBuilder(1);
        return RecordContextBuilder.buildDeviceRecord(builder, getDeviceInfo());
    }

    private RecordContextBuilder.DeviceInfo getDeviceInfo() {
        RecordContextBuilder.DeviceInfo info = new RecordContextBuilder.DeviceInfo();
        info.installId = ApplicationPrefs.getInstance(context).getClientID();
        info.manufacturerName = Build.MANUFACTURER;
        info.modelName = Build.MODEL;
        info.productName = context.getString(ResourceIds.entity_name);
        try {
            // If the package info is missing, productVersion stays unset and the record is still
            // built.
            info.productVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        }
        info.language = Locale.getDefault().getLanguage();
        info.osVersion = DeviceIdentifier.getAndroidRelease();
        ConfigManager config = ConfigManager.getInstance(context);
        info.profileId = config.getProfileID();
        info.profileVersion = config.getProfileVersion();
        info.sdkVersion = CoreUtil.getSDKVersion();
        return info;
    }

    /**
     * Records the device record as a master record and uploads the queue.
     */
    public void updateDeviceRecord() {
        // The record is built on the caller's thread; only the writing and the upload move to the
        // new thread.
        final DeviceRecord record = getDeviceRecord();
        if (record == null)
            return;
        new NamedThread("OM.DemeterDeviceRecord") {
            @Override
            public void run() {
                recorder.createRecordFile(context, MASTER_RECORD_MARKER, record.getJSONObject().toString());
                uploader.uploadRecords(RECORD_DIR, RECORD_SUB_DIR);
            }
        }.start();
    }

    /**
     * Records one heartbeat and uploads the queued records; runs on the caller's thread.
     */
    void recordHeartbeat() {
        try {
            if (trafficCounter == null)
                trafficCounter = new DualTrafficCounter(context);
            // Both counters are updated before any record is built, so the cell record and the
            // Wi-Fi session record use the same readings.
            trafficCounter.updateCellTrafficCounter();
            trafficCounter.updateWifiTrafficCounter();

            CellRecord cellRecord = RecordContextBuilder.buildCellRecord(context, trafficCounter);
            // The new cell record is added to the stored list and also saved as the last cell
            // record. The list is what goes into this heartbeat.
            DemeterPrefs.appendCellRecord(context, cellRecord);
            DemeterPrefs.saveLastCellRecord(context, cellRecord);

            long now = System.currentTimeMillis();
            JSONObject heartbeat = new JSONObject();
            heartbeat.put("timeStamp", now);
            DeviceRecord deviceRecord = getDeviceRecord();
            // A null device record leaves deviceRecord out of the JSON.
            if (deviceRecord != null)
                heartbeat.put("deviceRecord", deviceRecord.getJSONObject());
            JSONArray cellRecords = new JSONArray();
            List<CellRecord> cells = DemeterPrefs.getCellRecords(context);
            if (cells != null) {
                for (CellRecord cell : cells)
                    cellRecords.put(cell.getJSONObject());
            }
            heartbeat.put("cellRecords", cellRecords);
            heartbeat.put("wifiSessionRecord", RecordContextBuilder.buildWifiSessionRecord(trafficCounter).getJSONObject());

            ScanRecord scanRecord = buildScanRecord();
            // The scan record is optional; a failure in buildScanRecord only leaves it out.
            if (scanRecord != null)
                heartbeat.put("scanRecord", scanRecord.getJSONObject());

            recorder.createRecordFile(context, HEARTBEAT_RECORD, heartbeat.toString());

            // the cellular use is now on record: the next heartbeat counts from here
            DemeterPrefs.clearCellRecords(context);
            // The stored timestamp is the same value as the heartbeat's timeStamp field.
            DemeterPrefs.saveHeartbeatCellTimestamp(context, now);
            trafficCounter.resetCellCounter();
        } catch (JSONException e) {
            Logger.error(TAG, "heartbeat record: " + e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG, "heartbeat record failed: " + e.getMessage());
        }
        // The upload and the upload time run even when recording failed, so records queued by
        // earlier heartbeats still go out.
        uploader.uploadRecords(RECORD_DIR, RECORD_SUB_DIR);
        ApplicationPrefs.getInstance(context).setLastDemeterUploadTime(System.currentTimeMillis());
    }

    /**
     * The networks and cells in view; null when they cannot be read.
     */
    private ScanRecord buildScanRecord() {
        try {
            List<NetworkRecord> networks = RecordContextBuilder.getNetworkRecordList(context);
            // Only the Wi-Fi list and the mobile record are filled, and the other two arguments
            // are null. Before initialize, mobileRecordProvider is null, so the mobile record is
            // null too.
            return RecordContextBuilder.buildScanRecord(RecordContextBuilder.buildScanListRecord(networks),
                    null, mobileRecordProvider != null ? mobileRecordProvider.getMobileRecord() : null, null);
        } catch (Exception e) {
            Logger.error(TAG, "scan record: " + e.getMessage());
            return null;
        }
    }

    /**
     * Deletes the queued records and the stored Demeter state.
     */
    public static void deleteDemeterRecords(Context context) {
        // Needs only the context, so it works whether or not the instance exists. Only plain files
        // are deleted, and subdirectories are left alone.
        File dir = CoreUtil.getSubDirectory(context, RECORD_DIR, RECORD_SUB_DIR);
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.delete())
                    Logger.error(TAG, "unable to delete " + file.getName());
            }
        }
        // The preferences are cleared even when the directory or its listing is missing.
        DemeterPrefs.clearCellRecords(context);
        DemeterPrefs.clearLastCellRecord(context);
        DemeterPrefs.clearVpnRecords(context);
        DemeterPrefs.clearLastVpnRecord(context);
        DemeterPrefs.clearSessionRecord(context);
        DemeterPrefs.clearSessionIds(context);
        DemeterPrefs.clearInactiveSpeedRecords(context);
        DemeterPrefs.clearInactiveCellularRating(context);
    }

    private class HeartbeatListener extends OMEventReceiver<OMHeartBeatRecordEvent> {
        @Override
        public void onEvent(OMHeartBeatRecordEvent event) {
            // recordHeartbeat writes files and uploads, so it runs off the thread that delivers
            // the event.
            new NamedThread("OM.DemeterHeartbeat") {
                @Override
                public void run() {
                    recordHeartbeat();
                }
            }.start();
        }
    }
}
