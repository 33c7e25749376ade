/*
 * Shows one device alert, passed in the intent as a serialized DeviceAlert under "MsgModel", as a
 * marker on a map fragment whose info window gives the device name, alert text, time and a
 * looked-up address. onCreate adds the YWMap fragment and registers its listeners; when the map is
 * ready the alert marker is placed, the camera moves to it and its info window opens. The info
 * window adapter and marker clicks call refreshInfoWindow, which rebuilds the window view and text
 * and, while address is empty, sends a GetAddress request. onResponse stores the address,
 * refreshes again and reopens the window if infoWindowOpen is set, so infoText, address and
 * infoWindowOpen are shared by all these callbacks.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.maputils.YWMap;
import com.yw.model.DeviceAlert;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.TimeUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgCenterMap extends BaseFragmentActivity implements OnClickListener,
		HttpRequest.ResponseListener {
	private CheckBox mapTypeCheckBox;
	private TextView infoContentView;
	private View infoWindowView;
	private Activity activity;
	/**
	 * Starts true because onMapReady opens the info window as soon as the map is ready.
	 */
	private boolean infoWindowOpen = true;
	private final int defaultValue = 0;
    private DeviceAlert msgModel;
    /**
     * Created in initMapFragment, which must run before any listener is set on it in onCreate.
     */
    YWMap ywMap;
    /**
     * Holds the name, message and time block built by refreshInfoWindow; address is appended to it
     * as the last line.
     */
    String infoText;
    /**
     * Empty until the first GetAddress reply, then holds either the found address or the "no data"
     * text and acts as a cache for later refreshes.
     */
    String address;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center_map);
		App.getInstance().addActivity(this);
		activity = this;

		findViewById(R.id.btn_left).setOnClickListener(this);

		findViewById(R.id.btn_right).setOnClickListener(this);
		mapTypeCheckBox = (CheckBox)findViewById(R.id.cb_map_type);
		mapTypeCheckBox.setOnClickListener(this);

		initMapFragment();
		// Every map callback below dereferences msgModel, so the intent must carry the alert under
		// "MsgModel".
		msgModel = ((DeviceAlert) getIntent().getSerializableExtra("MsgModel"));

		// The phone marker replaces the previous one; the alarm marker placed in onMapReady stays.
		ywMap.setOnMyLocationChangeListener(new YWMap.MapLocationListener() {

			@Override
			public void onLocationChanged(double lat, double lng) {
				ywMap.addMyLocationMarker(lat, lng,
						R.drawable.phone_point, getResources().getString(R.string.my_location), false);
			}
		});


		ywMap.setMarkerClickListener(new YWMap.MarkerClickListener() {
			@Override
			public boolean onMarkerClick(String marker, boolean isInfoWindowShown) {

				if(Integer.valueOf(marker) != null){
					refreshInfoWindow();
					// Clicking the marker toggles the info window; infoWindowOpen records whether
					// the window is now meant to be open so a later address response knows whether
					// to reopen it.
					infoWindowOpen = !isInfoWindowShown;
					return !isInfoWindowShown;
				}else{
					return isInfoWindowShown;
				}
			}
		});

		ywMap.setYWMapOnClickListener(new YWMap.OnMapClickListener() {

			@Override
			public void onMapClick(double lat, double lng) {
				// A map tap only hides the window when it is open, and then clears
				// the flag so repeated taps do nothing until the marker is clicked again.
				if (infoWindowOpen) {
					ywMap.hideInfoWindow(msgModel.getDeviceID());
					infoWindowOpen = !infoWindowOpen;
				}

			}
		});

		// The adapter rebuilds the view on each call, so the window always shows the current
		// infoText and address.
		ywMap.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(String id) {

				if(Integer.valueOf(id) != null){
					refreshInfoWindow();
					return infoWindowView;
				}else{
					return null;
				}
			}
		});

		ywMap.setMapReadyListener(new YWMap.MapReadyListener() {
			@Override
			public void onMapReady() {
				// The marker id is the device ID as a string, the same device that openInfoWindow
				// and hideInfoWindow address by its int ID.
				ywMap.addMarker(msgModel.getLat(), msgModel.getLng(),
						R.drawable.point,
						String.valueOf(msgModel.getDeviceID()), false);
				ywMap.moveTo(msgModel.getLat(), msgModel.getLng(), true);
				ywMap.openInfoWindow(msgModel.getDeviceID());
			}
		});
		applyTitleTheme();
	}

	/**
	 * applyTitleTheme 应用主题
	 */
	private void applyTitleTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getTopLineBackground());
	}

	/**
	 * createInfoWindow创建infowindow布局
	 */
	private void createInfoWindow() {
		// Inflated without a parent because the view is handed to the map as an info window; each
		// call replaces infoWindowView and infoContentView, so views from earlier calls are no
		// longer updated.
		infoWindowView = activity.getLayoutInflater().inflate(
				R.layout.main_info_window, null);
		infoContentView = (TextView) infoWindowView.findViewById(R.id.tv_content);
		infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
		infoWindowView.findViewById(R.id.v_line).setVisibility(View.GONE);
	}

	private void refreshInfoWindow() {
		String message = "";
		createInfoWindow();
		// This text uses infoText from the previous call, since infoText is rebuilt further down;
		// on the first call infoText is still null and nothing is set here.
		if (!TextUtils.isEmpty(infoText)) {
			if (!TextUtils.isEmpty(address)) {
				infoContentView.setText(infoText
						+ address);
			} else {
				infoContentView.setText(infoText
						+ getResources().getString(R.string.address)
						+ getResources().getString(R.string.mh)
						+ getResources().getString(R.string.no_data));
			}
		}

		// Turns the numeric notification type into localized text; type 0 and every type not
		// listed, such as 8 or 30, fall back to the message sent with the alert. For example, type
		// 5 gives the alarmSOS string.
		switch (msgModel.getNotificationType()) {
		case 0:
			message = msgModel.getMessage();
			break;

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

		case 9:
			message = getResources().getString(R.string.alarmOffline);
			break;

			case 29:
				message = getResources().getString(R.string.Full_electric_reminder);
				break;

		default:
			message = msgModel.getMessage();
			break;
		}

		// Builds three lines, device name, message and time, each ending in a newline, so the
		// address appended later forms a fourth line; the time is the device UTC time passed
		// through TimeUtil.toLocalTime and formatted.
		infoText = msgModel.getDeviceName()
				+ "\n"
				+ getResources().getString(R.string.msg)
				+ getResources().getString(R.string.mh)
				+ message
				+ "\n"
				+ getResources().getString(R.string.time)
				+ getResources().getString(R.string.mh)
				+ TimeUtil.formatDate(TimeUtil.toLocalTime(msgModel.getDeviceUTCTime()),
						"") + '\n';

		// An address is requested only while none is cached, so after one answered lookup later
		// refreshes reuse it without another request.
		if (TextUtils.isEmpty(address)) {
			// The reply arrives later in onResponse, which fills address and refreshes the window.
			requestAddress(msgModel);
		}else{
			infoContentView.setText(infoText + address);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.cb_map_type:
			// A checked box switches the map to satellite imagery and an unchecked one switches it
			// back.
			ywMap.setSatellite(mapTypeCheckBox.isChecked());
			break;
		default:
			break;
		}
	}

	private void requestAddress(DeviceAlert model) {
		// Request id 0 is the only id onResponse acts on; the saved login name, password and mode
		// go with the device ID and the alert coordinates.
		HttpRequest request = new HttpRequest(activity, 0,
				false, "GetAddress");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		hashMap.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		hashMap.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		hashMap.put("deviceId", model.getDeviceID());
		hashMap.put("lat", String.valueOf(model.getLat()));
		hashMap.put("lng", String.valueOf(model.getLng()));
		hashMap.put("mapType", PrefsManager.getInstance().getString("MapType"));
		// Locale.getCountry gives the region code, such as "CN", not the language code.
		hashMap.put("language", getResources().getConfiguration().locale
				.getCountry());
		request.setResponseListener(this);
		request.execute(hashMap);
	}

	@Override
	public void onResponse(String method, int requestId,
							 String returnStr) {
		JSONObject jObjChild;
		try {
			// A reply that is not JSON throws here and is only printed, leaving address empty so
			// the next refresh asks again.
			jObjChild = new JSONObject(returnStr);
			// Only request 0 is handled; other requests leave the info window text unchanged.
			if (requestId == 0) {
				// Code 1 carries the address; any other code stores the "no data" text instead.
				if (jObjChild.getInt("Code") == 1) {
					address = getResources().getString(R.string.address)
							+ getResources().getString(R.string.mh)
							+ jObjChild.getString("Address");
					infoContentView.setText(infoText + address);
				}else {
					address = getResources().getString(R.string.address)
							+ getResources().getString(R.string.mh)
							+ getResources().getString(R.string.no_data);
					infoContentView.setText(infoText + address);
				}
				// refreshInfoWindow builds a new view, so this call is what puts the updated text
				// into the view the map shows; because address is now set, also to "no data" when
				// the lookup failed, it does not request again.
				refreshInfoWindow();
				if (infoWindowOpen)
					ywMap.openInfoWindow(msgModel.getDeviceID());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initMapFragment() {
		ywMap = new YWMap();
		Bundle bundle = new Bundle();
		bundle.putString("key", "");
		ywMap.setArguments(bundle);
		// The fragment is committed into content_frame; the commit is asynchronous, which is why
		// the marker is placed in onMapReady rather than here.
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, ywMap).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the screen on key down; every other key, and back key up, goes to the
			// default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
