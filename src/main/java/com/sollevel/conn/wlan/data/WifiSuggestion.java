/*
 * Holds one Wi-Fi suggestion as a plain record: SSID, security type, timestamps, priority and
 * several flags, each read back through a getter. The DAO in the same package reads the fields to
 * write table rows, and builds these objects from rows.
 */
package com.sollevel.conn.wlan.data;

public class WifiSuggestion {

  String ssid;

  String securityType;

  long createdAt;

  boolean metered;

  int priority;

  boolean appInteractionRequired;

  boolean userInteractionRequired;

  boolean hidden;

  long lastConnectedAt;

  /**
   * Not a constructor parameter, so it always starts false; code in the same package, such as the
   * DAO after reading a row, assigns it directly.
   */
  boolean removed;

  /**
   * Parameter order differs from field order: priority comes before metered, so positional callers
   * must pass the int fourth and the metered flag fifth.
   */
  public WifiSuggestion(String SSID, String securityType, long createdAt, int priority,
                        boolean metered, boolean appInteractionRequired, boolean userInteractionRequired,
                        boolean hidden, long lastConnectedAt) {

    this.ssid = SSID;
    this.securityType = securityType;
    this.createdAt = createdAt;
    this.metered = metered;
    this.priority = priority;
    this.appInteractionRequired = appInteractionRequired;
    this.userInteractionRequired = userInteractionRequired;
    this.hidden = hidden;
    this.lastConnectedAt = lastConnectedAt;
    this.removed = false;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public long getLastConnectedAt() {
    return lastConnectedAt;
  }

  public int getPriority() {
    return priority;
  }

  public String getSSID() {
    return ssid;
  }

  public String getSecurityType() {
    return securityType;
  }

  public boolean isAppInteractionRequired() {
    return appInteractionRequired;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isMetered() {
    return metered;
  }

  public boolean isRemoved() {
    return removed;
  }

  public boolean isUserInteractionRequired() {
    return userInteractionRequired;
  }
}
