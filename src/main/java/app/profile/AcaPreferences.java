/*
 * Stores ACA state and the non-ACA login in one private SharedPreferences file, aca_state_pref,
 * through static helpers that each open the file, write and commit synchronously. The password is
 * the only encrypted value: it is encrypted with an AES key that lives in the same file and is
 * created the first time encryptString or decryptString asks for it. The domain list is kept as a
 * count plus indexed keys. Getters fall back to empty strings, 0 or false when a key is missing.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;

import app.util.EncryptionUtil;
import app.util.Logger;
import app.util.TextUtil;

/**
 * Preferences holding the ACA state and the non-ACA credentials.
 */
public class AcaPreferences {

    /**
     * Keys inside aca_state_pref: PREF_USEROPTION holds the encrypted password, and
     * PREF_ACTIVATION_TOKEN holds the Base64 AES key string used to encrypt and decrypt it.
     */
    private static final String PREF_USEROPTION = "non_aca_useroption";
    private static final String PREF_ACTIVATION_TOKEN = "non_aca_pwd_enc_key";
    private static final String PREF_PREFIX = "non_aca_prefix";
    private static final String PREF_USERNAME = "non_aca_username";
    private static final String PREF_DOMAIN = "non_aca_domain";
    /**
     * Domain entry i is stored under this prefix followed by i, and SIZE holds how many entries to
     * read back.
     */
    private static final String DOMAIN_LIST_PREF = "domainList_";
    private static final String SIZE = "aca_domain_list_size";
    private static final String PREF_ACA_UI_STATE = "aca_ui_state";
    private static final String PREF_PROFILE_ID = "profile_id";
    private static final String PREF_CLIENT_BASE_VERSION = "client_base_version";

    private static final String PREF_IS_ACA_DEACTIVATED = "aca_deactivated";

    /**
     * Every accessor goes through this one file, so clearPref removes ACA state, credentials and
     * the AES key together.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("aca_state_pref", Context.MODE_PRIVATE);
    }

    public static void clearPref(Context context) {
        SharedPreferences.Editor pEdit = prefs(context).edit();
        pEdit.clear();
        // commit writes synchronously, so a read right after this call already sees the empty
        // file.
        pEdit.commit();
    }

    /**
     * Returns the stored AES key, creating one if none is stored, and stores it in the preferences.
     */
    private static String getOrCreateAesKey(Context ctx) {
        String aesKey = prefs(ctx).getString(PREF_ACTIVATION_TOKEN, null);

        try {
            // A key is generated only when none is stored or the stored one is empty.
            if (TextUtil.isNullOrEmpty(aesKey)) {
                aesKey = EncryptionUtil.getAESKey();
            }
        } catch (Exception e) {
            Logger.error("OM.AcaPreference", e.getMessage());
        } finally {
            // The finally block writes aesKey back on every path, so an existing key is simply
            // rewritten unchanged.
            SharedPreferences.Editor pEdit = prefs(ctx).edit();
            pEdit.putString(PREF_ACTIVATION_TOKEN, aesKey);
            pEdit.commit();
        }
        return aesKey;
    }

    private static String decryptString(Context ctx, String enctyptedString) {
        // The stored key is Base64 text and is decoded to raw bytes for decryption, while
        // encryptString passes the text form straight to the encrypt call.
        byte[] key = Base64.decode(getOrCreateAesKey(ctx), Base64.DEFAULT);
        return EncryptionUtil.decryptDataUsingAES(key, enctyptedString);
    }

    private static String encryptString(Context ctx, String unEnctyptedString) {
        return EncryptionUtil.encryptDataUsingAES(getOrCreateAesKey(ctx), unEnctyptedString);
    }


    /**
     * Save non aca credentials (prefix, username, domain and the encrypted password).
     */
    public static void saveNonAcaCredentials(Context ctx, String prefix, String username,
                                             String domain, String pwd) {
        SharedPreferences.Editor pEdit = prefs(ctx).edit();
        pEdit.putString(PREF_PREFIX, prefix);
        pEdit.putString(PREF_USERNAME, username);
        pEdit.putString(PREF_DOMAIN, domain);
        // Fetching the key here creates and stores one on first use, so getNonAcaPwd later
        // decrypts with the same key unless the file has been cleared in between.
        pEdit.putString(PREF_USEROPTION, encryptString(ctx, pwd));
        pEdit.commit();
    }

