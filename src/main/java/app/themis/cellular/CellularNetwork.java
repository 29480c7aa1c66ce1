/*
 * Pairs a cell identity with Themis's raw JSON answer for that cell and records where the answer
 * came from. The one-argument constructor serves REST answers that carry their own identity, and
 * the two-argument one serves DNS answers. parseJson rebuilds a cached pair written by
 * toJsonString and labels it CACHE.
 */
package app.themis.cellular;

import org.json.JSONException;
import org.json.JSONObject;

import app.themis.ThemisApResponse;

/**
 * Themis's answer for one cell: the cell's identity and the answer's JSON as the server sent it.
 */
public class CellularNetwork {
    public final CellularNetworkInfo info;
    public final JSONObject response;
    public ThemisApResponse.ResponseSource source;

    /** A REST answer: the identity fields stand in the answer itself. */
    public CellularNetwork(JSONObject response) {
        // The two-argument constructor sets source to DNS, so this later assignment must stay to
        // relabel the answer as REST. Identity keys missing from the answer read as -1.
        this(CellularNetworkInfo.fromJsonObject(response), response);
        source = ThemisApResponse.ResponseSource.REST;
    }

    /** A DNS answer, matched to its request by position. */
    public CellularNetwork(CellularNetworkInfo info, JSONObject response) {
        this.info = info;
        this.response = response;
        source = ThemisApResponse.ResponseSource.DNS;
    }

    public CellularNetwork clone(ThemisApResponse.ResponseSource source) {
        // The identity is copied, but the response JSONObject is shared, so changing it through
        // the copy also changes the original.
        CellularNetwork copy = new CellularNetwork(info.clone(), response);
        copy.source = source;
        return copy;
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", info.toJsonObject());
            json.put("response", response);
            return json.toString();
        } catch (JSONException e) {
            // A failed write returns null, which callers must check before caching.
            return null;
        }
    }

    /** Reads what toJsonString wrote; null when it isn't that. */
    public static CellularNetwork parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing or non-object "id" or "response" throws, so anything not written by
            // toJsonString yields null.
            CellularNetwork network = new CellularNetwork(CellularNetworkInfo.fromJsonObject(object.getJSONObject("id")),
                    object.getJSONObject("response"));
            network.source = ThemisApResponse.ResponseSource.CACHE;
            return network;
        } catch (JSONException e) {
            return null;
        }
    }
}
