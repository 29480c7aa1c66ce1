package app.events3;

import android.content.Context;
import android.content.Intent;

import app.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface defining the contract between the GUI and the back-end code.
 */
public interface AppEventHandler extends EventHandler
{
	/**
	 * Called before connecting to the given network; the boolean is the handler's answer for that
	 * network.
	 */
	boolean handlePreConnectEvent(WifiNetwork wifiNetwork);
	
	/**
	 * Shows the alert to the user.
	 * @param text Text of the alert to be displayed to the user
	 * @param callback Callback when accept or default is pressed
	 */
	boolean showAlert(String text, AlertCallback callback);
	
	void dismissAlert(String text);
	
	void handleAcaSucceeded();
	
	void handleProvisionDeactivated();
	
	void handleDeactivated();

	void handleUserSuspendedInDeactivated();

	Intent handleUserSuspendedInActivated();

	/**
	 * prevStatus is the registration status before the change; pwdChanged tells whether the
	 * password changed too.
	 */
	void handleDeviceRegistrationStatusChange(int prevStatus, boolean pwdChanged);
    
	
	void handleNotifications();
	
	void handleUpdate();
	
	void handleRoamServerUser();
	
	/**
	 * Returns the current notifications version.
	 */
	String getNotificationsVersion();
	
	/**
	 * Given a group key and its files, returns the extra partner files that depend on them.
	 */
	List<String> getDependentPartnerFiles(String groupKey, List<String> groupFiles);
	
	Class getWifiSessionLimitHandler();
	
	void deleteHotspotDb(Context context);

	void launchAcaSucceededActivity();
	void launchEmailVerificationStartActivity(ArrayList<String> certVr);
	void launchAcaEmailVerifiedActivity(ArrayList<String> certVr);
	void launchAcaDeactivatedActivity();
	
	/**
	 * These build the intents for the screens without starting them, unlike the launch methods
	 * above.
	 */
	Intent makeAcaEmailRequiredIntent(ArrayList<String> certVr);
	Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> certVr);
}
