package com.yw.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.yw.model.MarkerOptions;

/**
 * The last position reported for each device, kept across screens.
 */
public class DeviceCache {

    /** Keeps this position as the device's last one, in place of any earlier one. */
    public void save(MarkerOptions position) {
        ContentValues values = new ContentValues();
        values.put("DeviceID", position.getIndex());
        values.put("DeviceName", position.getName());
        values.put("DeviceUtcDate", position.getType());
        values.put("Latitude", position.getSpeed());
        values.put("Longitude", position.getHeading());
        values.put("OLat", position.getAltitude());
        values.put("OLng", position.getAccuracy());
        values.put("Course", position.getComment());
        values.put("Speed", position.getColor());
        values.put("CarNowStatus", position.getIcon());
        values.put("Status", position.getSize());
        values.put("CarStopTime", position.getFont());
        Database.get().replace(Database.POSITIONS, null, values);
    }

    /** The device's last position, or null when none is kept. */
    public MarkerOptions getByDeviceId(int deviceId) {
        Cursor cursor = Database.get().query(Database.POSITIONS, null, "DeviceID = ?",
                new String[] {String.valueOf(deviceId)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MarkerOptions position = new MarkerOptions();
            position.setIndex(Database.integer(cursor, "DeviceID"));
            position.setName(Database.text(cursor, "DeviceName"));
            position.setType(Database.text(cursor, "DeviceUtcDate"));
            position.setSpeed(Database.real(cursor, "Latitude"));
            position.setHeading(Database.real(cursor, "Longitude"));
            position.setAltitude(Database.real(cursor, "OLat"));
            position.setAccuracy(Database.real(cursor, "OLng"));
            position.setComment(Database.text(cursor, "Course"));
            position.setColor(Database.text(cursor, "Speed"));
            position.setIcon(Database.text(cursor, "CarNowStatus"));
            position.setSize(Database.text(cursor, "Status"));
            position.setFont(Database.text(cursor, "CarStopTime"));
            return position;
        } finally {
            cursor.close();
        }
    }

    /** Forgets every kept position (the account changes). */
    public void deleteAll() {
        Database.get().delete(Database.POSITIONS, null, null);
    }
}
