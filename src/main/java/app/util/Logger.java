package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.permission.PermissionManager;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.cnc.CncLog;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.jsonlog.network.NetworkLog;

/**
 * Prints log message based on the level
 */
public class Logger
{
	// 2 = verbose
	// 3 = debug
	// 4 = info
	// 5 = warn
	// 6 = error
	// 7 = wtf
	// 8 = never logged; as log level it disables logging

    /**
     * Log ID for the primary log file which is a JSON file.
     */
    public static String primaryLogFileName = "smartlog1.json";
    
    /**
     * Log ID for the secondary or backup log file which is a JSON file.
     */
    public static String backupLogFileName = "smartlog2.json";
    
    /**
     * Temp LogID of the primary log file which is stored temporarily.
     */
    public static String tempLogFileName1 = "temp_log1.json";
    
    /**
     * Temp LogID of the secondary or backup log file which is stored temporarily. 
     */
    public static String tempLogFileName2 = "temp_log2.json";
    
    /**
     *  Temp LogID of the primary troubleshoot log file which is stored temporarily.
     */
    public static String tempTsLogFileName1 = "temp_ts_log1.json";
    
    /**
     * Temp LogID of the secondary or backup troubleshoot log file which is stored temporarily.
     */
    public static String tempTsLogFileName2 = "temp_ts_log2.json";
    
    /**
     * Troubleshoot LogID of the primary troubleshoot log file.
     */
    public static String troubleshootFileName1 = "troubleshoot1.json";
    
    /**
     * Troubleshoot LogID of the secondary or backup troubleshoot log file.
     */
    public static String troubleshootFileName2 = "troubleshoot2.json";

	private static Context context;
	private static int logLevel = Log.DEBUG;
	private static SimpleDateFormat dateFormat;

	private static RecursiveFile logFile;        // primary log file
    private static RecursiveFile backupLogFile;  // backup log file
    private static PrintWriter logWriter;
	private static RecursiveFile troubleshootFile;        // primary troubleshoot log file
	private static RecursiveFile backupTroubleshootFile;  // backup troubleshoot log file
	private static PrintWriter troubleshootWriter;
	private static TextToSpeech speech;
	private static int logLineCount;
	private static int troubleshootLineCount = 0;

	private static final String TAG = "OM.Log";

	static
	{
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
	}

	/**
	 * Closes the troubleshoot log file
	 */
	private static void closeTroubleshootWriter()
	{
		if (troubleshootWriter != null)
		{
			try
			{
                    troubleshootWriter.flush();
                    troubleshootWriter.close();
			}
			catch (Exception e)
			{
			    e(TAG, e.getMessage());
			}
			
			troubleshootWriter = null;
		}
	}

	/**
	 * Checks whether a message at the given level is written.
	 * @param level Log level
	 * @return true allowed || false not allowed
	 */
    public static boolean isLoggable(int level) {
        // A message passes only when its level is at least the configured level; level 8 is never
        // written, and a configured level of 8 turns all logging off.
        if (level < logLevel
            || level == 8
            || Logger.logLevel == 8) {
            return false;
        }
        return true;
    }

    /**
     * Gets a concatenated string
     * @param params list of strings
     * @return concatenated string
     */
    public static String getConcatenatedString(Object... params) {
        // Each parameter is followed by one space, so the result always ends in a space; for ("a",
        // null) it is "a <null> ". A null array gives "<null> ".
        StringBuilder message = new StringBuilder();
        if (params != null) {
            for (Object param : params) {
                if (param != null) {
                    message.append(param);
                } else {
                    message.append("<null>");
                }

                message.append(" ");
            }
        } else {
            message.append("<null>");
            message.append(" ");
        }

        return message.toString();
    }

