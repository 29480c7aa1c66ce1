/*
 * Holds one network-preference profile. Its identity (id, version, name, description, preference
 * type) is fixed at construction. Its tuning values, such as RSSI thresholds, lag times, QoE and
 * traffic thresholds, speed-test modes and update intervals, are filled later through setters.
 * Every getter returns its field unchanged. Only three setters transform their input: one turns a
 * zero latency percentage into 90, and two map speed-test strings onto SpeedTestMode values. One
 * constructor builds a fresh profile from strings; the other copies every field of an existing
 * profile.
 */
package app.profile;

import app.util.Logger;
import app.util.TextUtil;
import sdk.usage.tracking.PreferenceProfile.NetworkPreferenceType;
import sdk.usage.tracking.PreferenceProfile.SpeedTestMode;
import sdk.usage.tracking.QoeThresholds;
import sdk.usage.tracking.TrafficThresholds;

public class PreferenceProfile implements sdk.usage.tracking.PreferenceProfile
{
  private int blackListPeriod;
  private int blacklistQoETooLowPeriod;
  private int defaultConnectLagTime;
  private int defaultConnectRSSIThreshold;
  private int minConnectRanking;
  private QoeThresholds qoECellularParam;
  private QoeThresholds qoEWiFiParam;
  private int defaultDisconnectRSSIThreshold;
  private int defaultRSSIDisconnectLagTime;
  private int maxUpdateInterval;
  private boolean isQoECheckWiFi;
  private int qoECheckIntervalWiFi;
  private boolean performSpeedTestOnBearerChangeFlag;
  private int qoECacheIntervalCellular;
  private int reconnectionTimeout;
  private int updateInterval;
  private String updateMedia;
  private boolean isMotionTrackingEnabled;
  /**
   * Set through setMotionTrackingFlag and read through getMotionFlag.
   */
  private int motionFlag;
  private boolean isWiFiPOIEnable;
  private int poiGeoFenceRadius;
  private int poiMaxGeoFences;
  /**
   * NONE is reachable only through the constructors, since neither speed-test setter ever returns
   * it.
   */
  private SpeedTestMode speedTestModeOnWiFi;
  private SpeedTestMode speedTestModeOnCellular;
  private TrafficThresholds aimForWiFi;
  private TrafficThresholds aimForCellular;
  /**
   * Starts at 90 for a fresh profile, and setCellularLatencyPercentage turns 0 into 90, so this
   * class never stores 0 here.
   */
  private int cellularLatencyPercentage = 90;
  private boolean isActiveInterfaceMonitoring;
  /**
   * The identity fields are final and have no setters; changing any of them requires building a
   * new profile.
   */
  private final String id;
  private final String version;
  private final String name;
  private final String description;
  /**
   * Derived from strType in the string constructor, while strType keeps the raw text.
   */
  private final NetworkPreferenceType type;
  private final String strType;

