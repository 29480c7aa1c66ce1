/*
 * Names the outcomes of a Wi-Fi versus mobile network evaluation and turns each one into a numeric
 * code, a network label or a user-facing explanation. Each constant carries an int code that
 * getValue exposes and fromValue reverses. Display text comes from named string resources fetched
 * through ResourceHelper. One key table lives in getDecisionString, and getReasonForModeAndLte
 * chooses among six more using an LTE flag and a connectivity preference of 0.25, 0.5 or 0.75.
 * getNetworkType and getNetworkValueType sort every constant into the same three groups, once as
 * text and once as a number.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Enumeration class for various decisions made by the Evaluate Mode logic.
 */
public enum EvalModeReason {
    /**
     * The codes run from -1 to 14, and each equals the constant's position in this list minus one,
     * so REASON_UNKNOWN is -1 and REASON_SKIPPED is 14. Codes must stay distinct because fromValue
     * returns the first constant whose code matches. REASON_UNKNOWN has no case in any switch
     * below, so every method gives it that method's default result.
     */
    REASON_UNKNOWN(-1),
    REASON_RUNNING(0), //Running with Operational Wifi...Check other factors
    REASON_NO_MANAGED(1), //No Managed Wifi, Running on mobile
    REASON_MANAGED_MOBILE(2),//Managed Wifi less then Mobile
    REASON_BOTH_BAD_MOBILE(3),//Both Bad, choosing Mobile
    REASON_SWITCHING_TO_WIFI(4),//Switching to wifi
    REASON_SUPPRESSED_MOBILE(5), //Suppressed Mobile
    REASON_UNMANAGED(6),//UnManaged
    REASON_MANUALLY_SELECTED(7), //Running with Manual Wifi connection
    REASON_MANAGED_WIFI(8), //Managed Wifi greater then Mobile
    REASON_BOTH_BAD_WIFI(9), //Both Bad, choosing Wifi
    REASON_SWITCHING_TO_MOBILE(10), //Switching to mobile from wifi
    REASON_SUPPRESSED_WIFI(11), //Suppressed Wifi 
    REASON_LOGGING_IN(12), // Someone is trying to login right now
    REASON_MOTION_DETECTION(13), //Motion detection
    REASON_SKIPPED(14);  // Skipped


    /**
     * Log tag passed to Hotspot.hotspotLog by getReasonForModeAndLte; nothing else in the enum
     * reads it.
     */
    private static final String TAG = "EvalModeReason";

    /**
     * The numeric code given to each constant in the list above; getValue returns it and fromValue
     * compares against it.
     */
    int value;

    private EvalModeReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Reverses getValue by scanning values() in declaration order and comparing codes. For
     * example, 4 returns REASON_SWITCHING_TO_WIFI and -1 returns REASON_UNKNOWN.
     */
    public static EvalModeReason fromValue(int value) {
        for (EvalModeReason mt : EvalModeReason.values()) {
            if (mt.getValue() == value) {
                return mt;
            }
        }
        // Any code outside -1..14, such as 15 or -2, gives null rather than REASON_UNKNOWN.
        // Passing that null to the switch-based methods below throws NullPointerException, so
        // callers must check the result first.
        return null;
    }


