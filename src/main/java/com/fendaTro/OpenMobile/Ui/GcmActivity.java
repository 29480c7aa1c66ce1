/*
 * Shows a pushed message in a dialog and acknowledges its transaction id to a server. onCreate
 * stores the id from the launch intent and opens the dialog. onResume sends the acknowledgement at
 * once when MDS or WiFi is connected. Otherwise it subscribes to connectivity events, sends the
 * acknowledgement on the first ONLINE event and then unsubscribes. Either OK or back on the dialog
 * finishes the activity.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fendaTro.OpenMobile.R;
import app.net.mds.MdsUtil;
import app.events2.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import app.util.Logger;

public class GcmActivity extends Activity {

    AlertDialog.Builder alertBuilder;
    AlertDialog alertDialog;
    private ConnectivityEventListener connectivityListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Both extras are read without checks; "job" is the transaction id stored for
        // acknowledgement.
        String message = extras.getString("message");
        String transId = extras.getString("job");
        com.sollevel.data.GcmDataStore.getInstance(getApplicationContext()).storeGcmTransId(transId);
        showMessageDialog(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MdsUtil.isMdsConnected(getApplicationContext()) ||
                app.wifi.WifiUtil.getsInstance(
                        getApplicationContext()).isConnected()) {
            // Runs on each resume while either link reports connected; otherwise the
            // acknowledgement waits for an ONLINE event.
            sendGcmAcknowledgement(getApplicationContext());
        } else {
            subscribeConnectivity();
        }
    }

    /**
     * Send acknowledgement for the stored GCM transaction ids
     */
    private void sendGcmAcknowledgement(Context context) {
        com.fendaTro.OpenMobile.gcm.GcmAckBuilder jsonObject = new com.fendaTro.OpenMobile.gcm.GcmAckBuilder();
        String url = com.sollevel.util.ServerUrls.getGcmAckUrl();

        // All stored transaction ids go into one body, sent with a JSON content type. When the
        // store returns null, no request is made.
        String[] transIds = com.sollevel.data.GcmDataStore.getInstance(context).getGcmTransId();
        if (transIds != null) {
            String printAck = jsonObject.getJsonAckParam(transIds, context);
            GcmAckRequest ackRequest = new GcmAckRequest(this,
                    com.sollevel.util.Constants.GCM_ACK);
            ackRequest.getHttpClient().setContentType("application/json");
            ackRequest.sendHttpRequest(url, 1, printAck);
        }
    }

    private void showMessageDialog(final String message) {

        String dialogTitle = String.format(
                getResources().getString(R.string.nl_ipass_message),
                getResources().getString(R.string.entity_name));


        alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setTitle(dialogTitle)
                .setMessage(message);
        alertBuilder.setIcon(R.drawable.notification_icon);
        alertBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();

            }
        });


        alertDialog = alertBuilder.create();
        alertDialog.show();
        // Touches outside the dialog do not dismiss it, so the OK button and the back key are the
        // only ways out, and both finish the activity.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                // Returning false leaves the key unconsumed, so the dialog still runs its own back
                // handling after finish is called.
                return false;
            }
        });
    }

    /**
     * subscribe for connected state changed events
     */
    void subscribeConnectivity() {
        // The listener is kept in a field so that unsubscribeConnectivity can remove it after the
        // ONLINE acknowledgement.
        connectivityListener = new ConnectivityEventListener(this);
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);

    }


    /**
     * UI handler for connectivity events. Only listens to online events.
     *
     * @param omce connectivity change event
     */
    void onConnectivityEvent(OMConnectivityEvent omce) {
        // States other than ONLINE are ignored, and the subscription stays in place until an
        // ONLINE event arrives.
        switch (omce.getConnectionState()) {
            case ONLINE:
                Logger.i("Received ONLINE EVENT sending Acknowledgement message");
                sendGcmAcknowledgement(getApplicationContext());
                unsubscribeConnectivity();
                break;
        }
    }

    /**
     * unsubscribe for connected state changed events.
     */
    void unsubscribeConnectivity() {
        EventCenter.getInstance().unsubscribe(connectivityListener);
        connectivityListener = null;
    }

}
