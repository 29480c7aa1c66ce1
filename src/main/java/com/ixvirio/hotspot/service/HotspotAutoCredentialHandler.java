/*
 * Keeps a service's credential list in line with the credential ids named in a hotspot policy's
 * "auto-add-credentials" entries, and remembers in private preferences which ids it added itself.
 * The three synchronized handlers read a policy, turn it into a set of ids through
 * getAutoAddCredentials, and pass that set to setupAutoAddedCredentials. That method compares the
 * policy ids with the service's current list and with the stored record, then adds, deletes and
 * re-records ids. The ranOnce flag is shared by all handlers and lets a network-up event apply the
 * policy only until one run has succeeded.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handle automatically added credentials.
 *
 */
public class HotspotAutoCredentialHandler {
    private static final String TAG = "HotspotAutoCredentialHandler";

    /* settings constant used to track auto added network credentials */
    private static final String SETTINGS_AUTO_ADDED_CREDENTIALS = "auto-added-credentials-string";

    /**
     * Only policy entries whose "capability" string is in this set are auto-added; any other
     * capability is skipped silently.
     */
    private static final Set<String> CAPABILITIES = new HashSet<String>(Arrays.asList(
            new String[] {"LoginScriptsV2"}));

    private static HotspotAutoCredentialHandler instance = null;

    private HotspotService mService;
    private Context mContext;

    /**
     * Set after any successful sync, whichever handler ran it; only handleNetworkUp reads it.
     */
    private boolean ranOnce = false;

    private HotspotAutoCredentialHandler() {
        mService = HotspotService.getInstance();
        mContext = mService.getContext();
    }

    /**
     * Reads back the ids stored by setAutoAddedCredentials; a missing or empty value gives an
     * empty set.
     */
    private Set<Integer> getAutoAddedCredentials() {
        // restore the auto-added-credentials string
        SharedPreferences settings =
            mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        String credentialsString = settings.getString(SETTINGS_AUTO_ADDED_CREDENTIALS, null);
        Set<Integer> currentAutoAddedCredentials = new HashSet<Integer>();
        if (credentialsString != null && !credentialsString.isEmpty()) {
            String[] parts = credentialsString.split(",");
            if (parts != null) {
                for (int i = 0; i < parts.length; i++) {
                    // A part that is not a decimal integer throws NumberFormatException here, and
                    // the handlers' catch blocks then abandon the whole sync.
                    currentAutoAddedCredentials.add(new Integer(parts[i]));
                }
            }
        }
        return currentAutoAddedCredentials;
    }

    /**
     * Collects the "provId" of every credential the service lists, whoever added it; duplicates
     * collapse in the set.
     */
    private Set<Integer> getCredentials() {
        Set<Integer> userAddedCredentials = new HashSet<Integer>();
        List<Map<String, Object>> credentials = mService.serviceCredentialList();
        if (credentials != null) {
            Iterator<Map<String, Object>> credentialsIterator = credentials.iterator();
            while (credentialsIterator.hasNext()) {
                Map<String, Object> currentCredential = credentialsIterator.next();
                userAddedCredentials.add((Integer) currentCredential.get("provId"));
            }
        }
        return userAddedCredentials;
    }

    /**
     * The instance takes the service and its context once, at first call, so
     * HotspotService.getInstance() must already work by then.
     */
    public synchronized static HotspotAutoCredentialHandler getInstance() {
        if (instance == null) {
            instance = new HotspotAutoCredentialHandler();
        }
        return instance;
    }

    /**
     * Overwrites the stored record with the given ids; an empty set is stored as "", which the
     * reader treats as no ids.
     */
    private void setAutoAddedCredentials(Set<Integer> currentAutoAddedCredentials) {
        // save the string of autologin credential ids
        SharedPreferences settings =
            mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();

        // Convert to a comma separated string.
        StringBuilder sb = new StringBuilder();
        for (Integer i : currentAutoAddedCredentials) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(i.toString());
        }

