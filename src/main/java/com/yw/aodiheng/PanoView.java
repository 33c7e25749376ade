/*
 * Shows one device's street-level panorama above a map and keeps both following the device as it
 * moves. onCreate opens the panorama at the lat/lng passed in the intent and adds the map
 * fragment. onResume then starts a RefreshTimer loop that calls requestLocation every 15 seconds,
 * and each GetLocation reply arrives in onResponse. onResponse compares the reply with
 * lastDeviceInfo; only when position, course or movement status changed does it cache the reply,
 * redraw the single map marker and turn the panorama to the new point and course. A panorama load
 * error goes through handler to show the no-panorama text.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.yw.db.DeviceCache;
import com.yw.maputils.YWMap;
import com.yw.model.MarkerOptions;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoView extends BaseFragmentActivity implements View.OnClickListener, HttpRequest.ResponseListener {

	YWMap mapFragment;
	private Activity activity;
	private int deviceId;
	private PanoramaView panoramaView;
	private TextView noPanoramaText;
	private RefreshTimer refreshTimer;

	private MarkerOptions deviceInfo;
	private MarkerOptions lastDeviceInfo;

	/**
	 * Created along with the activity, so it is bound to the main thread's looper; sending it a
	 * message puts the visibility change on the UI thread whichever thread the panorama error
	 * callback runs on.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				noPanoramaText.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private final int MSG_NO_PANORAMA = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pano_view);
		App.getInstance().addActivity(this);
		activity = PanoView.this;
		// -1 means the extra is missing, and the device chosen earlier and stored under
		// SelectDeviceID is used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		findViewById(R.id.btn_left).setOnClickListener(this);
		initMapFragment();
		applyTheme();

		noPanoramaText = (TextView) findViewById(R.id.tv_no_panorama);

		panoramaView = (PanoramaView) this.findViewById(R.id.panorama);
		panoramaView.setShowTopoLink(true);
		// Both coordinates default to 0 when the caller leaves them out, so the panorama then
		// opens at 0, 0 until the first accepted location reply moves it.
		final double lat = getIntent().getDoubleExtra("lat", 0);
		final double lng = getIntent().getDoubleExtra("lng", 0);
		panoramaView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
		// This call takes longitude first; swapping the arguments would open the panorama at the
		// wrong place.
		panoramaView.setPanorama(lng, lat);
		panoramaView.setPanoramaViewListener(new PanoramaViewListener() {

			@Override
			public void onLoadPanoramaError(String arg0) {
				// The handler ignores what and always shows the no-panorama text.
				handler.sendEmptyMessage(MSG_NO_PANORAMA);
			}

			@Override
			public void onLoadPanoramaBegin() {

			}

			@Override
			public void onMoveStart() {

			}

			@Override
			public void onCustomMarkerClick(String arg0) {

			}

			@Override
			public void onMessage(String arg0, int arg1) {

			}

			@Override
			public void onMoveEnd() {

			}

			@Override
			public void onLoadPanoramaEnd(String arg0) {

			}

			@Override
			public void onDescriptionLoadEnd(String arg0) {

			}
		});

		initMapFragment();
		// 15000 ms in 1000 ms ticks; onTick does nothing, so the only effect is one location
		// request per 15-second period once onResume starts the loop.
		refreshTimer = new RefreshTimer(15000, 1000);
		mapFragment.setMapReadyListener(new YWMap.MapReadyListener() {

			@Override
			public void onMapReady() {
				mapFragment.setLocateEnabled(false);
			}
		});
	}

	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getTopLineBackground());
	}

	private void initMapFragment() {
		mapFragment = new YWMap();
		Bundle args = new Bundle();
		args.putString("key", "");
		mapFragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.content_frame, mapFragment).commit();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			finish();
		}
	}

	// Requests the device location when it finishes and then restarts itself.
	class RefreshTimer extends CountDownTimer {
		public RefreshTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long arg0) {

		}

		@Override
		public void onFinish() {
			requestLocation();
			// Restarting from inside onFinish makes the countdown repeat until onPause cancels it.
			refreshTimer.start();
		}
	}

	/**
	 * Request id 0 is the id onResponse checks; responses with any other id are ignored.
	 */
	private void requestLocation() {
		// A fresh request is built on each cycle, and credentials, login mode and map type are
		// read from preferences at that moment, so changes to them apply on the next cycle. The
		// language is the default locale in its toString form, such as en_US.
		HttpRequest request = new HttpRequest(activity, 0,
				false, "GetLocation");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsManager.getInstance()
				.getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("mapType", PrefsManager.getInstance().getString("MapType"));
		params.put("language", Locale.getDefault().toString());
		request.setResponseListener(PanoView.this);
		request.execute(params);
	}

	@Override
	public void onResponse(String TAG, int id, String response) {
		try {
			// Invalid JSON, or a missing or mistyped field below, throws JSONException, which is
			// only printed; that reply is dropped and the current marker and panorama stay as they
			// are.
			JSONObject json = new JSONObject(response);
			if (id == 0) {
				int code = json.getInt("Code");
				// Only Code 1 counts as a usable location; any other code leaves the screen
				// unchanged.
				if (code == 1) {
					deviceInfo = new MarkerOptions();

					deviceInfo.setDeviceId(json.getInt("DeviceID"));
					deviceInfo.setName(json.getString("DeviceName"));
					deviceInfo.setDeviceUtcDate(json.getString("DeviceUtcDate"));
					deviceInfo.setLatitude(json.getDouble("Latitude"));
					deviceInfo.setLongitude(json.getDouble("Longitude"));
					deviceInfo.setOLat(json.getDouble("OLat"));
					deviceInfo.setOLng(json.getDouble("OLng"));
					deviceInfo.setCourse(json.getString("Course"));
					deviceInfo.setSpeed(json.getString("Speed"));
					deviceInfo.setCarNowStatus(json.getString("CarNowStatus"));
					deviceInfo.setStatus(json.getString("Status"));
					deviceInfo.setCarStopTime(json.getString("CarStopTime"));

					// The first reply always passes; a later one passes only if latitude,
					// longitude, Course or CarNowStatus differ. Example: two replies with the same
					// coordinates, "northeast" and "Move" but a different Speed count as equal, so
					// the second is neither cached nor drawn.
					if (lastDeviceInfo == null
							|| deviceInfo.getLatitude() != lastDeviceInfo.getLatitude()
							|| deviceInfo.getLongitude() != lastDeviceInfo.getLongitude()
							|| !deviceInfo.getCourse().equals(lastDeviceInfo.getCourse())
							|| !deviceInfo.getCarNowStatus().equals(lastDeviceInfo.getCarNowStatus())) {

						new DeviceCache().save(deviceInfo);
						// Stored before drawing so that the next reply is compared with this one.
						lastDeviceInfo = deviceInfo;
						// Clearing first leaves exactly one marker on the map, at the latest
						// position.
						mapFragment.clearMarkers();
						mapFragment.addMarker(deviceInfo.getLatitude(),
								deviceInfo.getLongitude(), getMarkerIcon(
										deviceInfo.getCarNowStatus(),
										deviceInfo.getCourse()),
								String.valueOf(json.getInt("DeviceID")), false);
						mapFragment.moveTo(deviceInfo.getLatitude(),
								deviceInfo.getLongitude(), true);

						panoramaView.setPanorama(deviceInfo.getLongitude(),
								deviceInfo.getLatitude());
						// Course text maps to eight compass headings in 45-degree steps; for
						// example "southeast" gives 135. Any other text keeps 0, the same heading
						// as "due north".
						float heading = 0f;
						if (deviceInfo.getCourse().equals("due north"))
							heading = 0f;
						else if (deviceInfo.getCourse().equals("northeast"))
							heading = 45f;
						else if (deviceInfo.getCourse().equals("due east"))
							heading = 90f;
						else if (deviceInfo.getCourse().equals("southeast"))
							heading = 135f;
						else if (deviceInfo.getCourse().equals("due south"))
							heading = 180f;
						else if (deviceInfo.getCourse().equals("southwest"))
							heading = 225f;
						else if (deviceInfo.getCourse().equals("due west"))
							heading = 270f;
						else if (deviceInfo.getCourse().equals("northwest"))
							heading = 315f;
						panoramaView.setPanoramaHeading(heading);
						panoramaView.setVisibility(View.VISIBLE);
						
						System.out.println(deviceInfo.getLatitude() + "  " + lastDeviceInfo.getLatitude()
						+ "  " + deviceInfo.getLongitude() + "  " + lastDeviceInfo.getLongitude() +
						"  " + deviceInfo.getCourse() + "  " + lastDeviceInfo.getCourse() +
						"  " + deviceInfo.getCarNowStatus() + "  " + lastDeviceInfo.getCarNowStatus());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status "Move" picks the m_sport icons, "Stop" the m_static icons, and any other status the
	 * m_offline icons; within that set the course text picks one of eight directions. Example:
	 * "Stop" with "southwest" gives m_static_sw. A course outside the eight names keeps
	 * R.drawable.point whatever the status.
	 */
	private int getMarkerIcon(String status, String angle) {
		int markerIcon = R.drawable.point;
		if (status.equals("Move")) {
			if (angle.equals("due north"))
				markerIcon = R.drawable.m_sport_n;
			else if (angle.equals("northeast"))
				markerIcon = R.drawable.m_sport_ne;
			else if (angle.equals("due east"))
				markerIcon = R.drawable.m_sport_e;
			else if (angle.equals("southeast"))
				markerIcon = R.drawable.m_sport_se;
			else if (angle.equals("due south"))
				markerIcon = R.drawable.m_sport_s;
			else if (angle.equals("southwest"))
				markerIcon = R.drawable.m_sport_sw;
			else if (angle.equals("due west"))
				markerIcon = R.drawable.m_sport_w;
			else if (angle.equals("northwest"))
				markerIcon = R.drawable.m_sport_nw;
		} else if (status.equals("Stop")) {
			if (angle.equals("due north"))
				markerIcon = R.drawable.m_static_n;
			else if (angle.equals("northeast"))
				markerIcon = R.drawable.m_static_ne;
			else if (angle.equals("due east"))
				markerIcon = R.drawable.m_static_e;
			else if (angle.equals("southeast"))
				markerIcon = R.drawable.m_static_se;
			else if (angle.equals("due south"))
				markerIcon = R.drawable.m_static_s;
			else if (angle.equals("southwest"))
				markerIcon = R.drawable.m_static_sw;
			else if (angle.equals("due west"))
				markerIcon = R.drawable.m_static_w;
			else if (angle.equals("northwest"))
				markerIcon = R.drawable.m_static_nw;
		} else {
			if (angle.equals("due north"))
				markerIcon = R.drawable.m_offline_n;
			else if (angle.equals("northeast"))
				markerIcon = R.drawable.m_offline_ne;
			else if (angle.equals("due east"))
				markerIcon = R.drawable.m_offline_e;
			else if (angle.equals("southeast"))
				markerIcon = R.drawable.m_offline_se;
			else if (angle.equals("due south"))
				markerIcon = R.drawable.m_offline_s;
			else if (angle.equals("southwest"))
				markerIcon = R.drawable.m_offline_sw;
			else if (angle.equals("due west"))
				markerIcon = R.drawable.m_offline_w;
			else if (angle.equals("northwest"))
				markerIcon = R.drawable.m_offline_nw;
		}
		return markerIcon;
	}

	@Override
	protected void onPause() {
		super.onPause();
		panoramaView.onPause();
		// Cancelling the countdown means no request is sent while the activity is in the
		// background.
		refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.onResume();
		// Calling onFinish directly sends a request at once and restarts the countdown, so the
		// first update does not wait a full 15 seconds.
		refreshTimer.onFinish();
	}

	@Override
	protected void onDestroy() {
		// The panorama is released before the superclass tears down the activity.
		panoramaView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true, so the superclass does not handle the same
		// key press again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
