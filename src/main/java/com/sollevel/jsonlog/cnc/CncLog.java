package com.sollevel.jsonlog.cnc;

import android.content.Context;
import android.util.Log;

import app.profile.ApplicationPrefs;
import app.util.Logger;

import com.sollevel.jsonlog.LogType;

/*
Helper class to tie the logging with the log collection
*/
public class CncLog {
    /**
     * Stays null until incrementCounter runs; this class never collects logs itself, so only
     * resetTransactionId clears it.
     */
    private static String transactionId;
    private static Context appContext;

    private static void logInternal(int level, String tag, Object... msgs) {
        Logger.log(level, tag, transactionId, msgs);
    }

    /**
     * Must run before incrementCounter, which reads appContext.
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
     * Logs info message along with any specified objects
     */
    public static void i(String tag, Object... msgs) {
        logInternal(Log.INFO, tag, msgs);
    }

    /**
     * Advances the persisted CnC log counter and derives a new transaction id from it
     */
    public synchronized static void incrementCounter() {
        // Synchronized read-increment-store; the new value is persisted before it is used in the
        // id, e.g. stored 9 gives the CNC name followed by 10.
        int count = ApplicationPrefs.getInstance(appContext).getCncLogCounter() + 1;
        ApplicationPrefs.getInstance(appContext).addCncLogCounter(count);
        transactionId = LogType.CNC.toString() + count;
    }

    public static void resetTransactionId() {
        transactionId = "";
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
}
