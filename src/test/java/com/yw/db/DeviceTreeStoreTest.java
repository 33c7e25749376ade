package com.yw.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.galletro.utils.PrefsManager;
import com.yw.aodiheng.App;
import com.yw.model.DeviceListItem;
import com.yw.model.ProfileInfo;
import com.yw.model.TripRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The store rules that the user login (Loading/Login) and MainUser's drawer tree rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTreeStoreTest {

    private final UserStore users = new UserStore();
    private final DeviceStore devices = new DeviceStore();

    private static TripRecord user(int id, String name, String parentId, String selected, int depth) {
        TripRecord user = new TripRecord();
        user.setSeq(id);
        user.setPlate(name);
        user.setRemark(parentId);
        user.setSignature(selected);
        user.setScore(depth);
        return user;
    }

    private static ProfileInfo device(int id, String name, String parentId, String selected, int depth) {
        ProfileInfo device = new ProfileInfo();
        device.setVersion(id);
        device.setCode(name);
        device.setParentId(parentId);
        device.setAlias(selected);
        device.setCount(depth);
        return device;
    }

    /** Stores what a login stores: the account (GetUserInfo), then its devices and users. */
    private void logIn() {
        TripRecord account = user(10, "fleet", null, null, 0);
        account.setColor("Ann");
        users.deleteAll();
        users.insert(account);
        devices.deleteAll();
        devices.insertDevice(device(1, "van", "10", "1", 1));
        devices.insertDevice(device(2, "car", "10", "0", 1));
        users.update(10, user(10, "fleet", "3", "1", 0));
        users.insert(user(11, "branch", "10", "0", 1));
        PrefsManager.getInstance().putInt2("SelectUserID", 10);
        App.clearCachedDevices();
    }

    @Test
    public void loginGivesTheDrawerTheAccountWithItsUsersAndDevices() {
        logIn();

        List<DeviceListItem> rows = App.getUserDevices();
        assertEquals(4, rows.size());
        DeviceListItem root = rows.get(0);
        assertEquals(0, root.type);
        assertEquals(0, root.depth);
        assertEquals(3, root.parentId);
        assertTrue(root.selected && root.user.isFinished());
        // The UserList update keeps what GetUserInfo stored.
        assertEquals("Ann", users.getUser(10).getColor());
        assertEquals(11, rows.get(1).user.getSeq());
        assertEquals(1, rows.get(1).depth);
        assertEquals(10, rows.get(1).parentId);
        assertEquals("van", rows.get(2).device.getCode());
        assertEquals(1, rows.get(2).type);
        assertTrue(rows.get(2).selected);
        assertFalse(rows.get(3).selected);
        assertTrue(users.hasSubUsers(10));
    }

    @Test
    public void expandingASubUserStoresItsRowsOnceAtTheRightDepth() {
        logIn();
        // MainUser's GetDeviceList answer for user 11: the user itself first, then its own.
        users.insert(user(11, "branch", "10", "0", users.getUser(10).getScore() + 1));
        users.insert(user(12, "depot", "11", "0", users.getUser(11).getScore() + 1));
        devices.deleteDevicesOfUser(11);
        devices.insertDevice(device(5, "truck", "11", "1", users.getUser(11).getScore() + 1));

        assertEquals(1, users.listSubUsers(10).size());
        assertEquals(2, users.listSubUsers(11).get(0).depth);
        assertEquals(2, devices.listDevices(10).size());
        DeviceListItem truck = devices.listDevices(11).get(0);
        assertEquals(2, truck.depth);
        assertEquals(11, truck.parentId);
        assertTrue(truck.selected);
        // The account's own parent is not stored; depths count from it.
        assertEquals(0, users.getUser(3).getScore());
        // A user with devices but no sub-users still passes selections up the tree.
        assertTrue(users.hasSubUsers(11));
        assertFalse(users.hasSubUsers(12));
    }

    @Test
    public void aDeviceReSavedOrEditedKeepsItsPlaceInTheTree() {
        logIn();
        ProfileInfo info = new ProfileInfo();
        info.setVersion(1);
        info.setCode("van 2");
        info.setLevel(7);
        devices.insertDevice(info);

        DeviceListItem van = devices.listDevices(10).get(0);
        assertEquals("van 2", van.device.getCode());
        assertEquals(7, van.device.getLevel());
        assertEquals(1, van.depth);
        assertTrue(van.selected);

        ContentValues values = new ContentValues();
        values.put("IsSelected", "0");
        devices.updateDevice(1, values);
        assertEquals("van 2", devices.getDevice(1).getCode());
        assertEquals("0", devices.getDevice(1).getAlias());

        devices.deleteDevice(1);
        assertFalse(devices.containsDevice(1));
        assertNull(devices.getDevice(1));
        assertTrue(devices.containsDevice(2));
    }
}
