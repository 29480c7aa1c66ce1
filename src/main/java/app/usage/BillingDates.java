/*
 * Builds the date strings that the usage stores key on and computes the edges of the billing
 * period. Every string comes from a new SimpleDateFormat in the US locale, so digits are always
 * ASCII and "yyyy-MM-dd" strings compare correctly as text. Creating a formatter per call also
 * avoids sharing one across threads. getStartBillingCalendar is the core: both the period start
 * and the period end are derived from it and the user's start day.
 */
package app.usage;

import android.content.Context;

import app.profile.UserPref;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings of the usage stores ("yyyy-MM-dd", which order as text) and the billing period,
 * which starts each month on the user's start day.
 */
public final class BillingDates {
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private BillingDates() {
	}

	public static String getFormattedString(Calendar c) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(c.getTime());
	}

	public static String getCurrentDateString() {
		return getFormattedString(Calendar.getInstance());
	}

	public static String getCurrentDateHourString() {
		return new SimpleDateFormat("yyyy-MM-dd HH", Locale.US).format(new Date());
	}

	public static String getCurrentTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * The date daysBack days before today.
	 */
	public static String getDateString(int daysBack) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysBack);
		return getFormattedString(c);
	}

	public static String getFirstDayOfMonth() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		return getFormattedString(c);
	}

	public static String getPreviousMonthFirstDay() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Moving to day 1 first means the month step never has to clamp a day such as the 31st
		// into a shorter month.
		c.add(Calendar.MONTH, -1);
		return getFormattedString(c);
	}

	public static String getPreviousMonthLastDay() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// One day back from the first of this month is always last month's last day, whatever that
		// month's length.
		c.add(Calendar.DAY_OF_MONTH, -1);
		return getFormattedString(c);
	}

	/**
	 * Start of the billing period that holds today: this month's start day once it is reached,
	 * else last month's. A start day past a month's end means that month's last day.
	 */
	private static Calendar getStartBillingCalendar(int startDay) {
		Calendar c = Calendar.getInstance();
		// The start day is clamped to this month's length before the comparison. Example: with
		// start day 31 on 15 February (28 days), 15 is compared with 28 and the period falls back
		// to last month. On 28 February the new period has started.
		if (c.get(Calendar.DAY_OF_MONTH) < Math.min(startDay, c.getActualMaximum(Calendar.DAY_OF_MONTH))) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			// Setting day 1 first makes the month step land in the right month before the start
			// day is clamped to that month's length.
			c.add(Calendar.MONTH, -1);
		}
		// Continuing the example: in January the day becomes min(31, 31) = 31, giving 31 January.
		// A start day of 0 or below is raised to 1, so the period then starts on the first of this
		// month.
		c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(startDay, c.getActualMaximum(Calendar.DAY_OF_MONTH))));
		// The time is cleared to midnight so the period starts at the very beginning of its first
		// day.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static String getStartBillingDateString(int startDay) {
		return getFormattedString(getStartBillingCalendar(startDay));
	}

	/**
	 * Start of the current billing period, from the user's start day.
	 */
	public static Date getBillingDate(Context context) {
		return getStartBillingCalendar(UserPref.getInstance(context).getMdsUsageStartDate()).getTime();
	}

	/**
	 * Last day of the current billing period (the day before the next period starts).
	 */
	public static Date getCurrentMonthLastDay(Context context) {
		int startDay = UserPref.getInstance(context).getMdsUsageStartDate();
		Calendar c = getStartBillingCalendar(startDay);
		// Repeats the same steps one month later: day 1 of the next month, the start day clamped
		// to that month, then one day back. Example: start day 31 from 31 January gives 28
		// February, then 27 February. Start day 15 from 15 January gives 14 February.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(startDay, c.getActualMaximum(Calendar.DAY_OF_MONTH))));
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c.getTime();
	}
}