    /**
     * Returns the localized decision text for a reason. It maps each constant to a string resource
     * name with the eval_decision_ prefix and resolves that name with the given Context. These
     * keys are separate from the eval_ keys used by the six getReasonFor methods, so the same
     * reason can be worded differently in the two places.
     */
    public static String getDecisionString(Context ctx, EvalModeReason reason) {
        // Kept for REASON_UNKNOWN, which has no case. This fallback is a fixed English literal,
        // not a resource lookup.
        String retString = "Unknown";
        // A switch on an enum dereferences its argument, so a null reason throws
        // NullPointerException here instead of reaching the fallback.
        switch (reason)
        {
            case REASON_RUNNING:
                retString = ResourceHelper.getString(ctx, "eval_decision_running");
                break;
            case REASON_NO_MANAGED:
                retString = ResourceHelper.getString(ctx, "eval_decision_no_managed");
                break;
            case REASON_MANAGED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_decision_managed_mobile");
                break;
            case REASON_BOTH_BAD_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_decision_both_bad_mobile");
                break;
            case REASON_SWITCHING_TO_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_decision_switching_to_wifi");
                break;
            case REASON_SUPPRESSED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_decision_suppressed_mobile");
                break;
            case REASON_UNMANAGED:
                retString = ResourceHelper.getString(ctx, "eval_decision_unmanaged");
                break;
            case REASON_MANUALLY_SELECTED:
                retString = ResourceHelper.getString(ctx, "eval_decision_manually_selected");
                break;
            case REASON_MANAGED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_decision_managed_wifi");
                break;
            case REASON_BOTH_BAD_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_decision_both_bad_wifi");
                break;
            case REASON_SWITCHING_TO_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_decision_switching_to_mobile");
                break;
            case REASON_SUPPRESSED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_decision_suppressed_wifi");
                break;
            case REASON_LOGGING_IN:
                retString = ResourceHelper.getString(ctx, "eval_decision_logging_in");
                break;
            case REASON_MOTION_DETECTION:
                retString = ResourceHelper.getString(ctx, "eval_decision_motion_detection");
                break;
            // REASON_SKIPPED uses eval_decision_skipped here, while the per-preference methods use
            // eval_reason_skipped.
            case REASON_SKIPPED:
                retString = ResourceHelper.getString(ctx, "eval_decision_skipped");
                break;
        }
        return retString;
    }

    /**
     * Labels the network a reason belongs to: "Any" for REASON_RUNNING, "Mobile" or "WiFi" for the
     * others, and "Unknown" for REASON_UNKNOWN. Its grouping matches getNetworkValueType case by
     * case, so a constant added to one must be added to the other in the same group. A null mode
     * throws NullPointerException at the switch.
     */
    public static String getNetworkType (EvalModeReason mode) {
        String retString = "Unknown";
        switch (mode)
        {
        case REASON_RUNNING:
            retString = "Any";
            break;
        case REASON_NO_MANAGED:
            retString = "Mobile";
            break;
        case REASON_MANAGED_MOBILE:
            retString = "Mobile";
            break;
        case REASON_BOTH_BAD_MOBILE:
            retString = "Mobile";
            break;
        // REASON_SWITCHING_TO_WIFI is grouped with mobile, and REASON_SWITCHING_TO_MOBILE further
        // down is grouped with WiFi, the same as in getNetworkValueType.
        case REASON_SWITCHING_TO_WIFI:
            retString = "Mobile";
            break;
        case REASON_SUPPRESSED_MOBILE:
            retString = "Mobile";
             break;
        case REASON_UNMANAGED:
            retString = "WiFi";
            break;
        case REASON_MANUALLY_SELECTED:
            retString = "WiFi";
            break;
        case REASON_MANAGED_WIFI:
            retString = "WiFi";
            break;
        case REASON_BOTH_BAD_WIFI:
            retString = "WiFi";
            break;
        case REASON_SWITCHING_TO_MOBILE:
            retString = "WiFi";
            break;
        case REASON_SUPPRESSED_WIFI:
            retString = "WiFi";
            break;
        case REASON_LOGGING_IN:
            retString = "WiFi";
            break;
        // REASON_MOTION_DETECTION and REASON_SKIPPED come after the WiFi cases in declaration
        // order but belong to the mobile group.
        case REASON_MOTION_DETECTION:
            retString = "Mobile";
            break;
        case REASON_SKIPPED:
            retString = "Mobile";
            break;
        }
        return retString;
    }

    ///
    /// Numeric network type: 0 = WiFi, 1 = any, 2 = mobile, -1 = unknown
    ///
    public static int getNetworkValueType (EvalModeReason mode) {
        // Stays -1 only for REASON_UNKNOWN, the one constant without a case; a null mode throws
        // NullPointerException at the switch instead.
        int retValue = -1;
        switch (mode)
        {
        case REASON_RUNNING:
            retValue = 1;
            break;

        // Fall-through groups: each listed constant runs on to the shared assignment and break, so
        // adding a constant to a group needs only one more case label.
        case REASON_NO_MANAGED:
        case REASON_MANAGED_MOBILE:
        case REASON_BOTH_BAD_MOBILE:
        case REASON_SWITCHING_TO_WIFI:
        case REASON_SUPPRESSED_MOBILE:
        case REASON_MOTION_DETECTION:
        case REASON_SKIPPED:
            retValue = 2;
            break;

        case REASON_UNMANAGED:
        case REASON_MANUALLY_SELECTED:
        case REASON_MANAGED_WIFI:
        case REASON_BOTH_BAD_WIFI:
        case REASON_SWITCHING_TO_MOBILE:
        case REASON_SUPPRESSED_WIFI:
        case REASON_LOGGING_IN:
            retValue = 0;
            break;
        }
        return retValue;
    }

