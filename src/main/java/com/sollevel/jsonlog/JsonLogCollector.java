/*
 * Gathers the app's JSON logs, troubleshoot logs, device snapshot and other log-directory files
 * into a JsonLogs/temp staging tree, zips that tree into JsonLogs/send, and records each zip as a
 * "Pending" entry in JsonLogDatabase. Every public collect method ends in collectAndQueueLogs. It
 * checks free internal memory, prunes stale and excess zips through performMaintenance and
 * enforceSizeLimit, then inserts the database entry, and stages, compresses and deletes the temp
 * tree only when that insert returns a positive id. Activation and cnc runs stage through
 * prepareTempLogs; connection runs use prepareLogsForUpload, which also writes a masked
 * accumulator snapshot. One shared instance holds the configured limits and the database handle,
 * and its synchronized methods make collections run one at a time.
 */
package com.sollevel.jsonlog;

import android.content.Context;
import android.content.res.Resources;

import app.core.DimenIds;
import app.core.ResourceIds;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorNode;
import app.events2.EventCenter;
import app.profile.UserPref;
import app.usage3.JsonLogDatabase;
import app.util.CoreUtil;
import app.util.DeviceSnapshot;
import app.util.Logger;
import app.util.RecursiveFile;
import app.util.SessionIdUtil;
import app.util.TextUtil;
import app.util.ZipUtil;

import com.fendatro.smartconnect.activation.ActivationType;
import com.sollevel.cnc.prefs.CncPreferences;
import com.sollevel.events.OMUploadLogsEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class is responsible for collecting the logs from respective types,
 * packing them into zip files and recording them in the log database for upload.
 */
public class JsonLogCollector {

    /**
     * Created once by getInstance; the Context passed on that first call is the one kept for every
     * later call.
     */
    private static JsonLogCollector instance = null;
    /**
     * logFolderSize is compared with directorySize, which sums bytes, while internalMemorySpace is
     * compared with CoreUtil.getFreeInternalMemoryInKB, so the two resource integers are in
     * different units.
     */
    private int logFolderSize, internalMemorySpace;
    /**
     * Age threshold handed to logStore.getOldestEntries by performMaintenance; set once in the
     * constructor by loadStaleLogTimeLimit.
     */
    private long staleLogTimeLimit;
    private JsonLogDatabase logStore;

    private Context context;

    /*
     * reading params from resources and storing in member variables
            1. folder size - maximum size of the send logs folder
            2. stale log time limit
            3. Internal memory space
    */
    private JsonLogCollector(Context context) {
        // The context must be stored before the resource reads below, because later helpers build
        // every JsonLogs and LOG path from this field.
        this.context = context;

        logFolderSize = context.getResources().getInteger(DimenIds.log_folder_size);

        loadStaleLogTimeLimit(context);

        internalMemorySpace = context.getResources().getInteger(DimenIds.internal_memory_space);

        logStore = JsonLogDatabase.getInstance(context);
    }

    /**
     * @param context
     * @return singleton instance
     */
    public synchronized static JsonLogCollector getInstance(Context context) {
        // Both the check and the creation happen under the class lock, so concurrent first calls
        // still build only one instance.
        if (instance == null) {
            instance = new JsonLogCollector(context);
        }

        return instance;
    }

    /**
     * enforce folder size limit by removing the oldest entry recursively
     *
     * @param journalList - list of tickets
     * @param sendDir     - determines the size of the directory that is
     *                    is holding the logs
     */
    private void trimOldestEntries(List<TicketHelper.TicketInfo> journalList, File sendDir) {
        // Deletes entries in the order the caller supplies, removing both the database row and its
        // zip, and re-measures the send folder after each one. Because the check comes after the
        // deletion, at least one entry is removed whenever the list is non-empty, even if the
        // folder was already under the limit.
        if (journalList == null || journalList.size() <= 0) {
            return;
        }

        for (TicketHelper.TicketInfo entry : journalList) {
            logStore.deleteEntry(entry.flow, entry.zipFileName);
            deleteZipFile(entry.zipFileName);

            if (directorySize(sendDir) <= logFolderSize) {
                break;
            }
        }
    }

    /**
     * Only regular files directly inside dir are counted; subdirectories and their contents add
     * nothing. A missing or empty directory gives 0.
     */
    private long directorySize(File dir) {
        long length = 0;

        if ((dir.listFiles() != null) && (dir.listFiles().length > 0)) {
            for (int i = 0; i < dir.listFiles().length; i++) {
                File f = dir.listFiles()[i];
                if (f.isFile()) {
                    length += f.length();
                }
            }
        }

        return length;
    }

