package com.cytaren.utils;

import app.util.Logger;

import com.cytaren.proguard.NonObfuscateable;

/** The native log util. */
public class NativeLogUtil implements NonObfuscateable {
    /**
     * Writes to the log at the given log level.
     * 
     * @param logLevel
     *            The logLevel
     * @param sTag
     *            The Tag
     * @param s
     *            The String
     */
    public static void log(int logLevel, String sTag, String s) {
        // The "%s" format turns a null message into the text "null".
        String msg = String.format("%s", s);
        // Native tags are prefixed with "OM.Native." so they can be told apart from Java log
        // lines.
        Logger.logEx(logLevel, "OM.Native." + sTag, msg);
    }

    /**
     * Logs exceptions to the Logger.
     * 
     * @param logLevel
     *            The logLevel
     * @param e
     *            The Exception
     * @param sStack1
     *            The String
     * @param sStack2
     *            The String
     * @param sTag
     *            The Tag
     * @param s
     *            The String
     */
    public static void logException(int logLevel, Exception e, String sStack1, String sStack2,
            String sTag, String s, String sStack, String sIP) {
        // A missing exception is logged as "None"; the other strings are joined with single spaces
        // in the order given.
        String msg = String.format("%s %s %s %s %s %s", (null == e) ? "None" : e.getMessage(), sStack1,
                sStack2, s, sStack, sIP);

        Logger.logEx(logLevel, "OM.Native." + sTag, msg);
    }
}