  /**
   * Copies every field from p through its getters, so identity and all tuning values match the
   * source profile.
   */
  PreferenceProfile(PreferenceProfile p)
  {
    this.id = p.getID();
    this.version = p.getVersion();
    this.name = p.getName();
    this.description = p.getDescription();
    this.type = p.getType();
    this.strType = p.getStrType();
    
    this.blackListPeriod = p.getBlackListPeriod();
    this.blacklistQoETooLowPeriod = p.getBlacklistQoETooLowPeriod();
    this.defaultConnectLagTime = p.getDefaultConnectLagTime();
    this.defaultConnectRSSIThreshold = p.getDefaultConnectRSSIThreshold();
    this.minConnectRanking = p.getMinConnectRanking();
    // The threshold objects returned by p's getters are assigned, not copied, so both profiles
    // refer to the same instances.
    this.qoECellularParam = p.getQoECellularParam();
    this.qoEWiFiParam = p.getQoEWiFiParam();
    this.defaultDisconnectRSSIThreshold = p.getDefaultDisconnectRSSIThreshold();
    this.defaultRSSIDisconnectLagTime = p.getDefaultRSSIDisconnectLagTime();
    this.maxUpdateInterval = p.getMaxUpdateInterval();
    this.isQoECheckWiFi = p.getIsQoECheckWiFi();
    this.qoECheckIntervalWiFi = p.getQoECheckIntervalWiFi();
    this.performSpeedTestOnBearerChangeFlag = p.getPerformSpeedTestOnBearerChangeFlag();
    this.qoECacheIntervalCellular = p.getQoECacheIntervalCellular();
    this.reconnectionTimeout = p.getReconnectionTimeout();
    this.updateInterval = p.getUpdateInterval();
    this.updateMedia = p.getUpdateMedia();
    this.isMotionTrackingEnabled = p.getIsMotionTrackingEnabled();
    this.motionFlag = p.getMotionFlag();
    this.isWiFiPOIEnable = p.getIsWiFiPOIEnable();
    this.poiGeoFenceRadius = p.getPOIGeoFenceRadius();
    this.poiMaxGeoFences = p.getPOIMaxGeoFences();
    this.speedTestModeOnWiFi = p.getSpeedTestModeOnWiFi();
    this.speedTestModeOnCellular = p.getSpeedTestModeOnCellular();
    this.aimForWiFi = p.getAIMForWiFi();
    this.aimForCellular = p.getAIMForCellular();
    this.cellularLatencyPercentage = p.getCellularLatencyPercentage();
    this.isActiveInterfaceMonitoring = p.getIsActiveInterfaceMonitoring();
  }

  /**
   * Sets only identity and type. Ints other than cellularLatencyPercentage start at 0, booleans at
   * false, and thresholds and updateMedia at null until the setters run.
   */
  PreferenceProfile(String id, String version, String name, String description, String type)
  {
    this.id = id;
    this.version = version;
    this.name = name;
    this.description = description;
    this.strType = type;
    
    // The match is exact and case-sensitive: "alwaysBestConnected" gives ALWAYS_BEST_CONNECTED,
    // while null, "" or "AlwaysBestConnected" all fall to WIFI_FIRST.
    if (!TextUtil.isNullOrEmpty(type) && (type.equals("alwaysBestConnected")))
      this.type = NetworkPreferenceType.ALWAYS_BEST_CONNECTED;
    else
      this.type = NetworkPreferenceType.WIFI_FIRST;
    
    // Both modes start as NONE, and they stay NONE only until the matching setter is called, since
    // the setters map every input to another mode.
    this.speedTestModeOnCellular = (this.speedTestModeOnWiFi = SpeedTestMode.NONE);
  }

  @Override
  public TrafficThresholds getAIMForCellular() {
    return this.aimForCellular;
  }

  @Override
  public TrafficThresholds getAIMForWiFi() {
    return this.aimForWiFi;
  }

  @Override
  public int getBlackListPeriod()
  {
    return this.blackListPeriod;
  }

  public int getBlacklistQoETooLowPeriod()
  {
    return this.blacklistQoETooLowPeriod;
  }

  @Override
  public int getCellularLatencyPercentage() {
    return this.cellularLatencyPercentage;
  }

  public int getDefaultConnectLagTime()
  {
    return this.defaultConnectLagTime;
  }

  @Override
  public int getDefaultConnectRSSIThreshold()
  {
    return this.defaultConnectRSSIThreshold;
  }

  @Override
  public int getDefaultDisconnectRSSIThreshold()
  {
    return this.defaultDisconnectRSSIThreshold;
  }

  @Override
  public int getDefaultRSSIDisconnectLagTime()
  {
    return this.defaultRSSIDisconnectLagTime;
  }

  public String getDescription()
  {
    return this.description;
  }

  @Override
  public String getID()
  {
    return this.id;
  }

  @Override
  public boolean getIsActiveInterfaceMonitoring()
  {
    return this.isActiveInterfaceMonitoring;
  }

  @Override
  public boolean getIsMotionTrackingEnabled()
  {
    return this.isMotionTrackingEnabled;
  }

