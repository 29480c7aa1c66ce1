/*
 * Maps Wi-Fi, hotspot-login, blackhole-analyzer and profile-database events to integer codes and
 * to text strings. Each constant carries its own code from -1 to 29, and fromValue turns a stored
 * code back into a constant. The static helpers take a Context and look up text through
 * ResourceHelper by resource name, choosing the name from the event plus, depending on the helper,
 * a reason, an SSID, a flag or an integer code. Each helper falls back to fixed English text for
 * events it does not handle, and isEnabled splits the constants into two groups that line up with
 * how getTitleString builds their titles.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Codes run from -1 for UNKNOWN through 29 with no gaps or repeats, so each code matches exactly
 * one constant.
 */
public enum EvalModeEvent {

    UNKNOWN(-1),
    OS_WIFI_ENABLED(0),
    OS_WIFI_DISABLED(1),
    AUTHENTICATING(2),
    CONNECTED(3),
    DISCONNECTED(4),
    OBTAINING_IPADDR(5),
    SCANNING(6),
    BLOCKED(7),
    CAPTIVE_PORTAL_CHECK(8),
    CONNECTING(9),
    DISCONNECTING(10),
    FAILED(11),
    IDLE(12),
    SUSPENDED(13),
    VERIFYING_POOR_LINK(14),
    LOGIN_STARTED(15),
    LOGIN_SUCCESSFUL(16),
    LOGIN_NONE_REQUIRED(17),
    LOGIN_NO_ACCOUNT(18),
    LOGIN_FAILED(19),
    LOGIN_NEED_TC_ACCEPT(20),
    BLACKLISTING_HS(21),
    BLACKLISTING_INM(22),
    BHA_STATE_CHANGE(23),
    BHA_ACTION(24),
    PROFILE_DB_INIT_SUCCESS(25),
    PROFILE_DB_INIT_FAILURE(26),
    PROFILE_DB_UPDATE_PROGRESS(27),
    PROFILE_DB_UPDATE_FINSIHED(28),
    /**
     * This constant has its own value, distinct from PROFILE_DB_UPDATE_FINSIHED, so fromValue(29)
     * returns PROFILE_DB_UPDATE_FAILURE.
     */
    PROFILE_DB_UPDATE_FAILURE(29);

    /**
     * Integer code of the constant, assigned in the constructor and compared by fromValue; it is
     * not the ordinal, which is one higher (UNKNOWN has ordinal 0 but code -1).
     */
    int value;

