/*
 * Shows the text at once in an AlertDialog in place of a toast. The duration argument is ignored,
 * and show() does nothing because makeText has already displayed the dialog.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.Context;

class AlertToast extends CustomToast {

    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    @Override
    public CustomToast makeText(Context ctxt, int resId, int duration) {
        builder = new AlertDialog.Builder(ctxt);
        builder.setMessage(resId);

        dialog = builder.create();
        // Cancelable, so a back press or an outside tap closes it.
        dialog.setCancelable(true);
        dialog.show();

        return this;
    }

    @Override
    public CustomToast makeText(Context ctxt, String s, int duration) {
        builder = new AlertDialog.Builder(ctxt);
        builder.setMessage(s);

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        return this;
    }

    @Override
    public void show() {
    }
}
