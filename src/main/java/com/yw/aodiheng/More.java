/*
 * An Android screen that lists actions for one device. It works out the device id from the
 * launching intent or from saved preferences, sends a GetDeviceInfo request, and reads the locally
 * stored device record. It then shows or hides menu rows based on the login mode, the server path,
 * the locale and the device model. Each row click opens another screen and passes the same
 * "DeviceID" extra. When the request answers, onResponse builds a new ProfileInfo from the JSON
 * and saves it through DeviceStore; the device field loaded in onCreate is never reassigned.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.yw.db.DeviceStore;
import com.yw.model.ProfileInfo;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.HttpRequest.ResponseListener;
import com.galletro.utils.PrefsManager;
import com.yw.views.ToastUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class More extends BaseActivity implements View.OnClickListener,
		ResponseListener {
	private Activity activity;
	/**
	 * Holds -1 when the intent carries no "DeviceID" extra, until onCreate falls back to the saved
	 * selection.
	 */
	private int deviceId;
	/**
	 * Threshold for hasCommandSet: a "set" array longer than zero means the model has command
	 * settings.
	 */
	final private int initialValue = 0;
	/**
	 * Loaded once in onCreate from DeviceStore; onClick reads its model to choose between Command
	 * and Command2.
	 */
	private ProfileInfo device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.more);
		App.getInstance().addActivity(this);
		activity = More.this;
		// -1 is the default for a missing extra, and the check below replaces it with
		// "SelectDeviceID" from preferences.
		deviceId = this.getIntent().getIntExtra("DeviceID", -1);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.rl_command).setOnClickListener(this);
		findViewById(R.id.rl_fence).setOnClickListener(this);
		findViewById(R.id.rl_device_info).setOnClickListener(this);
		findViewById(R.id.rl_msg_center).setOnClickListener(this);
		findViewById(R.id.rl_instructions).setOnClickListener(this);
		findViewById(R.id.rl_report).setOnClickListener(this);
		findViewById(R.id.rl_OBD).setOnClickListener(this);
		findViewById(R.id.rl_recharge).setOnClickListener(this);
		if (deviceId == -1) {
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		}
		// Runs after the fallback, so the request carries the resolved id rather than -1.
		requestDeviceInfo();
		setupTheme();
		// Read from the local store, not from the network answer; onResponse saves into the same
		// store but only updates a local variable.
		device = new DeviceStore().getDevice(deviceId);
		// 判断是否隐藏指令设置
		if (hasCommandSet(device)) {
			findViewById(R.id.rl_command).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_command).setVisibility(View.VISIBLE);
		}
		// 判断是否隐藏消息中心和围栏设置
		if (PrefsManager.getInstance().getInt("LoginMode") != 2) {
			findViewById(R.id.rl_msg_center).setVisibility(View.GONE);
			findViewById(R.id.rl_fence).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_msg_center).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_fence).setVisibility(View.VISIBLE);
		}

		// 充值
		if (PrefsManager.getInstance().getString("ServerPath")
				.indexOf("gpsserver.example") == -1
				&& Locale.getDefault().toString().contains("zh")) {
			findViewById(R.id.rl_recharge).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_recharge).setVisibility(View.GONE);

		}
		// 判断是否隐藏车辆数据
		if (device.getModel() != 78) {
			findViewById(R.id.rl_OBD).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_OBD).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 设置主题
	 */
	private void setupTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getTopLineBackground());
	}

	/**
	 * 判断是否有指令设置
	 */
	private boolean hasCommandSet(ProfileInfo device) {
		try {
			// The suffix joins the model name and the default locale; for example, model name "A1"
			// and locale "zh_CN" give "ModelA1Languagezh_CN".
			JSONObject json = new JSONObject(PrefsManager.getInstance()
					.getStringWithSuffix(
							"DeviceSet",
							"Model" + device.getModelName() + "Language"
									+ Locale.getDefault().toString()));
			JSONArray jsonArray = json.getJSONArray("set");
			return jsonArray.length() > initialValue;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch except back passes deviceId as "DeviceID" and uses the same left-push
		// animation.
		switch (v.getId()) {
		case R.id.btn_left: // 返回
			this.finish();
			break;
		case R.id.rl_OBD: // 车况显示
			Intent obd = new Intent(activity, InstrumentDisplay.class);
			obd.putExtra("DeviceID", deviceId);
			startActivity(obd);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_command: // 指令
			// A device whose model is in this list opens Command, and any other model opens
			// Command2.
			if (device.getModel() == 160 || device.getModel() == 61
					|| device.getModel() == 62 || device.getModel() == 63
					|| device.getModel() == 64 || device.getModel() == 65
					|| device.getModel() == 74 || device.getModel() == 75
					|| device.getModel() == 103 || device.getModel() == 104
					|| device.getModel() == 105 || device.getModel() == 110
					|| device.getModel() == 111 || device.getModel() == 112
					|| device.getModel() == 113 || device.getModel() == 114
					|| device.getModel() == 122 || device.getModel() == 123
					|| device.getModel() == 124 || device.getModel() == 125
					|| device.getModel() == 126 || device.getModel() == 127
					|| device.getModel() == 129 || device.getModel() == 170
					|| device.getModel() == 102) {
				Intent command = new Intent(activity, Command.class);
				command.putExtra("DeviceID", deviceId);
				startActivity(command);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			} else {
				Intent command2 = new Intent(activity, Command2.class);
				command2.putExtra("DeviceID", deviceId);
				startActivity(command2);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.rl_fence: // 围栏
			Intent fenceIntent = new Intent(activity, Fence.class);
			fenceIntent.putExtra("DeviceID", deviceId);
			startActivity(fenceIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_device_info: // 车辆信息
			Intent deviceInfoIntent = new Intent(activity, DeviceInfo.class);
			deviceInfoIntent.putExtra("DeviceID", deviceId);
			startActivity(deviceInfoIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_msg_center: // 消息中心
			Intent msgCenterIntent = new Intent(activity, MsgCenter.class);
			msgCenterIntent.putExtra("DeviceID", deviceId);
			startActivity(msgCenterIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_instructions: // 设备使用说明
			Intent instructionsIntent = new Intent(activity, DeviceInstructions.class);
			instructionsIntent.putExtra("DeviceID", deviceId);
			startActivity(instructionsIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_recharge: // 充值
			Intent payIntent = new Intent(activity, Pay.class);
			payIntent.putExtra("DeviceID", deviceId);
			startActivity(payIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_report: // 外部报警
			Intent reportIntent = new Intent(activity, Report.class);
			reportIntent.putExtra("DeviceID", deviceId);
			startActivity(reportIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取车辆信息
	 */
	private void requestDeviceInfo() {
		// onResponse acts only when flag is 0, the same value given here.
		HttpRequest httpRequest = new HttpRequest(activity, 0, false,
				"GetDeviceInfo");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		// Only login mode 2 sends the real device id; every other mode sends the string "0".
		if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
			params.put("deviceId", deviceId);
		} else {
			params.put("deviceId", "0");
		}
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		// The listener must be set before execute, or the answer would not reach onResponse.
		httpRequest.setResponseListener(this);
		httpRequest.execute(params);
	}

	@Override
	public void onResponse(String tag, int flag, String result) {
		try {
			// A result that is not valid JSON throws here, and the catch below only logs it, so
			// nothing is stored and no toast is shown.
			JSONObject json = new JSONObject(result);
			if (flag == 0) {
				// A Code of 1 marks success; any other code shows the failure toast and leaves the
				// store unchanged.
				if (json.getInt("Code") == 1) {
					// This local variable shadows the field, so the screen's device keeps the
					// record read in onCreate.
					ProfileInfo device = new ProfileInfo();
					device.setDeviceId(json.getInt("DeviceId"));
					device.setCellPhone(json.getString("CellPhone"));
					device.setDeviceName(json.getString("DeviceName"));
					device.setSerialNumber(json.getString("SerialNumber"));
					device.setCarNum(json.getString("CarNum"));
					device.setHireExpireDate(json.getString("HireExpireDate"));
					device.setModelName(json.getString("ModelName"));
					device.setModel(json.getInt("Model"));
					// ShowDW is optional, while every other key read here is required; a missing
					// required key throws and skips the insert at the end.
					if (json.has("ShowDW")) {
						device.setShowDW(json.getInt("ShowDW"));
					}
					device.setPhoneNum(json.getString("PhoneNum"));
					device.setCarUserName(json.getString("CarUserName"));
					device.setIsSOS(json.getString("IsSOS"));
					device.setIsVibrate(json.getString("IsVibrate"));
					device.setIsOffLine(json.getString("IsOffLine"));
					device.setIsLowbat(json.getString("IsLowbat"));
					device.setIsPowerOff(json.getString("IsPowerOff"));
					device.setIsEnter(json.getString("IsEnter"));
					device.setIsExit(json.getString("IsExit"));
					device.setIsExpired(json.getString("IsExpired"));
					device.setIsOpen(json.getString("IsOpen"));
					device.setIsSound(json.getString("IsSound"));
					device.setIsShake(json.getString("IsShake"));
					// Outside login mode 2, the device's notification switches are copied into
					// preferences: "1" maps to true and any other string to false.
					if (PrefsManager.getInstance().getInt("LoginMode") != 2) {
						PrefsManager.getInstance().putBoolean(
								"IsNoti",
								device.getIsOpen().equals("1") ? true
										: false);
						PrefsManager.getInstance().putBoolean(
								"IsNotiSound",
								device.getIsSound().equals("1") ? true
										: false);
						PrefsManager.getInstance().putBoolean(
								"IsNotiVibrate",
								device.getIsShake().equals("1") ? true
										: false);
					}
					// The command row is set visible again once valid device data has arrived.
					findViewById(R.id.rl_command).setVisibility(
							View.VISIBLE);
					// Saves the parsed record so that later DeviceStore lookups by this id can
					// return it.
					new DeviceStore().insertDevice(device);
				} else {
					ToastUtil.makeText(R.string.get_device_info_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back finishes the screen directly and returns true, so the key is consumed and the
			// superclass does not handle it.
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
