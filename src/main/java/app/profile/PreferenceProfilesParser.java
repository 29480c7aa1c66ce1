/*
 * Builds PreferenceProfile objects from a PreferenceProfiles XML document and reports them through
 * a PreferenceProfilesListener. processXml runs once per pull event and acts on the current
 * element path: start tags read attributes and open a profile, and end tags read element text
 * through getText() and store it on the open profile. QoE and active-interface-monitoring values
 * are gathered in fields and combined when their enclosing element closes. Each finished profile
 * goes to addPreferenceProfile as a copy. The default id and allowModify flag come from the root
 * start tag but are reported only when the root closes, after all profiles.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.Logger;
import sdk.usage.tracking.QoeThresholds;
import sdk.usage.tracking.TrafficThresholds;

/**
 * PreferenceProfiles parser class.
 */
public class PreferenceProfilesParser extends XmlParserBase {

    /**
     * Root path. Its start tag supplies default, allowModify and version, and version is passed
     * into every profile built afterwards.
     */
    private final String[] profilesPath = { "PreferenceProfiles" };
    private boolean allowModify;
    private String defaultProfileId;
    private final String[] profilePath = { "PreferenceProfiles", "PreferenceProfile" };
    private final String[] blacklistPeriodPath = { "PreferenceProfiles",
            "PreferenceProfile", "BlacklistPeriod" };
    private final String[] blacklistQoETooLowPath = { "PreferenceProfiles",
            "PreferenceProfile", "BlacklistQoETooLowPeriod" };
    private final String[] defaultConnectLagPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultConnectLagTime" };
    private final String[] defaultConnectRssiPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultConnectRSSIThreshold" };
    private final String[] minConnectRankingPath = { "PreferenceProfiles",
            "PreferenceProfile", "MinConnectRanking" };
    /**
     * QoE block: the start tag gives media, the Latency, PacketLoss, DownloadSpeed and UploadSpeed
     * children fill the qoe fields, and the end tag combines them into QoeThresholds.
     */
    private final String[] qoeThresholdPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultQoEThreshold", "QoE" };
    private final String[] qoeLatencyPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultQoEThreshold", "QoE", "Latency" };
    private final String[] qoePacketLossPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultQoEThreshold", "QoE", "PacketLoss" };
    private final String[] qoeDownloadPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultQoEThreshold", "QoE", "DownloadSpeed" };
    private final String[] qoeUploadPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultQoEThreshold", "QoE", "UploadSpeed" };
    private final String[] disconnectRssiPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultDisconnectRSSIThreshold" };
    private final String[] rssiDisconnectLagPath = { "PreferenceProfiles",
            "PreferenceProfile", "DefaultRSSIDisconnectLagTime" };
    private final String[] maxUpdateIntervalPath = { "PreferenceProfiles",
            "PreferenceProfile", "MaxUpdateInterval" };
    private final String[] wifiCheckIntervalPath = { "PreferenceProfiles",
            "PreferenceProfile", "QoECheckInterval", "WiFiInterval" };
    private final String[] cellularCheckIntervalPath = { "PreferenceProfiles",
            "PreferenceProfile", "QoECheckInterval", "CellularInterval" };
    private final String[] reconnectionTimeoutPath = { "PreferenceProfiles",
            "PreferenceProfile", "ReconnectionTimeout" };
    private final String[] updateIntervalPath = { "PreferenceProfiles",
            "PreferenceProfile", "UpdateInterval" };
    private final String[] motionTrackingPath = { "PreferenceProfiles",
            "PreferenceProfile", "MotionTracking" };
    private final String[] wifiPoiPath = { "PreferenceProfiles",
            "PreferenceProfile", "WiFiPOI" };
    private final String[] geoFenceRadiusPath = { "PreferenceProfiles",
            "PreferenceProfile", "WiFiPOI", "GeoFenceRadius" };
    private final String[] maxGeoFencesPath = { "PreferenceProfiles",
            "PreferenceProfile", "WiFiPOI", "MaxGeoFences" };

