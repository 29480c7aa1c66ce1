/*
 * A progress dialog shown during connection attempts, styled with ProgressDialog and showing the
 * progress layout.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.fendaTro.OpenMobile.R;

public class ConnectingDialog extends Dialog {

    public ConnectingDialog(Context context) {
        super(context, R.style.ProgressDialog);
        setContentView(R.layout.progress);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }
}
