/*
 * Reads and writes the Devices table through Database.get(), turning rows into ProfileInfo with
 * read and, in listDevices, into the drawer's device rows. insertDevice merges a record into any
 * stored row through Database.upsert, so text it lacks keeps the stored value; updateDevice
 * changes chosen columns of an existing row; the delete methods remove by DeviceId, by ParentId or
 * everything. ParentId is a text column, and the user id is matched against it as a decimal
 * string.
 */
package com.yw.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.yw.model.DeviceListItem;
import com.yw.model.ProfileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored devices of the logged-in account, one row per DeviceId.
 */
public class DeviceStore {

    /** The device with this id, or null when it is not stored. */
    public ProfileInfo getDevice(int deviceId) {
        // DeviceId is the primary key, so the query finds at most one row and moveToFirst selects
        // it.
        Cursor cursor = Database.get().query(Database.DEVICES, null, "DeviceId = ?",
                new String[] {String.valueOf(deviceId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * True exactly when getDevice finds a row; the whole row is read and then dropped.
     */
    public boolean containsDevice(int deviceId) {
        return getDevice(deviceId) != null;
    }

    /**
     * Stores a device, replacing the stored values of one with the same DeviceId. Values the
     * record does not hold (text left null, a depth of 0) keep what is stored, so a device
     * re-read from GetDeviceInfo stays in its place in the user tree.
     */
    public void insertDevice(ProfileInfo device) {
        ContentValues values = new ContentValues();
        Database.putIfSet(values, "CellPhone", device.getCellPhone());
        Database.putIfSet(values, "DeviceName", device.getDeviceName());
        Database.putIfSet(values, "SerialNumber", device.getSerialNumber());
        Database.putIfSet(values, "CarNum", device.getCarNum());
        Database.putIfSet(values, "HireExpireDate", device.getHireExpireDate());
        Database.putIfSet(values, "ModelName", device.getModelName());
        // Model and ShowDW are put on every call, unlike the text columns, so a stored value is
        // overwritten even by 0.
        values.put("Model", device.getModel());
        values.put("ShowDW", device.getShowDW());
        Database.putIfSet(values, "PhoneNum", device.getPhoneNum());
        Database.putIfSet(values, "CarUserName", device.getCarUserName());
        Database.putIfSet(values, "IsSOS", device.getIsSOS());
        Database.putIfSet(values, "IsVibrate", device.getIsVibrate());
        Database.putIfSet(values, "IsOffLine", device.getIsOffLine());
        Database.putIfSet(values, "IsLowbat", device.getIsLowbat());
        Database.putIfSet(values, "IsPowerOff", device.getIsPowerOff());
        Database.putIfSet(values, "IsEnter", device.getIsEnter());
        Database.putIfSet(values, "IsExit", device.getIsExit());
        Database.putIfSet(values, "IsExpired", device.getIsExpired());
        Database.putIfSet(values, "IsOpen", device.getIsOpen());
        Database.putIfSet(values, "IsSound", device.getIsSound());
        Database.putIfSet(values, "IsShake", device.getIsShake());
        Database.putIfSet(values, "CarNowStatus", device.getCarNowStatus());
        // A record with a null ParentId keeps the stored parent; a new device stored this way has
        // a NULL ParentId, which the ParentId = ? match in listDevices and deleteDevicesOfUser
        // never selects.
        Database.putIfSet(values, "ParentId", device.getParentId());
        Database.putIfSet(values, "IsSelected", device.getIsSelected());
        // A depth of 0 counts as not given: a stored device with Depth 2 re-stored from a record
        // of depth 0 keeps 2.
        if (device.getDepth() > 0) {
            values.put("Depth", device.getDepth());
        }
        // upsert first updates the row with this DeviceId; only when no row changed does it add
        // the key column and insert.
        Database.upsert(Database.DEVICES, "DeviceId", device.getDeviceId(), values);
    }

    /** Changes only the given columns of one device. */
    public void updateDevice(int deviceId, ContentValues values) {
        // Nothing is inserted here: for an id that is not stored the update changes no row.
        Database.get().update(Database.DEVICES, values, "DeviceId = ?",
                new String[] {String.valueOf(deviceId)});
    }

    /** The tree rows of the devices that belong to this user (their ParentId). */
    public List<DeviceListItem> listDevices(int userId) {
        List<DeviceListItem> items = new ArrayList<>();
        // No order is requested, so the rows come in whatever order SQLite returns them.
        Cursor cursor = Database.get().query(Database.DEVICES, null, "ParentId = ?",
                new String[] {String.valueOf(userId)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                DeviceListItem item = new DeviceListItem();
                // Type 1 marks a device row; the user rows built in UserStore have type 0.
                item.type = 1;
                item.device = read(cursor);
                item.depth = item.device.getDepth();
                // The parent is taken from the argument instead of parsing the stored ParentId
                // text, which the query already matched to it.
                item.parentId = userId;
                // Selected only when IsSelected is exactly "1"; null or any other text gives
                // false.
                item.selected = "1".equals(item.device.getIsSelected());
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public void deleteDevice(int deviceId) {
        Database.get().delete(Database.DEVICES, "DeviceId = ?", new String[] {String.valueOf(deviceId)});
    }

    public void deleteDevicesOfUser(int userId) {
        Database.get().delete(Database.DEVICES, "ParentId = ?", new String[] {String.valueOf(userId)});
    }

    public void deleteAll() {
        Database.get().delete(Database.DEVICES, null, null);
    }

    /**
     * Column names must match the Devices schema in Database.onCreate; an unknown one makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private static ProfileInfo read(Cursor cursor) {
        ProfileInfo device = new ProfileInfo();
        device.setDeviceId(Database.integer(cursor, "DeviceId"));
        device.setCellPhone(Database.text(cursor, "CellPhone"));
        device.setDeviceName(Database.text(cursor, "DeviceName"));
        device.setSerialNumber(Database.text(cursor, "SerialNumber"));
        device.setCarNum(Database.text(cursor, "CarNum"));
        device.setHireExpireDate(Database.text(cursor, "HireExpireDate"));
        device.setModelName(Database.text(cursor, "ModelName"));
        device.setModel(Database.integer(cursor, "Model"));
        device.setShowDW(Database.integer(cursor, "ShowDW"));
        device.setPhoneNum(Database.text(cursor, "PhoneNum"));
        device.setCarUserName(Database.text(cursor, "CarUserName"));
        device.setIsSOS(Database.text(cursor, "IsSOS"));
        device.setIsVibrate(Database.text(cursor, "IsVibrate"));
        device.setIsOffLine(Database.text(cursor, "IsOffLine"));
        device.setIsLowbat(Database.text(cursor, "IsLowbat"));
        device.setIsPowerOff(Database.text(cursor, "IsPowerOff"));
        device.setIsEnter(Database.text(cursor, "IsEnter"));
        device.setIsExit(Database.text(cursor, "IsExit"));
        device.setIsExpired(Database.text(cursor, "IsExpired"));
        device.setIsOpen(Database.text(cursor, "IsOpen"));
        device.setIsSound(Database.text(cursor, "IsSound"));
        device.setIsShake(Database.text(cursor, "IsShake"));
        device.setCarNowStatus(Database.text(cursor, "CarNowStatus"));
        device.setParentId(Database.text(cursor, "ParentId"));
        device.setIsSelected(Database.text(cursor, "IsSelected"));
        device.setDepth(Database.integer(cursor, "Depth"));
        return device;
    }
}
