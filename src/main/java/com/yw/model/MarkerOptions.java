/*
 * Carries a device's last position from the code that parses a location answer to the code that
 * shows it, as mutable fields with no checks. The address starts null and is filled later by a
 * separate lookup. addressRequested records that such a lookup was started, so callers can skip
 * starting a second one while the address is still null.
 */
package com.yw.model;

/**
 * A device's last reported position, named after the JSON keys of the location answers
 * (DeviceID, DeviceName, DeviceUtcDate, Latitude, Longitude, OLat, OLng, Course, Speed,
 * CarNowStatus, Status, CarStopTime) plus the address looked up for it.
 */
public class MarkerOptions {

    private int deviceId;
    private String deviceName;
    private String deviceUtcDate;
    private double latitude;
    private double longitude;
    /**
     * oLat and oLng are separate doubles from latitude and longitude, and nothing here ties the
     * two pairs together, so each pair must be set on its own.
     */
    private double oLat;
    private double oLng;
    private String course;
    private String speed;
    private String carNowStatus;
    private String status;
    private String carStopTime;
    /**
     * Null until setAddress is called. addressRequested true with address still null is a possible
     * state, so callers must check both.
     */
    private String address;
    private boolean addressRequested;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The device name is read and written through getName/setName, not getDeviceName, so code
     * filling the DeviceName key must use these.
     */
    public String getName() {
        return deviceName;
    }

    public void setName(String deviceName) {
        this.deviceName = deviceName;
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

    public double getOLat() {
        return oLat;
    }

    public void setOLat(double oLat) {
        this.oLat = oLat;
    }

    public double getOLng() {
        return oLng;
    }

    public void setOLng(double oLng) {
        this.oLng = oLng;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCarStopTime() {
        return carStopTime;
    }

    public void setCarStopTime(String carStopTime) {
        this.carStopTime = carStopTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** Whether the address of this position has already been asked for. */
    public boolean isAddressRequested() {
        return addressRequested;
    }

    public void setAddressRequested(boolean addressRequested) {
        this.addressRequested = addressRequested;
    }
}
