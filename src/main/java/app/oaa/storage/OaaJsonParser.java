/*
 * Keeps pending session records as JSON text. The outer object is keyed by session id, and each
 * value holds the session's dialer details, its creation time, and an auth request, a session stop
 * request, or both. Every method parses the string it is given, changes that parsed copy and
 * returns new text, so the caller must store the result. A null result means nothing changed or
 * parsing failed. A session stays in the record while either request is present and is dropped
 * when the last one is removed. A separate start-time object maps session ids to long values.
 */
package app.oaa.storage;

import android.util.Log;

import app.util.TextUtil;

import com.google.gson.Gson;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no state besides its own instance, so every method works only on the strings
 * passed in.
 */
public class OaaJsonParser {

    /**
     * Entry count above which checkRecordSizeAndUpdate drops a session: 51 sessions trigger a
     * removal, 50 do not.
     */
    private static final int MAX_RECORD_SIZE = 50;
    /**
     * Eviction only considers sessions whose JSON has this key, so it has to match the key Gson
     * writes for the creation time set on SessionData.
     */
    private static final String TIME_CREATED = "timecreatedinms";
    private static final String AUTH_REQUEST_PARAMS = "authrequestparams";
    private static final String SESSION_STOP_REQUEST_PARAMS = "sessionstoprequestparams";

    private static OaaJsonParser instance = null;

    private OaaJsonParser() {}

