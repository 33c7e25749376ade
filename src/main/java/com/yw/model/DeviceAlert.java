/*
 * Holds one alarm record as a serializable bean; each field is stored and returned unchanged by
 * its accessor pair, with no parsing of the time text and no checks on the coordinates.
 */
package com.yw.model;

import java.io.Serializable;

/**
 * An alarm message raised by a device.
 */
public class DeviceAlert implements Serializable {

    /**
     * Pinned so that serialized alerts still deserialize as long as the field layout stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private int exceptionId;
    private int deviceId;
    private String deviceName;
    private String deviceUtcTime;
    private int notificationType;
    private String message;
    /**
     * Both coordinates default to 0.0, so an alert whose position was never set reads as latitude
     * 0, longitude 0.
     */
    private double lat;
    private double lng;

    /**
     * Accessor names use ID and UTC in capitals, so bean-based tools see properties such as
     * exceptionID and deviceUTCTime rather than the field names.
     */
    public int getExceptionID() {
        return exceptionId;
    }

    public void setExceptionID(int exceptionId) {
        this.exceptionId = exceptionId;
    }

    public int getDeviceID() {
        return deviceId;
    }

    public void setDeviceID(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceUTCTime() {
        return deviceUtcTime;
    }

    public void setDeviceUTCTime(String deviceUtcTime) {
        this.deviceUtcTime = deviceUtcTime;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
