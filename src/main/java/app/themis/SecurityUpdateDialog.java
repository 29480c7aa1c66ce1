/*
 * Decides whether Themis may be contacted. canQuery compares the current time with two server-set
 * do-not-call-before times. isProbeDisabled checks this device's maker, model and SDK level
 * against the probe policy's list of excluded manufacturers. Both methods are static and keep no
 * state; the stored times come from the callers and the policy comes from PolicyManager.
 */
package app.themis;

import android.os.Build;

import java.util.List;

import app.policy.PolicyManager;
import app.policy.ProbePolicy;

/**
 * The gates of Themis queries: the do-not-call times that the server sets, and the policy that
 * excludes devices from the Themis probe.
 */
public class SecurityUpdateDialog {

    /**
     * Whether a query may go out now: both stored times (the AP query's and the key exchange's
     * do-not-call-before time, in ms; 0 when none is set) must have passed.
     */
    public static boolean canQuery(long now, long apResponseTtml, long keyExchangeTtml) {
        // Example: with now 5000, AP time 4000 and key-exchange time 6000, the result stays false
        // until the later time, 6000, is reached. Two zeros allow the query for any non-negative
        // now.
        return now >= apResponseTtml && now >= keyExchangeTtml;
    }

    /**
     * Whether the probe policy excludes this device: its manufacturer with excludeAll, or one of
     * the manufacturer's models within the model's SDK bounds (0 leaves a bound unset).
     */
    public static boolean isProbeDisabled() {
        PolicyManager policyManager = PolicyManager.getInstance();
        // With no policy manager or no exclusion list, nothing is excluded and the probe stays
        // enabled.
        if (policyManager == null) {
            return false;
        }
        List<ProbePolicy.Manufacturer> manufacturers = policyManager.getProbeExcludedManufacturers();
        if (manufacturers == null) {
            return false;
        }
        for (ProbePolicy.Manufacturer manufacturer : manufacturers) {
            // Manufacturer and model names are matched case-insensitively against the build
            // values.
            if (!manufacturer.getName().equalsIgnoreCase(Build.MANUFACTURER)) {
                continue;
            }
            if (manufacturer.isExcludeAll()) {
                return true;
            }
            for (ProbePolicy.Manufacturer.Model model : manufacturer.getModels()) {
                // Both SDK bounds are inclusive. Example: min 26 and max 0 exclude the model on
                // SDK 26 and later and leave it enabled on SDK 25. A model with no name never
                // matches.
                if (model.getName() != null && model.getName().equalsIgnoreCase(Build.MODEL)
                        && (model.getMinOsVersion() == 0 || Build.VERSION.SDK_INT >= model.getMinOsVersion())
                        && (model.getMaxOsVersion() == 0 || Build.VERSION.SDK_INT <= model.getMaxOsVersion())) {
                    return true;
                }
            }
        }
        return false;
    }
}
