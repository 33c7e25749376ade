package com.yw.aodiheng;

import android.app.Activity;
import android.app.Application;

import com.galletro.utils.PrefsManager;
import com.galletro.utils.ThemeResources;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushManager;
import com.yw.db.DeviceCache;
import com.yw.db.DeviceStore;
import com.yw.db.UserStore;
import com.yw.model.DeviceListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open activities, whether one of them is in front, the chosen theme
 * and the phone's last known position.
 */
public class App extends Application {

    /**
     * Set in onCreate; every static method below needs it.
     */
    private static App instance;

    /** Network type from NetworkUtils, updated by NetBroadcastReceiver. */
    public static int networkType;

    public double latitude;
    public double longitude;

    private final List<Activity> activities = new ArrayList<>();
    private boolean foreground;
    private ThemeResources style;
    private List<DeviceListItem> userDevices;

    public static App getInstance() {
        return instance;
    }

    /** Drops the drawer's device tree and the devices' last positions (logout, new login). */
    public static void clearCachedDevices() {
        // The next getUserDevices builds the list again from the stores.
        instance.userDevices = null;
        new DeviceCache().deleteAll();
    }

    /**
     * The rows of MainUser's drawer. After a drop it is built again from the stores: the
     * logged-in user, already fetched, with its sub-users and devices below it.
     */
    public static List<DeviceListItem> getUserDevices() {
        // Built once and kept until clearCachedDevices; later changes to the stores do not show
        // before that.
        if (instance.userDevices == null) {
            int userId = PrefsManager.getInstance().getInt("SelectUserID");
            UserStore users = new UserStore();
            List<DeviceListItem> items = new ArrayList<>();
            // Index 0 is always the logged-in user's row, then its sub-users, then devices.
            items.add(users.getRootItem(userId));
            items.get(0).user.setFinished(true);
            items.addAll(users.listSubUsers(userId));
            items.addAll(new DeviceStore().listDevices(userId));
            instance.userDevices = items;
        }
        return instance.userDevices;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The theme is read once at start; setStyle changes it only for this process.
        style = new ThemeResources(PrefsManager.getInstance().getInt("StyleType"));
        // Screens show photos through it (UserInfo); a later init (Command's list) is ignored.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /** Registers with the push service; XGMessageReceiver keeps the token it answers. */
    public void registerPush() {
        XGPushManager.registerPush(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivities() {
        // Loops over a copy, so a removeActivity during the loop cannot break the iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // Cleared so finished activities are no longer held.
        activities.clear();
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    public ThemeResources getStyle() {
        return style;
    }

    public void setStyle(ThemeResources style) {
        this.style = style;
    }
}
