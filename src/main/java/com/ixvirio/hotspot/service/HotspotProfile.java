package com.ixvirio.hotspot.service;

/**
 * Network profile data. The op field holds one of the PROFILE_* operations.
 */
public class HotspotProfile {

    String     ssid;
    String     bssid;
    String     wepkey;
    String     psk;
    boolean    secure;
    int        priority;
    int        cpid;
    boolean    wildcard;
    boolean    hidden;

    int        op;
    final static int PROFILE_ADD = 1;
    final static int PROFILE_DELETE = 2;
    final static int PROFILE_DELETEALL = 3;
    
    boolean    ssidBlacklisted;
    boolean    bssidBlacklisted;
    
    public HotspotProfile() {
    }

    /**
     * bssid, secure, hidden and both blacklist flags keep their defaults (null or false) and must
     * be set separately.
     */
    public HotspotProfile(
            String ssid,
            String wepkey,
            String psk,
            int    priority,
            int    cpid,
            boolean wildcard)
    {
        this.ssid     = ssid;
        this.wepkey   = wepkey;
        this.psk      = psk;
        this.priority = priority;
        this.cpid     = cpid;
        this.wildcard = wildcard;
    }
    /**
     * @return the bssid
     */
    public String getBssid() {
        return bssid;
    }
    /**
     * @return the cpid
     */
    public int getCpid() {
        return cpid;
    }
    /**
     * @return the op
     */
    public int getOp() {
        return op;
    }
    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }
    /**
     * @return the psk
     */
    public String getPsk() {
        return psk;
    }
    /**
     * @return the ssid
     */
    public String getSsid() {
        return ssid;
    }
    /**
     * @return the wepkey
     */
    public String getWepkey() {
        return wepkey;
    }
    /**
     * @return the hidden
     */
    public boolean isHidden() {
        return hidden;
    }
    /**
     * @return the secure
     */
    public boolean isSecure() {
        return secure;
    }
    /**
     * @return the wildcard
     */
    public boolean isWildcard() {
        return wildcard;
    }
    /**
     * @param bssid the bssid to set
     */
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }
    /**
     * @param cpid the cpid to set
     */
    public void setCpid(int cpid) {
        this.cpid = cpid;
    }
    /**
     * @param hidden the hidden to set
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    /**
     * @param op the op to set
     */
    public void setOp(int op) {
        this.op = op;
    }
    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
    /**
     * @param psk the psk to set
     */
    public void setPsk(String psk) {
        this.psk = psk;
    }
    /**
     * @param secure the secure to set
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }
    /**
     * @param ssid the ssid to set
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
    /**
     * @param wepkey the wepkey to set
     */
    public void setWepkey(String wepkey) {
        this.wepkey = wepkey;
    }
    /**
     * @param wildcard the wildcard to set
     */
    public void setWildcard(boolean wildcard) {
        this.wildcard = wildcard;
    }
    /**
     * @param ssidBlacklisted the ssidBlacklisted to set
     */
    public void setSsidBlacklisted(boolean ssidBlacklisted) {
        this.ssidBlacklisted = ssidBlacklisted;
    }
    /**
     * @param bssidBlacklisted the bssidBlacklisted to set
     */
    public void setBssidBlacklisted(boolean bssidBlacklisted) {
        this.bssidBlacklisted = bssidBlacklisted;
    }
    public boolean isSsidBlacklisted() {
        return ssidBlacklisted;
    }
    public boolean isBssidBlacklisted() {
        return bssidBlacklisted;
    }
}