    /**
     * Resolves the explanation text for a reason in the LTE, balanced combination (isLTE true,
     * pref 0.5) and is reached through getReasonForModeAndLte. Most keys carry the eval_lte_b_
     * prefix. REASON_RUNNING, both suppressed reasons, REASON_MOTION_DETECTION and REASON_SKIPPED
     * instead use shared keys that are identical across all six getReasonFor methods, so editing
     * those strings changes every combination at once.
     */
    public static String getReasonForLteBalanced (Context ctx, EvalModeReason mode) {
        // Returned unchanged for REASON_UNKNOWN, as a fixed English literal rather than a
        // resource.
        String retString = "Unknown";
        switch (mode)
        {
            case REASON_RUNNING:
                retString = ResourceHelper.getString(ctx, "eval_running");
                break;
            case REASON_NO_MANAGED:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_no_managed");
                break;
            case REASON_MANAGED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_managed_mobile");
                break;
            case REASON_BOTH_BAD_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_both_bad_mobile");
                break;
            case REASON_SWITCHING_TO_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_switching_to_wifi");
                break;
            case REASON_SUPPRESSED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_mobile");
                break;
            case REASON_UNMANAGED:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_unmanaged");
                break;
            case REASON_MANUALLY_SELECTED:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_manually_selected");
                break;
            case REASON_MANAGED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_managed_wifi");
                break;
            case REASON_BOTH_BAD_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_both_bad_wifi");
                break;
            case REASON_SWITCHING_TO_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_switching_to_mobile");
                break;
            case REASON_SUPPRESSED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_wifi");
                break;
            case REASON_LOGGING_IN:
                retString = ResourceHelper.getString(ctx, "eval_lte_b_logging_in");
                break;
            case REASON_MOTION_DETECTION:
                retString = ResourceHelper.getString(ctx, "eval_motion_detection");
                break;
            case REASON_SKIPPED:
                retString = ResourceHelper.getString(ctx, "eval_reason_skipped");
                break;
        }
        return retString;
    }

    /**
     * Same structure as getReasonForLteBalanced, used when isLTE is true and pref is 0.75. The
     * reasons that differ per combination use eval_lte_pm_ keys.
     */
    public static String getReasonForLtePreferMobile (Context ctx, EvalModeReason mode) {
        String retString = "Unknown";
        switch (mode)
        {
            case REASON_RUNNING:
                retString = ResourceHelper.getString(ctx, "eval_running");
                break;
            case REASON_NO_MANAGED:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_no_managed");
                break;
            case REASON_MANAGED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_managed_mobile");
                break;
            case REASON_BOTH_BAD_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_both_bad_mobile");
                break;
            case REASON_SWITCHING_TO_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_switching_to_wifi");
                break;
            case REASON_SUPPRESSED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_mobile");
                break;
            case REASON_UNMANAGED:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_unmanaged");
                break;
            case REASON_MANUALLY_SELECTED:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_manually_selected");
                break;
            case REASON_MANAGED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_managed_wifi");
                break;
            case REASON_BOTH_BAD_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_both_bad_wifi");
                break;
            case REASON_SWITCHING_TO_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_switching_to_mobile");
                break;
            case REASON_SUPPRESSED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_wifi");
                break;
            case REASON_LOGGING_IN:
                retString = ResourceHelper.getString(ctx, "eval_lte_pm_logging_in");
                break;
            case REASON_MOTION_DETECTION:
                retString = ResourceHelper.getString(ctx, "eval_motion_detection");
                break;
            case REASON_SKIPPED:
                retString = ResourceHelper.getString(ctx, "eval_reason_skipped");
                break;
        }
        return retString;
    }


