package com.yw.aodiheng;

import android.app.Activity;
import android.app.Application;

import com.galletro.utils.PrefsManager;
import com.galletro.utils.ThemeResources;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open activities, whether one of them is in front, the chosen theme
 * and the phone's last known position.
 */
public class App extends Application {

    private static App instance;

    /** Network type from NetworkUtils, updated by NetBroadcastReceiver. */
    public static int versionCode;

    public double latitude;
    public double longitude;

    private final List<Activity> activities = new ArrayList<>();
    private boolean foreground;
    private ThemeResources style;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        style = new ThemeResources(PrefsManager.getInstance().getInt("StyleType"));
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
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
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
