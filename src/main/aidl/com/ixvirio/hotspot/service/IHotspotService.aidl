package com.ixvirio.hotspot.service;

import android.location.Location;

/**
 * Interface of the bound HotspotService (implemented by HotspotApi).
 */
interface IHotspotService {
    boolean acceptTC(String cId, String cDate);
    boolean accountAddDevice();
    int accountCreate(String username, String password, boolean propagate);
    int accountEdit(int flag);
    int accountExists(String username, String password);
    boolean canLogout();
    void clearLocationFix();
    void connectTo(String ssid, String bssid, boolean bypassBlacklist);
    boolean credentialAdd(int cpid, String username, String password);
    boolean credentialDelete(int id);
    boolean credentialEdit(int id, String username, String password);
    List credentialList();
    void disableNetwork(String ssid, String bssid);
    void emptyPreferredList(int cpid, boolean propagate);
    boolean getCommunityMessageEnabled();
    boolean getEasyWiFiNetworkEnabled();
    String getTC(String cId, String cDate);
    void hideServiceNotification();
    List history();
    String hotspotMessage();
    boolean isBlacklisted(String ssid, String bssid);
    boolean isInProfileDB(String ssid, String locationName);
    boolean isRadioControlEnabled();
    List locationSearch(String serviceId, double latitude, double longitude, double llLat, double llLong,
            double urLat, double urLong, int limit, int offset, int sortOrder, boolean descending, int type,
            int radius8, int eOptions);
    void login();
    void logout();
    boolean mapIsBroken();
    Map metaData(String ssid, int refresh);
    float metaDataUpload(String locationName, int priceTier, String accessRadius, String locationComments,
            int eoptions, in List<String> extraData, String lang, String encoding, String mimetype, int serviceId);
    void postServiceNotification(String cId, int status, int advanced);
    List providerList(String locationName);
    void register(int cpidOverride);
    boolean registrationIsComplete();
    boolean setCommunityMessageEnabled(boolean flag);
    boolean setEasyWiFiNetworkEnabled(boolean flag, boolean lci);
    void setLocationFix(in Location location);
    void setRadioControlEnabled(boolean flag);
    void setRegistration(int regState);
    void showServiceNotification();
    void testNetwork();
    String uuid();
    String version();
}
