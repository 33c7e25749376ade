/*
 * Shows a splash screen and then either opens the login-mode screen after a short delay or, when
 * auto login is saved, replays the stored credentials to the server and routes by the reply. With
 * auto login, onCreate sends a device-info or user-info request, chosen by the stored LoginMode,
 * plus a device-set-format request. Every reply comes back through onResponse, keyed by request
 * code. A user-info success chains into the device-list request. A device-info or device-list
 * success opens MainDevice or MainUser, while a refused reply clears LoginAuto and opens
 * LoginMode. A five-second countdown warns the user unless a login reply cancels it, and
 * connectivity changes reissue the same requests.
 */
package com.yw.aodiheng;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.yw.aodiheng.broadcastreceiver.NetBroadcastReceiver;
import com.yw.aodiheng.service.MService;
import com.yw.db.DeviceStore;
import com.yw.db.UserStore;
import com.yw.model.ProfileInfo;
import com.yw.model.TripRecord;
import com.galletro.utils.CountDownHelper;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.NetworkUtils;
import com.galletro.utils.NotificationUtils;
import com.galletro.utils.PrefsManager;
import com.yw.views.ToastUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every HttpRequest reply it starts, and connectivity callbacks while it sits in
 * NetBroadcastReceiver.listeners between onCreate and onDestroy.
 */
