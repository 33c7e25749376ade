package com.yw.aodiheng.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.yw.db.DeviceStore;
import com.yw.aodiheng.App;
import com.yw.aodiheng.Loading;
import com.yw.aodiheng.MainDevice;
import com.yw.aodiheng.MainUser;
import com.yw.aodiheng.R;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.NotificationUtils;
import com.galletro.utils.PrefsManager;
import com.yw.views.ToastUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 启动报警接收守护进程
 */
public class MService extends Service implements HttpRequest.ResponseListener {

	private MService serviceContext;
	private Thread worker = null;

	private DeviceStore helper = new DeviceStore();

	@Override
	public void onCreate() {
		super.onCreate();

		serviceContext = this;
		
		// 轮询新报警：前台时每10秒，后台时每45秒
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Each pass posts message 0, so the request runs on the handler's thread. The
					// wait is chosen after posting, so a foreground change applies from the next
					// interval. An interrupt during a sleep ends the loop.
					while (true) {
						handler.sendEmptyMessage(0);
						if (!App.getInstance().isForeground()) {
							Thread.sleep(45 * 1000);
						} else {
							Thread.sleep(10 * 1000);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent nfIntent = new Intent();
		// Login mode 2 opens MainUser; any other value opens MainDevice. The same split picks the
		// user or device id for the stored counters.
		if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
			nfIntent.setClass(serviceContext, MainUser.class);
		} else {
			nfIntent.setClass(serviceContext, MainDevice.class);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
		Notification notification;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			int importance = NotificationManager.IMPORTANCE_MAX;
			NotificationChannel channel = new NotificationChannel(getString(R.string.appName), getString(R.string.appName), importance);
			channel.enableLights(false);
			channel.setShowBadge(false);
			channel.enableVibration(false);
			channel.setSound(null, null);
			// The channel must exist before startForeground posts a notification on it. Its id and
			// name are both the appName string.
			notificationManager.createNotificationChannel(channel);
			notification = new Notification.Builder(this).setChannelId(getString(R.string.appName)).setAutoCancel(true).setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).build();
		} else {
			notification = new NotificationCompat.Builder(this).setAutoCancel(true).setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).build();
		}
		// The ongoing flag stops the foreground notification from being dismissed even though
		// auto-cancel is set.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(1, notification);

