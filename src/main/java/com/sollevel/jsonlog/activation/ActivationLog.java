package com.sollevel.jsonlog.activation;

import android.content.Context;
import android.util.Log;

import app.profile.ApplicationPrefs;
import app.util.CoreUtil;
import app.util.Logger;

import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.LogType;

/*
Helper class to tie the logging with the log collection
*/
public class ActivationLog {
    /**
     * Shared by every caller; stays null until incrementCounter runs and becomes empty after
     * collectLog or resetTransactionId.
     */
    private static String transactionId;
    private static Context appContext;

    /**
     * Tags each line with the current transaction id so the collector can group lines per
     * activation.
     */
    private static void logInternal(int level, String tag, Object... msgs) {
        Logger.log(level, tag, transactionId, msgs);
    }

    /**
     * Collect network traffic log for a specific transaction
     */
    public static void collectLog(String httpDetails) {
        // Collection must come before the reset, or the logs would be filed under an empty id.
        JsonLogCollector.getInstance(appContext).collectLogs("activation", transactionId, httpDetails);
        resetTransactionId();
    }

    /**
     * Must run before incrementCounter or collectLog, which both read appContext.
     */
    public static void createInstance(Context app) {
        appContext = app;
    }

    /**
     * Logs debug message along with any specified objects
     */
    public static void d(String tag, Object... msgs) {
        logInternal(Log.DEBUG, tag, msgs);
    }

    /**
     * Logs an error message along with any specified objects
     */
    public static void e(String tag, Object... msgs) {
        logInternal(Log.ERROR, tag, msgs);
    }

    public static String getTransactionId() {
        return transactionId;
    }

    /**
     * Logs info message along with any specified objects and filter mask
     */
    public static void i(int mask, String tag, Object... msgs) {
        // The mask filters the joined text first, and the mask is also passed on to Logger.
        String concatenatedMsgs = Logger.getConcatenatedString(msgs);
        concatenatedMsgs = CoreUtil.getLogFilteredString(concatenatedMsgs, mask);
        Logger.log(Log.INFO, tag, transactionId, concatenatedMsgs, mask);
    }

    /**
     * Logs info message along with any specified objects
     */
    public static void i(String tag, Object... msgs) {
        logInternal(Log.INFO, tag, msgs);
    }

    /**
     * Advances the persisted activation log counter and derives a new transaction id from it
     */
    public synchronized static void incrementCounter() {
        // Read-increment-store is synchronized so two callers cannot get the same count; the
        // stored value becomes the next base, e.g. stored 4 gives count 5 and id ACTIVATION's name
        // followed by 5.
        int count = ApplicationPrefs.getInstance(appContext).getActivationLogCounter() + 1;
        ApplicationPrefs.getInstance(appContext).addActivationLogCounter(count);
        transactionId = LogType.ACTIVATION.toString() + count;
    }

    public static void resetTransactionId() {
        transactionId = "";
    }


    /**
     * Logs verbose message along with any specified objects
     */
    public static void v(String tag, Object... msgs) {
        logInternal(Log.VERBOSE, tag, msgs);
    }

    /**
     * Logs warning message along with any specified objects
     */
    public static void w(String tag, Object... msgs) {
        logInternal(Log.WARN, tag, msgs);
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
