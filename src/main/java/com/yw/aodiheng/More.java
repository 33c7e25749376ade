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
	private int deviceId;
	final private int initialValue = 0;
	private ProfileInfo device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.more);
		App.getInstance().addActivity(this);
		activity = More.this;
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
		requestDeviceInfo();
		setupTheme();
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
		if (device.getLevel() != 78) {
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
			JSONObject json = new JSONObject(PrefsManager.getInstance()
					.getStringWithSuffix(
							"DeviceSet",
							"Model" + device.getCountry() + "Language"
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
			if (device.getLevel() == 160 || device.getLevel() == 61
					|| device.getLevel() == 62 || device.getLevel() == 63
					|| device.getLevel() == 64 || device.getLevel() == 65
					|| device.getLevel() == 74 || device.getLevel() == 75
					|| device.getLevel() == 103 || device.getLevel() == 104
					|| device.getLevel() == 105 || device.getLevel() == 110
					|| device.getLevel() == 111 || device.getLevel() == 112
					|| device.getLevel() == 113 || device.getLevel() == 114
					|| device.getLevel() == 122 || device.getLevel() == 123
					|| device.getLevel() == 124 || device.getLevel() == 125
					|| device.getLevel() == 126 || device.getLevel() == 127
					|| device.getLevel() == 129 || device.getLevel() == 170
					|| device.getLevel() == 102) {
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
			Intent intent0 = new Intent(activity, Fence.class);
			intent0.putExtra("DeviceID", deviceId);
			startActivity(intent0);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_device_info: // 车辆信息
			Intent intent1 = new Intent(activity, DeviceInfo.class);
			intent1.putExtra("DeviceID", deviceId);
			startActivity(intent1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_msg_center: // 消息中心
			Intent intent2 = new Intent(activity, MsgCenter.class);
			intent2.putExtra("DeviceID", deviceId);
			startActivity(intent2);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_instructions: // 设备使用说明
			Intent intent3 = new Intent(activity, DeviceInstructions.class);
			intent3.putExtra("DeviceID", deviceId);
			startActivity(intent3);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_recharge: // 充值
			Intent intent33 = new Intent(activity, Pay.class);
			intent33.putExtra("DeviceID", deviceId);
			startActivity(intent33);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_report: // 外部报警
			Intent intent4 = new Intent(activity, Report.class);
			intent4.putExtra("DeviceID", deviceId);
			startActivity(intent4);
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
		HttpRequest httpRequest = new HttpRequest(activity, 0, false,
				"GetDeviceInfo");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
			params.put("deviceId", deviceId);
		} else {
			params.put("deviceId", "0");
		}
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		httpRequest.setResponseListener(this);
		httpRequest.execute(params);
	}

	@Override
	public void onResponse(String tag, int flag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (flag == 0) {
				if (json.getInt("Code") == 1) {
					ProfileInfo device = new ProfileInfo();
					device.setVersion(json.getInt("DeviceId"));
					device.setName(json.getString("CellPhone"));
					device.setCode(json.getString("DeviceName"));
					device.setSerialNumber(json.getString("SerialNumber"));
					device.setPhone(json.getString("CarNum"));
					device.setCity(json.getString("HireExpireDate"));
					device.setCountry(json.getString("ModelName"));
					device.setLevel(json.getInt("Model"));
					if (json.has("ShowDW")) {
						device.setRank(json.getInt("ShowDW"));
					}
					device.setNickname(json.getString("PhoneNum"));
					device.setStreet(json.getString("CarUserName"));
					device.setZipCode(json.getString("IsSOS"));
					device.setProvince(json.getString("IsVibrate"));
					device.setDistrict(json.getString("IsOffLine"));
					device.setNote(json.getString("IsLowbat"));
					device.setTag(json.getString("IsPowerOff"));
					device.setUrl(json.getString("IsEnter"));
					device.setPath(json.getString("IsExit"));
					device.setToken(json.getString("IsExpired"));
					device.setScope(json.getString("IsOpen"));
					device.setChannel(json.getString("IsSound"));
					device.setSource(json.getString("IsShake"));
					if (PrefsManager.getInstance().getInt("LoginMode") != 2) {
						PrefsManager.getInstance().putBoolean2(
								"IsNoti",
								device.getScope().equals("1") ? true
										: false);
						PrefsManager.getInstance().putBoolean2(
								"IsNotiSound",
								device.getChannel().equals("1") ? true
										: false);
						PrefsManager.getInstance().putBoolean2(
								"IsNotiVibrate",
								device.getSource().equals("1") ? true
										: false);
					}
					findViewById(R.id.rl_command).setVisibility(
							View.VISIBLE);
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
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
