/*
 * Appends device events to a private log file, one JSON object per line, each with a timestamp
 * ("d") and the joined message ("c"). When the file grows past 100 KB it is renamed to a single
 * ".old" backup before the next write. createInstance must run before log, because appendToLog
 * reads the context and formatter that it stores. log holds the class lock, so entries from
 * different threads never interleave.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A class responsible for logging device events in the form of a Json file.
 */
public class DeviceEventLog {
    /**
     * Null until createInstance is called. log cannot find the LOG directory before then.
     */
    private static Context appContext;
    private static SimpleDateFormat timestampFormat;

    private static void appendToLog(String content) {
        String directoryPath = appContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        File file = new File(directoryPath + File.separator + "deviceEventLog.json");
        // Rotation is checked before writing, so the live file can pass 100 KB (102,400 bytes) by
        // one entry. For example, a 102,401-byte file becomes the backup and the new entry starts
        // a fresh file.
        if (file.exists() && file.length() > (100 * 1024)) {
            File oldFile = new File(directoryPath + File.separator + "deviceEventLog.json.old");
            if (oldFile.exists()) {
                // The old backup is removed first so the rename has a free target. Only one
                // previous generation is kept.
                oldFile.delete();
            }
            file.renameTo(oldFile);
        }

        PrintWriter out = null;
        try {
            // Append mode keeps earlier entries, and println ends each JSON object with a newline.
            out = new PrintWriter(new FileWriter(file, true));
            JSONObject logEntry = new JSONObject();
            logEntry.put("d", timestampFormat.format(new Date()));
            logEntry.put("c", content);
            out.println(logEntry.toString());
            out.flush();
        } catch (Exception e) {
            // Write or JSON failures are only logged, so log never throws to its caller.
            Logger.e("OM.DeviceEventLog", e.getMessage());
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }

    public static void createInstance(Context context) {
        appContext = context;
        // The US locale keeps digits and the zone offset from changing with the device language.
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    }

    /**
     * appendToLog has no lock of its own and is reached only through here, so this lock also
     * covers the size check and the rename.
     */
    public synchronized static void log(Object... args) {
        String content = Logger.getConcatenatedString(args);
        appendToLog(content);
    }
}
