/*
 * An event carrying a searched location name, its latitude and longitude as unparsed strings, and
 * whether the search is online; all four are final and set once in the constructor.
 */
package com.fendaTro.OpenMobile.hotspot;

public class OMHotspotSearchTriggeredEvent extends OMHotspotEvent {
    private final String searchedLocation;
    private final String longitude;
    private final String latitude;
    private final boolean online;


    /**
     * Latitude comes before longitude in the arguments, although the fields are declared in the
     * opposite order; callers must pass them in argument order.
     */
    public OMHotspotSearchTriggeredEvent(String searchedLocation, String latitude, String longitude, boolean onlineHotspotSearch) {
        this.searchedLocation = searchedLocation;
        this.longitude = longitude;
        this.latitude = latitude;
        this.online = onlineHotspotSearch;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getSearchedLocation() {
        return searchedLocation;
    }

    public boolean isOnline() {
        return online;
    }
}
