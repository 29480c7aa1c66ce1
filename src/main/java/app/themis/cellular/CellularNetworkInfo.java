/*
 * Holds the seven identity numbers of one cell, immutable once built. getUniqueId joins them into
 * the cache key, and toJsonObject and fromJsonObject carry them to and from JSON with short keys,
 * using -1 for any missing field. CellularInfoProvider also writes -1 into fields a radio type
 * does not use, so a cell read from the device and the same cell read back from JSON give the same
 * key.
 */
package app.themis.cellular;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identity of one cell (GSM/WCDMA/LTE: country, network, area and cell codes; CDMA: system,
 * network and base-station ids) as it is sent to Themis and used as the cache key.
 */
public class CellularNetworkInfo {
    private final int mobileCountryCode;
    private final int mobileNetworkCode;
    private final int locationAreaCode;
    private final int cellId;
    private final int systemId;
    private final int networkId;
    private final int baseStationId;

    public CellularNetworkInfo(int mobileCountryCode, int mobileNetworkCode, int locationAreaCode, int cellId,
            int systemId, int networkId, int baseStationId) {
        this.mobileCountryCode = mobileCountryCode;
        this.mobileNetworkCode = mobileNetworkCode;
        this.locationAreaCode = locationAreaCode;
        this.cellId = cellId;
        this.systemId = systemId;
        this.networkId = networkId;
        this.baseStationId = baseStationId;
    }

    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public int getLocationAreaCode() {
        return locationAreaCode;
    }

    public int getCellId() {
        return cellId;
    }

    public int getSystemId() {
        return systemId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getBaseStationId() {
        return baseStationId;
    }

    /**
     * All seven fields take part, in fixed order, joined by "-". Example: a GSM cell with codes 1,
     * 2, 3 and 4 and no CDMA ids gives "1-2-3-4--1--1--1"; the double dashes come from the -1
     * values.
     */
    public String getUniqueId() {
        return mobileCountryCode + "-" + mobileNetworkCode + "-" + locationAreaCode + "-" + cellId + "-" + systemId
                + "-" + networkId + "-" + baseStationId;
    }

    public JSONObject toJsonObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("mcc", mobileCountryCode);
            json.put("mnc", mobileNetworkCode);
            json.put("lac", locationAreaCode);
            json.put("cid", cellId);
            json.put("sid", systemId);
            json.put("nid", networkId);
            json.put("bid", baseStationId);
            return json;
        } catch (JSONException e) {
            // A failed put returns null, so callers of toJsonObject must check the result.
            return null;
        }
    }

    public static CellularNetworkInfo fromJsonObject(JSONObject json) {
        // A key that is missing or not a number reads as -1, the same value used for unused
        // fields, so absent and unused fields look the same.
        return new CellularNetworkInfo(json.optInt("mcc", -1), json.optInt("mnc", -1), json.optInt("lac", -1),
                json.optInt("cid", -1), json.optInt("sid", -1), json.optInt("nid", -1), json.optInt("bid", -1));
    }

    /**
     * The fields are final ints, so the copy is fully independent of the original.
     */
    public CellularNetworkInfo clone() {
        return new CellularNetworkInfo(mobileCountryCode, mobileNetworkCode, locationAreaCode, cellId, systemId,
                networkId, baseStationId);
    }

    @Override
    public String toString() {
        return getUniqueId();
    }
}
