/*
 * Describes one WiFi hotspot, filled either by Gson from a search response through the
 * SerializedName keys or copied field by field from a stored LSHotspotEntity. Identity rests on
 * ssid, site name and site address alone: toString joins them, equals compares those strings, and
 * hashCode hashes the same characters and caches the result, so equal hotspots share a hash code.
 */
package com.bramevel;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.bramevel.db.entity.LSHotspotEntity;

/**
 * Class contains the details of a WiFi hotspot.
 */

@SuppressWarnings("unused")
public class LSHotspot {

    @SerializedName("MapSearchName")
    private String mapSearchName;
    @SerializedName("City")
    private String city;
    @SerializedName("SiteName")
    private String siteName;
    @SerializedName("SiteDescription")
    private String siteDescription;
    @SerializedName("State")
    private String state;
    @SerializedName("Country")
    private String country;
    @SerializedName("Latitude")
    private double latitude;
    @SerializedName("Longitude")
    private double longitude;
    @SerializedName("Distance")
    private double distance;
    @SerializedName("Region")
    private String region;
    @SerializedName("MACAddress")
    private String macAddress;
    @SerializedName("SiteAddress")
    private String siteAddress;
    @SerializedName("SiteType")
    private String siteType;
    @SerializedName("ProviderName")
    private String providerName;
    @SerializedName("PopID")
    private String popId;
    @SerializedName("SSID")
    private String ssid;
    @SerializedName("MediaAccessType")
    private String mediaAccessType;
    @SerializedName("UID")
    private String uid;
    @SerializedName("CustomerID")
    private String customerId;
    /**
     * Read from the lower-case JSON key zomgid, unlike the capitalised keys of the other fields.
     */
    @SerializedName("zomgid")
    private int zomGid;

    /**
     * Cached hash, where 0 means not yet computed; it has no SerializedName, so toJsonString
     * writes it under its own field name.
     */
    private int mHashValue = 0;

    /**
     * Copies every stored field from the entity; the hash cache starts at 0 and is filled on first
     * use.
     */
    public LSHotspot(LSHotspotEntity ls){

        this.city = ls.getCity();
        this.country = ls.getCountry();
        this.customerId = ls.getCustomerId();
        this.distance = ls.getDistance();
        this.latitude= ls.getLatitude();
        this.longitude = ls.getLongitude();
        this.macAddress  = ls.getMacAddress();
        this.mapSearchName  = ls.getMapSearchName();
        this.mediaAccessType = ls.getMediaAccessType();
        this.popId     = ls.getPopId();
        this.providerName = ls.getProviderName();
        this.region = ls.getRegion();
        this.ssid = ls.getSsid();
        this.siteAddress = ls.getSiteAddress();
        this.siteDescription = ls.getSiteDescription();
        this.siteName = ls.getSiteName();
        this.siteType = ls.getSiteType();
        this.state = ls.getState();
        this.uid = ls.getUid();
        this.zomGid =ls.getZomGid();

    }
    /**
     * No-argument constructor that Gson uses when it builds the object from JSON.
     */
    public LSHotspot() {

    }


    // Compares only ssid, site name and site address.
    @Override
    public boolean equals(Object o) {
        // Any object that is not a hotspot, null included, gives false; a null field reads as the
        // text null on both sides, so two hotspots missing the same fields still match.
        return (o instanceof  LSHotspot) && this.toString().equals(o.toString());
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCustomerId() {
        return customerId;
    }

    public double getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getMapSearchName() {
        return mapSearchName;
    }

    public String getMediaAccessType() {
        return mediaAccessType;
    }

    public String getPopId() {
        return popId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getRegion() {
        return region;
    }

    public String getSiteAddress() {
        return siteAddress;
    }

    public String getSiteDescription() {
        return siteDescription;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSiteType() {
        return siteType;
    }

    public String getSsid() {
        return ssid;
    }

    public String getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    public int getZomGid() {
        return zomGid;
    }

    @Override
    public int hashCode() {
        // A hash that works out to 0 is recomputed on each call, which yields the same value
        // again.
        if(mHashValue == 0) {
            char val[] = (ssid + siteName + siteAddress).toCharArray();

            if (val.length > 0) {
                for (char cVal : val) {
                    // Same formula as String.hashCode over the joined text, e.g. for "ab": 0, then
                    // 97, then 31*97+98 = 3105; int overflow simply wraps.
                    mHashValue = 31 * mHashValue + cVal;
                }
            }
        }
        return mHashValue;
    }

    public String toJsonString() {
        // A new Gson per call; null string fields are left out of the output, while numbers,
        // including a 0 distance, are written.
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        // StringBuilder.append turns a null field into the text null, so ssid "Cafe", no site name
        // and address "Main" give "CafenullMain".
        StringBuilder hotspotPropBuilder = new StringBuilder()
                .append(ssid)
                .append(siteName)
                .append(siteAddress);

        return hotspotPropBuilder.toString();
    }
}
