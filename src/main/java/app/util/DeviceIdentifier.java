/*
 * Produces a per-install device ID: the Android ID joined with a fixed tag and the package name,
 * hashed with SHA-256 and encoded in URL-safe Base64. The result is kept in a static field and
 * persisted through ApplicationPrefs, so later calls and restarts return the same value.
 * getAndroidId falls back to a random value, so the ID stays stable only because the first result
 * is stored. The class also exposes Build and OS fields that DeviceSnapshot reads.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebSettings;

import app.profile.ApplicationPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceIdentifier {
    /**
     * Process-wide cache. An empty string means the ID has not been loaded or computed yet in this
     * process.
     */
    private static String deviceId = "";
    private static String tag = "DeviceInfo";

    /**
     * If ANDROID_ID is null, empty, or equal to the fixed value compared here, this returns a
     * fresh random UUID with its dashes removed (32 hex chars). Two calls can therefore return
     * different values.
     */
    static String getAndroidId(Context context) {
        String algoAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtil.isNullOrEmpty(algoAndroidId) || algoAndroidId.equalsIgnoreCase("9774d56d682e549c")) {
            UUID androidId = UUID.randomUUID();
            algoAndroidId = androidId.toString().replace("-", "");
        }

        return algoAndroidId;
    }

    private static String hashSha256(String s) {
        MessageDigest messageDigest;
        byte[] digest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset.
            digest = messageDigest.digest(s.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Logger.e(tag, "getSHA256Digest: ", e.getMessage());
        }
        // A 32-byte digest encodes to 43 characters, with '-' and '_' in place of '+' and '/', and
        // with no '=' padding or line break.
        return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }

    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDescription() {
        // The fields are joined by colons in the order of the arguments. An empty field still
        // leaves its colon, so the string always has ten separators.
        return String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s", Build.BOARD, Build.BRAND, Build.DEVICE,
                    Build.DISPLAY, Build.HOST, Build.ID, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE,
                    Build.USER);
    }

    /**
     * The ID is resolved in this order: the static cache, then the persisted preference, then a
     * new hash that is saved. The method is synchronized so concurrent first calls cannot each
     * compute and store a different value.
     */
    public static synchronized String getSecuredDeviceId(Context context) {
        String secured = "";

        if (TextUtil.isNullOrEmpty(deviceId)) {
            secured = ApplicationPrefs.getInstance(context).getDeviceId();
            if (TextUtil.isNullOrEmpty(secured)) {
                String aid = getAndroidId(context);
                String stamp = "#SCA20170315r" + context.getPackageName();
                String orig = aid + stamp;
                secured = hashSha256(orig);

                // Saving the hash here is what keeps the ID constant across restarts, even when
                // getAndroidId produced a random UUID.
                ApplicationPrefs.getInstance(context).setDeviceId(secured);
            }
            deviceId = secured;
        } else {
            secured = deviceId;
        }
        return secured;
    }

    @SuppressLint("NewApi")
    public static String getUserAgent(Context context){
        String userAgent = "";
        // WebSettings.getDefaultUserAgent exists only from API 17. Below that the result is an
        // empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = WebSettings.getDefaultUserAgent(context);
        }
        return userAgent;
    }
    
    /**
     * Returns true if the Android Release version is 6.0 with SDK 23.
     */
    public static boolean isFaultyMarshmallowReleaseVersion() {
        // Both checks must pass. For example, SDK 23 with release "6.0.1" returns false.
        if (getAndroidSdkVersion() == Build.VERSION_CODES.M && getAndroidRelease().equalsIgnoreCase("6.0")) {
            return true;
        } else {
            return false;
        }
    }

}
