package com.sollevel.jsonlog;

import android.content.Context;

import app.core.DimenIds;
import app.usage3.JsonLogDatabase;
import app.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Json logs utility class
 */
public class JsonLogUtils {

    /**
     * Helper method to get list of json log files to attach with send log email.
     * @param context Context
     * @return List<String> file paths
     */
    public static List<String> getSendLogFiles(Context context) {
        List<String> files = new ArrayList<String>();
        List<TicketHelper.TicketInfo> entries = new ArrayList<TicketHelper.TicketInfo>();
        entries.addAll(JsonLogDatabase.getInstance(context).getAllActivationData());
        entries.addAll(JsonLogDatabase.getInstance(context).getAllConnectionData());
        entries.addAll(JsonLogDatabase.getInstance(context).getAllCncData());
        // Reversed so later-added records are attached first when the size limit cuts the list.
        Collections.reverse(entries);
        if(entries.size() > 0) {
            int totalBytes = 0;
            File json_logDir = context.getDir("JsonLogs", Context.MODE_PRIVATE);
            String json_path = json_logDir.getAbsolutePath() + File.separator + "send";
            writeUploadStatus("******** START OF FILES THAT WERE ZIPPED **********", context);
            for(TicketHelper.TicketInfo ticketInfo : entries) {
                File zipFile = new File(json_path + File.separator + ticketInfo.zipFileName + ".zip");
                if (!zipFile.exists()) {
                   continue;
                }
                // Stops at the first file that would reach the limit, even if a smaller later file
                // would still fit.
                if ((totalBytes + zipFile.length()) >= context.getResources().getInteger(DimenIds.send_log_json_size_limit)) {
                    break;
                }
                // totalBytes is an int while file lengths are long; the sum only holds as long as
                // the limit stays within int range.
                totalBytes +=  zipFile.length();
                files.add(zipFile.getAbsolutePath());
                writeUploadStatus(ticketInfo.toString(), context);
            }
            writeUploadStatus("******** END OF FILES THAT WERE ZIPPED **********", context);
        }
        return files;
    }

    /**
     * Appends the given line to the failure records info file
     * @param info  JSON Log information
     * @param ctx   Context
     */
    public static void writeUploadStatus(String info, Context ctx) {
        try {
            File appDir = ctx.getDir("LOG", Context.MODE_PRIVATE);
            String lastLogPath = appDir.getAbsolutePath();
            File lastLog = new File(lastLogPath + File.separator + "failureRecordsInfo.txt");
            File oldLastLog = new File(lastLogPath + File.separator + "failureRecordsInfo.txt" + ".old");
            // If file size is more than 500KB, rename it as old file
            // and start writing again to new file
            if (lastLog.exists() && (lastLog.length() > 500000)) {
                if (oldLastLog.exists()) {
                    oldLastLog.delete();
                }
                lastLog.renameTo(oldLastLog);
            }
            // Opened in append mode so each call adds one line; an IOException only gets logged
            // and the line is lost.
            PrintWriter writer = new PrintWriter(new FileWriter(lastLog, true));
            writer.println(info);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.error("JsonLogUtils", e.getMessage());
        }
    }
}
