/*
 * Holds one hotspot's network, location, address and provider fields as a plain bean that Android
 * can pass between components in a Parcel. The only public constructor takes no arguments, so
 * fields are filled one by one through the setters. writeToParcel and the Parcel constructor copy
 * every field in the same fixed order, and CREATOR is the entry point Android uses to rebuild a
 * record.
 */
package com.fendaTro.OpenMobile.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

public class HotspotRecord implements Parcelable {
    private String ssid;
    private double latitude;
    private double longitude;
    /**
     * Stays -1 until setmDistance runs, and a record that was never given a distance carries -1
     * through parcelling.
     */
    private double distance = -1;
    private String siteAddress;
    private String siteName;
    private String city;
    private String state;
    private String country;
    private String region;
    private String providerName;
    private String siteType;
    private String popId;
    private String uid;
    private String mediaAccessType;
    private int imageResource;
    private int imagePreviewResource;

    private String mapSearchName;

    /**
     * Fields stay null, 0.0 or 0, except distance at -1, until the setters fill them.
     */
    public HotspotRecord() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: ssid, three doubles, then
     * strings, with the two ints before mapSearchName. Adding or moving a field means changing
     * both methods together; otherwise every later field is read from the wrong position.
     */
    HotspotRecord(Parcel in) {
        ssid = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        siteAddress = in.readString();
        siteName = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        region = in.readString();
        providerName = in.readString();
        siteType = in.readString();
        popId = in.readString();
        uid = in.readString();
        mediaAccessType = in.readString();
        imageResource = in.readInt();
        imagePreviewResource = in.readInt();
        mapSearchName = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * The accessors use the m-prefixed names, and each reads or writes its field directly with no
     * checks.
     */
    public String getmCity() {
        return city;
    }

    public String getmCountry() {
        return country;
    }

    public double getmDistance() {
        return distance;
    }

    public int getmImageResource() {
        return imageResource;
    }

    public double getmLatitude() {
        return latitude;
    }

    public double getmLongitude() {
        return longitude;
    }

    public String getmMapSearchName() {
        return mapSearchName;
    }

    public String getmMediaAccessType() {
        return mediaAccessType;
    }

    public String getmPopID() {
        return popId;
    }

    public String getmProviderName() {
        return providerName;
    }

    public String getmRegion() {
        return region;
    }

    public String getmSiteAddress() {
        return siteAddress;
    }

    public String getmSiteName() {
        return siteName;
    }

    public String getmSiteType() {
        return siteType;
    }

    public String getmSsid() {
        return ssid;
    }

    public String getmState() {
        return state;
    }

    public String getmUID() {
        return uid;
    }

    public void setmCity(String city) {
        this.city = city;
    }

    public void setmCountry(String country) {
        this.country = country;
    }

    public void setmDistance(double distance) {
        this.distance = distance;
    }

    public void setmImagePreviewResource(int imagePreviewResource) {
        this.imagePreviewResource = imagePreviewResource;
    }

    public void setmImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public void setmLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setmLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setmMapSearchName(String mapSearchName) {
        this.mapSearchName = mapSearchName;
    }

    public void setmMediaAccessType(String mediaAccessType) {
        this.mediaAccessType = mediaAccessType;
    }

    public void setmPopID(String popID) {
        this.popId = popID;
    }

    public void setmProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setmRegion(String region) {
        this.region = region;
    }

    public void setmSiteAddress(String siteAddress) {
        this.siteAddress = siteAddress;
    }

    public void setmSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setmSiteType(String siteType) {
        this.siteType = siteType;
    }

    public void setmSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setmState(String state) {
        this.state = state;
    }

    public void setmUID(String uID) {
        this.uid = uID;
    }

    @Override
    public String toString() {
        // The labels use the m-prefixed accessor names, not the field names.
        return "HotspotRecord [mSsid=" + ssid + ", mLatitude=" + latitude
                + ", mLongitude=" + longitude + ", mDistance=" + distance
                + ", mSiteAddress=" + siteAddress + ", mSiteName=" + siteName
                + ", mCity=" + city + ", mState=" + state + ", mCountry="
                + country + ", mRegion=" + region + ", mProviderName="
                + providerName + ", mSiteType=" + siteType + ", mPopID="
                + popId + ", mUID=" + uid + ", mMediaAccessType="
                + mediaAccessType + ", mImageResource=" + imageResource
                + ", mImagePreviewResource=" + imagePreviewResource
                + ", mMapSearchName=" + mapSearchName + "]";
    }

    /**
     * Android finds this static field by name when unparcelling; HotspotRecordCreator is in the
     * same package, so it can call the package-private Parcel constructor.
     */
    public static final Parcelable.Creator<HotspotRecord> CREATOR = new HotspotRecordCreator();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the Parcel constructor reads back. A Parcel stores no
        // field names, so values are matched by position only. Null strings are written as they
        // are and come back as null.
        dest.writeString(ssid);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
        dest.writeString(siteAddress);
        dest.writeString(siteName);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(region);
        dest.writeString(providerName);
        dest.writeString(siteType);
        dest.writeString(popId);
        dest.writeString(uid);
        dest.writeString(mediaAccessType);
        dest.writeInt(imageResource);
        dest.writeInt(imagePreviewResource);
        dest.writeString(mapSearchName);
    }
}
