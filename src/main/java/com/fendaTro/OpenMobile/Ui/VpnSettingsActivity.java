/*
 * Lets the user pick a VPN connection mode with two image buttons and a gateway from a radio list
 * built from the VPN config, saving both choices in UserPref. A mode change is also broadcast as
 * an OMVpnModeEvent, while a gateway choice only stores the host name. The settings stay hidden
 * while VPN is disabled. A shared-preferences listener, registered in onResume and removed in
 * onPause, shows or hides them when the enable preference changes and then asks for VPN
 * permission. Highlighting compares a button's background with the drawable loaded in onCreate.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.events2.EventCenter;
import app.profile.ConfigManager;
import app.profile.OperatorEntry;
import app.profile.UserPref;
import app.profile.VpnConfig;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.ViewUtil;
import com.sollevel.events.OMVpnModeEvent;
import com.fendaTro.OpenMobile.net.vpn.VpnManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpnSettingsActivity extends BaseActivity implements
    View.OnClickListener {

	private ImageButton onDemandButton;
	private ImageButton ipassButton;
	private TextView onDemandLabel;
	private TextView ipassLabel;
	/**
	 * Indexed by radio button id, which populateGateways sets to the gateway's position in
	 * gateways.
	 */
	private AppCompatRadioButton[] gatewayButtons;
	private RadioGroup gatewayGroup;
	private Drawable selectedBackground;
	/**
	 * Maps a gateway host name to its radio button id, so the stored host can be checked again on
	 * resume.
	 */
	private Map<String, Integer> hostIndexMap = new HashMap<String, Integer>();
	private List<OperatorEntry> gateways;
	private ScrollView scrollView;

	private static String LOG_TAG = "OM.VpnSettingsActivity";

	/**
	 * Compares the background object with selectedBackground by reference, not by content.
	 */
	private boolean isButtonSelected(View view) {
	    return view.getBackground() == selectedBackground;
	}
	
	/**
	 * Removes the highlight from both mode buttons so a click can then mark exactly one.
	 */
	private void clearSelections() {
	    if (onDemandButton.getBackground() != null)
		onDemandButton.setBackgroundResource(0);
		if (ipassButton.getBackground() != null)
		ipassButton.setBackgroundResource(0);
	}

	/**
	 * Builds one radio button per gateway, in list order. A missing config or gateway list returns
	 * early and leaves hostIndexMap empty. A default gateway is checked here, and
	 * selectCurrentGateway can later check the stored host instead.
	 */
	private void populateGateways() {
		ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
		VpnConfig vpnConfig = configManager.getVpnConfig();
		if (vpnConfig == null) {
			Logger.e(LOG_TAG, "no vpn config");
			return;
		}

		gateways = vpnConfig.getGatewayList();
		if (gateways == null) {
			return;
		}
		int gatewayCount = gateways.size();
		gatewayButtons = new AppCompatRadioButton[gatewayCount + 1];
		RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < gatewayCount; i++) {
			OperatorEntry op = gateways.get(i);
			String text = op.getDisplayText();
			int id = getFlagResource(op.getIsoCountryCodeString());
			gatewayButtons[i] = new AppCompatRadioButton(this);
			gatewayButtons[i].setId(i);
			gatewayButtons[i].setText(text);
			if (id != -1) {
				gatewayButtons[i].setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
			}
			gatewayButtons[i].setCompoundDrawablePadding(10);
			gatewayButtons[i].setOnClickListener(gatewayClickListener);
			gatewayGroup.addView(gatewayButtons[i], lp);
			if (op.isDefault()) {
				gatewayButtons[i].setChecked(true);
			}

			hostIndexMap.put(op.getHostName(), i);
		}
	}

	/**
	 * Matches three-letter country codes without regard to case; -1 tells populateGateways to add
	 * no flag icon.
	 */
	private int getFlagResource(String countrycode) {
		if (countrycode.equalsIgnoreCase("USA")){
			return R.drawable.us;
		} else if (countrycode.equalsIgnoreCase("GBR")){
			return R.drawable.gb;
		} else if (countrycode.equalsIgnoreCase("SGP")){
			return R.drawable.sg;
		} else if (countrycode.equalsIgnoreCase("DEU")){
			return R.drawable.de;
		}

		// No flag for this country
		return -1;
	}
	
	/**
	 * Disables both mode buttons when the config forbids changing the connect level; with no
	 * config they stay enabled. It then checks the saved gateway and highlights the saved mode.
	 */
	private void applyEnabledState() {
			ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
			VpnConfig vpnConfig = configManager.getVpnConfig();
			
			 //To check whether vpn option is configurable or not
	        if (vpnConfig != null && !vpnConfig.allowConnectLevelModify()) {
	            onDemandButton.setEnabled(false);
	            ipassButton.setEnabled(false);
	        }
		selectCurrentGateway();
		highlightMode();
	}

	/**
	 * VpnManager.prepare returns an intent when consent is still needed. When it returns null but
	 * UserPref does not yet allow the app to launch VPN, the system confirmation dialog is started
	 * directly. Request code 0 is matched in onActivityResult.
	 */
	private void requestVpnPermission() {
		VpnManager vpnManager = VpnManager.getInstance();
		if (vpnManager == null) {
			return;
		}

		Intent intent = vpnManager.prepare(this);
		if (intent == null && !UserPref.getInstance(App.getContext()).allowAppToLaunchVpn()) {
			// fall back to the system VPN confirmation dialog
			intent = new Intent();
			ComponentName cn = new ComponentName("com.android.vpndialogs",
			        "com.android.vpndialogs.ConfirmDialog");
			intent.setComponent(cn);

		}
		if (intent != null) {
			startActivityForResult(intent, 0);
		} else {
			Logger.e(LOG_TAG, "already received acknowledgment for vpn connection");
		}

	}

	/**
	 * A host that is not in hostIndexMap, including every host when no gateways were built, leaves
	 * all buttons as they are.
	 */
	private void selectCurrentGateway() {
		UserPref userPref = UserPref.getInstance(App.getContext());
		String hostName = userPref.getVpnHostName();
		Integer buttonId = hostIndexMap.get(hostName);
		if (buttonId != null) {
			int i = buttonId.intValue();
			if (i < gatewayButtons.length) {
				gatewayButtons[buttonId].setChecked(true);
			}
		}
	}

	/**
	 * Mode 0 highlights the on-demand button and any other mode highlights the other button. It
	 * returns early when that button already shows the selected background.
	 */
	private void highlightMode() {
		UserPref userPref = UserPref.getInstance(App.getContext());
		int mode = userPref.getVpnMode();
		if (mode == 0) {
			if (isButtonSelected(onDemandButton)) {
				return;
			}
			onDemandButton.setBackgroundResource(R.drawable.vpn_mode_selector);

		} else {
			if (mode == 1 && isButtonSelected(ipassButton)) {
				return;
			}
			ipassButton.setBackgroundResource(R.drawable.vpn_mode_selector);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		// Only an OK result for request code 0 marks the app as allowed to launch VPN.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Logger.i(LOG_TAG, "onActivityResult: received acknowledgment for vpn connection");
			VpnManager.allowAppToLaunchVpn();
		}
	}

	@Override
	public void onClick(View v) {
		// Clears both highlights before setting one, so only the clicked button stays marked.
		clearSelections();
		UserPref userPref = UserPref.getInstance(App.getContext());
		
		// Stays 0 for a view id that matches neither case, so such a click stores on-demand mode.
		int mode = 0;
		switch (v.getId()) {
		case R.id.imgbtn_vpnondemand:
			onDemandButton.setBackgroundResource(R.drawable.vpn_mode_selector);
			mode = 0;
			break;

		case R.id.imgbtn_ipass:
			ipassButton.setBackgroundResource(R.drawable.vpn_mode_selector);
			mode = 1;
			break;
		}
		userPref.setVpnMode(mode);
		EventCenter.getInstance().broadcast(new OMVpnModeEvent(mode));
	}

	/**
	 * Uses the clicked button's id as its index into gateways and stores that gateway's host name.
	 * Ids outside the button array are ignored.
	 */
	private View.OnClickListener gatewayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((v == null) || (v.getId() >= gatewayButtons.length)) {
				return;
			}

			int i = v.getId();
			gatewayButtons[i].setChecked(true);

			OperatorEntry op = gateways.get(i);
			UserPref userPref = UserPref.getInstance(App.getContext());
			userPref.setVpnHostName(op.getHostName());

		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.vpn_settings);
        setContentView(R.layout.vpn_settings_layout);

        gatewayGroup = (RadioGroup)findViewById(R.id.radiogrp_gateways);
        onDemandButton = (ImageButton)findViewById(R.id.imgbtn_vpnondemand);
        ipassButton = (ImageButton)findViewById(R.id.imgbtn_ipass);
        onDemandLabel = (TextView)findViewById(R.id.txt_vpnondemand);

        // Each label fills the entity name into its template and is reused as the button's content
        // description.
        String template = getString(R.string.vpn_on_demand);
        String entityName = getString(R.string.entity_name);
        String label = String.format(template, entityName);
        onDemandLabel.setText(label);
        onDemandButton.setContentDescription(label);

        ipassLabel = (TextView)findViewById(R.id.txt_ipass_networks);
        template = getString(R.string.vpn_known_hotspots);
        entityName = getString(R.string.entity_name);
        label = String.format(template, entityName);
        ipassLabel.setText(label);
        ipassButton.setContentDescription(label);

        template = getString(R.string.vpn_public_hotspots);
        entityName = getString(R.string.entity_name);
        label = String.format(template, entityName);

        // Needs gatewayGroup, assigned above, because the new radio buttons are added to it.
        populateGateways();
        onDemandButton.setOnClickListener(this);
        ipassButton.setOnClickListener(this);

        selectedBackground = getResources().getDrawable(R.drawable.vpn_mode_selector);
        
        scrollView = (ScrollView) findViewById(R.id.scroll_vpn_settings);
        
        // With VPN enabled, permission is requested right away; otherwise the settings stay hidden
        // until the listener sees the preference turn on.
        boolean vpnEnabled = UserPref.getInstance(App.getContext()).isVpnEnabled();
        if (vpnEnabled){
            requestVpnPermission();
        }else {
            ViewUtil.setVisibility(scrollView,  View.GONE);
        }
        
        
	}

	SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    	// A null key is ignored, as is any key other than the VPN enable preference.
	    	if (key == null){
	    		return;
	    	}
	    	
	    	String vpnKey = App.getContext().getString(R.string.pref_vpn_enable);
	    	if (!key.equals(vpnKey)){
	    		return;
	    	}
	    	
	    	UserPref userPref = UserPref.getInstance(App.getContext());
	    	boolean vpnEnabled = userPref.isVpnEnabled();
			if (vpnEnabled){
				ViewUtil.setVisibility(scrollView,  View.VISIBLE);
				VpnSettingsActivity.this.applyEnabledState();
				requestVpnPermission();
			}else {
			    ViewUtil.setVisibility(scrollView,  View.GONE);
			}
	    	
	    }
	  };

	@Override
	protected void onPause() {
		super.onPause();
		
        SharedPreferences prefs = PreferenceManager.
                                    getDefaultSharedPreferences(getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		  SharedPreferences prefs = PreferenceManager.
				  getDefaultSharedPreferences(getApplicationContext());
		  // Registered here and removed in onPause, so preference changes are handled only while
		  // the activity is resumed.
		  prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		  
		  
		  // Refreshes the enabled state, gateway and mode highlight from preferences on each
		  // resume, but only while VPN is enabled.
		  boolean vpnEnabled = UserPref.getInstance(App.getContext()).isVpnEnabled();
			if (vpnEnabled){
				applyEnabledState();
			}
			
	}
}
