package com.sollevel.osplugin.location.geofence;

/**
 * A WiFi point of interest.
 */
public class WifiPoiItem {

    // Connection attempts to this POI.
    private int attempts;
    private String ssid;
    private boolean secure;
    private int weight;

    /**
     * Constructs a WiFi POI item.
     */
    public WifiPoiItem() {
        attempts = 0;
        weight = 0;
    }

    /**
     * Constructs a WiFi POI item.
     */
    public WifiPoiItem(String ssid, boolean secure, int weight) {
        this.ssid = ssid;
        this.secure = secure;
        this.weight = weight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Equality compares only SSID hash codes, so two different SSIDs with the same hash count
        // as equal. Passing a null or a non-WifiPoiItem argument throws.
        return this.hashCode() == ((WifiPoiItem) o).hashCode();
    }

    /**
     * @return the SSID
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * @return the weight
     */
    public int getWeight() {
        return weight;
    }

    @Override
    public int hashCode() {
        // A null SSID throws here, which includes items made with the no-argument constructor.
        return ssid.hashCode();
    }

    /**
     * Increment the number attempts to this POI.
     */
    public void incrementAttempts() {
        attempts++;
    }

    /**
     * Increment the weight.
     * @param weight increments the weight.
     */
    public void incrementWeight(int weight) {
        // Weights are added with no upper bound, so int overflow wraps around.
        this.weight += weight;
    }

    /**
     * @return is secure
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Sets the secure state.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Sets the WIFI item SSID.
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        return String.format("%s, %s, %s", ssid, secure, weight);
    }
}
