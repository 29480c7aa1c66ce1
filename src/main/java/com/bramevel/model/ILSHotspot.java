package com.bramevel.model;

/**
 * Getter-only view of one hotspot record, so nothing can be changed through this interface.
 * Coordinates are doubles in decimal degrees, and distance is in meters. Per the examples, the map
 * search name joins the site name and address: "Example Cafe" + "Main Street 3" gives "Example
 * Cafe Main Street 3".
 */
public interface ILSHotspot {

    /**
     * @return The Access Point Provider Name.
     */
    String getProviderName();
    
    /**
     * @return The Access Point Media Type e.g. WiFi.
     */
    String getMediaAccessType();
    
    /**
     * @return The Access Point Name suitable to use in Search scenarios. 
     * Example: Example Cafe Main Street 3
     */
    String getMapSearchName();

    
    /**
     * @return The Access Point Location Latitude.
     * Example: 50.126789
     */
    double getLatitude();

    /**
     * @return The Access Point Location Longitude.
     * Example: 30.123456
     */
    double getLongitude();

    /**
     * @return The Access Point Name.
     * Example: Example Cafe 
     */
    String getSiteName();

    /**
     * @return The Access Point Detailed Address .
     * Example: Main Street 3
     */
    String getSiteAddress();

    /**
     * Available Raptor Only
     * @return The Access Point Site Description: Additional Information about this Access Point: e.g. Restaurant
     */
    String getSiteDescription();

    /**
     * @return The Access Point Site Type e.g.: Hotel 
     */
    String getSiteType();
    
    /**
     * @return The Access Point Service Set Identification - The Name of the Wireless Network.
     * Example: Example Free WiFi
     */
    String getSsid();
    
    /**
     * @return The Access Point Unique ID (Primary Key from Raptor backend)
     */
    String getUid();
    
    /**
     * @return The Access Point PopID
     */
    String getPopId();
    
    /**
     * @return The Access Point City
     */
    String getCity();

    /**
     * @return The Access Point State
     */
    String getState();
    
    /**
     * @return The Access Point Country
     */
    String getCountry();
    
    /**
     * @return The Access Point Region
     */
    String getRegion();
    
    /**
     * @return The Access Point Customer Id
     */
    String getCustomerId();

    /**
     * Available at run time.
     * @return The distance from the current location a Record in the XML (in meters).
     */
    double getDistance();

    /**
     * Available at run time.
     * @return The indicator if the XML record is offline or online.
     */
    String getofflineEntryKey();

    /**
     * Available at run time.
     * @return The Access Point Name Mac Address.
     */
    String getMacAddress();

    /**
     * Available at run time
     * @return The Access Point Zom GID
     */
    int getZomGid();
}