public class Loading extends BaseActivity implements
        NetBroadcastReceiver.ConnectivityListener, HttpRequest.ResponseListener {

    /**
     * Request codes handed to HttpRequest and given back to onResponse, which branches on them, so
     * the four values must stay distinct.
     */
    private final int codeDeviceInfo = 1;
    private final int codeUserInfo = 2;
    private final int codeDeviceList = 3;
    private final int codeDeviceSetFormat = 4;

    /**
     * Self reference used as the Context and response listener inside the anonymous timer listener
     * and the request builders.
     */
    private Loading loadingActivity;
    private UserStore userStore;
    private DeviceStore deviceStore;

    /**
     * Built only on the auto-login path of onCreate, so it stays null otherwise; that is why the
     * offline branch of onConnectivityChanged checks for null.
     */
    private CountDownHelper timeoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loading);
        NotificationUtils.createNotificationChannels(this);
        loadingActivity = this;
        userStore = new UserStore();
        deviceStore = new DeviceStore();
        if (PrefsManager.getInstance().getBoolean("LoginAuto")) {
            // Any mode other than 2 logs in by device and goes straight to MainDevice; mode 2
            // fetches user info first and then the device list.
            if (PrefsManager.getInstance().getInt("LoginMode") != 2) {
                requestDeviceInfo();
            } else {
                requestUserInfo();
            }
            // The format request runs beside either login path; its reply never navigates or
            // cancels the timer, and a reply that cannot be parsed is ignored.
            requestDeviceSetFormat();
            // Must run before the timer is started further down, which would otherwise be null.
            initTimer();
            if (PrefsManager.getInstance().isXgEnabled()) {
                ((App) getApplication()).registerPush();
            }
            timeoutTimer.start();
        } else {
            // Without auto login, redirectTask fires after 1500 ms and posts the message whose
            // handler opens LoginMode.
            redirectHandler.postDelayed(redirectTask, 1500);
        }
        applyBackground();
        // Paired with the removal in onDestroy, because the list is reached through the class and
        // would otherwise keep holding a finished activity.
        NetBroadcastReceiver.listeners.add(this);
    }

    private void initTimer() {
        // 5000 ms in total with 1000 ms ticks; only the finish callback is used, so a user sees
        // the toast five seconds after start unless cancel came first.
        timeoutTimer = new CountDownHelper(5000L, 1000L);
        timeoutTimer.setOnFinishListener(new CountDownHelper.OnFinishListener() {
            @Override
            public void onFinish() {
                // Network type 3 gets the not-available message; every other type gets the long
                // effort_load toast.
                if (NetworkUtils.getNetworkType(loadingActivity) != 3) {
                    Toast toast = ToastUtil.makeText(R.string.effort_load);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    ToastUtil.makeText(R.string.network_not_available).show();
                }
            }
        });
    }

    private void applyBackground() {
        // The background comes from the App's current style, so the splash follows the chosen
        // theme.
        findViewById(R.id.rl_parent).setBackgroundResource(
                App.getInstance().getStyle().getBackgroundRes());
    }

    /**
     * Sends the saved login name, password and login type; the reply is handled under
     * codeDeviceInfo and leads to MainDevice or LoginMode.
     */
    private void requestDeviceInfo() {
        HttpRequest httpRequest = new HttpRequest(loadingActivity, codeDeviceInfo, false, "GetDeviceInfo");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        // The callers shown call this only when LoginMode is not 2, so they send the string "0";
        // the integer 1 is sent only for mode 2.
        if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
            params.put("deviceId", 1);
        } else {
            params.put("deviceId", "0");
        }
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        httpRequest.setResponseListener(loadingActivity);
        httpRequest.execute(params);
    }

    /**
     * The reply is handled under codeUserInfo; on success it stores the user and calls
     * requestDeviceList.
     */
    private void requestUserInfo() {
        HttpRequest httpRequest = new HttpRequest(loadingActivity, codeUserInfo, false, "GetUserInfo");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        httpRequest.setResponseListener(loadingActivity);
        httpRequest.execute(params);
    }

    /**
     * Sends the selected user and that user's saved device selection, then reconciles
     * SelectDeviceID locally right after dispatch, without waiting for the reply.
     */
    private void requestDeviceList() {
        HttpRequest httpRequest = new HttpRequest(loadingActivity, codeDeviceList, false, "GetDeviceList");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        // SelectUserID is written by the user-info branch of onResponse just before this method is
        // called.
        params.put("userId", PrefsManager.getInstance().getInt("SelectUserID"));
        params.put("devices",
                PrefsManager.getInstance().getStringWithId("SelectDevices",
                        PrefsManager.getInstance().getInt("SelectUserID")));
        httpRequest.setResponseListener(loadingActivity);
        httpRequest.execute(params);

        // Keep the selected device inside the saved selection, else pick the last one
        String devices = PrefsManager.getInstance().getStringWithId("SelectDevices",
                PrefsManager.getInstance().getInt("SelectUserID"));
        // An empty or missing selection resets the selected device to 0.
        if (!TextUtils.isEmpty(devices)) {
            if (devices.contains(",")) {
                // The current id is looked for as a whole entry, wherever it stands in the list,
                // so 2 does not count as present in "12,5". If it is not there, the last id is
                // chosen, e.g. "4,7,9" gives 9.
                if (!("," + devices + ",").contains("," +
                        PrefsManager.getInstance().getInt("SelectDeviceID") + ",")) {
                    String[] ids = devices.split(",");
                    PrefsManager.getInstance().putInt("SelectDeviceID",
                            Integer.valueOf(ids[ids.length - 1]));
                }
            } else {
                // A single saved id becomes the selection, e.g. "7" gives 7.
                PrefsManager.getInstance().putInt("SelectDeviceID",
                        Integer.valueOf(devices));
            }
        } else {
            PrefsManager.getInstance().putInt("SelectDeviceID", 0);
        }
    }

    /**
     * Asks for the device settings format in the device language; onResponse stores the result per
     * model and per locale country.
     */
    private void requestDeviceSetFormat() {
        HttpRequest httpRequest = new HttpRequest(loadingActivity, codeDeviceSetFormat, false, "GetDeviceSetFormat");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        // The ISO language code of the current locale, e.g. "en".
        params.put("language", getResources().getConfiguration().locale.getLanguage());
        httpRequest.setResponseListener(this);
        httpRequest.execute(params);
    }

    /**
     * One callback for all four requests, told apart by code. Any missing JSON key throws
     * JSONException; a login or list reply that cannot be read then returns to LoginMode, as a
     * refused one does, while a failed connection waits for onConnectivityChanged to try again.
     */
    @Override
    public void onResponse(String url, int code, String body) {
        try {
            // A body that is not a JSON object throws here and lands in the catch block.
            JSONObject jsonObject = new JSONObject(body);
            if (code == codeDeviceInfo) {
                if(jsonObject.getInt("Code") == 1) {
                    // The device id from the reply becomes the selection before the profile is
                    // stored.
                    PrefsManager.getInstance().putInt("SelectDeviceID",
                            jsonObject.getInt("DeviceId"));
                    ProfileInfo profileInfo = new ProfileInfo();
                    profileInfo.setDeviceId(jsonObject.getInt("DeviceId"));
                    profileInfo.setCellPhone(jsonObject.getString("CellPhone"));
                    profileInfo.setDeviceName(jsonObject.getString("DeviceName"));
                    profileInfo.setSerialNumber(jsonObject.getString("SerialNumber"));
                    profileInfo.setCarNum(jsonObject.getString("CarNum"));
                    profileInfo.setHireExpireDate(jsonObject.getString("HireExpireDate"));
                    profileInfo.setModelName(jsonObject.getString("ModelName"));
                    profileInfo.setModel(jsonObject.getInt("Model"));
                    // ShowDW is optional; every other key read here is required and throws if
                    // absent.
                    if (jsonObject.has("ShowDW")) {
                        profileInfo.setShowDW(jsonObject.getInt("ShowDW"));
                    }

                    profileInfo.setPhoneNum(jsonObject.getString("PhoneNum"));
                    profileInfo.setCarUserName(jsonObject.getString("CarUserName"));

                    profileInfo.setIsSOS(jsonObject.getString("IsSOS"));
                    profileInfo.setIsVibrate(jsonObject.getString("IsVibrate"));
                    profileInfo.setIsOffLine(jsonObject.getString("IsOffLine"));
                    profileInfo.setIsLowbat(jsonObject.getString("IsLowbat"));
                    profileInfo.setIsPowerOff(jsonObject.getString("IsPowerOff"));
                    profileInfo.setIsEnter(jsonObject.getString("IsEnter"));
                    profileInfo.setIsExit(jsonObject.getString("IsExit"));
                    profileInfo.setIsExpired(jsonObject.getString("IsExpired"));

                    profileInfo.setIsOpen(jsonObject.getString("IsOpen"));
                    profileInfo.setIsSound(jsonObject.getString("IsSound"));
                    profileInfo.setIsShake(jsonObject.getString("IsShake"));
                    // The server's "1" turns a notification switch on; any other string turns it
                    // off.
                    PrefsManager.getInstance().putBoolean("IsNoti",
                            profileInfo.getIsOpen().equals("1"));
                    PrefsManager.getInstance().putBoolean("IsNotiSound",
                            profileInfo.getIsSound().equals("1"));
                    PrefsManager.getInstance().putBoolean("IsNotiVibrate",
                            profileInfo.getIsShake().equals("1"));

                    deviceStore.insertDevice(profileInfo);
                    // Earlier activities are finished before MainDevice starts in a new task; this
                    // screen is not finished here.
                    App.getInstance().finishAllActivities();
                    Intent intent = new Intent(loadingActivity, MainDevice.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                } else {
                    ToastUtil.makeText(R.string.get_device_info_fail).show();
                    // Clearing LoginAuto makes the next launch take the delayed redirect to
                    // LoginMode instead of retrying.
                    PrefsManager.getInstance().putBoolean("LoginAuto", false);
                    // MService is stopped only when push is disabled.
                    if (!PrefsManager.getInstance().isXgEnabled()) {
                        stopService(new Intent(loadingActivity, MService.class));
                    }
                    Intent intent = new Intent(loadingActivity, LoginMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                // Cancelled on both success and refusal, so no timeout toast follows a device
                // reply.
                timeoutTimer.cancel();
            } else if (code == codeUserInfo) {
                if(jsonObject.getInt("Code") == 1) {
                    // Saved first because requestDeviceList reads SelectUserID to build its
                    // parameters.
                    PrefsManager.getInstance().putInt("SelectUserID",
                            jsonObject.getInt("UserID"));
                    TripRecord user = new TripRecord();
                    user.setUserId(jsonObject.getInt("UserID"));
                    user.setUserName(jsonObject.getString("UserName"));
                    user.setLoginName(jsonObject.getString("LoginName"));
                    user.setHeadImg(jsonObject.getString("HeadImg"));
                    user.setFirstName(jsonObject.getString("FirstName"));

                    user.setCellPhone(jsonObject.getString("CellPhone"));
                    user.setPrimaryEmail(jsonObject.getString("PrimaryEmail"));
                    user.setAddress(jsonObject.getString("Address1"));

                    user.setIsSOS(jsonObject.getString("IsSOS"));
                    user.setIsVibrate(jsonObject.getString("IsVibrate"));
                    user.setIsOffLine(jsonObject.getString("IsOffLine"));
                    user.setIsLowbat(jsonObject.getString("IsLowbat"));
                    user.setIsPowerOff(jsonObject.getString("IsPowerOff"));
                    user.setIsEnter(jsonObject.getString("IsEnter"));
                    user.setIsExit(jsonObject.getString("IsExit"));
                    user.setIsExpired(jsonObject.getString("IsExpired"));
                    user.setIsOpen(jsonObject.getString("IsOpen"));
                    user.setIsSound(jsonObject.getString("IsSound"));
                    user.setIsShake(jsonObject.getString("IsShake"));

                    PrefsManager.getInstance().putBoolean("IsNoti",
                            user.getIsOpen().equals("1"));
                    PrefsManager.getInstance().putBoolean("IsNotiSound",
                            user.getIsSound().equals("1"));
                    PrefsManager.getInstance().putBoolean("IsNotiVibrate",
                            user.getIsShake().equals("1"));

                    // After this only the logged-in user remains; the device-list reply then adds
                    // the other users.
                    userStore.deleteAll();
                    userStore.insert(user);
                    // The timer keeps running here; the device-list reply cancels it.
                    requestDeviceList();
                } else {
                    ToastUtil.makeText(R.string.get_user_info_fail).show();
                    PrefsManager.getInstance().putBoolean("LoginAuto", false);
                    if (!PrefsManager.getInstance().isXgEnabled()) {
                        stopService(new Intent(loadingActivity, MService.class));
                    }
                    Intent intent = new Intent(loadingActivity, LoginMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            } else if (code == codeDeviceList) {
                if(jsonObject.getInt("Code") == 1) {
                    int deviceCode = jsonObject.getInt("DeviceCode");
                    // The stored devices are cleared whatever DeviceCode is; only code 1 refills
                    // them, code 2 shows a no-data toast, and any other value leaves the store
                    // empty.
                    deviceStore.deleteAll();
                    if (deviceCode == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("DeviceList");
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject devJson = jsonArray.getJSONObject(i);
                            ProfileInfo profileInfo = new ProfileInfo();
                            profileInfo.setDeviceId(devJson.getInt("DeviceId"));
                            profileInfo.setCellPhone(devJson.getString("CellPhone"));
                            profileInfo.setDeviceName(devJson.getString("DeviceName"));
                            profileInfo.setSerialNumber(devJson.getString("SerialNumber"));
                            profileInfo.setCarNowStatus(devJson.getString("CarNowStatus"));
                            if (devJson.has("ShowDW")) {
                                profileInfo.setShowDW(devJson.getInt("ShowDW"));
                            }
                            if (devJson.has("Model")) {
                                profileInfo.setModel(devJson.getInt("Model"));
                            }
                            if (devJson.has("ModelName")) {
                                profileInfo.setModelName(devJson.getString("ModelName"));
                            }
                            profileInfo.setParentId(devJson.getString("ParentId"));
                            profileInfo.setIsSelected(devJson.getString("IsSelected"));
                            // Every listed device is stored at depth 1.
                            profileInfo.setDepth(1);
                            deviceStore.insertDevice(profileInfo);
                        }
                    } else if (deviceCode == 2) {
                        ToastUtil.makeText(R.string.no_data).show();
                    }
                    int userCode = jsonObject.getInt("UserCode");
                    if (userCode == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("UserList");
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject userJson = jsonArray.getJSONObject(i);
                            TripRecord user = new TripRecord();
                            user.setUserId(userJson.getInt("UserID"));
                            user.setUserName(userJson.getString("UserName"));
                            user.setHeadImg(userJson.getString("HeadImg"));
                            user.setParentId(userJson.getString("ParentID"));
                            user.setIsSelected(userJson.getString("IsSelected"));
                            // Other users are inserted at depth 1; the selected user updates its
                            // existing row instead of duplicating it.
                            if (user.getUserId() !=
                                    PrefsManager.getInstance().getInt("SelectUserID")) {
                                user.setDepth(1);
                                userStore.insert(user);
                            } else {
                                userStore.update(PrefsManager.getInstance().getInt("SelectUserID"), user);
                            }
                        }
                    } else if (userCode == 2) {
                        ToastUtil.makeText(R.string.no_data).show();
                    }
                    // Drop the removed devices from the saved selection
                    String removeDevices = jsonObject.getString("RemoveDevices");
                    if (!TextUtils.isEmpty(removeDevices)) {
                        String devices = PrefsManager.getInstance().getStringWithId(
                                "SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"));
                        if (devices.contains(",")) {
                            // Each removed id is taken out in turn, e.g. saved "3,5,7" with
                            // removal "5,3": 5 goes by the comma pattern to "3,7", then 3 is
                            // leading and goes to "7".
                            if (removeDevices.contains(",")) {
                                String[] ids = removeDevices.split(",");
                                for (String id : ids) {
                                    // Whole ids only: id 1 must not match inside 12
                                    if (!devices.startsWith(id + ",")) {
                                        devices = devices.replaceAll("," + id + "(?=,|$)", "");
                                    } else {
                                        // The text starts with id and a comma, so the first match
                                        // is the leading entry.
                                        devices = devices.replaceFirst(id + ",", "");
                                    }
                                }
                            } else {
                                if (!devices.startsWith(removeDevices + ",")) {
                                    devices = devices.replaceAll("," + removeDevices + "(?=,|$)", "");
                                } else {
                                    devices = devices.replaceFirst(removeDevices + ",", "");
                                }
                            }
                        } else {
                            // A single saved id is cleared only when it equals the removal string
                            // exactly.
                            if (devices.equals(removeDevices)) {
                                devices = "";
                            }
                        }
                        PrefsManager.getInstance().putStringWithId("SelectDevices",
                                PrefsManager.getInstance().getInt("SelectUserID"), devices);
                    }

                    // Either list answering with code 1 or 2 opens MainUser; any other pair of
                    // codes shows a toast and stays on this screen.
                    if (deviceCode == 1 || deviceCode == 2
                            || userCode == 1 || userCode == 2) {
                        App.getInstance().finishAllActivities();
                        startActivity(new Intent(loadingActivity, MainUser.class));
                        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                    } else {
                        ToastUtil.makeText(R.string.get_data_fail).show();
                    }
                } else {
                    ToastUtil.makeText(R.string.get_data_fail).show();
                    PrefsManager.getInstance().putBoolean("LoginAuto", false);
                    if (!PrefsManager.getInstance().isXgEnabled()) {
                        stopService(new Intent(loadingActivity, MService.class));
                    }
                    Intent intent = new Intent(loadingActivity, LoginMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                // Cancelled on every parsed list reply, including the case that only shows a
                // toast.
                timeoutTimer.cancel();
            } else if (code == codeDeviceSetFormat) {
                if (jsonObject.getInt("Code") == 1) {
                    JSONArray array = jsonObject.getJSONArray("list");
                    // Walks from last to first, so when two entries share a model the earlier
                    // entry is written last and wins; model "5" with country "US" uses the suffix
                    // "Model5LanguageUS".
                    for (int i = array.length() - 1; i >= 0; i--) {
                        JSONObject obj = array.getJSONObject(i);
                        PrefsManager.getInstance().putStringWithSuffix("DeviceSet",
                                "Model" + obj.getString("model") +
                                        "Language" + getResources().getConfiguration().locale.getCountry(),
                                obj.toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Format-request failures and the body "waring_internet_error" are ignored; other
            // unreadable replies leave LoginAuto set and MService running while going to
            // LoginMode.
            if (code != codeDeviceSetFormat && !body.equals("waring_internet_error")) {
                timeoutTimer.cancel();
                ToastUtil.makeText(R.string.get_data_fail).show();
                Intent intent = new Intent(loadingActivity, LoginMode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending redirect so a destroyed activity does not start LoginMode 1.5 s later.
        redirectHandler.removeCallbacks(redirectTask);
        NetBroadcastReceiver.listeners.remove(this);
    }

    @Override
    public void onConnectivityChanged() {
        // On any network type other than 3 the same requests as in onCreate are reissued and the
        // countdown restarts; on type 3 a pending countdown is cancelled.
        if (NetworkUtils.getNetworkType(this) != 3) {
            if (PrefsManager.getInstance().getBoolean("LoginAuto")) {
                if (PrefsManager.getInstance().getInt("LoginMode") != 2) {
                    requestDeviceInfo();
                } else {
                    requestUserInfo();
                }
                requestDeviceSetFormat();
                timeoutTimer.start();
            }
        } else {
            ToastUtil.makeText(R.string.network_not_available).show();
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true only lets the options menu be shown.
        return true;
    }

    /**
     * The no-argument Handler binds to the creating thread's looper, here the main thread. The
     * message contents are ignored, and every message finishes this screen and opens LoginMode.
     */
    public Handler redirectHandler = new Handler() {
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            intent.setClass(Loading.this, LoginMode.class);
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
        }
    };

    /**
     * Posted with a 1500 ms delay from onCreate; it only forwards to redirectHandler with an empty
     * message.
     */
    Runnable redirectTask = new Runnable() {
        public void run() {
            redirectHandler.sendEmptyMessage(0);
        }
    };

}
