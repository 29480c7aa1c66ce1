/*
 * Mutable holder for one hotspot's site and location details, stored as a row of the LSHotspot
 * table (AppDatabase_Impl names this class when validating that table) and exposed through
 * ILSHotspot so it can be read like any other hotspot. Two constructors copy every value from
 * another hotspot: one from any ILSHotspot, offline key included, and one from an LSHotspot, with
 * the offline key passed in separately. The no-argument constructor leaves strings null and
 * numbers zero for the setters to fill. The offline key ties the row to an LSOfflineLocation, so
 * deleting that location deletes this hotspot.
 */
package com.bramevel.db.entity;

import com.bramevel.LSHotspot;
import com.bramevel.model.ILSHotspot;

public class LSHotspotEntity implements ILSHotspot {
    private String city;
    private String country;
    private String customerId;
    /**
     * Stored in a NOT NULL REAL column like latitude and longitude; as primitives they default to
     * 0.0 rather than null.
     */
    private double distance;
    private double latitude;
    private double longitude;
    private String macAddress;
    private String mapSearchName;
    private String mediaAccessType;
    /**
     * Holds the key of an LSOfflineLocation row; the table's foreign key deletes this hotspot when
     * that location is deleted, and a null value is not checked, leaving the hotspot unlinked.
     */
    private String offlineEntryKey;
    private String popId;
    private String providerName;
    private String region;
    private String siteAddress;
    private String siteDescription;
    private String siteName;
    private String siteType;
    private String ssid;
    private String state;
    /**
     * Sole primary-key column of the LSHotspot table and declared NOT NULL there, so a hotspot
     * needs a uid before it is stored.
     */
    private String uid;
    /**
     * Kept in a NOT NULL INTEGER column; 0 when never set.
     */
    private int zomGid;

    /**
     * Leaves every String null and every number 0; callers fill it through the setters.
     */
    public LSHotspotEntity() {
    }

    /**
     * Copies each value from the source, so a null ilsHotspot throws NullPointerException; the
     * offline key is read through the interface's getofflineEntryKey.
     */
    public LSHotspotEntity(ILSHotspot ilsHotspot) {
        this.city = ilsHotspot.getCity();
        this.country = ilsHotspot.getCountry();
        this.customerId = ilsHotspot.getCustomerId();
        this.distance = ilsHotspot.getDistance();
        this.latitude = ilsHotspot.getLatitude();
        this.longitude = ilsHotspot.getLongitude();
        this.macAddress = ilsHotspot.getMacAddress();
        this.mapSearchName = ilsHotspot.getMapSearchName();
        this.mediaAccessType = ilsHotspot.getMediaAccessType();
        this.popId = ilsHotspot.getPopId();
        this.providerName = ilsHotspot.getProviderName();
        this.region = ilsHotspot.getRegion();
        this.ssid = ilsHotspot.getSsid();
        this.siteAddress = ilsHotspot.getSiteAddress();
        this.siteDescription = ilsHotspot.getSiteDescription();
        this.siteName = ilsHotspot.getSiteName();
        this.siteType = ilsHotspot.getSiteType();
        this.state = ilsHotspot.getState();
        this.uid = ilsHotspot.getUid();
        this.zomGid = ilsHotspot.getZomGid();
        this.offlineEntryKey = ilsHotspot.getofflineEntryKey();
    }

    /**
     * Takes the offline key from the argument instead of from lsHotspot, so the caller chooses
     * which LSOfflineLocation row the copy belongs to; every other value matches lsHotspot.
     */
    public LSHotspotEntity(LSHotspot lsHotspot, String offlineEntryKey) {
        this.city = lsHotspot.getCity();
        this.country = lsHotspot.getCountry();
        this.customerId = lsHotspot.getCustomerId();
        this.distance = lsHotspot.getDistance();
        this.latitude = lsHotspot.getLatitude();
        this.longitude = lsHotspot.getLongitude();
        this.macAddress = lsHotspot.getMacAddress();
        this.mapSearchName = lsHotspot.getMapSearchName();
        this.mediaAccessType = lsHotspot.getMediaAccessType();
        this.popId = lsHotspot.getPopId();
        this.providerName = lsHotspot.getProviderName();
        this.region = lsHotspot.getRegion();
        this.ssid = lsHotspot.getSsid();
        this.siteAddress = lsHotspot.getSiteAddress();
        this.siteDescription = lsHotspot.getSiteDescription();
        this.siteName = lsHotspot.getSiteName();
        this.siteType = lsHotspot.getSiteType();
        this.state = lsHotspot.getState();
        this.uid = lsHotspot.getUid();
        this.zomGid = lsHotspot.getZomGid();
        this.offlineEntryKey = offlineEntryKey;
    }

    @Override
    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String getMapSearchName() {
        return this.mapSearchName;
    }

    public void setMapSearchName(String mapSearchName) {
        this.mapSearchName = mapSearchName;
    }

    @Override
    public String getMediaAccessType() {
        return this.mediaAccessType;
    }

    public void setMediaAccessType(String mediaAccessType) {
        this.mediaAccessType = mediaAccessType;
    }

    /**
     * Returns the same field as getofflineEntryKey; only the lowercase-o form overrides
     * ILSHotspot, and setOfflineEntryKey changes what both return.
     */
    public String getOfflineEntryKey() {
        return offlineEntryKey;
    }

    /**
     * Interface form of the offline key accessor; the copy constructor from ILSHotspot reads the
     * key through this name.
     */
    @Override
    public String getofflineEntryKey() {
        return offlineEntryKey;
    }

    public void setOfflineEntryKey(String offlineEntryKey) {
        this.offlineEntryKey = offlineEntryKey;
    }

    @Override
    public String getPopId() {
        return this.popId;
    }

    public void setPopId(String popId) {
        this.popId = popId;
    }

    @Override
    public String getProviderName() {
        return this.providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    @Override
    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public String getSiteAddress() {
        return this.siteAddress;
    }

    public void setSiteAddress(String siteAddress) {
        this.siteAddress = siteAddress;
    }

    @Override
    public String getSiteDescription() {
        return this.siteDescription;
    }

    public void setSiteDescription(String siteDescription) {
        this.siteDescription = siteDescription;
    }

    @Override
    public String getSiteName() {
        return this.siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    @Override
    public String getSiteType() {
        return this.siteType;
    }

    public void setSiteType(String siteType) {
        this.siteType = siteType;
    }

    @Override
    public String getSsid() {
        return this.ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public int getZomGid() {
        return this.zomGid;
    }

    public void setZomGid(int zomGid) {
        this.zomGid = zomGid;
    }
}
