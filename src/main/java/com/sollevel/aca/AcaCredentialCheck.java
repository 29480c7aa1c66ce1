/*
 * Asks the server whether the stored auto-assigned ACA credentials are still accepted.
 * performAcaCredentialCheck builds a dynamic or one-time password through AcaDynamicPasswordJni,
 * an NAI user name through NaiStringBuilder and a JSON body. It posts that body with the ACA key
 * header, then reads the HTTP status and the JSON "status" field from the same HttpInterface. The
 * singleton owns that one HttpInterface, and the synchronized methods run one check on it at a
 * time. The returned string is empty on HTTP errors or unparsable responses.
 */
package com.sollevel.aca;

import android.content.Context;

import app.core.ResourceIds;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.ConnectConfig;
import app.util.CredentialUtil;
import app.util.Logger;
import app.util.NaiStringBuilder;
import app.util.TextUtil;

import com.cytaren.aca.AcaDynamicPasswordJni;

import org.json.JSONException;
import org.json.JSONObject;

public class AcaCredentialCheck implements HttpCallback {
    private HttpInterface httpClient;
    private Context context;
    private static AcaCredentialCheck instance;
    /**
     * Read once from resources in the constructor and sent as the X-OM-ACA-Key header on each
     * request.
     */
    private final String acaKey;

    private AcaCredentialCheck(Context context) {
        this.context = context;
        httpClient = null;
        // This object is passed as the callback, but results are read through httpClient's
        // getters, not in httpInterfaceCallback.
        httpClient = new HttpInterface(this, ConnectConfig.appName);
        acaKey = context.getResources().getString(ResourceIds.aca_key_value);
    }

    @Override
    public void httpInterfaceCallback(HttpRequest acaresponse) {
        return;
    }

    /**
     * Synchronized so concurrent check threads use httpClient one at a time; fetchAuthStatus
     * re-enters the same lock.
     */
    public synchronized String performAcaCredentialCheck() {
        UserPref pref = UserPref.getInstance(context);
        // The request is sent only when the activation state is 2, credentials are auto-assigned
        // and user name, domain, token and secret are all present.
        boolean isAppDeactivated = ApplicationPrefs.getInstance(context).getAppActivatedState() == 2;
        boolean isAutoAssigned = UserPref.getInstance(context).isAutoAssignedCredentials();
        boolean isCredEmpty = AcaUtil.areACACredEmpty(context);

        if (isAppDeactivated && isAutoAssigned && !isCredEmpty) {
            Logger.i("SMC.AcaCredentialCheck",
                    new Object[] { "Performing Aca credential Check" });
            String secret = pref.getAcaSecret();
            String authToken = pref.getAcaUserAuthToken();
            AcaDynamicPasswordJni.Platform platform = AcaDynamicPasswordJni.Platform.eANDROID;
            String dialerID = ApplicationPrefs.getInstance(context).getClientID();
            String sessionIdentifierPrefix = UserPref.getInstance(context)
                    .getSessionIdentifierPrefix();
            // The counter literal "999" here is the same suffix buildNaiString appends to the
            // session identifier.
            String password = getAcaDynamicPassword(authToken, secret, platform.getValue(),
                    "999", dialerID, sessionIdentifierPrefix);
            String uId = buildNaiString(sessionIdentifierPrefix, dialerID);
            String url = ConfigManager.getInstance(context).getCredentialsCheckURL();

            String jsonRequest = buildJsonRequest(context.getString(ResourceIds.target_class),
                    "Android", context.getString(ResourceIds.entity_name),
                    context.getString(ResourceIds.ipass_internal_version_number), uId, password);

            httpClient.setContentType("application/json");
            httpClient.setHeader("X-OM-ACA-Key", acaKey);
            httpClient.sendHttpRequest(url, 1, jsonRequest, true, 20);

        } else {
            Logger.i(
                    "SMC.AcaCredentialCheck",
                    new Object[] { String
                            .format("Skipping Aca Credential check as Activation State=%s Auto Assigned=%s Credential Empty=%s",
                                    isAppDeactivated, isAutoAssigned, isCredEmpty) });
        }

        // Called on both paths, so a skipped check returns whatever the shared client's last
        // status and response data yield.
        return fetchAuthStatus();
    }

