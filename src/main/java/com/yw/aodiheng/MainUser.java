/*
 * Main map screen for a signed-in user. It shows a drawer tree of users and their devices, held in
 * App.getUserDevices(), and plots the devices the user ticks on the YWMap fragment. The ticked
 * device ids are kept as a comma-separated string under "SelectDevices" for the current
 * SelectUserID, and the focused device id is kept under "SelectDeviceID". devicePositions holds
 * the latest fetched MarkerOptions for each id. A 15-second RefreshTimer calls
 * requestLocationList, and the response is parsed in onResponse, which rebuilds the markers. Every
 * server call goes through HttpRequest with this activity as the listener, and onResponse
 * dispatches on the request-type constant.
 */
package com.yw.aodiheng;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yw.aodiheng.service.MService;
import com.yw.db.DeviceCache;
import com.yw.db.DeviceStore;
import com.yw.db.UserStore;
import com.yw.maputils.YWMap;
import com.yw.model.DeviceListItem;
import com.yw.model.MarkerOptions;
import com.yw.model.ProfileInfo;
import com.yw.model.TripRecord;
import com.yw.model.YWLatLng;
import com.galletro.utils.AppConfig;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.StringUtils;
import com.galletro.utils.TimeUtil;
import com.yw.views.MarkerMenuDialog;
import com.yw.views.ToastUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, long-click and HTTP listener. onClick switches on the view id,
 * and onResponse switches on the request-type code passed to each HttpRequest.
 */
