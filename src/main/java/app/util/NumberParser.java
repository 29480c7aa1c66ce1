/*
 * Parses strings into int, long or float after trimming surrounding whitespace, returning 0 when
 * the text is null or cannot be parsed.
 */
package app.util;

public class NumberParser {
	public static int getInteger(String string) {
		int i = 0;

		try {
			if (string != null) {
				i = Integer.parseInt(string.trim());
			} else {
				// Integer.parseInt(null) throws NumberFormatException, so null input reaches the
				// catch and gives 0.
				i = Integer.parseInt(string);
			}
		} catch (NumberFormatException e) {
			;
		}

		return i;
	}

	public static long getLong(String string) {
		long i = 0;

		try {
			if (string != null) {
				i = Long.parseLong(string.trim());
			} else {
				// As in getInteger, null throws NumberFormatException and yields 0.
				i = Long.parseLong(string);
			}
		} catch (NumberFormatException e) {
			;
		}

		return i;
	}

	public static float getFloat(String string) {
		float i = 0;

		try {
			if (string != null) {
				// Null input makes Float.parseFloat throw NullPointerException, which is
				// caught here, so null gives 0.
				i = Float.parseFloat(string.trim());
			} else {
				i = Float.parseFloat(string);
			}
		} catch (NumberFormatException | NullPointerException e) {
			;
		}

		return i;
	}
}