    /**
     * Same structure, used when isLTE is true and pref is 0.25, with eval_lte_pw_ keys. The shared
     * keys eval_running, eval_suppressed_mobile, eval_suppressed_wifi, eval_motion_detection and
     * eval_reason_skipped are unchanged.
     */
    public static String getReasonForLtePreferWifi (Context ctx, EvalModeReason mode) {
        String retString = "Unknown";
        switch (mode)
        {
            case REASON_RUNNING:
                retString = ResourceHelper.getString(ctx, "eval_running");
                break;
            case REASON_NO_MANAGED:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_no_managed");
                break;
            case REASON_MANAGED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_managed_mobile");
                break;
            case REASON_BOTH_BAD_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_both_bad_mobile");
                break;
            case REASON_SWITCHING_TO_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_switching_to_wifi");
                break;
            case REASON_SUPPRESSED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_mobile");
                break;
            case REASON_UNMANAGED:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_unmanaged");
                break;
            case REASON_MANUALLY_SELECTED:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_manually_selected");
                break;
            case REASON_MANAGED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_managed_wifi");
                break;
            case REASON_BOTH_BAD_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_both_bad_wifi");
                break;
            case REASON_SWITCHING_TO_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_switching_to_mobile");
                break;
            case REASON_SUPPRESSED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_wifi");
                break;
            case REASON_LOGGING_IN:
                retString = ResourceHelper.getString(ctx, "eval_lte_pw_logging_in");
                break;
            case REASON_MOTION_DETECTION:
                retString = ResourceHelper.getString(ctx, "eval_motion_detection");
                break;
            case REASON_SKIPPED:
                retString = ResourceHelper.getString(ctx, "eval_reason_skipped");
                break;
        }
        return retString;
    }

    /**
     * Non-LTE counterpart of getReasonForLteBalanced, selected when isLTE is false and pref is
     * 0.5. Its combination-specific keys use eval_nonlte_b_.
     */
    public static String getReasonForNonLteBalanced (Context ctx, EvalModeReason mode) {
        String retString = "Unknown";
        switch (mode)
        {
            case REASON_RUNNING:
                retString = ResourceHelper.getString(ctx, "eval_running");
                break;
            case REASON_NO_MANAGED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_no_managed");
                break;
            case REASON_MANAGED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_managed_mobile");
                break;
            case REASON_BOTH_BAD_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_both_bad_mobile");
                break;
            case REASON_SWITCHING_TO_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_switching_to_wifi");
                break;
            case REASON_SUPPRESSED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_mobile");
                break;
            case REASON_UNMANAGED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_unmanaged");
                break;
            case REASON_MANUALLY_SELECTED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_manually_selected");
                break;
            case REASON_MANAGED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_managed_wifi");
                break;
            case REASON_BOTH_BAD_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_both_bad_wifi");
                break;
            case REASON_SWITCHING_TO_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_switching_to_mobile");
                break;
            case REASON_SUPPRESSED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_wifi");
                break;
            case REASON_LOGGING_IN:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_b_logging_in");
                break;
            case REASON_MOTION_DETECTION:
                retString = ResourceHelper.getString(ctx, "eval_motion_detection");
                break;
            case REASON_SKIPPED:
                retString = ResourceHelper.getString(ctx, "eval_reason_skipped");
                break;

        }
        return retString;
    }

    /**
     * Selected when isLTE is false and pref is 0.75. Combination-specific keys use
     * eval_nonlte_pm_, and the shared keys are the same as in the other five tables.
     */
    public static String getReasonForNonLtePreferMobile (Context ctx, EvalModeReason mode) {
        String retString = "Unknown";
        switch (mode)
        {
            case REASON_RUNNING:
                retString = ResourceHelper.getString(ctx, "eval_running");
                break;
            case REASON_NO_MANAGED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_no_managed");
                break;
            case REASON_MANAGED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_managed_mobile");
                break;
            case REASON_BOTH_BAD_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_both_bad_mobile");
                break;
            case REASON_SWITCHING_TO_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_switching_to_wifi");
                break;
            case REASON_SUPPRESSED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_mobile");
                break;
            case REASON_UNMANAGED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_unmanaged");
                break;
            case REASON_MANUALLY_SELECTED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_manually_selected");
                break;
            case REASON_MANAGED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_managed_wifi");
                break;
            case REASON_BOTH_BAD_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_both_bad_wifi");
                break;
            case REASON_SWITCHING_TO_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_switching_to_mobile");
                break;
            case REASON_SUPPRESSED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_wifi");
                break;
            case REASON_LOGGING_IN:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pm_logging_in");
                break;
            case REASON_MOTION_DETECTION:
                retString = ResourceHelper.getString(ctx, "eval_motion_detection");
                break;
            case REASON_SKIPPED:
                retString = ResourceHelper.getString(ctx, "eval_reason_skipped");
                break;
        }
        return retString;
    }

