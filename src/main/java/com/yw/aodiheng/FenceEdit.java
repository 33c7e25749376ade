/*
 * Lets the user create or edit a circular geofence for one device on a map. The fence centre is
 * the map's current centre and the radius comes from a seek bar. A fixed circle image over the map
 * is resized to that radius whenever the bar moves or the camera changes. When a GeoFence comes in
 * the intent, the form is filled from it and saving sends an update; otherwise saving adds a new
 * fence. A success response sets RESULT_OK and closes the screen. The stored map type decides when
 * the camera is first placed: on the first location fixes for type 2, or when the map reports
 * ready for other types.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yw.db.DeviceCache;
import com.yw.maputils.YWMap;
import com.yw.model.GeoFence;
import com.yw.model.MarkerOptions;
import com.yw.model.YWLatLng;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.yw.views.ClearShareDialog;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 电子围栏--添加/编辑
 */
public class FenceEdit extends BaseFragmentActivity implements View.OnClickListener, HttpRequest.ResponseListener{
	private Activity activity;
	private RelativeLayout mapLayout;
	ClearShareDialog discardDialog;
	private ImageView circleImage;
	private TextView radiusText;
	private EditText nameInput;
	private CheckBox homeCheck,companyCheck,otherCheck,mapTypeCheck, entryCheck, exitCheck;
	private SeekBar radiusSeek;
	/**
	 * Non-null means edit mode. It decides the title, whether the form is pre-filled, which
	 * request btn_right sends, and where the camera starts.
	 */
	private GeoFence fenceModel;
	/**
	 * Last known device position read from DeviceCache. It may be null when the cache has no
	 * entry; the camera then falls back to the phone position and the locate button does not move
	 * to a device.
	 */
	private MarkerOptions deviceLocation;
	/**
	 * Codes match the geoFenceType sent to the server: 1 home, 2 company, 0 other.
	 */
	private int fenceType = 0;					//围栏类型 默认其他
	private int deviceId;						//当前设备ID
	private TextView titleText;
	private View infoWindow;
	private TextView infoText;
	private boolean firstLoad = true;			//是否是第一次加载地图
	private boolean firstFix = true;			//是否是第一次定位
	private double latitude, longitude;			//当前位置的经度、纬度
	/**
	 * Flipped by the locate button so that successive taps alternate between centring on the
	 * device and on the phone.
	 */
	private boolean followingDevice = false; //是否跟随设备位置
	YWMap map;
	
