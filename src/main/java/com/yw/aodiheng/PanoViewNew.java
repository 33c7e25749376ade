/*
 * Tracks one device on a map together with a street-level panorama, which here is a
 * PanoramaFragment inside panoramaFrame. initViews adds both fragments, and the intent's lat/lng
 * goes to the panorama only after the fragment reports it is ready. onResume starts a RefreshTimer
 * loop that sends GetLocation every 15 seconds. onResponse moves the marker, the map and the
 * panorama and sets the panorama heading, but only when position, course or movement status differ
 * from lastDeviceInfo. Panorama errors are sent through handler to reveal the no-panorama text,
 * and onPause stops the loop.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yw.db.DeviceCache;
import com.yw.maputils.PanoramaFragment;
import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;
import com.yw.model.MarkerOptions;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoViewNew extends BaseFragmentActivity implements View.OnClickListener, HttpRequest.ResponseListener {

	YWMap mapFragment;
	PanoramaFragment panoramaFragment;
	FrameLayout panoramaFrame;
	private Activity activity;
	private int deviceId;
	private TextView noPanoramaText;
	private RefreshTimer refreshTimer;

	private MarkerOptions deviceInfo;
	private MarkerOptions lastDeviceInfo;

	/**
	 * Bound to the main looper because the activity is constructed on the main thread, so the
	 * error text is always changed on the UI thread.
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
		setContentView(R.layout.pano_view_new);
		App.getInstance().addActivity(this);
		activity = PanoViewNew.this;
		// A missing extra yields -1, and the device stored under SelectDeviceID is used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		findViewById(R.id.btn_left).setOnClickListener(this);
		initViews();
		applyTheme();

		noPanoramaText = (TextView) findViewById(R.id.tv_no_panorama);

		// panoramaFragment only exists after initViews, so these listeners must be registered
		// after it. commit only schedules the transaction, so setting listeners here still comes
		// before the fragment can report anything.
		panoramaFragment.setPanoramaErrorListener(new PanoramaFragment.PanoramaErrorListener() {

			@Override
			public void onPanoramaError(String arg0) {
				handler.sendEmptyMessage(MSG_NO_PANORAMA);
			}
		});

		panoramaFragment.setPanoramaReadyListener(new PanoramaFragment.PanoramaReadyListener() {

			@Override
			public void onPanoramaReady() {
				// Read only when the panorama is ready, so the position is not set on a fragment
				// that cannot take it yet; missing extras default to 0. YWLatLng takes latitude
				// first.
				final double lat = getIntent().getDoubleExtra("lat", 0);
				final double lng = getIntent().getDoubleExtra("lng", 0);
				panoramaFragment.setPosition(new YWLatLng(lat, lng));
			}
		});

		// onTick is empty, so the timer only triggers one request per 15 seconds once onResume has
		// started it.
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

	/**
	 * Each fragment is added in its own transaction, to content_frame and panorama_frame.
	 * panoramaFrame is kept so that onResponse can make it visible.
	 */
	private void initViews() {
		panoramaFrame = (FrameLayout) findViewById(R.id.panorama_frame);

		mapFragment = new YWMap();
		Bundle args = new Bundle();
		args.putString("key", "map");
		mapFragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.content_frame, mapFragment).commit();

		panoramaFragment = new PanoramaFragment();
		Bundle pano = new Bundle();
		pano.putString("key", "panoView");
		panoramaFragment.setArguments(pano);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.panorama_frame, panoramaFragment).commit();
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
			// Restarting inside onFinish keeps requests repeating until onPause cancels the timer.
			refreshTimer.start();
		}
	}

	/**
	 * Request id 0 matches the only id onResponse handles.
	 */
	private void requestLocation() {
		// Credentials, login mode and map type are read from preferences on each call, and the
		// language is the default locale's toString, for example en_US.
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
		request.setResponseListener(PanoViewNew.this);
		request.execute(params);
	}

	@Override
	public void onResponse(String TAG, int id, String response) {
		try {
			// Bad JSON or a missing field throws JSONException, which is only printed; the screen
			// keeps its previous state.
			JSONObject json = new JSONObject(response);
			if (id == 0) {
				int code = json.getInt("Code");
				// Any Code other than 1 is ignored.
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

					// The first reply always passes, and later ones pass only when latitude,
					// longitude, Course or CarNowStatus change. Example: equal coordinates, "due
					// west" and "Stop" with a newer DeviceUtcDate are treated as the same, so the
					// reply is neither cached nor drawn.
					if (lastDeviceInfo == null
							|| deviceInfo.getLatitude() != lastDeviceInfo.getLatitude()
							|| deviceInfo.getLongitude() != lastDeviceInfo.getLongitude()
							|| !deviceInfo.getCourse().equals(lastDeviceInfo.getCourse())
							|| !deviceInfo.getCarNowStatus().equals(lastDeviceInfo.getCarNowStatus())) {

						new DeviceCache().save(deviceInfo);
						// Kept before drawing so that the next reply is compared with this one.
						lastDeviceInfo = deviceInfo;
						// Clearing first keeps a single marker for the latest position.
						mapFragment.clearMarkers();
						mapFragment.addMarker(deviceInfo.getLatitude(),
								deviceInfo.getLongitude(), getMarkerIcon(
										deviceInfo.getCarNowStatus(),
										deviceInfo.getCourse()),
								String.valueOf(json.getInt("DeviceID")), false);
						mapFragment.moveTo(deviceInfo.getLatitude(),
								deviceInfo.getLongitude(), true);
						panoramaFragment.setPosition(new YWLatLng(deviceInfo.getLatitude(),
								deviceInfo.getLongitude()));

						// The eight course texts become headings 45 degrees apart; for example
						// "due south" gives 180. Unknown text stays at 0, which looks the same as
						// "due north".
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
						panoramaFragment.setHeading(heading);
						panoramaFrame.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status "Move" uses the m_sport icons, "Stop" the m_static icons, and any other status the
	 * m_offline icons, and the course then picks the direction. Example: "Move" with "northeast"
	 * gives m_sport_ne. An unrecognised course falls back to R.drawable.point.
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
		// Stops the countdown so no location requests go out while the activity is paused.
		refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calling onFinish directly sends the first request at once and starts the 15-second
		// cycle.
		refreshTimer.onFinish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true to consume the press.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