    /**
     * delete zip file
     *
     * @param fileName
     */
    private void deleteZipFile(String fileName) {
        // Check if the file name is null
        if (TextUtil.isNullOrEmpty(fileName)) {
            return;
        }
        // Zips are looked up by bare name: "log_123" resolves to JsonLogs/send/log_123.zip,
        // matching the path collectAndQueueLogs writes.
        String sendFolderPath = CoreUtil.getSubDirectory(context,
                "JsonLogs", "send").getAbsolutePath();
        String filePath = sendFolderPath + File.separator + fileName + ".zip";
        RecursiveFile file = new RecursiveFile(filePath);
        if (filePath.contains(fileName))
            file.delete();
    }

    // gather the log files into JsonLogs/temp before compressing them
    private void prepareTempLogs(String serviceType) {
        // take the contents of log1.json and log2.json and place the data in a temp directory
        // under JsonLogs/temp/<serviceType> directory
        Logger.createTempLogFiles();
        // The two main JSON logs land under JsonLogs/temp/<serviceType>, so activation and cnc
        // zips keep them in a folder named after the flow.
        moveLogToTemp(Logger.tempLogFileName1, Logger.primaryLogFileName, serviceType);
        moveLogToTemp(Logger.tempLogFileName2, Logger.backupLogFileName, serviceType);

        // take the contents of tsLog1.json and tsLog2.json and place the data in a temp directory
        // under JsonLogs/temp/other directory
        Logger.createTempTSLogFiles();
        moveLogToOther(Logger.tempTsLogFileName1, Logger.troubleshootFileName1);
        // Each temp troubleshoot log targets its own destination name, so both copies are kept.
        moveLogToOther(Logger.tempTsLogFileName2, Logger.troubleshootFileName2);

        // Runs after the moves so the device snapshot and the remaining LOG files are copied, not
        // moved, and stay in place for later collections.
        copyDeviceSnapshotLogs();

        copyIxvirioLogs();

        // take all other files and place them in the temp directory
        // under JsonLogs/temp/other directory
        copyOtherLogs();
    }

    /**
     * Copies the whole files/ixvirio directory, if present, into JsonLogs/temp/other; any failure
     * is logged and collection continues without it.
     */
    private void copyIxvirioLogs() {
        try {
            File ixvirioSource =
                    new File(context.getFilesDir().getAbsolutePath() + File.separator + "ixvirio");
            RecursiveFile source =
                    new RecursiveFile(ixvirioSource.getAbsolutePath());
            if (source.exists()) {
                // folder for all other files
                // File::JsonLogs::temp::other
                String otherFolderPath = CoreUtil.getSubDirectory(context,
                        "JsonLogs", "temp").getAbsolutePath() + File.separator + "other";

                RecursiveFile out = new RecursiveFile(otherFolderPath);
                out.copyDir(ixvirioSource);
            }
        } catch (Exception e) {
            Logger.error("SMC.JsonLogCollector", e.getMessage());
        }
    }


    /**
     * Same staging as prepareTempLogs except the main logs go under JsonLogs/temp/log and the
     * accumulator snapshot is added. Any exception is logged at info level, so a failed step stops
     * the remaining steps but the caller still zips whatever was staged.
     */
    private void prepareLogsForUpload(AccumulatorGroup accumulatorGroup, String ssid) {
        try {
            // take the contents of log1.json and log2.json and place the data in a temp directory
            // under JsonLogs/temp/log directory
            Logger.createTempLogFiles();
            moveLogToLogFolder(Logger.tempLogFileName1, Logger.primaryLogFileName);
            moveLogToLogFolder(Logger.tempLogFileName2, Logger.backupLogFileName);

            // take the contents of tsLog1.json and tsLog2.json and place the data in a temp directory
            // under JsonLogs/temp/other directory
            Logger.createTempTSLogFiles();
            moveLogToOther(Logger.tempTsLogFileName1, Logger.troubleshootFileName1);
            // Each copy writes to its own destination name, so both are kept.
            moveLogToOther(Logger.tempTsLogFileName2, Logger.troubleshootFileName2);

            // take manager tree data and place the data in a temp directory
            writeSessionSnapshot(accumulatorGroup, ssid);

            copyDeviceSnapshotLogs();

            copyIxvirioLogs();

            // take all other files and place them in the temp directory
            // under JsonLogs/temp/other directory
            copyOtherLogs();
        } catch (Exception e) {
            // Failures are swallowed here, so collectAndQueueLogs cannot tell a partial staging
            // from a complete one.
            Logger.info("SMC.JsonLogCollector", e.getMessage());
        }
    }

