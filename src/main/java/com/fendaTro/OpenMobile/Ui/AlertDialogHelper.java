/*
 * Shows one non-cancelable dialog at a time for an Activity, built from the dialog_theme layout,
 * and passes OK and Cancel taps to a DialogListener. Each show call first dismisses any dialog
 * still on screen, inflates a fresh view, removes the parts not wanted for that kind of dialog,
 * then creates and shows it. dismiss() closes the dialog and clears the reference. The helper is
 * itself the buttons' click listener and tells them apart by view id.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fendaTro.OpenMobile.R;

public class AlertDialogHelper implements View.OnClickListener {

    private AlertDialog.Builder builder;
    /**
     * The dialog currently on screen, or null after dismiss(); each show call replaces it.
     */
    private AlertDialog dialog;
    private Activity activity;
    private DialogListener listener;
    private Button okButton;
    private Button cancelButton;

    public interface DialogListener {
        void onClickOk();

        void onClickCancel();
    }

    public AlertDialogHelper(Activity activity, DialogListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * With okbutton true only the OK button remains and is wired; with false both OK and Cancel
     * stay and both report to the listener.
     */
    public void showDialog(String title, String message, boolean okbutton) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_theme, null);
        builder.setView(view);

        // The shared layout's progress bar is never wanted in this dialog, so it is removed before
        // the dialog is built.
        ProgressBar pb = view.findViewById(R.id.dialog_progressBar);
        ViewGroup parent = (ViewGroup)pb.getParent();
        parent.removeView(pb);

        okButton = view.findViewById(R.id.dlg_btnOk);
        cancelButton = view.findViewById(R.id.dlg_btnCancel);

        Button btn = cancelButton;
        if (okbutton) {
            parent = (ViewGroup)cancelButton.getParent();
            int childIndex = parent.indexOfChild(cancelButton);

            parent.removeView(cancelButton);
            btn = okButton;
        } else {
            okButton.setOnClickListener(this);
        }

        btn.setOnClickListener(this);

        builder.setTitle(title);
        builder.setMessage(message);
        // Back presses and outside taps do not close the dialog; it stays until dismiss() or
        // another show call.
        builder.setCancelable(false);

        dialog = builder.create();
        if (dialog != null)
            dialog.show();
    }

    /**
     * Removes the whole button row, so nothing on this dialog reaches the listener.
     */
    void showMessageDialog(String title, String message) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_theme, null);
        builder.setView(view);

        LinearLayout buttonLayout = view.findViewById(R.id.dialog_button_layout);
        ViewGroup parent = (ViewGroup)buttonLayout.getParent();
        parent.removeView(buttonLayout);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        dialog = builder.create();
        if (dialog != null)
            dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        switch (v.getId()) {
            case R.id.dlg_btnOk:
                listener.onClickOk();
                break;
            case R.id.dlg_btnCancel:
                listener.onClickCancel();
                break;
        }
    }
}
