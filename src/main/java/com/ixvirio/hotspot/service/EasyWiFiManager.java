/*
 * Wraps a bound hotspot service behind ordinary method calls. The constructor starts binding to
 * the service in the caller's own package. The inner connection stores the binder proxy in
 * mService when the system reports the connection, and clears it on disconnect. Each public method
 * forwards its arguments unchanged to the same-named method on that proxy. Until the connection
 * callback has run, mService is null, so any call throws HotspotServiceUnavailableException
 * instead of reaching the service; a RemoteException is logged and a fixed default is returned,
 * except in the two radio-control methods, which throw; close() releases the binding.
 */
package com.ixvirio.hotspot.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class EasyWiFiManager
{
    /**
     * Log tag used for every failed remote call in this class.
     */
    private static final String TAG = "EasyWiFiManager";

    /**
     * Binder interface for the service, null before onServiceConnected and after
     * onServiceDisconnected. It is package-private so the inner connection can assign it, and the
     * forwarding methods read it without a null check, relying on the resulting
     * NullPointerException to signal an unbound service.
     */
    IHotspotService mService = null;
    /**
     * Set in the constructor and reset to null by close(), so that unbinding happens at most once.
     */
    private HotspotServiceConnection mConnection = null;
    /**
     * Context that performed the bind; unbindService must be called on the same context, which is
     * why it is kept.
     */
    private Context mContext = null;
    /**
     * Optional listener for connection changes; when null, the connection still updates mService
     * but nobody is told.
     */
    EasyWiFiManagerCallbacks mCallbacks = null;

    /**
     * Receives binding events from the system and is the only writer of mService.
     */
    private class HotspotServiceConnection
        implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stub.asInterface returns the service object itself when it lives in this process, or
            // a proxy that marshals each call across the binder otherwise.
            mService = IHotspotService.Stub.asInterface(service);
            // The listener runs after mService is assigned, so it may call any forwarding method
            // right away.
            if (mCallbacks != null) {
                mCallbacks.serviceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared before notifying, so calls made from serviceDisconnected or afterwards throw
            // HotspotServiceUnavailableException rather than using a dead proxy.
            mService = null;
            if (mCallbacks != null) {
                mCallbacks.serviceDisconnected();
            }
        }
    }

    /**
     * Thrown when the hotspot service is not bound or a call to it cannot be completed.
     */
    public static final class HotspotServiceUnavailableException
        extends RuntimeException
    {
        /**
         * Fixed version id for Java serialization, which RuntimeException inherits.
         */
        private final static long serialVersionUID = 1;
    }

    /**
     * Binding is asynchronous: when the constructor returns the service is normally not yet
     * connected, and callers should wait for serviceConnected before calling anything else.
     */
    public EasyWiFiManager(Context ctx, EasyWiFiManagerCallbacks cb) {
        mContext = ctx;
        mConnection = new HotspotServiceConnection();

        // The action string selects the service, and setPackage limits the match to this app's own
        // package, making the intent explicit; recent Android versions reject implicit intents in
        // bindService.
        Intent intent = new Intent("com.ixvirio.hotspot.HotspotService");
        intent.setPackage(ctx.getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running. The boolean returned by
        // bindService is ignored, so if binding fails mService simply stays null and every call
        // throws.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Assigned after bindService; connection callbacks are delivered on the main thread, so
        // when this object is built there the callbacks cannot run before this line.
        mCallbacks = cb;
    }

    /**
     * Accept the Easy WiFi terms and conditions
     */
    public boolean acceptTC(String tcVersion, String decision) {
        // Stays false if the remote call throws RemoteException, so false can mean either a
        // refusal or an unreachable service.
        boolean result = false;

        try {
            result = mService.acceptTC(tcVersion, decision);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            // For example, calling this before onServiceConnected dereferences a null mService;
            // the NullPointerException lands here and becomes the unchecked
            // HotspotServiceUnavailableException the caller must handle. A NullPointerException
            // raised by the service and carried back over the binder is converted the same way.
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Add this device to the user's account
     */
    public boolean accountAddDevice() {
        boolean result = false;

        try {
            result = mService.accountAddDevice();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Create a new account
     * @return result code
     */
    public int accountCreate(String email, String password, boolean requestToken) {
        // 999 is returned only when the call fails with RemoteException; an unbound service throws
        // instead, so 999 never means "not connected".
        int result = 999;

        try {
            result = mService.accountCreate(email, password, requestToken);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Update the account information
     * @return result code
     */
    public int accountEdit(int viewInfo) {
        int result = 999;

        try {
            result = mService.accountEdit(viewInfo);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Check if a user account already exists
     * @return result code
     */
    public int accountExists(String username, String password) {
        // Unlike accountCreate and accountEdit, the failure default here is -1, so callers must
        // check against this method's own value.
        int result = -1;

        try {
            result = mService.accountExists(username, password);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Check if logout is supported
     * 
     * @return boolean <code>true</code> if logout is supported
     */
    public boolean canLogout() {
        // False on a failed call, which callers will read as logout not being supported.
        boolean result = false;

        try {
            result = mService.canLogout();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Counterpart of setLocationFix; the remote call's outcome is not reported back, and a
     * RemoteException is only logged.
     */
    public void clearLocationFix() {
        try {
            mService.clearLocationFix();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }


    /**
     * Close the connection to Easy WiFi service
     */
    public void close() {
        // The null check makes close() idempotent: a second call does nothing instead of calling
        // unbindService on a connection that is no longer registered, which would throw
        // IllegalArgumentException.
        if (mConnection != null)
        {
            mContext.unbindService(mConnection);
            // Clearing the reference records that the binding made in the constructor has been
            // released.
            mConnection = null;
        }
    }

    /**
     * Connect to AP
     * @param ssid the SSID of the AP
     * @param bssid the bssid of the AP
     * @param secure <code>true</code> if the AP is secure
     */
    public void connectTo(String ssid, String bssid, boolean secure) {
        // No return value: if the call fails with RemoteException the caller gets no sign of it
        // other than the log entry.
        try {
            mService.connectTo(ssid, bssid, secure);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    public boolean credentialAdd(int providerId, String username, String password) {
        // False covers both a rejected credential and a failed remote call.
        boolean result = false;

        try {
            result = mService.credentialAdd(providerId, username, password);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    public boolean credentialDelete(int credentialId) {
        boolean result = false;

        try {
            result = mService.credentialDelete(credentialId);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Edit an existing credential
     * 
     * @param credentialId the credential id.
     * @param userName the new username.
     * @param userPassword the new user password.
     * @return <code>true</code> if the edit is successful
     */
    public boolean credentialEdit(int credentialId, String userName, String userPassword) {
        boolean result = false;

        try {
            result = mService.credentialEdit(credentialId, userName, userPassword);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    public List credentialList() {
        // Raw List whose element type is defined by the service interface; null here means the
        // call failed, which callers must tell apart from an empty list.
        List result = null;

        try {
            result = mService.credentialList();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Disable the network.
     */
    public void disableNetwork(String ssid, String bssid) {
        // Arguments are passed through as given; a RemoteException leaves the network state
        // unknown to the caller.
        try {
            mService.disableNetwork(ssid, bssid);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * Both arguments go straight to the service; nothing is checked locally, and failure is only
     * logged.
     */
    public void emptyPreferredList(int operatorId, boolean clearCredentials) {        
        try {
            mService.emptyPreferredList(operatorId, clearCredentials);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * Get whether community message notifications should be enabled
     * @return enable <code>true</code> if notifications should be enabled
     */
    public boolean getCommunityMessageEnabled() {
        boolean result = false;

        try {
            result = mService.getCommunityMessageEnabled();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Get the state of Easy WiFi notifications
     */
    public boolean getEasyWiFiNetworkEnabled() {
        // The getter and setEasyWiFiNetworkEnabled below share this setting on the service side; a
        // failed read reports false.
        boolean result = false;

        try {
            result = mService.getEasyWiFiNetworkEnabled();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Retrieve the Easy WiFi terms and conditions
     */
    public String getTC(String lang, String country) {
        // Null when the call fails; callers should check it before displaying or accepting terms.
        String result = null;

        try {
            result = mService.getTC(lang, country);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Service requests a background service notification be removed
     */
    public void hideServiceNotification() {
        try {
            mService.hideServiceNotification();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * A failed call reports false, that is, not blacklisted.
     */
    public boolean isBlacklisted(String ssid, String bssid) {
        boolean result = false;

        try {
            result = mService.isBlacklisted(ssid, bssid);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * A failed call reports false, that is, not in the database.
     */
    public boolean isInProfileDB(String ssid, String bssid) {
        boolean result = false;

        try {
            result = mService.isInProfileDB(ssid, bssid);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Unlike most methods here, failures throw instead of returning a default, so false always
     * comes from the service. The throws clause is informational only, since the exception is
     * unchecked.
     */
    public boolean isRadioControlEnabled()
        throws HotspotServiceUnavailableException {
        try {
            return mService.isRadioControlEnabled();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
            // Rethrowing after logging keeps a broken remote call from being read as "radio
            // control off".
            throw new HotspotServiceUnavailableException();
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * @param latitude the latitude in degrees
     * @param longitude longitude in degrees
     * @param heading heading in degrees
     * @param radius radius in meters
     */
    public List locationSearch(String wlan, double latitude, double longitude, double heading, double radius, double speed, double duration, int sortOption, int filter, int page, boolean secure, int country, int min_rating, int max_rating) {
        // Null on RemoteException, distinct from an empty search result.
        List result = null;

        try {
            // The fourteen arguments are forwarded purely by position; several neighbours share a
            // type, such as the six doubles, so a swapped pair would compile and reach the service
            // unnoticed.
            result = mService.locationSearch(wlan, latitude, longitude, heading, radius, speed, duration, sortOption, filter, page, secure, country, min_rating, max_rating);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Autologin
     */
    public void login() {
        try {
            // Fire-and-forget: nothing is returned, so whether the login succeeded must be learned
            // some other way.
            mService.login();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * Logout
     */
    public void logout() {
        try {
            // Callers can check canLogout first; this method itself does not.
            mService.logout();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    public boolean mapIsBroken() {
        // False on a failed call.
        boolean result = false;

        try {
            result = mService.mapIsBroken();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Get the meta data for an Easy WiFi network
     */
    public Map metaData(String ssid, int bssid) {
        // Raw Map passed back from the service, or null when the remote call fails.
        Map result = null;

        try {
            result = mService.metaData(ssid, bssid);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    public float metaDataUpload(String text, int rating, String title, String lang, int category, List tags, String phone, String email, String address, int location_id) {
        // The float default -1 is what the caller sees when the upload call throws
        // RemoteException.
        float result = -1;

        try {
            result = mService.metaDataUpload(text, rating, title, lang, category, tags, phone, email, address, location_id);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Service requests display of a background service notification
     */
    public void postServiceNotification(String description, int duration, int ssid) {
        // All three values go to the service unchanged; hideServiceNotification is the matching
        // removal call.
        try {
            mService.postServiceNotification(description, duration, ssid);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    public List providerList(String country) {
        // Null when the call fails, otherwise whatever list the service returns for the country
        // argument.
        List result = null;

        try {
            result = mService.providerList(country);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    public void register(int mode) {
        // The mode value is forwarded without any local range check.
        try {
            mService.register(mode);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * Set whether community message notifications should be enabled
     * @param enabled <code>true</code> if notifications should be enabled
     * @return result <code>true</code> if operation succeeded
     */
    public boolean setCommunityMessageEnabled(boolean enabled) {
        // The service's own result is returned when reachable; a RemoteException yields false, the
        // same as a rejected change.
        boolean result = false;

        try {
            result = mService.setCommunityMessageEnabled(enabled);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    /**
     * Enable or disable Easy WiFi network notifications
     */
    public boolean setEasyWiFiNetworkEnabled(boolean enabled, boolean userPermitted) {
        // Both flags are forwarded as given; the result is false when the call fails.
        boolean result = false;

        try {
            result = mService.setEasyWiFiNetworkEnabled(enabled, userPermitted);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    public void setLocationFix(Location location) {
        try {
            // The Location is sent to the service as a parcel; on failure the fix is not delivered
            // and only a log entry records it.
            mService.setLocationFix(location);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * Same strict failure policy as isRadioControlEnabled: a failed call throws, so returning
     * normally means the service received the setting.
     */
    public void setRadioControlEnabled(boolean onOff)
        throws HotspotServiceUnavailableException {
        try {
            mService.setRadioControlEnabled(onOff);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
            // Thrown after logging so callers can tell that the new setting may not have been
            // applied.
            throw new HotspotServiceUnavailableException();
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    public void setRegistration(int registerFlag) {
        try {
            // Forwarded unchanged; errors from the binder are only logged.
            mService.setRegistration(registerFlag);
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * Service requests display of a background service notification
     */
    public void showServiceNotification() {
        try {
            // No return value; a failed call is silent apart from the log.
            mService.showServiceNotification();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    /**
     * Check that the current connected network can be contacted and determine
     * if re-authentication is required
     */
    public void testNetwork() {
        try {
            // Only starts the test on the service; nothing is returned here, so any outcome must
            // be reported through other means.
            mService.testNetwork();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }
    }

    public String uuid() {
        // Null when the call fails; a non-null value comes straight from the service.
        String result = null;

        try {
            result = mService.uuid();
        }
        catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        }
        catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    public String version() {
        // Null signals a failed call, not an unknown version.
        String result = null;
        
        try {
            result = mService.version();
        } catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        } catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }

    public List history() {
        // Raw List from the service, or null if the remote call fails.
        List result = null;
        
        try {
            result = mService.history();
        } catch (RemoteException e) {
            Log.d(TAG, "call failed: " + e);
        } catch (NullPointerException e) {
            throw new HotspotServiceUnavailableException();
        }

        return result;
    }
}
