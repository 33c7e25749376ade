/*
 * Loads one device's recorded track for a single day, draws it on a map fragment and lets the user
 * replay it point by point. loadHistory asks the server for the day's points, and onResponse turns
 * them into tracePoints, sizes the progress bar to them, draws the start, end and stop markers,
 * and works out the running distance. During playback a background thread posts ticks to
 * playHandler at a rate set by the speed bar. Each tick moves the progress bar on by one point,
 * moves the device marker, draws one segment and refreshes the info window. Dragging the progress
 * bar instead redraws everything up to the chosen point. The track query, share-link creation and
 * share clearing all report back through onResponse, told apart by request ids 0, 1 and 2.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.yw.db.DeviceCache;
import com.yw.maputils.YWMap;
import com.yw.model.LocationInfo;
import com.yw.model.MarkerOptions;
import com.yw.model.YWLatLng;
import com.galletro.utils.AppConfig;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.TimeUtil;
import com.yw.views.ClearShareDialog;
import com.yw.views.ToastUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the title bar, date and map-type controls, and as the response
 * listener for every HTTP request it sends, so onResponse must branch on the request id.
 */
public class HistoryTrack extends BaseFragmentActivity implements OnClickListener, HttpRequest.ResponseListener {
	
	private Activity activity;
	private Button dateButton;
	private CheckBox playCheckBox;
	private CheckBox mapTypeCheckBox;
	private SeekBar progressSeekBar;
	private SeekBar speedSeekBar;
	private LinearLayout bottomLayout;
	
	private TextView statusText;
	private RelativeLayout mapLayout;
	private TextView contentText;
	private View infoView;
	
	/** 地图对象 */
	YWMap map;
	Dialog dialog;
	
	private int deviceId;//设备ID
	private String deviceName;
	/**
	 * Last known device position from DeviceCache, read once the map is ready; it becomes the only
	 * marker shown when a day has no data.
	 */
	private MarkerOptions deviceInfo;//显示设备的位置信息
	/**
	 * Date in the "yyyy/MM/dd" form that addDays parses; it is what gets requested and shown on
	 * the date button.
	 */
	private String selectedDate;
	/**
	 * Set only when a track response succeeds, so it names the day whose data is actually on
	 * screen even if a later request failed; the share text uses it.
	 */
	private String queriedDate;//保存好日期查询的好的日期。

	
	/**
	 * Starts from the app-wide location and is updated by the map's location listener; the map
	 * centers here when no cached device position exists.
	 */
	private double myLat = App.getInstance().latitude;//我的位置纬度
	private double myLng = App.getInstance().longitude;
	/**
	 * Cleared when a history dot is tapped and set again by any other marker tap; showPointInfo
	 * opens the device info window only while this is true.
	 */
	private boolean focusOnDevice = true;//中心点
	
	/**
	 * Starts empty so size checks work before the first response; replaced by a new list on every
	 * successful track response.
	 */
	private List<LocationInfo> tracePoints = new ArrayList<LocationInfo>();//点集合
	/**
	 * Filled in onResponse with one entry per point, in the same order as tracePoints.
	 */
	private List<YWLatLng> latLngs;//点集合
	private List<Integer> speedColors;//速度颜色
	/**
	 * Indices i where the gap from point i to point i+1 exceeds ten minutes, kept in ascending
	 * order, which drawMiddlePoints relies on; null until the first successful response.
	 */
	private List<Integer> middleIndices;//过滤后的点集合
	
	/**
	 * Created once in onCreate and started on the first play; a Thread can be started only once,
	 * so later plays reuse it and pausing only unchecks the play box.
	 */
	private Thread playThread;
	
	/**
	 * lbsEnabled and wifiEnabled pick the showLBS filter sent to the server; followEnabled,
	 * drawLine and drawDot only change drawing; middleSelected keeps a stop's details in the info
	 * window instead of letting playback overwrite them.
	 */
	boolean lbsEnabled;
	boolean wifiEnabled;
	boolean followEnabled = true;
	boolean drawLine = true;
	boolean drawDot;
	boolean middleSelected;
	
	private String shareUrl;
	
	private final int initialMode = 0;
	private final int secondMode = 1;
	private final int thirdMode = 2;
	private final int baseValue = 0;
	private final int limitValue = 5650;
	