	/**
	 * Request IDs handed to HttpRequest and compared in onResponse to tell an add response from an
	 * update response.
	 */
	private final int requestAdd = 0;
	private final int requestUpdate = 1;
	private final int resultDefault = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fence_edit);
		activity = FenceEdit.this;
		// -1 means the intent carried no device, so the stored selected device is used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		
		if(deviceId == -1){
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		}
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_location_md).setOnClickListener(this);
		mapLayout = (RelativeLayout) findViewById(R.id.rl_map);
		circleImage = (ImageView) findViewById(R.id.iv_circle);
		entryCheck = (CheckBox) findViewById(R.id.cb_entry);
		exitCheck = (CheckBox) findViewById(R.id.cb_exit);
		homeCheck = (CheckBox) findViewById(R.id.cb_home);
		companyCheck = (CheckBox) findViewById(R.id.cb_company);
		otherCheck = (CheckBox) findViewById(R.id.cb_other);
		mapTypeCheck = (CheckBox) findViewById(R.id.cb_map_type);
		homeCheck.setOnClickListener(this);
		companyCheck.setOnClickListener(this);
		otherCheck.setOnClickListener(this);
		mapTypeCheck.setOnClickListener(this);
		nameInput = (EditText) findViewById(R.id.et_name);
		titleText = (TextView) findViewById(R.id.tv_title);
		radiusText = (TextView) findViewById(R.id.tv_radius);
		radiusSeek = (SeekBar) findViewById(R.id.sb_radius);
		
		// The map must exist before the map listeners below are set, so initMap has to run first.
		initMap();
		// With the +100 offset applied everywhere the bar is read, a maximum of 4900 gives radii
		// from 100 to 5000 metres; progress 0 means 100 m.
		radiusSeek.setMax(4900);
		fenceModel = (GeoFence) getIntent().getSerializableExtra("FenceModel");
		// populateForm runs before the seek bar listener is attached, so its setProgress call
		// neither resizes the circle nor rewrites radiusText; the text it sets stays until the
		// user moves the bar.
		if(fenceModel != null){
			populateForm();
			titleText.setText(R.string.changeElectronFence);
		}else{
			titleText.setText(R.string.AddElectronFence);
		}
		
		radiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				resizeCircle(progress+100);
				radiusText.setText(getResources().getString(R.string.radius) + getResources().getString(R.string.mh) + String.valueOf(progress+100) + getResources().getString(R.string.metre));
			}
		});
		
		map.setLocateEnabled(true);
		
		map.setOnMyLocationChangeListener(new YWMap.MapLocationListener() {
			
			@Override
			public void onLocationChanged(double lat, double lng) {
				latitude = lat;
				longitude = lng;
				
				map.addMyLocationMarker(lat, lng, R.drawable.phone_point, getResources().getString(R.string.my_location), false);

				// Only map type 2 places the camera from location fixes. The phone marker above is
				// refreshed on every fix.
				if(PrefsManager.getInstance().getInt("MapTypeInt") == 2){
					if(firstLoad || firstFix){
						deviceLocation = new DeviceCache().getByDeviceId(deviceId);
						if(deviceLocation != null)
							map.addMarker(deviceLocation.getLatitude(), deviceLocation.getLongitude(), R.drawable.point, "", false);

						if(fenceModel != null){
							zoomToFence();
							map.moveTo(fenceModel.getLatitude(), fenceModel.getLongitude(), false);
						}else{
							if(deviceLocation != null)
								map.moveTo(deviceLocation.getLatitude(), deviceLocation.getLongitude(), true);
							else
								map.moveTo(latitude, longitude, true);
						}
						
						// Trace: on the first fix firstLoad is true, so firstFix stays true and
						// firstLoad becomes false. On the second fix firstFix is cleared. From the
						// third fix on the block is skipped, so the camera is positioned on the
						// first two fixes only.
						if(!firstLoad)
							firstFix = false;
						
						firstLoad = false;
					}
				}
			}
		});
		
		map.setOnCameraChangeListener(new YWMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(double lat, double lng) {
				// A zoom change alters metres per pixel, so the circle is redrawn for the same
				// radius.
				resizeCircle(radiusSeek.getProgress() + 100);
			}
		});
		
		map.setMarkerClickListener(new YWMap.MarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(String title, boolean shown) {
				if(shown)
				return false;
				else
				return true;
			}
		});

		map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(String title) {
				// A new view is inflated for each window, and infoText is repointed at it before
				// the title is set.
				createInfoWindow();
				infoText.setText(title);
				return infoWindow;
			}
		});

		map.setMapReadyListener(new YWMap.MapReadyListener() {

			@Override
			public void onMapReady() {
				// For map types other than 2, placement happens once when the map is ready. The
				// device marker here uses the status and heading icon; the type 2 path uses the
				// plain point icon.
				if(PrefsManager.getInstance().getInt("MapTypeInt") != 2){
					deviceLocation = new DeviceCache().getByDeviceId(deviceId);
					if(deviceLocation != null)
						map.addMarker(deviceLocation.getLatitude(), deviceLocation.getLongitude(), getMarkerDrawable(deviceLocation.getCarNowStatus(), deviceLocation.getCourse()), "", false);
					
					if(fenceModel != null){
						zoomToFence();
						map.moveTo(fenceModel.getLatitude(), fenceModel.getLongitude(), false);
					}else{
						if(deviceLocation != null)
							map.moveTo(deviceLocation.getLatitude(), deviceLocation.getLongitude(), true);
						else
							map.moveTo(latitude, longitude, true);
					}
				}
			}
		});
	}
	
	private void populateForm(){
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());

		nameInput.setText(fenceModel.getFenceName());
		// Inverse of the +100 offset: a 500 m fence gives progress 400.
		radiusSeek.setProgress(fenceModel.getRadius() -100);
		radiusText.setText(fenceModel.getRadius() +getResources().getString(R.string.metre));
		
		// A type string other than "1", "2" or "0" leaves the check boxes as the layout set them
		// and fenceType at 0.
		if(fenceModel.getGeoFenceType().equals("1")){
			homeCheck.setChecked(true);
			otherCheck.setChecked(false);
			fenceType = 1;
		}else if(fenceModel.getGeoFenceType().equals("2")){
			companyCheck.setChecked(true);
			otherCheck.setChecked(false);
			fenceType = 2;
		}else if(fenceModel.getGeoFenceType().equals("0")){
			otherCheck.setChecked(true);
			fenceType = 0;
		}
		
		// "1" marks the flag as set, matching the 1/0 values sent on save; these boxes are only
		// ever checked here, never cleared.
		if(fenceModel.getEntry().equals("1")){
			entryCheck.setChecked(true);
		}
		if(fenceModel.getExit().equals("1")){
			exitCheck.setChecked(true);
		}
	}
	
	// marker icon for the device state and heading
	private int getMarkerDrawable(String status, String course){
		// Unmatched status or course values keep this plain point icon.
		int m = R.drawable.point;
		
		if(status.equals("Offline")){ 


if(course.equals("due north"))
m = R.drawable.m_offline_n;

else if(course.equals("northeast"))
m = R.drawable.m_offline_ne;

else if(course.equals("due east"))
m = R.drawable.m_offline_e;

else if(course.equals("southeast"))
m = R.drawable.m_offline_se;

else if(course.equals("due south"))
m = R.drawable.m_offline_s;

else if(course.equals("southwest"))
m = R.drawable.m_offline_sw;

else if(course.equals("due west"))
m = R.drawable.m_offline_w;

else if(course.equals("northwest"))
m = R.drawable.m_offline_nw;
		}
		
		else if(status.equals("Move")){ 

			

if(course.equals("due north"))
m = R.drawable.m_sport_n;

else if(course.equals("northeast"))
m = R.drawable.m_sport_ne;

else if(course.equals("due east"))
m = R.drawable.m_sport_e;

else if(course.equals("southeast"))
m = R.drawable.m_sport_se;

else if(course.equals("due south"))
m = R.drawable.m_sport_s;

else if(course.equals("southwest"))
m = R.drawable.m_sport_sw;

else if(course.equals("due west"))
m = R.drawable.m_sport_w;

else if(course.equals("northwest"))
m = R.drawable.m_sport_nw;

}


else if(status.equals("Stop")){
			

if(course.equals("due north"))
m = R.drawable.m_static_n;

else if(course.equals("northeast"))
m = R.drawable.m_static_ne;

else if(course.equals("due east"))
m = R.drawable.m_static_e;

else if(course.equals("southeast"))
m = R.drawable.m_static_se;

else if(course.equals("due south"))
m = R.drawable.m_static_s;

else if(course.equals("southwest"))
m = R.drawable.m_static_sw;

else if(course.equals("due west"))
m = R.drawable.m_static_w;

else if(course.equals("northwest"))
m = R.drawable.m_static_nw;

}		
		return m;
	}
	

	private void zoomToFence(){
		int progress = radiusSeek.getProgress() + 100;
		// The zoom level comes from the current bar radius, so an edited fence opens with its
		// whole circle in view.
		float z = map.getZoomForRadius(progress);
		map.setZoom(z);
	}
	
	private void createInfoWindow(){
		infoWindow = 
				activity.getLayoutInflater().inflate(R.layout.main_info_window, null);
    	infoText = (TextView) infoWindow.findViewById(R.id.tv_content);
    	// Hiding the bottom area and divider leaves only the title text in the window.
    	infoWindow.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
    	infoWindow.findViewById(R.id.v_line).setVisibility(View.GONE);
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			confirmExit();
			break;
		case R.id.btn_right:
			if(fenceModel == null)
				submitNewFence();
			else
				updateFence();
			break;
		case R.id.btn_search:
			startActivityForResult(new Intent(activity, SearchAddress.class), 0);
			break;
		case R.id.cb_home:
			// The three type boxes act like a radio group: checking one clears the other two and
			// sets fenceType. Clearing a box leaves fenceType at its last value.
			if(homeCheck.isChecked()){
				companyCheck.setChecked(false);
				otherCheck.setChecked(false);
				fenceType = 1;
			}
			break;
		case R.id.cb_company:
			if(companyCheck.isChecked()){
				homeCheck.setChecked(false);
				otherCheck.setChecked(false);
				fenceType = 2;
			}
			break;
		case R.id.cb_map_type:
			map.setSatellite(mapTypeCheck.isChecked());
			break;
		case R.id.cb_other:
			if(otherCheck.isChecked()){
				homeCheck.setChecked(false);
				companyCheck.setChecked(false);
				fenceType = 0;
			}
			break;
		case R.id.btn_location_md:
			// When following the device, a tap returns to the phone position; otherwise it moves
			// to the device, if its location is known.
			if(followingDevice){
				map.moveTo(latitude, longitude, false);		
				followingDevice = false;
			}else{
				if(deviceLocation != null)
					map.moveTo(deviceLocation.getLatitude(), deviceLocation.getLongitude(), false);
				followingDevice = true;
			}
		default:
			break;
		}
	}
	
	private void confirmExit(){
		// Any earlier dialog is cancelled before it is replaced, so repeated back presses do not
		// leave older dialogs on screen.
		if(discardDialog != null){
			discardDialog.cancel();
		}
		discardDialog = new ClearShareDialog(activity, R.string.sure_discard_edit);
		discardDialog.show();
		discardDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				discardDialog.cancel();
				FenceEdit.this.finishWithTransition(R.anim.push_left_in,R.anim.push_left_out);	
			}
		});
	}
	
	/*
	 * 根据SeekBar,来重新绘制围栏大小
	 * 
	 * @radius 	- int, 圆的半径
	 */
	private void resizeCircle(int radius){
		// The diameter in metres is converted to pixels at the current zoom; for example, a 300 m
		// radius converts 600 m.
		double distance = map.metersToPixels(radius * 2, mapLayout);		//将实际长度转换为对应的屏幕像素值
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) circleImage.getLayoutParams();
		lp.height = lp.width = (int)distance;
		// Equal margins centre the circle: with a 1080x1600 layout and a 400 px diameter, the side
		// margins are 340 and the top and bottom margins 600.
		lp.setMargins((mapLayout.getWidth() - lp.width)/2, (mapLayout.getHeight() - lp.height)/2, 
				(mapLayout.getWidth() - lp.width)/2, (mapLayout.getHeight() - lp.height)/2);
		circleImage.setLayoutParams(lp);
	}
	
	/*
	 * 添加电子围栏
	 */
	private void submitNewFence(){
		// A blank or whitespace-only name returns without a request or any message.
		String name = nameInput.getText().toString().trim();
		if(TextUtils.isEmpty(name))
			return ;
		HttpRequest req = new HttpRequest(activity, requestAdd, true, "SetGeoFence");
		HashMap<String, Object> r = new HashMap<String, Object>();
		r.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		r.put("password",PrefsManager.getInstance().getString("LoginPwd"));
		r.put("deviceId", deviceId);
		r.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		r.put("mapType", PrefsManager.getInstance().getString("MapType"));
		r.put("fenceName", name);
		r.put("geoFenceType", fenceType);
		// The map centre is where the circle image sits, so it becomes the fence centre; both
		// coordinates are sent as strings.
		r.put("lat", String.valueOf(map.getCenterLatitude()));
		r.put("lng", String.valueOf(map.getCenterLongitude()));
		r.put("radius", radiusSeek.getProgress() + 100);
		r.put("entry", entryCheck.isChecked()?1:0);
		r.put("exit", exitCheck.isChecked()?1:0);
		req.setResponseListener(this);
		// The reply reaches onResponse carrying requestAdd.
		req.execute(r);
	}
	
	/*
	 * 修改电子围栏
	 */
	private void updateFence(){
		String name = nameInput.getText().toString().trim();
		if(TextUtils.isEmpty(name))
			return ;
		HttpRequest req = new HttpRequest(activity, requestUpdate, true, "UpdateGeoFence");
		HashMap<String, Object> r = new HashMap<String, Object>();
		r.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		r.put("password",PrefsManager.getInstance().getString("LoginPwd"));
		r.put("deviceId", deviceId);
		r.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		r.put("mapType", PrefsManager.getInstance().getString("MapType"));
		// geoFenceId picks the fence being edited; the other fields are built as in
		// submitNewFence.
		r.put("geoFenceId", fenceModel.getGeofenceID());
		r.put("fenceName", name);
		r.put("geoFenceType", fenceType);
		r.put("lat", String.valueOf(map.getCenterLatitude()));
		r.put("lng", String.valueOf(map.getCenterLongitude()));
		r.put("radius", radiusSeek.getProgress() + 100);
		r.put("entry", (entryCheck.isChecked()?1:0));
		r.put("exit", (exitCheck.isChecked()?1:0));
		req.setResponseListener(this);
		req.execute(r);
	}

	@Override
	public void onResponse(String url, int requestID, String response) {
		try {
			// Code 1 means success. A JSONException is only logged, and the screen stays open.
			JSONObject json = new JSONObject(response);

			if(requestID == requestAdd){
				int code = json.getInt("Code");
				if(code == 1){
					// Tells the caller the fence list changed.
					setResult(RESULT_OK);
					FenceEdit.this.finishWithTransition(R.anim.push_left_in,R.anim.push_left_out);
				}else{
					ToastUtil.makeText(R.string.add_fail).show();
				}

			}else if(requestID == requestUpdate){
				int code = json.getInt("Code");
				if(code == 1){
					setResult(RESULT_OK);
					FenceEdit.this.finishWithTransition(R.anim.push_left_in,R.anim.push_left_out);
				}else{
					ToastUtil.makeText(R.string.alter_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initMap() {
		// The map is a fragment placed in content_frame. Its readiness is signalled later through
		// onMapReady, which is why non-type-2 placement waits for that callback.
		map = new YWMap();
		Bundle b = new Bundle();
		b.putString("key", "");
		map.setArguments(b);
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, map).commit();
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// Clearing removes every marker, including the device's, which is added back below
				// with the plain point icon.
				map.clearMarkers();
				ArrayList<YWLatLng> list = data.getParcelableArrayListExtra("YWLatLngList");
				for (int i = 0; i < list.size(); i++) {
					map.addMarker(list.get(i).latitude, list.get(i).longitude, R.drawable.poi, list.get(i).label, false);
				}

				if(deviceLocation != null)
					map.addMarker(deviceLocation.getLatitude(), deviceLocation.getLongitude(), R.drawable.point, "", false);
				// The camera fits all search results.
				map.zoomToPoints(list);
			}

			// Runs for any result code, including a cancelled search, so the keyboard stays hidden
			// on return.
			nameInput.clearFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so that leaving always goes through the discard confirmation.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