    public static void setAcaUIState(Context ctx, int acaDeactivationState) {
        SharedPreferences.Editor pEdit = prefs(ctx).edit();
        pEdit.putInt(PREF_ACA_UI_STATE, acaDeactivationState);
        pEdit.commit();
    }

    public static int getAcaUIState(Context ctx) {
        return prefs(ctx).getInt(PREF_ACA_UI_STATE, 0);
    }

    /**
     * Set the ACA deactivated state (shared preference aca_deactivated).
     */
    public static void setAcaDeactivated(Context ctx, boolean activated) {
        SharedPreferences.Editor pEdit = prefs(ctx).edit();
        // The value is stored under aca_deactivated exactly as passed, and getAcaDeactivated
        // returns it, or false when it was never set.
        pEdit.putBoolean(PREF_IS_ACA_DEACTIVATED, activated);
        pEdit.commit();
    }

    public static void setAcaDeactivationStateAndVersion(Context ctx,
                                                         Boolean activated, int ossiVersion) {
        SharedPreferences.Editor pEdit = prefs(ctx).edit();
        // Unboxing a null activated throws NullPointerException before anything is written or
        // committed.
        pEdit.putBoolean(PREF_IS_ACA_DEACTIVATED, activated);
        pEdit.putInt(PREF_CLIENT_BASE_VERSION, ossiVersion);
        pEdit.commit();
    }

    public static void saveClientBaseVersion(Context ctx, int ossiVersion) {
        SharedPreferences.Editor pEdit = prefs(ctx).edit();
        pEdit.putInt(PREF_CLIENT_BASE_VERSION, ossiVersion);
        pEdit.commit();
    }

    public static int getClienBaseVersion(Context ctx) {
        return prefs(ctx).getInt(PREF_CLIENT_BASE_VERSION, 0);
    }

    public static boolean getAcaDeactivated(Context ctx) {
        return prefs(ctx).getBoolean(PREF_IS_ACA_DEACTIVATED, false);
    }

    public static ArrayList<String> getAcaDomainList(Context ctx) {
        ArrayList<String> domainList = new ArrayList<String>();
        SharedPreferences pref = prefs(ctx);
        // Only indices 0 to size-1 are read, and an index with no stored string is added as null.
        int size = pref.getInt(SIZE, 0);
        for (int i = 0; i < size; i++) {
            domainList.add(pref.getString(DOMAIN_LIST_PREF + i, null));
        }
        return domainList;
    }

    public static void setAcaDomainList(Context ctx, ArrayList<String> domainList) {
        SharedPreferences.Editor pEdit = prefs(ctx).edit();
        if (domainList != null) {
            // For example, a two-item list writes SIZE 2 plus domainList_0 and domainList_1.
            // Entries beyond the new size stay in the file, but getAcaDomainList never reads past
            // SIZE.
            pEdit.putInt(SIZE, domainList.size());
            for (int i = 0; i < domainList.size(); i++) {
                pEdit.remove(DOMAIN_LIST_PREF + i);
                pEdit.putString(DOMAIN_LIST_PREF + i, domainList.get(i));
            }
        } else {
            // A null list only resets the count to 0, so later reads return an empty list.
            pEdit.putInt(SIZE, 0);
        }
        pEdit.commit();
    }

    public static String getNonAcaDomain(Context ctx) {
        return prefs(ctx).getString(PREF_DOMAIN, "");
    }

    public static String getNonAcaPrefix(Context ctx) {
        return prefs(ctx).getString(PREF_PREFIX, "");
    }

    public static String getNonAcaPwd(Context ctx) {
        // This call also creates and stores an AES key if none exists yet.
        return decryptString(ctx, prefs(ctx).getString(PREF_USEROPTION, ""));
    }

    public static String getNonAcaUserName(Context ctx) {
        return prefs(ctx).getString(PREF_USERNAME, "");
    }


    public static void setProfileId(Context ctx, String profileId) {
        SharedPreferences.Editor pEdit = prefs(ctx).edit();
        pEdit.putString(PREF_PROFILE_ID, profileId);
        pEdit.commit();
    }

    public static String getProfileId(Context ctx) {
        return prefs(ctx).getString(PREF_PROFILE_ID, "");
    }
}