	/**
	 * Wires the views, creates the map, installs the playback, seek, map and marker listeners,
	 * loads saved settings and then requests today's track.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_track);
		App.getInstance().addActivity(this);
		activity = this;
		// The caller passes the device under "DeviceID"; the default -1 means it was absent, so
		// the stored selected device is used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);;
		if(deviceId == -1){
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		}
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_last).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		
		dateButton = (Button) findViewById(R.id.btn_date);
		playCheckBox = (CheckBox) findViewById(R.id.cb_play_stop);
		mapTypeCheckBox = (CheckBox)findViewById(R.id.cb_map_type);
		progressSeekBar = (SeekBar)findViewById(R.id.sb_progress);
		speedSeekBar = (SeekBar)findViewById(R.id.sb_speed);
		bottomLayout = (LinearLayout)findViewById(R.id.ll_bottom);
		statusText = (TextView) findViewById(R.id.tv_status);
		mapLayout = (RelativeLayout) findViewById(R.id.rl_map);
		mapTypeCheckBox.setOnClickListener(this);
		
		dateButton.setOnClickListener(this);
		
		selectedDate = TimeUtil.getToday();
		dateButton.setText(TimeUtil.getToday()+getResources().getString(R.string.today_kh));
		
		// Must run before the listener setup below, because those calls dereference the map
		// created here.
		initMap();
		
		// Speed is a 0 to 100 value starting in the middle; the playback thread turns it into a
		// delay.
		speedSeekBar.setMax(100);
		speedSeekBar.setProgress(50);
		playThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					try {
						playHandler.sendEmptyMessage(0);
						// The delay falls as speed rises: (100 - p + 10) * 20 ms gives 1200 ms at
						// p = 50, 200 ms at p = 100 and 2200 ms at p = 0. Ticks keep coming while
						// paused, and playHandler ignores them. An interrupt during the sleep ends
						// the loop.
						Thread.sleep((100 - speedSeekBar.getProgress() + 10) * 20);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		
		// Checking play starts the thread on its first use. If the bar is already at the end, it
		// rewinds to 0 and redraws the markers without any line, and the running thread then
		// replays from the start. Unchecking needs no handling here, because playHandler reads the
		// box state on every tick.
		playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (progressSeekBar.getProgress() < progressSeekBar.getMax()) {
						if (!playThread.isAlive()) {
							playThread.start();
						}
					} else {
						progressSeekBar.setProgress(0);
							
						// The box is already checked here, and CompoundButton only notifies
						// listeners on a real change, so this does not re-enter the listener.
						playCheckBox.setChecked(true);
						
						map.clearMarkers();
						if(drawDot){
							drawHistoryPoints();//画点
						}
						drawStartAndEnd();
						drawMiddlePoints();
					}
				}
			}
		});
		
		progressSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			// Runs only when the finger lifts, not during the drag. It rebuilds the whole map for
			// the chosen point in the same order used elsewhere: clear, optional dots, start and
			// end, stops already passed, segments, then the device marker.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
					
					map.clearMarkers();
					if(drawDot){
						drawHistoryPoints();//画点
					}
					drawStartAndEnd();
					drawMiddlePoints();
					
					if (drawLine) {
						// Progress p draws p segments ending at point p; for example, p = 3 draws
						// 0-1, 1-2 and 2-3. The size check keeps i + 1 inside the list.
						for (int i = 0; i < progressSeekBar.getProgress(); i++) {
							if (i < tracePoints.size() - 1) {
								map.drawSegment(tracePoints.get(i).getLatitude(), tracePoints.get(i).getLongitude(),tracePoints.get(i+1).getLatitude(),tracePoints.get(i+1).getLongitude());
							}
						}
					}

					map.addMarker(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude(), markerIcon(tracePoints.get(progressSeekBar.getProgress()).getCarNowStatus(), tracePoints.get(progressSeekBar.getProgress()).getCourse()), String.valueOf(deviceId),false);
					if(!middleSelected){
						showPointInfo(tracePoints.get(progressSeekBar.getProgress()));
					}
					// Following pans the map only when the current point has left the visible map
					// area, so the view does not recenter on every step.
					if (followEnabled && !map.isPointVisible(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude(),mapLayout)) {
						map.moveTo(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude(),false);
					}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		
		// Keeps a single "my location" marker by removing the old one before adding the new
		// position.
		map.setOnMyLocationChangeListener(new YWMap.MapLocationListener() {
			
			@Override
			public void onLocationChanged(double lat, double lng) {
				myLat = lat;
				myLng = lng;
				
				map.clearMyLocationMarker();
				map.addMyLocationMarker(myLat, myLng, R.drawable.phone_point, getResources().getString(R.string.my_location),false);
			}
		});
		
		// Map calls before this callback may not take effect, so the initial marker and camera
		// move wait for it.
		map.setMapReadyListener(new YWMap.MapReadyListener() {
			
			@Override
			public void onMapReady() {
				deviceInfo = new DeviceCache().getByDeviceId(deviceId);
				if (deviceInfo != null) {
					map.addMarker(deviceInfo.getLatitude(), deviceInfo.getLongitude(), markerIcon(deviceInfo.getCarNowStatus(),deviceInfo.getCourse()), String.valueOf(deviceId),false);
					map.moveTo(deviceInfo.getLatitude(), deviceInfo.getLongitude(),true);
				} else {
					map.moveTo(myLat, myLng,true);
				}
			}
		});
		
		// Stop markers use the id "Midd" plus their tracePoints index, so the suffix is parsed
		// back to show that stop. Any other marker shows the current point instead. The return
		// value is true for non-history markers. Nothing is shown while no points are loaded.
		map.setMarkerClickListener(new YWMap.MarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(String id,boolean isHistoryPoint) {
				focusOnDevice = !isHistoryPoint;
				if(tracePoints!=null&&tracePoints.size()>0){
					if (id.contains("Midd")) {
						middleSelected = true;
							showStopInfo(Integer.valueOf(id.replace("Midd", "")));
						return !isHistoryPoint;
					}
					middleSelected = false;
					showPointInfo(tracePoints.get(progressSeekBar.getProgress()));
					return !isHistoryPoint;
				}
				return false;
			}
		});
		
		// Always hands the map the current infoView, which showPointInfo rebuilds on each call and
		// a no-data response sets to null.
		map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(String arg0) {
				return infoView;
			}
		});
		
		applyTheme();
		
		// In login mode 2 settings are keyed by the selected user, otherwise by the device. Stored
		// 1 means on, 2 means off and 0 means never saved. Follow and draw-line are saved as 1 the
		// first time they are read, so they default to on, while LBS, WIFI and dots stay off
		// unless 1 was saved.
		if(PrefsManager.getInstance().getInt("LoginMode") == 2){
			this.lbsEnabled = PrefsManager.getInstance().getLoginModeValue("IsLBS", PrefsManager.getInstance().getInt("SelectUserID")) == 1;
			this.wifiEnabled = PrefsManager.getInstance().getLoginModeValue("IsWIFI", PrefsManager.getInstance().getInt("SelectUserID")) == 1;
			if(PrefsManager.getInstance().getLoginModeValue("IsFollow", PrefsManager.getInstance().getInt("SelectUserID")) == 0){
				PrefsManager.getInstance().putLoginModeValue("IsFollow", PrefsManager.getInstance().getInt("SelectUserID"), 1);
			}
			this.followEnabled = PrefsManager.getInstance().getLoginModeValue("IsFollow", PrefsManager.getInstance().getInt("SelectUserID")) == 1;
			
			if(PrefsManager.getInstance().getLoginModeValue("IsDrawLine", PrefsManager.getInstance().getInt("SelectUserID")) == 0){
				PrefsManager.getInstance().putLoginModeValue("IsDrawLine", PrefsManager.getInstance().getInt("SelectUserID"), 1);
			}
			this.drawLine = PrefsManager.getInstance().getLoginModeValue("IsDrawLine", PrefsManager.getInstance().getInt("SelectUserID")) == 1;
			this.drawDot = PrefsManager.getInstance().getLoginModeValue("IsDrawDot", PrefsManager.getInstance().getInt("SelectUserID")) == 1;
		}else{
			this.lbsEnabled = PrefsManager.getInstance().getLoginModeValue("IsLBS", deviceId) == 1;
			this.wifiEnabled = PrefsManager.getInstance().getLoginModeValue("IsWIFI", deviceId) == 1;
			if(PrefsManager.getInstance().getLoginModeValue("IsFollow", deviceId) == 0){
				PrefsManager.getInstance().putLoginModeValue("IsFollow", deviceId, 1);
			}
			this.followEnabled = PrefsManager.getInstance().getLoginModeValue("IsFollow", deviceId) == 1;
			
			if(PrefsManager.getInstance().getLoginModeValue("IsDrawLine", deviceId) == 0){
				PrefsManager.getInstance().putLoginModeValue("IsDrawLine", deviceId, 1);
			}
			this.drawLine = PrefsManager.getInstance().getLoginModeValue("IsDrawLine", deviceId) == 1;
			this.drawDot = PrefsManager.getInstance().getLoginModeValue("IsDrawDot", deviceId) == 1;
		}
		
		loadHistory(selectedDate);//第一次查询
		
		// Sharing is offered only when the device language is Chinese.
		if(!getResources().getConfiguration().locale.getLanguage().equals("zh")){
			findViewById(R.id.btn_share).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 应用风格
	 */
	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			showSettingsDialog();
			break;
		// Moves one day back and requests it; the bottom panel stays hidden until a successful
		// response shows it again. Today's date gets the "today" suffix on the button.
		case R.id.btn_last:
			selectedDate = addDays(selectedDate, -1);
			loadHistory(selectedDate);
			bottomLayout.setVisibility(View.GONE);
			if(!selectedDate.equals(TimeUtil.getToday())){
				dateButton.setText(selectedDate);
			}else{
				dateButton.setText(TimeUtil.getToday()+getResources().getString(R.string.today_kh));
			}
			break;
			case R.id.btn_next:
				// Plain string comparison with TimeUtil.getToday(), so forward stepping stops at
				// today only while both use the same text format.
				if(selectedDate.equals(TimeUtil.getToday())){
					return;
				}
			selectedDate = addDays(selectedDate, 1);
			loadHistory(selectedDate);
			bottomLayout.setVisibility(View.GONE);
			if(!selectedDate.equals(TimeUtil.getToday())){
				dateButton.setText(selectedDate);
			}else{
				dateButton.setText(TimeUtil.getToday()+getResources().getString(R.string.today_kh));
			}
			break;
			case R.id.btn_share:
				// A share link needs a loaded track; with no points a "no data" toast is shown
				// instead.
				if(tracePoints!=null&&tracePoints.size()>0){
					showShareDialog();
				}else{
					ToastUtil.makeText(R.string.no_data).show();
				}
			break;
		case R.id.btn_date:
			// Request code 0 is matched in onActivityResult, which reads the chosen date back.
			startActivityForResult(new Intent(activity, CalendarView.class), 0);
			break;
		case R.id.cb_map_type:
			map.setSatellite(mapTypeCheckBox.isChecked());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the settings sheet from the current flags. Confirm applies changes, redraws if
	 * needed, saves and closes; cancel discards.
	 */
	private void showSettingsDialog() {
		// The settings and share sheets share the dialog field, so any open one is closed before
		// it is replaced.
		if(dialog!=null){
			dialog.cancel();
		}
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_history_setting, null);
		
		dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Width and height are set on the window attributes here but applied by
		// onWindowAttributesChanged just before show.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;

		final CheckBox lbsCheckBox = (CheckBox) view.findViewById(R.id.cb_lbs);
		final CheckBox wifiCheckBox = (CheckBox) view.findViewById(R.id.cb_wifi);
		final CheckBox followCheckBox = (CheckBox) view.findViewById(R.id.cb_follow);
		final CheckBox drawLineCheckBox = (CheckBox) view.findViewById(R.id.cb_draw_line);
		final CheckBox drawDotCheckBox = (CheckBox) view.findViewById(R.id.cb_draw_dot);

		lbsCheckBox.setChecked(lbsEnabled);
		wifiCheckBox.setChecked(wifiEnabled);
		followCheckBox.setChecked(followEnabled);
		drawLineCheckBox.setChecked(drawLine);
		drawDotCheckBox.setChecked(drawDot);
		
		Button btnCancel = (Button) view.findViewById(R.id.btn_a);
		Button btnConfirm = (Button) view.findViewById(R.id.btn_b);

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The LBS and WIFI choices change what the server returns, so changing either one
				// re-queries the day; the other options only affect drawing.
				if (lbsEnabled != lbsCheckBox.isChecked() || wifiEnabled != wifiCheckBox.isChecked()) {
					lbsEnabled = lbsCheckBox.isChecked();
					wifiEnabled = wifiCheckBox.isChecked();
					loadHistory(selectedDate);
				}
				