    /**
     * Closes the log file
     */
    public static void close() {
        if (logWriter != null) {
            try {
                // The troubleshoot writer is closed here only when the main writer is still open;
                // if the main writer is already null, the troubleshoot writer stays open.
                Logger.closeTroubleshootWriter();
                logWriter.flush();
                logWriter.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            logWriter = null;
        }
    }

    /**
     * Flush log to disk
     */
    public static void flush() {
        if (null != logWriter) {
            logWriter.flush();
        }
    }

    /**
     * Flush ts log to disk
     */
    public static void flushTS() {
        if (null != troubleshootWriter) {
            troubleshootWriter.flush();
        }
    }

    /**
     * Sets the log level to be written at.  Anything below this level will not be written.
     * <br>level == 3 will write logs at D(ebug) and above
     * <br>level == 2 will write logs at V(erbose) and above
     * @param level log level
     */
	public static void setLogLevel(int level)
	{
		// The level is stored before the info line is logged, so that line is itself filtered by
		// the new level.
		logLevel = level;
		
		Logger.i(TAG, "setting log level to " + Integer.toString(logLevel));
		
		// Verbose turns speech on and any other level shuts it down; the speech field is not
		// cleared after shutdown.
		if (logLevel == Log.VERBOSE)
		{
			initiateTextToSpeech();
		}
		else
		{
			if (speech != null)
			{
				speech.shutdown();
			}
		}
	}

	private static void initiateTextToSpeech()
	{
		// create text to speech
        speech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
        {
    		@Override
    		public void onInit(int initStatus)
    		{
    			// Pitch and rate are set only after the engine reports a successful init; on
    			// failure it keeps its defaults.
    			if (initStatus == TextToSpeech.SUCCESS)
                {
    				speech.setPitch((float) 1.2);
    				speech.setSpeechRate((float) 0.8);
                }
    		}
        });
	}

    /**
     * Starts logging
     */
    public static void createInstance(Context context, boolean enableTroubleshoot) {
        // The context is stored first because the writer opening and the speech setup both read
        // this static field.
        Logger.context = context;
        ConnectionLog.createInstance(context);
        ActivationLog.createInstance(context);
        CncLog.createInstance(context);
        NetworkLog.createInstance(context);
        DeviceEventLog.createInstance(context);

        // Log files are opened before the troubleshoot files, so errors raised while the
        // troubleshoot files open can already reach the main log file.
        initLogFiles(context);
        // check if enabled

        if (enableTroubleshoot) {
            initTroubleshootFiles(context);
        }
    }
    
    /**
     * Moves the current log files to the temp log files and reopens the log.
     */
    public static synchronized void createTempLogFiles() {
        // Buffered lines are flushed first so they land in the file before it is renamed. The open
        // writer is not closed and keeps its handle to the renamed file.
        Logger.flush();
        String logPath = Logger.context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        File currentLogFile = new File(logPath + File.separator + primaryLogFileName);
        if (currentLogFile.exists()) {
            // If the rename fails, the delete that follows removes the file and its contents are
            // lost.
            currentLogFile.renameTo(new File(logPath + File.separator + tempLogFileName1));
            currentLogFile.delete();
        }
        currentLogFile = new File(logPath + File.separator + backupLogFileName);
        if (currentLogFile.exists()) {
            currentLogFile.renameTo(new File(logPath + File.separator + tempLogFileName2));
            currentLogFile.delete();
        }
        // The line count is reset so the next size check comes 100 lines after the reopen.
        logLineCount = 0;
        openLogWriter();
    }
    
    /**
     * Moves the current TS log files to the temp TS log files and reopens the TS log.
     */
    public static void createTempTSLogFiles() {
        Logger.flushTS();
        String logPath = Logger.context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        File currentLogFile = new File(logPath + File.separator + troubleshootFileName1);
        if (currentLogFile.exists()) {
            currentLogFile.renameTo(new File(logPath + File.separator + tempTsLogFileName1));
            currentLogFile.delete();
        }
        currentLogFile = new File(logPath + File.separator + troubleshootFileName2);
        if (currentLogFile.exists()) {
            currentLogFile.renameTo(new File(logPath + File.separator + tempTsLogFileName2));
            currentLogFile.delete();
        }
        troubleshootLineCount = 0;
        openTroubleshootWriter();
    }
    
    /**
     * Open log file ready for writing
     */
    private static void openLogWriter() {
        String logPath = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        logFile = new RecursiveFile(logPath + File.separator + primaryLogFileName);
        backupLogFile = new RecursiveFile(logPath + File.separator + backupLogFileName);
        try {
            // The writer appends to the primary file. If opening fails, logWriter keeps its old
            // value.
            logWriter = new PrintWriter(new FileWriter(logFile, true));
        } catch (IOException e) {
            e(TAG, e.getMessage());
        }
    }
    
