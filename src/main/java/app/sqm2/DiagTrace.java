/*
 * Collects diagnostic trace entries, each a type name paired with a JSON body, and renders them as
 * one JSON blob that is compressed by ZipUtil and then Base64-encoded. New entries go to the front
 * of a shared linked list. Auth and Error entries are looked up and reused, while AmION, IP and
 * Link calls always add a fresh entry. addAuthTrace must run before addLoginPoll, since poll
 * results are recorded only inside an existing Auth entry. clear empties the list for the next
 * trace.
 */
package app.sqm2;

import android.util.Base64;
import android.util.Pair;

import app.util.Logger;
import app.util.ZipUtil;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DiagTrace {
    private final String TAG = DiagTrace.class.getSimpleName();
    private LinkedList<Pair<String, JSONObject>> entries = new LinkedList<>();

    private void addAmIonEntry(boolean primaryEntry, String url, String userAgent, String resp, int status, boolean proxy) {
        // primaryEntry true stores the entry under AmION and false stores it under PostAuthAmION,
        // so both can appear side by side in the output.
        String type = primaryEntry ? "AmION" : "PostAuthAmION";
        JSONObject body = new JSONObject();
        // The entry joins the list before its fields are filled, and the body is shared by
        // reference, so the puts below still reach it.
        this.entries.addFirst(new Pair<>(type, body));
        try {
            body.put("URL", url);
            body.put("UA", userAgent);
            body.put("Resp", resp);
            body.put("Stat", status);
            body.put("Proxy", proxy);
        } catch (JSONException e) {
            Logger.error(this.TAG, e.getMessage());
        }
    }

    private void addAuthEntry(String type, String url, String resp) {
        // Without an Auth entry this call does nothing. type names one of the arrays created by
        // addAuthTrace; an unknown name makes getJSONArray throw, and the exception is only
        // logged.
        JSONObject authBody = findEntry("Auth");
        if (authBody != null) {
            try {
                JSONObject body = new JSONObject();
                body.put("URL", url);
                body.put("Resp", resp);
                JSONObject containerBody = new JSONObject();
                // Each poll is wrapped as an object with key A holding URL and Resp before it is
                // appended to the array.
                containerBody.put("A", body);
                authBody.getJSONArray(type).put(containerBody);
            } catch (JSONException e) {
                Logger.error(this.TAG, e.getMessage());
            }
        }
    }

    // Returns the body of the last entry with the given type, or null.
    private JSONObject findEntry(String type) {
        JSONObject entryBody = null;
        // Entries are added at the front, so the whole list is walked and the last match is the
        // oldest entry of that type.
        for (Pair<String, JSONObject> record : this.entries) {
            if (type.compareTo(record.first) == 0) {
                entryBody = record.second;
            }
        }
        return entryBody;
    }

    void addIpConfig(String nicName, String dns, String dhcpIp, String gwIp) {
        JSONObject body = new JSONObject();
        try {
            body.put("NIC", nicName);
            body.put("DNS", dns);
            body.put("DHCP", dhcpIp);
            body.put("GW", gwIp);
            this.entries.addFirst(new Pair<>("IP", body));
        } catch (JSONException e) {
            Logger.error(this.TAG, e.getMessage());
        }
    }

    public void addErrorTrace(String code, String details) {
        Logger.info("SQMDiag", new Object[]{"Adding errror trace" + code + " Det: " + details});
        JSONObject diagTraceBody = findEntry("Error");
        if (diagTraceBody == null) {
            // Only one Error entry is kept, so a second call overwrites Code and Details in the
            // same body.
            diagTraceBody = new JSONObject();
            this.entries.addFirst(new Pair<>("Error", diagTraceBody));
        }
        try {
            diagTraceBody.put("Code", code);
            diagTraceBody.put("Details", details);
        } catch (JSONException e) {
            Logger.error(this.TAG, e.getMessage());
        }
    }

    void addLoginPoll(String url, String resp) {
        addAuthEntry("LoginPoll", url, resp);
    }

    void addAuthTrace(String profile, String dir, String userAgent) {
        JSONObject body = findEntry("Auth");
        if (body == null) {
            body = new JSONObject();
            // Each call resets Dis and LoginPoll to empty arrays, so polls recorded before a
            // repeated addAuthTrace are dropped.
            this.entries.addFirst(new Pair<>("Auth", body));
        }
        try {
            body.put("P", profile);
            body.put("Dir", dir);
            body.put("UA", userAgent);
            body.put("Dis", new JSONArray());
            body.put("LoginPoll", new JSONArray());
        } catch (JSONException e) {
            Logger.error(this.TAG, e.getMessage());
        }
    }

    void addLinkInfo(String ssid, int siglvl, String sec, String apmac) {
        JSONObject body = new JSONObject();
        try {
            body.put("SSID", ssid);
            body.put("SSID", ssid);
            body.put("Sig", siglvl);
            body.put("Sec", sec);
            body.put("apmac", apmac);
            this.entries.addFirst(new Pair<>("Link", body));
        } catch (JSONException e) {
            Logger.error(this.TAG, e.getMessage());
        }
    }

    void addPostAuthAmIon(String url, String userAgent, String resp, int status, boolean proxy) {
        addAmIonEntry(false, url, userAgent, resp, status, proxy);
    }

    void addAmIon(String url, String userAgent, String resp, int status, boolean proxy) {
        addAmIonEntry(true, url, userAgent, resp, status, proxy);
    }

    void clear() {
        Logger.info("SQMDiag", new Object[]{"Diagnostic traces cleared."});
        this.entries.clear();
    }

    boolean hasError() {
        return findEntry("Error") != null;
    }

    @Override
    public String toString() {
        if (hasError()) {
            Logger.info("SQMDiag", new Object[]{"has error"});
        }
        JSONObject obj = new JSONObject();
        try {
            JSONObject diagObj = new JSONObject();
            obj.put("Trace", diagObj);
            for (Pair<String, JSONObject> entry : this.entries) {
                // The list runs newest first, and isNull is true only for a key not yet written.
                // For types with several entries, only the newest one reaches the output.
                if (diagObj.isNull(entry.first)) {
                    diagObj.put(entry.first, entry.second);
                }
            }
            String rawStr = obj.toString();
            // Compressed, Base64-encoded trace; dropped when 4000 characters or longer
            String base64Img = Base64.encodeToString(ZipUtil.compress(rawStr), Base64.NO_WRAP);
            // Base64 turns every 3 compressed bytes into 4 characters. 2997 bytes give 3996
            // characters and are kept, while 2998 bytes give 4000 characters and are dropped.
            if (base64Img.length() < 4000) {
                return base64Img;
            }
            Logger.info(this.TAG, new Object[]{"Discarding Diagnostis stack as the length of blob is greater than 4000 bytes."});
            return "";
        } catch (JSONException e) {
            Logger.error(this.TAG, e.getMessage());
            return "";
        }
    }
}
