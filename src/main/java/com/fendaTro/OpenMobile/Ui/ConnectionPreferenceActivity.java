/*
 * Builds its preference list in code rather than from XML. The root screen holds two entries,
 * favorites and excluded networks. Each entry carries an explicit intent to an activity in this
 * app, so tapping it opens that list screen. On Android 10 (API Q) and later, a dialog that cannot
 * be dismissed is shown over the list, and its OK button closes the activity.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.fendaTro.OpenMobile.R;

/**
 * Shows a list of preferences for the user to customize.
 *
 */
public class ConnectionPreferenceActivity extends BasePreferenceActivity {

    /** Creates and returns the preference to launch the exclude networks list screen. */
    private PreferenceScreen createExcludedNetworksPreference() {
        // The PreferenceScreen is used only as a tappable row here. Its intent replaces any child
        // hierarchy, so selecting it starts ExcludeNetListActivity.
        final PreferenceScreen excNet = getPreferenceManager().createPreferenceScreen(this);
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage(getPackageName());
        intent.setClass(this, ExcludeNetListActivity.class);
        excNet.setIntent(intent);
        excNet.setTitle(R.string.conn_pref_exclude_net_list);
        excNet.setSummary(getResources().getString(R.string.excluded_networks_summary));

        return excNet;
    }

    /** Creates a favorites preference that launches the favorites screen. */
    private PreferenceScreen createFavoritesPreference() {
        final PreferenceScreen ls = getPreferenceManager().createPreferenceScreen(this);
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage(getPackageName());
        intent.setClass(this, FavoriteListActivity.class);
        ls.setIntent(intent);
        ls.setTitle(R.string.favorites_list);
        ls.setSummary(getResources().getString(R.string.conn_pref_love_list_summary));

        return ls;
    }

    /** Creates the root preference screen with all the preferences. */
    private PreferenceScreen createRootPreferenceScreen() {
        // Preferences show in the order they are added, so favorites appear above excluded
        // networks.
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
        //preferences
        root.addPreference(createFavoritesPreference());
        root.addPreference(createExcludedNetworksPreference());

        return root;
    }
    
    private void showFeatureRemovedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.feature_removed_message));
        // Back presses and outside taps cannot dismiss the dialog, so the only way out is OK. OK
        // finishes the activity, which leaves the user no way to stay on the list.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conn_pref);

        // The list is attached before the version check, so on API Q and later the dialog appears
        // on top of a filled screen.
        setPreferenceScreen(createRootPreferenceScreen());

        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {
            showFeatureRemovedDialog();
        }
    }
}