    /**
     * ActiveInterfaceMonitoring: the WiFi and Cellular elements each read enabled at their start
     * and build TrafficThresholds from the byte thresholds at their end.
     */
    private final String[] aimPath =  { "PreferenceProfiles",
            "PreferenceProfile", "ActiveInterfaceMonitoring" };
    private final String[] aimWifiPath = { "PreferenceProfiles",
            "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi" };
    private final String[] aimOutBytesPath = { "PreferenceProfiles",
            "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi", "OutBytesThreshold" };
    private final String[] aimInBytesPath = { "PreferenceProfiles",
            "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi", "InBytesThreshold" };
    private final String[] aimCellularPath = { "PreferenceProfiles",
            "PreferenceProfile", "ActiveInterfaceMonitoring", "Cellular" };

    private PreferenceProfilesListener listener;

    /**
     * The profile being built. It stays null when a profile start tag lacks a required attribute,
     * and every branch guarded by currentProfile then skips that profile's settings.
     */
    PreferenceProfile currentProfile = null;

    /**
     * Scratch values shared across blocks and never reset. A QoE or monitoring block missing a
     * child reuses the last value parsed, or 0 if none has been parsed yet.
     */
    private int qoeLatency;
    private int qoePacketLoss;
    private int qoeDownload;
    private int qoeUpload;
    private String mediaType;
    private int aimOutBytes;
    private int aimInBytes;
    private boolean aimEnabled;

    private String version;

    /**
     * Listener for <code>PreferenceProfilesParser</code>
     * to get profile and default profile id.
     */
    public interface PreferenceProfilesListener {
        /**
         * addPreferenceProfile is called once per complete profile; the other two are called once,
         * when the root element closes.
         */
        void addPreferenceProfile(PreferenceProfile profile);
        boolean setDefaultPreferenceProfile(String defaultPrefProfId);
        void setAllowModifyFlag(boolean flag);
    }

