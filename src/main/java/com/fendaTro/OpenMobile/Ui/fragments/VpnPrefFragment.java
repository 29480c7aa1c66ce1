/*
 * Preference screen for VPN settings, built from the pref_vpn XML resource under the
 * vpn_fragment_theme style set on the hosting activity.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.fendaTro.OpenMobile.R;

public class VpnPrefFragment extends PreferenceFragment {

    public VpnPrefFragment() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = this.getActivity();
        // The theme is set on the activity before the preferences are added from XML.
        activity.setTheme(R.style.vpn_fragment_theme);
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_vpn);
    }
}
