/*
 * Describes one row of the server's device list. It has identity and contact fields, a set of
 * per-device flags, and the placement data (parentId, depth) that puts the device under its owning
 * user in the drawer tree. Instances are plain mutable holders; filling them from JSON and
 * deciding what the flags mean is left to callers.
 */
package com.yw.model;

/**
 * A device as the server lists it. The fields and accessors are named after the server's JSON keys.
 * ParentId is the id of the user the device belongs to, IsSelected is "1" while the device is
 * shown on the map, and the depth is the device's level in the drawer's user tree.
 */
public class ProfileInfo {

    /**
     * deviceId is an int while parentId is a String, so matching a device to its owner (a
     * TripRecord's int userId) needs a conversion on one side.
     */
    private int deviceId;
    private String cellPhone;
    private String deviceName;
    private String serialNumber;
    private String carNum;
    /**
     * hireExpireDate is kept as the server's text, so any comparison with the current date needs a
     * parse by the caller.
     */
    private String hireExpireDate;
    private String modelName;
    /**
     * model and showDW are ints while modelName is text; they are stored independently, and
     * nothing here keeps model and modelName consistent.
     */
    private int model;
    private int showDW;
    private String phoneNum;
    private String carUserName;
    /**
     * The is* flags are Strings, not booleans, so a test must compare text. A flag that was never
     * set is null, so comparing from the literal side ("1".equals(...)) avoids a
     * NullPointerException.
     */
    private String isSOS;
    private String isVibrate;
    private String isOffLine;
    private String isLowbat;
    private String isPowerOff;
    private String isEnter;
    private String isExit;
    private String isExpired;
    private String isOpen;
    private String isSound;
    private String isShake;
    private String carNowStatus;
    private String parentId;
    /**
     * isSelected is a String flag too. Only "1" has a meaning, so any other value, null included,
     * has to be read as not shown.
     */
    private String isSelected;
    /**
     * depth defaults to 0, the level TripRecord uses for the logged-in user, so a device whose
     * depth is never set cannot be told apart from a top-level entry.
     */
    private int depth;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCarNum() {
        return carNum;
    }

    public void setCarNum(String carNum) {
        this.carNum = carNum;
    }

    public String getHireExpireDate() {
        return hireExpireDate;
    }

    public void setHireExpireDate(String hireExpireDate) {
        this.hireExpireDate = hireExpireDate;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getShowDW() {
        return showDW;
    }

    public void setShowDW(int showDW) {
        this.showDW = showDW;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getCarUserName() {
        return carUserName;
    }

    public void setCarUserName(String carUserName) {
        this.carUserName = carUserName;
    }

    public String getIsSOS() {
        return isSOS;
    }

    public void setIsSOS(String isSOS) {
        this.isSOS = isSOS;
    }

    public String getIsVibrate() {
        return isVibrate;
    }

    public void setIsVibrate(String isVibrate) {
        this.isVibrate = isVibrate;
    }

    public String getIsOffLine() {
        return isOffLine;
    }

    public void setIsOffLine(String isOffLine) {
        this.isOffLine = isOffLine;
    }

    public String getIsLowbat() {
        return isLowbat;
    }

    public void setIsLowbat(String isLowbat) {
        this.isLowbat = isLowbat;
    }

    public String getIsPowerOff() {
        return isPowerOff;
    }

    public void setIsPowerOff(String isPowerOff) {
        this.isPowerOff = isPowerOff;
    }

    public String getIsEnter() {
        return isEnter;
    }

    public void setIsEnter(String isEnter) {
        this.isEnter = isEnter;
    }

    public String getIsExit() {
        return isExit;
    }

    public void setIsExit(String isExit) {
        this.isExit = isExit;
    }

    public String getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(String isExpired) {
        this.isExpired = isExpired;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }

    public String getIsSound() {
        return isSound;
    }

    public void setIsSound(String isSound) {
        this.isSound = isSound;
    }

    public String getIsShake() {
        return isShake;
    }

    public void setIsShake(String isShake) {
        this.isShake = isShake;
    }

    public String getCarNowStatus() {
        return carNowStatus;
    }

    public void setCarNowStatus(String carNowStatus) {
        this.carNowStatus = carNowStatus;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(String isSelected) {
        this.isSelected = isSelected;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
