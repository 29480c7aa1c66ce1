/*
 * Shows a titled message screen, with the entity name inserted into its title. The OK button
 * starts NetworksActivity in a fresh task and clears the current one. Back does not finish this
 * screen; it sends the whole task to the background. Each time the screen resumes it closes the
 * app's notification through App.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.BaseActivity;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;

public class AcaUserSuspendedActivitiy extends BaseActivity {
    private Context appContext;
    private Button okButton;
    private TextView titleView;

    /**
     * Clearing the task means pressing back on NetworksActivity cannot return to this screen.
     */
    private class NetworksLaunchListener implements View.OnClickListener {
        private NetworksLaunchListener() {
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AcaUserSuspendedActivitiy.this.appContext, NetworksActivity.class);
            // start in a new task, clearing the existing one
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AcaUserSuspendedActivitiy.this.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The whole task goes to the background, so the screen is still there when the user comes
        // back.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = getApplicationContext();
        setTitle(R.string.aca_suspended, false);
        setContentView(R.layout.aca_device_suspended);
        this.titleView = (TextView) findViewById(R.id.aca_suspended_title);
        // The placeholder in the aca_suspended_title format string is filled with the entity_name
        // string.
        this.titleView.setText(String.format(getString(R.string.aca_suspended_title), getString(R.string.entity_name)));
        this.okButton = (Button) findViewById(R.id.aca_btn_ok);
        this.okButton.setOnClickListener(new NetworksLaunchListener());
    }

    /**
     * The notification is closed on every resume, not only on the first one, so it is gone
     * whenever this screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplicationContext()).closeAcaNotification();
    }
}
