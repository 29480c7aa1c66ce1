/*
 * Builds one JSON snapshot of the device, platform, app settings, optional user fields,
 * entitlements and service configuration, and writes it to deviceSnapshotLog.json in the private
 * LOG directory. Each run replaces the previous file. createSnapshot calls the build helpers in
 * turn. Most of them catch their own exceptions and return whatever they filled in, so a failure
 * in one section leaves the others in place. User fields are added only when consent is passed in,
 * and entitlements only when the feature is enabled and the store is not empty.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.core.ResourceIds;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.profile.DsPrefs;

import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.entitlements.Entitlement;
import com.sollevel.entitlements.EntitlementStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class responsible for logging Device Snapshot.
 */
public class DeviceSnapshot {

    /**
     * Shared formatter used by buildAppInfo. SimpleDateFormat is not thread-safe; its only caller
     * runs under createSnapshot's class lock.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    /**
     * Any exception stops filling the object, and the keys added so far are returned.
     */
    private static JSONObject buildAppInfo(Context context) {
        JSONObject appinfo = new JSONObject();
        try {
            ConfigManager profile = ConfigManager.getInstance(context);
            ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);

            String deviceId = DeviceIdentifier.getSecuredDeviceId(context);
            String clientVersion = context.getString(ResourceIds.ipass_internal_version_number);
            String ipassConfigVersion = context.getString(ResourceIds.ipass_configuration_version);
            String companyId = TextUtil.null2Empty(profile.getCompanyID());
            String profileId = TextUtil.null2Empty(profile.getProfileID());
            // A missing profile version is written as the literal text "null". A missing company
            // or profile ID becomes an empty string instead.
            String profileVersion = (null != profile.getProfileVersion()) ? profile.getProfileVersion() : "null";

            // Stays null if the package lookup fails, and becomes an empty string when stored
            // under "installationdate".
            String packageInstallTime = null;
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                // firstInstallTime is in epoch milliseconds. It is formatted with the same pattern
                // as the event log timestamps.
                packageInstallTime = timestampFormat.format(packageInfo.firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("OM.DeviceSnapshotLog", e.getMessage());
            }

            String clientId = TextUtil.null2Empty(ApplicationPrefs.getInstance(context).getClientID());
            String duuid = DsPrefs.getInstance(context).getUuid();

            String activationStatus = "";
            // Maps stored states 0 to 3 to names. Any other value leaves activationStatus empty.
            switch (prefs.getAppActivatedState()) {
                case 3:
                    activationStatus = "Suspended";
                    break;
                case 2:
                    activationStatus = "Activated";
                    break;
                case 1:
                    activationStatus = "Default";
                    break;
                case 0:
                    activationStatus = "Unactivated";
                    break;
            }

            appinfo.put("brandname", context.getString(ResourceIds.entity_name));
            appinfo.put("packagename", context.getPackageName());
            appinfo.put("activationstatus", activationStatus);
            appinfo.put("deviceid", deviceId);
            appinfo.put("installationdate", TextUtil.null2Empty(packageInstallTime));
            // Through setValue, a null or empty profile update date is stored as JSON null rather
            // than as an empty string.
            setValue(appinfo, "profileupdateddate", prefs.getProfileUpdate());
            appinfo.put("ipassinternalversion", clientVersion);
            appinfo.put("ipassconfigurationversion", ipassConfigVersion);
            appinfo.put("sdkversion", CoreUtil.getSDKVersion());

            appinfo.put("productname", CoreUtil.getProductName(context));
            appinfo.put("productversion", CoreUtil.getProductVersion(context));
            appinfo.put("companyid", companyId);
            appinfo.put("profileid", profileId);
            appinfo.put("profileversion", profileVersion);
            appinfo.put("clientId", clientId);
            setValue(appinfo, "duuid", duuid);
            appinfo.put("allowedwifisuggestion", prefs.getIsWifiSuggestionApproved());
        } catch (Exception e) {
            Logger.e("OM.DeviceSnapshotLog", e.getMessage());
        }
        return appinfo;
    }

    /**
     * An exception part way through returns the keys filled so far.
     */
    private static JSONObject buildDeviceInfo(Context context) {
        JSONObject deviceinfo = new JSONObject();
        try {
            ConfigManager profile = ConfigManager.getInstance(context);
            String platform = profile.getPlatform();
            // Falls back to "Android" when the profile gives no platform.
            if (TextUtil.isNullOrEmpty(platform)) {
                platform = "Android";
            }
            // The English locale keeps the zone name from changing with the device language. The
            // true argument asks for the daylight-saving form of the short name.
            String timeZone = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT, Locale.ENGLISH);

            long availableMem = CoreUtil.getFreeInternalMemoryInMB();
            long totalMem = CoreUtil.totalInternalMemoryInMB();

            deviceinfo.put("platform", platform);
            deviceinfo.put("osversion", DeviceIdentifier.getAndroidRelease());
            deviceinfo.put("vendor", getManufacturer());
            deviceinfo.put("model", getModel());
            deviceinfo.put("locale", Locale.getDefault());
            deviceinfo.put("hardwarevendor", getHardware());
            deviceinfo.put("architecture", getCpuArchitecture());

            JSONArray jsonSupportedAbis = new JSONArray();
            String[] supportedABIs = getSupportedAbis();
            // ABIs are copied in the order the platform lists them. Below API 21 there are always
            // exactly two entries.
            for (String supportedABI : supportedABIs) {
                jsonSupportedAbis.put(supportedABI);
            }
            deviceinfo.put("supportedabi", jsonSupportedAbis);
            deviceinfo.put("board", getBoard());
            deviceinfo.put("product", getProduct());
            deviceinfo.put("display", getDisplay());
            deviceinfo.put("industrialdesignname", getDevice());
            deviceinfo.put("timezone", timeZone);
            deviceinfo.put("totalinternalmemory", totalMem);
            deviceinfo.put("totalavailablememory", availableMem);

        } catch (Exception e) {
            Logger.e("OM.DeviceSnapshotLog", e.getMessage());
        }
        return deviceinfo;
    }


    /**
     * Adds a "serviceconfigurl" object only when the configuration map has at least one entry.
     * Failures are logged and the snapshot is left without that key.
     */
    private static void putServiceConfig(Context context, JSONObject json) {
        try {

            Map<String, ?> map = ServiceConfigManager.getInstance(context).getAll();
            if (null != map && map.size() > 0) {
                JSONObject mapJson = mapToJson(map);
                json.put("serviceconfigurl", mapJson);
            }
        } catch (Exception e) {
            Logger.e("OM.DeviceSnapshotLog", e.getMessage());
        }
    }

    /**
     * The class-level lock keeps two snapshots from writing the file, or using the shared
     * formatter, at the same time.
     */
    public synchronized static void createSnapshot(Context context, boolean insightConsentGranted) {
        PrintWriter out = null;
        File dir = context.getDir("LOG", Context.MODE_PRIVATE);
        File file = new File(dir + File.separator + "deviceSnapshotLog.json");
        try {
            // Opening with append set to false truncates the file at once. If anything throws
            // before the write below, the file is left empty rather than holding the previous
            // snapshot.
            out = new PrintWriter(new FileWriter(file, false));
            JSONObject snapshot = new JSONObject();
            snapshot.put("deviceinfo", buildDeviceInfo(context));
            snapshot.put("platform", buildPlatformInfo(context));
            snapshot.put("appinfo", buildAppInfo(context));
            if (insightConsentGranted) {
                snapshot.put("privateinfo", buildPrivateInfo(context));
            }

            // The check uses the full entitlement list, but buildEntitlementInfo reads only valid
            // entitlements. When every entitlement is invalid, the section is written as an empty
            // array.
            if (ConfigManager.getInstance(context).isEntitlementEnabled()) {
                EntitlementStore entitlementStore = EntitlementStore.getInstance(context);
                List<Entitlement> list = entitlementStore.getAllEntitlementList();

                if (list.size() > 0) {
                    JSONArray entitlements = buildEntitlementInfo(context);
                    snapshot.put("entitlementinfo", entitlements);
                }

            }

            // Adds its key directly to the snapshot object it receives.
            putServiceConfig(context, snapshot);

            out.write(snapshot.toString());
            out.flush();
        } catch (Exception e) {
            Logger.e("OM.DeviceSnapshotLog", e.getMessage());
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }

    /**
     * Each valid entitlement becomes one flat object. Numbers are stored as strings and the two
     * dates are reformatted for display.
     */
    private static JSONArray buildEntitlementInfo(Context context) {
        EntitlementStore entitlementStore = EntitlementStore.getInstance(context);

        List<Entitlement> list = entitlementStore.getValidEntitlementList();

        JSONArray jsonArray = new JSONArray();

        for (Entitlement entitlement : list) {
            String startDate = entitlement.getStartedAt();
            String expiryDate = entitlement.getExpireOn();
            String entitlementId = entitlement.getId();
            String title = entitlement.getTitle();
            String description = entitlement.getDescription();
            String validityType = entitlement.getValidityType();
            String token = entitlement.getToken();
            // The network pack value and duration are stored as decimal strings, e.g. 500 becomes
            // "500".
            String netPackVal = Long.toString(entitlement.getNetworkPackValue());
            String duration = Long.toString(entitlement.getDuration());

            // The input pattern has a literal 'T' and a numeric zone offset. The output is a
            // 12-hour time with AM/PM, a short month name, the day and the year.
            SimpleDateFormat formatterApi = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            SimpleDateFormat formatterOut = new SimpleDateFormat(
                    "h:mm a MMM d, yyy", Locale.US);

            // If the start date fails to parse, both dates keep their raw text. If only the expiry
            // fails, the start date is already converted and the expiry stays raw.
            try {
                java.util.Date in = formatterApi.parse(startDate);
                startDate = formatterOut.format(in);


                in = formatterApi.parse(expiryDate);
                expiryDate = formatterOut.format(in);

            } catch (ParseException pe) {
                Logger.e("OM.DeviceSnapshotLog", pe.getMessage());
            }

            JSONObject o = new JSONObject();

            try {
                o.put("entitlementId", entitlementId);
                o.put("token", token);
                o.put("title", title);
                o.put("description",description);
                o.put("startDate", startDate);
                o.put("expiryDate", expiryDate);
                o.put("networkPackValue",netPackVal);
                o.put("duration",duration);
                o.put("validityType",validityType);
            } catch (JSONException e2) {
                Logger.e("OM.DeviceSnapshotLog", e2.getMessage());
            }

            // An object is added even when a put failed, so the array has one entry per valid
            // entitlement.
            jsonArray.put(o);
        }
        return jsonArray;
    }

    /**
     * Returns "64-bit", "32-bit", or the empty string when the file cannot be opened.
     */
    static String getCpuArchitecture() {
        String architecture = "";
        BufferedReader cpuReader = null;
        try {
            cpuReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String cpuFile;

            // Every line of /proc/cpuinfo is checked, along with the 64-bit ABIs the platform
            // reports; a missing file leaves an empty string.
            architecture = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS.length > 0)
                    ? "64-bit" : "32-bit";
            while ((cpuFile = cpuReader.readLine()) != null) {
                if (cpuFile.contains("aarch64")) {
                    architecture = "64-bit";
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e("OM.DeviceSnapshotLog", e.getMessage());
        } catch (IOException e) {
            Logger.e("OM.DeviceSnapshotLog", e.getMessage());
        } finally {
            // Close failures are only logged and do not change the returned value.
            if (null != cpuReader)
                try {
                    cpuReader.close();
                } catch (IOException e) {
                    Logger.e("OM.DeviceSnapshotLog", e.getMessage());
                }
        }
        return architecture;
    }

    /**
     * Only the board falls back to "unknown". The other Build getters return an empty string for a
     * missing value.
     */
    static String getBoard() {
        String board = android.os.Build.BOARD;
        if (TextUtil.isNullOrEmpty(board)) {
            board = "unknown";
        }
        return board;
    }

    static String getBootloader() {
        return TextUtil.null2Empty(android.os.Build.BOOTLOADER);
    }

    public static String getDevice() {
        return TextUtil.null2Empty(android.os.Build.DEVICE);
    }

    public static String getManufacturer() {
        return TextUtil.null2Empty(android.os.Build.MANUFACTURER);
    }

    public static String getModel() {
        return TextUtil.null2Empty(android.os.Build.MODEL);
    }

    static String getDisplay() {
        return TextUtil.null2Empty(android.os.Build.DISPLAY);
    }

    static String getHardware() {
        return TextUtil.null2Empty(android.os.Build.HARDWARE);
    }

    static String getProduct() {
        return TextUtil.null2Empty(android.os.Build.PRODUCT);
    }

    static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        }

        // Before API 21 the platform exposes only these two ABI fields, so the array always has
        // exactly two entries here.
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    /**
     * "androidid" is the raw value from getAndroidId, not the hashed device ID, and it is not
     * cached. If that falls back to a random UUID, it can differ between snapshots.
     */
    private static JSONObject buildPlatformInfo(Context context) {
        JSONObject jsonPlatform = new JSONObject();
        try {
            jsonPlatform.put("androidsdk", DeviceIdentifier.getAndroidSdkVersion());
            jsonPlatform.put("androidid", DeviceIdentifier.getAndroidId(context));
            jsonPlatform.put("bootloader", getBootloader());
        } catch (JSONException e) {
            // Unlike the other helpers, this prints the stack trace instead of using Logger.
            e.printStackTrace();
        }
        return jsonPlatform;
    }

    private static JSONObject buildPrivateInfo(Context context) {
        JSONObject privateinfo = new JSONObject();
        // This flag decides how missing values appear. With auto-assigned credentials, setValue
        // writes JSON null for a null or empty value. Otherwise put with a null value removes the
        // key, so that field is left out, while an empty string is kept as "".
        boolean assign = UserPref.getInstance(context).isAutoAssignedCredentials();

        UserPref prefs = UserPref.getInstance(context);
        String activationEmail = prefs.getActivationEmail();
        String email = prefs.getEmail();
        String username = prefs.getUserName();
        String prefix = prefs.getPrefix();
        String domain = prefs.getDomain();

        try {
            if (assign) {
                setValue(privateinfo, "activationemail", activationEmail);
                setValue(privateinfo, "email", email);
                setValue(privateinfo, "username", username);
                setValue(privateinfo, "prefix", prefix);
                setValue(privateinfo, "domain", domain);
            } else {
                privateinfo.put("activationemail", activationEmail);
                privateinfo.put("email", email);
                privateinfo.put("username", username);
                privateinfo.put("prefix", prefix);
                privateinfo.put("domain", domain);
            }
        } catch (JSONException e) {
            Logger.e("OM.DeviceSnapshotLog", e.getMessage());
        }
        return privateinfo;
    }


    /**
     * Every value is stored through toString. For example, an Integer 5 becomes "5" and true
     * becomes "true".
     */
    private static JSONObject mapToJson(Map<String, ?> map) {
        JSONObject jsonData = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            try {
                jsonData.put(entry.getKey(), entry.getValue().toString());
            } catch (JSONException e) {
                Logger.e("OM.DeviceSnapshotLog", e.getMessage());
            }

        }

        return jsonData;
    }

    public static JSONObject setValue(JSONObject json, String key, String value) {
        try {
            // Null and empty values are both written as JSON null, so the key is always present.
            // The same object is returned.
            json.put(key, TextUtil.isNullOrEmpty(value) ? JSONObject.NULL : value);
        } catch (JSONException e) {
            Logger.e("OM.DeviceSnapshotLog", e.getMessage());
        }
        return json;
    }

}
