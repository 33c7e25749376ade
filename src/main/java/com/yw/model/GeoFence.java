/*
 * Holds one fence record as a serializable bean whose accessors store and return values unchanged;
 * nothing here checks the type, the alarm flags or the radius against the documented codes, so any
 * string or number is kept as given.
 */
package com.yw.model;

import java.io.Serializable;

/**
 * A circular geofence around a point, with its entry and exit alarms ("1" = on). The type tells
 * home ("1"), company ("2") and other ("0") apart.
 */
public class GeoFence implements Serializable {

    /**
     * Fixed so that serialized fences stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private int geofenceId;
    private String fenceName;
    private String geoFenceType;
    private double latitude;
    private double longitude;
    /**
     * Any int is accepted, including zero or a negative number, and this class fixes no unit for
     * it.
     */
    private int radius;
    private String entry;
    private String exit;
    /**
     * Only settable here, since no getter exposes it.
     */
    private String createdTime;

    /**
     * Named with ID in capitals, so the bean property is geofenceID rather than the field name.
     */
    public int getGeofenceID() {
        return geofenceId;
    }

    public void setGeofenceID(int geofenceId) {
        this.geofenceId = geofenceId;
    }

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public String getGeoFenceType() {
        return geoFenceType;
    }

    public void setGeoFenceType(String geoFenceType) {
        this.geoFenceType = geoFenceType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getExit() {
        return exit;
    }

    public void setExit(String exit) {
        this.exit = exit;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }
}
