/*
 * Shows a fixed error dialog saying that no hotspot could be found. It is built from the
 * error_dialog layout, with a recoloured title, a coloured window background and an OK button that
 * dismisses it. The TextWatcher methods and the fragment's own onClick are empty. The only working
 * click handling is the anonymous listener put on the OK button.
 */
package com.bramevel.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bramevel.ui.R;

public class ErrorDialog extends DialogFragment implements TextWatcher,
        View.OnClickListener {

    /**
     * Comes from the one-argument constructor, or from getActivity() when the dialog was made with
     * the no-argument constructor, as when the framework recreates the fragment.
     */
    private Activity mActivity;
    private TextView mErrorMessage;
    private Button mBtnOk;

    public ErrorDialog() {
        super();
    }

    public ErrorDialog(Activity activity) {
        super();
        this.mActivity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mActivity == null) {
            mActivity = getActivity();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflated with no parent because the builder attaches the view itself through setView.
        View dialogView = inflater.inflate(R.layout.error_dialog, null);
        if (dialogView != null) {
            builder.setView(dialogView);
            mErrorMessage = (TextView) dialogView.findViewById(R.id.error_message);
            mBtnOk = (Button) dialogView.findViewById(R.id.btnOk);
        }
        // The text is always the same string resource, whatever the caller wants to report.
        mErrorMessage.setText(mActivity.getResources().getString(R.string.ls_couldnt_find_hotspot));
        mErrorMessage.setVisibility(View.VISIBLE);
        builder.setTitle(getCustomTitle());
        final AlertDialog dialog = builder.create();
        // Only touches outside the dialog are kept from closing it. The OK button's listener below
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.lsPrimaryBackground)));
        }
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Colours the ls_error text from index 0 to title.length() with lsPrimaryTextColor, so the
     * whole title is tinted.
     */
    private SpannableString getCustomTitle() {
        String title = getString(R.string.ls_error);
        SpannableString spannableTitle = new SpannableString(title);
        spannableTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lsPrimaryTextColor)), 0,
                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableTitle;
    }
}
