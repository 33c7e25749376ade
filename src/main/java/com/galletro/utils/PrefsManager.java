/*
 * Keeps app settings in a private SharedPreferences file named config through one shared instance
 * created on the first getInstance call. Each setter commits synchronously on the calling thread
 * and drops the success result; each getter returns "", 0 or false when the key is absent. Some
 * keys are composed: key plus "ID" plus a number, key plus a suffix, or keys that embed the
 * currently stored LoginMode.
 */
package com.galletro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yw.aodiheng.App;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PrefsManager {

    private static PrefsManager instance;

    private static Lock lock = new ReentrantLock();

    private SharedPreferences prefs;

    public static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private Context context;

    public String getPushId() {
        return prefs.getString("PushId", "");
    }

    public void setPushId(String pushId) {
        prefs.edit().putString("PushId", pushId).commit();
    }

    public boolean isXgEnabled() {
        return prefs.getBoolean("XG", false);
    }

    public void setXgEnabled(boolean yes) {
        prefs.edit().putBoolean("XG", yes).commit();
    }

    /**
     * Public, so direct construction yields another object over the same file; packageName stays
     * null if the package lookup fails.
     */
    public PrefsManager() {
        context = App.getInstance().getApplicationContext();
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static PrefsManager getInstance() {
        // Every call takes the lock, even once the instance exists, so creation happens at most
        // once across threads.
        lock.lock();
        if (instance == null) {
            instance = new PrefsManager();
        }
        lock.unlock();
        return instance;
    }

    public String packageName;


    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public String getStringWithId(String key, int id) {
        // Example: key Name and id 3 read the key NameID3.
        return prefs.getString(key + "ID" + String.valueOf(id), "");
    }

    public void putStringWithId(String key, int id, String value) {
        prefs.edit().putString(key + "ID" + String.valueOf(id), value).commit();
    }

    public String getStringWithSuffix(String key, String suffix) {
        return prefs.getString(key + suffix, "");
    }

    public void putStringWithSuffix(String key, String suffix, String value) {
        prefs.edit().putString(key + suffix, value).commit();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public int getLoginModeValue(String key, int region) {
        // LoginMode is read at each call (0 if unset), so with LoginMode 2, key Token and region 5
        // the key is TokenLoginMode2ID5; switching LoginMode moves reads and writes to a different
        // set of keys.
        return prefs.getInt(key + "LoginMode" + String.valueOf(getInt("LoginMode")) + "ID" + String.valueOf(region), 0);
    }

    public void putLoginModeValue(String key, int region, int value) {
        prefs.edit().putInt(key + "LoginMode" + String.valueOf(getInt("LoginMode")) + "ID" + String.valueOf(region), value).commit();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
}
