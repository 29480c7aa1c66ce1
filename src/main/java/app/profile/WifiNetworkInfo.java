/*
 * Mutable record of one network connection attempt: identity (SSID, BSSID, dirId, timestamp),
 * status codes, location, mode flags and a system time. The three constructors leave different
 * defaults, so the constructor used decides whether unset strings are empty or null and whether
 * credStatus is -1 or 0. Getters and setters read and write the fields directly, and toString
 * joins SSID, BSSID and timestamp. No serialVersionUID is declared, so the serialization id is
 * computed from the class shape, and adding or renaming members makes records written earlier
 * unreadable.
 */
package app.profile;

import java.io.Serializable;

/**
 * Class encapsulate persistable connection record metadata.
 */
public class WifiNetworkInfo implements Serializable {

    /**
     * Fields are plain values so the record can be written out through Serializable with no custom
     * hooks.
     */
    private String ssid;
    /**
     * Kept as text in whatever form the caller supplies; nothing in this class parses it.
     */
    private String timeStamp;
    private String dirId;
    private String bssid;
    /**
     * These codes are stored and returned without checks, and their meaning is set by the callers.
     */
    private int connectionStatus;
    private int connectionStatusCode;
    private int rtnStatus;
    /**
     * Both coordinates start at 0.0, and no field marks a position as unset.
     */
    private double latitude;
    private double longitude;
    private int connectMode;
    private int requreAuth;
    /**
     * Set to false by the no-argument constructor and by Java default otherwise; only setExclusive
     * changes it.
     */
    private boolean exclusive;
    private int credStatus;
    /**
     * Only the full constructor sets this, so it stays 0 after the other two constructors until
     * setSysTime is called.
     */
    private long sysTime;


    /**
     * Gives every string an empty value and credStatus -1; sysTime stays 0 until set.
     */
    public WifiNetworkInfo() {
        ssid = "";
        timeStamp = "";
        dirId = "";
        bssid = "";
        // These assignments repeat the Java defaults; only the strings and credStatus really
        // differ from a field's default value.
        connectionStatus = 0;
        connectionStatusCode = 0;
        rtnStatus = 0;
        latitude = 0.00;
        longitude = 0.00;
        connectMode = 0;
        requreAuth = 0;
        exclusive = false;
        // -1 is the starting credStatus for a record built this way, unlike the 0 the other int
        // fields get.
        credStatus = -1;    //Default: -1
    }

    /**
     * Only the three identifying fields are set; the other strings stay null and credStatus stays
     * 0, not -1 as in the no-argument constructor.
     */
    public WifiNetworkInfo(String ssid, String timeStamp, String dirId) {
        this.ssid = ssid;
        this.timeStamp = timeStamp;
        this.dirId = dirId;
    }

    /**
     * Arguments are stored as given, with no null or range checks; exclusive is not among them and
     * stays false.
     */
    public WifiNetworkInfo(String ssid, String timeStamp, String dirId, String bssid,
                            int connectionStatus, int connectionStatusCode, double latitude,
                            double longitude, int connectMode, int requreAuth, int rtnStatus,
                            int credStatus, long sysTime) {
        // In the parameter list rtnStatus comes after requreAuth, unlike in the field order, so
        // callers passing arguments by position must follow the parameter order.
        this.ssid = ssid;
        this.timeStamp = timeStamp;
        this.dirId = dirId;
        this.bssid = bssid;
        this.connectionStatus = connectionStatus;
        this.connectionStatusCode = connectionStatusCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.connectMode = connectMode;
        this.requreAuth = requreAuth;
        this.rtnStatus = rtnStatus;
        this.credStatus = credStatus;
        this.sysTime = sysTime;
    }

    public String getBssid() {
        return bssid;
    }

    /**
     * The underscore name differs from the field name, so callers matching by name must use this
     * spelling.
     */
    public int getConnect_mode() {
        return connectMode;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }

    public int getCredStatus() {
        return credStatus;
    }

    public String getDirId() {
        return dirId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRequreAuth() {
        return requreAuth;
    }

    public int getRtnStatus() {
        return rtnStatus;
    }

    public String getSsid() {
        return ssid;
    }

    public long getSysTime() {
        return sysTime;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * Keeps the underscore spelling of its getter, so the two match by name.
     */
    public void setConnect_mode(int connectMode) {
        this.connectMode = connectMode;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setConnectionStatusCode(int connectionStatusCode) {
        this.connectionStatusCode = connectionStatusCode;
    }

    /**
     * Any value is accepted, including -1, the starting value the no-argument constructor gives.
     */
    public void setCredStatus(int credStatus) {
        this.credStatus = credStatus;
    }

    public void setDirId(String dirId) {
        this.dirId = dirId;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public void setRequreAuth(int requreAuth) {
        this.requreAuth = requreAuth;
    }

    public void setRtnStatus(int rtnStatus) {
        this.rtnStatus = rtnStatus;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSysTime(long sysTime) {
        this.sysTime = sysTime;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {

        // Fields joined by '-', e.g. "Home-aa:bb-t1"; a null field prints as "null".
        return String.format("%s-%s-%s", ssid, bssid, timeStamp);
    }
}