    /**
     * <code>PreferenceProfilesParser</code> constructor.
     *
     * @param listener listener for PreferenceProfilesParser.
     */
    public PreferenceProfilesParser(PreferenceProfilesListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Returns false for null, empty, or any text other than true in any letter case. Missing text
     * is logged with the last path element. For example, TRUE gives true and yes gives false.
     */
    private boolean parseBooleanAttribute(String attr, String[] path) {
        boolean ret = false;
        try {
            if ((attr != null) && !attr.equals("")) {
                ret = Boolean.parseBoolean(attr);
            } else {
                Logger.warn("PreferenceProfilesXml", "Attribute for ",
                        path[path.length - 1], " is null");
            }
        } catch (NumberFormatException nfe) {
            Logger.warn("PreferenceProfilesXml", "Exception: ", nfe.toString());
        }
        return ret;
    }

    /**
     * Returns 0 with a warning when the text is null, empty or not a base-10 int. For example, 30
     * gives 30, while 3.5 and abc give 0. It is used for both attribute values and element text.
     */
    private int parseIntAttribute(String attr, String[] path) {
        int ret = 0;
        try {
            if ((attr != null) && !attr.equals("")) {
                ret = Integer.parseInt(attr);
            } else {
                Logger.warn("PreferenceProfilesXml", "Attribute for ",
                        path[path.length - 1], " is null");
            }
         } catch (NumberFormatException nfe) {
            Logger.warn("PreferenceProfilesXml", "Exception: ", nfe.toString());
         }
        return ret;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws
            XmlPullParserException {
        String temp;
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                // Read once at the root start; allowModify is false when the attribute is absent.
                if (isCurrentPath(profilesPath)) {
                    defaultProfileId =
                            parser.getAttributeValue(null, "default");
                    temp = parser.getAttributeValue(null, "allowModify");
                    allowModify = parseBooleanAttribute(temp,profilesPath);
                    version = parser.getAttributeValue(null, "version");
                } else if (isCurrentPath(profilePath)) {
                    String id = parser.getAttributeValue(null, "id");
                    String name = parser.getAttributeValue(null, "name");
                    String description =
                            parser.getAttributeValue(null, "description");
                    String type = parser.getAttributeValue(null, "type");
                    // All four basic attributes are required, but version may be null.
                    if (id != null && name != null
                            && description != null && type != null) {
                        currentProfile = new PreferenceProfile(id,
                                version, name, description, type);
                    } else {
                        Logger.error("PreferenceProfilesXml",
                                String.format("Preference Profile has invalid one of "
                                        + "basic values for id :: %s"
                                        + " , name :: %s , description :: %s, type :: %s",
                                        id, name, description, type));
                    }
                } else if (isCurrentPath(wifiCheckIntervalPath)
                        && currentProfile != null) {
                    // enabled is always stored. type and frequency are read only when it is true,
                    // which is checked by reading the flag back through getIsQoECheckWiFi.
                    boolean value = parseBooleanAttribute(parser
                            .getAttributeValue(null, "enabled"),
                            wifiCheckIntervalPath);
                    currentProfile.setIsQoECheckWiFiEnabled(value);
                    if (currentProfile.getIsQoECheckWiFi()) {
                        currentProfile.setSpeedTestModeOnWiFi(parser.getAttributeValue("", "type"));
                        int qoeWifiInterval = parseIntAttribute(parser
                                .getAttributeValue(null, "frequency"),
                                wifiCheckIntervalPath);
                        currentProfile.setQoECheckIntervalWiFi(qoeWifiInterval);
                    }
                } else if (isCurrentPath(cellularCheckIntervalPath)
                        && currentProfile != null) {
                    boolean value = parseBooleanAttribute(parser.getAttributeValue(null, "enabled"),
                            cellularCheckIntervalPath);
                    // When the cellular check is disabled, none of the cellular settings below are
                    // touched.
                    if (value) {
                        boolean valueOnBearerChange = parseBooleanAttribute(
                                parser.getAttributeValue(null, "performOnBearerChange"),
                                cellularCheckIntervalPath);
                        currentProfile.setPerformSpeedTestOnBearerChangeFlag(valueOnBearerChange);
                        currentProfile.setSpeedTestModeOnCellular(parser.getAttributeValue("", "type"));

                        int qoeCellularInterval = parseIntAttribute(parser.getAttributeValue(null,
                                "cache"), cellularCheckIntervalPath);
                        currentProfile.setQoECacheIntervalCellular(qoeCellularInterval);
                        int cellularLatencyPercentage = parseIntAttribute(
                                parser.getAttributeValue(null, "CellularLatencyPercentage"),
                                cellularCheckIntervalPath);
                        currentProfile.setCellularLatencyPercentage(cellularLatencyPercentage);
                    }
                } else if (isCurrentPath(motionTrackingPath)
                        && currentProfile != null) {
                    boolean value = parseBooleanAttribute(parser.getAttributeValue(null, "enabled"),
                            motionTrackingPath);
                    currentProfile.setIsMotionTrackingEnabled(value);
                    // flag is read only when tracking is enabled.
                    if (currentProfile.getIsMotionTrackingEnabled()) {
                        int value1 = parseIntAttribute(parser.getAttributeValue(null, "flag"),
                                motionTrackingPath);
                        currentProfile.setMotionTrackingFlag(value1);
                    }

                } else if (isCurrentPath(wifiPoiPath)
                        && currentProfile != null) {
                    boolean value = parseBooleanAttribute(parser.getAttributeValue(null, "enabled"),
                            wifiPoiPath);
                    currentProfile.setIsWiFiPOIEnable(value);
                } else if (isCurrentPath(aimPath)
                        && currentProfile != null) {
                    boolean value = parseBooleanAttribute(parser.getAttributeValue(null, "enabled"),
                            aimPath);
                    currentProfile.setIsActiveInterfaceMonitoring(value);
                } else if (isCurrentPath(aimWifiPath)
                        && currentProfile != null) {
                    // WiFi and Cellular share aimEnabled, which is set at each block's start and
                    // used at that same block's end.
                    aimEnabled = parseBooleanAttribute(parser.getAttributeValue(null, "enabled"),
                            aimWifiPath);
                } else if (isCurrentPath(aimCellularPath)
                        && currentProfile != null) {
                    aimEnabled = parseBooleanAttribute(parser.getAttributeValue(null, "enabled"),
                            aimCellularPath);
                } else if (isCurrentPath(updateIntervalPath)
                        && currentProfile != null) {
                    // The media comes from the start tag, while the interval number is the element
                    // text, read at the matching end tag.
                    String media = parser.getAttributeValue("", "media");
                    currentProfile.setUpdateMedia(media);
                } else if (isCurrentPath(qoeThresholdPath)
                        && currentProfile != null) {
                    // Kept until the QoE end tag decides whether the thresholds belong to WiFi or
                    // cellular.
                    mediaType = parser.getAttributeValue(null, "media");
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(blacklistPeriodPath)
                        && currentProfile != null) {
                    // End-tag branches take values from element content through getText(), not
                    // from attributes.
                    int blackListPeriod = parseIntAttribute(getText(), blacklistPeriodPath);
                    currentProfile.setBlackListPeriod(blackListPeriod);
                } else if (isCurrentPath(blacklistQoETooLowPath)
                        && currentProfile != null) {
                    int blackListPeriod = parseIntAttribute(getText(), blacklistQoETooLowPath);
                    currentProfile.setBlacklistQoETooLowPeriod(blackListPeriod);
                } else if (isCurrentPath(defaultConnectLagPath)
                        && currentProfile != null) {
                    int connectLagTime = parseIntAttribute(getText(), defaultConnectLagPath);
                    currentProfile.setDefaultConnectLagTime(connectLagTime);
                } else if (isCurrentPath(defaultConnectRssiPath)
                        && currentProfile != null) {
                    int connectRssiTime = parseIntAttribute(getText(), defaultConnectRssiPath);
                    currentProfile.setDefaultConnectRSSIThreshold(connectRssiTime);
                } else if (isCurrentPath(minConnectRankingPath)
                        && currentProfile != null) {
                    int minConnRk = parseIntAttribute(getText(), minConnectRankingPath);
                    currentProfile.setMinConnectRanking(minConnRk);
                } else if (isCurrentPath(qoeLatencyPath)) {
                    qoeLatency = parseIntAttribute(getText(), qoeLatencyPath);
                } else if (isCurrentPath(qoePacketLossPath)) {
                    qoePacketLoss = parseIntAttribute(getText(), qoePacketLossPath);
                } else if (isCurrentPath(qoeDownloadPath)) {
                    qoeDownload = parseIntAttribute(getText(), qoeDownloadPath);
                } else if (isCurrentPath(qoeUploadPath)) {
                    qoeUpload = parseIntAttribute(getText(), qoeUploadPath);
                } else if (isCurrentPath(qoeThresholdPath)
                        && currentProfile != null) {
                    if (mediaType != null) {
                        // Case-sensitive match on wifi or cellular. Any other media value, or
                        // none, is logged and the gathered thresholds are not stored.
                        if (mediaType.equals("wifi")) {
                            QoeThresholds qoeWifiParams =
                                    new QoeThresholds(
                                    qoeLatency, qoePacketLoss, qoeDownload, qoeUpload);
                            Logger.info("PreferenceProfilesXml", "SMCQoEParams for WiFi ",
                                    qoeWifiParams.toString());
                            currentProfile.setQoEWiFiParam(qoeWifiParams);
                        } else if (mediaType.equals("cellular")) {
                            QoeThresholds qoeCellularParams =
                                    new QoeThresholds(
                                    qoeLatency, qoePacketLoss, qoeDownload, qoeUpload);
                            Logger.info("PreferenceProfilesXml", "SMCQoEParams for Cellular ",
                                    qoeCellularParams.toString());
                            currentProfile.setQoECellularParam(qoeCellularParams);
                        } else {
                            Logger.warn("PreferenceProfilesXml", "Wrong media type set for QoE ",
                                    mediaType);
                        }
                    } else {
                        Logger.warn("PreferenceProfilesXml", "Wrong media type set for QoE ",
                                mediaType);
                    }
                } else if (isCurrentPath(disconnectRssiPath)
                        && currentProfile != null) {
                    int disRssiTime = parseIntAttribute(getText(), disconnectRssiPath);
                    currentProfile.setDefaultDisconnectRSSIThreshold(disRssiTime);
                } else if (isCurrentPath(rssiDisconnectLagPath)
                        && currentProfile != null) {
                    int rssiDisLagTime = parseIntAttribute(getText(), rssiDisconnectLagPath);
                    currentProfile.setDefaultRSSIDisconnectLagTime(rssiDisLagTime);
                } else if (isCurrentPath(maxUpdateIntervalPath)
                        && currentProfile != null) {
                    int maxUpdRate = parseIntAttribute(getText(), maxUpdateIntervalPath);
                    currentProfile.setMaxUpdateInterval(maxUpdRate);
                } else if (isCurrentPath(reconnectionTimeoutPath)
                        && currentProfile != null) {
                    int reconTimeout = parseIntAttribute(getText(), reconnectionTimeoutPath);
                    currentProfile.setReconnectionTimeout(reconTimeout);
                } else if (isCurrentPath(updateIntervalPath)
                        && currentProfile != null) {
                    int updInterval = parseIntAttribute(getText(), updateIntervalPath);
                    currentProfile.setUpdateInterval(updInterval);
                } else if (isCurrentPath(geoFenceRadiusPath)
                        && currentProfile != null) {
                    int geofenceRad = parseIntAttribute(getText(), geoFenceRadiusPath);
                    currentProfile.setPOIGeoFenceRadius(geofenceRad);
                } else if (isCurrentPath(maxGeoFencesPath)
                        && currentProfile != null) {
                    int maxGeoFences = parseIntAttribute(getText(), maxGeoFencesPath);
                    currentProfile.setPOIMaxGeoFences(maxGeoFences);
                } else if (isCurrentPath(aimOutBytesPath)) {
                    aimOutBytes = parseIntAttribute(getText(), aimOutBytesPath);
                } else if (isCurrentPath(aimInBytesPath)) {
                    aimInBytes = parseIntAttribute(getText(), aimInBytesPath);
                } else if (isCurrentPath(aimWifiPath)
                        && currentProfile != null) {
                    // For example, enabled true with OutBytesThreshold 1000 and InBytesThreshold
                    // 2000 gives TrafficThresholds(true, 1000, 2000) for WiFi.
                    TrafficThresholds trafficThresholdsWiFi = new TrafficThresholds(
                            aimEnabled, aimOutBytes, aimInBytes);
                    currentProfile.setAIMForWiFi(trafficThresholdsWiFi);
                } else if (isCurrentPath(aimCellularPath)
                        && currentProfile != null) {
                    TrafficThresholds trafficThresholdsCell = new TrafficThresholds(
                            aimEnabled, aimOutBytes, aimInBytes);
                    currentProfile.setAIMForCellular(trafficThresholdsCell);
                } else if (isCurrentPath(profilePath)
                        && currentProfile != null) {
                    Logger.info("PreferenceProfilesXml", "adding preference profile id ",
                            currentProfile.getID());
                    // The listener receives a copy made by the copy constructor. The field is then
                    // cleared, so elements after this profile and before the next one are skipped.
                    listener.addPreferenceProfile(new PreferenceProfile(currentProfile));
                    currentProfile = null;
                } else if (isCurrentPath(profilesPath)) {
                    Logger.info("PreferenceProfilesXml", "Set the default preference profile id = ",
                            defaultProfileId);
                    // Called after every profile has been added, so the listener can look up the
                    // default id among them.
                    listener.setDefaultPreferenceProfile(defaultProfileId);
                    listener.setAllowModifyFlag(allowModify);
                }
                break;
            default:
        }
        return true;
    }
}
