/*
 * Implements InfoSink by forwarding every message part to the app Logger at info level, always
 * under one fixed tag.
 */
package app.analytics;

import app.util.Logger;

/**
 * AnalyticsLogger logs information
 * 
 */
public class AnalyticsLogger implements InfoSink {
	private static String logTag = "SMC.AnalyticsLogger";

	/** Logs the messages at info level */
	@Override
	public void info(String... messages) {
		Logger.i(logTag, (Object[]) messages);
	}
}