				followEnabled = followCheckBox.isChecked();

				boolean lineSettingChanged = !(drawLine == drawLineCheckBox.isChecked());
				drawLine = drawLineCheckBox.isChecked();
				
				boolean dotSettingChanged = !(drawDot == drawDotCheckBox.isChecked());
				drawDot = drawDotCheckBox.isChecked();
				
				// Redraws only when the line or dot option changed and points exist, using the
				// progress-bar order: segments up to the current point, dots, start and end,
				// passed stops, then the device marker placed again.
				if ((lineSettingChanged ||dotSettingChanged)&&tracePoints!=null&&tracePoints.size()>0) {
					map.clearMarkers();
					if (drawLineCheckBox.isChecked()) {
						for (int i = 0; i < progressSeekBar.getProgress(); i++) {
							if (i < tracePoints.size() - 1) {
								map.drawSegment(tracePoints.get(i).getLatitude(), tracePoints.get(i).getLongitude(),tracePoints.get(i+1).getLatitude(),tracePoints.get(i+1).getLongitude());
							}
						}
					} 
					if(drawDotCheckBox.isChecked()){
						drawHistoryPoints();//画点
					}
					drawStartAndEnd();
					drawMiddlePoints();
					map.removeDeviceMarker(deviceId);
					map.addMarker(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude()
							, markerIcon(tracePoints.get(progressSeekBar.getProgress()).getCarNowStatus(), tracePoints.get(progressSeekBar.getProgress()).getCourse()), String.valueOf(deviceId),false);
				}
				
