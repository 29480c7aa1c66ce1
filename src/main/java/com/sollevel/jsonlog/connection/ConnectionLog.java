package com.sollevel.jsonlog.connection;

import android.content.Context;
import android.util.Log;

import app.connect.model.ConnectionState;
import app.diagnostic.AccumulatorGroup;
import app.profile.ApplicationPrefs;
import app.util.CoreUtil;
import app.util.Logger;

import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.LogType;

public class ConnectionLog {
    /**
     * Starts empty rather than null, so log lines before the first incrementCounter carry an empty
     * id.
     */
    private static String transactionId = "";
    private static Context appContext;

    private static void logInternal(int level, String tag, Object... msgs) {
        // Callers already joined the messages, so joining again here works on a single string.
        String concatenatedMsgs = Logger.getConcatenatedString(msgs);
        Logger.log(level, tag, transactionId, concatenatedMsgs);
    }

    private static void logTimestamped(int level, boolean isMillis, String tag, Object... msgs) {
        String concatenatedMsgs = Logger.getConcatenatedString(msgs);
        Logger.logTS(level, isMillis, tag, transactionId, concatenatedMsgs);
    }

    /*
     * Collect connection diagnostic log for a specific transaction
     */
    public static void collectLog(String connDetailLogs, String diagDetails, AccumulatorGroup accumGroup, ConnectionState connState, int connStatusCode) {
        // Logged before collection, so this line is filed under the transaction being collected.
        i("ConnectionLog", new Object[]{String.format("SQM ConnectionStatusCode=%s", connStatusCode)});

        // Any login outcome, success or failure, counts as a login status for the collector.
        boolean loginStatus = (connState == ConnectionState.LOGIN_FAILED || connState == ConnectionState.LOGIN_SUCCESS);
        // The accumulator group is cloned so later changes to it do not change the collected data;
        // accumGroup must not be null.
        JsonLogCollector.getInstance(appContext).collectLogs("connection", transactionId,
                connDetailLogs, diagDetails, null, accumGroup.clone(), loginStatus, true);
        // Cleared after collection so later lines are not filed under a finished transaction.
        resetTransactionId();
    }


    public static void createInstance(Context app) {
        appContext = app;
    }

    /**
     * Logs debug message along with any specified objects
     */
    public static void d(String tag, Object... msgs) {
        logInternal(Log.DEBUG, tag, Logger.getConcatenatedString(msgs));
    }

    /**
     * Logs an error message along with any specified objects
     */
    public static void e(String tag, Object... msgs) {
        logInternal(Log.ERROR, tag, Logger.getConcatenatedString(msgs));
    }

    public static String getTransactionId() {
        return transactionId;
    }

    /**
     * Logs info message along with any specified objects and filter mask
     */
    public static void i(int mask, String tag, Object... msgs) {
        String concatenatedMsgs = Logger.getConcatenatedString(msgs);
        concatenatedMsgs = CoreUtil.getLogFilteredString(concatenatedMsgs, mask);
        Logger.log(Log.INFO, tag, transactionId, concatenatedMsgs, mask);
    }

    /**
     * Logs info message along with any specified objects
     */
    public static void i(String tag, Object... msgs) {
        logInternal(Log.INFO, tag, Logger.getConcatenatedString(msgs));
    }

    /**
     * Advances the persisted connection log counter and derives a new transaction id from it
     */
    public synchronized static int incrementCounter() {
        // Synchronized so concurrent callers cannot reuse a count; stored 2 gives the CONNECTION
        // name followed by 3.
        int count = ApplicationPrefs.getInstance(appContext).getConnectionLogCounter();
        count++;
        ApplicationPrefs.getInstance(appContext).addConnectionLogCounter(count);
        transactionId = LogType.CONNECTION.toString() + count;
        // The return value is always 0, not the count.
        return 0;
    }

    /**
     * Logs diagnostic info message along with any specified objects
     */
    public static void logDiagInfo(String tag, Object... msgs) {
        // The false flag picks the plain timestamp form in Logger.logTS; logDiagInfoEx passes
        // true.
        logTimestamped(Log.INFO, false, tag, Logger.getConcatenatedString(msgs));
    }

    /**
     * Logs timestamped diagnostic info messages along with any specified objects
     */
    public static void logDiagInfoEx(String tag, Object... msgs) {
        logTimestamped(Log.INFO, true, tag, Logger.getConcatenatedString(msgs));
    }

    public static void resetTransactionId() {
        transactionId = "";
    }

    /**
     * Logs verbose message along with any specified objects
     */
    public static void v(String tag, Object... msgs) {
        logInternal(Log.VERBOSE, tag, Logger.getConcatenatedString(msgs));
    }

    /**
     * Logs warning message along with any specified objects
     */
    public static void w(String tag, Object... msgs) {
        logInternal(Log.WARN, tag, Logger.getConcatenatedString(msgs));
    }

    /** Same as {@link #i(String, Object...)}. */
    public static void info(String tag, Object... msgs) {
        i(tag, msgs);
    }

    /** Same as {@link #e(String, Object...)}. */
    public static void error(String tag, Object... msgs) {
        e(tag, msgs);
    }

    /** Same as {@link #d(String, Object...)}. */
    public static void debug(String tag, Object... msgs) {
        d(tag, msgs);
    }

    /** Same as {@link #w(String, Object...)}. */
    public static void warn(String tag, Object... msgs) {
        w(tag, msgs);
    }

    /** Same as {@link #v(String, Object...)}. */
    public static void verbose(String tag, Object... msgs) {
        v(tag, msgs);
    }

    /** Same as {@link #i(int, String, Object...)}: the message is filtered before it is written. */
    public static void infoFiltered(int mask, String tag, Object... msgs) {
        i(mask, tag, msgs);
    }
}