  @Override
  public boolean getIsQoECheckWiFi()
  {
    return this.isQoECheckWiFi;
  }

  @Override
  public boolean getIsWiFiPOIEnable()
  {
    return this.isWiFiPOIEnable;
  }

  public int getMaxUpdateInterval()
  {
    return this.maxUpdateInterval;
  }

  @Override
  public int getMinConnectRanking()
  {
    return this.minConnectRanking;
  }

  @Override
  public int getMotionFlag()
  {
    return this.motionFlag;
  }

  @Override
  public String getName()
  {
    return this.name;
  }

  public int getPOIGeoFenceRadius()
  {
    return this.poiGeoFenceRadius;
  }

  public int getPOIMaxGeoFences()
  {
    return this.poiMaxGeoFences;
  }

  @Override
  public boolean getPerformSpeedTestOnBearerChangeFlag()
  {
    return this.performSpeedTestOnBearerChangeFlag;
  }

  @Override
  public int getQoECacheIntervalCellular()
  {
    return this.qoECacheIntervalCellular;
  }

  public QoeThresholds getQoECellularParam() {
    return this.qoECellularParam;
  }
  
  @Override
  public int getQoECheckIntervalWiFi() {
    return this.qoECheckIntervalWiFi;
  }

  @Override
  public QoeThresholds getQoEWiFiParam() {
    return this.qoEWiFiParam;
  }

  public int getReconnectionTimeout()
  {
    return this.reconnectionTimeout;
  }

  @Override
  public SpeedTestMode getSpeedTestModeOnCellular() {
    return this.speedTestModeOnCellular;
  }

  @Override
  public SpeedTestMode getSpeedTestModeOnWiFi() {
    return this.speedTestModeOnWiFi;
  }

  /**
   * Returns the type text exactly as passed to the constructor, including any unrecognised value
   * that getType reports as WIFI_FIRST.
   */
  public String getStrType() {
    return this.strType;
  }

  @Override
  public NetworkPreferenceType getType()
  {
    return this.type;
  }

  public int getUpdateInterval()
  {
    return this.updateInterval;
  }

  public String getUpdateMedia()
  {
    return this.updateMedia;
  }

  @Override
  public String getVersion()
  {
    return this.version;
  }

  /**
   * Stores the reference as given; passing null clears it, and getAIMForCellular then returns
   * null.
   */
  public void setAIMForCellular(TrafficThresholds aimt)
  {
    this.aimForCellular = aimt;
  }

  public void setAIMForWiFi(TrafficThresholds aimt)
  {
    this.aimForWiFi = aimt;
  }

  public void setBlackListPeriod(int period)
  {
    this.blackListPeriod = period;
  }

  public void setBlacklistQoETooLowPeriod(int period)
  {
    this.blacklistQoETooLowPeriod = period;
  }

  public void setCellularLatencyPercentage(int v)
  {
    // Only exactly 0 is replaced: 0 becomes 90, while 75, a negative value or one above 100 is
    // stored unchanged.
    if (v == 0) {
      Logger.info("ISMCPreferenceProfile", new Object[] { "CellularLatencyPercentage is 0, will use the default value" });
      v = 90;
    }
    this.cellularLatencyPercentage = v;
  }

  public void setDefaultConnectLagTime(int lag)
  {
    this.defaultConnectLagTime = lag;
  }

  public void setDefaultConnectRSSIThreshold(int threshold)
  {
    this.defaultConnectRSSIThreshold = threshold;
  }

  public void setDefaultDisconnectRSSIThreshold(int threshold)
  {
    this.defaultDisconnectRSSIThreshold = threshold;
  }

  public void setDefaultRSSIDisconnectLagTime(int lagTime)
  {
    this.defaultRSSIDisconnectLagTime = lagTime;
  }

  public void setIsActiveInterfaceMonitoring(boolean isMonitoring)
  {
    this.isActiveInterfaceMonitoring = isMonitoring;
  }

  public void setIsMotionTrackingEnabled(boolean isEnabled)
  {
    this.isMotionTrackingEnabled = isEnabled;
  }

