/*
 * Shows one tracked device on a map and refreshes its position from the server every 15 seconds
 * while the screen is in the foreground, alongside the phone's own position. onResume calls the
 * countdown timer's onFinish, which sends a GetLocation request; onResponse turns the reply into
 * the `device` marker, caches it, starts an address lookup, redraws the track, marker and phone
 * marker, and reopens the info window. The phone-location callback, the button handlers and the
 * response handler share `device`, `myLat`/`myLng`, the follow locks, `distanceShown`, `address`
 * and `infoText`. The same screen also sends a locate command, creates or clears a share link, and
 * keeps an unread-message badge current through a broadcast.
 */
package com.yw.aodiheng;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.yw.aodiheng.service.MService;
import com.yw.db.DeviceCache;
import com.yw.db.DeviceStore;
import com.yw.maputils.YWMap;
import com.yw.model.MarkerOptions;
import com.yw.model.ProfileInfo;
import com.yw.model.YWLatLng;
import com.galletro.utils.AppConfig;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.TimeUtil;
import com.yw.views.ClearShareDialog;
import com.yw.views.MarkerMenuDialog;
import com.yw.views.ToastUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDevice extends BaseFragmentActivity implements View.OnClickListener, View.OnLongClickListener, HttpRequest.ResponseListener {
	private Activity activity;
	YWMap map;
	private TextView distanceText, unreadBadge, timerText, infoContent, titleText;
	private CheckBox mapTypeCheck;
	private Button historyButton, fenceButton, moreButton;
	private ImageButton leftButton;
	private View infoWindowView;
	private ProfileInfo deviceInfo;
	private boolean resumed;
	/**
	 * Stays true until the first successful location reply has moved the camera; that first move
	 * passes true as moveTo's last flag, and later follow moves pass false.
	 */
	private boolean firstFix = true;
	/**
	 * Mirrors whether the device info window is showing. Marker clicks toggle it, and each
	 * location or address reply reopens the window only while it is true. It starts true so the
	 * first reply opens the window.
	 */
	private boolean infoWindowOpen = true;
	/**
	 * Set by the first phone fix from the map. The "me" buttons and the redraw of the phone marker
	 * after each device reply do nothing until it is set.
	 */
	private boolean myLocationKnown = false;
	/**
	 * Toggled by the me-and-device button. While it is true, each phone fix and each device reply
	 * redraws the connecting line and the distance label.
	 */
	private boolean distanceShown = false;
	/**
	 * Follow locks set by long presses. While a lock is set, map gestures are off, the camera
	 * follows that position on each update, and the distance button is ignored.
	 */
	boolean lockedToMe, lockedToDevice;
	/**
	 * Device positions gathered during this activity's life, one entry per change of position,
	 * drawn as a polyline under the marker.
	 */
	private List<YWLatLng> trackPoints = new ArrayList<YWLatLng>();
	private int deviceId;
	/**
	 * Latest device state built from a server reply. It is null until the first reply with Code 1,
	 * and several handlers return early or skip work while it is null.
	 */
	private MarkerOptions device;
	private RefreshTimer refreshTimer;
	private double myLat, myLng;
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long lastBackPressTime;
	private int permissionRequestCode = 1;
	/**
	 * Reloads the badge count each time the unread-message broadcast registered in
	 * registerUnreadReceiver arrives.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUnreadBadge();
		}
	};
	/**
	 * `address` keeps the last resolved address and is reused while the device has not moved.
	 * `infoText` holds the info window text up to the direction line, so the address handlers can
	 * append the address line to it.
	 */
	String address, infoText;
	MarkerMenuDialog markerDialog;
	Dialog shareDialog;
	/**
	 * Position from the previous location reply, compared with each new one to decide whether a
	 * new address lookup is needed.
	 */
	YWLatLng lastDeviceLocation = new YWLatLng();
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.main_device);
		App.getInstance().addActivity(this);
		activity = this;
		// Takes the device id from the launching intent. When that extra is absent (-1), it falls
		// back to the stored selected device id.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_location_me).setOnClickListener(this);
		findViewById(R.id.btn_location_device).setOnClickListener(this);
		findViewById(R.id.btn_location_md).setOnClickListener(this);
		findViewById(R.id.btn_zoom_in).setOnClickListener(this);
		findViewById(R.id.btn_zoom_out).setOnClickListener(this);
		findViewById(R.id.btn_navi).setOnClickListener(this);
		findViewById(R.id.btn_panorma).setOnClickListener(this);
		findViewById(R.id.btn_request_location).setOnClickListener(this);
		findViewById(R.id.btn_location_me).setOnLongClickListener(this);
		findViewById(R.id.btn_location_device).setOnLongClickListener(this);
		findViewById(R.id.tv_click_refresh).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		findViewById(R.id.btn_share_a).setOnClickListener(this);
		leftButton = (ImageButton) findViewById(R.id.btn_left);
		distanceText = (TextView) findViewById(R.id.tv_distance);
		timerText = (TextView) findViewById(R.id.tv_timer);
		timerText.setOnClickListener(this);
		unreadBadge = (TextView) findViewById(R.id.tv_unread_msg);
		titleText = (TextView) findViewById(R.id.tv_title);
		mapTypeCheck = (CheckBox) findViewById(R.id.cb_map_type);
		mapTypeCheck.setOnClickListener(this);
		// With map type 1 the panorama button is hidden.
		if (PrefsManager.getInstance().getInt("MapTypeInt") == 1)
			findViewById(R.id.btn_panorma).setVisibility(View.GONE);
		// The map fragment has to exist before the listeners below are attached to `map`.
		initMap();
		// `resumed` is still false at this point, so this call returns without sending anything.
		// The first request goes out from onResume.
		requestDeviceLocation();
		// For each phone fix: store it, redraw the phone marker, follow it when locked to me, then
		// update the line and distance to the device when that display is on.
		map.setOnMyLocationChangeListener(new YWMap.MapLocationListener() {
			@Override
			public void onLocationChanged(double lat, double lng) {
				myLat = lat;
				myLng = lng;
                myLocationKnown = true;
				map.addMyLocationMarker(myLat, myLng, R.drawable.phone_point, 
						getResources().getString(R.string.my_location), false);
				if (lockedToMe)
                    map.moveTo(myLat, myLng, false);
				if (device == null)
					return;
                // With the distance display off, the label stays hidden and no line is drawn.
                if (!distanceShown) {
                    distanceText.setVisibility(View.INVISIBLE);
                    return;
                }
                double lat2 = device.getLatitude();
                double lng2 = device.getLongitude();
                map.drawLine(new YWLatLng(myLat, myLng), new YWLatLng(lat2, lng2));
                double distance = map.getDistance(new YWLatLng(myLat, myLng),
                        new YWLatLng(lat2, lng2));
                distanceText.setVisibility(View.VISIBLE);
                String d;
                // Above 1000 m the distance is shown in whole kilometres, rounded half up. For
                // example, 2500.4 m becomes 2.5004, then 3, giving "3km". Exactly 1000 m takes the
                // else branch and shows "1000m", and 999.9 m truncates to "999m".
                if (distance > 1000) {
                    d = new BigDecimal(String.valueOf(distance / 1000)).setScale(
                            0, BigDecimal.ROUND_HALF_UP)
                            + "km";
                    distanceText.setText(
                            getResources().getString(R.string.distance)
                                    + getResources().getString(R.string.mh) + d);
                } else {
                    d = String.valueOf((int) distance) + "m";
                    distanceText.setText(
                            getResources().getString(R.string.distance)
                                    + getResources().getString(R.string.mh) + d);
                }
			}
		});
		map.setMapReadyListener(new YWMap.MapReadyListener() {
			@Override
			public void onMapReady() {
				map.setZoomControlsEnabled(false);
			}
		});
		map.setMarkerClickListener(new YWMap.MarkerClickListener() {
			@Override
			public boolean onMarkerClick(String markerId, boolean isInfoWindowShown) {
				// Rebuilds the info window from the current device and returns the toggled
				// visibility. The same value is stored in infoWindowOpen so later replies keep the
				// window's state.
				if (Integer.valueOf(markerId) == null)
					return isInfoWindowShown;
				updateInfoWindow();
				infoWindowOpen = !isInfoWindowShown;
				return !isInfoWindowShown;
			}
		});
		map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(String markerId) {
				if (Integer.valueOf(markerId) == null)
					return null;
				updateInfoWindow();
				return infoWindowView;
			}
		});
		// Only map type 3 opens the marker menu on an info window click. This matches
		// buildInfoWindow, which hides the button row for that type and shows a "click me" prompt
		// instead.
		if (PrefsManager.getInstance().getInt("MapTypeInt") == 3)
			map.setOnInfoWindowClickListener(new YWMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(int deviceId) {
					showMarkerDialog();
				}
			});
		// Counts down 15 seconds with 1-second ticks. onFinish requests a location and restarts
		// the countdown, so the screen polls every 15 seconds while resumed.
		refreshTimer = new RefreshTimer(15 * 1000L, 1000L);
		// In login mode 2, the left button becomes a back button, and the right panel and
		// navigation button are hidden.
		if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
			titleText.setText(R.string.Tracking);
			leftButton.setImageResource(R.drawable.btn_back);
			findViewById(R.id.rl_right).setVisibility(View.GONE);
			findViewById(R.id.btn_navi).setVisibility(View.GONE);
		} else {
			// In the other modes, MService is started when isXgEnabled is false and the IsNoti
			// preference is true. Only the btn_share_a share button is visible.
			if (!PrefsManager.getInstance().isXgEnabled()) {
				boolean isNoti = PrefsManager.getInstance().getBoolean("IsNoti");
				if (isNoti)
					startService(new Intent(this, MService.class));
			}
			findViewById(R.id.btn_share).setVisibility(View.GONE);
			findViewById(R.id.btn_share_a).setVisibility(View.VISIBLE);
		}
		registerUnreadReceiver();
		openMsgCenterIfRequested();
		applyTheme();
		// The locally stored device record supplies the ShowDW flag, which controls the locate-now
		// button, and the device name used in share text.
		deviceInfo = new DeviceStore().getDevice(deviceId);
		if (deviceInfo.getShowDW() == 1)
			findViewById(R.id.btn_request_location).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btn_request_location).setVisibility(View.GONE);
		String lan = getResources().getConfiguration().locale.getLanguage();
		// Share buttons are shown only when the UI language is Chinese, whatever the login mode
		// chose above.
		if (!lan.equals("zh")) {
			findViewById(R.id.btn_share).setVisibility(View.GONE);
			findViewById(R.id.btn_share_a).setVisibility(View.GONE);
		}
		checkPermissions();
	}

	private void checkPermissions() {
		// Runtime permissions exist from API 23 onward. Older versions grant them at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		// If any of the three permissions is missing, all three are requested together.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return;
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE }, permissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission results are not acted on.
	}

	private void applyTheme() {
		// Also run from onResume, so a style chosen on another screen shows on return.
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
	}

	private void openMsgCenterIfRequested() {
		// Any "type" extra, whatever its value apart from -1, opens the message centre on top of
		// this screen.
		int i = getIntent().getIntExtra("type", -1);
		if (i != -1)
			startActivity(new Intent(activity, MsgCenter.class));
	}

	private void refreshUnreadBadge() {
		// Reads the per-device unread count. For example, 150 shows "99+", 7 shows "7", and 0
		// hides the badge.
		int unread = PrefsManager.getInstance().getLoginModeValue("UnReadMsg", deviceId);
		if (unread > 0) {
			if (PrefsManager.getInstance().getLoginModeValue("UnReadMsg", deviceId) > 99)
				unreadBadge.setText("99+");
			else
				unreadBadge.setText(String.valueOf(PrefsManager.getInstance()
						.getLoginModeValue("UnReadMsg", deviceId)));
			unreadBadge.setVisibility(View.VISIBLE);
		} else
			unreadBadge.setVisibility(View.GONE);
	}

	private void registerUnreadReceiver() {
		IntentFilter filter = new IntentFilter("aodiheng.BrodcastForUnreadMsg");
		// Priority 5 orders this receiver against other receivers of the same ordered broadcast.
		filter.setPriority(5);
		registerReceiver(unreadReceiver, filter);
	}

	private void unregisterUnreadReceiver() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// Exceptions are swallowed so onDestroy finishes.
		try {
			unregisterReceiver(unreadReceiver);
		} catch (Exception e) {
			// Ignore
		}
	}

	private void buildInfoWindow() {
		// A new view is inflated on every call, so listeners and visibility are set again each
		// time. infoContent then points at this newest view, which later address handlers write
		// into.
		infoWindowView = activity.getLayoutInflater().inflate(R.layout.main_info_window, null);
		infoContent = (TextView) infoWindowView.findViewById(R.id.tv_content);
		historyButton = (Button) infoWindowView.findViewById(R.id.btn_history);
		fenceButton = (Button) infoWindowView.findViewById(R.id.btn_fence);
		moreButton = (Button) infoWindowView.findViewById(R.id.btn_more);
		historyButton.setOnClickListener(this);
		fenceButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		// Login mode 2 hides the history, fence and more row along with its divider.
		if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
			infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
			infoWindowView.findViewById(R.id.v_line).setVisibility(View.GONE);
		} else if (PrefsManager.getInstance().getInt("MapTypeInt") == 3) {
			infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.INVISIBLE);
			infoWindowView.findViewById(R.id.tv_click_me).setVisibility(View.VISIBLE);
		}
	}

	private void updateInfoWindow() {
		// Reads `device` without a null check. Its three callers are the marker click, the info
		// window adapter and the address reply, all of which follow a displayed device.
		buildInfoWindow();
		String direction = "";
		// Maps the server's course word to a localized label. Any other value leaves the direction
		// empty.
		if (device.getCourse().equals("due north"))
			direction = getResources().getText(R.string.due_north).toString();
		else if (device.getCourse().equals("northeast"))
			direction = getResources().getText(R.string.northeast).toString();
		else if (device.getCourse().equals("due east"))
			direction = getResources().getText(R.string.due_east).toString();
		else if (device.getCourse().equals("southeast"))
			direction = getResources().getText(R.string.southeast).toString();
		else if (device.getCourse().equals("due south"))
			direction = getResources().getText(R.string.due_south).toString();
		else if (device.getCourse().equals("southwest"))
			direction = getResources().getText(R.string.southwest).toString();
		else if (device.getCourse().equals("due west"))
			direction = getResources().getText(R.string.due_west).toString();
		else if (device.getCourse().equals("northwest"))
			direction = getResources().getText(R.string.northwest).toString();
		String dw = "", stop = "";
		// Offline and Stop add the stop duration in brackets when CarStopTime is not zero. For
		// example, "0" adds nothing. Move, LoggedOff and Arrears show only the label, and an
		// unknown status shows an empty one.
		if (device.getCarNowStatus().equals("Offline")) {
			dw = getResources().getText(R.string.Offline).toString();
			if (Double.valueOf(device.getCarStopTime()) != 0)
				stop = "(" + TimeUtil.formatDuration(Double.valueOf(device.getCarStopTime())) + ")";
			dw += stop;
		} else if (device.getCarNowStatus().equals("Move"))
			dw = getResources().getText(R.string.Move).toString();
		else if (device.getCarNowStatus().equals("Stop")) {
			dw = getResources().getText(R.string.Stop).toString();
			if (Double.valueOf(device.getCarStopTime()) != 0)
				stop = "(" + TimeUtil.formatDuration(Double.valueOf(device.getCarStopTime())) + ")";
			dw += stop;
		} else if (device.getCarNowStatus().equals("LoggedOff"))
			dw = getResources().getText(R.string.LoggedOff).toString();
		else if (device.getCarNowStatus().equals("Arrears"))
			dw = getResources().getText(R.string.Arrears).toString();
		// infoText is built from the name, status, optional extra status line, formatted time,
		// speed and direction. The address line is appended separately so the address handlers can
		// reuse this prefix.
		infoText = device.getName() + "\n"
				+ getResources().getString(R.string.status)
				+ getResources().getString(R.string.mh) + dw + "\n";
		if (!TextUtils.isEmpty(device.getStatus()))
			infoText += device.getStatus() + "\n";
		infoText += getResources().getString(R.string.time)
				+ getResources().getString(R.string.mh)
				+ TimeUtil.formatTime(device.getDeviceUtcDate()) + "\n";
		// The speed line appears only while moving with a non-zero speed. For example, Move with
		// "0" omits it.
		if (device.getCarNowStatus().equals("Move")
                && Float.valueOf(device.getSpeed()) != 0)
            infoText += getResources().getString(R.string.speed)
                    + getResources().getString(R.string.mh) + device.getSpeed()
                    + "km/h\n";
		infoText += getResources().getString(R.string.direction)
				+ getResources().getString(R.string.mh) + direction + "\n";
        // The address line shows the `address` field rather than device.getAddress(), so the last
        // resolved address is what appears. It shows no_data when the device has no address.
        if (TextUtils.isEmpty(device.getAddress()))
            infoContent.setText(
                    infoText + getResources().getString(R.string.address)
                            + getResources().getString(R.string.mh)
                            + getResources().getString(R.string.no_data));
        else
            infoContent.setText(
                    infoText + getResources().getString(R.string.address)
                            + getResources().getString(R.string.mh) + address);
	}

	private void addTrackPoint(MarkerOptions marker) {
		// Appends only when the position differs from the last stored point. For example, three
		// replies at A, A, B store A then B.
		if (trackPoints == null || trackPoints.size() <= 0)
			trackPoints.add(new YWLatLng(marker.getLatitude(), marker.getLongitude()));
		else if ((marker.getLatitude() != trackPoints.get(trackPoints.size() - 1).latitude)
                || (marker.getLongitude() != trackPoints.get(trackPoints.size() - 1).longitude))
            trackPoints.add(new YWLatLng(marker.getLatitude(), marker.getLongitude()));
	}

	private void drawTrack() {
		// A polyline needs at least two points, so a track with one point is not drawn.
		if (trackPoints == null || trackPoints.size() <= 1)
            return;
		map.drawPolyline(trackPoints, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb_map_type:
			// The checkbox state switches between the satellite and normal map.
			map.setSatellite(mapTypeCheck.isChecked());
			break;
		case R.id.btn_share_a:
			showShareDialog();
			break;
		case R.id.btn_share:
			showShareDialog();
			break;
		case R.id.btn_request_location:
			// Sends the "CR" command with an empty parameter. The reply is reported by the
			// requestCommand branch of onResponse.
			sendCommand("CR", "", 0);
			break;
		case R.id.btn_panorma:
			// Opens the panorama view at the device's marker coordinates once a device is known.
			if (device != null) {
				Intent intent = new Intent(activity,
						PanoViewNew.class);
				intent.putExtra("lat", device.getLatitude());
				intent.putExtra("lng", device.getLongitude());
				startActivity(intent);
			}
			break;
		case R.id.btn_navi:
			openNavigation();
			break;
		case R.id.btn_zoom_in:
			map.zoomIn();
			break;
		case R.id.btn_zoom_out:
			map.zoomOut();
			break;
		case R.id.btn_left:
			// In login mode 2 the left button closes this screen; otherwise it slides in the
			// settings screen.
			if (PrefsManager.getInstance().getInt("LoginMode") == 2)
				finish();
			else {
				startActivity(new Intent(activity, Setting.class));
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			break;
		case R.id.btn_right:
			// Zeroes the stored unread count before opening the message centre, so the badge is
			// hidden on return.
			PrefsManager.getInstance().putLoginModeValue("UnReadMsg", deviceId, 0);
			startActivity(new Intent(activity, MsgCenter.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.tv_timer:
			// Calling onFinish directly requests a location now and restarts the 15-second
			// countdown.
			refreshTimer.onFinish();
			break;
		case R.id.tv_click_refresh:
			refreshTimer.onFinish();
			break;
		case R.id.btn_fence:
			startActivity(new Intent(activity, Fence.class));
			break;
		case R.id.btn_history:
			startActivity(new Intent(activity, HistoryTrack.class));
			break;
		case R.id.btn_more:
			startActivity(new Intent(activity, More.class));
			break;
		case R.id.btn_location_device:
			if (device != null) {
				// Tapping while locked to the device releases the lock, restores all three icons
				// and re-enables gestures instead of moving the camera.
				if (lockedToDevice) {
					((ImageButton) findViewById(R.id.btn_location_me))
							.setImageResource(R.drawable.btn_location_me);
					((ImageButton) findViewById(R.id.btn_location_device))
							.setImageResource(R.drawable.btn_location_device);
					((ImageButton) findViewById(R.id.btn_location_md))
							.setImageResource(R.drawable.btn_location_md);
					lockedToDevice = false;
					map.setGesturesEnabled(true);
					return;
				}

				// While locked to me, a plain tap on the device button does nothing.
				if (lockedToMe)
					return;
				// Centres on the device. The last flag is true when the zoom level is below 12.
				map.moveTo(device.getLatitude(), device.getLongitude(), map.getZoom() < 12);
			}
			break;
		case R.id.btn_location_me:
			if (myLocationKnown) {
				// Mirrors the device button: a tap while locked to me releases that lock, and a
				// tap while locked to the device is ignored.
				if (lockedToMe) {
					((ImageButton) findViewById(R.id.btn_location_me))
							.setImageResource(R.drawable.btn_location_me);
					((ImageButton) findViewById(R.id.btn_location_device))
							.setImageResource(R.drawable.btn_location_device);
					((ImageButton) findViewById(R.id.btn_location_md))
							.setImageResource(R.drawable.btn_location_md);
					lockedToMe = false;
					map.setGesturesEnabled(true);
					return;
				}
				
				if (lockedToDevice)
					return;
				map.moveTo(myLat, myLng, map.getZoom() < 12);
			}
			break;
		case R.id.btn_location_md:
			// Ignored while either follow lock is set, because the camera is pinned.
			if (lockedToMe || lockedToDevice)
				return;
			// Toggles the distance display. Turning it on needs a known device. Turning it off
			// clears the line and hides the label.
			if (distanceShown) {
				distanceShown = false;
				map.clearLine();
				distanceText.setVisibility(View.INVISIBLE);
			} else if (device != null) {
				distanceShown = true;
				double lat2 = device.getLatitude();
				double lng2 = device.getLongitude();
				map.drawLine(new YWLatLng(myLat, myLng),
						new YWLatLng(lat2, lng2));
				double distance = map.getDistance(
						new YWLatLng(myLat, myLng), new YWLatLng(
								lat2, lng2));
				distanceText.setVisibility(View.VISIBLE);
				String d;
				if (distance > 1000) {
					d = new BigDecimal(String.valueOf(distance / 1000))
							.setScale(0, BigDecimal.ROUND_HALF_UP)
							+ "km";
					distanceText.setText(getResources().getString(
							R.string.distance)
							+ getResources()
									.getString(R.string.mh) + d);
				} else {
					d = String.valueOf((int) distance) + "m";
					distanceText.setText(getResources().getString(
							R.string.distance)
							+ getResources()
									.getString(R.string.mh) + d);
				}
			}
			// After the toggle, the camera is fitted around the device, when known, and the stored
			// phone position.
			List<YWLatLng> list = new ArrayList<YWLatLng>();
			if (device != null)
				list.add(new YWLatLng(device.getLatitude(), device
						.getLongitude()));
			list.add(new YWLatLng(myLat, myLng));
			map.zoomToPoints(list);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.btn_location_me:
			if (myLocationKnown) {
				// Locks onto the phone. The other two buttons get their "pressed" icons, and
				// gestures are turned off until a tap releases the lock.
				lockedToMe = true;
				((ImageButton) findViewById(R.id.btn_location_me))
						.setImageResource(R.drawable.btn_lock);
				((ImageButton) findViewById(R.id.btn_location_device))
						.setImageResource(R.drawable.location_device_pressed);
				((ImageButton) findViewById(R.id.btn_location_md))
						.setImageResource(R.drawable.location_md_pressed);
				map.moveTo(myLat, myLng, map.getZoom() < 12);
				map.setGesturesEnabled(false);
			}
			break;
		case R.id.btn_location_device:
			if (device != null) {
				lockedToDevice = true;
				((ImageButton) findViewById(R.id.btn_location_me))
						.setImageResource(R.drawable.location_me_pressed);
				((ImageButton) findViewById(R.id.btn_location_device))
						.setImageResource(R.drawable.btn_lock);
				((ImageButton) findViewById(R.id.btn_location_md))
						.setImageResource(R.drawable.location_md_pressed);
				map.moveTo(device.getLatitude(), device.getLongitude(), map.getZoom() < 12);
				map.setGesturesEnabled(false);
			}
			break;
		}
		// Returning true consumes the long press, so the click handler does not also run for the
		// same touch.
		return true;
	}

	private void showMarkerDialog() {
		// Closes an earlier menu before making a new one, so only one is shown.
		if (markerDialog != null)
			markerDialog.cancel();
		markerDialog = new MarkerMenuDialog(activity, device.getName());
		markerDialog.show();
		// The three menu items lead to the same screens as the info window's history, fence and
		// more buttons.
		markerDialog.firstItem.setText(R.string.History);
		markerDialog.secondItem.setText(R.string.Geofence);
		markerDialog.thirdItem.setText(R.string.moreThan);
		markerDialog.firstItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markerDialog.cancel();
				startActivity(new Intent(activity, HistoryTrack.class));
			}
		});
		markerDialog.secondItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				markerDialog.cancel();
				startActivity(new Intent(activity, Fence.class));
			}
		});
		markerDialog.thirdItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				markerDialog.cancel();
				startActivity(new Intent(activity, More.class));
			}
		});
	}

	private void showShareDialog() {
		if (shareDialog != null)
			shareDialog.cancel();
		// Builds a bottom-style share dialog with two radio groups for hour and day terms. The
		// forever option is hidden.
		View share = getLayoutInflater().inflate(R.layout.dialog_share, null);
		shareDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		shareDialog.setContentView(share, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window dialogWindow = shareDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The full-width, wrap-height parameters take effect only when passed to
		// onWindowAttributesChanged before show.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		final RadioGroup hourGroup = (RadioGroup) share
				.findViewById(R.id.rg_time_a);
		final RadioGroup dayGroup = (RadioGroup) share
				.findViewById(R.id.rg_time_b);
		share.findViewById(R.id.rbtn_forever).setVisibility(View.GONE);
		// One listener on both groups clears the other group when one is chosen, so only one term
		// is selected at a time.
		RadioGroupLinker linker = new RadioGroupLinker(hourGroup, dayGroup);
		hourGroup.setOnCheckedChangeListener(linker);
		dayGroup.setOnCheckedChangeListener(linker);
		Button cancel = (Button) share.findViewById(R.id.btn_a);
		Button confirm = (Button) share.findViewById(R.id.btn_b);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.cancel();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Term in hours. For example, rbtn_h5 gives 5 and rbtn_d2 gives 48. With the
				// linker only one group holds a check, so the second switch overrides only when a
				// day is chosen.
				int term = -1;
				switch (hourGroup.getCheckedRadioButtonId()) {
				case R.id.rbtn_h1:
					term = 1;
					break;
				case R.id.rbtn_h2:
					term = 2;
					break;
				case R.id.rbtn_h3:
					term = 3;
					break;
				case R.id.rbtn_h5:
					term = 5;
					break;
				case R.id.rbtn_h10:
					term = 10;
					break;
				}
				switch (dayGroup.getCheckedRadioButtonId()) {
				case R.id.rbtn_d1:
					term = 24;
					break;
				case R.id.rbtn_d2:
					term = 48;
					break;
				case R.id.rbtn_d3:
					term = 72;
					break;
				case R.id.rbtn_forever:
					term = 0;
					break;
				}
				// With nothing selected, term stays -1 and the dialog stays open.
				if (term == -1)
					return;
				createShareLink(term);
				shareDialog.cancel();
			}
		});
		TextView clear = (TextView) share.findViewById(R.id.tv_clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing asks for confirmation first. The share dialog closes at once, and the
				// clear request is sent only if the confirm button is pressed.
				final ClearShareDialog clearDialog = new ClearShareDialog(
						activity, R.string.clear_share_PS);
				clearDialog.show();
				clearDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearShareUrl();
						clearDialog.cancel();
					}
				});
				shareDialog.cancel();
			}
		});
		shareDialog.onWindowAttributesChanged(lp);
		shareDialog.setCanceledOnTouchOutside(true);
		shareDialog.show();
	}

	private void openNavigation() {
		// Opens any app that handles geo: URIs, using the OLat/OLng pair rather than the marker
		// coordinates.
		if (device == null)
			return;
		try {
			Uri mUri = Uri.parse("geo:" + device.getOLat() + ","
					+ device.getOLng());
			Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.makeText(R.string.install_navi_first).show();
		}
	}

	private void requestDeviceLocation() {
		// Polls only while resumed. Timer ticks that arrive after onPause send nothing.
		if (!resumed)
			return;
		// The reply returns to onResponse under the requestDevice id, with credentials, login type
		// and map type taken from preferences.
		HttpRequest request = new HttpRequest(activity, requestDevice, false,
				"GetLocation");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		map.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		map.put("deviceId", deviceId);
		map.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		map.put("mapType", PrefsManager.getInstance().getString("MapType"));
		map.put("language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(map);
	}

	private void requestAddressLookup() {
		String lan = getResources().getConfiguration().locale.getLanguage();
		// Outside Chinese locales, the first lookup for this device object goes to the map's
		// geocoder. Chinese locales, and any later call for an object already flagged, ask the
		// server's GetAddress instead.
		if (!lan.equals("zh") && !device.isAddressRequested()) {
			map.lookupAddress(device.getLatitude(), device.getLongitude(), Locale
					.getDefault().toString(), new YWMap.AddressListener() {
				@Override
				public void onAddress(String address) {
					device.setAddress(address.trim());
					// Only an address for this screen's device is forwarded to the info window.
					if (device.getDeviceId() == deviceId) {
						// Hands the text to addressHandler, which was created with this activity
						// and updates the views on its thread.
						Message msg = new Message();
						msg.obj = address;
						addressHandler.sendMessage(msg);
					}
				}
			});
			// Marks this device object so another call on it falls through to the server lookup.
			device.setAddressRequested(true);
		} else {
			HttpRequest request = new HttpRequest(activity, requestAddress,
					false, "GetAddress");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("loginName", PrefsManager.getInstance().getString("LoginName"));
			map.put("password", PrefsManager.getInstance().getString("LoginPwd"));
			map.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
			map.put("deviceId", device.getDeviceId());
			map.put("lat", String.valueOf(device.getLatitude()));
			map.put("lng", String.valueOf(device.getLongitude()));
			map.put("mapType", PrefsManager.getInstance().getString("MapType"));
			map.put("language", Locale.getDefault().toString());
			request.setResponseListener(this);
			request.execute(map);
		}
	}

	private void sendCommand(String commandType, String commandParam, int typeId) {
		// Sent with the true flag, unlike the silent location and address requests. The reply is
		// shown as a toast by the requestCommand branch.
		HttpRequest request = new HttpRequest(activity, requestCommand, true,
				"SendCommand");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		map.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		map.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		map.put("deviceId", deviceId);
		map.put("commandType", commandType);
		map.put("commandParam", commandParam);
		request.setResponseListener(this);
		request.execute(map);
	}

	String shareUrl;

	private void createShareLink(int term) {
		// Cleared first so the reply handler stores only the new URL. The request goes to
		// AppConfig.shareUrl with the chosen term in hours.
		shareUrl = "";
		HttpRequest request = new HttpRequest(activity, AppConfig.shareUrl,
				requestShare, true, "SaveShareURL");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", deviceId);
		map.put("TypeID", 0);
		map.put("StartTime", "");
		map.put("EndTime", "");
		map.put("Term", term);
		map.put("Key", "YOUR_SHARE_API_KEY");
		request.setResponseListener(this);
		request.execute(map);
	}

	private void clearShareUrl() {
		// Asks the share service to drop the device's share links. Success is reported by the
		// requestDeleteShare branch.
		HttpRequest request = new HttpRequest(activity, AppConfig.shareUrl,
				requestDeleteShare, true, "ClearShareURL");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", deviceId);
		map.put("TypeID", 0);
		map.put("Key", "YOUR_SHARE_API_KEY");
		request.setResponseListener(this);
		request.execute(map);
	}

	@Override
	public void onResponse(String name, int id, String response) {
		// The logout reply is a plain integer, not JSON. Only 0 clears the stored login data,
		// closes all activities, stops MService when isXgEnabled is false, and restarts at the
		// loading screen in a new task.
		if (id == requestLogout) {
			if (Integer.parseInt(response) != 0)
				return;
			PrefsManager.getInstance().putBoolean("LoginAuto", false);
			PrefsManager.getInstance().putBoolean("IMEIRemPwd", false);
			PrefsManager.getInstance().putBoolean("CarPlateRemPwd", false);
			PrefsManager.getInstance().putBoolean("UserRemPwd", false);
			PrefsManager.getInstance().putString("LoginUser", "");
			PrefsManager.getInstance().putString("LoginUserPwd", "");
			PrefsManager.getInstance().putString("LoginIMEI", "");
			PrefsManager.getInstance().putString("LoginIMEIPwd", "");
			PrefsManager.getInstance().putString("LoginCarPlate", "");
			PrefsManager.getInstance().putString("LoginCarPlatePwd", "");
			PrefsManager.getInstance().putString("Server", "");
			PrefsManager.getInstance().putString("ServerPath", "");
			if (PrefsManager.getInstance().getInt("LoginMode") == 2)
				PrefsManager.getInstance().putStringWithId("SelectDevices",
						PrefsManager.getInstance().getInt("SelectUserID"), "");
			App.getInstance().finishAllActivities();
			App.clearCachedDevices();
			if (!PrefsManager.getInstance().isXgEnabled()) {
				Intent intent = new Intent(activity, MService.class);
				stopService(intent);
			}
			Intent intent = new Intent(activity, Loading.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}
		// Each remaining request id is matched against a JSON reply. Parse errors are printed and
		// the reply is dropped.
		try {
			JSONObject jo = new JSONObject(response);
			if (id == requestDevice) {
				// Only Code 1 updates the map. Other codes leave the previous marker in place.
				if (jo.getInt("Code") == 1) {
					device = new MarkerOptions();
					device.setDeviceId(jo.getInt("DeviceID"));
					device.setName(jo.getString("DeviceName"));
					device.setDeviceUtcDate(jo.getString("DeviceUtcDate"));
					device.setLatitude(jo.getDouble("Latitude"));
					device.setLongitude(jo.getDouble("Longitude"));
					device.setOLat(jo.getDouble("OLat"));
					device.setOLng(jo.getDouble("OLng"));
					device.setCourse(jo.getString("Course"));
					device.setSpeed(jo.getString("Speed"));
					device.setCarNowStatus(jo.getString("CarNowStatus"));
					device.setStatus(jo.getString("Status"));
					device.setCarStopTime(jo.getString("CarStopTime"));
					(new DeviceCache()).save(device);
					// Same position as the previous reply: reuse the known address, and look it up
					// only if none has been resolved yet. A new position always triggers a lookup.
					if (lastDeviceLocation.latitude == device.getLatitude() 
							&& lastDeviceLocation.longitude == device.getLongitude()) {
						// Same location, avoid duplicated address lookup
                        if (TextUtils.isEmpty(address)) {
                            requestAddressLookup();
							lastDeviceLocation.latitude = device.getLatitude();
							lastDeviceLocation.longitude = device.getLongitude();
                        } else
                            device.setAddress(address);
                    } else {
						lastDeviceLocation.latitude = device.getLatitude();
						lastDeviceLocation.longitude = device.getLongitude();
						requestAddressLookup();
					}
					addTrackPoint(device);
					// clearMarkers also removes the phone marker, so the track, device marker and
					// phone marker are all redrawn below.
					map.clearMarkers();
					drawTrack();
					map.addMarker(device.getLatitude(), device.getLongitude(),
							getMarkerIcon(device.getCarNowStatus(), device.getCourse()),
							String.valueOf(jo.getInt("DeviceID")), false);
					if (myLocationKnown) {
                        map.addMyLocationMarker(myLat, myLng, R.drawable.phone_point,
                                getResources()
                                        .getString(R.string.my_location), false);
                        if (device != null) {
                            if (distanceShown) {
                                double lat2 = device.getLatitude();
                                double lng2 = device.getLongitude();
                                map.drawLine(new YWLatLng(myLat, myLng),
                                        new YWLatLng(lat2, lng2));
                                double distance = map.getDistance(
                                        new YWLatLng(myLat, myLng), new YWLatLng(
                                                lat2, lng2));
                                distanceText.setVisibility(View.VISIBLE);
                                String d;
                                if (distance > 1000) {
                                    d = new BigDecimal(String.valueOf(distance / 1000))
                                            .setScale(0, BigDecimal.ROUND_HALF_UP)
                                            + "km";
                                    distanceText.setText(getResources().getString(
                                            R.string.distance)
                                            + getResources()
                                            .getString(R.string.mh) + d);
                                } else {
                                    d = String.valueOf((int) distance) + "m";
                                    distanceText.setText(getResources().getString(
                                            R.string.distance)
                                            + getResources()
                                            .getString(R.string.mh) + d);
                                }
                            } else
                                distanceText.setVisibility(View.INVISIBLE);
                        }
                    }
					// Moves the camera on the first fix, or on every reply while locked to the
					// device.
					if (firstFix || lockedToDevice) {
						map.moveTo(device.getLatitude(), device.getLongitude(),
								firstFix);
						firstFix = false;
					}
					if (infoWindowOpen)
						map.openInfoWindow(deviceId);
				}
				return;
			}
			if (id == requestAddress) {
				// A non-empty address is stored in both `address` and the device. An empty address
				// or a non-1 code shows no_data.
				if (jo.getInt("Code") == 1) {
					if (!TextUtils.isEmpty(jo.getString("Address"))) {
						address = jo.getString("Address");
						device.setAddress(address);
						infoContent.setText(infoText
								+ getResources().getString(R.string.address)
								+ getResources().getString(R.string.mh)
								+ device.getAddress());
					} else
						infoContent.setText(infoText
                                + getResources().getString(R.string.address)
                                + getResources().getString(R.string.mh)
                                + getResources().getString(R.string.no_data));
				} else
					infoContent.setText(infoText
                            + getResources().getString(R.string.address)
                            + getResources().getString(R.string.mh)
                            + getResources().getString(R.string.no_data));
				// updateInfoWindow rebuilds the view from the fields, so the stored `address` is
				// what the reopened window shows.
				updateInfoWindow();
				if (infoWindowOpen)
					map.openInfoWindow(deviceId);
				return;
			}
			if (id == requestCommand) {
				// Code 1 means sent, 13 shows the commandsend_save message, and any other code is
				// an error.
				int code = jo.getInt("Code");
				if (code == 1) {
					ToastUtil.makeText(R.string.commandsendsuccess).show();
				} else if (code == 13) {
					ToastUtil.makeText(R.string.commandsend_save).show();
				} else {
					ToastUtil.makeText(R.string.commandSendError).show();
				}
				return;
			}
			if (id == requestShare) {
				// State 0 means success. The reply URL is appended to the share text, with "$$" in
				// the title template replaced by the stored device name, and offered through the
				// system share chooser.
				if (jo.getInt("state") == 0) {
					shareUrl = jo.getString("url");
					String content = getString(R.string.share_tracking_title)
							.replace("$$", deviceInfo.getDeviceName());
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, content + shareUrl);
					startActivity(Intent.createChooser(shareIntent,
							getString(R.string.share_tracking_description)));
				}
				return;
			}
			if (id == requestDeleteShare) {
				// Only state 0 shows a toast. Other states are silent.
				if (jo.getInt("state") == 0)
					ToastUtil.makeText(R.string.delete_success).show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initMap() {
		// Adds the map fragment to content_frame with an empty "key" argument.
		map = new YWMap();
		Bundle b = new Bundle();
		b.putString("key", "");
		map.setArguments(b);
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, map).commit();
	}

	/**
	 * Receives geocoder results from requestAddressLookup. Any exception while updating the views
	 * is printed and ignored.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				// Non-empty text becomes the current address. Otherwise the address line shows
				// no_data.
				if (!TextUtils.isEmpty(String.valueOf(message.obj))) {
					address = String.valueOf(message.obj);
					device.setAddress(address);
					infoContent.setText(infoText
							+ getResources().getString(R.string.address)
							+ getResources().getString(R.string.mh) + address);
				} else
					infoContent.setText(infoText
                            + getResources().getString(R.string.address)
                            + getResources().getString(R.string.mh)
                            + getResources().getString(R.string.no_data));
				if (infoWindowOpen)
					map.openInfoWindow(deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Picks the marker icon from status and course. Move uses the moving set, Stop the stopped
	 * set, and every other status the offline set. An unknown course keeps the plain point icon.
	 */
	private int getMarkerIcon(String zt, String nowDirection) {
		int carIcon = R.drawable.point;
		if (zt.equals("Move")) {
			if (nowDirection.equals("due north")) {
				carIcon = R.drawable.m_sport_n;
			} else if (nowDirection.equals("northeast")) {
				carIcon = R.drawable.m_sport_ne;
			} else if (nowDirection.equals("due east")) {
				carIcon = R.drawable.m_sport_e;
			} else if (nowDirection.equals("southeast")) {
				carIcon = R.drawable.m_sport_se;
			} else if (nowDirection.equals("due south")) {
				carIcon = R.drawable.m_sport_s;
			} else if (nowDirection.equals("southwest")) {
				carIcon = R.drawable.m_sport_sw;
			} else if (nowDirection.equals("due west")) {
				carIcon = R.drawable.m_sport_w;
			} else if (nowDirection.equals("northwest")) {
				carIcon = R.drawable.m_sport_nw;
			}
		} else if (zt.equals("Stop")) {
			if (nowDirection.equals("due north")) {
				carIcon = R.drawable.m_static_n;
			} else if (nowDirection.equals("northeast")) {
				carIcon = R.drawable.m_static_ne;
			} else if (nowDirection.equals("due east")) {
				carIcon = R.drawable.m_static_e;
			} else if (nowDirection.equals("southeast")) {
				carIcon = R.drawable.m_static_se;
			} else if (nowDirection.equals("due south")) {
				carIcon = R.drawable.m_static_s;
			} else if (nowDirection.equals("southwest")) {
				carIcon = R.drawable.m_static_sw;
			} else if (nowDirection.equals("due west")) {
				carIcon = R.drawable.m_static_w;
			} else if (nowDirection.equals("northwest")) {
				carIcon = R.drawable.m_static_nw;
			}
		} else {
			if (nowDirection.equals("due north")) {
				carIcon = R.drawable.m_offline_n;
			} else if (nowDirection.equals("northeast")) {
				carIcon = R.drawable.m_offline_ne;
			} else if (nowDirection.equals("due east")) {
				carIcon = R.drawable.m_offline_e;
			} else if (nowDirection.equals("southeast")) {
				carIcon = R.drawable.m_offline_se;
			} else if (nowDirection.equals("due south")) {
				carIcon = R.drawable.m_offline_s;
			} else if (nowDirection.equals("southwest")) {
				carIcon = R.drawable.m_offline_sw;
			} else if (nowDirection.equals("due west")) {
				carIcon = R.drawable.m_offline_w;
			} else if (nowDirection.equals("northwest")) {
				carIcon = R.drawable.m_offline_nw;
			}
		}
		return carIcon;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the timer call so requestDeviceLocation does not return early.
		resumed = true;
		// Triggers an immediate location request and starts the 15-second countdown.
		refreshTimer.onFinish();
		applyTheme();
		refreshUnreadBadge();
	}

	/**
	 * Countdown that shows the remaining seconds and polls the server each time it runs out.
	 */
	class RefreshTimer extends CountDownTimer {
		public RefreshTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			requestDeviceLocation();
			// start() begins a new 15-second countdown, which repeats the poll.
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds with two digits. For example, 9400 ms becomes 9 and is shown as
			// "09".
			DecimalFormat df = new DecimalFormat("00");
			timerText.setText(String.valueOf(df.format(millisUntilFinished / 1000)));
		}
	}

	/**
	 * Makes two radio groups behave as one: a check in either group clears the other.
	 */
	class RadioGroupLinker implements RadioGroup.OnCheckedChangeListener {
		RadioGroup r1, r2;
		boolean c;

		public RadioGroupLinker(RadioGroup r1, RadioGroup r2) {
			this.r1 = r1;
			this.r2 = r2;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// clearCheck on the other group fires this listener again. The flag stops that nested
			// call from clearing the first group back.
			if (c)
				return;
			c = true;
			if (group == r1)
				r2.clearCheck();
			else
				r1.clearCheck();
			c = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is not in the foreground.
		resumed = false;
		refreshTimer.cancel();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		resumed = false;
		// The receiver was registered in onCreate, so it is removed here.
		unregisterUnreadReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// In login mode 2, back just closes this screen.
			if (PrefsManager.getInstance().getInt("LoginMode") == 2)
				finish();
			else {
				long now = System.currentTimeMillis();
				// Two back presses within 2 seconds exit the app. For example, presses at 0 ms and
				// 1500 ms exit, while a second press at 2500 ms shows the toast again and restarts
				// the window.
				if (now - lastBackPressTime > (2 * 1000)) {
					ToastUtil.makeText(R.string.press_exit).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					finishWithTransition(R.anim.slide_up_in, R.anim.slide_down_out);
					System.exit(0);
					super.onBackPressed();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Request ids passed to each HttpRequest and matched in onResponse.
	 */
	private final int requestDevice = 0, requestAddress = 1, requestCommand = 2,
			requestLogout = 5, requestShare = 3, requestDeleteShare = 4;
}
