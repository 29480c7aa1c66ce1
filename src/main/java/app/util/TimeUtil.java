/*
 * Formats the current time as text, either in GMT or in the device's own zone, and builds a new
 * SimpleDateFormat for every call.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps for the connection records: the accumulators' times use the form
 * "MM/dd/yyyy HH:mm:ss" that AccumulatorManager and JsonLogCollector parse back.
 */
public class TimeUtil {

    private static final String ACCUMULATOR_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /**
     * The current time in GMT, as "MM/dd/yyyy HH:mm:ss".
     */
    public static String getCurrentTime() {
        return getGMTTimeStamp(ACCUMULATOR_TIME_FORMAT);
    }

    /**
     * The current time in the device's own time zone, as "MM/dd/yyyy HH:mm:ss".
     */
    public static String getCurrentDeviceTime() {
        // Carries no zone marker, so for the same instant it prints differently from
        // getCurrentTime unless the device zone is GMT.
        return new SimpleDateFormat(ACCUMULATOR_TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * The current time in GMT in the given SimpleDateFormat pattern.
     */
    public static String getGMTTimeStamp(String format) {
        // Locale.US keeps digits and separators fixed whatever the device language;
        // SimpleDateFormat instances are not meant to be shared between threads, so each call
        // makes its own.
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        // Without this the formatter would use the device's default zone.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date());
    }
}