  public void setIsQoECheckWiFiEnabled(boolean isEnabled)
  {
    Logger.debug("ISMCPreferenceProfile", new Object[] { "setIsQoECheckWiFiEnabled ", Boolean.toString(isEnabled) });
    this.isQoECheckWiFi = isEnabled;
  }

  public void setIsWiFiPOIEnable(boolean isEnable)
  {
    this.isWiFiPOIEnable = isEnable;
  }

  public void setMaxUpdateInterval(int interval)
  {
    this.maxUpdateInterval = interval;
  }

  public void setMinConnectRanking(int ranking)
  {
    this.minConnectRanking = ranking;
  }

  public void setMotionTrackingFlag(int flag)
  {
    this.motionFlag = flag;
  }

  public void setPOIGeoFenceRadius(int radius)
  {
    this.poiGeoFenceRadius = radius;
  }

  public void setPOIMaxGeoFences(int max)
  {
    this.poiMaxGeoFences = max;
  }

  public void setPerformSpeedTestOnBearerChangeFlag(boolean flag)
  {
    this.performSpeedTestOnBearerChangeFlag = flag;
  }

  public void setQoECacheIntervalCellular(int interval)
  {
    this.qoECacheIntervalCellular = interval;
  }

  public void setQoECellularParam(QoeThresholds qoe)
  {
    // qoe.toString() runs before the assignment, so a null argument throws NullPointerException
    // and leaves the previous thresholds in place.
    Logger.debug("ISMCPreferenceProfile", new Object[] { "setQoECellularParam ", qoe.toString() });
    this.qoECellularParam = qoe;
  }

  public void setQoECheckIntervalWiFi(int interval)
  {
    Logger.debug("ISMCPreferenceProfile", new Object[] { "setQoECheckIntervalWiFi ", Integer.toString(interval) });
    this.qoECheckIntervalWiFi = interval;
  }

  public void setQoEWiFiParam(QoeThresholds qoe)
  {
    // As with the cellular setter, a null argument fails in the log call before the field is
    // changed.
    Logger.debug("ISMCPreferenceProfile", new Object[] { "setQoEWiFiParam ", qoe.toString() });
    this.qoEWiFiParam = qoe;
  }

  public void setReconnectionTimeout(int timeout)
  {
    this.reconnectionTimeout = timeout;
  }

  public void setSpeedTestModeOnCellular(String testMode)
  {
    // The mapping is case-sensitive with LATENCY_ONLY as the fallback: "full" gives FULL_TEST,
    // "mini" gives MINI_TEST, and null, "", "latency" or "Full" give LATENCY_ONLY.
    this.speedTestModeOnCellular = (!TextUtil.isNullOrEmpty(testMode)) && (testMode.equals("full")) ? SpeedTestMode.FULL_TEST : 
      (!TextUtil.isNullOrEmpty(testMode)) && (testMode.equals("mini")) ? SpeedTestMode.MINI_TEST : SpeedTestMode.LATENCY_ONLY;
  }

  public void setSpeedTestModeOnWiFi(String testMode)
  {
    // The WiFi mapping falls back to MINI_TEST instead: "latency" gives LATENCY_ONLY, "full" gives
    // FULL_TEST, and null, "" or "mini" give MINI_TEST. An unknown string such as "x" therefore
    // yields LATENCY_ONLY on cellular but MINI_TEST on WiFi.
    this.speedTestModeOnWiFi = (!TextUtil.isNullOrEmpty(testMode)) && (testMode.equals("latency")) ? SpeedTestMode.LATENCY_ONLY : 
      (!TextUtil.isNullOrEmpty(testMode)) && (testMode.equals("full")) ? SpeedTestMode.FULL_TEST : SpeedTestMode.MINI_TEST;
  }

  public void setUpdateInterval(int interval)
  {
    this.updateInterval = interval;
  }

  public void setUpdateMedia(String mediaType)
  {
    this.updateMedia = mediaType;
  }
}
