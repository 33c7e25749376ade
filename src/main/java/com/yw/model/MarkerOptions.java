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
    private double oLat;
    private double oLng;
    private String course;
    private String speed;
    private String carNowStatus;
    private String status;
    private String carStopTime;
    private String address;
    private boolean addressRequested;

    public int getIndex() {
        return deviceId;
    }

    public void setIndex(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return deviceName;
    }

    public void setName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getType() {
        return deviceUtcDate;
    }

    public void setType(String deviceUtcDate) {
        this.deviceUtcDate = deviceUtcDate;
    }

    public double getSpeed() {
        return latitude;
    }

    public void setSpeed(double latitude) {
        this.latitude = latitude;
    }

    public double getHeading() {
        return longitude;
    }

    public void setHeading(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return oLat;
    }

    public void setAltitude(double oLat) {
        this.oLat = oLat;
    }

    public double getAccuracy() {
        return oLng;
    }

    public void setAccuracy(double oLng) {
        this.oLng = oLng;
    }

    public String getComment() {
        return course;
    }

    public void setComment(String course) {
        this.course = course;
    }

    public String getColor() {
        return speed;
    }

    public void setColor(String speed) {
        this.speed = speed;
    }

    public String getIcon() {
        return carNowStatus;
    }

    public void setIcon(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public String getSize() {
        return status;
    }

    public void setSize(String status) {
        this.status = status;
    }

    public String getFont() {
        return carStopTime;
    }

    public void setFont(String carStopTime) {
        this.carStopTime = carStopTime;
    }

    public String getStyle() {
        return address;
    }

    public void setStyle(String address) {
        this.address = address;
    }

    /** Whether the address of this position has already been asked for. */
    public boolean isVisible() {
        return addressRequested;
    }

    public void setVisible(boolean addressRequested) {
        this.addressRequested = addressRequested;
    }
}
