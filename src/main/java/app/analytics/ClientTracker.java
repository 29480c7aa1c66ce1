/*
 * Turns analytics events, custom dimensions and screen-views into labelled string parts and hands
 * each set to an InfoSink. The sink is always the AnalyticsLogger created in the constructor, so
 * every send method ends in one info call that writes a log line. Each call's first part is this
 * class's tag, followed by alternating labels and values.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;

import app.util.Logger;

import java.util.Map;

/***
 * The Client Tracker logs analytics data such as events, screen-views and
 * custom dimensions.
 *
 */
public class ClientTracker {

	private static String tag = "OM.ClientTracker";
	private InfoSink sink;

	public ClientTracker(Context context, boolean enable) {
		sink = new AnalyticsLogger();
	}

	/***
	 * Logs an event using the given parameters.
	 */
	public void sendEvent(String eventCategory, String eventAction, String eventLabel, long value) {
		// The tag goes in as the first message part, so AnalyticsLogger logs it under its own tag
		// and this class's tag appears inside the text.
		sink.info(tag, "Event, category:", eventCategory, "action:", eventAction, "label:", eventLabel, "value:" + value);
	}

	/**
	 * Logs an event together with a custom dimension.
	 * 
	 * @param index
	 *            Dimension index
	 * @param value
	 *            Dimension value
	 * @param eventCategory
	 *            Category
	 * @param eventAction
	 *            Action
	 * @param eventLabel
	 *            Label
	 * @param eventValue
	 *            Value
	 */
	public void sendCustomDimensionWithEvent(int index, String value, String eventCategory, String eventAction,
			String eventLabel, long eventValue) {
		sink.info(tag, "category:", eventCategory, "action:", eventAction, "label:", eventLabel, "value:" + eventValue, "custom dimension:"
				+ index, "=", value);
	}

	/**
	 * Send label.
	 * 
	 * @param index
	 *            Dimension index
	 * @param label
	 *            Dimension value
	 */
	public void sendCustomDimension(int index, String label) {
		sink.info(tag, "custom dimension:" + index, "=", label);
	}

	/**
	 * Logs a screen-view.
	 * 
	 */
	public void sendScreenView(String screenName) {
		sink.info(tag, "screen name:", screenName);
	}

	public void sendActivityStart(Activity activity) {
	}

	public void sendActivityStop(Activity activity) {
	}

	/***
	 * Logs each of the given custom dimensions.
	 */
	public void sendCustomDimension(Map<Integer, String> properties) {

		try {
			// Iterating a null map throws NullPointerException, which is not caught here. An empty
			// map logs nothing.
			for (Map.Entry<Integer, String> pairs : properties.entrySet()) {
				// This resolves to String.valueOf(Object), so a null key becomes the text "null"
				// instead of failing on unboxing.
				String key = String.valueOf(pairs.getKey());
				String value = pairs.getValue();
				sink.info(tag, "Custom Dimension, key:", key, "value:", value);
			}
		} catch (IllegalStateException e) {
			// Map.Entry getters may throw IllegalStateException if the entry was removed during
			// iteration. That ends the loop, so entries not yet reached are not logged.
			Logger.e(tag, e.getMessage());
		}
	}

}