				// Saves 1 or 2, never 0, so the 0 "never saved" state read in onCreate is not
				// produced again.
				if(PrefsManager.getInstance().getInt("LoginMode") == 2){
					PrefsManager.getInstance().putLoginModeValue("IsLBS", PrefsManager.getInstance().getInt("SelectUserID"), lbsEnabled?1:2);
					PrefsManager.getInstance().putLoginModeValue("IsWIFI", PrefsManager.getInstance().getInt("SelectUserID"), wifiEnabled?1:2);
					PrefsManager.getInstance().putLoginModeValue("IsFollow", PrefsManager.getInstance().getInt("SelectUserID"), followEnabled?1:2);
					PrefsManager.getInstance().putLoginModeValue("IsDrawLine", PrefsManager.getInstance().getInt("SelectUserID"), drawLine?1:2);
					PrefsManager.getInstance().putLoginModeValue("IsDrawDot", PrefsManager.getInstance().getInt("SelectUserID"), drawDot?1:2);
				}else{
					PrefsManager.getInstance().putLoginModeValue("IsLBS", deviceId, lbsEnabled?1:2);
					PrefsManager.getInstance().putLoginModeValue("IsWIFI", deviceId, wifiEnabled?1:2);
					PrefsManager.getInstance().putLoginModeValue("IsFollow", deviceId, followEnabled?1:2);
					PrefsManager.getInstance().putLoginModeValue("IsDrawLine", deviceId, drawLine?1:2);
					PrefsManager.getInstance().putLoginModeValue("IsDrawDot", deviceId, drawDot?1:2);
				}
				dialog.cancel();
			}
		});

		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * The share sheet picks a link lifetime; confirm requests a link for the selected day, and the
	 * clear text asks before removing existing share links.
	 */
	private void showShareDialog() {
		if(dialog!=null){
			dialog.cancel();
		}
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_share, null);
		
		dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;

		RadioGroup groupShortTime = (RadioGroup) view.findViewById(R.id.rg_time_a);
		RadioGroup groupLongTime = (RadioGroup) view.findViewById(R.id.rg_time_b);
		
		// Hours and days sit in two radio groups; the linker clears one group when the other is
		// picked, so at most one duration is chosen.
		RadioGroupLinker linker = new RadioGroupLinker(groupShortTime, groupLongTime);
		groupShortTime.setOnCheckedChangeListener(linker);
		groupLongTime.setOnCheckedChangeListener(linker);
		
		Button btnCancel = (Button) view.findViewById(R.id.btn_a);
		Button btnConfirm = (Button) view.findViewById(R.id.btn_b);

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The term is in hours: rbtn_h5 gives 5, rbtn_d2 gives 24 * 2 = 48, and forever
				// gives 0. If nothing is picked, the term stays -1 and the sheet stays open
				// without a request.
				int term = -1;
				
				switch (groupShortTime.getCheckedRadioButtonId()) {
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
				
				switch (groupLongTime.getCheckedRadioButtonId()) {
				case R.id.rbtn_d1:
					term = 24 * 1;
					break;
				case R.id.rbtn_d2:
					term = 24 * 2;
					break;
				case R.id.rbtn_d3:
					term = 24 * 3;
					break;
				case R.id.rbtn_forever:
					term = 0;
					break;
				}
				
				if(term == -1){
					return;
				}

				// The link spans the whole of selectedDate, from 00:00:00 to 23:59:59.
				createShareLink(selectedDate, term);
				dialog.cancel();
			}
		});
		
		TextView clearTv = (TextView) view.findViewById(R.id.tv_clear);
		clearTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The share sheet closes at once; clearShare runs only if the user confirms in the
				// second dialog.
				final ClearShareDialog clearDialog = new ClearShareDialog(activity, R.string.clear_share_PS);
				clearDialog.show();
				clearDialog.confirmButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clearShare();
						clearDialog.cancel();
					}
				});
				dialog.cancel();
			}
		});

		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Buckets a speed into a colour: 80 or more is red, 40 up to below 80 is yellow, anything
	 * lower is green; 55 gives yellow.
	 */
	private Integer speedColor(double speed){
		if (speed>=80) {
			return Color.RED;
		} else if(speed>=40&&speed<80){
			return Color.YELLOW;
		} else {
			return Color.GREEN;
		}
	}
	
	/**
	 * Inflates a fresh info view on each call and repoints contentText to it, hiding the bottom
	 * row and divider that this screen does not use.
	 */
	private void createInfoWindow(){
		infoView = activity.getLayoutInflater().inflate(R.layout.main_info_window, null);
		
		contentText = (TextView) infoView.findViewById(R.id.tv_content);
		infoView.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
		infoView.findViewById(R.id.v_line).setVisibility(View.GONE);
	}
	
	/**
	 * Builds the point's text from the device name, position source, status, clock time, speed
	 * (only when moving and non-zero), direction and running distance.
	 */
	private void showPointInfo(LocationInfo info){
		createInfoWindow();
		
		String statusString = "";
		if (info.getCarNowStatus().equals("Offline")) {
			statusString = getResources().getText(R.string.Offline).toString();
		} else if (info.getCarNowStatus().equals("Move")) {
			statusString = getResources().getText(R.string.Move).toString();
		} else if (info.getCarNowStatus().equals("Stop")) {
			statusString = getResources().getText(R.string.Stop).toString();
		}
		
		String direction = "";
		if (info.getCourse().equals("due north")) {
			direction = getResources().getText(R.string.due_north).toString();
		} else if (info.getCourse().equals("northeast")) {
			direction = getResources().getText(R.string.northeast).toString();
		} else if (info.getCourse().equals("due east")) {
			direction = getResources().getText(R.string.due_east).toString();
		} else if (info.getCourse().equals("southeast")) {
			direction = getResources().getText(R.string.southeast).toString();
		} else if (info.getCourse().equals("due south")) {
			direction = getResources().getText(R.string.due_south).toString();
		} else if (info.getCourse().equals("southwest")) {
			direction = getResources().getText(R.string.southwest).toString();
		} else if (info.getCourse().equals("due west")) {
			direction = getResources().getText(R.string.due_west).toString();
		} else if (info.getCourse().equals("northwest")) {
			direction = getResources().getText(R.string.northwest).toString();
		}
		DecimalFormat df = new DecimalFormat("0.00");
		String mileage = "";
		// Running distance above 1000 is shown in km with two decimals, so 1534.2 becomes "1.53km"
		// and 850 becomes "850.00m". It relies on accumulateMileage having filled the distances.
		if (info.getDistance() > 1000) {
			mileage = df.format(info.getDistance() / 1000) + "km";
		} else {
			mileage = df.format(info.getDistance()) + "m";
		}
		String signal = this.getString(R.string.GPS);
		// DataType codes 1 to 5 map to GPS, LBS, WIFI, BDS and GLONASS; any other code keeps the
		// GPS label.
		if (info.getDataType().equals("2")) {
			signal = "LBS";
		} else if (info.getDataType().equals("3")) {
			signal = "WIFI";
		}else if (info.getDataType().equals("1")) {
			signal = this.getString(R.string.GPS);
		}else if (info.getDataType().equals("4")) {
			signal = this.getString(R.string.BDS);
		}else if (info.getDataType().equals("5")) {
			signal = "GLONASS";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(deviceName + "\n" + signal + "\n");
		// formatDateTime's result is split on a space and the second part kept, which gives the
		// clock time.
		sb.append(getResources().getString(R.string.status) + getResources().getString(R.string.mh) + statusString + "\n" + getResources().getString(R.string.time) + getResources().getString(R.string.mh) + TimeUtil.formatDateTime(info.getDeviceUtcDate()).split(" ")[1] + "\n");
		if (info.getCarNowStatus().equals("Move") && Float.valueOf(info.getSpeed()) != 0) {
			sb.append(getResources().getString(R.string.speed) + getResources().getString(R.string.mh) + info.getSpeed() + "km/h" + "\n");
		}
		sb.append(getResources().getString(R.string.direction) + getResources().getString(R.string.mh) + direction + "\n" + getResources().getString(R.string.mileage) + getResources().getString(R.string.mh) + mileage);
		
		contentText.setText(sb.toString());
		
		// The window opens only while the device marker has focus; after a history dot is tapped,
		// the text is updated without opening it.
		if(focusOnDevice){
			map.openInfoWindow(deviceId);
		}
	}
	
	/**
	 * id is a middleIndices entry, so id + 1 is always a valid index and marks where the device
	 * moved on. This writes into the existing contentText and does not rebuild the view.
	 */
	private void showStopInfo(int id){
		LocationInfo info = tracePoints.get(id);
		String statusString = "";
		if (info.getCarNowStatus().equals("Offline")) {
			statusString = getResources().getText(R.string.Offline).toString();
		} else if (info.getCarNowStatus().equals("Move")) {
			statusString = getResources().getText(R.string.Move).toString();
		} else if (info.getCarNowStatus().equals("Stop")) {
			statusString = getResources().getText(R.string.Stop).toString();
		}
		
		String signal = "GPS";
		if (info.getDataType().equals("2")) {
			signal = "LBS";
		} else if (info.getDataType().equals("3")) {
			signal = "WIFI";
		}else if (info.getDataType().equals("1")) {
			signal = "GPS";
		}else if (info.getDataType().equals("4")) {
			signal = this.getString(R.string.BDS);
		}else if (info.getDataType().equals("5")) {
			signal = "GLONASS";
		}

		
		StringBuffer sb = new StringBuffer();
		sb.append(deviceName + "\n" + signal + "\n");
		sb.append(getResources().getString(R.string.startTime) + getResources().getString(R.string.mh) + TimeUtil.formatDateTime(info.getDeviceUtcDate()).split(" ")[1] + "\n" + getResources().getString(R.string.endTime) + getResources().getString(R.string.mh) + TimeUtil.formatDateTime(tracePoints.get(id+1).getDeviceUtcDate()).split(" ")[1]);
		
		// Stop length in whole minutes split into days, hours and minutes: 1505 minutes gives day
		// 1, remainder 65, hour 1, minute 5. Hours are omitted only when both days and hours are
		// zero, so 45 minutes shows minutes alone.
		long stopMinutes = TimeUtil.timeDifference(tracePoints.get(id+1).getDeviceUtcDate(), info.getDeviceUtcDate())/ (1000 * 60);
		long day = stopMinutes/(60*24);
		long remainder = stopMinutes-day*24*60;
		long hour = remainder/60;
		long minute = remainder-hour*60;
		String min2HourDay = (day>0 ? day+getResources().getString(R.string.day) : "")
				+ (hour<=0&&day<=0 ? "" : hour+getResources().getString(R.string.hours))
				+ minute+getResources().getString(R.string.minute);
		sb.append("\n" + getResources().getString(R.string.stop_duration) + getResources().getString(R.string.mh) + min2HourDay);
		contentText.setText(sb.toString());
	}
	
	/**
	 * Calendar arithmetic handles month and year rollover; if the text does not parse, the input
	 * is returned unchanged.
	 */
	private String addDays(String date, int dayNum) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Calendar cd = Calendar.getInstance();
			cd.setTime(df.parse(date));
			cd.add(Calendar.DAY_OF_YEAR, dayNum);
			date = df.format(cd.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}
	
	private void loadHistory(String date) {
		
		// Maps the two flags to showLBS: both on gives 1, WIFI only gives 2, LBS only gives 4,
		// neither gives 0. The request uses id 0 and covers the whole local day, capped at 10000
		// points.
		int showlbs = 1;
		if (this.lbsEnabled || this.wifiEnabled) {
			if (this.lbsEnabled && this.wifiEnabled) {
				showlbs = 1;
			} else if (this.wifiEnabled) {
				showlbs = 2;
			} else if (this.lbsEnabled) {
				showlbs = 4;
			}
		} else {
			showlbs = 0;
		}
		
		final HttpRequest request = new HttpRequest(activity, 0, true, "GetDevicesHistory");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		param.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		param.put("deviceId", deviceId);
		param.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		param.put("startTime", TimeUtil.toMillis(date + " 00:00:00"));
		param.put("endTime", TimeUtil.toMillis(date + " 23:59:59"));
		param.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
		param.put("showLBS", showlbs);
		param.put("selectCount", 10000);
		param.put("mapType", PrefsManager.getInstance().getString("MapType"));
		request.setResponseListener(this);
		request.execute(param);
	}
	
	/**
	 * Request id 1; shareUrl is reset first so a failed request leaves no old link.
	 */
	private void createShareLink(String date, int term) {
		shareUrl = "";
		
		final HttpRequest request = new HttpRequest(activity, AppConfig.shareUrl, 1, true, "SaveShareURL");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", deviceId);
		param.put("TypeID", 1);
		param.put("StartTime", TimeUtil.toMillis(date + " 00:00:00"));
		param.put("EndTime", TimeUtil.toMillis(date + " 23:59:59"));
		param.put("Term", term);
		param.put("Key", "YOUR_SHARE_KEY");
		request.setResponseListener(this);
		request.execute(param);
	}
	
	private void clearShare() {
		
		// Request id 2 removes this device's track share links; success only shows a toast.
		final HttpRequest request = new HttpRequest(activity, AppConfig.shareUrl, 2, true, "ClearShareURL");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", deviceId);
		param.put("TypeID", 1);
		param.put("Key", "YOUR_SHARE_KEY");
		request.setResponseListener(this);
		request.execute(param);
	}
	
	/**
	 * Runs each playback tick on the main thread. While playing and not at the end it advances one
	 * point and draws the stop marker if the new point starts a stop, then moves the device
	 * marker, refreshes the info, draws the segment from the previous point and follows. At the
	 * end it unchecks play.
	 */
	private Handler playHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (playCheckBox.isChecked()) {
					if (progressSeekBar.getProgress() < progressSeekBar.getMax()) {
						// The increment is safe to index with because progress never exceeds max,
						// which is size - 1.
						progressSeekBar.setProgress(progressSeekBar.getProgress() + 1);
						if(progressSeekBar.getProgress()==progressSeekBar.getMax()+1){
							return;
						}
						
						if (middleIndices.contains(progressSeekBar.getProgress())) {
							map.addMarker(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude(), R.drawable.midd_point,"Midd"+String.valueOf(progressSeekBar.getProgress()),false);
						}
						
						map.removeDeviceMarker(deviceId);
						map.addMarker(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude()
								, markerIcon(tracePoints.get(progressSeekBar.getProgress()).getCarNowStatus(), tracePoints.get(progressSeekBar.getProgress()).getCourse()), String.valueOf(deviceId),false);
						
						if(!middleSelected){
							showPointInfo(tracePoints.get(progressSeekBar.getProgress()));
						}
						
						if (drawLine) {
							// After the increment, progress is at least 1, so progress - 1 is a
							// valid previous point.
							map.drawSegment(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude()
									, tracePoints.get(progressSeekBar.getProgress() - 1).getLatitude(), tracePoints.get(progressSeekBar.getProgress() - 1).getLongitude());
						}
						if (followEnabled && !map.isPointVisible(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude(), mapLayout)) {
							map.moveTo(tracePoints.get(progressSeekBar.getProgress()).getLatitude(), tracePoints.get(progressSeekBar.getProgress()).getLongitude(),false);
						}
					} else {
						playCheckBox.setChecked(false);
					}
				}
			} catch (Exception e) {
				// Any failure in a tick, such as a tick arriving before any track loaded while
				// middleIndices is still null, is printed and that tick is skipped.
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Dots use an empty id and the history flag, which is how the marker click listener recognizes
	 * them.
	 */
	private void drawHistoryPoints() {
		for(int i=0;i<tracePoints.size();i++){
			map.addMarker(tracePoints.get(i).getLatitude(), tracePoints.get(i).getLongitude(), R.drawable.history_point,"",true);
		}
	}
	
	private void drawStartAndEnd() {
		//start
		if (tracePoints.size() > 0) {
			// A one-point track gets both the start and the end marker at the same spot.
			map.addMarker(tracePoints.get(0).getLatitude(), tracePoints.get(0).getLongitude(), R.drawable.start_point,"",false);
		}
		//end
		if (tracePoints.size() >= 1) {
			map.addMarker(tracePoints.get(tracePoints.size() - 1).getLatitude(), tracePoints.get(tracePoints.size() - 1).getLongitude(), R.drawable.end_point,"",false);
		}
	}
	
	private void drawMiddlePoints() {
		// midd
		for (int i = 0; i < middleIndices.size(); i++) {
			// Draws only stops before the current progress and stops at the first later one, which
			// relies on ascending order; indices [3, 9, 20] at progress 10 draw 3 and 9.
			if(middleIndices.get(i)<progressSeekBar.getProgress()){
				map.addMarker(tracePoints.get(middleIndices.get(i)).getLatitude(), tracePoints.get(middleIndices.get(i)).getLongitude(), R.drawable.midd_point,"Midd"+String.valueOf(middleIndices.get(i)),false);
			}else{
				break;
			}
		}
	}
	
	/**
	 * Stores a running total on each point: the first is 0, and each later one adds the map's
	 * distance from the previous point, so legs of 120 and 180 give 0, 120, 300.
	 */
	private void accumulateMileage() {
		if (tracePoints.size() > 0) {
			tracePoints.get(0).setDistance(0);
			for (int i = 1; i < tracePoints.size(); i++) {
				double distance = map.getDistance(new YWLatLng(tracePoints.get(i).getLatitude(), tracePoints.get(i).getLongitude()), new YWLatLng(tracePoints.get(i - 1).getLatitude(), tracePoints.get(i - 1).getLongitude()));
				tracePoints.get(i).setDistance(distance + tracePoints.get(i - 1).getDistance());
			}
		}
	}
	
	/**
	 * Clearing one group fires that group's own listener, so the syncing flag stops that nested
	 * callback from clearing the group the user just picked.
	 */
	class RadioGroupLinker implements RadioGroup.OnCheckedChangeListener {

		RadioGroup groupA;
		RadioGroup groupB;
		boolean syncing;

		public RadioGroupLinker(RadioGroup groupA, RadioGroup groupB) {
			super();
			this.groupA = groupA;
			this.groupB = groupB;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (!syncing) {
				syncing = true;

				if (group == groupA) {
					groupB.clearCheck();
				} else {
					groupA.clearCheck();
				}

				syncing = false;
			}
		}
	}
	
	/**
	 * id 0 is the track query (Code 1 data, 2 no data, otherwise failure); ids 1 and 2 are share
	 * create and clear, which report success as state 0.
	 */
	@Override
	public void onResponse(String tag, int id, String result) {
		try {
			JSONObject obj = new JSONObject(result);
			if (id == 0) {
				int state = obj.getInt("Code");
				if (state == 1) {
					queriedDate = selectedDate;
					JSONArray array = obj.getJSONArray("Devices");
					
					// 1.先把所有的点保存起来后面画图用。
					latLngs = new ArrayList<YWLatLng>();
					// New lists are built rather than cleared, so any earlier reference keeps the
					// previous day's points.
					tracePoints = new ArrayList<LocationInfo>();
					speedColors = new ArrayList<Integer>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject js = array.getJSONObject(i);
						LocationInfo locationInfo = new LocationInfo();
						locationInfo.setLocationId(js.getInt("LocationID"));
						locationInfo.setDeviceUtcDate(js.getString("DeviceUtcDate"));
						locationInfo.setLatitude(js.getDouble("Lat"));
						locationInfo.setLongitude(js.getDouble("Lng"));
						locationInfo.setSpeed(js.getString("Speed"));
						locationInfo.setCourse(js.getString("Course"));
						locationInfo.setCarNowStatus(js.getString("CarNowStatus"));
						locationInfo.setStopTimeMinute(js.getString("StopTimeMinute"));
						locationInfo.setDataType(js.getString("DataType"));
						tracePoints.add(locationInfo);
						
						YWLatLng latLng = new YWLatLng(js.getDouble("Lat"), js.getDouble("Lng"));
						latLngs.add(latLng);
						speedColors.add(speedColor(js.getDouble("Speed")));
					}
					deviceName = obj.getString("DeviceName");
					
					String lastlocationID = obj.getString("LastLocationID");
					String lastDeviceUTCdate = obj.getString("LastDeviceUtcDate");

					progressSeekBar.setProgress(0);
					// Progress runs from 0 to size - 1, one step per point.
					progressSeekBar.setMax(tracePoints.size() - 1);
					
					playCheckBox.setChecked(false);
					bottomLayout.setVisibility(View.VISIBLE);
					
					map.clearMarkers();
					if(drawDot){
						drawHistoryPoints();//画点
					}
					drawStartAndEnd();
					
					// 过滤掉时间间隔太短的。
					middleIndices = new ArrayList<Integer>();
					// A gap longer than ten whole minutes before the next point marks a stop.
					// Integer division truncates, so 10 minutes 59 seconds counts as 10 and is not
					// a stop, while 25 minutes is.
					if(tracePoints.size()>=1){
						for (int i = 0; i < tracePoints.size()-1; i++) {
							long timeDiff = TimeUtil.timeDifference(tracePoints.get(i + 1).getDeviceUtcDate(), tracePoints.get(i).getDeviceUtcDate()) / (1000 * 60);
							if (timeDiff > 10) {
								middleIndices.add(i);
							}
						}
					}
					
					accumulateMileage();
					
					// 画当前位置。当日有数据时显示
					map.addMarker(tracePoints.get(0).getLatitude(), tracePoints.get(0).getLongitude()
							, markerIcon(tracePoints.get(0).getCarNowStatus(), tracePoints.get(0).getCourse()), String.valueOf(deviceId),false);
					// Playback starts at the first point, so its marker, info and camera position
					// are set here.
					showPointInfo(tracePoints.get(0));
					map.moveTo(tracePoints.get(0).getLatitude(), tracePoints.get(0).getLongitude(),true);
				} else if (state == 2) {
					// With no data the lists are emptied, the info view is dropped and only the
					// cached device marker, if any, is drawn.
					if (latLngs != null) {
						latLngs.clear();
					}
					
					if(tracePoints!=null){
						tracePoints.clear();
					}
					
					if (speedColors != null) {
						speedColors.clear();
					}
					
					infoView = null;//清除点提示框
					bottomLayout.setVisibility(View.GONE);
					
					map.clearMarkers();
					if(deviceInfo!=null){
						map.addMarker(deviceInfo.getLatitude(), deviceInfo.getLongitude()
								, markerIcon(deviceInfo.getCarNowStatus(), deviceInfo.getCourse()), String.valueOf(deviceId),false);
					}
					
					ToastUtil.makeText(R.string.no_data).show();
				}else{
					ToastUtil.makeText(R.string.get_data_fail).show();
				}
			}else if(id == 1){
				if(obj.getInt("state") == 0){
					shareUrl = obj.getString("url");
					
					// The share title has "$$" replaced by the device name and "##" by the loaded
					// date before the link is appended and sent through the system share chooser.
					String content = this.getString(R.string.share_history_title);
					content = content.replace("$$", deviceName);
					content = content.replace("##", queriedDate);
					
					Intent intent=new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain"); // 纯文本
					intent.putExtra(android.content.Intent.EXTRA_TEXT,	content + shareUrl);
					startActivity(Intent.createChooser(intent, this.getString(R.string.share_history_description)));
				}
			}else if(id == 2){
				if(obj.getInt("state") == 0){
					ToastUtil.makeText(R.string.delete_success).show();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the map fragment to content_frame; the commit does not run at once, which is why the
	 * initial camera move waits for the ready listener.
	 */
	private void initMap() {
		map = new YWMap();

		Bundle args = new Bundle();
		String key = "";
		args.putString("key", key);

		map.setArguments(args);

		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, map).commit();
	}
	
	/**
	 * Picks one of 24 icons from the three statuses and eight directions; any other status or
	 * direction falls back to R.drawable.point.
	 */
	private int markerIcon(String status,String course){
		if(status.equals("Offline")){
			if(course.equals("due north")){
				return R.drawable.m_offline_n;
			}else if(course.equals("northeast")){
				return R.drawable.m_offline_ne;
			}else if(course.equals("due east")){
				return R.drawable.m_offline_e;
			}else if(course.equals("southeast")){
				return R.drawable.m_offline_se;
			}else if(course.equals("due south")){
				return R.drawable.m_offline_s;
			}else if(course.equals("southwest")){
				return R.drawable.m_offline_sw;
			}else if(course.equals("due west")){
				return R.drawable.m_offline_w;
			}else if(course.equals("northwest")){
				return R.drawable.m_offline_nw;
			}
		}else if(status.equals("Move")){
			if(course.equals("due north")){
				return R.drawable.m_sport_n;
			}else if(course.equals("northeast")){
				return R.drawable.m_sport_ne;
			}else if(course.equals("due east")){
				return R.drawable.m_sport_e;
			}else if(course.equals("southeast")){
				return R.drawable.m_sport_se;
			}else if(course.equals("due south")){
				return R.drawable.m_sport_s;
			}else if(course.equals("southwest")){
				return R.drawable.m_sport_sw;
			}else if(course.equals("due west")){
				return R.drawable.m_sport_w;
			}else if(course.equals("northwest")){
				return R.drawable.m_sport_nw;
			}
		}else if(status.equals("Stop")){
			if(course.equals("due north")){
				return R.drawable.m_static_n;
			}else if(course.equals("northeast")){
				return R.drawable.m_static_ne;
			}else if(course.equals("due east")){
				return R.drawable.m_static_e;
			}else if(course.equals("southeast")){
				return R.drawable.m_static_se;
			}else if(course.equals("due south")){
				return R.drawable.m_static_s;
			}else if(course.equals("southwest")){
				return R.drawable.m_static_sw;
			}else if(course.equals("due west")){
				return R.drawable.m_static_w;
			}else if(course.equals("northwest")){
				return R.drawable.m_static_nw;
			}
		}
		return R.drawable.point;
	}
	
	@Override
	protected void onResume() {

		super.onResume();
	}
	
	/**
	 * Interrupting ends the playback loop through the InterruptedException caught around its
	 * sleep.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (playThread != null) {
			playThread.interrupt();
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	/**
	 * The calendar returns the chosen day under "Date", which is then handled the same way as the
	 * previous and next buttons.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			selectedDate = data.getStringExtra("Date");
			loadHistory(selectedDate);
			bottomLayout.setVisibility(View.GONE);
			if(!selectedDate.equals(TimeUtil.getToday())){
				dateButton.setText(selectedDate);
			}else{
				dateButton.setText(TimeUtil.getToday()+getResources().getString(R.string.today_kh));
			}
		}
		System.out.println(""+requestCode);
	}
	
	/**
	 * Back closes the screen directly and reports the key as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
