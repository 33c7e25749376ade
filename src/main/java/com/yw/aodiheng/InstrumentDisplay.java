/*
 * Shows live OBD readings for one device, polling the server every refreshInterval seconds with a
 * visible countdown. Each response moves a speed needle, fills four circle bars, and sets the
 * speed and engine speed text. onResume starts a thread that posts one tick per second to
 * refreshHandler; the handler counts down on the main thread and requests new data when the count
 * reaches zero. onPause interrupts that thread. Buttons open the data flow, report and detection
 * screens for the same device.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galletro.utils.CircleBar;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 仪表显示
 */

public class InstrumentDisplay extends Activity implements View.OnClickListener, HttpRequest.ResponseListener {
	private int deviceId;
	private TextView timeoutText;
	/**
	 * Seconds between polls; countdown holds the seconds left until the next one.
	 */
	private int refreshInterval = 15;
	private int countdown = refreshInterval;
	ImageView dotImage;
	String batteryVoltage ,engineLoad ,coolantTemp ,instantFuel ,engineSpeed ,carSpeed;    //电压 ，负荷， 温度，油耗， 转速，速度
	CircleBar voltageBar ,loadBar ,coolantBar ,fuelBar;
	TextView engineSpeedText,carSpeedText;
	/**
	 * Set from the "acc" field equalling "1"; it stays false until a response with that field
	 * arrives.
	 */
	private boolean accOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instrument_display);
		
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_vehicle_detection).setOnClickListener(this);
		findViewById(R.id.btn_data_flow).setOnClickListener(this);

		deviceId = getIntent().getIntExtra("DeviceID", -1);

		if(deviceId == -1){
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		}

		dotImage=(ImageView) findViewById(R.id.iv_dot);
		
		engineSpeedText=(TextView) findViewById(R.id.tv_engine_speed);
		carSpeedText=(TextView) findViewById(R.id.tv_carSpeed);
		voltageBar=(CircleBar) findViewById(R.id.cBar_battery_voltage);
		loadBar=(CircleBar) findViewById(R.id.cBar_engine_load);
		coolantBar=(CircleBar) findViewById(R.id.cBar_coolant_temperature);
		fuelBar=(CircleBar) findViewById(R.id.cBar_instant_fuel);
		
		timeoutText = (TextView) findViewById(R.id.textView_timeout);
		
		voltageBar.setThemeColor(232, 133, 58);
		voltageBar.setUnitA("V");
		loadBar.setThemeColor(182, 253, 239);
		loadBar.setUnitA("%");
		coolantBar.setThemeColor(120, 163, 225);
		coolantBar.setUnitA("℃");
		fuelBar.setThemeColor(250, 102, 102);
		fuelBar.setUnitB("ML/H");
		
		loadOBDIndex();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_data_flow:
			Intent dataFlowIntent = new Intent(this, DataFlow.class);
			dataFlowIntent.putExtra("DeviceID", deviceId);
			startActivity(dataFlowIntent);
			break;
		case R.id.btn_right:
			Intent reportIntent = new Intent(this, Report.class);
			reportIntent.putExtra("DeviceID", deviceId);
			InstrumentDisplay.this.startActivity(reportIntent);
			break;
		case R.id.btn_vehicle_detection:
			// Vehicle detection opens only when the latest response reported ACC on; otherwise a
			// note is shown.
			if(accOn){
				startActivity(new Intent(this, OBD.class).putExtra("DeviceID", deviceId));
			}else{
				Toast.makeText(this, R.string.obd_carTest_note, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.button_back:
			finish();
			break;
		}
	}

	void loadOBDIndex() {
		HttpRequest req = new HttpRequest(this, refreshFlag, getResources().getString(R.string.login_loading),"GetOBDIndex");
		HashMap<String, Object> r = new HashMap<String, Object>();
		r.put("DeviceID", deviceId);
		req.setResponseListener(this);
		req.execute(r);
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		// Responses with any other request ID are ignored.
		if (requestId == refreshFlag) {
			try {
				new JSONObject(response);
				if (response.equals("waring_internet_error")) {
					return;
				}
				JSONObject jobj = new JSONObject(response);

				// A response containing "state" is treated as having no data. Readings are zeroed,
				// the needle goes to -122 degrees (the same as speed 0), and the bars reset with
				// maxima of 100, or 5 for fuel.
				if(jobj.has("state")){
					Toast.makeText(this, R.string.no_results, Toast.LENGTH_LONG).show();
					dotImage.animate().rotation(-Float.valueOf("200")*0.61f);

					engineSpeedText.setText("0");
					carSpeedText.setText("0");

					voltageBar.setMaxNum(100);
					voltageBar.animateValue(0f,1500);

					loadBar.setMaxNum(100);
					loadBar.animateValue(0f,1500);

					coolantBar.setMaxNum(100);
					coolantBar.animateValue(0f,1500);

					fuelBar.setMaxNum(5);
					fuelBar.animateValue(0f,1500);

				}else{
					engineSpeed = jobj.getString("fdjzs");
					carSpeed =jobj.getString("cs");
					batteryVoltage = jobj.getString("dpdy");
					engineLoad = jobj.getString("fdjfh");
					coolantTemp = jobj.getString("lqywd");
					instantFuel = jobj.getString("sjyh");
					accOn = jobj.getString("acc").equals("1");
					
					// without a car speed the needle is not moved
					if(!TextUtils.isEmpty(carSpeed)){
						float result = 0F;
						float a = Float.valueOf(carSpeed);

						// The needle turns 0.61 degrees per unit around 200. Speed 100 gives -61
						// and 300 gives 61; 0 and 400 give -122 and 122. Exactly 200 reaches the
						// last branch and gives 0, values above 400 clamp to 122, and negative
						// values clamp to -122.
						if(a >= 0 && a < 200){		//逆时针转
							result = (float) ((200 - a) * 0.61 * -1.0);
						}else if(a > 200 && a <= 400){		//顺时针转
							result = (float) ((a - 200) * 0.61);
						}else if(a < 0F){
							result = -122;
						}else{
							result = a > 400F ? 122 : 0;
						}

						dotImage.animate().rotation(result);
					}

					engineSpeedText.setText(engineSpeed);
					carSpeedText.setText(carSpeed);
					
					
					// Each maximum is the value plus a margin (100, or 10 for fuel), so the arc
					// never fills completely. Any value that is not numeric throws
					// NumberFormatException, which the catch below handles with the JSON errors.
					voltageBar.setMaxNum(100 + Float.valueOf(batteryVoltage));
					voltageBar.animateValue(Float.valueOf(batteryVoltage),1500);
					
					loadBar.setMaxNum(100 + Float.valueOf(engineLoad));
					loadBar.animateValue(Float.valueOf(engineLoad),1500);
					
					coolantBar.setMaxNum(100 + Float.valueOf(coolantTemp));
					coolantBar.animateValue(Float.valueOf(coolantTemp),1500);
					
					fuelBar.setMaxNum(10 + Float.valueOf(instantFuel));
					fuelBar.animateValue(Float.valueOf(instantFuel),1500);
				}
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	final int refreshFlag = 1;
	private Thread refreshThread = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A countdown of 1 makes the first tick reach zero and load at once; the count then
		// restarts at refreshInterval.
		countdown = 1;
		refreshHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// One tick per second until interrupted. An interrupt during sleep ends the
					// loop through InterruptedException, and one arriving between sleeps makes the
					// next sleep throw.
					while(true){
						refreshHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Each onResume creates a new thread, so it has to be stopped here or ticks from several
		// threads would add up.
		if(refreshThread != null)
			refreshThread.interrupt();
	}
	
	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may update views.
	 */
	private Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				countdown --;
				if(countdown <= 0){
					loadOBDIndex();
					countdown = refreshInterval;
				}
				// The "#n" placeholder in the string resource is replaced with the seconds
				// remaining.
				timeoutText.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
