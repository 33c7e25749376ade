/*
 * Password change screen. Three fields each have a clear icon that appears while typing and hides
 * once the trimmed text is empty. Submitting checks that all fields are filled and that the new
 * password matches its confirmation, then sends ChangePassword with the saved login details. When
 * isXgEnabled is false, the MService notification service is stopped on submit. It is restarted
 * when IsNoti is on, after success, after a failure code and after an unreadable reply. On success
 * the new password replaces the saved login password and the remembered password for the current
 * login mode.
 */
package com.yw.aodiheng;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.yw.aodiheng.service.MService;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.HttpRequest.ResponseListener;
import com.yw.views.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwd extends BaseActivity implements View.OnClickListener, ResponseListener {
    private ChangePwd activity;
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private ImageView clearOldIcon;
    private ImageView clearNewIcon;
    private ImageView clearConfirmIcon;
    private final int defaultValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_pwd);
        activity = this;
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        clearOldIcon = (ImageView) findViewById(R.id.iv1);
        clearNewIcon = (ImageView) findViewById(R.id.iv2);
        clearConfirmIcon = (ImageView) findViewById(R.id.iv3);
        clearOldIcon.setOnClickListener(this);
        clearNewIcon.setOnClickListener(this);
        clearConfirmIcon.setOnClickListener(this);

        oldPwdEdit = (EditText) findViewById(R.id.et_pwd);
        newPwdEdit = (EditText) findViewById(R.id.et_pwd_new);
        confirmPwdEdit = (EditText) findViewById(R.id.et_pwds_new);

        // The three watchers work the same way. Any change shows the field's clear icon, and the
        // icon hides again only when the trimmed text is empty after the change.
        oldPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
                clearOldIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Whitespace-only input counts as empty, so the clear icon hides even though the
                // field still holds spaces.
                if (TextUtils.isEmpty(oldPwdEdit.getText().toString().trim())) {
                    clearOldIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
        newPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
                clearNewIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (TextUtils.isEmpty(newPwdEdit.getText().toString().trim())) {
                    clearNewIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
        confirmPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
                clearConfirmIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (TextUtils.isEmpty(confirmPwdEdit.getText().toString().trim())) {
                    clearConfirmIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        applyTheme();
    }

    private void applyTheme() {
        View titleView = findViewById(R.id.rl_title);
        titleView.setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance()
                .getStyle().getTopLineBackground());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // Leaving uses the same slide-out animation as the back key and a successful
                // change.
                finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case R.id.btn_ok:
                submitChange();
                break;
            case R.id.iv1:
                // Each clear icon empties its own field. The field's watcher then hides the icon.
                oldPwdEdit.getText().clear();
                break;
            case R.id.iv2:
                newPwdEdit.getText().clear();
                break;
            case R.id.iv3:
                confirmPwdEdit.getText().clear();
                break;
            default:
                break;
        }
    }

    private void submitChange() {
        String oldPwd = oldPwdEdit.getText().toString().trim();
        String newPwd = newPwdEdit.getText().toString().trim();
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        // An empty old, new or confirmation field, after trimming, cancels submission without any
        // message.
        if (TextUtils.isEmpty(oldPwd)) {
            return;
        }
        if (TextUtils.isEmpty(newPwd)) {
            return;
        }
        if (TextUtils.isEmpty(confirmPwd)) {
            return;
        }

        // Comparison is on the trimmed values, so "abc " and "abc" count as matching.
        if (!newPwd.equals(confirmPwd)) {
            ToastUtil.makeText(R.string.pwd_different).show();
            return;
        }

        HttpRequest request = new HttpRequest(activity, 0, true, "ChangePassword");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The request authenticates with the saved login name, password and mode, and sends the
        // old and new passwords alongside.
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        params.put("oldPassword", oldPwd);
        params.put("newPassword", newPwd);
        request.setResponseListener(this);
        request.execute(params);

        // The notification service is stopped right after the request starts. onResponse restarts
        // it when IsNoti is on.
        if (!PrefsManager.getInstance().isXgEnabled()) {
            stopService(new Intent(activity, MService.class));    //停止通知栏服务
        }
    }

    @Override
    public void onResponse(String requestUrl, int requestType, String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            if (requestType == 0) {                    //更新密码
                int code = jsonObj.getInt("Code");
                if (code == 1) {
                    // The saved login password is replaced with the field's trimmed new value.
                    PrefsManager.getInstance().putString("LoginPwd", newPwdEdit.getText().toString().trim());
                    // Login modes 1, 2 and 3 each keep their own remembered password. It is
                    // updated only when that mode's remember flag is set, and other modes change
                    // nothing.
                    switch (PrefsManager.getInstance().getInt("LoginMode")) {
                        case 1:
                            if (PrefsManager.getInstance().getBoolean("IMEIRemPwd"))
                                PrefsManager.getInstance().putString("LoginIMEIPwd", newPwdEdit.getText().toString().trim());
                            break;
                        case 2:
                            if (PrefsManager.getInstance().getBoolean("UserRemPwd"))
                                PrefsManager.getInstance().putString("LoginUserPwd", newPwdEdit.getText().toString().trim());
                            break;
                        case 3:
                            if (PrefsManager.getInstance().getBoolean("CarPlateRemPwd"))
                                PrefsManager.getInstance().putString("LoginCarPlatePwd", newPwdEdit.getText().toString().trim());
                            break;
                        default:
                            break;
                    }
                    ToastUtil.makeText(R.string.updated_success).show();
                    // The service is restarted only when push is disabled and the user has
                    // notifications turned on, the same rule as in the failure and parse-error
                    // branches.
                    if (!PrefsManager.getInstance().isXgEnabled())
                        if (PrefsManager.getInstance().getBoolean("IsNoti"))
                            startService(new Intent(ChangePwd.this, MService.class));  //修改密码成功，启动通知栏服务

                    finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    // Any code other than 1 leaves the saved passwords unchanged.
                    ToastUtil.makeText(R.string.alter_fail).show();

                    if (!PrefsManager.getInstance().isXgEnabled())
                        if (PrefsManager.getInstance().getBoolean("IsNoti"))
                            startService(new Intent(ChangePwd.this, MService.class));  //修改密码失败，启动通知栏服务
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // An unreadable reply is reported as a failed change, and the service is restored the
            // same way.
            ToastUtil.makeText(R.string.alter_fail).show();
            if (!PrefsManager.getInstance().isXgEnabled() && PrefsManager.getInstance().getBoolean("IsNoti"))
                startService(new Intent(ChangePwd.this, MService.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back uses the same animated exit as the left button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
