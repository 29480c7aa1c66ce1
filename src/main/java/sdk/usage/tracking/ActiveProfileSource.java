/*
 * Collects the profiles that the parser reports, keyed by id in insertion order, and records the
 * default id and the modify flag. The active id itself is kept in ApplicationPrefs, not in this
 * object. Every method is synchronized on the instance, so parser callbacks and readers on other
 * threads see one consistent map.
 */
package sdk.usage.tracking;

import android.content.Context;

import app.profile.ApplicationPrefs;
import app.profile.PreferenceProfilesParser;
import app.util.Logger;

import java.util.LinkedHashMap;

/**
 * Holds the preference profiles that the PreferenceProfiles file gives and hands out the active
 * one: the profile whose id ApplicationPrefs keeps, else the file's default profile.
 */
public class ActiveProfileSource implements PreferenceProfilesParser.PreferenceProfilesListener {
    private static final String TAG = "SMCActiveProfileSource";

    private final Context context;
    private final LinkedHashMap<String, app.profile.PreferenceProfile> profiles =
            new LinkedHashMap<String, app.profile.PreferenceProfile>();
    private String defaultProfileId;
    private boolean allowModify;

    public ActiveProfileSource(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void addPreferenceProfile(app.profile.PreferenceProfile profile) {
        // A second profile with the same id replaces the first but keeps the first one's place in
        // the order.
        profiles.put(profile.getID(), profile);
    }

    /**
     * Returns false when no profile with that id was added.
     */
    @Override
    public synchronized boolean setDefaultPreferenceProfile(String defaultPrefProfId) {
        // The id is stored even when it is null or unknown. A default named before its profile is
        // added therefore still works in a later getActive.
        defaultProfileId = defaultPrefProfId;
        return defaultPrefProfId != null && profiles.containsKey(defaultPrefProfId);
    }

    @Override
    public synchronized void setAllowModifyFlag(boolean flag) {
        allowModify = flag;
    }

    public synchronized boolean isModifyAllowed() {
        return allowModify;
    }

    /**
     * Makes the profile with this id the active one; an unknown id is refused.
     */
    public synchronized boolean setActive(String profileId) {
        if (profileId == null || !profiles.containsKey(profileId)) {
            Logger.warn(TAG, "unknown preference profile ", profileId);
            return false;
        }
        ApplicationPrefs.getInstance(context).setActivePreferenceProfileIdID(profileId);
        return true;
    }

    /**
     * Returns null while no profile is known.
     */
    public synchronized PreferenceProfile getActive() {
        String activeId = ApplicationPrefs.getInstance(context).getActivePreferenceProfileIdID();
        // Example: a stored active id that is not in the map falls back to the default, and with
        // neither id known the result is null.
        PreferenceProfile active = activeId != null ? profiles.get(activeId) : null;
        if (active == null && defaultProfileId != null) {
            active = profiles.get(defaultProfileId);
        }
        return active;
    }
}