    /**
     * Selected when isLTE is false and pref is 0.25. Combination-specific keys use
     * eval_nonlte_pw_.
     */
    public static String getReasonForNonLtePreferWifi (Context ctx, EvalModeReason mode) {
        String retString = "Unknown";
        switch (mode)
        {
            case REASON_RUNNING:
                retString = ResourceHelper.getString(ctx, "eval_running");
                break;
            case REASON_NO_MANAGED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_no_managed");
                break;
            case REASON_MANAGED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_managed_mobile");
                break;
            case REASON_BOTH_BAD_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_both_bad_mobile");
                break;
            case REASON_SWITCHING_TO_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_switching_to_wifi");
                break;
            case REASON_SUPPRESSED_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_mobile");
                break;
            case REASON_UNMANAGED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_unmanaged");
                break;
            case REASON_MANUALLY_SELECTED:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_manually_selected");
                break;
            case REASON_MANAGED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_managed_wifi");
                break;
            case REASON_BOTH_BAD_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_both_bad_wifi");
                break;
            case REASON_SWITCHING_TO_MOBILE:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_switching_to_mobile");
                break;
            case REASON_SUPPRESSED_WIFI:
                retString = ResourceHelper.getString(ctx, "eval_suppressed_wifi");
                break;
           case REASON_LOGGING_IN:
                retString = ResourceHelper.getString(ctx, "eval_nonlte_pw_logging_in");
                break;
            case REASON_MOTION_DETECTION:
                retString = ResourceHelper.getString(ctx, "eval_motion_detection");
                break;
            case REASON_SKIPPED:
                retString = ResourceHelper.getString(ctx, "eval_reason_skipped");
                break;
        }
        return retString;
    }


    // pref: 0.25 = prefer WiFi, 0.5 = balanced, 0.75 = prefer mobile
    public static String getReasonForModeAndLte (Context ctx, EvalModeReason mode, double pref, boolean isLTE)
    {
        // Picks one of six explanation tables from the LTE flag and the preference value, then
        // returns that table's text for mode. Logging happens first and concatenates mode, so a
        // null mode is logged as "null" and only throws NullPointerException inside the chosen
        // table's switch. An unrecognized pref returns before any table is consulted, so it never
        // fails on a null mode.
        Hotspot.hotspotLog(TAG, "getReasonForModeAndLte: reason = "  + mode + " connPref = " + pref + " isLte = " + isLTE);
        // Example: isLTE false, pref 0.5 and REASON_MANAGED_WIFI go to getReasonForNonLteBalanced,
        // which resolves the eval_nonlte_b_managed_wifi resource.
        if (isLTE)
        {
            // Exact double equality is used. 0.25, 0.5 and 0.75 are exactly representable in
            // binary, so the literals match, but a value that is only close, such as 0.2500001,
            // falls through to the error branch.
            if (pref == 0.25)
            {
                return getReasonForLtePreferWifi(ctx, mode);
            }
            else if (pref == 0.5)
            {
                return getReasonForLteBalanced(ctx, mode);
            }
            else if (pref == 0.75)
            {
                return  getReasonForLtePreferMobile(ctx, mode);
            }
            else
            {
                // An unsupported preference is reported as returned text, not as an exception. The
                // text is English built from the raw value; for example, pref 0.6 yields "Error:
                // Unknown value of 0.6 for connectivity preference".
                return "Error: Unknown value of " + pref + " for connectivity preference" ;
            }
        }
        else
        {
            // Non-LTE
            if (pref == 0.25)
            {
                // The non-LTE branch tests the same three values in the same order and routes to
                // the eval_nonlte_ tables.
                return getReasonForNonLtePreferWifi(ctx, mode);
            }
            else if (pref == 0.5)
            {
                return getReasonForNonLteBalanced(ctx, mode);
            }
            else if (pref == 0.75)
            {
                return getReasonForNonLtePreferMobile(ctx, mode);
            }
            else
            {
                // Same error text as the LTE branch, so the returned string does not show whether
                // isLTE was true.
                return "Error: Unknown value of " + pref + " for connectivity preference" ;
            }

        }
    }

}
