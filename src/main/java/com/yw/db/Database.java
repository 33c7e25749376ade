package com.yw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yw.aodiheng.App;

/**
 * The app's one SQLite database: the devices and users of the logged-in account and the devices'
 * last positions. Columns are named after the server's JSON keys, as the screens pass them in
 * ContentValues; Depth is the row's level in the drawer's user tree.
 */
class Database extends SQLiteOpenHelper {

    static final String DEVICES = "Devices";
    static final String USERS = "Users";
    static final String POSITIONS = "Positions";

    private static Database helper;
    private static App helperApp;

    private Database(App app) {
        super(app, "tracker.db", null, 1);
    }

    /** The open database of the running application (a new application gets a new helper). */
    static synchronized SQLiteDatabase get() {
        // A new helper is built whenever App.getInstance() returns a different instance from the
        // one this helper was made with. The helper's context is therefore always the running
        // application.
        if (helper == null || helperApp != App.getInstance()) {
            helperApp = App.getInstance();
            helper = new Database(helperApp);
        }
        // The first call creates the file and runs onCreate. Later calls on the same helper return
        // its already open database.
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DeviceId, UserID and DeviceID are INTEGER PRIMARY KEY, so each table holds at most one
        // row per id. upsert and DeviceCache's replace rely on this.
        db.execSQL("CREATE TABLE " + DEVICES + " (DeviceId INTEGER PRIMARY KEY, CellPhone TEXT,"
                + " DeviceName TEXT, SerialNumber TEXT, CarNum TEXT, HireExpireDate TEXT,"
                + " ModelName TEXT, Model INTEGER, ShowDW INTEGER, PhoneNum TEXT, CarUserName TEXT,"
                + " IsSOS TEXT, IsVibrate TEXT, IsOffLine TEXT, IsLowbat TEXT, IsPowerOff TEXT,"
                + " IsEnter TEXT, IsExit TEXT, IsExpired TEXT, IsOpen TEXT, IsSound TEXT,"
                + " IsShake TEXT, CarNowStatus TEXT, ParentId TEXT, IsSelected TEXT, Depth INTEGER)");
        db.execSQL("CREATE TABLE " + USERS + " (UserID INTEGER PRIMARY KEY, UserName TEXT,"
                + " LoginName TEXT, HeadImg TEXT, FirstName TEXT, CellPhone TEXT, PrimaryEmail TEXT,"
                + " Address TEXT, IsSOS TEXT, IsVibrate TEXT, IsOffLine TEXT, IsLowbat TEXT,"
                + " IsPowerOff TEXT, IsEnter TEXT, IsExit TEXT, IsExpired TEXT, IsOpen TEXT,"
                + " IsSound TEXT, IsShake TEXT, ParentID TEXT, IsSelected TEXT, Depth INTEGER)");
        db.execSQL("CREATE TABLE " + POSITIONS + " (DeviceID INTEGER PRIMARY KEY, DeviceName TEXT,"
                + " DeviceUtcDate TEXT, Latitude REAL, Longitude REAL, OLat REAL, OLng REAL,"
                + " Course TEXT, Speed TEXT, CarNowStatus TEXT, Status TEXT, CarStopTime TEXT)");
    }

    /**
     * Version 1 is passed to the constructor, so this is never called yet. A new column needs a
     * higher version and a step here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far.
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks, so a
     * misspelt name fails here instead of reading a wrong index.
     */
    static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    static int integer(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    static double real(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    /** Puts a text column unless the record does not hold it (null). */
    static void putIfSet(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }

    /**
     * Writes a record's columns into the row with the given key, or adds the row when there is
     * none. Columns the record does not hold keep their stored values.
     */
    static void upsert(String table, String keyColumn, int key, ContentValues values) {
        SQLiteDatabase db = get();
        // update returns the number of rows changed; 0 means no row has this key. The key is put
        // into values only then, and the caller's values is changed by it.
        if (db.update(table, values, keyColumn + " = ?", new String[] {String.valueOf(key)}) == 0) {
            values.put(keyColumn, key);
            db.insert(table, null, values);
        }
    }
}
