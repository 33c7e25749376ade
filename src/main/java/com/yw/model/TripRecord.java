/*
 * Describes one user node of the drawer's account tree. It has profile fields, per-user flags
 * named like those on ProfileInfo, and the tree data (parentId, depth, finished) used to place the
 * user and to tell whether its children were loaded. Devices refer to a user through ProfileInfo's
 * parentId, and sub-users through this class's own parentId. Instances are mutable holders with no
 * checks.
 */
package com.yw.model;

/**
 * A user account as the server lists it. The fields and accessors are named after the server's
 * JSON keys.
 * ParentID is the id of the user above this one, IsSelected is "1" while one of its devices is
 * shown, and the depth is the user's level in the drawer's user tree (0 for the logged-in user).
 */
public class TripRecord {

    /**
     * userId is an int but parentId is a String, so linking a user to its parent, or a ProfileInfo
     * to this user, needs a conversion between the two types.
     */
    private int userId;
    private String userName;
    private String loginName;
    /**
     * headImg is kept exactly as the server gives it; this class neither loads nor checks it.
     */
    private String headImg;
    private String firstName;
    private String cellPhone;
    private String primaryEmail;
    private String address;
    /**
     * The is* flags use the same names as ProfileInfo's and are also Strings, so a null flag must
     * be handled before any text comparison.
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
    private String parentId;
    /**
     * isSelected is text; only "1" has a meaning, so null and any other value read as not
     * selected.
     */
    private String isSelected;
    /**
     * Depth 0 is the logged-in user's level and is also the default, so a user whose depth is
     * never set looks like the root.
     */
    private int depth;
    /**
     * finished starts false on each new object and nothing here sets it, so a node reads as not
     * yet fetched until the fetching code calls setFinished(true).
     */
    private boolean finished;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    /** Whether the user's sub-users and devices have been fetched into the stores. */
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
