/*
 * Settings screen that links to account, alarm, password, style and instructions screens, checks
 * for app updates and logs out. On open it sends a silent CheckVersion request that only toggles
 * the new-version badge. Tapping check-upgrade reuses that result if it already showed a newer
 * build; otherwise it asks again and shows either the upgrade or the up-to-date dialog. Both
 * requests land in onResponse, told apart by request code. Logout clears auto-login and cached
 * state, then goes to Loading. Whether that happens at once or after an ExitAndroid request
 * depends on the XG push setting.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.yw.aodiheng.service.MService;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.yw.views.ClearShareDialog;
import com.yw.views.MessageDialog;
import com.yw.views.OptionDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends BaseActivity implements OnClickListener, HttpRequest.ResponseListener {
	/**
	 * 退出对话框
	 */
	ClearShareDialog exitDialog;

	/**
	 * 升级对话框
	 */
	OptionDialog upgradeDialog;

	/**
	 * 已最新对话框
	 */
	MessageDialog latestDialog;

	private Activity activity;

	/**
	 * Request code for the silent check at open, which only updates the badge.
	 */
	private final int normalCheckType = 0;

	/**
	 * Request code for the user-triggered check, which always ends in a dialog when Code is 1 and
	 * AppVersion is non-empty.
	 */
	private final int upgradeCheckType = 1;

	/**
	 * 服务器版本
	 */
	private int latestVersionCode;

	/**
	 * 下载地址
	 */
	private String downloadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		App.getInstance().addActivity(this);
		activity = Setting.this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.rl_user_info).setOnClickListener(this);
		findViewById(R.id.rl_offline_map).setOnClickListener(this);
		findViewById(R.id.rl_alarm_setting).setOnClickListener(this);
		findViewById(R.id.rl_change_pwd).setOnClickListener(this);
		findViewById(R.id.rl_style_switch).setOnClickListener(this);
		findViewById(R.id.rl_check_upgrade).setOnClickListener(this);
		findViewById(R.id.rl_instructions).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		// The user-info entry is shown only when LoginMode is 2.
		if (PrefsManager.getInstance().getInt("LoginMode") != 2) {
			findViewById(R.id.rl_user_info).setVisibility(View.GONE);
		}
		checkVersion(normalCheckType);
	}

	private void applyTitleTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finishWithTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_user_info:
			startActivity(new Intent(activity, UserInfo.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_alarm_setting:
			startActivity(new Intent(activity, AlarmSetting.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_change_pwd:
			startActivity(new Intent(activity, ChangePwd.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_style_switch:
			startActivity(new Intent(activity, StyleSwitch.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_check_upgrade:
			// latestVersionCode starts at 0 and is set only by a successful check. A newer build
			// found earlier opens the dialog at once, without a second request.
			if (getVersionCode() < latestVersionCode) {
				showUpgradeDialog();
			} else {
				checkVersion(upgradeCheckType);
			}
			break;
		case R.id.rl_instructions:
			startActivity(new Intent(activity, AppInstructions.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_logout:
			showExitDialog();
			break;
		}
	}

	/**
	 * 显示退出对话框
	 */
	private void showExitDialog() {
		if (exitDialog != null) {
			exitDialog.cancel();
		}
		// Any earlier exit dialog is cancelled so only one is shown.
		exitDialog = new ClearShareDialog(activity, R.string.quit);
		exitDialog.show();
		exitDialog.confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.cancel();
				// Auto-login is turned off before leaving so the next start does not sign in
				// again. Mode-2 users also lose their stored device selection.
				PrefsManager.getInstance().putBoolean("LoginAuto", false);
				if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
					PrefsManager.getInstance().putStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"), "");
				}
				App.getInstance().finishAllActivities();
				App.clearCachedDevices();
				// Without XG push, the background service is stopped and Loading starts at once.
				// With XG push, ExitAndroid is sent with the push id first, and Loading starts
				// only in its response callback.
				if (!PrefsManager.getInstance().isXgEnabled()) {
					Intent serviceIntent = new Intent(activity, MService.class);
					stopService(serviceIntent);
					Intent loadingIntent = new Intent(activity, Loading.class);
					// All activities were finished just before, so Loading is started with
					// FLAG_ACTIVITY_NEW_TASK.
					loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(loadingIntent);
				} else {
					HttpRequest request = new HttpRequest(Setting.this, 1, false, "ExitAndroid");
					HashMap<String, Object> params = new HashMap<>();
					params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
					params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
					params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
					params.put("appId", PrefsManager.getInstance().getPushId());
					request.setResponseListener(new HttpRequest.ResponseListener() {
						@Override
						public void onResponse(String url, int requestCode, String jsonStr) {
							// The response body is not read; any response leads to Loading.
							Intent loadingIntent = new Intent(activity, Loading.class);
							loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(loadingIntent);
						}
					});
					request.execute(params);
				}
			}
		});
	}

	/**
	 * 版本升级
	 */
	private void checkVersion(int requestCode) {
		HttpRequest request = new HttpRequest(activity, requestCode, false, "CheckVersion");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("phoneType", 1);
		request.setResponseListener(Setting.this);
		request.execute(params);
	}

	@Override
	public void onResponse(String url, int requestCode, String jsonStr) {
		try {
			JSONObject jo = new JSONObject(jsonStr);
			// Both codes read the same fields. Only Code 1 is acted on, and any other code leaves
			// the badge and cached values unchanged.
			if (requestCode == normalCheckType) {
				int status = jo.getInt("Code");
				if (status == 1) {
					// An empty AppVersion hides the badge and skips parsing. A non-numeric one
					// makes getInt throw JSONException, which is caught below and leaves earlier
					// values in place.
					if (TextUtils.isEmpty(jo.getString("AppVersion"))) {
						findViewById(R.id.tv_have_new).setVisibility(View.GONE);
					} else {
						latestVersionCode = jo.getInt("AppVersion");
						downloadUrl = jo.getString("AppUrl");
						// Example: installed build 12 and AppVersion 15 show the badge; AppVersion
						// 12 hides it.
						if (getVersionCode() < latestVersionCode) {
							findViewById(R.id.tv_have_new).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.tv_have_new).setVisibility(View.GONE);
						}
					}
				}
			} else if (requestCode == upgradeCheckType) {
				int status = jo.getInt("Code");
				if (status == 1) {
					if (TextUtils.isEmpty(jo.getString("AppVersion"))) {
						findViewById(R.id.tv_have_new).setVisibility(View.GONE);
					} else {
						latestVersionCode = jo.getInt("AppVersion");
						downloadUrl = jo.getString("AppUrl");
						// Same comparison as above; the user-triggered check also opens the
						// matching dialog.
						if (getVersionCode() < latestVersionCode) {
							findViewById(R.id.tv_have_new).setVisibility(View.VISIBLE);
							showUpgradeDialog();
						} else {
							findViewById(R.id.tv_have_new).setVisibility(View.GONE);
							showLatestDialog();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示无需更新对话框
	 */
	private void showLatestDialog() {
		if (latestDialog != null) {
			latestDialog.cancel();
		}
		latestDialog = new MessageDialog(activity, R.string.is_new_version, false);
		latestDialog.show();
		latestDialog.messageView.setGravity(Gravity.CENTER);
	}

	/**
	 * 显示需更新对话框
	 */
	private void showUpgradeDialog() {
		if (upgradeDialog != null) {
			upgradeDialog.cancel();
		}
		String message = getResources().getString(R.string.PS_new_version);
		upgradeDialog = new OptionDialog(activity, message);
		upgradeDialog.setOnOKClickListener(new OptionDialog.OkClickListener() {
			@Override
			public void onOkClick() {
				// downloadUrl is always set here, because this dialog only opens after a response
				// stored a version newer than the installed one together with its AppUrl.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
				startActivity(intent);
			}
		});
		upgradeDialog.show();
		upgradeDialog.cancelButton.setText(R.string.later);
		upgradeDialog.confirmButton.setText(R.string.upgrade_now);
	}

	/**
	 * 获取app版本号
	 */
	public int getVersionCode() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Read from the installed package. Any failure returns 0, so any positive server
			// version then counts as newer.
			return pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a title style changed in StyleSwitch is applied on return.
		applyTitleTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 拦截返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithTransition(R.anim.push_left_in, R.anim.push_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
