package com.yw.model;

/**
 * One point of a device's history track, as the history answer lists it.
 */
public class LocationInfo {

    private int locationId;
    private String deviceUtcDate;
    private double latitude;
    private double longitude;
    private String speed;
    private String course;
    private String carNowStatus;
    private String stopTimeMinute;
    private String dataType;
    /** Metres travelled from the first point of the track. */
    private double distance;

    public void setType(int locationId) {
        this.locationId = locationId;
    }

    public String getTitle() {
        return deviceUtcDate;
    }

    public void setTitle(String deviceUtcDate) {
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

    public String getStreet() {
        return speed;
    }

    public void setStreet(String speed) {
        this.speed = speed;
    }

    public String getCity() {
        return course;
    }

    public void setCity(String course) {
        this.course = course;
    }

    public String getProvince() {
        return carNowStatus;
    }

    public void setProvince(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public void setPostcode(String stopTimeMinute) {
        this.stopTimeMinute = stopTimeMinute;
    }

    public String getRemark() {
        return dataType;
    }

    public void setRemark(String dataType) {
        this.dataType = dataType;
    }

    public double getAltitude() {
        return distance;
    }

    public void setAltitude(double distance) {
        this.distance = distance;
    }
}