        settingsEditor.putString(SETTINGS_AUTO_ADDED_CREDENTIALS, sb.toString());
        // commit writes synchronously, so the record is on disk before the sync returns.
        settingsEditor.commit();
    }

    // Keep the credentials in sync with the auto-add-credentials policy
    // entry.
    // Add new credentials and remove old credentials.
    private void setupAutoAddedCredentials(Set<Integer> newAutoAddedCredentials) {
        // Example: policy ids {1,2}, service list {2,3,4}, stored record {3,4} gives adds {1},
        // deletes {3,4}, and new record {1}; id 2 stays but is not recorded because it was already
        // present.
        Set<Integer> userAddedCredentials = getCredentials();

        // Add new credentials.
        Set<Integer> credentialsToAdd = new HashSet<Integer>(newAutoAddedCredentials);
        // Ids already in the service list are never re-added, whether or not this class added
        // them.
        credentialsToAdd.removeAll(userAddedCredentials);

        // Delete old credentials.
        Set<Integer> credentialsToDelete = getAutoAddedCredentials();

        // Only delete credentials added by AutoAdd stored in the settings file.
        credentialsToDelete.retainAll(userAddedCredentials);

        // Don't delete credentials that are in the current policy.
        credentialsToDelete.removeAll(newAutoAddedCredentials);

        Iterator<Integer> inserts = credentialsToAdd.iterator();
        while (inserts.hasNext()) {
            Integer provId = inserts.next();
            Hotspot.hotspotLog(TAG, "Adding credential - " + provId);
            mService.serviceCredentialAdd(provId, null, null);
        }

        Iterator<Integer> deletes = credentialsToDelete.iterator();
        while (deletes.hasNext()) {
            Integer provId = deletes.next();
            Hotspot.hotspotLog(TAG, "Removing credential - " + provId);
            mService.serviceCredentialDelete(provId);
        }

        // Only ids added here, or recorded earlier and still in the policy, are recorded, so ids
        // that already existed from elsewhere are never removed by a later policy.
        Set<Integer> autoAdded = getAutoAddedCredentials();
        autoAdded.retainAll(newAutoAddedCredentials);
        autoAdded.addAll(credentialsToAdd);
        setAutoAddedCredentials(autoAdded);
    }

    /* Collect the credential ids of the policy's auto-add entries with a supported capability */
    public Set<Integer> getAutoAddCredentials(HotspotPolicy policy) {
        // Returns an empty set when the policy has no such array, so a sync with it deletes every
        // recorded id still listed.
        NSObject[] autoAddCredentials = policy.getValueArray("auto-add-credentials");
        Set<Integer> result = new HashSet<Integer>();
        if (null != autoAddCredentials) {
            for (int i = 0; i < autoAddCredentials.length; i++) {

                NSDictionary nextCredential = (NSDictionary) autoAddCredentials[i];
                // Each entry must be a dictionary with a string "capability" and a numeric "cpid";
                // otherwise a cast or null error is thrown and caught by the calling handler.
                String capability = ((NSString) nextCredential.objectForKey("capability")).toString();
                Integer provId = ((NSNumber) nextCredential.objectForKey("cpid")).intValue();
                if (CAPABILITIES.contains(capability)) {
                    result.add(new Integer(provId.intValue()));
                }
            }
        }
        return result;
    }

    /**
     * Applies the service's current policy every time it is called, whatever the value of ranOnce.
     */
    public synchronized void handleInitialSetup() {
        Hotspot.hotspotLog(TAG, "Handling intial setup up event.");
        try {
            HotspotPolicy policy = mService.getHotspotPolicy();

            Set<Integer> autoCredentials = getAutoAddCredentials(policy);
            setupAutoAddedCredentials(autoCredentials);
            ranOnce = true;
        } catch (Exception e) {
            Hotspot
                    .hotspotLog(
                            TAG,
                            "Failed to handle network event: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Calls after the first successful sync do nothing; a failed run leaves ranOnce false so the
     * next network-up event retries.
     */
    public synchronized void handleNetworkUp() {
        // Only need to run this check once.
        if (ranOnce) return;

        Hotspot.hotspotLog(TAG, "Handling network up event.");
        try {
            HotspotPolicy policy = mService.getHotspotPolicy();

            Set<Integer> autoCredentials = getAutoAddCredentials(policy);
            setupAutoAddedCredentials(autoCredentials);
            ranOnce = true;
        } catch (Exception e) {
            Hotspot
                    .hotspotLog(
                            TAG,
                            "Failed to handle network event: " + e.toString());
            e.printStackTrace();
        }
    }

    public synchronized void handlePolicyChange(HotspotPolicy newPolicy) {
        try {
            // The ids applied come from the policy the service currently returns; the passed
            // policy is only used for the comparison.
            HotspotPolicy oldPolicy = mService.getHotspotPolicy();
            Set<Integer> newAutoAddCredentials = getAutoAddCredentials(oldPolicy);
            try {
                Set<Integer> oldAutoAddCredentials = getAutoAddCredentials(newPolicy);

                // Equal id sets mean no sync; ranOnce is then left unchanged.
                if (newAutoAddCredentials.equals(oldAutoAddCredentials)) {
                    // Don't have to change app credentials.
                    return;
                }
            } catch (Exception e) {
                // If the passed policy cannot be parsed, the comparison is skipped and the sync
                // below still runs.
                Hotspot.hotspotLog(TAG, "Failed to get policy delta, "
                        + "applying new policy unconditionally: "
                        + e.toString());
                e.printStackTrace();
            }
            Hotspot.hotspotLog(TAG, "Handling policy change.");
            // Any failure here is caught by the outer block, which logs it and leaves ranOnce
            // unchanged.
            setupAutoAddedCredentials(newAutoAddCredentials);
            ranOnce = true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG,
                    "Failed to handle policy change: " + e.toString());
            e.printStackTrace();
        }
    }
}
