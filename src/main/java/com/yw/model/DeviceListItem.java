package com.yw.model;

/**
 * One row of the drawer's user tree: a user (type 0) or a device, indented by its depth.
 */
public class DeviceListItem {

    /** 0 for a user row, 1 for a device row. */
    public int type;
    public TripRecord user;
    public ProfileInfo device;
    public int depth;
    /** Id of the user the row sits under. */
    public int parentId;
    /**
     * Rows start unselected, since a boolean field defaults to false.
     */
    public boolean selected;
}
