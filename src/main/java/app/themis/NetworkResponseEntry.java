/*
 * Represents one network entry of a prediction reply and converts lists of entries to and from a
 * JSON array whose objects use short keys (t, ps, pb, rc, net, b1, b2). getResponseJsonObject and
 * parseJson use the same keys, so a list written by one can be read back by the other. Both log a
 * JSONException and return what they built before it.
 */
package app.themis;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResponseEntry {
    public String type;
    public int predictedBlock = -1;
    public int predictedSuccess = -1;
    public int responseCode;
    public String  network = "";
    /**
     * -1 means no blob id here; see isBlobIDValid.
     */
    public long blobId1 = -1;
    public long blobId2 = -1;


    public static JSONArray getResponseJsonObject(ArrayList<NetworkResponseEntry> networks) {
        JSONArray array = new JSONArray();
        // The try wraps the whole loop, so a JSONException stops at the failing entry and returns
        // only the entries already added.
        try {
            for (NetworkResponseEntry network : networks) {
                JSONObject jo = new JSONObject();
                jo.put("t", network.type);
                jo.put("ps", network.predictedSuccess);
                jo.put("pb", network.predictedBlock);
                jo.put("rc", network.responseCode);
                jo.put("net", network.network);
                jo.put("b1", network.blobId1);
                jo.put("b2", network.blobId2);
                array.put(jo);
            }
        } catch (JSONException ex) {
            Log.e("OM.ThemisNetworksResp", "Exception occurred : ", ex);
        }
        return array;
    }

    public static String getResponseJsonString(ArrayList<NetworkResponseEntry> networks) {
        JSONArray jsArray = NetworkResponseEntry.getResponseJsonObject(networks);
        return jsArray.toString();
    }

    public static boolean isBlobIDValid(long blobId) {
        // Treats both the field default -1 and 0 as no blob id; any other value, negatives
        // included, counts as valid.
        return (blobId != -1 && blobId != 0);
    }

    public static List<NetworkResponseEntry> parseJson(String data) {
        List<NetworkResponseEntry> networkEntryList = new ArrayList<NetworkResponseEntry>();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jg = (JSONObject) jsonArray.get(i);
                NetworkResponseEntry networkEntry = new NetworkResponseEntry();

                // t, pb and ps are required: a missing one throws JSONException, which ends the
                // loop and returns the entries parsed before it. rc, net, b1 and b2 fall back to
                // 0, the empty string and -1.
                networkEntry.type = jg.getString("t");
                networkEntry.predictedBlock = jg.getInt("pb");
                networkEntry.responseCode = jg.optInt("rc",0);
                networkEntry.predictedSuccess = jg.getInt("ps");
                networkEntry.network = jg.optString("net", "");
                networkEntry.blobId1 = jg.optLong("b1", -1);
                networkEntry.blobId2 = jg.optLong("b2", -1);
                networkEntryList.add(networkEntry);
            }
        } catch (JSONException ex) {
            Log.e("OM.ThemisNetworksResp", "Exception occurred : ", ex);
        }
        return networkEntryList;
    }

    public void setPredictedSuccess(int predictedSuccess) {
        this.predictedSuccess = predictedSuccess;
    }

    @Override
    public String toString() {
        // Prints only the type and the two predictions, e.g. t=a,ps=1,pb=-1.
        String text = String.format("t=%s,ps=%s,pb=%s",
                type, predictedSuccess, predictedBlock);
        return text;
    }
}