    /**
     * Null or empty text counts as an empty record, so the first write to a store holding ""
     * starts a fresh object. Any other text that is not a JSON object throws JSONException.
     */
    private JSONObject toJsonObject(String record) throws JSONException {
        return (record == null || record.isEmpty()) ? new JSONObject() : new JSONObject(record);
    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances.
     */
    public static synchronized OaaJsonParser getInstance() {
        if (instance == null) {
            instance = new OaaJsonParser();
        }
        return instance;
    }

    /**
     * Returns trimmed text only when a session was removed, and null otherwise, including on a
     * parse error, so callers save only a non-null result. At most one session goes per call: 52
     * entries become 51.
     */
    public String checkRecordSizeAndUpdate(String jsonString) {
        String removedSessionId = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject.length() > MAX_RECORD_SIZE) {
                // Starting from the current time means only sessions created before this moment
                // can be picked. Entries without a creation time are skipped, and if none
                // qualifies nothing is removed.
                long leastTime = System.currentTimeMillis();
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String sessionId = it.next();
                    JSONObject session = jsonObject.getJSONObject(sessionId);
                    if (session.has(TIME_CREATED)) {
                        long timeCreated = session.getLong(TIME_CREATED);
                        // The comparison is strict, so when two sessions have the same time the
                        // one iterated first stays the candidate.
                        if (timeCreated < leastTime) {
                            removedSessionId = sessionId;
                            leastTime = timeCreated;
                        }
                    }
                }
                if (removedSessionId != null) {
                    jsonObject.remove(removedSessionId);
                    Log.i("SMC.OAAJsonParser", "Removed old session from preference : " + removedSessionId);
                    return jsonObject.toString();
                }
            }
        } catch (Exception ex) {
            Log.e("SMC.OAAJsonParser", "Failed to remove old session from json : " + ex.getMessage());
        }
        return null;
    }

    /**
     * Adds or replaces a session's auth request. dialerId and dialerCounter are used only when the
     * session is new. Returns null on a JSON failure.
     */
    public String addAuthRequestParams(String record, String sessionId, AuthRequestParams authRequestParams, String dialerId,
                                       String dialerCounter) {
        String recordString = null;
        JSONObject sessionJson = null;
        try {
            // The caller's object is changed in place, with its username replaced by the
            // asciiToHex output. Passing the same instance twice therefore encodes it twice.
            // getSessionData applies hexToAscii when reading it back.
            authRequestParams.setUsername(TextUtil.asciiToHex(authRequestParams.getUsername()));
            Gson gson = new Gson();
            JSONObject jsonObject = toJsonObject(record);

            // For an existing session only the auth entry is replaced, so its original creation
            // time and dialer values are kept.
            if (jsonObject.has(sessionId)) {
                sessionJson = jsonObject.getJSONObject(sessionId);
                sessionJson.put(AUTH_REQUEST_PARAMS, new JSONObject(gson.toJson(authRequestParams)));
            } else {
                SessionData sessionData = new SessionData();
                sessionData.setSessionId(sessionId);
                sessionData.setDialerId(dialerId);
                sessionData.setDialerCounter(dialerCounter);
                // The creation time is set only when a session is first made, and eviction orders
                // sessions by this value.
                sessionData.setTimeCreatedInMs(System.currentTimeMillis());
                sessionData.setAuthRequestParams(authRequestParams);
                sessionJson = new JSONObject(gson.toJson(sessionData));
                jsonObject.put(sessionId, sessionJson);
            }
            recordString = jsonObject.toString();
        } catch (JSONException ex) {
            Log.e("SMC.OAAJsonParser", "Failed to add Auth Request Params : " + ex.getMessage());
        }
        return recordString;
    }

    /**
     * Mirrors addAuthRequestParams for the session stop request, with the same in-place username
     * change and the same handling of new versus existing sessions.
     */
    public String addSessionStopRequestParams(String record, String sessionId, SessionStopRequestParams sessionStopRequestParams, String dialerId,
                                              String dialerCounter) {
        String recordString = null;
        JSONObject sessionJson = null;
        try {
            sessionStopRequestParams.setUsername(TextUtil.asciiToHex(sessionStopRequestParams.getUsername()));
            Gson gson = new Gson();
            JSONObject jsonObject = toJsonObject(record);

            if (jsonObject.has(sessionId)) {
                sessionJson = jsonObject.getJSONObject(sessionId);
                sessionJson.put(SESSION_STOP_REQUEST_PARAMS, new JSONObject(gson.toJson(sessionStopRequestParams)));
            } else {
                SessionData sessionData = new SessionData();
                sessionData.setSessionId(sessionId);
                sessionData.setDialerId(dialerId);
                sessionData.setDialerCounter(dialerCounter);
                sessionData.setTimeCreatedInMs(System.currentTimeMillis());
                sessionData.setSessionStopRequestParams(sessionStopRequestParams);
                sessionJson = new JSONObject(gson.toJson(sessionData));
                jsonObject.put(sessionId, sessionJson);
            }
            recordString = jsonObject.toString();
        } catch (JSONException ex) {
            Log.e("SMC.OAAJsonParser", "Failed to add Session Stop Request Params : " + ex.getMessage());
        }
        return recordString;
    }

    /**
     * Drops the auth request, and drops the whole session when no stop request remains, so no
     * empty session entry is left behind. Returns null when the session id is absent, which
     * callers cannot tell apart from a JSON error.
     */
    public String removeAuthRequestParams(String record, String sessionId) {
        String recordString = null;
        JSONObject sessionJson = null;
        try {
            JSONObject jsonObject = toJsonObject(record);
            if (jsonObject.has(sessionId)) {
                sessionJson = jsonObject.getJSONObject(sessionId);
                if (sessionJson.has(SESSION_STOP_REQUEST_PARAMS)) {
                    sessionJson.remove(AUTH_REQUEST_PARAMS);
                } else {
                    jsonObject.remove(sessionId);
                }
                recordString = jsonObject.toString();
            }

        } catch (JSONException ex) {
            Log.e("SMC.OAAJsonParser", "Failed to remove Auth Request Params : " + ex.getMessage());
        }
        return recordString;
    }

    /**
     * Mirrors removeAuthRequestParams: the session goes entirely when no auth request remains, and
     * an absent id returns null.
     */
    public String removeSessionStopRequestParams(String record, String sessionId) {
        String recordString = null;
        JSONObject sessionJson = null;
        try {
            JSONObject jsonObject = toJsonObject(record);
            if (jsonObject.has(sessionId)) {
                sessionJson = jsonObject.getJSONObject(sessionId);
                if (sessionJson.has(AUTH_REQUEST_PARAMS)) {
                    sessionJson.remove(SESSION_STOP_REQUEST_PARAMS);
                } else {
                    jsonObject.remove(sessionId);
                }
                recordString = jsonObject.toString();
            }

        } catch (JSONException ex) {
            Log.e("SMC.OAAJsonParser", "Failed to remove Session Stop Request Params : " + ex.getMessage());
        }
        return recordString;
    }

    /**
     * Rebuilds SessionData with Gson and restores both usernames with hexToAscii. Returns null
     * when the session is missing or on any error, including a failed decode.
     */
    public SessionData getSessionData(String record, String sessionId) {
        SessionData sessionData = null;
        try {
            JSONObject jsonObject = toJsonObject(record);
            if (jsonObject.has(sessionId)) {
                JSONObject sessionJson = jsonObject.getJSONObject(sessionId);
                Gson gson = new Gson();
                sessionData = gson.fromJson(sessionJson.toString(), SessionData.class);

                if (sessionData.getAuthRequestParams() != null) {
                    String username = TextUtil.hexToAscii(sessionData.getAuthRequestParams().getUsername());
                    sessionData.getAuthRequestParams().setUsername(username);
                }

                if (sessionData.getSessionStopRequestParams() != null) {
                    String username = TextUtil.hexToAscii(sessionData.getSessionStopRequestParams().getUsername());
                    sessionData.getSessionStopRequestParams().setUsername(username);
                }
            }

        } catch (Exception ex) {
            Log.e("SMC.OAAJsonParser", "Failed to get session data : " + ex.getMessage());
        }
        return sessionData;
    }

    /**
     * True only when the session exists and holds an auth request. A malformed record gives false.
     */
    public boolean hasSessionAuthRecord(String record, String sessionId) {
        try {
            JSONObject jsonObject = toJsonObject(record);
            if (jsonObject.has(sessionId)) {
                JSONObject sessionJson = jsonObject.getJSONObject(sessionId);
                return sessionJson.has(AUTH_REQUEST_PARAMS);
            }
        } catch (Exception ex) {
            Log.e("SMC.OAAJsonParser", "Failed check session record : " + ex.getMessage());
        }
        return false;
    }

    /**
     * Iterates over a freshly parsed copy, so later record changes do not affect it. An empty
     * record gives an empty iterator, and unparsable text gives null.
     */
    public Iterator<String> getPendingSessionIds(String record) {
        try {
            JSONObject jsonObject = toJsonObject(record);
            return jsonObject.keys();
        } catch (JSONException ex) {
            Log.e("SMC.OAAJsonParser", "Failed to get session ids : " + ex.getMessage());
        }
        return null;
    }

    /**
     * Works on the separate start-time object, where a repeated id overwrites the earlier time. On
     * failure the input is returned as it was rather than null, so the stored value stays the
     * same.
     */
    public String addStartTime(String startTimeRecord, String sessionId, long startTime) {
        try {
            // Unlike toJsonObject, this does not accept empty text, which is why OaaPreferences
            // defaults this record to "{}".
            JSONObject jsonObject = new JSONObject(startTimeRecord);
            jsonObject.put(sessionId, startTime);
            return jsonObject.toString();
        } catch (Exception ex) {
            Log.e("SMC.OAAJsonParser", "Failed to add start time : " + ex.getMessage());
        }
        return startTimeRecord;
    }

    /**
     * A result of -1 covers both a missing entry and a parse failure.
     */
    public long getStartTime(String startTimeRecord, String sessionId) {
        try {
            JSONObject jsonObject = new JSONObject(startTimeRecord);
            if (jsonObject.has(sessionId)) {
                return jsonObject.getLong(sessionId);
            } else {
                //Not set yet
                return -1;
            }
        } catch (Exception ex) {
            Log.e("SMC.OAAJsonParser", "Failed to get start time : " + ex.getMessage());
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * An absent id still returns re-serialized text with the same content. On failure the input is
     * returned unchanged.
     */
    public String removeStartTime(String startTimeRecord, String sessionId) {
        try {
            JSONObject jsonObject = new JSONObject(startTimeRecord);
            if (jsonObject.has(sessionId)) {
                jsonObject.remove(sessionId);
            }
            return jsonObject.toString();
        } catch (Exception ex) {
            Log.e("SMC.OAAJsonParser", "Failed to get start time : " + ex.getMessage());
        }

        return startTimeRecord;
    }
}
