package com.fendaTro.OpenMobile.Ui.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.BaseActivity;

import app.util.Logger;

import java.util.List;

/**
 * A DialogFragment-based notification used to display alerts that require user
 * interaction.
 */
public class NotificationDialog extends DialogFragment
		implements Notifier, BaseActivity.DialogDisplayer {
	protected static String TAG = "NotificationsMgr.OMDialog";

	protected NotificationBuilder notificationData;
	protected Context context;
	protected Response2 selectedButton = new Response2(Response2.ResponseType.Uninitialized, null,
			Response2.ResponseAction.Uninitialized);
	protected DismissListener callback = null;
	private boolean resumed;

	/**
	 * Creates a button listener for Dialog buttons that sets the associated
	 * response object as the selected button when clicked.
	 *
	 * @param response The response associated with the button
	 * @return An anonymous class that lets us use closures to achieve the
	 * desired behavior
	 */
	private DialogInterface.OnClickListener createButtonListener(final Response2 response) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only records the choice; the listener learns of it when the dialog is dismissed,
				// and it stays Uninitialized if no button was pressed.
				selectedButton = response;
			}
		};
	}

	protected void addCheckBox(ViewGroup container) {
	}

	protected void addLabels(ViewGroup container) {
		List<ContentItem> messages = notificationData.getMessages();
		for (ContentItem element : messages) {
			// Text items are linkified as plain text, while File items are parsed as HTML and need
			// LinkMovementMethod so their links respond to taps.
			TextView label = new TextView(context, null, android.R.style.TextAppearance);
			switch (element.getContentKind()) {
				case Text:
					label.setText(element.getText());
					Linkify.addLinks(label, Linkify.ALL);
					break;
				case File:
					SpannableString s = new SpannableString(Html.fromHtml(element.getText()));
					Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
					label.setText(s);
					label.setMovementMethod(LinkMovementMethod.getInstance());
					break;
				default:
					break;
			}

			label.setPadding(10, 5, 0, 0);
			label.setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(label, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Whether the notification data allows the dialog to be cancelled.
	 *
	 * @return true if cancelable. false otherwise
	 */
	boolean isNotificationCancelable() {
		return notificationData.isCancelable();
	}

	/**
	 * Performs configuration and setup of the Dialog UI..
	 */
	protected void buildDialog(AlertDialog.Builder builder) {
		List<ContentItem> messages = notificationData.getMessages();
		View layoutContainer;
		// A single message goes through the builder's own message text; two or more messages, and
		// also zero, get the scrolling label layout from createView().
		if (messages.size() == 1) {
			builder.setMessage(messages.get(0).getText());
			// The builder cannot show a check box beside its message, so a container view is added
			// only when check boxes are configured.
			if (notificationData.getCheckBoxes().size() > 0) {
				layoutContainer = new LinearLayout(context);
				addCheckBox((ViewGroup) layoutContainer);
				builder.setView(layoutContainer);
			}
		} else {
			layoutContainer = createView();
			builder.setView(layoutContainer);
		}

		// Set icon
		setIcon(builder);

		// Set title
		setTitle(builder);

		// Add the buttons
		initializeButtons(builder);
	}

	@Override
	public boolean canDiscard() {
		return false;
	}

	/**
	 * The dialog is not shown while the manager reports a pending foreground
	 * notification.
	 */
	@Override
	public boolean canShow() {
		// While a foreground response is pending, the dialog is kept back and can be shown later.
		return !NotificationsManager.getInstance().hasPendingForeground();
	}

	protected View createView() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		addLabels(root);
		addCheckBox(root);
		ScrollView view = new ScrollView(context);
		view.setVerticalScrollBarEnabled(true);
		view.addView(root);
		return view;
	}

	@Override
	public void dismiss() {
		if (resumed) {
			// Only a resumed fragment goes through the DialogFragment dismissal; while paused, the
			// listener is told directly so the response is still delivered.
			super.dismiss();
		} else {
			notifyDismissed();
		}
	}

	private void notifyDismissed() {
		// Clearing the callback after the first call makes the notification fire once, even when
		// dismiss() from onDestroy and onDismiss both reach here.
		if (callback != null) {
			callback.onNotificationDismissed(selectedButton);
			callback = null;
		}
	}

	void setNotificationData(NotificationBuilder value) {
		notificationData = value;
	}

	/**
	 * Allocates a set of buttons as configured in the notification object and sets
	 * the specified categories for user response.
	 *
	 * @param builder Dialog builder object.
	 */
	protected void initializeButtons(AlertDialog.Builder builder) {
		List<Response2> buttons = notificationData.getButtons();
		for (Response2 response : buttons) {
			String label = response.getText();
			switch (response.getType()) {
				case Accept:
					builder.setPositiveButton(label, createButtonListener(response));
					break;
				case Reject:
					builder.setNegativeButton(label, createButtonListener(response));
					break;
				case Neutral:
					builder.setNeutralButton(label, createButtonListener(response));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (notificationData != null) {
			buildDialog(builder);
		}

		AlertDialog dialog = builder.create();
		//Check if the device is Amazon, if so, recompute the dialog size and have it shown again, so that it takes the changes!
		String manufacturer = Build.MANUFACTURER;
		// On these devices the dialog is shown once so that it has a window whose height can be
		// set; the dimension is divided by the display density, so 300px at density 2.0 gives 150.
		if (manufacturer != null && manufacturer.equalsIgnoreCase("AMAZON")) {
			float coeff = getResources().getDimension(R.dimen.terms_alert_dialog_height_size);
			float density = getResources().getDisplayMetrics().density;
			coeff = coeff / density;
			int x = (int) coeff;
			dialog.show();
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, x);
		}
		setListeners(dialog);
		return dialog;
	}

	@Override
	public void onDestroy() {
		// Make sure we fire the dismiss listener so the Notification can be
		// cleared.
		dismiss();
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The pending registration is cleared before the listener runs, so a listener that shows a
		// new dialog can register it again.
		NotificationsManager.getInstance().setPendingDialog(null);
		notifyDismissed();
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// Recreated fragments have no notification data, so they close as soon as they resume
		// instead of staying up empty.
		if (notificationData == null) {
			dismiss();
		}
	}

	protected final void setIcon(AlertDialog.Builder builder) {
		MessageSeverity severity = notificationData.getIcon();
		if (severity != null) {
			int resPic = 0;
			switch (severity) {
				case Information:
					resPic = R.drawable.ic_omdialog_info;
					break;
				case Warning:
					resPic = R.drawable.ic_omdialog_warning;
					break;
				case Error:
					resPic = R.drawable.ic_omdialog_error;
					break;
				// Any other severity leaves the builder without an icon, so 0 is never passed to
				// setIcon.
				default:
					return;
			}
			builder.setIcon(resPic);
		}
	}

	/**
	 * Called by onCreateDialog() after the dialog is created to add
	 * additional event listeners to the dialog. Can be used to catch special
	 * button-based events.
	 *
	 * @param dialog The dialog being created
	 */
	protected void setListeners(AlertDialog dialog) {
		// No-op
	}

	protected final void setTitle(AlertDialog.Builder builder) {
		String title = notificationData.getTitleText();
		// A blank or whitespace-only title is skipped, so the dialog shows no empty title bar.
		if (title != null && !title.trim().equals("")) {
			builder.setTitle(title);
		}
	}

	@Override
	public void show(DismissListener listener) {
		// The dialog is not shown here; it is registered with the manager and an activity that
		// receives the broadcast calls showDialog.
		callback = listener;
		NotificationsManager.getInstance().setPendingDialog(this);
		LocalBroadcastManager.getInstance(App.getContext())
				.sendBroadcast(new Intent("com.fendaTro.OpenMobile.Action.RequestShowDialog"));
	}

	@Override
	public void showDialog(Context context, FragmentManager fragmentManager) {
		// A screen shows it already: the broadcast and a screen's resume both ask for it.
		if (isAdded()) {
			return;
		}
		try {
			this.context = context;
			// Everything runs inside the try, so a failure is only logged and the dialog is not
			// shown.
			notificationData.attachStoreToParts();
			FragmentTransaction ft = fragmentManager.beginTransaction();

			// Remove any dialog already present on the stack
			Fragment prev = fragmentManager.findFragmentByTag(getTag());
			// Any fragment with this tag is removed first, so the same notification is never shown
			// twice.
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the dialog.
			setCancelable(this.isNotificationCancelable());
			show(ft, getTag());
		} catch (Exception e) {
			Logger.error(TAG, "Exception occured... " + e.toString());
		}

	}
}
