/*
 * Helpers for the session-record feature: trimming the stored record on a background thread,
 * taking a session id prefix, and sorting AuthMethod values into open-access and premium groups.
 */
package app.oaa.storage;

import android.content.Context;

import app.connect.model.AuthMethod;

import com.sollevel.auth.NaiCredentialBuilder;

public class OaaUtils {

    /**
     * Trims the text it is given, not a fresh read, on a new thread and returns at once. When a
     * session was dropped, the result replaces the whole stored record through setRecord, which
     * may still refuse the write.
     */
    public static void checkRecordSizeExceeded(final Context context, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonRecord = OaaJsonParser.getInstance().checkRecordSizeAndUpdate(data);
                if (jsonRecord != null) {
                    OaaPreferences.setRecord(context, jsonRecord);
                }
            }
        }).start();
    }

    /**
     * Returns the first two characters of the session id.
     *
     * @param sessionId - session id
     * @return String - The prefix, or null if the session id has two characters or fewer.
     */
    public static String getPrefixFromSessionId(String sessionId) {
        String prefix = null;
        // For example, "abc" gives "ab", while "ab" or null gives null, since the length must
        // exceed two.
        if (sessionId != null && sessionId.length() > 2) {
            prefix = sessionId.substring(0, 2);
        }
        return prefix;
    }

    /**
     * True only for FHIS, FHIS2 and DS. A null builder or a null auth method gives false.
     */
    public static boolean isOpenAccess(NaiCredentialBuilder naiCredentialBuilder){
        if(naiCredentialBuilder != null) {
            AuthMethod authMethod = naiCredentialBuilder.getAuthMethod();
            if (authMethod != null) {
                switch (authMethod) {
                    case FHIS:
                    case FHIS2:
                    case DS:
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * A null method or any method not listed gives false.
     */
    public static boolean isPremiumNetwork(AuthMethod authMethod){
        if(authMethod != null) {
            switch (authMethod) {
                case X8021:
                case GIS:
                case GC:
                case CG:
                case FLT1:
                case FLT2:
                case FLT3:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
}
