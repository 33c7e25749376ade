/*
 * Runs the login screen: it takes a server address, a login name and a password for one of three
 * login modes, and restores remembered values and the chosen map provider from PrefsManager.
 * attemptLogin sends the "Login" request at once when the server matches the stored one, and in
 * every case starts a worker thread that reads the server path and sends the login itself when the
 * server differs. Every reply lands in onResponse, keyed by request code. Code 0 (login) leads to
 * 1 (device info), or to 2 (user info) and then 3 (device list), plus 4 (device set format). The
 * chained requests read the credentials and the SelectUserID, SelectDeviceID and SelectDevices
 * values that earlier steps write to PrefsManager.
 */
package com.yw.aodiheng;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.yw.db.DeviceStore;
import com.yw.db.UserStore;
import com.yw.model.ProfileInfo;
import com.yw.model.TripRecord;
import com.galletro.utils.AppConfig;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.yw.views.LoadingDialog;
import com.yw.views.ToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {

    /**
     * Holds this activity; HttpRequest uses it as both its context and its response listener.
     */
    private Login activity;

    private TextView titleView;
    private EditText serverEdit, loginNameEdit, passwordEdit;
    private ImageView iv1, iv2, iv3;
    private CheckBox cb_show_pass, cb_rem;
    private RadioGroup rg_map;
    private TextView tv_google;
    private DrawerLayout drawerLayout;
    private LinearLayout rightDrawer;
    /**
     * Only ever set to rightDrawer; the title's right button and the back key act on whatever this
     * points to.
     */
    private View currentDrawer;
    /**
     * Tracks whether the right drawer is open. onClick sets it at once, so a second tap closes the
     * drawer even before the drawer listener reports the open.
     */
    private boolean drawerOpen = false;

    /**
     * True when the last drawer event for any drawer view was a close; the back key uses it to
     * choose between closing the drawer and leaving the screen.
     */
    private boolean drawerClosed = true;

    private UserStore userStore;
    private DeviceStore deviceStore;

    /**
     * 1, 2 or 3 pick the title, hint and remembered-field keys in onCreate and the follow-up
     * request in onResponse; a missing intent extra leaves it 0, which fills no fields and sends
     * no follow-up after a successful login.
     */
    private int loginMode;

    /**
     * Written by attemptLogin before the worker thread starts and read by fetchServerPath on that
     * thread; false means the login request waits for the server-path fetch.
     */
    private boolean isServerMatch;

    /**
     * Compared against the "Code", "DeviceCode" and "UserCode" values in replies: codeOne marks
     * success, codeFour rejected credentials, and codeTwo is also accepted for the device-list
     * result.
     */
    private final int codeNone = 0;
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private final int codeFour = 4;

    /**
     * Each login attempt that passes validation runs this on a new Thread, because fetchServerPath
     * does blocking network I/O, which Android does not allow on the main thread.
     */
    private Runnable serverPathTask = new Runnable() {
        @Override
        public void run() {
            fetchServerPath();
        }
    };

    /**
     * Wires the views and restores map, server and per-mode login state. The map listener is
     * registered before the stored map type is applied, so that step can trigger the listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        activity = this;

        Intent intent = getIntent();
        // Falls back to 0 when the launching intent has no "loginMode" extra.
        loginMode = intent.getIntExtra("loginMode", 0);

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.rbtn_amap).setOnClickListener(this);
        findViewById(R.id.rbtn_baidu).setOnClickListener(this);
        findViewById(R.id.rbtn_google).setOnClickListener(this);
        userStore = new UserStore();
        deviceStore = new DeviceStore();

        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);
        iv3 = (ImageView) findViewById(R.id.iv3);

        iv1.setOnClickListener(this);
        iv2.setOnClickListener(this);
        iv3.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_title);
        tv_google = (TextView) findViewById(R.id.tv_google);
        serverEdit = (EditText) findViewById(R.id.et_server);
        loginNameEdit = (EditText) findViewById(R.id.et_login_name);
        passwordEdit = (EditText) findViewById(R.id.et_password);

        cb_rem = (CheckBox) findViewById(R.id.cb_rem);

        rg_map = (RadioGroup) findViewById(R.id.rg_map);

        // Each choice is stored twice: as the "MapType" name and as the "MapTypeInt" number that
        // onCreate reads back. The check call repeats the id already being reported.
        rg_map.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbtn_amap:
                        rg_map.check(R.id.rbtn_amap);
                        PrefsManager.getInstance().putString("MapType", "AMap");
                        PrefsManager.getInstance().putInt("MapTypeInt", 1);
                        break;
                    case R.id.rbtn_baidu:
                        rg_map.check(R.id.rbtn_baidu);
                        PrefsManager.getInstance().putString("MapType", "Baidu");
                        PrefsManager.getInstance().putInt("MapTypeInt", 2);
                        break;
                    case R.id.rbtn_google:
                        // Both branches select Google and store "Google"; they differ only in
                        // MapTypeInt. Example: Play services present with a "zh_CN" locale and
                        // AppConfig.googleMapEnabled false fails the second test, so 4 is stored;
                        // the same device with an "en_US" locale stores 3.
                        if (isGooglePlayAvailable()
                                && (!Locale.getDefault().toString().contains("zh") || AppConfig.googleMapEnabled)) {
                            rg_map.check(R.id.rbtn_google);
                            PrefsManager.getInstance().putString("MapType", "Google");
                            PrefsManager.getInstance().putInt("MapTypeInt", 3);
                        } else {
                            rg_map.check(R.id.rbtn_google);
                            PrefsManager.getInstance().putString("MapType", "Google");
                            PrefsManager.getInstance().putInt("MapTypeInt", 4);
                        }
                        break;
                }
            }
        });

        // Checking a button here can fire the listener above, which rewrites the prefs; for Google
        // that recomputes 3 or 4 from current conditions. Any stored value outside 1 to 4 falls
        // back to Baidu and saves that choice.
        switch (PrefsManager.getInstance().getInt("MapTypeInt")) {
            case 1:
                rg_map.check(R.id.rbtn_amap);
                break;
            case 2:
                rg_map.check(R.id.rbtn_baidu);
                break;
            case 3:
                rg_map.check(R.id.rbtn_google);
                break;
            case 4:
                rg_map.check(R.id.rbtn_google);
                break;
            default:
                rg_map.check(R.id.rbtn_baidu);
                PrefsManager.getInstance().putString("MapType", "Baidu");
                PrefsManager.getInstance().putInt("MapTypeInt", 2);
                break;
        }

        drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        rightDrawer = (LinearLayout) this.findViewById(R.id.right_drawer);
        currentDrawer = rightDrawer;

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Keeps drawerOpen and drawerClosed in step when the user swipes a drawer rather than
        // tapping the button.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerClosed = false;
                if (drawerView == rightDrawer) {
                    drawerOpen = true;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerClosed = true;
                if (drawerView == rightDrawer) {
                    drawerOpen = false;
                }
            }

            @Override
            public void onDrawerStateChanged(int arg0) {
            }
        });

        // Restores the server last saved by fetchServerPath; attemptLogin compares the field
        // against that value to decide whether a fresh fetch must come first.
        serverEdit.setText(PrefsManager.getInstance().getString("Server"));
        // Each mode has its own remember flag and name and password keys; the name is filled
        // whatever the flag says, and the password only when the flag is set.
        if (loginMode == 1) {
            titleView.setText(R.string.LoginForID);
            cb_rem.setChecked(PrefsManager.getInstance().getBoolean("IMEIRemPwd"));
            loginNameEdit.setHint(R.string.IMEI_hint);
            loginNameEdit.setText(PrefsManager.getInstance().getString("LoginIMEI"));
            if (cb_rem.isChecked()) {
                passwordEdit.setText(PrefsManager.getInstance().getString("LoginIMEIPwd"));
            }
        } else if (loginMode == 2) {
            titleView.setText(R.string.LoginbyUserName);
            cb_rem.setChecked(PrefsManager.getInstance().getBoolean("UserRemPwd"));
            loginNameEdit.setText(PrefsManager.getInstance().getString("LoginUser"));
            loginNameEdit.setHint(R.string.user_hint);
            if (cb_rem.isChecked()) {
                passwordEdit.setText(PrefsManager.getInstance().getString("LoginUserPwd"));
            }
        } else if (loginMode == 3) {
            titleView.setText(R.string.LoginbyPlate);
            cb_rem.setChecked(PrefsManager.getInstance().getBoolean("CarPlateRemPwd"));
            loginNameEdit.setText(PrefsManager.getInstance().getString("LoginCarPlate"));
            loginNameEdit.setHint(R.string.car_plate_hint);
            if (cb_rem.isChecked()) {
                passwordEdit.setText(PrefsManager.getInstance().getString("LoginCarPlatePwd"));
            }
        }

        // The clear icon appears on any edit and hides again only when the trimmed text is empty,
        // so a field holding just spaces hides it; tapping the icon clears the field in onClick.
        serverEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面内容发生变化的时候回调的方法
                iv1.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(serverEdit.getText().toString().trim())) {
                    iv1.setVisibility(View.INVISIBLE);
                }
            }
        });

        loginNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面内容发生变化的时候回调的方法
                iv2.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(loginNameEdit.getText().toString().trim())) {
                    iv2.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面内容发生变化的时候回调的方法
                iv3.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
                    iv3.setVisibility(View.INVISIBLE);
                }
            }
        });

        cb_show_pass = (CheckBox) findViewById(R.id.cb_show_pass);

        // Changing the input type can move the caret, so both branches put it back at the end of
        // the current text.
        cb_show_pass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Editable etable = passwordEdit.getText();
                    Selection.setSelection(etable, etable.length());
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Editable etable = passwordEdit.getText();
                    Selection.setSelection(etable, etable.length());
                }
            }
        });

        applyTheme();
    }

    /**
     * Takes backgrounds and the login button's text colour from the style App returns, so the
     * screen follows the app-wide theme.
     */
    private void applyTheme() {

        findViewById(R.id.rl_parent).setBackgroundResource(App.getInstance().getStyle().getBackgroundRes());
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
        findViewById(R.id.btn_login).setBackgroundResource(App.getInstance().getStyle().getButtonBackground());
        ((Button) findViewById(R.id.btn_login)).setTextColor(getResources().getColor(App.getInstance().getStyle().getSecondaryTextColorRes()));
    }

    /**
     * Handles the title buttons, login, the map radio buttons and the three clear icons.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finishWithTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                break;
            case R.id.btn_right:
                // Toggles the right drawer and updates drawerOpen at once instead of waiting for
                // the drawer listener.
                if (currentDrawer == rightDrawer) {
                    if (!drawerOpen) {
                        drawerLayout.openDrawer(rightDrawer);
                        drawerOpen = true;
                        currentDrawer = rightDrawer;
                    } else {
                        drawerLayout.closeDrawer(rightDrawer);
                        drawerOpen = false;
                    }
                }
                break;
            case R.id.btn_login:
                attemptLogin();
                break;
            // Picking a map only closes the drawer here; rg_map's change listener saves the
            // choice.
            case R.id.rbtn_amap:
                drawerLayout.closeDrawer(rightDrawer);
                drawerOpen = false;
                break;
            case R.id.rbtn_baidu:
                drawerLayout.closeDrawer(rightDrawer);
                drawerOpen = false;
                break;
            case R.id.rbtn_google:
                drawerLayout.closeDrawer(rightDrawer);
                drawerOpen = false;
                break;
            case R.id.iv1:
                serverEdit.getText().clear();
                break;
            case R.id.iv2:
                loginNameEdit.getText().clear();
                break;
            case R.id.iv3:
                passwordEdit.getText().clear();
                break;
        }
    }

    private void attemptLogin() {
        String replace = serverEdit.getText().toString().trim().replace("http://", "");
        String loginName = loginNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();

        // An empty server, name or password shows a toast and returns before the worker thread
        // starts, so nothing is fetched or sent.
        if (TextUtils.isEmpty(replace)) {
            ToastUtil.makeText(R.string.no_null).show();
            return;
        } else if (TextUtils.isEmpty(loginName)) {
            ToastUtil.makeText(R.string.no_null).show();
            return;
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.makeText(R.string.no_null).show();
            return;
        } else if (replace.equals(PrefsManager.getInstance().getString("Server"))) {
            isServerMatch = true;
            HttpRequest request = new HttpRequest(activity, 0,
                    getResources().getString(R.string.login_loading), "Login");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("program", "aodiheng");
            params.put("loginName", loginName);
            params.put("password", password);
            params.put("loginType", loginMode);
            params.put("phoneType", 1);
            params.put("appId", "");
            params.put("language", Locale.getDefault().toString());
            request.setResponseListener(activity);
            request.execute(params);
        } else {
            // On a mismatch no request is sent here; fetchServerPath sends it once the new path is
            // stored.
            isServerMatch = false;
        }
        // Reached in both the match and the mismatch case, so every valid attempt re-reads the
        // server path.
        new Thread(serverPathTask).start();
    }

    /**
     * Request code 1. The credentials come from the "LoginName" and "LoginPwd" prefs that the
     * code-0 handler writes just before calling this. Mode 2 sends the stored selected device; any
     * other mode sends "0".
     */
    private void requestDeviceInfo() {
        HttpRequest request = new HttpRequest(activity, 1, true,
                "GetDeviceInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        if (loginMode == 2) {
            params.put("deviceId", PrefsManager.getInstance().getInt("SelectDeviceID"));
        } else {
            params.put("deviceId", "0");
        }
        params.put("loginType", loginMode);
        request.setResponseListener(activity);
        request.execute(params);
    }

    /**
     * Request code 2; its success handler stores SelectUserID, which requestDeviceList then reads.
     */
    private void requestUserInfo() {
        HttpRequest request = new HttpRequest(activity, 2, true, "GetUserInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", loginMode);
        request.setResponseListener(activity);
        request.execute(params);
    }

    /**
     * Request code 3, followed by a local update of SelectDeviceID from the user's SelectDevices
     * list; the request parameters do not use SelectDeviceID.
     */
    private void requestDeviceList() {
        HttpRequest request = new HttpRequest(activity, 3, true,
                "GetDeviceList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", loginMode);
        params.put("userId", PrefsManager.getInstance().getInt("SelectUserID"));
        params.put("devices", PrefsManager.getInstance().getStringWithId("SelectDevices",
                PrefsManager.getInstance().getInt("SelectUserID")));
        request.setResponseListener(activity);
        request.execute(params);

        // Example with "5,9,12": a selected 9 is kept, a selected 4 becomes 12 (the last entry), a
        // lone "7" becomes 7, and an empty list gives 0. Wrapping the list in commas stops id 1
        // from matching inside 12. A non-numeric entry makes Integer.valueOf throw
        // NumberFormatException.
        String s = PrefsManager.getInstance().getStringWithId("SelectDevices",
                PrefsManager.getInstance().getInt("SelectUserID"));
        if (!TextUtils.isEmpty(s)) {
            if (s.contains(",")) {
                if (!("," + s + ",").contains("," + PrefsManager.getInstance().getInt("SelectDeviceID") + ",")) {
                    String[] ss = s.split(",");
                    PrefsManager.getInstance().putInt("SelectDeviceID", Integer.valueOf(ss[ss.length - 1]));
                }
            } else {
                PrefsManager.getInstance().putInt("SelectDeviceID", Integer.valueOf(s));
            }
        } else {
            PrefsManager.getInstance().putInt("SelectDeviceID", 0);
        }
    }

    /**
     * Request code 4, sent after every successful login whatever the mode. loginType comes from
     * the "LoginMode" pref, which the code-0 handler writes before calling this.
     */
    private void requestDeviceSetFormat() {
        HttpRequest request = new HttpRequest(activity, 4, false,
                "GetDeviceSetFormat");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        params.put("language", Locale.getDefault().toString());

        request.setResponseListener(this);
        request.execute(params);
    }

    /**
     * Dispatches on requestCode. A reply that is not JSON, or lacks a key read with getInt or
     * getString, throws JSONException; the catch at the end logs it, and prefs and stores written
     * before the throw stay written.
     */
    @Override
    public void onResponse(String requestTag, int requestCode, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (requestCode == 0) {
                int code = json.getInt("Code");
                if (code == codeOne) {
                    // These values must be saved before the follow-up requests, because those
                    // requests read the credentials back from prefs rather than from the fields.
                    PrefsManager.getInstance().putString("LoginName", loginNameEdit.getText().toString().trim());
                    PrefsManager.getInstance().putString("LoginPwd", passwordEdit.getText().toString().trim());
                    PrefsManager.getInstance().putInt("LoginMode", loginMode);
                    switch (loginMode) {
                        case 1:
                            PrefsManager.getInstance().putBoolean("IMEIRemPwd", cb_rem.isChecked());
                            if (cb_rem.isChecked()) {
                                PrefsManager.getInstance().putString("LoginIMEI", loginNameEdit.getText().toString().trim());
                                PrefsManager.getInstance().putString("LoginIMEIPwd", passwordEdit.getText().toString().trim());
                            }
                            requestDeviceInfo();
                            break;
                        case 2:
                            PrefsManager.getInstance().putBoolean("UserRemPwd", cb_rem.isChecked());
                            if (cb_rem.isChecked()) {
                                PrefsManager.getInstance().putString("LoginUser", loginNameEdit.getText().toString().trim());
                                PrefsManager.getInstance().putString("LoginUserPwd", passwordEdit.getText().toString().trim());
                            }
                            requestUserInfo();
                            break;
                        case 3:
                            PrefsManager.getInstance().putBoolean("CarPlateRemPwd", cb_rem.isChecked());
                            if (cb_rem.isChecked()) {
                                PrefsManager.getInstance().putString("LoginCarPlate", loginNameEdit.getText().toString().trim());
                                PrefsManager.getInstance().putString("LoginCarPlatePwd", passwordEdit.getText().toString().trim());
                            }
                            requestDeviceInfo();
                            break;
                    }
                    // Wrapped separately so a malformed warnMsg cannot stop the isPay, push and
                    // device-set steps that follow.
                    try {
                        if (json.has("warnMsg") && json.getString("warnMsg") != null && json.getString("warnMsg").length() > 0) {
                            ToastUtil.makeText(json.getString("warnMsg")).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //isPay是否需要支付(1需要0不需要)
                    if (json.has("isPay")) {
                        // Any value other than 1 stores false; a missing key leaves the earlier
                        // pref as it was.
                        PrefsManager.getInstance().putBoolean("IsPay", json.getInt("isPay") == 1);
                    }
                    //推送提醒开关
                    if (json.has("xg") && json.getInt("xg") == 1) {
                        // Push registration happens only when the reply carries xg equal to 1; a
                        // missing or different value turns the setting off.
                        PrefsManager.getInstance().setXgEnabled(true);
                        App app = (App) getApplication();
                        app.registerPush();
                    } else {
                        PrefsManager.getInstance().setXgEnabled(false);
                    }
                    // Mirrors the remember checkbox, so remembering the password also sets the
                    // auto-login flag.
                    PrefsManager.getInstance().putBoolean("LoginAuto", cb_rem.isChecked());
                    requestDeviceSetFormat();
                } else if (code == codeFour) {
                    // A code-4 reply shows the error for the current mode; mode 0 shows nothing,
                    // and any other code shows the generic failure.
                    switch (loginMode) {
                        case 1:
                            ToastUtil.makeText(R.string.IMEI_or_pwd_error).show();
                            break;
                        case 2:
                            ToastUtil.makeText(R.string.user_or_pwd_error).show();
                            break;
                        case 3:
                            ToastUtil.makeText(R.string.car_plate_or_pwd_error).show();
                            break;
                        default:
                            break;
                    }
                } else {
                    ToastUtil.makeText(R.string.login_fail).show();
                }
            } else if (requestCode == 1) {
                int code = json.getInt("Code");
                if (code == codeOne) {
                    PrefsManager.getInstance().putInt("SelectDeviceID", json.getInt("DeviceId"));
                    ProfileInfo profileInfo = new ProfileInfo();
                    profileInfo.setDeviceId(json.getInt("DeviceId"));
                    profileInfo.setCellPhone(json.getString("CellPhone"));
                    profileInfo.setDeviceName(json.getString("DeviceName"));
                    profileInfo.setSerialNumber(json.getString("SerialNumber"));
                    profileInfo.setCarNum(json.getString("CarNum"));
                    profileInfo.setHireExpireDate(json.getString("HireExpireDate"));
                    profileInfo.setModelName(json.getString("ModelName"));
                    profileInfo.setModel(json.getInt("Model"));
                    if (json.has("ShowDW")) {
                        profileInfo.setShowDW(json.getInt("ShowDW"));
                    }
                    profileInfo.setPhoneNum(json.getString("PhoneNum"));
                    profileInfo.setCarUserName(json.getString("CarUserName"));
                    profileInfo.setIsSOS(json.getString("IsSOS"));
                    profileInfo.setIsVibrate(json.getString("IsVibrate"));
                    profileInfo.setIsOffLine(json.getString("IsOffLine"));
                    profileInfo.setIsLowbat(json.getString("IsLowbat"));
                    profileInfo.setIsPowerOff(json.getString("IsPowerOff"));
                    profileInfo.setIsEnter(json.getString("IsEnter"));
                    profileInfo.setIsExit(json.getString("IsExit"));
                    profileInfo.setIsExpired(json.getString("IsExpired"));
                    profileInfo.setIsOpen(json.getString("IsOpen"));
                    profileInfo.setIsSound(json.getString("IsSound"));
                    profileInfo.setIsShake(json.getString("IsShake"));

                    // The notification prefs are true only when the matching flag string is
                    // exactly "1".
                    PrefsManager.getInstance().putBoolean("IsNoti", profileInfo.getIsOpen().equals("1"));
                    PrefsManager.getInstance().putBoolean("IsNotiSound", profileInfo.getIsSound().equals("1"));
                    PrefsManager.getInstance().putBoolean("IsNotiVibrate", profileInfo.getIsShake().equals("1"));
                    deviceStore.insertDevice(profileInfo);
                    App.getInstance().finishAllActivities();
                    Intent intent = new Intent(activity, MainDevice.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    ToastUtil.makeText(R.string.get_device_info_fail).show();
                }
            } else if (requestCode == 2) {
                int code = json.getInt("Code");
                if (code == codeOne) {
                    PrefsManager.getInstance().putInt("SelectUserID", json.getInt("UserID"));
                    TripRecord userInfo = new TripRecord();
                    userInfo.setUserId(json.getInt("UserID"));
                    userInfo.setUserName(json.getString("UserName"));
                    userInfo.setLoginName(json.getString("LoginName"));
                    userInfo.setHeadImg(json.getString("HeadImg"));
                    userInfo.setFirstName(json.getString("FirstName"));
                    userInfo.setCellPhone(json.getString("CellPhone"));
                    userInfo.setPrimaryEmail(json.getString("PrimaryEmail"));
                    userInfo.setAddress(json.getString("Address1"));
                    userInfo.setIsSOS(json.getString("IsSOS"));
                    userInfo.setIsVibrate(json.getString("IsVibrate"));
                    userInfo.setIsOffLine(json.getString("IsOffLine"));
                    userInfo.setIsLowbat(json.getString("IsLowbat"));
                    userInfo.setIsPowerOff(json.getString("IsPowerOff"));
                    userInfo.setIsEnter(json.getString("IsEnter"));
                    userInfo.setIsExit(json.getString("IsExit"));
                    userInfo.setIsExpired(json.getString("IsExpired"));
                    userInfo.setIsOpen(json.getString("IsOpen"));
                    userInfo.setIsSound(json.getString("IsSound"));
                    userInfo.setIsShake(json.getString("IsShake"));
                    PrefsManager.getInstance().putBoolean("IsNoti", userInfo.getIsOpen().equals("1"));
                    PrefsManager.getInstance().putBoolean("IsNotiSound", userInfo.getIsSound().equals("1"));
                    PrefsManager.getInstance().putBoolean("IsNotiVibrate", userInfo.getIsShake().equals("1"));
                    userStore.deleteAll();
                    userStore.insert(userInfo);
                    requestDeviceList();
                } else {
                    ToastUtil.makeText(R.string.get_user_info_fail).show();
                }
            } else if (requestCode == 3) {
                int code = json.getInt("Code");
                // The device store is cleared whenever Code is 1, before DeviceCode is checked, so
                // a DeviceCode other than 1 leaves no stored devices.
                if (code == codeOne) {
                    int deviceCode = json.getInt("DeviceCode");
                    deviceStore.deleteAll();
                    if (deviceCode == codeOne) {
                        JSONArray devices = json.getJSONArray("DeviceList");
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject device = devices.getJSONObject(i);
                            ProfileInfo profileInfo = new ProfileInfo();
                            profileInfo.setDeviceId(device.getInt("DeviceId"));
                            profileInfo.setCellPhone(device.getString("CellPhone"));
                            profileInfo.setDeviceName(device.getString("DeviceName"));
                            profileInfo.setSerialNumber(device.getString("SerialNumber"));
                            profileInfo.setCarNowStatus(device.getString("CarNowStatus"));
                            if (device.has("ShowDW")) {
                                profileInfo.setShowDW(device.getInt("ShowDW"));
                            }
                            if (device.has("Model")) {
                                profileInfo.setModel(device.getInt("Model"));
                            }
                            if (device.has("ModelName")) {
                                profileInfo.setModelName(device.getString("ModelName"));
                            }
                            profileInfo.setParentId(device.getString("ParentId"));
                            profileInfo.setIsSelected(device.getString("IsSelected"));
                            // List devices are stored at depth 1; ShowDW, Model and ModelName are
                            // optional per device, while the other keys must be present.
                            profileInfo.setDepth(1);
                            deviceStore.insertDevice(profileInfo);
                        }
                    }

                    int userCode = json.getInt("UserCode");
                    if (userCode == 1) {
                        JSONArray users = json.getJSONArray("UserList");
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            TripRecord userInfo = new TripRecord();
                            userInfo.setUserId(user.getInt("UserID"));
                            userInfo.setUserName(user.getString("UserName"));
                            userInfo.setHeadImg(user.getString("HeadImg"));
                            userInfo.setParentId(user.getString("ParentID"));
                            userInfo.setIsSelected(user.getString("IsSelected"));
                            // The logged-in user is already stored from the user-info step, so its
                            // list entry updates that row; every other user is inserted at depth
                            // 1.
                            if (userInfo.getUserId() != PrefsManager.getInstance().getInt("SelectUserID")) {
                                userInfo.setDepth(1);
                                userStore.insert(userInfo);
                            } else {
                                userStore.update(PrefsManager.getInstance().getInt("SelectUserID"), userInfo);
                            }
                        }
                    }

                    // Removes the ids in RemoveDevices from the saved selection. Example with
                    // "3,12,1": removing "1" (not a prefix) applies ",1(?=,|$)" and gives "3,12";
                    // removing "3" (the prefix "3,") gives "12,1". A single selected id is cleared
                    // only when it equals the whole RemoveDevices string.
                    String removeDevices = json.getString("RemoveDevices");
                    if (!TextUtils.isEmpty(removeDevices)) {
                        String selectDevices = PrefsManager.getInstance().getStringWithId("SelectDevices",
                                PrefsManager.getInstance().getInt("SelectUserID"));
                        if (selectDevices.contains(",")) {
                            if (removeDevices.contains(",")) {
                                String rds[] = removeDevices.split(",");
                                for (String s : rds) {
                                    // Whole ids only: id 1 must not match inside 12
                                    if (!selectDevices.startsWith(s + ",")) {
                                        selectDevices = selectDevices.replaceAll("," + s + "(?=,|$)", "");
                                    } else {
                                        selectDevices = selectDevices.replaceFirst(s + ",", "");
                                    }
                                }
                            } else {
                                if (!selectDevices.startsWith(removeDevices + ",")) {
                                    selectDevices = selectDevices.replaceAll("," + removeDevices + "(?=,|$)", "");
                                } else {
                                    selectDevices = selectDevices.replaceFirst(removeDevices + ",", "");
                                }
                            }
                        } else {
                            if (selectDevices.equals(removeDevices)) {
                                selectDevices = "";
                            }
                        }
                        PrefsManager.getInstance().putStringWithId("SelectDevices",
                                PrefsManager.getInstance().getInt("SelectUserID"), selectDevices);
                    }
                    // Opens MainUser when either the device part or the user part reported 1 or 2,
                    // after clearing App's cached devices; if both report something else, only a
                    // toast is shown.
                    if (deviceCode == codeOne || deviceCode == codeTwo || userCode == codeOne || userCode == codeTwo) {
                        App.clearCachedDevices();
                        App.getInstance().finishAllActivities();
                        startActivity(new Intent(activity, MainUser.class));
                    } else {
                        ToastUtil.makeText(R.string.get_data_fail).show();
                    }
                } else {
                    ToastUtil.makeText(R.string.get_data_fail).show();
                }
            } else if (requestCode == 4) {
                int code = json.getInt("Code");
                if (code == codeOne) {
                    JSONArray list = json.getJSONArray("list");
                    for (int i = list.length() - 1; i >= 0; i--) {
                        JSONObject deviceSet = list.getJSONObject(i);
                        PrefsManager.getInstance().putStringWithSuffix("DeviceSet",
                                "Model" + deviceSet.getString("model") + "Language" + Locale.getDefault().toString(),
                                deviceSet.toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Fetches the server path; sends the login afterwards unless it was already sent.
    public void fetchServerPath() {
        // Runs on the worker thread. The handlers were created on the main thread with the default
        // Looper, so the dialog and toast work they do is posted back there. The wait dialog
        // appears only when the login depends on this fetch.
        if (!isServerMatch) {
            waitHandler.sendEmptyMessage(0);
        }
        try {
            // Only the first line of the response is kept as the server path; reads time out after
            // 10 seconds.
            URL url = new URL(AppConfig.serverListUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = reader.readLine();
            Log.i("ServerPath", line);

            reader.close();
            urlConnection.disconnect();

            // The server field and the fetched path are saved together and only after the fetch
            // succeeds, so the next attempt with the same server takes the direct path in
            // attemptLogin.
            PrefsManager.getInstance().putString("Server", serverEdit.getText().toString().trim().replace("http://", ""));
            PrefsManager.getInstance().putString("ServerPath", line);

            // On a mismatch, the dialog is hidden and the login is sent from here with the same
            // parameters attemptLogin uses.
            if (!isServerMatch) {
                dismissHandler.sendEmptyMessage(0);
                String loginName = loginNameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                HttpRequest request = new HttpRequest(this, 0,
                        getString(R.string.login_loading), "Login");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("program", "aodiheng");
                params.put("loginName", loginName);
                params.put("password", password);
                params.put("loginType", loginMode);
                params.put("phoneType", 1);
                params.put("appId", "");
                params.put("language", Locale.getDefault().toString());

                request.setResponseListener(this);
                request.execute(params);
            }
        } catch (IOException e) {
            // A failed fetch leaves "Server" and "ServerPath" unchanged. It hides the dialog and
            // shows the network error only when the login was waiting on it; otherwise only the
            // stack trace is printed.
            if (!isServerMatch) {
                dismissHandler.sendEmptyMessage(0);
                errorHandler.sendEmptyMessage(0);
            }
            e.printStackTrace();
        }
    }

    /**
     * Created on first show and set back to null on hide, so the next show builds a new dialog
     * with the message given then.
     */
    private LoadingDialog loadingDialog = null;

    private void showLoading(String txt) {
        // BadTokenException occurs when the dialog's window cannot be attached, for example after
        // the activity has gone; it is ignored so the caller's handler does not fail.
        try {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(activity);
                loadingDialog.setMessage(txt);
                loadingDialog.setCancelable(false);
            }
            loadingDialog.show();
        } catch (WindowManager.BadTokenException e) {

        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * waitHandler, dismissHandler and errorHandler each ignore the message contents;
     * fetchServerPath posts empty messages to them from the worker thread.
     */
    private Handler waitHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                showLoading(getResources().getString(R.string.wait));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler dismissHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                hideLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                ToastUtil.makeText(R.string.waring_internet_error).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * True only for ConnectionResult.SUCCESS; any other status, such as services missing or
     * needing an update, counts as unavailable.
     */
    private boolean isGooglePlayAvailable() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Back closes an open drawer instead of leaving the screen, and leaves with the zoom animation
     * only when drawerClosed is true; the key is consumed in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (drawerClosed) {
                finishWithTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            } else {
                drawerLayout.closeDrawer(currentDrawer);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
