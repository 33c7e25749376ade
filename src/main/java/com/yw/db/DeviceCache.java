/*
 * Keeps the last position of each device as one row of the Positions table, keyed by DeviceID, in
 * the database from Database.get(). save turns a MarkerOptions into columns, getByDeviceId turns a
 * row back into a new MarkerOptions, and deleteAll empties the table. Each column in save is
 * paired with the setter of the same name in getByDeviceId, so a new field needs an entry in both
 * and a column in Database.onCreate.
 */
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
        values.put("DeviceID", position.getDeviceId());
        values.put("DeviceName", position.getName());
        values.put("DeviceUtcDate", position.getDeviceUtcDate());
        values.put("Latitude", position.getLatitude());
        values.put("Longitude", position.getLongitude());
        values.put("OLat", position.getOLat());
        values.put("OLng", position.getOLng());
        values.put("Course", position.getCourse());
        values.put("Speed", position.getSpeed());
        values.put("CarNowStatus", position.getCarNowStatus());
        values.put("Status", position.getStatus());
        values.put("CarStopTime", position.getCarStopTime());
        // replace inserts the row, or swaps out the stored row when the DeviceID primary key
        // already exists, so every column comes from this call; unlike Database.upsert, nothing of
        // the earlier row is kept.
        Database.get().replace(Database.POSITIONS, null, values);
    }

    /** The device's last position, or null when none is kept. */
    public MarkerOptions getByDeviceId(int deviceId) {
        Cursor cursor = Database.get().query(Database.POSITIONS, null, "DeviceID = ?",
                new String[] {String.valueOf(deviceId)}, null, null, null);
        try {
            // No row for this id means nothing is kept for the device; the finally block still
            // closes the cursor before null returns.
            if (!cursor.moveToFirst()) {
                return null;
            }
            MarkerOptions position = new MarkerOptions();
            // Each column name must match the Positions schema, since getColumnIndexOrThrow throws
            // IllegalArgumentException for an unknown one.
            position.setDeviceId(Database.integer(cursor, "DeviceID"));
            position.setName(Database.text(cursor, "DeviceName"));
            position.setDeviceUtcDate(Database.text(cursor, "DeviceUtcDate"));
            position.setLatitude(Database.real(cursor, "Latitude"));
            position.setLongitude(Database.real(cursor, "Longitude"));
            position.setOLat(Database.real(cursor, "OLat"));
            position.setOLng(Database.real(cursor, "OLng"));
            position.setCourse(Database.text(cursor, "Course"));
            position.setSpeed(Database.text(cursor, "Speed"));
            position.setCarNowStatus(Database.text(cursor, "CarNowStatus"));
            position.setStatus(Database.text(cursor, "Status"));
            position.setCarStopTime(Database.text(cursor, "CarStopTime"));
            return position;
        } finally {
            cursor.close();
        }
    }

    /** Forgets every kept position (the account changes). */
    public void deleteAll() {
        // A null where clause deletes every row of the table.
        Database.get().delete(Database.POSITIONS, null, null);
    }
}