    private EvalModeEvent(int val) {
        this.value = val;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant in declaration order and returns the one whose code equals the
     * argument; for a code outside -1..29, such as 30 or -2, no constant matches and null is
     * returned, so callers must check the result.
     */
    public static EvalModeEvent fromValue(int value) {
        for (EvalModeEvent t : EvalModeEvent.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return null;
    }

    /**
     * The reason decides the string first and the event only refines it; reason must not be null,
     * since reason.equals is called on it, while event is only compared in the two branches that
     * test for DISCONNECTED.
     */
    static public String getDescString(Context context, EvalModeEvent event,  EvalModeReason reason) {
        String desc;

        // Under REASON_SWITCHING_TO_WIFI a DISCONNECTED event still gets the plain disconnect text
        // and every other event gets the switching-to-Wi-Fi text; under REASON_SWITCHING_TO_MOBILE
        // the event is ignored entirely.
        if (reason.equals(EvalModeReason.REASON_SWITCHING_TO_WIFI)) {
            if (event.equals(DISCONNECTED)) {
            desc = ResourceHelper.getString(context, "eval_desc_android_disconnect");
            } else {
                desc = ResourceHelper.getString(context, "eval_decision_switching_to_wifi");
            }
        } else if (reason.equals(EvalModeReason.REASON_SWITCHING_TO_MOBILE)) {
            desc = ResourceHelper.getString(context, "eval_decision_switching_to_mobile");
        } else {
            // For any other reason the choice is binary: DISCONNECTED gives the disconnect text
            // and every other event, including UNKNOWN, gives the connect text.
            if (event.equals(DISCONNECTED)) {
            desc = ResourceHelper.getString(context, "eval_desc_android_disconnect");
            } else {
                desc = ResourceHelper.getString(context, "eval_desc_android_connect");
            }
        }

        return desc;
    }

    /**
     * Passes a null SSID, so this form suits only events whose title does not use the SSID; for
     * BLACKLISTING_HS and BLACKLISTING_INM the three-argument form with a non-null SSID is
     * required, because their titles call toString on it.
     */
    static public String getTitleString(Context context, EvalModeEvent event) {
        return getTitleString(context, event, null);
    }

    /**
     * Switching on a null event throws NullPointerException. The SSID is read only for the two
     * blacklisting events, where the title is the SSID text, a space, then the resource string.
     */
    static public String getTitleString(Context context, EvalModeEvent event, SSID ssid) {

        String title;
        switch (event) {

            case AUTHENTICATING:
                title = ResourceHelper.getString(context, "eval_system_title_authenticating");
                break;
            case CONNECTED:
                title = ResourceHelper.getString(context, "eval_system_title_connected");
                break;
            case DISCONNECTED:
                title = ResourceHelper.getString(context, "eval_system_title_disconnected");
                break;
            case OBTAINING_IPADDR:
                title = ResourceHelper.getString(context, "eval_system_title_obtaining_ipaddr");
                break;
            case SCANNING:
                title = ResourceHelper.getString(context, "eval_system_title_scanning");
                break;

            case OS_WIFI_ENABLED:
                title = ResourceHelper.getString(context, "eval_system_title_wifi_enabled");
                break;

            case OS_WIFI_DISABLED:
                title = ResourceHelper.getString(context, "eval_system_title_wifi_disabled");
                break;

            // These eight Wi-Fi states use fixed English titles instead of resource strings; they
            // are also the eight events that isEnabled lists explicitly as false.
            case BLOCKED:
                title = "OS Wi-Fi: BLOCKED";
                break;

            case CAPTIVE_PORTAL_CHECK:
                title = "OS Wi-Fi: CAPTIVE_PORTAL_CHECK";
                break;

            case CONNECTING:
                title = "OS Wi-Fi: CONNECTING";
                break;

            case DISCONNECTING:
                title = "OS Wi-Fi: DISCONNECTING";
                break;

            case FAILED:
                title = "OS Wi-Fi: FAILED";
                break;

            case IDLE:
                title = "OS Wi-Fi: IDLE";
                break;

            case SUSPENDED:
                title = "OS Wi-Fi: SUSPENDED";
                break;

            case VERIFYING_POOR_LINK:
                title = "OS Wi-Fi: VERIFYING_POOR_LINK";
                break;

            case LOGIN_STARTED:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_started");
                break;
            case LOGIN_SUCCESSFUL:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_successful");
                break;
            case LOGIN_NONE_REQUIRED:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_none_req");
                break;

            case LOGIN_NO_ACCOUNT:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_no_account");
                break;

            case LOGIN_FAILED:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_failed");
                break;

            case LOGIN_NEED_TC_ACCEPT:
                title = ResourceHelper.getString(context, "eval_hotspot_title_need_tc_accept");
                break;

            case BLACKLISTING_HS:
                title = ssid.toString() + " " + ResourceHelper.getString(context, "eval_hotspot_title_blacklist_hs");
                break;

            case BLACKLISTING_INM:
                title = ssid.toString() + " " + ResourceHelper.getString(context, "eval_hotspot_title_blacklist_inm");
                break;

            // Both analyzer events share one title; their detail text comes from
            // getBlackholeString instead.
            case BHA_STATE_CHANGE:
                title = ResourceHelper.getString(context, "eval_title_bha");
                break;

            case BHA_ACTION:
                title = ResourceHelper.getString(context, "eval_title_bha");
                break;

            case PROFILE_DB_INIT_SUCCESS:
                title = ResourceHelper.getString(context, "eval_title_profile_action");
                break;
            // Reached by UNKNOWN, PROFILE_DB_INIT_FAILURE and the three PROFILE_DB_UPDATE
            // constants, none of which has a title case.
            default:
                title = "Unknown";
                break;

        }

        return title;
    }

    /**
     * Covers nine events: the six LOGIN events, the two blacklisting events and
     * PROFILE_DB_INIT_SUCCESS. Unlike the title, the blacklisting description takes no SSID.
     */
    static public String getUniqueDesc(Context context, EvalModeEvent event) {

        String desc;

        switch (event) {

            case LOGIN_STARTED:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_started");
                break;
            case LOGIN_SUCCESSFUL:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_successful");
                break;
            case LOGIN_NONE_REQUIRED:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_none_req");
                break;

            case LOGIN_NO_ACCOUNT:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_no_account");
                break;

            case LOGIN_FAILED:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_failed");
                break;

            case LOGIN_NEED_TC_ACCEPT:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_need_tc_accept");
                break;

            case BLACKLISTING_HS:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_blacklist_hs");
                break;

            case BLACKLISTING_INM:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_blacklist_inm");
                break;

            case PROFILE_DB_INIT_SUCCESS:
                desc = ResourceHelper.getString(context, "eval_desc_profile_init_success");
                break;
            // Any other event, including Wi-Fi state and analyzer events, yields this fixed text
            // rather than null.
            default:
                desc = "Unsupported event";
                break;
        }
        return desc;
    }

    /**
     * Only the two on/off events are handled; wrc selects the resource name ending in _wrc, e.g.
     * OS_WIFI_DISABLED with wrc true reads eval_desc_android_disable_wrc, and with wrc false reads
     * eval_desc_android_disable.
     */
    static public String getWifiOnOffDescString(Context context, EvalModeEvent event, boolean wrc) {

        String desc;
        switch (event) {
            case OS_WIFI_ENABLED:
                desc = wrc ? ResourceHelper.getString(context, "eval_desc_android_enable_wrc")
                        : ResourceHelper.getString(context, "eval_desc_android_enable");
                break;
            case OS_WIFI_DISABLED:
                desc = wrc ? ResourceHelper.getString(context, "eval_desc_android_disable_wrc")
                        : ResourceHelper.getString(context, "eval_desc_android_disable");
                break;

            default:
                desc = "Unknown WifiOnOff event";
                break;
        }
        return desc;
    }

    /**
     * The meaning of val depends on the event: for BHA_STATE_CHANGE it is read as an analyzer
     * state code, for BHA_ACTION as an action code, and for any other event it is ignored.
     */
    static public String getBlackholeString(Context context, EvalModeEvent event, int val) {

        String desc;
        switch (event) {
            case BHA_STATE_CHANGE:
                desc = getBhaStateChangeDesc(context, val);
                break;
            case BHA_ACTION:
                desc = getBhaActionDesc(context, val);
                break;

            default:
                desc = "Unknown BHP event";
                break;
        }
        return desc;
    }

    /**
     * Returns true for exactly the eighteen events whose title getTitleString reads from a
     * resource string, and false for all the rest.
     */
    static public boolean isEnabled(EvalModeEvent event) {
        switch (event) {
            case AUTHENTICATING:
            case CONNECTED:
            case DISCONNECTED:
            case OBTAINING_IPADDR:
            case SCANNING:
            case OS_WIFI_ENABLED:
            case OS_WIFI_DISABLED:
            case LOGIN_STARTED:
            case LOGIN_SUCCESSFUL:
            case LOGIN_NONE_REQUIRED:
            case LOGIN_NO_ACCOUNT:
            case LOGIN_FAILED:
            case LOGIN_NEED_TC_ACCEPT:
            case BLACKLISTING_HS:
            case BLACKLISTING_INM:
            case BHA_STATE_CHANGE:
            case BHA_ACTION:
            case PROFILE_DB_INIT_SUCCESS:
                return true;

            // These are the events that getTitleString titles with fixed English text.
            case BLOCKED:
            case CAPTIVE_PORTAL_CHECK:
            case CONNECTING:
            case DISCONNECTING:
            case FAILED:
            case IDLE:
            case SUSPENDED:
            case VERIFYING_POOR_LINK:
                return false;

            // UNKNOWN and the profile-database events other than PROFILE_DB_INIT_SUCCESS land
            // here.
            default:
                return false;
        }
    }
    
    // state codes of the blackhole analyzer
    static private String getBhaStateChangeDesc(Context context, int state){
        
        String desc;
        // The case labels are Blackhole constants, which must be compile-time constants for this
        // switch to compile; a state code matching none of the five yields fixed text rather than
        // an exception.
        switch (state){
        case Blackhole.STATE_INACTIVE:
            desc = ResourceHelper.getString(context, "eval_desc_bha_inactive");
            break;
        case Blackhole.STATE_IDLE:
            desc = ResourceHelper.getString(context, "eval_desc_bha_idle");
            break;
        case Blackhole.STATE_MEASURINGTRAFFIC:
            desc = ResourceHelper.getString(context, "eval_desc_bha_measuringtraffic");
            break;
        case Blackhole.STATE_WARNINGUSER:
            desc = ResourceHelper.getString(context, "eval_desc_bha_warninguser");
            break;
        case Blackhole.STATE_ACTIVE:
            desc = ResourceHelper.getString(context, "eval_desc_bha_active");
            break;
        default:
            desc = "Unknown BHA state";
            break;
        }
        return desc;
    }

    // action codes of the blackhole analyzer
    private static String getBhaActionDesc(Context context, int action){
        
        String desc;
        // Eight action codes are mapped to resource strings; any other code gives the fixed
        // fallback text below.
        switch (action){
        case Blackhole.ACTION_DISMISSED:
            desc = ResourceHelper.getString(context, "eval_desc_bha_dismissed");
            break;
        case Blackhole.ACTION_IGNORE:
            desc = ResourceHelper.getString(context, "eval_desc_bha_ignore");
            break;
        case Blackhole.ACTION_DISCONNECT:
            desc = ResourceHelper.getString(context, "eval_desc_bha_disconnect");
            break;
        case Blackhole.ACTION_IGNORE_REMEMBER:
            desc = ResourceHelper.getString(context, "eval_desc_bha_ignore_remember");
            break;
        case Blackhole.ACTION_DISCONNECT_REMEMBER:
            desc = ResourceHelper.getString(context, "eval_desc_bha_disconnect_remember");
            break;
        case Blackhole.ACTION_BHA_IGNORE:
            desc = ResourceHelper.getString(context, "eval_desc_bha_bha_ignore");
            break;
        case Blackhole.ACTION_BHA_TRAFFIC_SUFFICIENT:
            desc = ResourceHelper.getString(context, "eval_desc_bha_traffic_sufficient");
            break;
        case Blackhole.ACTION_BHA_TRAFFIC_INSUFFICIENT:
            desc = ResourceHelper.getString(context, "eval_desc_bha_traffic_insufficient");
            break;
        default:
            desc = "Unknown BHA action";
            break;
        }
        return desc;
    }

}