    private String fetchAuthStatus() {
        synchronized (this) {
            // Only 200 leads to parsing; any other code is logged and gives the empty string.
            int code = httpClient.getStatusCode();
            String response = "";
            switch (code) {
            case 200: {

                Logger.i("SMC.AcaCredentialCheck", new Object[] { "processing authentication resposne stream"});
                response = parseStatus(httpClient.getResponseData());
                break;
            }

            default: {
                Logger.e("SMC.AcaCredentialCheck", "http error code " + code);
                break;
            }
            }

            return response;
        }
    }

    private String buildJsonRequest(String targetClass, String targetPlatform,
            String productName, String productVersion, String userName, String password) {
        // On a JSONException the fields put so far are still serialized and returned.
        JSONObject builder = new JSONObject();

        try {
            builder.put("username", userName);
            builder.put("password", password);
            builder.put("targetclass", targetClass);
            builder.put("targetplatform", targetPlatform);
            builder.put("prodname", productName);
            builder.put("prodversion", productVersion);
        } catch (JSONException e) {
            Logger.e("SMC.AcaCredentialCheck", e.getMessage());
        }

        return builder.toString();
    }

    private String buildNaiString(String sessionIdentifierPrefix, String deviceID) {
        UserPref userPref = UserPref.getInstance(context);
        // Default for any session prefix other than "1M" or "0I", including null or empty.
        String uniqAppPrefix = "0X";

        if (!TextUtil.isNullOrEmpty(sessionIdentifierPrefix)
                && sessionIdentifierPrefix.equals("1M")) {
            uniqAppPrefix = "1N";
        } else if (!TextUtil.isNullOrEmpty(sessionIdentifierPrefix)
                && sessionIdentifierPrefix.equals("0I")) {
            uniqAppPrefix = "0Y";
        }

        // Example: session prefix "0I" and device ID "ABC" give "0YABC999".
        String fullSesIdentifier = (new StringBuilder()).append(uniqAppPrefix).append(deviceID)
                .append("999").toString();
        NaiStringBuilder naiStringBuilder = new NaiStringBuilder();
        naiStringBuilder.setAuthFormat(CredentialUtil.getAuthFormat(context));
        naiStringBuilder.setDomain(userPref.getDomain());
        naiStringBuilder.setUserName(userPref.getUserName());
        naiStringBuilder.setUniqueSID(fullSesIdentifier);
        naiStringBuilder.setDynPasswordAuthEnabled(true);
        naiStringBuilder.setNetworkUSIDEnabled(true);
        naiStringBuilder.setCustomerPrefix(CredentialUtil.getPrefix(context));
        return naiStringBuilder.naiString(ConfigManager.getInstance(context));
    }

    private String parseStatus(String stringToParse) {
        String status = "";

        if (stringToParse != null) {
            try {
                JSONObject json = new JSONObject(stringToParse);
                // getString throws when "status" is absent; the catch leaves the empty result.
                status = json.getString("status");
            } catch (JSONException e) {
                Logger.e("SMC.AcaCredentialCheck", e.getMessage());
            }
        } else {
            Logger.e("SMC.AcaCredentialCheck", "Response is empty");
        }

        return status;
    }

    /**
     * The secret read from UserPref arrives as byteArray; a new JNI handler is created on each
     * call.
     */
    private String getAcaDynamicPassword(String acaToken, String byteArray, int platform,
            String dialerCounter, String dialerID, String sessionIdentifierPrefix) {
        String dynamicPassword = "";

        // "1M" sessions use a one-time password, all others a dynamic password
        if (!TextUtil.isNullOrEmpty(sessionIdentifierPrefix)
                && sessionIdentifierPrefix.equals("1M")) {
            AcaDynamicPasswordJni temporaryHandler = new AcaDynamicPasswordJni();
            dynamicPassword = temporaryHandler.getOTPPassword(acaToken, byteArray, platform,
                    dialerCounter, dialerID);
        } else {
            AcaDynamicPasswordJni temporaryHandler = new AcaDynamicPasswordJni();
            dynamicPassword = temporaryHandler.getDynamicPassword(acaToken, byteArray, platform,
                    dialerCounter, dialerID);
        }

        return dynamicPassword;
    }

    /**
     * Created lazily and not synchronized; the first caller's context is kept.
     */
    public static AcaCredentialCheck getInstance(Context context) {
        if (instance == null)
            instance = new AcaCredentialCheck(context);

        return instance;
    }
}
