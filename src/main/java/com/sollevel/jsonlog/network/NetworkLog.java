package com.sollevel.jsonlog.network;

import android.content.Context;
import android.util.Log;

import app.profile.ApplicationPrefs;
import app.util.Logger;

import com.sollevel.jsonlog.LogType;

/*
Helper class to tie the logging with the log collection
*/
public class NetworkLog {
    /**
     * The id is built at each log call as the NETWORK_CHARACTERIZATION name plus this counter, so
     * it is never cleared; before the first increment it ends in 0.
     */
    private static int counter = 0;
    private static Context appContext;

    private static void logInternal(int level, String tag, Object... msgs) {
        String concatenatedMsgs = Logger.getConcatenatedString(msgs);
        Logger.log(level, tag, LogType.NETWORK_CHARACTERIZATION.toString() + counter, concatenatedMsgs);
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

    /**
     * Logs info message along with any specified objects
     */
    public static void i(String tag, Object... msgs) {
        logInternal(Log.INFO, tag, Logger.getConcatenatedString(msgs));
    }

    /**
     * Advances the persisted network log counter used in the transaction id
     */
    public synchronized static void incrementCounter() {
        // The static counter is reloaded from prefs each time, so it follows the stored value
        // rather than its own earlier value.
        int count = ApplicationPrefs.getInstance(appContext).getNetworkLogCounter();
        counter = count + 1;
        ApplicationPrefs.getInstance(appContext).addNetworkLogCounter(counter);
    }


    /**
     * Logs verbose message along with any specified objects
     */
    public static void v(String tag, Object... msgs) {
        logInternal(Log.VERBOSE, tag, Logger.getConcatenatedString(msgs));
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

    /** Same as {@link #v(String, Object...)}. */
    public static void verbose(String tag, Object... msgs) {
        v(tag, msgs);
    }
}