    private void moveLogToTemp(String logFile, String destLogFile, String serviceType) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // A source that does not exist in the private LOG directory is skipped without error,
            // so a missing temp log simply leaves no file in the zip.
            File srcFile = new File(context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator + logFile);
            if (srcFile.exists()) {
                // folder for the service type
                // File::JsonLogs::temp::<serviceType>
                String baseFolderPath = CoreUtil.getSubDirectory(context,
                        "JsonLogs", "temp").getAbsolutePath();

                String destLogFilePath =
                        baseFolderPath + File.separator + serviceType + File.separator + destLogFile;

                File temp = new File(baseFolderPath + File.separator + serviceType);
                File outFile = new File(destLogFilePath);

                if (!temp.exists()) {
                    temp.mkdirs();
                }
                // FileOutputStream truncates an existing destination, so a leftover file from an
                // earlier run is overwritten, not appended to.
                if (!outFile.exists()) {
                    outFile.createNewFile();
                }

                in = new FileInputStream(srcFile);
                out = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int read;
                while ( (read = in.read(buffer)) > 0 ) {
                    out.write(buffer, 0, read);
                }

                // The source is deleted only after the whole copy loop finishes; an exception
                // during the copy jumps past this and leaves the source in place.
                if (srcFile.exists()) {
                    srcFile.delete();
                }
            }
        } catch (Exception ex) {
            Logger.error("SMC.JsonLogCollector", ex.getMessage());
        } finally {
            closeStreams(in, out);
        }
    }

    /**
     * Same copy-then-delete sequence as moveLogToTemp, but the destination is always
     * JsonLogs/temp/other, whatever the service type.
     */
    private void moveLogToOther(String debugLogFile, String destTsLogFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File srcFile = new File(context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator + debugLogFile);
            if (srcFile.exists()) {
                // folder for all other files
                // File::JsonLogs::temp::other
                String otherFolderPath = CoreUtil.getSubDirectory(context,
                        "JsonLogs", "temp").getAbsolutePath() + File.separator + "other";

                String destTsLogFilePath =
                        otherFolderPath + File.separator + destTsLogFile;

                File temp = new File(otherFolderPath);
                File outFile = new File(destTsLogFilePath);

                if (!temp.exists()) {
                    temp.mkdirs();
                }
                if (!outFile.exists()) {
                    outFile.createNewFile();
                }

                in = new FileInputStream(srcFile);
                out = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int read;
                while ( (read = in.read(buffer)) > 0 ) {
                    out.write(buffer, 0, read);
                }

                if (srcFile.exists()) {
                    srcFile.delete();
                }
            }
        } catch (Exception e) {
            Logger.error("SMC.JsonLogCollector", e.getMessage());
        } finally {
            closeStreams(in, out);
        }
    }


    /**
     * Variant used for connection uploads: the destination folder is the fixed name "log" instead
     * of the service type.
     */
    private void moveLogToLogFolder(String logFile, String destLogFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File srcFile = new File(context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator + logFile);
            if (srcFile.exists()) {
                // folder for the log files
                // File::JsonLogs::temp::log
                String baseFolderPath = CoreUtil.getSubDirectory(context,
                        "JsonLogs", "temp").getAbsolutePath();

                String destLogFilePath = baseFolderPath + File.separator + "log" + File.separator + destLogFile;

                File temp = new File(baseFolderPath + File.separator + "log");
                File outFile = new File(destLogFilePath);

                if (!temp.exists()) {
                    temp.mkdirs();
                }
                if (!outFile.exists()) {
                    outFile.createNewFile();
                }

                in = new FileInputStream(srcFile);
                out = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int read;
                while ( (read = in.read(buffer)) > 0 ) {
                    out.write(buffer, 0, read);
                }

                if (srcFile.exists()) {
                    srcFile.delete();
                }
            }
        } catch (Exception ex) {
            Logger.error("SMC.JsonLogCollector", ex.getMessage());
        } finally {
            closeStreams(in, out);
        }
    }

    private void copyDeviceSnapshotLogs() {
        // take the devicesnapshot logs and place the data in a temp directory
        // under JsonLogs/temp/devicesnapshot directory
        List<String> logFiles = new ArrayList<String>();
        // The single name copied into JsonLogs/temp/devicesnapshot; the same name is excluded in
        // copyOtherLogs so the snapshot is not staged twice.
        logFiles.add("deviceSnapshotLog.json");

        String basePath =
                CoreUtil.getSubDirectory(context, "JsonLogs", "temp").getAbsolutePath();
        File devicesnapshotDir = new File(basePath + File.separator + "devicesnapshot");
        if (!devicesnapshotDir.exists())
            devicesnapshotDir.mkdirs();

        File sourceDir = context.getDir("LOG", Context.MODE_PRIVATE);

        // Each file is copied separately inside its own try, so one failed copy does not stop the
        // rest.
        for (File source : sourceDir.listFiles()) {
            if (source.isFile() && logFiles.contains(source.getName())) {
                try {
                    RecursiveFile des =
                            new RecursiveFile(devicesnapshotDir + File.separator + source.getName());

                    des.copyFile(source);
                } catch (Exception e) {
                    Logger.error("SMC.JsonLogCollector", e.getMessage());
                }
            }
        }
    }

    /**
     * Copies every regular file in the LOG directory except the names listed below, so the main
     * logs, troubleshoot logs, OMDiagnostic.xml and the device snapshot never appear a second time
     * under JsonLogs/temp/other.
     */
    private void copyOtherLogs() {
        // take all other files and place them in the temp directory
        // under JsonLogs/temp/other directory
        List<String> logFiles = new ArrayList<String>();
        logFiles.add(Logger.primaryLogFileName);
        logFiles.add(Logger.backupLogFileName);
        logFiles.add(Logger.troubleshootFileName1);
        logFiles.add(Logger.troubleshootFileName2);
        logFiles.add("OMDiagnostic.xml");
        logFiles.add("deviceSnapshotLog.json");

        String basePath =
                CoreUtil.getSubDirectory(context, "JsonLogs", "temp").getAbsolutePath();
        File otherDir = new File(basePath + File.separator + "other");
        if (!otherDir.exists())
            otherDir.mkdirs();

        File sourceDir = context.getDir("LOG", Context.MODE_PRIVATE);
        for (File source : sourceDir.listFiles()) {
            if (source.isFile() && !logFiles.contains(source.getName())) {
                try {
                    RecursiveFile des =
                            new RecursiveFile(otherDir + File.separator + source.getName());

                    des.copyFile(source);
                } catch (Exception e) {
                    Logger.error("SMC.JsonLogCollector", e.getMessage());
                }
            }
        }
    }

    private void loadStaleLogTimeLimit(Context context) {

        // Default of 30 days in milliseconds: 30 * 24 * 60 * 60 = 2,592,000 as an int, then *
        // 1000l promotes to long, giving 2,592,000,000, which would exceed the int range.
        staleLogTimeLimit = 30 * 24 * 60 * 60 * 1000l;
        String staleLogTimeLimitString = "";

        try {
            staleLogTimeLimitString =
                    context.getResources().getString(ResourceIds.stale_log_time_limit);
            // The resource is read as a string and parsed, so a value such as "86400000" replaces
            // the default; a non-numeric value or a missing resource leaves the 30-day default.
            staleLogTimeLimit = Long.parseLong(staleLogTimeLimitString);
        } catch (NumberFormatException nfe) {
            Logger.error("SMC.JsonLogCollector", nfe.getMessage());
        } catch (Resources.NotFoundException nf) {
            Logger.error("SMC.JsonLogCollector", nf.getMessage());
        }
    }

    /**
     * Input is closed before output; if closing the input throws, the output close is skipped and
     * only the error is logged.
     */
    private void closeStreams(InputStream in, OutputStream out) {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ioe) {
            Logger.error("SMC.JsonLogCollector", ioe.getMessage());
        }
    }

    /**
     * Removes the whole JsonLogs/temp tree after each zip, so the next collection starts from an
     * empty staging area.
     */
    private void deleteTempDirectory() {
        try {
            String basePath =
                    CoreUtil.getSubDirectory(context, "JsonLogs", "temp").getAbsolutePath();
            RecursiveFile source = new RecursiveFile(basePath);
            source.delete();
        } catch (Exception e) {
            Logger.error("SMC.JsonLogCollector", e.getMessage());
        }
    }

    /**
     * An externally callable method to collect/backup activation logs
     * for post activation analysis. It is a synchronous operation.
     */
    public synchronized void collectActivationLogsInSync(String sessionId, String connectTraceId) {
        // Runs on the caller's thread. The connectTraceId travels in the configRequestReason slot
        // and so ends up in the activation metadata, with no open-market broadcast.
        collectAndQueueLogs("activation", sessionId, null, null, null, connectTraceId,
                null, null, false, false, false, null);
    }

    /**
     * An externally callable method to collect/backup cnc logs
     * for post cnc analysis. It is a synchronous operation.
     */
    public synchronized void collectCncLogsInSync(String sessionId, String clientStatus,
            String configRequestReason, String clientStatusCode, boolean updateOptionModesFlag, String activation) {
        // Runs on the caller's thread; the cnc values are passed through to CncMetaDataInfo
        // unchanged.
        collectAndQueueLogs("cnc", sessionId, null, null, clientStatus, configRequestReason,
                clientStatusCode, null, false, false, updateOptionModesFlag, activation);
    }

    /**
     * An externally callable method to collect/backup connection logs
     * for post connection analysis. It is a synchronous operation.
     */
    public synchronized void collectConnectionLogsInSync(String sessionId, String netname,
            String bssid, AccumulatorGroup accumulatorGroup, boolean isAuthenticated) {
        // Runs on the caller's thread; netname and bssid go into the connection entry, and
        // accumulatorGroup feeds both the metadata and the staged snapshot.
        collectAndQueueLogs("connection", sessionId, netname, bssid,  null, null,
                null, accumulatorGroup, isAuthenticated, false, false, null);
    }

    /*
        An externally callable method to collect/backup logs

        collectAndQueueLogs method takes all the logs and put them in a temporary directory along with
        accumulator data for user reference.

        Once the logs have been put, a zip file will be created for the all the contents in the directory
        and a log entry will be added to the log database.

     */
    public synchronized void collectLogs(final String serviceType, final String host, String traceId) {
        // The host argument is passed as the sessionId, and broadcastOpenMarket is true, so an
        // activation or cnc collection started here ends with an OMUploadLogsEvent.
        collectLogs(serviceType, host, null, null, traceId, null, false, true);
    }

    
    public synchronized void collectLogs(final String serviceType, final String sessionId, final String and,
            final String ssid, final String traceId, final AccumulatorGroup accumulatorGroup,
                                         final boolean isAuthenticated, final boolean broadcastOpenMarket) {
        // Work happens on a new thread, so this method returns at once; the lock held here covers
        // only starting the thread, and collectAndQueueLogs takes the same instance lock, so
        // queued runs still happen one at a time.
        new Thread(new Runnable() {
            public void run() {
                collectAndQueueLogs(serviceType, sessionId, and, ssid, null, traceId, null, accumulatorGroup,
                        isAuthenticated, broadcastOpenMarket, false, null);
            }
        }).start();
    }

    /**
     * Converts a "MM/dd/yyyy HH:mm:ss" string into compact "yyyyMMdd'T'HHmmss'Z'" form for file
     * names. Both formats use the default time zone, so the Z is literal text and the clock value
     * is not shifted.
     */
    private String formatTicketTime(String time) {
        String retVal = "";
        if (!TextUtil.isNullOrEmpty(time)) {
            try {
                DateFormat df1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

                Date date = df1.parse(time);
                retVal = df2.format(date);
            } catch (Exception ex) {
                // A parse failure, like a null or empty input, yields an empty string rather than
                // an exception.
                Logger.error("SMC.JsonLogCollector", ex);
            }

        }
        return retVal;
    }

    /**
     * Deletes the database row and the zip for every entry the store returns for the stale
     * threshold; it runs at the start of each collection that has enough free space.
     */
    public synchronized void performMaintenance() {

        long thresholdTime = staleLogTimeLimit;

        List<TicketHelper.TicketInfo> oldestEntries = logStore.getOldestEntries(thresholdTime);
        for (TicketHelper.TicketInfo entry : oldestEntries) {
            logStore.deleteEntry(entry.flow, entry.zipFileName);
            deleteZipFile(entry.zipFileName);
        }
    }

    private void deleteLegacyLogFiles() {
        String basePath =
                context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
        // Removes the log1.json and log2.json names from the LOG directory once a collection
        // attempt ends.
        Logger.deleteLogFile(basePath + "log1.json");
        Logger.deleteLogFile(basePath + "log2.json");
    }


    /**
     * Trims in three tiers and stops as soon as the send folder fits: first the list from
     * getNonAuthFailures(0) in the order the store returns it, then all activation entries, then
     * all connection entries, the last two sorted by TicketInfo's natural order first.
     */
    private void enforceSizeLimit(File sendFolder) {
        List<TicketHelper.TicketInfo> entries = logStore.getNonAuthFailures(0);
        trimOldestEntries(entries, sendFolder);
        if (directorySize(sendFolder) > logFolderSize) {
            entries = logStore.getAllActivationData();
            Collections.sort(entries);
            trimOldestEntries(entries, sendFolder);

            if (directorySize(sendFolder) > logFolderSize) {
                entries = logStore.getAllConnectionData();
                Collections.sort(entries);
                trimOldestEntries(entries, sendFolder);
            }
        }
    }

    /**
     * Writes the accumulator tree as text to JsonLogs/temp/accumulator after masking the user
     * name, activation email, each DHCPInfo's NIC, DNS1, DNS2, Gateway and DHCP values, and each
     * NetworkInfo client MAC address. A null tree writes nothing.
     */
    private void writeSessionSnapshot(AccumulatorGroup top, String ssid) {
        if (top == null)
            return;

        try {
            String emailAddress = UserPref.getInstance(context).getActivationEmail();
            String userCode = UserPref.getInstance(context).getUserName();

            String basePath = CoreUtil.getSubDirectory(context, "JsonLogs", "temp").getAbsolutePath();
            File accumulatorDir = new File(basePath + File.separator + "accumulator");
            if (!accumulatorDir.exists())
                accumulatorDir.mkdirs();

            String time = top.getValue("DeviceTime");
            String reportId = top.getValue("baseSessionId");

            // Empty fallbacks keep the name well-formed; with no ssid, no report id and an
            // unparsable time the name becomes "--.json".
            if (TextUtil.isNullOrEmpty(ssid))
                ssid = "";
            if (TextUtil.isNullOrEmpty(reportId))
                reportId = "";

            // Name is <formatted DeviceTime>-<checked ssid>-<baseSessionId>.json, so two snapshots
            // with the same time, ssid and id share one file.
            String fileName = formatTicketTime(time) + "-" + CoreUtil.invalidCharacterCheck(ssid)
                    + "-" + reportId + ".json";
            fileName = sanitizeFileName(fileName);
            File snapshotFile = new File(accumulatorDir + File.separator + fileName);

            if (!snapshotFile.exists())
                snapshotFile.createNewFile();

            RecursiveFile file = new RecursiveFile(snapshotFile.getAbsolutePath());
            if (file.exists()) {
                file.delete();
            }
            FileWriter fileWriter = new FileWriter(new File(file.getAbsolutePath()));
            BufferedWriter writer = new BufferedWriter(fileWriter);

            String text = CoreUtil.obfuscateParam(top.toString(),
                    userCode, 2, false);
            text = CoreUtil.obfuscateParam(text, emailAddress, 2, false);
            List<AccumulatorGroup> dhcpInfos =
                    top.getAllAccumulators("DHCPInfo");
            if (null != dhcpInfos) {
                for (AccumulatorGroup dhcpInfo : dhcpInfos) {
                    if (null != dhcpInfo) {
                        String nic = dhcpInfo.getValue("NIC");
                        String dns1 = dhcpInfo.getValue("DNS1");
                        String dns2 = dhcpInfo.getValue("DNS2");

                        String dhcp = dhcpInfo.getValue("DHCP");
                        String gateway = dhcpInfo.getValue("Gateway");

                        text = CoreUtil.obfuscateParam(text, nic,
                                1, false);

                        text = CoreUtil.obfuscateParam(text, dns1,
                                1, false);

                        text = CoreUtil.obfuscateParam(text, dns2,
                                1, false);

                        text = CoreUtil.obfuscateParam(text, gateway,
                                1, false);

                        text = CoreUtil.obfuscateParam(text, dhcp,
                                1, false);
                    }
                }
            }

            // obfuscated mac address
            if (dhcpInfos != null)
                dhcpInfos.clear();
            // MAC addresses are masked from every NetworkInfo group found in the tree, not only
            // the first.
            List<AccumulatorGroup> networkInfos = top.getAllAccumulators(
                    "NetworkInfo");

            if (null != networkInfos) {
                for (AccumulatorGroup networkInfo : networkInfos) {
                    if (networkInfo != null) {
                        String mac = networkInfo.getValue("clientMacAddress");
                        text = CoreUtil.obfuscateParam(text, mac, 1, false);
                    }
                }
            }

            // Nothing reaches the file until all masking is done; the writer is closed only on
            // this success path.
            writer.write(text);
            writer.close();
        } catch (Exception e) {
            Logger.error("SMC.JsonLogCollector", e.getMessage());
        }
    }

    /**
     * Turns the authentication flag into the status number stored with a connection entry: true
     * gives 1, false gives 0.
     */
    private int booleanToInt(boolean authenticated) {
        return authenticated?1:0;
    }

    /**
     * Builds the JSON metadata stored with a connection entry. With an Authentication group the
     * type is "auth" or empty and each child group whose connectionStatus is "0" becomes an auth
     * type; without one the type is "connection" and the method comes from NetworkInfo.authMethod.
     * A null tree returns the default metadata object.
     */
    private String buildSessionMetadata(AccumulatorGroup top, boolean isAuthenticated) {
        TicketHelper.ConnectionMetaInfo metaInfo = new TicketHelper.ConnectionMetaInfo();
        if (top != null) {
            AccumulatorGroup authentication = top.getAccumulator("Authentication");
            if(authentication != null) {
                metaInfo.type = isAuthenticated?"auth":"";

                String id = top.getValue("baseSessionId");

                metaInfo.sessionId =
                        TextUtil.isNullOrEmpty(id)?"":id;

                String statusCode = top.getValue("connectionStatusCode");
                if (!TextUtil.isNullOrEmpty(statusCode))
                    metaInfo.connectionStatusCode = Integer.parseInt(statusCode);

                List<AccumulatorNode> nodes = authentication.getList();
                for (AccumulatorNode node : nodes) {
                    if (node == null)
                        continue;

                    if (node instanceof AccumulatorGroup) {
                        AccumulatorGroup accumulator = (AccumulatorGroup) node;
                        TicketHelper.ConnectionMetaInfo.AuthType authType =
                                new TicketHelper.ConnectionMetaInfo.AuthType();

                        String status = accumulator.getValue("connectionStatus");

                        // Only children reporting status "0" are recorded; others are skipped
                        // entirely, so an Authentication group with no such child yields an empty
                        // authTypes list.
                        if (!TextUtil.isNullOrEmpty(status) && status.equalsIgnoreCase("0")) {
                            authType.method = accumulator.getName();
                            String code = accumulator.getValue("connectionStatusCode");
                            if (!TextUtil.isNullOrEmpty(code))
                                authType.statusCode =
                                    metaInfo.connectionStatusCode = Integer.parseInt(code);

                            String sessionId = accumulator.getValue("sessionId");
                            if (!TextUtil.isNullOrEmpty(sessionId))
                                authType.sessionId = sessionId;

                            metaInfo.authTypes.add(authType);
                        }
                    }
                }
            } else {
                // Non-authentication sessions still record the base session id and the top-level
                // status code, parsed the same way as above.
                metaInfo.type = "connection";

                String id = top.getValue("baseSessionId");

                metaInfo.sessionId =
                        TextUtil.isNullOrEmpty(id)?"":id;

                String statusCode = top.getValue("connectionStatusCode");
                if (!TextUtil.isNullOrEmpty(statusCode))
                    metaInfo.connectionStatusCode = Integer.parseInt(statusCode);

                AccumulatorGroup networkInfo =
                        top.getAccumulator("NetworkInfo");
                if (networkInfo != null) {
                    String authMethod = networkInfo.getValue("authMethod");
                    if (!TextUtil.isNullOrEmpty(authMethod))
                        metaInfo.method = authMethod;
                }
            }
        }
        return metaInfo.toJson().toString();
    }

    /**
     * Builds prefix + userName + "@" + domain, for example prefix "x", user "u1", domain "corp"
     * gives "xu1@corp"; with no user name the result is the empty string.
     */
    private String getUserAccount() {
        String account = "";

        UserPref userPref = UserPref.getInstance(context);
        String prefix = userPref.getPrefix();
        String userName = userPref.getUserName();
        String domain = userPref.getDomain();

        if (!TextUtil.isNullOrEmpty(userName)) {
            account = String.format("%s%s@%s", prefix, userName, domain);
        }

        // Covers an empty domain: "xu1@" is trimmed to "xu1".
        if (account.endsWith("@")) {
            StringBuilder sb = new StringBuilder(account);
            sb.deleteCharAt(sb.length() - 1);
            account = sb.toString();
        }

        return account;
    }

    /**
     * Does the whole collection under the instance lock: device snapshot, free-space check,
     * pruning, database insert, staging, zip, temp cleanup and legacy log removal, in that order.
     */
    private synchronized void collectAndQueueLogs(String serviceType, String sessionId, String netname, String bssid,
                                                  String clientStatus, String configRequestReason, String clientStatusCode,
                                                  AccumulatorGroup accumulatorGroup, boolean isAuthenticated,
                                                  boolean broadcastOpenMarket, boolean updateOptionModesFlag, String activation) {
        Logger.info("SMC.JsonLogCollector", "Initiating Log collection");

        String account = null;

        // create a copy of snapshot file before compressing the logs
        DeviceSnapshot.createSnapshot(context, false);

        // The device snapshot above is created before this check, so it is written even when
        // collection is then refused for lack of space.
        long remainingSpace = CoreUtil.getFreeInternalMemoryInKB();
        File sendDir = CoreUtil.getSubDirectory(context, "JsonLogs", "send");

        // Measured before performMaintenance runs, so the size check below uses the folder size
        // from before stale zips are removed.
        long sendDirSize = directorySize(sendDir);
        // Collection proceeds only when free memory in KB is strictly greater than the configured
        // minimum; otherwise nothing is staged or recorded.
        if (remainingSpace > internalMemorySpace) {
            performMaintenance();

            if (sendDirSize > logFolderSize) {
                enforceSizeLimit(sendDir);
            }

            File tempDir = CoreUtil.getSubDirectory(context, "JsonLogs", "temp");

            long currentTime = System.currentTimeMillis();

            // One timestamp names both the database flow and the zip, for example currentTime
            // 123456 gives flow "123456" and file JsonLogs/send/log_123456.zip, which is how
            // deleteZipFile later finds it.
            String flow = String.valueOf(currentTime);
            String compressedFileName = "log_" + currentTime;

            String compressedFilePath = sendDir.getAbsolutePath() + File.separator + compressedFileName + ".zip";

            String type = serviceType;

            // Switching on a String throws NullPointerException for a null serviceType; any value
            // other than the three cases inserts nothing and creates no zip.
            switch (type) {
                case "activation":
                    TicketHelper.ActivationMetaDataInfo activationMetaDataInfo = new TicketHelper.ActivationMetaDataInfo(sessionId,
                            flow, CoreUtil.getAppId(context), ActivationType.getActivationType(),
                            SessionIdUtil.getJsessionId(), configRequestReason);
                    long ticketId = logStore.insertActivationData(sessionId, flow, compressedFileName, "Pending",
                            activationMetaDataInfo);

                    // Staging and compression happen only after the database row exists, so every
                    // zip has an entry; a failed insert leaves no zip and no staged files.
                    if (ticketId > 0) {
                        prepareTempLogs("activation");

                        // Compress temp dir contents.
                        ZipUtil.addFilesToZipFile(tempDir, compressedFilePath);
                        // Deleting temp right after zipping keeps one run's files out of the next
                        // run's archive.
                        deleteTempDirectory();
                        // Only the threaded collectLogs entry point sets this flag; the
                        // synchronous activation and cnc methods pass false.
                        if (broadcastOpenMarket) {
                            EventCenter.getInstance().broadcast(new OMUploadLogsEvent());
                        }
                    }

                    break;

                case "cnc":
                    TicketHelper.CncMetaDataInfo cncMetaDataInfo = new TicketHelper.CncMetaDataInfo(clientStatus, CncPreferences.getInstance(context).getCncToken(),
                            clientStatusCode, configRequestReason, flow, updateOptionModesFlag, activation);
                    ticketId = logStore.insertCncData(sessionId, flow, compressedFileName, "Pending",
                            cncMetaDataInfo);

                    if (ticketId > 0) {
                        prepareTempLogs("cnc");

                        // Compress temp dir contents.
                        ZipUtil.addFilesToZipFile(tempDir, compressedFilePath);
                        deleteTempDirectory();
                        if (broadcastOpenMarket) {
                            EventCenter.getInstance().broadcast(new OMUploadLogsEvent());
                        }
                    }

                     break;

                case "connection":
                    String sessionMetaData = buildSessionMetadata(accumulatorGroup, isAuthenticated);
                    int status = booleanToInt(isAuthenticated);
                    account = getUserAccount();

                    ticketId = logStore.insertConnectionData(sessionId, netname, bssid, account, flow, compressedFileName, "Pending", status, sessionMetaData);

                    // Connection zips never broadcast OMUploadLogsEvent, whatever
                    // broadcastOpenMarket holds.
                    if (ticketId > 0) {
                        prepareLogsForUpload(accumulatorGroup, netname);

                        // Compress temp dir contents.
                        ZipUtil.addFilesToZipFile(tempDir, compressedFilePath);
                        deleteTempDirectory();
                    }
                    break;
            }

            // Runs for every service type, including ones that created no zip.
            deleteLegacyLogFiles();
        } else {
            Logger.error("SMC.JsonLogCollector", "Not enough space in internal memory. Not writing logs");
        }
    }

    /**
     * Replaces \ / * " ? | < > with underscores and caps the length: a name of 255 or more
     * characters keeps its first 250 and gains ".json", giving exactly 255, for example 300
     * characters become 255.
     */
    private String sanitizeFileName(String name) {

        // reserved characters not allowed in windows and linux
        String str = name.replaceAll("[\\\\/*\"?|<>]","_");

        // keep the file name below 255 characters
        if (str.length() >= 255)
            str = str.substring(0,250) + ".json";

        return str;
    }

}