		try {
			if (worker != null) {
				// A thread can be started only once. A repeated start command throws
				// IllegalThreadStateException here, which is caught, so one poller runs per
				// service instance.
				worker.start();
			}
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (worker != null) {
			worker.interrupt();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean notifiedOnce = false;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// The stored MaxMsgID for the selected user or device is sent, so the query
				// continues from the last saved message. Any failure is printed, and the next tick
				// tries again.
				if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
					fetchNewWarnings(PrefsManager.getInstance().getLoginModeValue("MaxMsgID", PrefsManager.getInstance().getInt("SelectUserID")));
				} else {
					fetchNewWarnings(PrefsManager.getInstance().getLoginModeValue("MaxMsgID", PrefsManager.getInstance().getInt("SelectDeviceID")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void showNotification(int deviceId, String title, int type, String msgInfo) {
		Intent nfIntent = new Intent();

		if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
			nfIntent.setClass(serviceContext, MainUser.class);
		} else {
			nfIntent.setClass(serviceContext, MainDevice.class);
		}

		nfIntent.putExtra("type", type);
		nfIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// 每批消息只有第一条按设置震动和响铃
		if (!notifiedOnce) {
			NotificationUtils.showNotification(serviceContext, title, msgInfo, nfIntent, deviceId, PrefsManager.getInstance().getBoolean("IsNotiVibrate"),
					PrefsManager.getInstance().getBoolean("IsNotiSound"));
			notifiedOnce = true;
		} else {
			NotificationUtils.showNotification(serviceContext, title, msgInfo, nfIntent, deviceId, false, false);
		}
	}

	private void fetchNewWarnings(int msgId) {
		// Flag 1 is handed back to onResponse, which handles only that flag.
		HttpRequest request = new HttpRequest(serviceContext, 1, true, "GetNewWarn");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));

		params.put("maxMessageId", msgId);
		params.put("pageSize", 1);
		request.setResponseListener(MService.this);
		request.execute(params);

	}

	@Override
	public void onResponse(String requestMethod, int flag, String resultString) {
		try {
			JSONObject ob = new JSONObject(resultString);
			switch (flag) {
				case 1:

					int code = ob.getInt("Code");
					if (code == 1) {

						JSONArray messageList = ob.getJSONArray("MessageList");
						notifiedOnce = false;

						for (int i = 0; i < messageList.length(); i++) {
							JSONObject obj = messageList.getJSONObject(i);
							String message;
							int warningCode = obj.getInt("NotificationType");
							switch (warningCode) {

								case 1:
									message = getResources().getString(R.string.alarmZoneIn);
									break;
								case 2:
									message = getResources().getString(R.string.alarmZoneOut);
									break;
								case 3:
									message = getResources().getString(R.string.alarmLowPower);
									break;
								case 4:
									message = getResources().getString(R.string.Speed_Alarm);
									break;
								case 5:
									message = getResources().getString(R.string.alarmSOS);

									break;
								case 6:
									message = getResources().getString(R.string.alarmDisPower);
									break;
								case 7:
									message = getResources().getString(R.string.alarmVibration);
									break;
								case 8:
									message = getResources().getString(R.string.alarmDisplacement);
									break;
								case 9:
									message = getResources().getString(R.string.alarmOffline);
									break;
								case 10:
									message = getResources().getString(R.string.alarmFatigue);
									break;
								case 11:
									message = getResources().getString(R.string.alarmVSS);
									break;
								case 12:
									message = getResources().getString(R.string.alarmOilAnomaly);
									break;
								case 13:
									message = getResources().getString(R.string.alarmRouteDeviation);
									break;
								case 14:
									message = getResources().getString(R.string.alarmIllegalLaunch);
									break;
								case 15:
									message = getResources().getString(R.string.alarmDeviceFailure);
									break;
								case 28:
									message = getResources().getString(R.string.remove_alarm);
									break;
								case 29:
									message = getResources().getString(R.string.Full_electric_reminder);
									break;
								case 31:
									message = getResources().getString(R.string.alarmFallOff);
									break;
								case 32:
									message = getResources().getString(R.string.alarmCutLine);
									break;
								case 33:
									message = getResources().getString(R.string.alarmUncap);
									break;
								case 34:
									message = getResources().getString(R.string.alarmPhone);
									break;
								case 35:
									message = getResources().getString(R.string.Tilting_alarm);
									break;
								case 51:
									message = getResources().getString(R.string.low_temperature_alert);
									break;
								case 52:
									message = getResources().getString(R.string.high_temperature_alert);
									break;
								default:
									// Types with no local string, such as 16 or 30, show the
									// server's Message text.
									message = obj.getString("Message");
							}
							showNotification(obj.getInt("DeviceID"), obj.getString("DeviceName"), warningCode, message);
						}

						if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
							// The first entry's ExceptionID becomes the new MaxMsgID, and the
							// unread count grows by the list size, e.g. 3 stored + 2 new = 5. An
							// empty list makes getJSONObject(0) throw, so nothing is stored and no
							// broadcast is sent.
							PrefsManager.getInstance().putLoginModeValue("MaxMsgID", PrefsManager.getInstance().getInt("SelectUserID"), messageList.getJSONObject(0).getInt("ExceptionID"));
							PrefsManager.getInstance().putLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectUserID"), PrefsManager.getInstance().getLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectUserID")) + messageList.length());
						} else {
							PrefsManager.getInstance().putLoginModeValue("MaxMsgID", PrefsManager.getInstance().getInt("SelectDeviceID"),
									messageList.getJSONObject(0).getInt("ExceptionID"));
							PrefsManager.getInstance().putLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectDeviceID"),
									PrefsManager.getInstance().getLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectDeviceID")) + messageList.length());
						}

						// Sent after the counters are saved, so receivers read the updated unread
						// count.
						sendBroadcast(new Intent("aodiheng.BrodcastForUnreadMsg"));

					} else if (code == 4) {
						// Code 4 ends the session: auto-login is turned off, activities and cached
						// devices are cleared, this service stops, and Loading starts. NEW_TASK is
						// needed to start an activity from a service context.
						ToastUtil.makeText(R.string.pwd_error_and_login).show();
						PrefsManager.getInstance().putBoolean("LoginAuto", false);
						App.getInstance().finishAllActivities();
						App.clearCachedDevices();
						stopService(new Intent(serviceContext, MService.class));
						Intent intent = new Intent(serviceContext, Loading.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

}