public class MainUser extends BaseFragmentActivity implements View.OnClickListener, View.OnLongClickListener, HttpRequest.ResponseListener {
	public Activity activity;
	private Button btnFence, btnHistory, btnMore;
	private TextView tvDistance, tvUserName, tvTimer, tvUnreadMsg, tvClearSelect, tvInfoContent;
	private ImageView ivHead;
	private ListView lvDevices;
	private CheckBox cbMapType;
	private DrawerLayout drawerLayout;
    private RelativeLayout leftDrawer, mapContainer;
	private View drawerView, infoWindowView;
	/**
	 * drawerClosed is kept in step by DrawerStateListener and decides whether Back closes the
	 * drawer or counts toward exiting. leftDrawerOpen is also set directly by the title button so
	 * it can toggle.
	 */
	private boolean leftDrawerOpen = false, drawerClosed = true;
	private DeviceListAdapter deviceAdapter;
	private UserStore userDao;
	private DeviceStore deviceDao;
	private RefreshTimer refreshTimer;
	/**
	 * isResumed gates requestLocationList, so polling stops while paused. needsCenter makes the
	 * first location list after start, or after a change from search, move the camera; it is then
	 * cleared. myLocationReady turns true on the first phone fix and guards the uses of
	 * myLat/myLng. infoWindowOpen records whether the selected device's window should be reopened
	 * after a redraw.
	 */
	private boolean isResumed, needsCenter = true, myLocationReady = false, infoWindowOpen = true;
	private double myLat, myLng;
    /**
     * Keyed by device id. Entries are added by location responses and looked up for drawing,
     * distance and dialogs. An entry is removed when its device is deselected, and all entries are
     * dropped by clearSelection.
     */
    private Map<Integer, MarkerOptions> devicePositions;
	private int permissionRequestCode = 1;
	private DeviceCache locationDao;
	/**
	 * Redraws the unread badge on each matching broadcast. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnreadBadge();
		}
	};
	/**
	 * Index into the SelectDevices array of the device last focused by restoreSelection. It
	 * persists between presses, so each press advances to the next device.
	 */
	private int pollIndex = 0;
	/**
	 * These values come back as requestOpt in onResponse, which switches on them, so they must
	 * stay distinct.
	 */
	private final int requestTypeLocation = 0, requestTypeDeviceList = 1, requestTypeLocationList = 2,
			requestTypeAddress = 3, requestTypeCommand = 4, requestTypeLogout = 5;
    /**
     * Text of the last built info window. showInfoWindow reads the previous value before
     * rebuilding it.
     */
    String infoText;
    /**
     * Set by a long press on the phone or device button and cleared by a short press on the same
     * button. While either is set, map gestures are disabled.
     */
    boolean followMe, followDevice;
    /**
     * Time of the last Back press that showed the exit toast. A second press within 2000 ms exits.
     */
    private long lastBackPressTime;
    /**
     * Receives address results posted by the map geocoder callback in requestAddress. The handler
     * is created while the activity is constructed, so it redraws on the main thread. The message
     * payload is not read; the window is rebuilt from devicePositions for the current
     * SelectDeviceID.
     */
    private Handler addressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // The try/catch keeps any failure here from escaping the handler, such as there
                // being no entry for the selected id.
                showInfoWindow(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")));
                if (infoWindowOpen) {
                    mapFragment.openInfoWindow(PrefsManager.getInstance().getInt("SelectDeviceID"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * At most one marker dialog is kept. showMarkerDialog cancels the old one before building a
     * new one.
     */
    MarkerMenuDialog popupDialog;
    YWMap mapFragment;

	/**
	 * Wires the views, then the map fragment's listeners, then the drawer list and the refresh
	 * timer. initMapFragment must run before any mapFragment listener is set. devicePositions must
	 * exist before any location response arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user);
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_location_me).setOnClickListener(this);
		findViewById(R.id.btn_location_device).setOnClickListener(this);
		findViewById(R.id.btn_location_md).setOnClickListener(this);
		findViewById(R.id.tv_setting).setOnClickListener(this);
		findViewById(R.id.tv_search_device).setOnClickListener(this);
		findViewById(R.id.btn_zoom_in).setOnClickListener(this);
		findViewById(R.id.btn_zoom_out).setOnClickListener(this);
		findViewById(R.id.btn_navi).setOnClickListener(this);
		findViewById(R.id.tv_click_refresh).setOnClickListener(this);
		findViewById(R.id.btn_request_location).setOnClickListener(this);
	    findViewById(R.id.btn_location_me).setOnLongClickListener(this);
		findViewById(R.id.btn_location_device).setOnLongClickListener(this);
		ivHead = (ImageView) findViewById(R.id.iv_head);
		ivHead.setOnClickListener(this);
		tvDistance = (TextView) findViewById(R.id.tv_distance);
		tvUserName = (TextView) findViewById(R.id.tv_user_name);
		tvTimer = (TextView) findViewById(R.id.tv_timer);
		tvTimer.setOnClickListener(this);
		tvUnreadMsg = (TextView) findViewById(R.id.tv_unread_msg);
		tvClearSelect = (TextView) findViewById(R.id.tv_clear_select);
		tvClearSelect.setOnClickListener(this);
		lvDevices = (ListView) findViewById(R.id.lv);
		cbMapType = (CheckBox) findViewById(R.id.cb_map_type);
		cbMapType.setOnClickListener(this);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
		// The drawer that Back closes and btn_left toggles; only leftDrawer is ever assigned.
		drawerView = leftDrawer;
		mapContainer = (RelativeLayout) findViewById(R.id.rl_map);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerLayout.setDrawerListener(new DrawerStateListener());
		// Swipes cannot open the drawer; it is opened from code, by btn_left or by the map-ready
		// callback when nothing is selected.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		initMapFragment();
		mapFragment.setOnMyLocationChangeListener(new YWMap.MapLocationListener() {
			// Stores each fix and redraws the phone marker. It recentres only in followMe mode,
			// then redraws the line and distance to the selected device.
			@Override
			public void onLocationChanged(double latitude, double longitude) {
				myLat = latitude;
				myLng = longitude;
				myLocationReady = true;
				mapFragment.addMyLocationMarker(myLat, myLng, R.drawable.phone_point, getResources().getString(R.string.my_location), false);
				if (followMe) {
					mapFragment.moveTo(myLat, myLng, false);
				}
				updateDistance();
			}
		});
		mapFragment.setMarkerClickListener(new YWMap.MarkerClickListener() {
			// Tapping another device's marker makes it the selected device, re-adds its label and
			// icon markers, highlights it and returns true. Tapping the already selected marker
			// toggles its window: infoWindowOpen records the new state so that later redraws
			// honour it.
			@Override
			public boolean onMarkerClick(String markerId, boolean isInfoWindowShown) {
				if (Integer.valueOf(markerId) != null) {
					if (Integer.valueOf(markerId) != PrefsManager.getInstance().getInt("SelectDeviceID")) {
						PrefsManager.getInstance().putInt("SelectDeviceID", Integer.valueOf(markerId));
						updateRequestLocationButton(false);
						infoWindowOpen = true;
						// Each device is drawn as two markers with the same id string: a coloured
						// name label from createMarkerView and a direction icon from
						// getDeviceIconRes.
						mapFragment.addMarker(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLatitude(), devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLongitude(), createMarkerView(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID"))), String.valueOf(PrefsManager.getInstance().getInt("SelectDeviceID")), false);
						mapFragment.addMarker(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLatitude(), devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLongitude(), getDeviceIconRes(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getCarNowStatus(), devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getCourse()), String.valueOf(PrefsManager.getInstance().getInt("SelectDeviceID")), false);
						mapFragment.highlightMarker(PrefsManager.getInstance().getInt("SelectDeviceID"));
						updateDistance();
						return true;
					} else {
						infoWindowOpen = !isInfoWindowShown;
						return !isInfoWindowShown;
					}
				} else {
					return isInfoWindowShown;
				}
			}
		});
		locationDao = new DeviceCache();
		devicePositions = new HashMap<>();
		// Captured once for the map-ready callback below, so that callback sees the selection as
		// it was at creation, not later changes.
		final String selectedDevices = PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(selectedDevices)) {
			// isResumed is still false here, so this call returns at once. The first fetch happens
			// from onResume through refreshTimer.onFinish.
			requestLocationList();
		}
		mapFragment.setMapReadyListener(new YWMap.MapReadyListener() {
			// With nothing selected at start, the map zooms out to level 3 and the drawer opens so
			// the user can pick devices. The loading indicator is cleared in both cases.
			@Override
			public void onMapReady() {
				if (TextUtils.isEmpty(selectedDevices)) {
					mapFragment.setZoom(3.0F);
					drawerLayout.openDrawer(leftDrawer);
					leftDrawerOpen = true;
					drawerClosed = true;
					drawerView = leftDrawer;
				}
				mapFragment.setLoading(false);
			}
		});
		mapFragment.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			// showInfoWindow re-inflates infoWindowView and fills it for the device under the
			// tapped marker, and that fresh view is returned to the map.
			@Override
			public View getInfoWindow(String markerId) {
				if (Integer.valueOf(markerId) != null) {
					showInfoWindow(devicePositions.get(Integer.valueOf(markerId)));
					return infoWindowView;
				} else {
					return null;
				}
			}
		});
		// For MapTypeInt 3, createInfoWindow hides the window's buttons, and a tap on the window
		// opens the marker dialog instead.
		if (PrefsManager.getInstance().getInt("MapTypeInt") == 3) {
			mapFragment.setOnInfoWindowClickListener(new YWMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(int deviceId) {
					showMarkerDialog(deviceId);
				}
			});
		}
		userDao = new UserStore();
		deviceDao = new DeviceStore();
		deviceAdapter = new DeviceListAdapter(this);
		lvDevices.setAdapter(deviceAdapter);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Rows with type 0 are users (their .user is read) and other rows are devices (their
			// .device is read). A user row is expanded when the next row is deeper. Tapping an
			// expanded user collapses it. Tapping a collapsed user expands it from the local
			// database if user.isFinished(); otherwise the children are fetched with
			// GetDeviceList, and the response inserts them.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if (App.getUserDevices().get(position).type == 0) {
					// The last row has no row after it, so it can only be expanded, and its
					// children are appended at the end of the list.
					if (position != App.getUserDevices().size() - 1) {
						if (App.getUserDevices().get(position).depth < App.getUserDevices().get(position + 1).depth) {
							removeChildItems(position);
							deviceAdapter.notifyDataSetChanged();
						} else {
							if (App.getUserDevices().get(position).user.isFinished()) {
								// Sub-users are placed before devices, and the combined list is
								// inserted directly after the parent row. This is the order that
								// removeChildItems and refreshSelectionState rely on.
								List<DeviceListItem> subUsers = userDao.listSubUsers(App.getUserDevices().get(position).user.getUserId());
								subUsers.addAll(deviceDao.listDevices(App.getUserDevices().get(position).user.getUserId()));
								App.getUserDevices().addAll(position + 1, subUsers);
								deviceAdapter.notifyDataSetChanged();
							} else {
								requestDeviceList(App.getUserDevices().get(position).user.getUserId(), PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")));
							}
						}
					} else {
						if (App.getUserDevices().get(position).user.isFinished()) {
							List<DeviceListItem> subUsers = userDao.listSubUsers(App.getUserDevices().get(position).user.getUserId());
							subUsers.addAll(deviceDao.listDevices(App.getUserDevices().get(position).user.getUserId()));
							App.getUserDevices().addAll(subUsers);
							deviceAdapter.notifyDataSetChanged();
						} else {
							requestDeviceList(App.getUserDevices().get(position).user.getUserId(), PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")));
						}
					}
				} else {
					// selectArray becomes the new SelectDevices string. hasResult is set only when
					// deselecting from a non-empty list, and it hides the request-location button
					// below.
					String selectArray = "";
					boolean hasResult = false;
					// Tapping an already ticked device whose marker is off-screen only moves to it
					// and focuses it; the early return skips the deselect and the persistence
					// below.
					if (App.getUserDevices().get(position).selected) {
						// A selected device outside the visible map area is only focused, not deselected
                        if (devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()) != null
								&& !mapFragment.isPointVisible(devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getLatitude(), devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getLongitude(), mapContainer)) {
							mapFragment.moveTo(devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getLatitude(), devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getLongitude(), mapFragment.getZoom() < 12f);
							PrefsManager.getInstance().putInt("SelectDeviceID", App.getUserDevices().get(position).device.getDeviceId());
                            mapFragment.focusMarker(App.getUserDevices().get(position).device.getDeviceId());
                            mapFragment.selectMarker(App.getUserDevices().get(position).device.getDeviceId());
                            mapFragment.addMarker(devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getLatitude(), devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getLongitude(), createMarkerView(devicePositions.get(App.getUserDevices().get(position).device.getDeviceId())), String.valueOf(App.getUserDevices().get(position).device.getDeviceId()), false);
                            mapFragment.addMarker(devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getLatitude(), devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getLongitude(), getDeviceIconRes(devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getCarNowStatus(), devicePositions.get(App.getUserDevices().get(position).device.getDeviceId()).getCourse()), String.valueOf(App.getUserDevices().get(position).device.getDeviceId()), false);
                            mapFragment.openInfoWindow(PrefsManager.getInstance().getInt("SelectDeviceID"));
							updateDistance();
							return;
						}
                        // Deselecting clears both flags and drops the stored position. The
                        // distance label is reset, and the markers are redrawn without this
                        // device.
                        App.getUserDevices().get(position).device.setIsSelected("0");
                        App.getUserDevices().get(position).selected = false;
                        devicePositions.remove(App.getUserDevices().get(position).device.getDeviceId());
                        tvDistance.setText(getResources().getString(R.string.distance));
                        refreshMarkers(followDevice);
					} else {
                        // Counts the stored ids. An empty string splits into one empty element, so
                        // num is 1 then. With 49 ids stored a new pick is accepted, making 50; any
                        // further pick shows select_top.
                        int num = PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")).split(",").length;
						if (num < 50) {
							// Devices with status LoggedOff cannot be ticked; the method returns
							// before anything is persisted.
							if (App.getUserDevices().get(position).device.getCarNowStatus().equals("LoggedOff")) {
                                App.getUserDevices().get(position).device.setIsSelected("0");
                                ToastUtil.makeText("Logged Off").show();
								return;
							} else {
                                App.getUserDevices().get(position).device.setIsSelected("1");
                                App.getUserDevices().get(position).selected = true;
                                // GetLocation fetches this device at once. Its response moves the
                                // camera only when the id matches SelectDeviceID, which is set on
                                // the next line.
                                requestLocation(App.getUserDevices().get(position).device.getDeviceId());
								PrefsManager.getInstance().putInt("SelectDeviceID", App.getUserDevices().get(position).device.getDeviceId());
							}
						} else {
							ToastUtil.makeText(R.string.select_top).show();
							return;
						}
					}
					// Persists the tick in the local device table. refreshSelectionState reads
					// that table, so this must happen before it.
					ContentValues cv = new ContentValues();
					cv.put("IsSelected", App.getUserDevices().get(position).selected ? "1" : "0");
					deviceDao.updateDevice(App.getUserDevices().get(position).device.getDeviceId(), cv);
					// On select, the id is appended. On deselect, every entry equal to the id is
					// dropped. For example, "3,17,5" without 17 becomes "3,5", and a single-entry
					// list becomes "".
					String str = PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"));
					if (!TextUtils.isEmpty(str)) {
						if (App.getUserDevices().get(position).selected) {
							str += ("," + App.getUserDevices().get(position).device.getDeviceId());
							selectArray = str;
						} else {
							if (str.contains(",")) {
								String[] array = str.split(",");
								for (int i = 0; i < array.length; i++) {
									if (!array[i].equals(String.valueOf(App.getUserDevices().get(position).device.getDeviceId()))) {
										if (!TextUtils.isEmpty(selectArray)) {
											selectArray += ("," + array[i]);
										} else {
										    selectArray += array[i];
                                        }
									}
								}
							} else {
								selectArray = "";
							}
							hasResult = true;
						}
					} else {
						selectArray = String.valueOf(App.getUserDevices().get(position).device.getDeviceId());
					}
					PrefsManager.getInstance().putStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"), selectArray);
					updateRequestLocationButton(hasResult);
					if (!TextUtils.isEmpty(selectArray)) {
						tvClearSelect.setTextColor(getResources().getColor(R.drawable.text_col_blue_white));
					} else {
						tvClearSelect.setTextColor(getResources().getColor(R.color.grey));
					}
					// Carries the tick state up to the parent user rows and then redraws the list.
					refreshSelectionState(position);
					deviceAdapter.notifyDataSetChanged();
				}
			}
		});
		// A long press on a device row opens More for that device; user rows ignore it. Returning
		// true consumes the press, so no click follows.
		lvDevices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (App.getUserDevices().get(position).type != 0) {
					Intent i = new Intent(activity, More.class);
					i.putExtra("DeviceID", App.getUserDevices().get(position).device.getDeviceId());
					startActivity(i);
				}
				return true;
			}
		});
		// Counts down 15000 ms in 1000 ms ticks. onFinish polls and restarts the timer, which
		// gives a 15-second refresh loop.
		refreshTimer = new RefreshTimer(15000, 1000);
		refreshTimer.start();
		// MService is started only when isXgEnabled is false and IsNoti is true. The logout path
		// stops it under the same isXgEnabled test.
		if (!PrefsManager.getInstance().isXgEnabled()) {
			if (PrefsManager.getInstance().getBoolean("IsNoti")) {
				startService(new Intent(this, MService.class));
			}
		}
		registerUnreadReceiver();
		openMsgCenterIfNeeded();
		updateRequestLocationButton(false);
		// Asks the server whether this login is still valid. A reply of 0 in the requestTypeLogout
		// case signs the user out.
		validateLogin();
		checkPermissions();
	}

	/**
	 * Runtime permissions exist only from API 23. If any of the three is missing, all three are
	 * requested in one call.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		int permission1 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		int permission2 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permission3 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		if ((permission1 != PackageManager.PERMISSION_GRANTED) || (permission2 != PackageManager.PERMISSION_GRANTED) || (permission3 != PackageManager.PERMISSION_GRANTED)) {
			String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
			requestPermissions(permissions, permissionRequestCode);
		}
	}

	/**
	 * The result is not acted on; the screen behaves the same whether or not the permissions are
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		}
	}

	/**
	 * Uses the AppConfig.apiUrl form of HttpRequest and sends the stored ServerPath as the URL
	 * parameter. The reply is read as a bare integer, not as JSON.
	 */
	private void validateLogin() {
		HttpRequest req = new HttpRequest(activity, AppConfig.apiUrl, requestTypeLogout, false, "ValidAppLogin");
		HashMap<String, Object> params = new HashMap<>();
		params.put("URL", PrefsManager.getInstance().getString("ServerPath"));
		req.setResponseListener(this);
		req.execute(params);
	}

	/**
	 * Applies the style backgrounds and the clear-button colour, then shows the user name cut to 8
	 * characters. That shortened name is copied into the first tree row when that row is the
	 * selected user.
	 */
	private void refreshUserInfo() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
		if (!TextUtils.isEmpty(PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")))) {
			tvClearSelect.setTextColor(getResources().getColor(R.drawable.text_col_blue_white));
		} else {
			tvClearSelect.setTextColor(getResources().getColor(R.color.grey));
		}
		tvUserName.setText(StringUtils.ellipsize(8, userDao.getUser(PrefsManager.getInstance().getInt("SelectUserID")).getUserName()));
		// Only row 0 is compared and updated; the method returns after the first match.
		for (int i = 0; i < App.getUserDevices().size(); i++) {
			if (PrefsManager.getInstance().getInt("SelectUserID") == App.getUserDevices().get(0).user.getUserId()) {
				App.getUserDevices().get(0).user.setUserName(tvUserName.getText().toString().trim());
				deviceAdapter.notifyDataSetChanged();
				return;
			}
		}
	}

	/**
	 * reset true hides the button outright. Otherwise the button is visible only when the
	 * selection is non-empty and the local row for SelectDeviceID exists with ShowDW equal to 1.
	 */
	private void updateRequestLocationButton(boolean reset) {
		if (reset) {
			findViewById(R.id.btn_request_location).setVisibility(View.GONE);
			return;
		} else {
			if (!TextUtils.isEmpty(PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")))) {
				ProfileInfo selectedDevice = deviceDao.getDevice(PrefsManager.getInstance().getInt("SelectDeviceID"));
				if (selectedDevice != null) {
					if (selectedDevice.getShowDW() == 1) {
						findViewById(R.id.btn_request_location).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.btn_request_location).setVisibility(View.GONE);
					}
				} else {
					findViewById(R.id.btn_request_location).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.btn_request_location).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any int extra "type" other than the default -1 opens the message centre on top of this
	 * screen.
	 */
	private void openMsgCenterIfNeeded() {
		if (getIntent().getIntExtra("type", -1) != -1) {
			startActivity(new Intent(activity, MsgCenter.class));
		}
	}

	/**
	 * Reads the per-user unread count. A count above 99 shows "99+", 1 to 99 shows the number, and
	 * 0 or below hides the badge.
	 */
	private void updateUnreadBadge() {
		if (PrefsManager.getInstance().getLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectUserID")) > 0) {
			if (PrefsManager.getInstance().getLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectUserID")) > 99) {
				tvUnreadMsg.setText("99+");
			} else {
				tvUnreadMsg.setText(String.valueOf(PrefsManager.getInstance().getLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectUserID"))));
			}
			tvUnreadMsg.setVisibility(View.VISIBLE);
		} else {
			tvUnreadMsg.setVisibility(View.GONE);
		}
	}

	private void registerUnreadReceiver() {
		// The priority only affects ordered broadcasts.
		IntentFilter filter = new IntentFilter("aodiheng.BrodcastForUnreadMsg");
		filter.setPriority(5);
		registerReceiver(unreadReceiver, filter);
	}

	private void unregisterUnreadReceiver() {
		// unregisterReceiver throws when the receiver is not registered; that exception is
		// swallowed here.
		try {
			unregisterReceiver(unreadReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Collapses a user by removing the consecutive rows after it whose parentId is that user's id.
	 * Sub-users are collapsed recursively first. i-- offsets the shift from each removal. Example:
	 * [U1, U2 child of U1, D5 child of U2, D6 child of U1, U9] collapses to [U1, U9].
	 */
	private void removeChildItems(int parentIndex) {
		for (int i = parentIndex + 1; i < App.getUserDevices().size(); i++) {
			if (App.getUserDevices().get(i).parentId == App.getUserDevices().get(parentIndex).user.getUserId()) {
				if (App.getUserDevices().get(i).type == 0) {
					removeChildItems(i);
				}
				App.getUserDevices().remove(i);
				i--;
			} else {
				return;
			}
		}
	}

	// Propagates the selection state of an item up to its parent user rows
	private void refreshSelectionState(int position) {
		// Parents without sub-users (as reported by hasSubUsers) are not updated, and the walk
		// stops there.
		if (!(userDao.hasSubUsers(App.getUserDevices().get(position).parentId))) {
			return;
		}
		// The parent counts as ticked if any of its devices in the database is ticked, or, failing
		// that, any of its sub-users is. Each loop stops at the first hit.
		boolean hasSelectedDeviceFlag = false;
		List<DeviceListItem> devicesData = deviceDao.listDevices(App.getUserDevices().get(position).parentId);
		String hasSelectedDevices = "0";
		for (int i = 0; i < devicesData.size(); i++) {
			if (devicesData.get(i).selected) {
				hasSelectedDeviceFlag = true;
				hasSelectedDevices = "1";
				break;
			} else {
				hasSelectedDeviceFlag = false;
				hasSelectedDevices = "0";
			}
		}
		if (hasSelectedDeviceFlag == false) {
			List<DeviceListItem> user = userDao.listSubUsers(App.getUserDevices().get(position).parentId);
			for (int i = 0; i < user.size(); i++) {
				if (user.get(i).selected) {
					hasSelectedDevices = "1";
					break;
				} else {
					hasSelectedDevices = "0";
				}
			}
		}
		// Parents come before their children in the flat list, so the parent row is searched for
		// above position. The state is persisted and applied, and the method recurses from the
		// parent's index to carry it further up.
		for (int i = 0; i < position; i++) {
			if ((App.getUserDevices().get(i).type == 0)
					&& (App.getUserDevices().get(i).user.getUserId() == App.getUserDevices().get(position).parentId)) {
				ContentValues cv = new ContentValues();
				cv.put("IsSelected", hasSelectedDevices);
				userDao.updateUserRow(App.getUserDevices().get(position).parentId, cv);
				App.getUserDevices().get(i).selected = hasSelectedDevices.equals("1");
				App.getUserDevices().get(i).user.setIsSelected(hasSelectedDevices);
				refreshSelectionState(i);
				return;
			}
		}
	}

	/**
	 * Inflates a fresh name bubble for each call and colours it for Offline, Move or Stop. Other
	 * statuses keep the layout defaults.
	 */
	private View createMarkerView(MarkerOptions data) {
		View view = activity.getLayoutInflater().inflate(R.layout.marker_pop, null);
		TextView markerText = (TextView) view.findViewById(R.id.tv);
		if (data.getCarNowStatus().equals("Offline")) {
			markerText.setBackgroundResource(R.drawable.pop_offline);
			markerText.setTextColor(getResources().getColor(R.color.offline));
		} else if (data.getCarNowStatus().equals("Move")) {
			markerText.setBackgroundResource(R.drawable.pop_sport);
			markerText.setTextColor(getResources().getColor(R.color.sport));
		} else if (data.getCarNowStatus().equals("Stop")) {
			markerText.setBackgroundResource(R.drawable.pop_static);
			markerText.setTextColor(getResources().getColor(R.color.stop));
		}
		markerText.setText(data.getName());
		return view;
	}

	/**
	 * Clears the map and redraws the phone marker, then each device's label and icon. For the
	 * selected device it also reopens the window if infoWindowOpen, updates the distance, and
	 * moves the camera when animate is true.
	 */
	private void refreshMarkers(boolean animate) {
		mapFragment.clearMarkers();
		if (myLocationReady) {
			mapFragment.addMyLocationMarker(myLat, myLng, R.drawable.phone_point, getResources().getString(R.string.my_location), false);
		}
		Iterator iterator = devicePositions.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			MarkerOptions device = (MarkerOptions) entry.getValue();
			mapFragment.addMarker(device.getLatitude(), device.getLongitude(), createMarkerView(device), String.valueOf(device.getDeviceId()), false);
			mapFragment.addMarker(device.getLatitude(), device.getLongitude(), getDeviceIconRes(device.getCarNowStatus(), device.getCourse()), String.valueOf(device.getDeviceId()), false);
			if (device.getDeviceId() == PrefsManager.getInstance().getInt("SelectDeviceID")) {
				if (infoWindowOpen) {
					mapFragment.openInfoWindow(PrefsManager.getInstance().getInt("SelectDeviceID"));
				}
				updateDistance();
				if (animate) {
					mapFragment.moveTo(device.getLatitude(), device.getLongitude(), needsCenter);
				}
			} else {
				mapFragment.addMarker(device.getLatitude(), device.getLongitude(), createMarkerView(device), String.valueOf(device.getDeviceId()), false);
				mapFragment.addMarker(device.getLatitude(), device.getLongitude(), getDeviceIconRes(device.getCarNowStatus(), device.getCourse()), String.valueOf(device.getDeviceId()), false);
			}
			// After each entry the selected device's pair is added again, so it is the last pair
			// added.
			if (devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")) != null) {
				mapFragment.addMarker(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLatitude(), devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLongitude(), createMarkerView(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID"))), String.valueOf(PrefsManager.getInstance().getInt("SelectDeviceID")), false);
				mapFragment.addMarker(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLatitude(), devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLongitude(), getDeviceIconRes(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getCarNowStatus(), devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getCourse()), String.valueOf(PrefsManager.getInstance().getInt("SelectDeviceID")), false);
			}
		}
	}

	/**
	 * Builds a new window view on each call and rebinds the field references, so the buttons in
	 * the current view route into onClick.
	 */
	private void createInfoWindow() {
		infoWindowView = activity.getLayoutInflater().inflate(R.layout.main_info_window, null);
		tvInfoContent = (TextView) infoWindowView.findViewById(R.id.tv_content);
		btnHistory = (Button) infoWindowView.findViewById(R.id.btn_history);
		btnFence = (Button) infoWindowView.findViewById(R.id.btn_fence);
		btnMore = (Button) infoWindowView.findViewById(R.id.btn_more);
		btnHistory.setOnClickListener(this);
		btnFence.setText(R.string.Tracking);
		btnFence.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		if (PrefsManager.getInstance().getInt("MapTypeInt") == 3) {
			infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.INVISIBLE);
			infoWindowView.findViewById(R.id.tv_click_me).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first setText below uses infoText from the previous call. The final setText at the end
	 * of the method replaces it with the freshly built text.
	 */
	private void showInfoWindow(MarkerOptions device) {
        createInfoWindow();
		if (!TextUtils.isEmpty(infoText)) {
			if (!TextUtils.isEmpty(device.getAddress())) {
				tvInfoContent.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.mh) + device.getAddress());
			} else {
				tvInfoContent.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.mh) + getResources().getString(R.string.no_data));
			}
		}
		// Maps the eight course strings to localized labels; any other value leaves the direction
		// empty.
		String direction = "";
		if (device.getCourse().equals("due north")) {
			direction = getResources().getText(R.string.due_north).toString();
		} else if (device.getCourse().equals("northeast")) {
			direction = getResources().getText(R.string.northeast).toString();
		} else if (device.getCourse().equals("due east")) {
			direction = getResources().getText(R.string.due_east).toString();
		} else if (device.getCourse().equals("southeast")) {
			direction = getResources().getText(R.string.southeast).toString();
		} else if (device.getCourse().equals("due south")) {
			direction = getResources().getText(R.string.due_south).toString();
		} else if (device.getCourse().equals("southwest")) {
			direction = getResources().getText(R.string.southwest).toString();
		} else if (device.getCourse().equals("due west")) {
			direction = getResources().getText(R.string.due_west).toString();
		} else if (device.getCourse().equals("northwest")) {
			direction = getResources().getText(R.string.northwest).toString();
		}
		// Offline and Stop append the formatted CarStopTime when it is non-zero. Double.valueOf
		// throws on a non-numeric value.
		String status = "";
		if (device.getCarNowStatus().equals("Offline")) {
			status = getResources().getText(R.string.Offline).toString();
			if (Double.valueOf(device.getCarStopTime()) != 0) {
				status += ("(" + TimeUtil.formatDuration(Double.valueOf(device.getCarStopTime())) + ")");
			}
		} else if (device.getCarNowStatus().equals("Move")) {
			status = getResources().getText(R.string.Move).toString();
		} else if (device.getCarNowStatus().equals("Stop")) {
			status = getResources().getText(R.string.Stop).toString();
			if (Double.valueOf(device.getCarStopTime()) != 0) {
				status += ("(" + TimeUtil.formatDuration(Double.valueOf(device.getCarStopTime())) + ")");
			}
		} else if (device.getCarNowStatus().equals("LoggedOff")) {
			status = getResources().getText(R.string.LoggedOff).toString();
		} else if (device.getCarNowStatus().equals("Arrears")) {
			status = getResources().getText(R.string.Arrears).toString();
		}
		// Line order: name, status, optional status detail, time, speed (only when moving and the
		// speed is non-zero), direction, then the address or no_data.
		infoText = device.getName() + "\n";
		infoText += (getResources().getString(R.string.status) + getResources().getString(R.string.mh) + status + "\n");
		if (!TextUtils.isEmpty(device.getStatus())) {
			infoText += (device.getStatus() + "\n");
		}
		infoText += (getResources().getString(R.string.time) + getResources().getString(R.string.mh) + TimeUtil.formatTime(device.getDeviceUtcDate()) + "\n");
		if (device.getCarNowStatus().equals("Move")) {
			if (Float.valueOf(device.getSpeed()) != 0) {
				infoText += (getResources().getString(R.string.speed) + getResources().getString(R.string.mh) + device.getSpeed() + "km/h\n");
			}
		}
		infoText += (getResources().getString(R.string.direction) + getResources().getString(R.string.mh) + direction + "\n");
		if (TextUtils.isEmpty(device.getAddress())) {
			tvInfoContent.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.mh) + getResources().getString(R.string.no_data));
		} else {
			tvInfoContent.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.mh) + device.getAddress());
		}
	}

	/**
	 * Needs both a phone fix and a position for the selected device; otherwise it does nothing. It
	 * draws the connecting line and labels the distance.
	 */
	void updateDistance() {
		if (!myLocationReady) {
			return;
		}
		if (devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")) == null) {
			return;
		}
		double lat = devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLatitude();
		double lng = devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")).getLongitude();
		mapFragment.drawLine(new YWLatLng(myLat, myLng), new YWLatLng(lat, lng));
		double meters = mapFragment.getDistance(new YWLatLng(myLat, myLng), new YWLatLng(lat, lng));
		String distanceText = "";
		// Above 1000 m the value is shown as whole kilometres rounded half up: 1499.9 m gives
		// "1km" and 1500 m gives "2km". Otherwise the metres are truncated, so 999.7 m gives
		// "999m" and exactly 1000 m gives "1000m". Building the BigDecimal from a string rounds
		// the printed decimal value.
		if (meters > 1000) {
			BigDecimal bd = new BigDecimal(String.valueOf(meters / 1000));
			distanceText = bd.setScale(0, BigDecimal.ROUND_HALF_UP) + "km";
			tvDistance.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.mh) + distanceText);
		} else {
			distanceText = String.valueOf((int) meters) + "m";
			tvDistance.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.mh) + distanceText);
		}
	}

	/**
	 * Dispatches on the clicked view's id. The window buttons belong to infoWindowView, which
	 * createInfoWindow rebinds to this listener each time it is built.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_fence:
				startActivity(new Intent(activity, MainDevice.class));
				break;
			case R.id.btn_history:
				startActivity(new Intent(activity, HistoryTrack.class));
				break;
			case R.id.btn_left:
				// Toggles the drawer from leftDrawerOpen, because the drawer is locked against
				// swipes.
				if (drawerView == leftDrawer) {
					if (!leftDrawerOpen) {
						drawerLayout.openDrawer(leftDrawer);
						leftDrawerOpen = true;
						drawerView = leftDrawer;
					} else {
						drawerLayout.closeDrawer(leftDrawer);
						leftDrawerOpen = false;
					}
				}
				break;
			case R.id.btn_location_device:
				// A short tap ends device-follow mode, restoring the icons and gestures.
				// Otherwise, unless the phone is being followed, it jumps to the next ticked
				// device through restoreSelection.
				if (followDevice) {
					((ImageButton) findViewById(R.id.btn_location_me)).setImageResource(R.drawable.btn_location_me);
					((ImageButton) findViewById(R.id.btn_location_device)).setImageResource(R.drawable.btn_location_device);
					((ImageButton) findViewById(R.id.btn_location_md)).setImageResource(R.drawable.btn_location_md);
					followDevice = false;
					mapFragment.setGesturesEnabled(true);
				} else {
					if (!followMe) {
						restoreSelection();
					}
				}
				break;
			case R.id.btn_location_md:
				// Fits every known device position plus the phone position into view. The button
				// does nothing in either follow mode.
				if (!followMe) {
					if (!followDevice) {
						Iterator iterator = devicePositions.entrySet().iterator();
						List<YWLatLng> latlngsArray = new ArrayList<>();
						while (iterator.hasNext()) {
							Map.Entry entry = (Map.Entry) iterator.next();
							MarkerOptions data = (MarkerOptions) entry.getValue();
							latlngsArray.add(new YWLatLng(data.getLatitude(), data.getLongitude()));
						}
						latlngsArray.add(new YWLatLng(myLat, myLng));
						mapFragment.zoomToPoints(latlngsArray);
					}
				} else {
					return;
				}
				break;
			case R.id.btn_location_me:
				// Acts only after a fix. In followMe mode a short tap ends it; otherwise it
				// centres on the phone unless a device is being followed.
				if (myLocationReady) {
					if (followMe) {
						((ImageButton) findViewById(R.id.btn_location_me)).setImageResource(R.drawable.btn_location_me);
						((ImageButton) findViewById(R.id.btn_location_device)).setImageResource(R.drawable.btn_location_device);
						((ImageButton) findViewById(R.id.btn_location_md)).setImageResource(R.drawable.btn_location_md);
						followMe = false;
						mapFragment.setGesturesEnabled(true);
					} else {
						if (!followDevice) {
							mapFragment.moveTo(myLat, myLng, mapFragment.getZoom() < 12f);
						}
					}
				}
				break;
			case R.id.btn_more:
				startActivity(new Intent(activity, More.class));
				break;
			case R.id.btn_navi:
				// startNavigation returns quietly when the selected device has no stored position.
				startNavigation(devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID")));
				break;
			case R.id.btn_request_location:
				// Sends command "CR" with no parameters to the device in SelectDeviceID.
				sendCommand("CR", "", 0);
				break;
			case R.id.btn_right:
				// The unread count is zeroed before the message centre opens, so the badge is
				// hidden on return.
				PrefsManager.getInstance().putLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectUserID"), 0);
				startActivity(new Intent(activity, MsgCenter.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.btn_zoom_in:
				mapFragment.zoomIn();
				break;
			case R.id.btn_zoom_out:
				mapFragment.zoomOut();
				break;
			case R.id.cb_map_type:
				mapFragment.setSatellite(cbMapType.isChecked());
				break;
			case R.id.iv_head:
				startActivity(new Intent(activity, UserInfo.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.tv_clear_select:
				clearSelection();
				updateRequestLocationButton(true);
				break;
			case R.id.tv_click_refresh:
				// Calling onFinish directly polls now and restarts the 15-second countdown.
				refreshTimer.onFinish();
				break;
			case R.id.tv_search_device:
				// Request code 0 is handled in onActivityResult.
				startActivityForResult(new Intent(activity, SearchDevice.class), 0);
				break;
			case R.id.tv_setting:
				startActivity(new Intent(activity, Setting.class));
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.tv_timer:
				refreshTimer.onFinish();
				break;
		}
	}

	/**
	 * A long press enters a follow mode: it sets the flag, switches the icons to the lock and
	 * pressed images, centres the map and disables gestures. Device follow needs a stored position
	 * for the selected device, and phone follow needs a fix. Returning true keeps the short click
	 * from also firing.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.btn_location_device:
				MarkerOptions device = devicePositions.get(PrefsManager.getInstance().getInt("SelectDeviceID"));
				if (device != null) {
					followDevice = true;
					((ImageButton) findViewById(R.id.btn_location_me)).setImageResource(R.drawable.location_me_pressed);
					((ImageButton) findViewById(R.id.btn_location_device)).setImageResource(R.drawable.btn_lock);
					((ImageButton) findViewById(R.id.btn_location_md)).setImageResource(R.drawable.location_md_pressed);
					mapFragment.moveTo(device.getLatitude(), device.getLongitude(), mapFragment.getZoom() < 12f);
					mapFragment.setGesturesEnabled(false);
				}
				break;
			case R.id.btn_location_me:
				if (myLocationReady) {
					followMe = true;
					((ImageButton) findViewById(R.id.btn_location_me)).setImageResource(R.drawable.btn_lock);
					((ImageButton) findViewById(R.id.btn_location_device)).setImageResource(R.drawable.location_device_pressed);
					((ImageButton) findViewById(R.id.btn_location_md)).setImageResource(R.drawable.location_md_pressed);
					mapFragment.moveTo(myLat, myLng, mapFragment.getZoom() < 12f);
					mapFragment.setGesturesEnabled(false);
				}
				break;
		}
		return true;
	}

	/**
	 * Opens a geo: URI with the device's OLat/OLng fields, not Latitude/Longitude, through
	 * ACTION_VIEW. When no app can handle it, a toast asks the user to install one.
	 */
	private void startNavigation(MarkerOptions data) {
		if (data == null) {
			return;
		}
		try {
			Uri uri = Uri.parse("geo:" + data.getOLat() + "," + data.getOLng());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.makeText(R.string.install_navi_first).show();
		}
	}

	/**
	 * Does nothing when nothing is selected. Otherwise it unticks every row in memory, writes only
	 * the rows that were ticked back to the database, empties SelectDevices, and drops all
	 * positions and markers. The phone marker is then re-added.
	 */
	private void clearSelection() {
		if (TextUtils.isEmpty(PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")))) {
			return;
		}
		for (int i = 0; i < App.getUserDevices().size(); i++) {
			App.getUserDevices().get(i).selected = false;
			if (App.getUserDevices().get(i).type == 0) {
				if (App.getUserDevices().get(i).user.getIsSelected().equals("1")) {
					App.getUserDevices().get(i).user.setIsSelected("0");
					ContentValues cv = new ContentValues();
					cv.put("IsSelected", App.getUserDevices().get(i).user.getIsSelected());
					userDao.updateUserRow(App.getUserDevices().get(i).user.getUserId(), cv);
				}
			} else {
				if (App.getUserDevices().get(i).device.getIsSelected().equals("1")) {
					App.getUserDevices().get(i).device.setIsSelected("0");
					ContentValues cv = new ContentValues();
					cv.put("IsSelected", App.getUserDevices().get(i).device.getIsSelected());
					deviceDao.updateDevice(App.getUserDevices().get(i).device.getDeviceId(), cv);
				}
			}
		}
		tvClearSelect.setTextColor(getResources().getColor(R.color.grey));
		deviceAdapter.notifyDataSetChanged();
		PrefsManager.getInstance().putStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"), "");
		devicePositions.clear();
		mapFragment.clearMarkers();
		tvDistance.setText(getResources().getString(R.string.distance));
		if (myLocationReady) {
			mapFragment.addMyLocationMarker(myLat, myLng, R.drawable.phone_point, getResources().getString(R.string.my_location), false);
		}
	}

	/**
	 * The title is the device's stored name. Each item cancels the dialog before opening its
	 * screen.
	 */
	private void showMarkerDialog(int deviceId) {
	    if (popupDialog != null) {
            popupDialog.cancel();
        }
        popupDialog = new MarkerMenuDialog(activity, devicePositions.get(deviceId).getName());
        popupDialog.show();
		popupDialog.firstItem.setText(R.string.History);
		popupDialog.secondItem.setText(R.string.Tracking);
		popupDialog.thirdItem.setText(R.string.moreThan);
		popupDialog.firstItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                popupDialog.cancel();
				startActivity(new Intent(activity, HistoryTrack.class));
			}
		});
		popupDialog.secondItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                popupDialog.cancel();
				startActivity(new Intent(activity, MainDevice.class));
			}
		});
		popupDialog.thirdItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                popupDialog.cancel();
				startActivity(new Intent(activity, More.class));
			}
		});
	}

	/**
	 * Moves focus to the next ticked device that has a known position. With several ids,
	 * findNextDevice cycles through them, and if none has a position the method returns. With one
	 * id, that id becomes SelectDeviceID even when its position is unknown.
	 */
	private void restoreSelection() {
		MarkerOptions data = null;
		String selectData = PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(selectData)) {
			if (selectData.contains(",")) {
				String[] array = selectData.split(",");
				data = findNextDevice(array, data, 1);
				if (data == null) {
					return;
				}
				PrefsManager.getInstance().putInt("SelectDeviceID", data.getDeviceId());
                updateRequestLocationButton(false);
                mapFragment.focusMarker(data.getDeviceId());
                mapFragment.selectMarker(data.getDeviceId());
				mapFragment.addMarker(data.getLatitude(), data.getLongitude(), createMarkerView(data), String.valueOf(data.getDeviceId()), false);
				mapFragment.addMarker(data.getLatitude(), data.getLongitude(), getDeviceIconRes(data.getCarNowStatus(), data.getCourse()), String.valueOf(data.getDeviceId()), false);
			} else {
				// A single id may have no stored position yet; the camera step below is then
				// skipped.
				data = devicePositions.get(Integer.valueOf(selectData));
				PrefsManager.getInstance().putInt("SelectDeviceID", Integer.valueOf(selectData));
                updateRequestLocationButton(false);
			}
			updateDistance();
			if (data != null) {
				mapFragment.moveTo(data.getLatitude(), data.getLongitude(), mapFragment.getZoom() < 12f);
                if (infoWindowOpen) {
                    mapFragment.openInfoWindow(PrefsManager.getInstance().getInt("SelectDeviceID"));
                }
			}
		}
	}

	// Cycles through the selected devices, skipping those without a known position; null when
	// none of them has one
	private MarkerOptions findNextDevice(String[] selectData, MarkerOptions data, int tried) {
		// Advances pollIndex, wrapping from the last index to 0. With "4,9,12" and pollIndex 0,
		// the next device is 9.
		if (pollIndex < (selectData.length - 1)) {
			pollIndex++;
			data = devicePositions.get(Integer.valueOf(selectData[pollIndex]));
		} else {
			pollIndex = 0;
			data = devicePositions.get(Integer.valueOf(selectData[pollIndex]));
		}
		// tried bounds the recursion to the array length. For example, with "4,9,12", pollIndex 2
		// and no position for 4, the first step wraps to 4, finds null, and retries to reach 9.
		if (data == null && tried < selectData.length) {
			return findNextDevice(selectData, data, tried + 1);
		}
		return data;
	}

	/**
	 * Fetches one device with the stored login, login type, map type and the default locale.
	 */
	private void requestLocation(int deviceID) {
		HttpRequest req = new HttpRequest(activity, requestTypeLocation, true, "GetLocation");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceID);
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("mapType", PrefsManager.getInstance().getString("MapType"));
		params.put("language", Locale.getDefault().toString());
		req.setResponseListener(this);
		req.execute(params);
	}

	/**
	 * Skipped while paused or with nothing ticked. The whole SelectDevices string is sent as
	 * deviceIds.
	 */
	private void requestLocationList() {
		if (!isResumed) {
			return;
		}
		if (TextUtils.isEmpty(PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")))) {
			return;
		}
		HttpRequest req = new HttpRequest(activity, requestTypeLocationList, false, "GetLocationList");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("deviceIds", PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("mapType", PrefsManager.getInstance().getString("MapType"));
		params.put("language", Locale.getDefault().toString());
		req.setResponseListener(this);
		req.execute(params);
	}

	/**
	 * Fetches the sub-users and devices under userId, sending the current selection as the devices
	 * parameter.
	 */
	private void requestDeviceList(int userId, String selectDevices) {
		HttpRequest req = new HttpRequest(activity, requestTypeDeviceList, true, "GetDeviceList");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("userId", userId);
		params.put("devices", selectDevices);
		req.setResponseListener(this);
		req.execute(params);
	}

	/**
	 * The server's GetAddress is used when the configured language is "zh" or when this object is
	 * already flagged as requested. Otherwise the map's own lookupAddress is used, and its
	 * callback stores the trimmed address. The flag is set after either path.
	 */
	private void requestAddress(final MarkerOptions data) {
		if (getResources().getConfiguration().locale.getLanguage().equals("zh") || data.isAddressRequested()) {
            HttpRequest req = new HttpRequest(activity, requestTypeAddress, false, "GetAddress");
            HashMap<String, Object> params = new HashMap<>();
            params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
            params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
            params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
            params.put("deviceId", data.getDeviceId());
            params.put("lat", String.valueOf(data.getLatitude()));
            params.put("lng", String.valueOf(data.getLongitude()));
            params.put("mapType", PrefsManager.getInstance().getString("MapType"));
            params.put("language", Locale.getDefault().toString());
            req.setResponseListener(this);
            req.execute(params);
        } else {
            mapFragment.lookupAddress(data.getLatitude(), data.getLongitude(), Locale.getDefault().toString(), new YWMap.AddressListener() {
                @Override
                public void onAddress(String address) {
                    devicePositions.get(data.getDeviceId()).setAddress(address.trim());
                    if (data.getDeviceId() == PrefsManager.getInstance().getInt("SelectDeviceID")) {
                        // For the selected device, the redraw is posted to addressHandler so it
                        // runs on the main thread.
                        Message msg = new Message();
                        msg.obj = address;
                        addressHandler.sendMessage(msg);
                    }
                }
            });
        }
		data.setAddressRequested(true);
	}

	/**
	 * Targets the device in SelectDeviceID. The openid argument is not placed in the request.
	 */
	private void sendCommand(String type, String params, int openid) {
		HttpRequest req = new HttpRequest(activity, requestTypeCommand, true, "SendCommand");
		HashMap<String, Object> map = new HashMap<>();
		map.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		map.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		map.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		map.put("deviceId", PrefsManager.getInstance().getInt("SelectDeviceID"));
		map.put("commandType", type);
		map.put("commandParam", params);
		req.setResponseListener(this);
		req.execute(map);
	}

	/**
	 * A JSONException ends its case after printing, and any state changes made before the failing
	 * field stay in place.
	 */
	@Override
	public void onResponse(String callID, int requestOpt, String s) {
		JSONObject jo;
		switch (requestOpt) {
			// On Code 1, a single-device reply is cached and drawn. Only when it is the selected
			// device does it move the camera, enter devicePositions and open its window. The
			// distance and address are handled in both cases.
			case requestTypeLocation:
				try {
					jo = new JSONObject(s);
					if (jo.getInt("Code") == 1) {
						MarkerOptions data = new MarkerOptions();
						data.setDeviceId(jo.getInt("DeviceID"));
						data.setName(jo.getString("DeviceName"));
						data.setDeviceUtcDate(jo.getString("DeviceUtcDate"));
						data.setLatitude(jo.getDouble("Latitude"));
						data.setLongitude(jo.getDouble("Longitude"));
						data.setOLat(jo.getDouble("OLat"));
						data.setOLng(jo.getDouble("OLng"));
						data.setCourse(jo.getString("Course"));
						data.setSpeed(jo.getString("Speed"));
						data.setCarNowStatus(jo.getString("CarNowStatus"));
						data.setStatus(jo.getString("Status"));
						data.setCarStopTime(jo.getString("CarStopTime"));
						locationDao.save(data);
						mapFragment.addMarker(data.getLatitude(), data.getLongitude(), createMarkerView(data), String.valueOf(data.getDeviceId()), false);
						mapFragment.addMarker(data.getLatitude(), data.getLongitude(), getDeviceIconRes(data.getCarNowStatus(), data.getCourse()), String.valueOf(data.getDeviceId()), false);
						if (jo.getInt("DeviceID") == PrefsManager.getInstance().getInt("SelectDeviceID")) {
							mapFragment.moveTo(data.getLatitude(), data.getLongitude(), mapFragment.getZoom() < 12f);
							devicePositions.put(jo.getInt("DeviceID"), data);
                            mapFragment.openInfoWindow(PrefsManager.getInstance().getInt("SelectDeviceID"));
                            infoWindowOpen = true;
						}
						updateDistance();
						requestAddress(data);
					} else {
						ToastUtil.makeText(jo.getString("Message")).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// The first user in UserList is taken as the row that was expanded (extra), and its id
			// goes into userFinishFlag. A sub-user gets its parent's depth plus one; for example,
			// under depth 0 it is inserted at depth 1. The signed-in user keeps the parent's depth
			// and is updated rather than inserted.
			case requestTypeDeviceList:
				try {
					int userFinishFlag = 0;
					jo = new JSONObject(s);
					int code = jo.getInt("Code");
					if (code == 1) {
						DeviceListItem extra = null;
						int Code = jo.getInt("UserCode");
						if (Code == 1) {
							JSONArray ja = jo.getJSONArray("UserList");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo2 = ja.getJSONObject(i);
								TripRecord user = new TripRecord();
								user.setUserId(jo2.getInt("UserID"));
								user.setUserName(jo2.getString("UserName"));
								user.setHeadImg(jo2.getString("HeadImg"));
								user.setParentId(jo2.getString("ParentID"));
								user.setIsSelected(jo2.getString("IsSelected"));
								int depth = userDao.getUser(Integer.valueOf(jo2.getString("ParentID"))).getDepth();
								if (jo2.getInt("UserID") != PrefsManager.getInstance().getInt("SelectUserID")) {
									depth++;
									user.setDepth(depth);
									userDao.insert(user);
								} else {
									user.setDepth(depth);
									userDao.update(PrefsManager.getInstance().getInt("SelectUserID"), user);
								}
								if (i == 0) {
									extra = new DeviceListItem();
									extra.type = 0;
									extra.user = user;
									extra.depth = user.getDepth();
									extra.parentId = Integer.valueOf(user.getParentId());
									extra.selected = user.getIsSelected().equals("1");
									userFinishFlag = user.getUserId();
								}
							}
						}
						Code = jo.getInt("DeviceCode");
						if (Code == 1) {
							JSONArray ja = jo.getJSONArray("DeviceList");
							// When a user list came back, that user's local devices are deleted
							// before the fresh list is inserted, so stale rows disappear.
							if (userFinishFlag != 0) {
								deviceDao.deleteDevicesOfUser(userFinishFlag);
							}
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo2 = ja.getJSONObject(i);
								ProfileInfo dv = new ProfileInfo();
								dv.setDeviceId(jo2.getInt("DeviceId"));
								dv.setCellPhone(jo2.getString("CellPhone"));
								dv.setDeviceName(jo2.getString("DeviceName"));
								dv.setSerialNumber(jo2.getString("SerialNumber"));
								dv.setCarNowStatus(jo2.getString("CarNowStatus"));
								// Optional fields are set only when present in the reply.
								if (jo2.has("ShowDW")) {
									dv.setShowDW(jo2.getInt("ShowDW"));
								}
								if (jo2.has("Model")) {
									dv.setModel(jo2.getInt("Model"));
								}
								if (jo2.has("ModelName")) {
									dv.setModelName(jo2.getString("ModelName"));
								}
								dv.setParentId(jo2.getString("ParentId"));
								dv.setIsSelected(jo2.getString("IsSelected"));
								dv.setDepth(userDao.getUser(Integer.valueOf(jo2.getString("ParentId"))).getDepth() + 1);
								deviceDao.insertDevice(dv);
							}
						}
						// RemoveDevices lists ids to drop from SelectDevices and the local table.
						// For example, with "3,12,1", removing 1 gives "3,12", and removing 3 then
						// gives "12". A single stored id is cleared only when it equals
						// RemoveDevices exactly.
						String removeDevices = jo.getString("RemoveDevices");
						if (!TextUtils.isEmpty(removeDevices)) {
							String str = PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"));
							if (str.contains(",")) {
								if (removeDevices.contains(",")) {
									String[] array = removeDevices.split(",");
									for (String removedId : array) {
										// Whole ids only: id 1 must not match inside 12
										if (!str.startsWith(removedId + ",")) {
											str = str.replaceAll("," + removedId + "(?=,|$)", "");
										} else {
											str = str.replaceFirst(removedId + ",", "");
										}
										deviceDao.deleteDevice(Integer.valueOf(removedId));
									}
								} else {
									if (!str.startsWith(removeDevices + ",")) {
										str = str.replaceAll("," + removeDevices + "(?=,|$)", "");
									} else {
										str = str.replaceFirst(removeDevices + ",", "");
									}
									deviceDao.deleteDevice(Integer.valueOf(removeDevices));
								}
							} else {
								if (str.equals(removeDevices)) {
									str = "";
									deviceDao.deleteDevice(Integer.valueOf(removeDevices));
								}
							}
							PrefsManager.getInstance().putStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"), str);
						}
						// Replaces the matching user row with the fresh one marked finished, then
						// inserts its children from the database directly after it. Later taps on
						// that row then expand locally.
						if (extra != null) {
							for (int i = 0; i < App.getUserDevices().size(); i++) {
								if ((App.getUserDevices().get(i).type == 0) && (App.getUserDevices().get(i).user.getUserId() == extra.user.getUserId())) {
									extra.user.setFinished(true);
									App.getUserDevices().remove(i);
									App.getUserDevices().add(i, extra);
									List<DeviceListItem> subData = userDao.listSubUsers(App.getUserDevices().get(i).user.getUserId());
									subData.addAll(deviceDao.listDevices(App.getUserDevices().get(i).user.getUserId()));
									App.getUserDevices().addAll(i + 1, subData);
									break;
								}
							}
						}
						deviceAdapter.notifyDataSetChanged();
					} else if (code == 2) {
						ToastUtil.makeText(R.string.no_data).show();
					} else {
						ToastUtil.makeText(R.string.get_data_fail).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case requestTypeLocationList:
				try {
					jo = new JSONObject(s);
					if (jo.getInt("Code") == 1) {
						// A reply that arrives after the selection was emptied is dropped, and the
						// return leaves onResponse.
						if (TextUtils.isEmpty(PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")))) {
							return;
						}
						JSONArray ja = jo.getJSONArray("LocationList");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject data = ja.getJSONObject(i);
							MarkerOptions device = new MarkerOptions();
							device.setDeviceId(data.getInt("DeviceID"));
							device.setName(data.getString("DeviceName"));
							device.setDeviceUtcDate(data.getString("DeviceUtcDate"));
							device.setLatitude(data.getDouble("Latitude"));
							device.setLongitude(data.getDouble("Longitude"));
							device.setOLat(data.getDouble("OLat"));
							device.setOLng(data.getDouble("OLng"));
							device.setCourse(data.getString("Course"));
							device.setSpeed(data.getString("Speed"));
							device.setCarNowStatus(data.getString("CarNowStatus"));
							device.setStatus(data.getString("Status"));
							device.setCarStopTime(data.getString("CarStopTime"));
							locationDao.save(device);
							// Reuse the known address while the position has not changed
							if (devicePositions.get(data.getInt("DeviceID")) != null) {
								// The address is reused only when both coordinates compare exactly
								// equal to the stored ones and the address is known; otherwise a
								// new lookup starts.
								if ((devicePositions.get(data.getInt("DeviceID")).getLatitude() == data.getDouble("Latitude")) && (devicePositions.get(data.getInt("DeviceID")).getLongitude() == data.getDouble("Longitude"))) {
									if (!TextUtils.isEmpty(devicePositions.get(data.getInt("DeviceID")).getAddress())) {
										device.setAddress(devicePositions.get(data.getInt("DeviceID")).getAddress());
									} else {
										requestAddress(device);
									}
								} else {
									requestAddress(device);
								}
							} else {
								requestAddress(device);
							}
							devicePositions.put(data.getInt("DeviceID"), device);
						}
						// The camera moves on the first load after start or after a search change,
						// and on every refresh in device-follow mode.
						refreshMarkers(needsCenter || followDevice);
						if (needsCenter) {
							needsCenter = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Stores the address and, for the selected device, rebuilds and reopens its window.
			case requestTypeAddress:
				try {
					jo = new JSONObject(s);
					if (jo.getInt("Code") == 1) {
						devicePositions.get(jo.getInt("DeviceID")).setAddress(jo.getString("Address"));
						if (jo.getInt("DeviceID") == PrefsManager.getInstance().getInt("SelectDeviceID")) {
							showInfoWindow(devicePositions.get(jo.getInt("DeviceID")));
							if (infoWindowOpen) {
								mapFragment.openInfoWindow(PrefsManager.getInstance().getInt("SelectDeviceID"));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Code 1 reports success and 13 shows commandsend_save; any other code reports an
			// error.
			case requestTypeCommand:
				try {
					jo = new JSONObject(s);
					int status = jo.getInt("Code");
					if (status == 1) {
						ToastUtil.makeText(R.string.commandsendsuccess).show();
					} else if (status == 13) {
						ToastUtil.makeText(R.string.commandsend_save).show();
					} else {
						ToastUtil.makeText(R.string.commandSendError).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// A reply of 0 signs the user out: it clears the remembered credentials and server,
			// and clears the selection in LoginMode 2. It then finishes every activity, clears the
			// cached devices, and starts Loading in a new task.
			case requestTypeLogout:
				if (Integer.parseInt(s) == 0) {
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
					if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
						PrefsManager.getInstance().putStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"), "");
					}
					App.getInstance().finishAllActivities();
					App.clearCachedDevices();
					if (!PrefsManager.getInstance().isXgEnabled()) {
						stopService(new Intent(activity, MService.class));
					}
					Intent intent = new Intent(activity, Loading.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * The status picks the icon set: Move, Stop, or the offline set for every other status. The
	 * course picks one of eight headings. ("Stop", "southwest") gives m_static_sw, and an unknown
	 * course gives point.
	 */
	private int getDeviceIconRes(String status, String course) {
		if (status.equals("Move")) {
			if (course.equals("due north")) {
				return R.drawable.m_sport_n;
			} else if (course.equals("northeast")) {
				return R.drawable.m_sport_ne;
			} else if (course.equals("due east")) {
				return R.drawable.m_sport_e;
			} else if (course.equals("southeast")) {
				return R.drawable.m_sport_se;
			} else if (course.equals("due south")) {
				return R.drawable.m_sport_s;
			} else if (course.equals("southwest")) {
				return R.drawable.m_sport_sw;
			} else if (course.equals("due west")) {
				return R.drawable.m_sport_w;
			} else if (course.equals("northwest")) {
				return R.drawable.m_sport_nw;
			}
		} else if (status.equals("Stop")) {
			if (course.equals("due north")) {
				return R.drawable.m_static_n;
			} else if (course.equals("northeast")) {
				return R.drawable.m_static_ne;
			} else if (course.equals("due east")) {
				return R.drawable.m_static_e;
			} else if (course.equals("southeast")) {
				return R.drawable.m_static_se;
			} else if (course.equals("due south")) {
				return R.drawable.m_static_s;
			} else if (course.equals("southwest")) {
				return R.drawable.m_static_sw;
			} else if (course.equals("due west")) {
				return R.drawable.m_static_w;
			} else if (course.equals("northwest")) {
				return R.drawable.m_static_nw;
			}
		} else {
			if (course.equals("due north")) {
				return R.drawable.m_offline_n;
			} else if (course.equals("northeast")) {
				return R.drawable.m_offline_ne;
			} else if (course.equals("due east")) {
				return R.drawable.m_offline_e;
			} else if (course.equals("southeast")) {
				return R.drawable.m_offline_se;
			} else if (course.equals("due south")) {
				return R.drawable.m_offline_s;
			} else if (course.equals("southwest")) {
				return R.drawable.m_offline_sw;
			} else if (course.equals("due west")) {
				return R.drawable.m_offline_w;
			} else if (course.equals("northwest")) {
				return R.drawable.m_offline_nw;
			}
		}
		return R.drawable.point;
	}

	/**
	 * Renders App.getUserDevices() as a flat list. Indentation comes from depth times 50 px of
	 * left padding on ivMore.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private Context context;

		public DeviceListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return App.getUserDevices().size();
		}

		/**
		 * Returns the position itself; the click handlers index App.getUserDevices() directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			View v = convertView;
			// Reuses recycled rows through the ViewHolder stored as the row tag, so each field
			// below must be set on every bind.
			if (convertView == null) {
				vh = new ViewHolder();
				v = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
				vh.tvName = (TextView) v.findViewById(R.id.tv_name);
				vh.ivSelect = (ImageView) v.findViewById(R.id.iv_is_select);
				vh.ivType = (ImageView) v.findViewById(R.id.iv_type);
				vh.ivMore = (ImageView) v.findViewById(R.id.iv_more);
				vh.btnRefresh = (ImageButton) v.findViewById(R.id.btn_refresh);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// A recycled row may hold a device row's ic_null image, so the refresh icon is reset
			// first.
			vh.btnRefresh.setImageResource(R.drawable.btn_refresh_a);
			if (App.getUserDevices().get(position).type == 0) {
				vh.tvName.setText(StringUtils.ellipsize(10, App.getUserDevices().get(position).user.getUserName()));
				vh.tvName.setTextColor(getResources().getColor(R.color.white));
				vh.ivType.setImageResource(R.mipmap.ic_people);
				vh.ivMore.setPadding(App.getUserDevices().get(position).depth * 50, vh.ivMore.getPaddingTop(), vh.ivMore.getPaddingRight(), vh.ivMore.getPaddingBottom());
				// The expander shows as pressed when the next row is deeper, that is, when the
				// user is expanded.
				if (position != App.getUserDevices().size() - 1) {
					if (App.getUserDevices().get(position).depth < App.getUserDevices().get(position + 1).depth) {
						vh.ivMore.setImageResource(R.drawable.cb_more_pressed);
					} else {
						vh.ivMore.setImageResource(R.drawable.cb_more_normal);
					}
				} else {
					vh.ivMore.setImageResource(R.drawable.cb_more_normal);
				}
				if (!App.getUserDevices().get(position).selected) {
					vh.ivSelect.setImageResource(R.drawable.cb_square_null);
				} else {
					vh.ivSelect.setImageResource(R.drawable.cb_square_pressed);
				}
				// Refetches this user's children. An expanded user is collapsed first, because the
				// response inserts the children again after the row.
				vh.btnRefresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (App.getUserDevices().get(position).type == 0) {
							if (position != App.getUserDevices().size() - 1) {
								if (App.getUserDevices().get(position).depth < App.getUserDevices().get(position + 1).depth) {
									removeChildItems(position);
									requestDeviceList(App.getUserDevices().get(position).user.getUserId(), PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")));
								} else {
									requestDeviceList(App.getUserDevices().get(position).user.getUserId(), PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")));
								}
							} else {
								requestDeviceList(App.getUserDevices().get(position).user.getUserId(), PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")));
							}
						}
					}
				});
			} else {
				// Device names are cut to 12 characters, against 10 for users. The icon and colour
				// follow Move, Stop, or any other status.
				vh.tvName.setText(StringUtils.ellipsize(12, App.getUserDevices().get(position).device.getDeviceName()));
				if (App.getUserDevices().get(position).device.getCarNowStatus().equals("Move")) {
					vh.ivType.setImageResource(R.mipmap.ic_blue_computer);
					vh.tvName.setTextColor(getResources().getColor(R.color.sport));
				} else if (App.getUserDevices().get(position).device.getCarNowStatus().equals("Stop")) {
					vh.ivType.setImageResource(R.mipmap.ic_green_computer);
					vh.tvName.setTextColor(getResources().getColor(R.color.stop));
				} else {
					vh.ivType.setImageResource(R.mipmap.ic_gray_computer);
					vh.tvName.setTextColor(getResources().getColor(R.color.offline));
				}
				vh.ivMore.setImageResource(R.drawable.cb_more_null);
				vh.ivMore.setPadding(App.getUserDevices().get(position).depth * 50, vh.ivMore.getPaddingTop(), vh.ivMore.getPaddingRight(), vh.ivMore.getPaddingBottom());
				if (App.getUserDevices().get(position).selected) {
					vh.ivSelect.setImageResource(R.drawable.cb_is_select_pressed);
				} else {
					vh.ivSelect.setImageResource(R.drawable.cb_square_normal);
				}
				vh.btnRefresh.setImageResource(R.drawable.ic_null);
			}
			return v;
		}
	}

	/**
	 * Holds one row's child views so getView can skip findViewById on recycled rows.
	 */
	class ViewHolder {
		TextView tvName;
		ImageView ivSelect, ivType, ivMore;
		ImageButton btnRefresh;
	}

	class RefreshTimer extends CountDownTimer {
		public RefreshTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Shows the whole seconds left as two digits: 14999 ms gives "14", and 5000 ms gives "05".
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			DecimalFormat df = new DecimalFormat("00");
			tvTimer.setText(String.valueOf(df.format(millisUntilFinished / 1000L)));
		}

		@Override
		public void onFinish() {
			requestLocationList();
			// Restarts the outer refreshTimer from 15000 ms, which keeps polling going until
			// onPause cancels it.
			refreshTimer.start();
		}
	}

	/**
	 * Keeps drawerClosed and leftDrawerOpen in step however the drawer moves, and redraws the list
	 * when the left drawer opens.
	 */
	private class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {
		@Override
		public void onDrawerSlide(View view, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(View view) {
			drawerClosed = false;
			if (view == leftDrawer) {
				leftDrawerOpen = true;
				deviceAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onDrawerClosed(View view) {
			drawerClosed = true;
			if (view == leftDrawer) {
				leftDrawerOpen = false;
			}
		}
	}

	/**
	 * commit() runs the transaction later, so the fragment is not yet attached when onCreate sets
	 * its listeners on the object.
	 */
	private void initMapFragment() {
		mapFragment = new YWMap();
		Bundle args = new Bundle();
		args.putString("key", "");
		mapFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mapFragment).commit();
	}

	/**
	 * isResumed is set before onFinish so the immediate poll is not skipped. Then the name, badge
	 * and button are refreshed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		refreshTimer.onFinish();
		refreshUserInfo();
		updateUnreadBadge();
		updateRequestLocationButton(false);
	}

	/**
	 * Unregisters the unread receiver; onPause has already stopped polling.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isResumed = false;
		unregisterUnreadReceiver();
	}

	/**
	 * Stops polling: isResumed false blocks requests and the countdown is cancelled.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
		refreshTimer.cancel();
    }

	/**
	 * After a successful search, the tree is rebuilt from the root user and the root's children
	 * are refetched. An empty selection also clears the map. ChangeID 1 forces a recentre and an
	 * immediate poll.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			App.getUserDevices().clear();
			App.getUserDevices().add(userDao.getRootItem(PrefsManager.getInstance().getInt("SelectUserID")));
			requestDeviceList(PrefsManager.getInstance().getInt("SelectUserID"), PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")));
			if (TextUtils.isEmpty(PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")))) {
                devicePositions.clear();
				mapFragment.clearMarkers();
			}
			if (data.getIntExtra("ChangeID", 0) == 1) {
				needsCenter = true;
				requestLocationList();
			}
		}
	}

	/**
	 * With the drawer open, Back closes it. Otherwise a second press within 2000 ms exits the
	 * process. For example, presses at 0 ms and 1500 ms exit, while a press at 2500 ms only shows
	 * the toast again and resets the window.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (drawerClosed) {
				if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
					ToastUtil.makeText(R.string.press_exit).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					finish();
					overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
					System.exit(0);
					super.onBackPressed();
				}
			} else {
				drawerLayout.closeDrawer(drawerView);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
