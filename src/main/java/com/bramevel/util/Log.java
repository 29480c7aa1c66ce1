/*
 * Static logging front end that joins its varargs into one string and forwards it to the sink set
 * by createInstance. Before that call, or after null is passed to it, every message is dropped.
 */
package com.bramevel.util;

public class Log
{
	private static ILSLogger mLogger;

	public static void createInstance(ILSLogger aLogger)
	{
		mLogger = aLogger;
	}

	public static void d(String aTag, Object... aMessage)
	{
		if (mLogger != null)
			mLogger.d(aTag, getConcatenatedString(aMessage));
	}

	public static void e(String aTag, Object... aMessage)
	{
		if (mLogger != null)
			mLogger.e(aTag, getConcatenatedString(aMessage));
	}

	/**
	 * Appends each non-null argument followed by a space, so ("a", null, 2) becomes "a 2 "; a null
	 * array gives an empty string.
	 */
	private static String getConcatenatedString(Object... aMessage)
	{
		StringBuilder sb = new StringBuilder();
		if (aMessage != null)
		{
			for (Object msg : aMessage)
			{
				if (msg != null)
				{
					sb.append(msg);
					sb.append(" ");
				}
			}
		}
		return sb.toString();
	}

	public static void i(String aTag, Object... aMessage)
	{
		if (mLogger != null)
			mLogger.i(aTag, getConcatenatedString(aMessage));
	}

	public static void v(String aTag, Object... aMessage)
	{
		if (mLogger != null)
			mLogger.v(aTag, getConcatenatedString(aMessage));
	}

}
