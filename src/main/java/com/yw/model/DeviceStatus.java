/*
 * Stores a device's position snapshot through nine setters and declares no getters, so this class
 * only receives values and does not convert or check them.
 */
package com.yw.model;

/**
 * A device's current position as the calendar screen reads it.
 */
public class DeviceStatus {

    private int deviceId;
    private String deviceName;
    private String deviceUtcDate;
    private double latitude;
    private double longitude;
    /**
     * Course, speed and stop time are kept as text, unlike the double coordinates, so no unit or
     * number format is enforced here.
     */
    private String course;
    private String speed;
    private String status;
    private String stopTime;

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceUtcDate(String deviceUtcDate) {
        this.deviceUtcDate = deviceUtcDate;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }
}
