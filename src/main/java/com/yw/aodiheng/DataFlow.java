/*
 * Shows a device's OBD readings: engine speed and road speed on two animated circle gauges, and
 * the other values as text with units. onCreate finds the views, sets the gauge ranges and sends
 * one GetOBDData request. onResponse fills the views from the fields of the reply. When the reply
 * carries a "state" key, it shows a no-results toast and zeroes the readings instead. The fuel and
 * range rows are hidden when their values are zero.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galletro.utils.CircleBar;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFlow extends Activity implements View.OnClickListener,HttpRequest.ResponseListener {

    private int deviceId;
	/**
	 * Request id given to HttpRequest and checked in onResponse to recognise the OBD reply.
	 */
	final int requestType = 1; 

	TextView batteryVoltageView;//蓄电池电压
	TextView engineLoadView;//发动机负荷
	TextView coolantTempView;//冷却液温度
	TextView instantFuelView;//即时油耗
	TextView intakeTempView;//进气温度
	TextView airFlowView;//空气流量
	TextView manifoldPressureView;//进气管绝对压力
	TextView throttlePositionView;//节气门位置
	TextView fuelPressureView;//燃油压力测量 
	TextView vinView; // VIN码
	TextView totalMileageView; // 总里程
	TextView extensionMileageView; // 续航里程
	TextView oilPercentageView; // 油量百分比  
	CircleBar engineRevBar;
	CircleBar speedBar;
	
	/**
	 * Raw field strings from the last data reply, stored before the views are filled.
	 */
	String rpmValue;
	String speedValue;
	String voltageValue;
	String engineLoadValue;
	String coolantTempValue;
	String instantFuelValue;
	String intakeTempValue;
	String airFlowValue;
	String manifoldPressureValue;
	String throttlePositionValue;
	String ryyljlValue;
	String vinValue;
	String totalMileageValue;
	String extensionMileageValue;
	String oilValue;
	
	private LinearLayout oilLayout;
	private LinearLayout rangeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_flow);
		
		findViewById(R.id.button_back).setOnClickListener(this);
		
		// Without a DeviceID extra, the device id stored in preferences is used.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if(deviceId == -1)
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		
		engineRevBar = (CircleBar)findViewById(R.id.circleBar_rev);
		speedBar = (CircleBar)findViewById(R.id.circleBar_speed);
		batteryVoltageView = (TextView)findViewById(R.id.tv_battery_voltage);
		engineLoadView = (TextView)findViewById(R.id.tv_engine_load);
		coolantTempView = (TextView)findViewById(R.id.tv_coolant_temperature);
		instantFuelView = (TextView)findViewById(R.id.tv_instant_fuel);
		intakeTempView = (TextView)findViewById(R.id.tv_intake_temperature);
		airFlowView = (TextView)findViewById(R.id.tv_air_flow);
		manifoldPressureView = (TextView)findViewById(R.id.tv_manifold_absolute_pressure);
		throttlePositionView = (TextView)findViewById(R.id.tv_throttle_position);
		fuelPressureView = (TextView)findViewById(R.id.tv_fuel_pressure_measurement);
		vinView = (TextView)findViewById(R.id.tv_VIN_code);
		totalMileageView = (TextView)findViewById(R.id.tv_total_mileage);
		extensionMileageView = (TextView)findViewById(R.id.tv_extension_mileage);
		oilPercentageView = (TextView)findViewById(R.id.tv_oil_percentage);
		oilLayout = (LinearLayout)findViewById(R.id.ll_you_liang);
		rangeLayout = (LinearLayout)findViewById(R.id.ll_xu_hang);
		// Gauge ranges are 0 to 8000 RPM and 0 to 400 Km/h, each gauge with its own RGB theme
		// colour.
		engineRevBar.setMaxNum(8000);  
		engineRevBar.setThemeColor(61,185,216);  
		engineRevBar.setUnitB("RPM"); 
		
		speedBar.setMaxNum(400);  
		speedBar.setThemeColor(248,112,26);  
		speedBar.setUnitB("Km/h"); 
		
		requestObdData();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_back:
			finish();
			break;
		}
	}
	
	void requestObdData(){
		HttpRequest req = new HttpRequest(this, requestType, getResources().getString(R.string.login_loading), "GetOBDData");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The device id is the only parameter sent.
        params.put("DeviceID", deviceId);
        
        req.setResponseListener(this);
        req.execute(params);
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		if(requestId == requestType) {
			try {
				new JSONObject(response);
				if(response.equals("waring_internet_error")) {
					
				}else {
					JSONObject json = new JSONObject(response);
					// A reply without a state key carries data; a reply with one is handled as the
					// no-data case below.
					if (!json.has("state")) {
						// Each key is read with getString, so one missing key throws JSONException
						// before any view is changed, and the screen keeps what it showed.
						rpmValue = json.getString("fdjzs");
						speedValue = json.getString("cs");
						voltageValue = json.getString("dpdy");
						engineLoadValue = json.getString("fdjfh");
						coolantTempValue = json.getString("lqywd");
						instantFuelValue = json.getString("sjyh");
						intakeTempValue = json.getString("jqwd");
						airFlowValue = json.getString("kqll");
						manifoldPressureValue = json.getString("jqgjdyl");
						throttlePositionValue = json.getString("jqmwz");
						ryyljlValue = json.getString("ryyljl");
						vinValue = json.getString("vin");
						totalMileageValue = json.getString("zlc");
						extensionMileageValue = json.getString("xhlc");
						oilValue = json.getString("yl");
						
						// The rpm and speed fields must be numeric strings, because Float.valueOf
						// throws NumberFormatException otherwise, which the catch below handles.
						engineRevBar.animateValue(Float.valueOf(rpmValue), 1500);
						speedBar.animateValue(Float.valueOf(speedValue), 1500);
						// Units are appended to the strings as received, with no conversion; for
						// example "12.6" shows as 12.6V.
						batteryVoltageView.setText(voltageValue + "V");
						engineLoadView.setText(engineLoadValue + "%");
						coolantTempView.setText(coolantTempValue + "℃");
						instantFuelView.setText(instantFuelValue + "ML");
						intakeTempView.setText(intakeTempValue + "℃");
						airFlowView.setText(airFlowValue + "g/s");
						manifoldPressureView.setText(manifoldPressureValue + "kpa");
						throttlePositionView.setText(throttlePositionValue + "%");
						fuelPressureView.setText(ryyljlValue + "kpa");
						vinView.setText(vinValue);
						totalMileageView.setText(totalMileageValue + "km");
						// A fuel value of "0" hides the fuel row. The field must parse as an
						// integer, so "12.5" would throw here and end the update.
						if (Integer.parseInt(oilValue) == 0) {
							// Nothing in this class makes the row visible again, so once hidden it
							// stays hidden while this screen lives.
							oilLayout.setVisibility(View.GONE);
						}

						extensionMileageView.setText(extensionMileageValue + "km");

						// As with fuel, a range of "0" hides the range row. A range that is not an
						// integer throws after the range text is set, so the fuel percentage below
						// is not updated.
						if (Integer.parseInt(extensionMileageValue) == 0) {
							rangeLayout.setVisibility(View.GONE);
						}

						oilPercentageView.setText(oilValue + "%");
						
					} else {
						Toast.makeText(this,R.string.no_results,Toast.LENGTH_LONG).show();
						
						// With no data, every reading is reset to zero. The VIN, fuel and range
						// checks reuse whatever values the last successful response stored, if any.
						engineRevBar.animateValue(0, 1500);
						speedBar.animateValue(0, 1500);
						batteryVoltageView.setText("0V");
						engineLoadView.setText("0%");
						coolantTempView.setText("0℃");
						instantFuelView.setText("0L/H");
						intakeTempView.setText("0℃");
						airFlowView.setText("0g/s");
						manifoldPressureView.setText("0kpa");
						throttlePositionView.setText("0%");
						fuelPressureView.setText("0kpa");
						vinView.setText(vinValue);
						totalMileageView.setText("0km");
						if (oilValue != null && Integer.parseInt(oilValue) == 0) {
							oilLayout.setVisibility(View.GONE);
						}

						extensionMileageView.setText("0km");

						if (extensionMileageValue != null && Integer.parseInt(extensionMileageValue) == 0) {
							rangeLayout.setVisibility(View.GONE);
						}

						oilPercentageView.setText("0%");
					}
				}
				
			} catch(JSONException | NumberFormatException e) {
				e.printStackTrace();
			} 
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
