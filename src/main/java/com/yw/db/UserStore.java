package com.yw.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.yw.model.DeviceListItem;
import com.yw.model.TripRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored users of the logged-in account: the account itself and the sub-users fetched so far,
 * one row per UserID.
 */
public class UserStore {

    /**
     * The user with this id. A user that is not stored (the logged-in user's own parent, or a
     * sub-user not fetched yet) reads as an empty record of depth 0, from which depths count.
     */
    public TripRecord getUser(int userId) {
        Cursor cursor = Database.get().query(Database.USERS, null, "UserID = ?",
                new String[] {String.valueOf(userId)}, null, null, null);
        try {
            // Never null: callers get an empty record for an unknown id.
            return cursor.moveToFirst() ? read(cursor) : new TripRecord();
        } finally {
            cursor.close();
        }
    }

    /** Stores a user, or writes the record's values into the stored user with its UserID. */
    public void insert(TripRecord user) {
        // values always holds Depth, so inserting over a stored user always writes the record's
        // depth, 0 included.
        Database.upsert(Database.USERS, "UserID", user.getUserId(), values(user));
    }

    /**
     * Writes the values the record holds into the stored user; text left null (fields the record
     * was not given) keeps its stored value.
     */
    public void update(int userId, TripRecord user) {
        // Unlike the text columns, Depth is always written. An update with a record whose depth is
        // 0 sets the stored depth to 0.
        updateUserRow(userId, values(user));
    }

    /** Changes only the given columns of one user. */
    public void updateUserRow(int userId, ContentValues values) {
        // An id with no row changes nothing and adds no row.
        Database.get().update(Database.USERS, values, "UserID = ?", new String[] {String.valueOf(userId)});
    }

    public void deleteAll() {
        Database.get().delete(Database.USERS, null, null);
    }

    /** The tree row of the logged-in user, at the top of the drawer. */
    public DeviceListItem getRootItem(int userId) {
        DeviceListItem item = item(getUser(userId));
        // A stored ParentID that is not a decimal integer makes parseInt throw
        // NumberFormatException. A null ParentID gives parent 0.
        item.parentId = item.user.getParentId() == null ? 0 : Integer.parseInt(item.user.getParentId());
        return item;
    }

    /** The tree rows of the users directly under this one (their ParentID). */
    public List<DeviceListItem> listSubUsers(int userId) {
        List<DeviceListItem> items = new ArrayList<>();
        String id = String.valueOf(userId);
        // UserID <> ? keeps a row whose ParentID is its own UserID from being listed under itself.
        Cursor cursor = Database.get().query(Database.USERS, null, "ParentID = ? AND UserID <> ?",
                new String[] {id, id}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                DeviceListItem item = item(read(cursor));
                item.parentId = userId;
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Whether anything is stored under this user: a sub-user or a device. MainUser climbs the tree
     * with it when a selection changes, and stops above the logged-in user.
     */
    public boolean hasSubUsers(int userId) {
        // The device query runs only when there are no sub-users. Both calls read every matching
        // row just to test emptiness.
        return !listSubUsers(userId).isEmpty() || !new DeviceStore().listDevices(userId).isEmpty();
    }

    private static DeviceListItem item(TripRecord user) {
        DeviceListItem item = new DeviceListItem();
        // 0 marks a user row; DeviceStore.listDevices uses 1 for a device row.
        item.type = 0;
        item.user = user;
        item.depth = user.getDepth();
        // Selected only when IsSelected is exactly "1". null or any other text reads as not
        // selected.
        item.selected = "1".equals(user.getIsSelected());
        return item;
    }

    /**
     * Text left null is left out, so update keeps the stored value. Depth is always put.
     */
    private static ContentValues values(TripRecord user) {
        ContentValues values = new ContentValues();
        Database.putIfSet(values, "UserName", user.getUserName());
        Database.putIfSet(values, "LoginName", user.getLoginName());
        Database.putIfSet(values, "HeadImg", user.getHeadImg());
        Database.putIfSet(values, "FirstName", user.getFirstName());
        Database.putIfSet(values, "CellPhone", user.getCellPhone());
        Database.putIfSet(values, "PrimaryEmail", user.getPrimaryEmail());
        Database.putIfSet(values, "Address", user.getAddress());
        Database.putIfSet(values, "IsSOS", user.getIsSOS());
        Database.putIfSet(values, "IsVibrate", user.getIsVibrate());
        Database.putIfSet(values, "IsOffLine", user.getIsOffLine());
        Database.putIfSet(values, "IsLowbat", user.getIsLowbat());
        Database.putIfSet(values, "IsPowerOff", user.getIsPowerOff());
        Database.putIfSet(values, "IsEnter", user.getIsEnter());
        Database.putIfSet(values, "IsExit", user.getIsExit());
        Database.putIfSet(values, "IsExpired", user.getIsExpired());
        Database.putIfSet(values, "IsOpen", user.getIsOpen());
        Database.putIfSet(values, "IsSound", user.getIsSound());
        Database.putIfSet(values, "IsShake", user.getIsShake());
        Database.putIfSet(values, "ParentID", user.getParentId());
        Database.putIfSet(values, "IsSelected", user.getIsSelected());
        // Written even when 0, unlike DeviceStore.insertDevice, which skips a depth of 0.
        values.put("Depth", user.getDepth());
        return values;
    }

    private static TripRecord read(Cursor cursor) {
        TripRecord user = new TripRecord();
        user.setUserId(Database.integer(cursor, "UserID"));
        user.setUserName(Database.text(cursor, "UserName"));
        user.setLoginName(Database.text(cursor, "LoginName"));
        user.setHeadImg(Database.text(cursor, "HeadImg"));
        user.setFirstName(Database.text(cursor, "FirstName"));
        user.setCellPhone(Database.text(cursor, "CellPhone"));
        user.setPrimaryEmail(Database.text(cursor, "PrimaryEmail"));
        user.setAddress(Database.text(cursor, "Address"));
        user.setIsSOS(Database.text(cursor, "IsSOS"));
        user.setIsVibrate(Database.text(cursor, "IsVibrate"));
        user.setIsOffLine(Database.text(cursor, "IsOffLine"));
        user.setIsLowbat(Database.text(cursor, "IsLowbat"));
        user.setIsPowerOff(Database.text(cursor, "IsPowerOff"));
        user.setIsEnter(Database.text(cursor, "IsEnter"));
        user.setIsExit(Database.text(cursor, "IsExit"));
        user.setIsExpired(Database.text(cursor, "IsExpired"));
        user.setIsOpen(Database.text(cursor, "IsOpen"));
        user.setIsSound(Database.text(cursor, "IsSound"));
        user.setIsShake(Database.text(cursor, "IsShake"));
        user.setParentId(Database.text(cursor, "ParentID"));
        user.setIsSelected(Database.text(cursor, "IsSelected"));
        user.setDepth(Database.integer(cursor, "Depth"));
        return user;
    }
}
