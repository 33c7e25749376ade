/*
 * Holds one track point as plain fields: setters are filled from the history answer, and getters
 * are read by the code that draws or lists the track; the class does no parsing or checking of its
 * own.
 */
package com.yw.model;

/**
 * One point of a device's history track, as the history answer lists it.
 */
public class LocationInfo {

    private int locationId;
    private String deviceUtcDate;
    /**
     * Latitude and longitude are 0.0 until set, so a point that was never filled reads as a real
     * coordinate rather than as missing.
     */
    private double latitude;
    private double longitude;
    /**
     * Speed and course are kept as the text the server sent. Any arithmetic on them needs a parse
     * by the caller, which must allow for null or non-numeric values.
     */
    private String speed;
    private String course;
    private String carNowStatus;
    private String stopTimeMinute;
    private String dataType;
    /** Metres travelled from the first point of the track. */
    private double distance;

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getDeviceUtcDate() {
        return deviceUtcDate;
    }

    public void setDeviceUtcDate(String deviceUtcDate) {
        this.deviceUtcDate = deviceUtcDate;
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

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public void setStopTimeMinute(String stopTimeMinute) {
        this.stopTimeMinute = stopTimeMinute;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
