/*
 * Holds one Themis answer for a network and manages its life in the access-point cache. Each
 * answer is built with the source it came from (REST, DNS or CACHE), and clone gives a copy with a
 * new source label. getJsonString writes the answer as a short-keyed JSON object and parseJson
 * reads it back with source CACHE, so every field added here must be both written and read in
 * those two methods. The probe and recovery lookups scan the per-auth-method entries, and canUse
 * reflects the stored CachePolicy, which defaults to use.
 */
package app.themis;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.cache.policy.CachePolicy;
import app.util.Logger;

/**
 * Themis's answer for one network (SSID): its BSSIDs (domains), the per-auth-method entries, the
 * minimum signal level (mss), the profile restriction, the location and the QoE. It is kept in the
 * access-point cache as the JSON that getJsonString writes and parseJson reads.
 */
public class ThemisApResponse {
    private static final String TAG = "OM.ThemisApResponse";

    /**
     * The source field is final, so it changes only by cloning into a new instance.
     */
    public enum ResponseSource { REST, DNS, CACHE }

    public String name;
    public ArrayList<String> domains = new ArrayList<String>();
    public ArrayList<NetworkResponseEntry> themisNetworks = new ArrayList<NetworkResponseEntry>();
    public int maxSegmentSize;
    public QoeMetrics qoeMetrics;

    private final ResponseSource source;
    private CachePolicy kronosState = CachePolicy.use;
    private int profileRestricted;
    private boolean mobile;
    /**
     * Both coordinates start at -181, outside any valid degree value. They keep it when the answer
     * carries no location, and parseJson restores the same default when the key is missing.
     */
    private double latitude = -181.0;
    private double longitude = -181.0;

    public ThemisApResponse(ResponseSource source) {
        this.source = source;
    }

    public ResponseSource getSource() {
        return source;
    }

    /**
     * The lists are new, so adding to the copy leaves this answer unchanged. They still hold the
     * same entry objects, and qoeMetrics is the same instance.
     */
    public ThemisApResponse clone(ResponseSource newSource) {
        ThemisApResponse copy = new ThemisApResponse(newSource);
        copy.name = name;
        copy.domains.addAll(domains);
        copy.themisNetworks.addAll(themisNetworks);
        copy.maxSegmentSize = maxSegmentSize;
        copy.qoeMetrics = qoeMetrics;
        copy.kronosState = kronosState;
        copy.profileRestricted = profileRestricted;
        copy.mobile = mobile;
        copy.latitude = latitude;
        copy.longitude = longitude;
        return copy;
    }

    public void setKronosState(CachePolicy kronosState) {
        this.kronosState = kronosState;
    }

    /** Whether the server let its answer be used ("act" accept). */
    public boolean canUse() {
        return kronosState == CachePolicy.use;
    }

    public ArrayList<NetworkResponseEntry> getThemisNetworksResponse() {
        return themisNetworks;
    }

    /** The probe-able entry (predictedBlock 1) with the highest predicted success, or null. */
    public NetworkResponseEntry getProbeAuthEntry() {
        NetworkResponseEntry best = null;
        for (NetworkResponseEntry entry : themisNetworks) {
            // The comparison is strict, so among entries with equal predicted success the first in
            // list order wins. Example: successes 0.7, 0.9 and 0.9 pick the second entry. Entries
            // with any other predictedBlock are never chosen.
            if (entry.predictedBlock == 1 && (best == null || entry.predictedSuccess > best.predictedSuccess)) {
                best = entry;
            }
        }
        return best;
    }

    /** The probe-able entry that carries a recovery response code, or null. */
    public NetworkResponseEntry getRecoveryProbe() {
        for (NetworkResponseEntry entry : themisNetworks) {
            // Returns the first match in list order, not the one with the highest predicted
            // success.
            if (entry.predictedBlock == 1 && entry.responseCode != 0) {
                return entry;
            }
        }
        return null;
    }

    public int getProfileRestricted() {
        return profileRestricted;
    }

    public void setProfileRestricted(int profileRestricted) {
        this.profileRestricted = profileRestricted;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setIsMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("s", name);
            json.put("b", new JSONArray(domains));
            json.put("as", NetworkResponseEntry.getResponseJsonObject(themisNetworks));
            json.put("mss", maxSegmentSize);
            json.put("pr", profileRestricted);
            json.put("mob", mobile);
            json.put("lat", latitude);
            json.put("lng", longitude);
            // The policy is written by its enum name, which parseJson turns back into the enum
            // with valueOf.
            json.put("act", kronosState.name());
            // When there are no metrics the "qoe" key is left out, and parseJson then leaves
            // qoeMetrics null.
            if (qoeMetrics != null) {
                json.put("qoe", qoeMetrics.toJsonObject());
            }
            return json.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "getJsonString: ", e.getMessage());
            // Any JSON failure returns null rather than a partial string, so callers must check
            // the result before caching it.
            return null;
        }
    }

    /** Reads what getJsonString wrote, as a cached answer; null when it can't be read. */
    public static ThemisApResponse parseJson(String data) {
        try {
            JSONObject json = new JSONObject(data);
            ThemisApResponse response = new ThemisApResponse(ResponseSource.CACHE);
            // A missing "s" leaves the name null. Missing numeric keys read as 0 and a missing
            // "mob" reads as false.
            response.name = json.optString("s", null);
            JSONArray bssids = json.optJSONArray("b");
            // A missing "b" array leaves domains empty instead of failing.
            for (int i = 0; bssids != null && i < bssids.length(); i++) {
                response.domains.add(bssids.getString(i));
            }
            JSONArray entries = json.optJSONArray("as");
            if (entries != null) {
                // The entries array is turned back into text because
                // NetworkResponseEntry.parseJson takes a string.
                List<NetworkResponseEntry> parsed = NetworkResponseEntry.parseJson(entries.toString());
                response.themisNetworks.addAll(parsed);
            }
            response.maxSegmentSize = json.optInt("mss");
            response.profileRestricted = json.optInt("pr");
            response.mobile = json.optBoolean("mob");
            response.latitude = json.optDouble("lat", -181.0);
            response.longitude = json.optDouble("lng", -181.0);
            // An unknown policy name makes valueOf throw IllegalArgumentException, which is caught
            // below, so the whole cached answer is dropped. A missing "act" falls back to use.
            response.kronosState = CachePolicy.valueOf(json.optString("act", CachePolicy.use.name()));
            // isNull is true both when the key is absent and when it holds JSON null. A "qoe"
            // value that is not an object throws and drops the answer.
            if (!json.isNull("qoe")) {
                response.qoeMetrics = QoeMetrics.loadJsonObject(json.getJSONObject("qoe"));
            }
            return response;
        } catch (JSONException | IllegalArgumentException e) {
            Logger.error(TAG, "parseJson: ", e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return name + " " + domains + " source=" + source;
    }
}