	/**
	 * Write a filtered debug message
	 * @see Log#d
	 * @param shouldLog filter applied to the message, also written as its flag
	 * @param TAG Tag for this log message
	 * @param params parameters to display along with the message
	 */
	public static void d(int shouldLog, String TAG, Object... params) {
	    // This level check runs before filtering, so a message that would be dropped does no
	    // filtering work.
	    if (!isLoggable(Log.DEBUG)) {
            return;
        }
	    
	    // The same value is used as the filter and written as the "f" flag of the entry.
	    String message = CoreUtil.getLogFilteredString(getConcatenatedString(params), shouldLog);
	    log(Log.DEBUG, TAG, "", message, shouldLog);
	}
	
	/**
	 * Write a debug message
	 * @see Log#d
	 * @param TAG Tag for this log message
	 * @param params parameters to display along with the message
	 */
	public static void d(String TAG, Object... params)
	{
		log(Log.DEBUG, TAG, "", params);
	}
	
	/**
	 * Delete a log file
	 * @param path path of the log file
	 */
	public static void deleteLogFile(String path)
	{
		try
		{
			RecursiveFile logFile = new RecursiveFile(path);
			
			if (logFile.exists())
			{
				logFile.delete();
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG, e.getMessage());
		}
	}

	/**
	 * Open troubleshoot log file ready for writing
	 */
	private static void openTroubleshootWriter()
	{
		String logPath = Logger.context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
		
		troubleshootFile = new RecursiveFile(logPath + File.separator + troubleshootFileName1);
		backupTroubleshootFile = new RecursiveFile(logPath + File.separator + troubleshootFileName2);

		try
		{
            troubleshootWriter = new PrintWriter(new FileWriter(troubleshootFile, true));
		}
		catch (IOException e)
		{
		    e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Write an error message
	 * @param TAG Tag for this log message
	 * @param message message to display
	 */
	public static void e(String TAG, Object... message)
	{
		log(Log.ERROR, TAG, "", message);
	}

	private static void deleteOldLogFiles(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference flag makes this cleanup run once per install; it is set only after all
		// the deletes have been tried.
		if (!settings.getBoolean("old_logs_deleted", false))
		{
			// delete log files
			String logPath = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
			deleteLogFile(logPath + File.separator + "om1.txt");
			deleteLogFile(logPath + File.separator + "om2.txt");
			deleteLogFile(logPath + File.separator + "ds1.txt");
			deleteLogFile(logPath + File.separator + "ds2.txt");
			
			deleteLogFile(logPath + File.separator + "troubleshoot1.LOG");
			deleteLogFile(logPath + File.separator + "troubleshoot2.LOG");
			
			deleteLogFile(logPath + File.separator + "ConnectionInfo");
			deleteLogFile(logPath + File.separator + "OMDiagnostic.xml");
			
			// now set the old_logs_deleted setting
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("old_logs_deleted", true);
			editor.commit();
		}
		
		// The zip files in external storage are removed on every start, but only when storage
		// permission is granted.
		if (PermissionManager.getInstance(context).hasStoragePermission())
		{
			try
			{
				File publicDir = Environment.getExternalStorageDirectory();
				String rootPath = publicDir.getAbsolutePath();
				
				// delete the diagnostic sent zip file
				RecursiveFile rootDirFile = new RecursiveFile(rootPath + File.separator + "Logs.zip");
				rootDirFile.delete();
				
				// delete old diagnostics zip file
				rootDirFile = new RecursiveFile(rootPath + File.separator + "OM.zip");
				rootDirFile.delete();
			}
			catch (Exception e)
			{
				Logger.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Get the current log level
	 * @return log level
	 * @see Log
	 */
	public static int getLogLevel()
	{
		return logLevel;
	}
	
	/**
	 * Returns a stack trace as string
	 * @param e exception
	 * @return the stacktrace of the exception
	 */
	public static String getStackTraceString(Exception e)
	{
		return Log.getStackTraceString(e);
	}
	
	/**
	 * Returns a tag name
	 * @param this_ object whose simple class name is used
	 * @return the class name prefixed with "OM."
	 */
	public static String getTag(Object this_)
	{
		String tag = this_.getClass().getName();
		int dot = tag.lastIndexOf(".");
		if (dot != -1)
		{
			// Only the simple name is kept; for a.b.Foo the tag is "OM.Foo". A null argument
			// throws.
			tag = tag.substring(dot+1);
		}
		tag = "OM." + tag;
		return tag;
	}

	private static void rotateTroubleshootIfNeeded() throws IOException {
        // check file size every 100 lines
        if (++Logger.troubleshootLineCount % 100 == 0) {
            Logger.troubleshootWriter.flush();
            // Beyond 1,000,000 bytes the primary and backup files swap roles, and the new primary
            // is truncated. This drops the older backup and keeps at most about two files' worth
            // of troubleshoot lines.
            if (Logger.troubleshootFile.length() > 1000000) { // 1MB
                Logger.troubleshootWriter.close();

                RecursiveFile temp = Logger.troubleshootFile;
                Logger.troubleshootFile = Logger.backupTroubleshootFile;
                Logger.backupTroubleshootFile = temp;
                Logger.troubleshootWriter = new PrintWriter(new FileWriter(
                        Logger.troubleshootFile, false));
            }
        }
    }

    private static synchronized void rotateLogIfNeeded() throws IOException {
        // check file size every 100 lines
        if (++Logger.logLineCount % 100 == 0) {
            Logger.logWriter.flush();
            // The main log uses a 2,000,000-byte limit and rotates the same way as the
            // troubleshoot log.
            if (Logger.logFile.length() > 2000000) {
                Logger.logWriter.close();

                RecursiveFile temp = Logger.logFile;
                Logger.logFile = Logger.backupLogFile;
                Logger.backupLogFile = temp;
                Logger.logWriter = new PrintWriter(new FileWriter(Logger.logFile, false));
            }
        }
    }


	/**
	 * Write a filtered info message
	 * @param shouldLog filter applied to the message, also written as its flag
	 * @param TAG Tag for this log message
	 * @param params Parameter list to write to the log
	 */
	public static void i(int shouldLog, String TAG, Object... params) {
        String message = CoreUtil.getLogFilteredString(getConcatenatedString(params), shouldLog);
        log(Log.INFO, TAG, "", message, shouldLog);
    }
	
	/**
	 * Write an info message
	 * @see Log#i
	 * @param TAG Tag for this log message
	 * @param message message to write to the log
	 */
	public static void i(String TAG, Object... message)
	{
		log(Log.INFO, TAG, "", message);
	}
	
	/**
	 * Reads the log file and sends it back as a string filtered by keyword.
	 */
	public static String getFilteredLogLines(String param) throws IOException {
        Logger.flush();
        // Only the current primary file is searched; lines already rotated into the backup are not
        // returned.
        RecursiveFile[] logFiles = {Logger.logFile};
        final int len = logFiles.length;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            readMatchingLines(param, logFiles[i], buf);
        }
        return buf.toString();
    }

	private static void readMatchingLines(String param, File filePath, StringBuilder buf)
			throws IOException
	{
		if (buf == null)
			return;
		String line;
		int lineCount = 0;
        // The reader is closed when reading ends, including when an exception is thrown mid-read.
        BufferedReader reader = new BufferedReader(new FileReader(filePath)); // input stream to read log file

		try {
		while ((line = reader.readLine()) != null)
		{
			++lineCount;
			// An empty keyword matches every line; a null keyword throws.
			if (param.isEmpty() || line.contains(param))
			{
				buf.append(line + "\n");
			}

			if (lineCount%100 == 0) {
				// Every 100 lines the thread yields, so long reads do not hold the CPU.
				Thread.yield();
			}
		}
		} finally {
			reader.close();
		}
	}

	/**
	 * Turns a filter value into its flag letter: 1, 2 and 3 map to "E", "H" and "C".
	 */
	private static String levelToCode(int logLevel) {
        String code;
        switch (logLevel) {
        case 2:
            code = "H";
            break;
        case 1:
            code = "E";
            break;
        case 3:
            code = "C";
            break;
        default:
            code = "?";
        }
        return code;
    }

    private static char levelChar(int level) {
        if (level < 2 || level > 6) {
            return '?';
        } else {
            // The level is used as an index into the string, so 2 gives 'v' and 6 gives 'E'.
            // Levels outside 2..6 give '?'.
            return "__vdiwE".charAt(level);
        }
    }


    private static JSONObject buildJsonEntry(int level, String TAG, String message, String tid,
            Date timeStamp, int shouldLog) throws JSONException {

        JSONObject entry = new JSONObject();
        String d =  Logger.dateFormat.format(timeStamp);
        entry.put("d", d);
        String c = Logger.levelChar(level) + " [" +
                android.os.Process.myPid() +
                '-' +
                Thread.currentThread().getId() +
                '-' +
                Thread.currentThread().getName() +
                "] " +
                TAG;
        // The "f" key is written only for filter values 1 to 3; 0 and any other value leave it
        // out.
        if (shouldLog != 0) {
            switch (shouldLog) {
                case 1:
                case 2:
                case 3:
                    entry.put("f", levelToCode(shouldLog));
                    break;
                default:
                    break;
            }
        }
        entry.put("c", c);
        // The "t" key is added only when a thread id is given.
        if (!TextUtil.isNullOrEmpty(tid)) {
            entry.put("t", tid);
        }
        entry.put("l", message);

        return entry;
    }

    public static synchronized void log(int shouldLog, String TAG, String tid,
            String message, int shouldLogLevel) {
        try {
            if (!isLoggable(shouldLog)) {
                return;
            }

            // if null message passed, convert it to empty string
            message = message != null ? message : "";
            // Each message also goes to logcat, whether or not the file writer is open.
            Log.println(shouldLog, TAG, message);
            if (null != Logger.logWriter) {
                Date now = new Date();
                JSONObject entry = buildJsonEntry(shouldLog, TAG, message, tid,
                        now, shouldLogLevel);
                logWriter.println(entry.toString());

                // Rotation happens after the write, so the line that triggers it stays in the file
                // being rotated out.
                Logger.rotateLogIfNeeded();
            } else {
                Log.println(shouldLog, "OM", "File handle is null");
            }
        } catch (Exception e1) {
            // Any failure, including one during rotation, is reported only to logcat so that
            // logging never throws to the caller.
            Log.println(shouldLog, "OM", TAG + "(" + Thread.currentThread().getId() + ") log exception " + e1.getMessage() );
        }
    }

   /**
	 * Helper method that handles creating the line to be logged
	 * @param TAG The TAG that identifies the calling object
	 * @param params Parameter list to write to the log
	 */
	public synchronized static void log(int shouldLog, String TAG, String tid, Object... params) {
        if (!isLoggable(shouldLog)) {
            return;
        }
        String message = getConcatenatedString(params);

        Logger.log(shouldLog, TAG, tid, message, 0);
    }

	
	/**
	 * Writes a message built from the parameter list.
	 */
	public static void logEx(int shouldLog, String TAG, Object... params)
	{
		String message = getConcatenatedString(params);

		// call the TAG, message representation
		log(shouldLog, TAG, "", message);

	}

    public static synchronized void logTS(int shouldLog, boolean shouldLog2, String TAG, String tid,
            String message) {
        logTS(shouldLog, shouldLog2, TAG, tid, message, 0);
    }

    public static synchronized void logTS(int shouldLog, boolean shouldLog2, String TAG, String tid,
            String message, int shouldLogLevel) {

        try {
            // With the flag set, the message also goes to the main log first, filtered by the same
            // level.
            if (shouldLog2) {
                log(shouldLog, TAG, "", message);
            }

            if (!isLoggable(shouldLog) || Logger.troubleshootWriter == null) {
                return;
            }

            // if null message passed, convert it to empty string
            message = message != null ? message : "";
            Log.println(shouldLog, TAG, message);

            Date now = new Date();
            JSONObject entry = buildJsonEntry(shouldLog, TAG, message, tid,
                    now, shouldLogLevel);

            if (Logger.troubleshootWriter != null) {
                // Every entry ends with a comma, so the file holds a comma-separated series of
                // JSON objects rather than one complete JSON document.
                troubleshootWriter.println(entry.toString() + ",");

                Logger.rotateTroubleshootIfNeeded();
            }
        } catch (Exception e1) {
            Log.println(shouldLog, "OM", TAG + "(" + Thread.currentThread().getId() + ") log exception " + e1.getMessage() );
        }
    }


	public static synchronized void logui(int shouldLog, String TAG, String tid, Object... params)
	{
		if (!isLoggable(shouldLog))
			return;
		
		String message = "<UI> " + getConcatenatedString(params);

		// call the TAG, message representation
		log(shouldLog, TAG, tid, message, 0);
	}

	private static void initLogFiles(Context context)
	{
		File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
		
		RecursiveFile logFile1 = new RecursiveFile(logDir + "/" + primaryLogFileName);

		RecursiveFile logFile2 = new RecursiveFile(logDir + "/" + backupLogFileName);


		try {
			// The more recently modified file becomes the primary. Missing files report 0, so when
			// both are missing the first file is chosen.
			if (logFile1.lastModified() >= logFile2.lastModified()) {
				Logger.logFile = logFile1;
				Logger.backupLogFile = logFile2;
			} else {
				Logger.logFile = logFile2;
				Logger.backupLogFile = logFile1;
			}

            // The file is opened in append mode, so earlier entries survive a restart.
            Logger.logWriter = new PrintWriter(new FileWriter(Logger.logFile, true));
		} catch (Exception e) {
			Log.e(TAG, "Error opening log file " + e.getMessage());
		}

		try {
			deleteOldLogFiles(context);
		} catch (Exception e) {
			Log.e(TAG, "Error deleting old log files " + e.getMessage());
		}
	}

	private static void initTroubleshootFiles(Context context)
	{
		File logDir = context.getDir("LOG", Context.MODE_PRIVATE);

		RecursiveFile logFile1 = new RecursiveFile(logDir + "/" + troubleshootFileName1);

		RecursiveFile logFile2 = new RecursiveFile(logDir + "/" + troubleshootFileName2);


		try {
			if (logFile1.lastModified() >= logFile2.lastModified()) {
                Logger.troubleshootFile = logFile1;
                Logger.backupTroubleshootFile = logFile2;
			} else {
                Logger.troubleshootFile = logFile2;
                Logger.backupTroubleshootFile = logFile1;
			}

            Logger.troubleshootWriter = new PrintWriter(new FileWriter(
                    Logger.troubleshootFile, true));
		} catch (Exception e) {
            e(TAG, "Error opening troubleshoot log file " + e.getMessage());
		}
	}

	/**
	 * Write a verbose message
	 * @see Log#v
	 * @param TAG Tag for this log message
	 * @param params parameter list to write out
	 */
	public static void v(String TAG, Object... params)
	{
		log(Log.VERBOSE, TAG, "", params);
	}

	/**
	 * Write a warn message
	 * @see Log#w
	 * @param TAG Tag for this log message
	 * @param params parameter list to write out
	 */
	public static void w(String TAG, Object... params)
	{
		log(Log.WARN, TAG, "", params);
	}
	
	public static void wtf(String TAG, Object... params) {
		log (Log.ASSERT, TAG, "", params);
	}
	
	public static void ui(String TAG, Object... message) {
		logui(Log.INFO, TAG, "", message);
	}

	/** Same as {@link #i(String, Object...)}. */
	public static void info(String TAG, Object... message)
	{
		i(TAG, message);
	}

	/** Same as {@link #i(int, String, Object...)}: the message is filtered before it is written. */
	public static void infoFiltered(int shouldLog, String TAG, Object... params)
	{
		i(shouldLog, TAG, params);
	}

	/** Same as {@link #e(String, Object...)}. */
	public static void error(String TAG, Object... message)
	{
		e(TAG, message);
	}

	/** Same as {@link #d(String, Object...)}. */
	public static void debug(String TAG, Object... params)
	{
		d(TAG, params);
	}

	/** Same as {@link #w(String, Object...)}. */
	public static void warn(String TAG, Object... params)
	{
		w(TAG, params);
	}

	/** Same as {@link #v(String, Object...)}. */
	public static void verbose(String TAG, Object... params)
	{
		v(TAG, params);
	}
}
