package com.yw.model;

/**
 * A device as the server lists it. The fields are named after the server's JSON keys; the
 * accessors keep the names the screens call (getVersion is the DeviceId, getLevel the Model, ...).
 * ParentId is the id of the user the device belongs to, IsSelected is "1" while the device is
 * shown on the map, and the depth is the device's level in the drawer's user tree.
 */
public class ProfileInfo {

    private int deviceId;
    private String cellPhone;
    private String deviceName;
    private String serialNumber;
    private String carNum;
    private String hireExpireDate;
    private String modelName;
    private int model;
    private int showDW;
    private String phoneNum;
    private String carUserName;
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
    private String isSelected;
    private int depth;

    public int getVersion() {
        return deviceId;
    }

    public void setVersion(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return cellPhone;
    }

    public void setName(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getCode() {
        return deviceName;
    }

    public void setCode(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPhone() {
        return carNum;
    }

    public void setPhone(String carNum) {
        this.carNum = carNum;
    }

    public String getCity() {
        return hireExpireDate;
    }

    public void setCity(String hireExpireDate) {
        this.hireExpireDate = hireExpireDate;
    }

    public String getCountry() {
        return modelName;
    }

    public void setCountry(String modelName) {
        this.modelName = modelName;
    }

    public int getLevel() {
        return model;
    }

    public void setLevel(int model) {
        this.model = model;
    }

    public int getRank() {
        return showDW;
    }

    public void setRank(int showDW) {
        this.showDW = showDW;
    }

    public String getNickname() {
        return phoneNum;
    }

    public void setNickname(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getStreet() {
        return carUserName;
    }

    public void setStreet(String carUserName) {
        this.carUserName = carUserName;
    }

    public String getZipCode() {
        return isSOS;
    }

    public void setZipCode(String isSOS) {
        this.isSOS = isSOS;
    }

    public String getProvince() {
        return isVibrate;
    }

    public void setProvince(String isVibrate) {
        this.isVibrate = isVibrate;
    }

    public String getDistrict() {
        return isOffLine;
    }

    public void setDistrict(String isOffLine) {
        this.isOffLine = isOffLine;
    }

    public String getNote() {
        return isLowbat;
    }

    public void setNote(String isLowbat) {
        this.isLowbat = isLowbat;
    }

    public String getTag() {
        return isPowerOff;
    }

    public void setTag(String isPowerOff) {
        this.isPowerOff = isPowerOff;
    }

    public String getUrl() {
        return isEnter;
    }

    public void setUrl(String isEnter) {
        this.isEnter = isEnter;
    }

    public String getPath() {
        return isExit;
    }

    public void setPath(String isExit) {
        this.isExit = isExit;
    }

    public String getToken() {
        return isExpired;
    }

    public void setToken(String isExpired) {
        this.isExpired = isExpired;
    }

    public String getScope() {
        return isOpen;
    }

    public void setScope(String isOpen) {
        this.isOpen = isOpen;
    }

    public String getChannel() {
        return isSound;
    }

    public void setChannel(String isSound) {
        this.isSound = isSound;
    }

    public String getSource() {
        return isShake;
    }

    public void setSource(String isShake) {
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

    public String getAlias() {
        return isSelected;
    }

    public void setAlias(String isSelected) {
        this.isSelected = isSelected;
    }

    public int getCount() {
        return depth;
    }

    public void setCount(int depth) {
        this.depth = depth;
    }
}
