/*
 * Stand-in for the OpenVPN app's profile store (de.blinkt.openvpn.core.ProfileManager), which is
 * outside code that is not served. It keeps the profiles of this process by name, with only the
 * members the app calls.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import vpn.profile.model.ProfileOpenVpn;

public class ProfileManager {

    private static ProfileManager instance;

    private final Map<String, ProfileOpenVpn> profiles = new LinkedHashMap<String, ProfileOpenVpn>();

    /**
     * Unlike OpenVPN's, it loads no saved profiles and none can be added, so getProfileByName
     * always gives null.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public synchronized ProfileOpenVpn getProfileByName(String name) {
        return profiles.get(name);
    }

    public synchronized void removeProfile(Context context, ProfileOpenVpn profile) {
        if (profile != null) {
            profiles.remove(profile.getName());
        }
    }
}
