/*
 * Shows the session-limit warning as a modal dialog and finishes when the dialog closes. onCreate
 * registers a local receiver for the session broadcast so that a disconnect sent by
 * NotificationReceiver can close it. It then gets the controller, resolves a localized message
 * from the controller's warning message id and shows the dialog. onDestroy unregisters the
 * receiver that onCreate registered.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.profile.ConfigManager;
import app.policy.SessionLimitController;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;

public class SessionLimitActivity extends Activity {
    AlertDialog.Builder dialogBuilder;
    AlertDialog dialog;
    SessionLimitController sessionController;

    /**
     * On the session broadcast sent at disconnect, closes any open dialog and finishes this
     * activity.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    
            if (intent.getAction().equals("com.fendaTro.OpenMobile.intent.Session")) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                finish();
                return;
            }       
        }
    };
    
    /**
     * An empty or null message falls back to the extend-session text when warnSessionTimeout is
     * true, and to the plain warning text otherwise. This needs sessionController to be set
     * already.
     */
    private void showSessionDialog(String message) {
        // Create an alert.
        String dialogTitle = String.format(getResources().getString(R.string.nl_ipass_message),
                getResources().getString(R.string.entity_name));

        String sbuilder;
        if (TextUtil.isNullOrEmpty(message)) {
            if (sessionController.warnSessionTimeout()) {
                sbuilder = getString(R.string.nl_extend_session);
            } else {
                sbuilder = getString(R.string.nl_warn_session);
            }
        } else {
            sbuilder = message;
        }

       
        dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(dialogTitle).setMessage(sbuilder);
        dialogBuilder.setIcon(R.drawable.notification_icon);
        dialogBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Extending cancels the pending alert and restarts session control with
                // NotificationReceiver as its class, so later warnings arrive there again. The
                // plain warning only logs before finishing.
                if (sessionController.warnSessionTimeout()) {                   
                    sessionController.cancelAlert();
                    sessionController.startControl(NotificationReceiver.class, true);
                    Logger.ui("OM.SessionLimitActivity", "user accepted Extend Session Limit Warning ");
                } else {                   
                    Logger.ui("OM.SessionLimitActivity", "user accepted Disconnect Session Limit warning ");
                }
                finish();
            }
        }); 

        // The Cancel button is added only when the session can be extended; the plain warning
        // offers OK alone.
        if (sessionController.warnSessionTimeout()) {
            dialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (sessionController.warnSessionTimeout()) {                       
                        Logger.ui("OM.SessionLimitActivity", "user canceled Extend Session Limit warning ");
                    } else {
                        Logger.ui("OM.SessionLimitActivity", "user canceled Disconnect Session Limit warning ");
                    }
                    finish();
                }
            });
        }

        dialog = dialogBuilder.create();

        dialog.show();    
        // Tapping outside does not close the dialog, so it can end only through a button, the back
        // key or the session broadcast.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener () {
            @Override
            public boolean onKey (DialogInterface d, int keyCode, KeyEvent event) {
                // Back closes both the dialog and the activity and consumes the key; every other
                // key is passed on.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    finish();
                    return true;
                }
            }
        });
          
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fendaTro.OpenMobile.intent.Session");
        // Registered before the dialog is shown, so a disconnect broadcast arriving while the
        // dialog is open still closes it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(sessionReceiver, filter);

        
        // Must be set before showSessionDialog, which reads it both for the fallback text and for
        // the buttons.
        sessionController = SessionLimitController.getInstance(getApplicationContext());
        ConfigManager config = ConfigManager.getInstance(getApplicationContext());
        String message = config.getLocalize().getResourceValue(sessionController.getWarningMessageId());
        showSessionDialog(message);
    }

    @Override
    public void onDestroy() {               
        // Matches the registration in onCreate, so a destroyed activity no longer receives the
        // session broadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sessionReceiver);
        super.onDestroy();
    }
}
