/*
 * Persists the service endpoint addresses as string entries in a private SharedPreferences file
 * named service_config_pref. Each address has its own key constant and a setter that writes it
 * with a fresh editor and commits at once. Most keys also have a getter that returns an empty
 * string when the key is absent. clear wipes the whole file. The class is package-private, so code
 * outside com.sollevel.cnc.config cannot use it directly.
 */
package com.sollevel.cnc.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Caches no values of its own; each getter reads the preferences object, so a value committed by a
 * setter is seen by the next getter call.
 */
class ServiceConfigStore {
    /**
     * Opened once in the constructor and reused by every setter and getter.
     */
    private SharedPreferences prefs;

    /**
     * Name of the preference file; changing it sends reads to a new, empty file, and previously
     * saved addresses can no longer be reached.
     */
    static final String SERVICE_CONFIG_PREFS = "service_config_pref";

    /**
     * The key strings are what is stored on disk. Renaming a constant is harmless, but changing
     * its string value orphans the saved entry, and its getter returns an empty string until the
     * next save.
     */
    static final String KEY_ACA_CREDENTIAL_CHECK_URL = "aca_credential_check_url";
    static final String KEY_ACA_CREDENTIAL_REISSUE_URL = "aca_credential_reissue_url";
    static final String KEY_ACA_MIGRATION_URL = "aca_migration_url";
    static final String KEY_ACTIVATION_CONFIRMATION_URL = "activation_confirmation_url";
    static final String KEY_ACTIVATION_LOGIN_URL = "activation_login_url";
    static final String KEY_ACTIVATION_UPDATE_URL = "activation_update_url";
    static final String KEY_AID_FEED_URL = "aid_feed_url";
    static final String KEY_DIALER_ID_URL = "dialer_id_url";
    static final String KEY_DS_REGISTRATION_URL = "ds_registration_url";
    static final String KEY_DYNAMIC_CODE_VALIDATION_URL = "dynamic_code_validation_url";
    static final String KEY_DYNAMIC_TOKEN_VALIDATION_URL = "dynamic_token_validation_url";
    static final String KEY_ISEEL_VERIFICATION_URL = "iseel_verification_url";
    static final String KEY_KRONOS_DNS = "kronos_dns";
    static final String KEY_KRONOS_KEY_EXCHANGES_URL = "kronos_key_exchanges_url";
    static final String KEY_KRONOS_REST_AP_URL = "kronos_rest_ap_url";
    static final String KEY_LOG_SERVICE_URL = "log_service_url";
    static final String KEY_OAA_AUTH_REQUEST_URL = "oaa_auth_Request_url";
    static final String KEY_OAA_SESSION_STOP_URL = "oaa_session_stop_url";
    static final String KEY_PROFILE_FINDER_URL = "profile_finder_url";
    /**
     * The push registration, SDK activation and web wizard keys are written by setters but have no
     * getter in this class; their values are reachable through getAll.
     */
    static final String KEY_PUSH_REGISTRATION_ACK_URL = "push_registration_ack_url";
    static final String KEY_PUSH_REGISTRATION_URL = "push_registration_url";
    static final String KEY_SDK_ACTIVATION_URL = "sdk_activation_url";
    static final String KEY_SDK_VOUCHER_ACTIVATION_URL = "sdk_voucher_activation_url";
    static final String KEY_SQM_CLIENT_URL = "sqm_client_url";
    static final String KEY_SQM_CONNECTION_QUALITY_URL = "sqm_connection_quality_url";
    static final String KEY_SQM_CONNECTION_URL = "sqm_connection_url";
    static final String KEY_SQM_URL = "sqm_url";
    static final String KEY_USER_AUTHORIZATION_URL = "user_authorization_url";
    static final String KEY_WEB_WIZARD_ACTIVATION_URL = "web_wizard_activation_url";

    /**
     * MODE_PRIVATE keeps the file readable only by this app. getSharedPreferences returns the same
     * object for the same name within a process, so any other code opening service_config_pref
     * shares this data.
     */
    ServiceConfigStore(Context c) {
        prefs = c.getSharedPreferences(SERVICE_CONFIG_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Every setter follows this pattern: a new editor, one putString and a commit. Passing null
     * removes the key, after which the matching getter returns an empty string.
     */
    void setAcaCredentialCheckUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ACA_CREDENTIAL_CHECK_URL, url);
        // commit writes synchronously before returning, unlike apply, so saving all the addresses
        // from one job means one disk write per key.
        editor.commit();
    }

