/*
 * A plain data holder for one offline area, read through the ILSOfflineLocationEntity getters and
 * filled through the setters. Each setter stores its argument unchanged and checks nothing, so
 * every field keeps its Java default (null for strings, zero for doubles) until it is set.
 */
package com.bramevel.db.entity;

import com.bramevel.model.ILSOfflineLocationEntity;

/**
 * Room entity for a saved offline area: its key, name, centre, radius, size and span. Deleting it
 * cascades to the hotspots stored for it.
 */
public class LSOfflineLocationEntity implements ILSOfflineLocationEntity {
    /**
     * key is null until setKey is called, and nothing here checks it for null or uniqueness.
     */
    private String key;
    private String name;
    private double centerLat;
    private double centerLong;
    /**
     * Radius, size and the two spans are stored as given: no unit or range is enforced here, so
     * zero or negative values pass through.
     */
    private double radius;
    private double size;
    private double spanLat;
    private double spanLong;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(double centerLat) {
        this.centerLat = centerLat;
    }

    @Override
    public double getCenterLong() {
        return centerLong;
    }

    public void setCenterLong(double centerLong) {
        this.centerLong = centerLong;
    }

    @Override
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    @Override
    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    @Override
    public double getSpanLat() {
        return spanLat;
    }

    public void setSpanLat(double spanLat) {
        this.spanLat = spanLat;
    }

    @Override
    public double getSpanLong() {
        return spanLong;
    }

    public void setSpanLong(double spanLong) {
        this.spanLong = spanLong;
    }
}
