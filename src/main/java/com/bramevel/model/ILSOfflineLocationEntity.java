package com.bramevel.model;

/**
 * Getter-only description of an offline box area. It is given by a center point and
 * latitude/longitude spans, with the radius in meters.
 */
public interface ILSOfflineLocationEntity {
    
    
    /**
     * 
     * @return  The Box Entity Key
     */
    String getKey();
    
    /**
     * @return The Box Entity Name
     */
    String getName();
    
    /**
     * @return The Box Entity Radius (in meters)
     */
    double getRadius();
    
    /**
     * @return The Entity Latitude Value Span 
     */
    double getSpanLat();
    
    /**
     * @return The Entity Longitude Value Span 
     */
    double getSpanLong();

    /**
     * 
     * @return The Box Entity Center Location Latitude.
     */
    double getCenterLat();
    
    /**
     * 
     * @return The Box Entity Center Location Longitude.
     */
    double getCenterLong();
    
    /**
     * 
     * @return The Box Entity Unpacked Size.
     */
    double getSize();

}