    void setAcaCredentialReissueUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ACA_CREDENTIAL_REISSUE_URL, url);
        editor.commit();
    }

    void setAcaMigrationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ACA_MIGRATION_URL, url);
        editor.commit();
    }

    void setActivationConfirmationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ACTIVATION_CONFIRMATION_URL, url);
        editor.commit();
    }

    void setActivationLoginUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ACTIVATION_LOGIN_URL, url);
        editor.commit();
    }

    void setActivationUpdateUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ACTIVATION_UPDATE_URL, url);
        editor.commit();
    }

    void setAidFeedUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AID_FEED_URL, url);
        editor.commit();
    }

    void setDialerIdUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DIALER_ID_URL, url);
        editor.commit();
    }

    void setDsRegistrationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DS_REGISTRATION_URL, url);
        editor.commit();
    }

    void setDynamicCodeValidationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DYNAMIC_CODE_VALIDATION_URL, url);
        editor.commit();
    }

    void setDynamicTokenValidationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DYNAMIC_TOKEN_VALIDATION_URL, url);
        editor.commit();
    }

    void setIseelVerification(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ISEEL_VERIFICATION_URL, url);
        editor.commit();
    }

    void setKronosDns(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_KRONOS_DNS, url);
        editor.commit();
    }

    void setKronosKeyExchangesUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_KRONOS_KEY_EXCHANGES_URL, url);
        editor.commit();
    }

    void setKronosRestApQueryUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_KRONOS_REST_AP_URL, url);
        editor.commit();
    }

    void setLogServiceUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LOG_SERVICE_URL, url);
        editor.commit();
    }

    void setOaaAuthRequestUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OAA_AUTH_REQUEST_URL, url);
        editor.commit();
    }

    void setOaaSessionStopUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OAA_SESSION_STOP_URL, url);
        editor.commit();
    }

    void setProfileFinderUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PROFILE_FINDER_URL, url);
        editor.commit();
    }

    void setPushRegistrationAckUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PUSH_REGISTRATION_ACK_URL, url);
        editor.commit();
    }

    void setPushRegistrationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PUSH_REGISTRATION_URL, url);
        editor.commit();
    }

    /**
     * Stored as given; ServiceConfigManager passes in a value the job built with the application
     * context.
     */
    void setSdkActivationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SDK_ACTIVATION_URL, url);
        editor.commit();
    }

    void setSdkVoucherActivationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SDK_VOUCHER_ACTIVATION_URL, url);
        editor.commit();
    }

    void setSqmClientUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SQM_CLIENT_URL, url);
        editor.commit();
    }

    void setSqmConnectionQualityUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SQM_CONNECTION_QUALITY_URL, url);
        editor.commit();
    }

    void setSqmConnectionUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SQM_CONNECTION_URL, url);
        editor.commit();
    }

    /**
     * Clear previous properties
     */
    void clear() {
        // On commit, editor.clear removes every key in service_config_pref, including those with
        // no getter; getters then fall back to empty strings.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    void setSqmUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SQM_URL, url);
        editor.commit();
    }

    /**
     * Every getter returns an empty string, never null, for an absent key, so ServiceConfigManager
     * can call replace on the result without a null check.
     */
    String getAcaCredentialCheckUrl() {
        return prefs.getString(KEY_ACA_CREDENTIAL_CHECK_URL, "");
    }

    void setUserAuthorizationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USER_AUTHORIZATION_URL, url);
        editor.commit();
    }

    String getAcaCredentialReissueUrl() {
        return prefs.getString(KEY_ACA_CREDENTIAL_REISSUE_URL, "");
    }

    void setWebWizardActivationUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_WEB_WIZARD_ACTIVATION_URL, url);
        editor.commit();
    }

    String getAcaMigrationUrl() {
        return prefs.getString(KEY_ACA_MIGRATION_URL, "");
    }

    String getActivationConfirmationUrl() {
        return prefs.getString(KEY_ACTIVATION_CONFIRMATION_URL, "");
    }

    String getActivationLoginUrl() {
        return prefs.getString(KEY_ACTIVATION_LOGIN_URL, "");
    }

    String getActivationUpdateUrl() {
        return prefs.getString(KEY_ACTIVATION_UPDATE_URL, "");
    }

    String getAidFeedUrl() {
        return prefs.getString(KEY_AID_FEED_URL, "");
    }

    /**
     * Returns every entry in the file, including keys without a dedicated getter; the returned map
     * must not be modified.
     */
    Map<String, ?> getAll() {
        return prefs.getAll();
    }

    String getDialerIdUrl() {
        return prefs.getString(KEY_DIALER_ID_URL, "");
    }

    String getDsRegistrationUrl() {
        return prefs.getString(KEY_DS_REGISTRATION_URL, "");
    }

    String getDynamicCodeValidationUrl() {
        return prefs.getString(KEY_DYNAMIC_CODE_VALIDATION_URL, "");
    }

    String getDynamicTokenValidationUrl() {
        return prefs.getString(KEY_DYNAMIC_TOKEN_VALIDATION_URL, "");
    }

    String getIseelVerification() {
        return prefs.getString(KEY_ISEEL_VERIFICATION_URL, "");
    }

    String getKronosDns() {
        return prefs.getString(KEY_KRONOS_DNS, "");
    }

    String getKronosKeyExchangesUrl() {
        return prefs.getString(KEY_KRONOS_KEY_EXCHANGES_URL, "");
    }

    /**
     * Reads KEY_KRONOS_REST_AP_URL; the method name contains Query but the stored key is
     * kronos_rest_ap_url.
     */
    String getKronosRestApQueryUrl() {
        return prefs.getString(KEY_KRONOS_REST_AP_URL, "");
    }

    String getLogServiceUrl() {
        return prefs.getString(KEY_LOG_SERVICE_URL, "");
    }

    String getOaaAuthRequestUrl() {
        return prefs.getString(KEY_OAA_AUTH_REQUEST_URL, "");
    }

    String getOaaSessionStopUrl() {
        return prefs.getString(KEY_OAA_SESSION_STOP_URL, "");
    }

    String getProfileFinderUrl() {
        return prefs.getString(KEY_PROFILE_FINDER_URL, "");
    }

    String getSqmClientUrl() {
        return prefs.getString(KEY_SQM_CLIENT_URL, "");
    }

    String getSqmConnectionQualityUrl() {
        return prefs.getString(KEY_SQM_CONNECTION_QUALITY_URL, "");
    }

    String getSqmConnectionUrl() {
        return prefs.getString(KEY_SQM_CONNECTION_URL, "");
    }

    String getSqmUrl() {
        return prefs.getString(KEY_SQM_URL, "");
    }

    /**
     * Returns the value saved by setUserAuthorizationUrl, or an empty string before the first save
     * or after clear.
     */
    String getUserAuthorizationUrl() {
        return prefs.getString(KEY_USER_AUTHORIZATION_URL, "");
    }
}
