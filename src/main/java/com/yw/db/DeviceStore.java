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
        Cursor cursor = Database.get().query(Database.DEVICES, null, "DeviceId = ?",
                new String[] {String.valueOf(deviceId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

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
        Database.putIfSet(values, "CellPhone", device.getName());
        Database.putIfSet(values, "DeviceName", device.getCode());
        Database.putIfSet(values, "SerialNumber", device.getSerialNumber());
        Database.putIfSet(values, "CarNum", device.getPhone());
        Database.putIfSet(values, "HireExpireDate", device.getCity());
        Database.putIfSet(values, "ModelName", device.getCountry());
        values.put("Model", device.getLevel());
        values.put("ShowDW", device.getRank());
        Database.putIfSet(values, "PhoneNum", device.getNickname());
        Database.putIfSet(values, "CarUserName", device.getStreet());
        Database.putIfSet(values, "IsSOS", device.getZipCode());
        Database.putIfSet(values, "IsVibrate", device.getProvince());
        Database.putIfSet(values, "IsOffLine", device.getDistrict());
        Database.putIfSet(values, "IsLowbat", device.getNote());
        Database.putIfSet(values, "IsPowerOff", device.getTag());
        Database.putIfSet(values, "IsEnter", device.getUrl());
        Database.putIfSet(values, "IsExit", device.getPath());
        Database.putIfSet(values, "IsExpired", device.getToken());
        Database.putIfSet(values, "IsOpen", device.getScope());
        Database.putIfSet(values, "IsSound", device.getChannel());
        Database.putIfSet(values, "IsShake", device.getSource());
        Database.putIfSet(values, "CarNowStatus", device.getCarNowStatus());
        Database.putIfSet(values, "ParentId", device.getParentId());
        Database.putIfSet(values, "IsSelected", device.getAlias());
        if (device.getCount() > 0) {
            values.put("Depth", device.getCount());
        }
        Database.upsert(Database.DEVICES, "DeviceId", device.getVersion(), values);
    }

    /** Changes only the given columns of one device. */
    public void updateDevice(int deviceId, ContentValues values) {
        Database.get().update(Database.DEVICES, values, "DeviceId = ?",
                new String[] {String.valueOf(deviceId)});
    }

    /** The tree rows of the devices that belong to this user (their ParentId). */
    public List<DeviceListItem> listDevices(int userId) {
        List<DeviceListItem> items = new ArrayList<>();
        Cursor cursor = Database.get().query(Database.DEVICES, null, "ParentId = ?",
                new String[] {String.valueOf(userId)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                DeviceListItem item = new DeviceListItem();
                item.type = 1;
                item.device = read(cursor);
                item.depth = item.device.getCount();
                item.parentId = userId;
                item.selected = "1".equals(item.device.getAlias());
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

    private static ProfileInfo read(Cursor cursor) {
        ProfileInfo device = new ProfileInfo();
        device.setVersion(Database.integer(cursor, "DeviceId"));
        device.setName(Database.text(cursor, "CellPhone"));
        device.setCode(Database.text(cursor, "DeviceName"));
        device.setSerialNumber(Database.text(cursor, "SerialNumber"));
        device.setPhone(Database.text(cursor, "CarNum"));
        device.setCity(Database.text(cursor, "HireExpireDate"));
        device.setCountry(Database.text(cursor, "ModelName"));
        device.setLevel(Database.integer(cursor, "Model"));
        device.setRank(Database.integer(cursor, "ShowDW"));
        device.setNickname(Database.text(cursor, "PhoneNum"));
        device.setStreet(Database.text(cursor, "CarUserName"));
        device.setZipCode(Database.text(cursor, "IsSOS"));
        device.setProvince(Database.text(cursor, "IsVibrate"));
        device.setDistrict(Database.text(cursor, "IsOffLine"));
        device.setNote(Database.text(cursor, "IsLowbat"));
        device.setTag(Database.text(cursor, "IsPowerOff"));
        device.setUrl(Database.text(cursor, "IsEnter"));
        device.setPath(Database.text(cursor, "IsExit"));
        device.setToken(Database.text(cursor, "IsExpired"));
        device.setScope(Database.text(cursor, "IsOpen"));
        device.setChannel(Database.text(cursor, "IsSound"));
        device.setSource(Database.text(cursor, "IsShake"));
        device.setCarNowStatus(Database.text(cursor, "CarNowStatus"));
        device.setParentId(Database.text(cursor, "ParentId"));
        device.setAlias(Database.text(cursor, "IsSelected"));
        device.setCount(Database.integer(cursor, "Depth"));
        return device;
    }
}
