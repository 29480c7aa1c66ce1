/*
 * Builds and immediately shows a titled dialog whose only content is a wrap-content spinning
 * ProgressBar, themed by a style looked up by name through ResourceHelper. Each shorter show()
 * overload fills in defaults and delegates to the six-argument one.
 */
package com.ixvirio.hotspot.service;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class SimpleProgressDialog extends Dialog {

	/**
	 * Private, so instances come only from show(), which configures and displays them.
	 */
	private SimpleProgressDialog(Context context) {
		super(context, ResourceHelper.getId(context, "SimpleProgressDialog"));
	}

	public static SimpleProgressDialog show(Context context,
			CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static SimpleProgressDialog show(Context context,
			CharSequence title, CharSequence message, boolean indeterminate) {
		// Defaults to not cancelable, with no cancel listener.
		return show(context, title, message, indeterminate, false, null);
	}

	public static SimpleProgressDialog show(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static SimpleProgressDialog show(
			Context context,
			CharSequence title,
			CharSequence message,
			boolean indeterminate,
			boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		SimpleProgressDialog dialog = new SimpleProgressDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		ProgressBar pb = new ProgressBar(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(pb, layoutParams);

		// Shown before returning, so callers always receive a dialog already on screen.
		dialog.show();
		return dialog;
	}
}
