/*
 * Network event that bundles everything needed to run a login on a Wi-Fi network. It takes the
 * ConfigHttpResponse in its constructor, and that is its only final field. Credentials, a
 * WifiIdentity, several ProviderConfig.ApiInfo endpoints, the ISEEL key values, probe entries and
 * a captcha flag are filled in afterwards through setters. Until a setter is called its field
 * stays null, or false for showCaptcha.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.network.Credentials;
import app.wifi.WifiNetwork;
import app.passpoint.policy.ProviderConfig;
import app.util.WebProbeInfo;
import com.sollevel.auth.fhis.db.WifiIdentity;
import java.util.ArrayList;

public class LoginDataEvent extends BaseNetworkEvent {
    /**
     * Declared as ArrayList rather than List, so callers of setAmIonList must pass an ArrayList;
     * it is stored by reference.
     */
    private ArrayList<WebProbeInfo> amIonList;
    private ProviderConfig.ApiInfo captchaRequestApi;
    private ProviderConfig.ApiInfo captchaValidateApi;
    private Credentials credentials;
    private WifiIdentity fhisLoginData;
    private ProviderConfig.ApiInfo flightInfoApi;
    /**
     * The ISEEL public key, key version and algorithm are three separate strings; each is set
     * independently, so any of them can still be null when the others are set.
     */
    private String iseelPublicKey;
    private String iseelKeyVersion;
    private String iseelAlgorithm;

    /**
     * Written by setAuthDeviceApi, not by a setter named after this field, and read back through
     * getInflightAuthApi.
     */
    private ProviderConfig.ApiInfo inflightAuthApi;
    private ProviderConfig.ApiInfo inflightAuthCheckApi;
    /**
     * Defaults to false until setShowCaptcha(true) is called.
     */
    private boolean showCaptcha;

    /**
     * The only final field; it is fixed at construction and never reassigned.
     */
    private final ConfigHttpResponse amIOnResult;
    public LoginDataEvent(ConnectTrigger connectionMode, WifiNetwork network, final ConfigHttpResponse amIOnResult) {
        super(connectionMode, network);
        this.amIOnResult = amIOnResult;
    }

    public ConfigHttpResponse getAmIOnResult() { return amIOnResult;}

    public ArrayList<WebProbeInfo> getAmIonList() {
        return amIonList;
    }

    public ProviderConfig.ApiInfo getCaptchaRequestApi() {
        return captchaRequestApi;
    }

    public ProviderConfig.ApiInfo getCaptchaValidateApi() {
        return captchaValidateApi;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public WifiIdentity getFhisLoginData()
    {
        return fhisLoginData;
    }

    public ProviderConfig.ApiInfo getFlightInfoApi() {
        return flightInfoApi;
    }

    public String getISEELAlgorithm() {
        return iseelAlgorithm;
    }

    public String getISEELKeyVersion() {
        return iseelKeyVersion;
    }

    public String getISEELPublicKey() {
        return iseelPublicKey;
    }

    public ProviderConfig.ApiInfo getInflightAuthApi() {
        return inflightAuthApi;
    }

    public ProviderConfig.ApiInfo getInflightAuthCheckApi() {
        return inflightAuthCheckApi;
    }

    public boolean isShowCaptcha() {
        return showCaptcha;
    }

    public void setAmIonList(ArrayList<WebProbeInfo> amIonList) {  this.amIonList = amIonList; }

    /**
     * Stores into inflightAuthApi, so a value set here is what getInflightAuthApi returns.
     */
    public void setAuthDeviceApi(ProviderConfig.ApiInfo authApi) {
        this.inflightAuthApi = authApi;
    }

    public void setCaptchaRequestApi(ProviderConfig.ApiInfo captchaRequestApi) {
        this.captchaRequestApi = captchaRequestApi;
    }

    public void setCaptchaValidateApi(ProviderConfig.ApiInfo captchaValidateApi) {
        this.captchaValidateApi = captchaValidateApi;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Stores into fhisLoginData, which is read back through getFhisLoginData.
     */
    public void setFhisLoginInfo(WifiIdentity loginData) {
        this.fhisLoginData = loginData;
    }

    public void setFlightInfoApi(ProviderConfig.ApiInfo flightInfoApi) {
        this.flightInfoApi = flightInfoApi;
    }

    public void setISEELAlgorithm(String algorithm) {
        this.iseelAlgorithm = algorithm;
    }

    public void setISEELKeyVersion(String keyVersion) {
        this.iseelKeyVersion = keyVersion;
    }

    public void setISEELPublicKey(String publicKey) {
        this.iseelPublicKey = publicKey;
    }

    public void setInflightAuthCheckApi(ProviderConfig.ApiInfo authCheckApi) {
        this.inflightAuthCheckApi = authCheckApi;
    }

    public void setShowCaptcha(boolean showCaptcha) {
        this.showCaptcha = showCaptcha;
    }
}
