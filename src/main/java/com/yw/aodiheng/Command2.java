/*
 * Lists the remote commands offered for the selected device's model number, opens an input or
 * confirmation dialog for the tapped entry, and submits the chosen command with SendCommandByAPP
 * through HttpRequest; offline activation instead sends an SMS from the phone, and long audio
 * opens the Audio screen. onCreate builds the label list and, for some models, fetches
 * GetDeviceSetInfo, whose JSON parseDeviceJson copies into fields that later pre-fill the dialogs.
 * Every server reply comes back through onResponse, told apart by request type: 0 settings, 1
 * tracked send, 10 untracked send, 2 response poll. A tracked send returns a command id that is
 * polled up to three times, five seconds apart, under a progress dialog and a 50-second Timer
 * fallback. resultHandler then shows success or timeout, stops the timer and, on success for some
 * models, fetches the settings again.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.yw.db.DeviceStore;
import com.yw.model.ProfileInfo;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 命令下发
 */
public class Command2 extends Activity implements HttpRequest.ResponseListener {

	// 用户选择的设备Id
	private int deviceId;
	// 用户选择的设备信息
	private ProfileInfo device;
	// 设备类型
	private int deviceType = 0;

	// 中心号码
	private String centerPhone;

	/** 工作模式  */
	private int workPattern;
	/** 亮灯设置  */
	private int ledSetting;
	/** 喇叭设置  */
	private int hornSetting;
    /** 震动报警设置  */
	private int shaveSetting;
    /** SOS短信提醒设置  */
	private int sosSmsSetting;
    /**低电报警设置*/
	private int lowNoteSetting;
    /** 定时开关机设置 */
	String spofSetting;
    /** 智能设定  */
	private String intelligentMode;
    /** VOX设置 */
	private String voxSetting;
    /** 上传时间  */
	private int uploadInterval;
    /** 震动报警 */
	private int alarmVibrationSetting;
    /** 震动报警选择*/
	private int alarmVibrationSelected;
    /** 跌落报警 */
	private int fallOffAlarm;
    /** 跌落报警选择*/
	private int fallOffSelected;
    /** 报警类型 */
	private int alarmType;
    /** 报警类型选择 */
	private int alarmTypeSelected;
    /** 开关机*/
	private String powerSetting;
    /** 工作模式*/
	private int workPatternSelected;
    /** 主控号码*/
	private String masterNumber;
    /** 用户输入主控号码*/
	private String masterNumberInput;
    /** 怠速报警*/
	private String idleAlarm;
    /** 水温设置*/
	private String waterTempSetting;
    /** 低电压报警*/
	private String lowVoltageAlarm;
    /** 限速报警*/
	private String speedAlarm;
	/**
	 * These six strings, like the four OBD fields just above, hold raw text that parseDeviceJson
	 * copies from the keys OBD0057, OBD0059, OBD0030, OBD0027, OBD0022 and OBD0034. They are only
	 * used to pre-fill the matching input boxes in showCommandDialog. Until a settings reply sets
	 * them they stay null, and setText(null) then leaves the box empty.
	 */
	private String continuousDriving;
	private String minBreakTime;
	private String inflectionPoint;
	private String accClosedInterval;
	private String accOpenInterval;
	private String obdDistance;

	// 命令类型
	private String commandType;
	// 命令ID
	private int commandId;
	// 重试次数
	private int retryCount;

	// ListView
	private ListView listView;
	// 菜单ListView显示数据
	private List<String> menuItems;
	// ListView Adapter
	private CommandAdapter menuAdapter;
	// 进度窗
	private ProgressDialog progressDialog;
	// Timer
	Timer commandTimer;

	// 命令名称与图标对应关系
	private Map<String, Integer> iconMap;

	// 时间选择用的日历
	private Calendar calendar = Calendar.getInstance();
	// "HH:mm"格式化
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	// 哨兵跟踪时间
	private String sentinelTimes;
	// SOS号码
	private String sos1, sos2,sos3;

    /**
     * Queried once in onCreate to turn deviceId into the ProfileInfo whose model number drives the
     * whole screen.
     */
    private DeviceStore deviceStore = new DeviceStore();
	
	/**
	 * Runs once per activity instance. It resolves which device to act on, reads its model number,
	 * builds that model's command labels in display order, attaches the list adapter and tap
	 * handler, and for some models starts the asynchronous settings fetch whose reply later
	 * pre-fills dialogs. Everything below compares deviceType against fixed model numbers, so a
	 * new model needs a menu branch here. If it has server-side settings it must also be added to
	 * the fetch list at the end of this method and to the matching list in resultHandler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before setContentView, because Android rejects
		// window features requested after the content is set, so these two lines cannot be
		// swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command2);
		
		// -1 marks a missing DeviceID extra. In that case the id last stored under SelectDeviceID
		// in PrefsManager is used. For example, an intent carrying DeviceID 42 acts on 42, while
		// an intent without the extra falls back to the saved selection.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		// deviceType is read once from the stored profile. Every menu branch, dialog variant and
		// command code below is chosen by comparing it with fixed model numbers, so it has to be
		// set before the menu is built.
		device = deviceStore.getDevice(deviceId);
		deviceType = device.getModel() ;

		// Back closes this screen by finishing the activity.
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Command2.this.finish();
					}
				});
		findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Before opening the command history, this writes 0 under UnReadMsg for
						// the user id stored as SelectUserID. It then starts CommandRecord with
						// the same DeviceID this screen received or resolved.
						PrefsManager.getInstance().putLoginModeValue("UnReadMsg", PrefsManager.getInstance().getInt("SelectUserID"), 0);						
						// 跳转到命令记录页面
						Intent commandRecordIntent = new Intent(Command2.this, CommandRecord.class);
						commandRecordIntent.putExtra("DeviceID", deviceId);
						startActivity(commandRecordIntent);
						// Called right after startActivity so the push-left enter and exit
						// animations apply to this transition in place of the default one.
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
					}
				});

		// An ordered list of localized command labels whose index is the ListView position.
		// showCommandDialog later identifies a command by comparing these strings with resource
		// strings, not by index, so the order here only affects what the user sees.
		menuItems = new LinkedList<String>();
		
		// Only the listed model numbers get commands. Any other model leaves menuItems empty, and
		// the list shows no rows.
		if (deviceType == 104) {
			menuItems.add(getResources().getString(R.string.real_time_tracking));//实时跟踪
			menuItems.add(getResources().getString(R.string.timing_tracking));//定时跟踪
			menuItems.add(getResources().getString(R.string.tracking_once));//跟踪一次
			menuItems.add(getResources().getString(R.string.gps_close));//GPS关
			menuItems.add(getResources().getString(R.string.led));//灯
			menuItems.add(getResources().getString(R.string.shutdown));
		} else if (deviceType == 123 || deviceType == 126 || deviceType == 127) {
			menuItems.add(getResources().getString(R.string.Set_Master_number));
			menuItems.add(getResources().getString(R.string.GPS_work_hours));
			menuItems.add(getResources().getString(R.string.upload_interval));
			menuItems.add(getResources().getString(R.string.GPS_on));
			menuItems.add(getResources().getString(R.string.GPS_off));
			menuItems.add(getResources().getString(R.string.sentinel_tracking));
			menuItems.add(getResources().getString(R.string.sentinel_tracking_close));
			menuItems.add(getResources().getString(R.string.timing_tracking));
			menuItems.add(getResources().getString(R.string.timing_GPS_on));
			menuItems.add(getResources().getString(R.string.timing_GPS_off));
			menuItems.add(getResources().getString(R.string.Restore_factory_settings));
		} else if (deviceType == 71) {
			menuItems.add(getResources().getString(R.string. oilon));// 开油电
			menuItems.add(getResources().getString(R.string. oiloff));// 关油电
			menuItems.add(getResources().getString(R.string. setfence));// 设置围栏
			menuItems.add(getResources().getString(R.string. removefence));// 删除围栏
		} else if (deviceType == 73) {
			menuItems.add(getResources().getString(R.string. oilon));// 开油电
			menuItems.add(getResources().getString(R.string. oiloff));// 关油电
			menuItems.add(getResources().getString(R.string. setfence));// 设置围栏
			menuItems.add(getResources().getString(R.string. removefence));// 删除围栏
			menuItems.add(getResources().getString(R.string. centernumber)); // 中心号码
			menuItems.add(getResources().getString(R.string. sosnumber)); // 设置SOS号码
			menuItems.add(getResources().getString(R.string. penetrate)); // 透传指令
			menuItems.add(getResources().getString(R.string. vibration_sensitivity)); // 震动灵敏度
		} else if (deviceType == 78) {
			menuItems.add(getResources().getString(R.string. Idle_alarm_setting));
			menuItems.add(getResources().getString(R.string. Water_temperature_setting));
			menuItems.add(getResources().getString(R.string. Low_voltage_alarm_setting));
			menuItems.add(getResources().getString(R.string. Speed_alarm_setting));
			menuItems.add(getResources().getString(R.string. Continuous_driving_time));
			menuItems.add(getResources().getString(R.string. Minimum_break_time));
			menuItems.add(getResources().getString(R.string. Inflection_point));
			menuItems.add(getResources().getString(R.string. ACC_closed_interval));
			menuItems.add(getResources().getString(R.string. ACC_open_interval));
		} else if (deviceType == 107) {
			menuItems.add(getResources().getString(R.string. setfence)); // 设置围栏
			menuItems.add(getResources().getString(R.string. removefence)); // 删除围栏
			menuItems.add(getResources().getString(R.string. centernumber)); // 中心号码
			menuItems.add(getResources().getString(R.string. sosnumber)); // SOS
			menuItems.add(getResources().getString(R.string. penetrate)); // 透传指令
			menuItems.add(getResources().getString(R.string. long_audio));//长录音
		} else if (deviceType == 182) {
			menuItems.add(getResources().getString(R.string.work_pattern));//工作模式
			menuItems.add(getResources().getString(R.string. alarmVibration));// 震动报警
			menuItems.add(getResources().getString(R.string. fall_off_alarm));// 跌落报警设置
			menuItems.add(getResources().getString(R.string. alarm_type));// 报警类型
			menuItems.add(getResources().getString(R.string. device_reboot));// 设备重启
			menuItems.add(getResources().getString(R.string. set_master_number));// 设置主控号
			menuItems.add(getResources().getString(R.string. voice_monitoring));// 语音监听
			menuItems.add(getResources().getString(R.string. long_audio));// 超长录音
			menuItems.add(getResources().getString(R.string. offline_activation));// 离线激活
		} else if (deviceType == 183) {
			menuItems.add(getResources().getString(R.string. tracking_now));// 及时跟踪
			menuItems.add(getResources().getString(R.string.work_model_custom));// 自定义工作模式
			menuItems.add(getResources().getString(R.string. note_monitoring_number));// 监听号码
			menuItems.add(getResources().getString(R.string.sos_call_number));// 设置SOS紧急呼叫号码
			menuItems.add(getResources().getString(R.string.makePhone));// 拨打电话
			menuItems.add(getResources().getString(R.string. sos_note_remind));// 设置SOS紧急求助提醒短信
			menuItems.add(getResources().getString(R.string. low_note_remind));// 低电报警设置
			menuItems.add(getResources().getString(R.string. alarmVibration));// 震动报警
			menuItems.add(getResources().getString(R.string. horn_swicth));// 喇叭开关
			menuItems.add(getResources().getString(R.string.led));//闪光灯
			menuItems.add(getResources().getString(R.string.long_audio));//长录音
			menuItems.add(getResources().getString(R.string.longReset));//重启
			menuItems.add(getResources().getString(R.string.shutdown));//关机
			menuItems.add(getResources().getString(R.string.Restore_factory_settings));//恢复出厂设置
		} else if (deviceType == 185) {
			menuItems.add(getResources().getString(R.string. tracking_now));// 及时跟踪
			menuItems.add(getResources().getString(R.string.work_model_custom));// 自定义工作模式
			menuItems.add(getResources().getString(R.string. note_monitoring_number));// 监听号码
			menuItems.add(getResources().getString(R.string.makePhone));// 拨打电话
			menuItems.add(getResources().getString(R.string. low_note_remind));// 低电报警设置
			menuItems.add(getResources().getString(R.string. alarmVibration));// 震动报警
			menuItems.add(getResources().getString(R.string.long_audio));// 长录音
			menuItems.add(getResources().getString(R.string.longReset));//重启
			menuItems.add(getResources().getString(R.string.Restore_factory_settings));//恢复出厂设置
		} else if (deviceType == 108 || deviceType == 115) {
			menuItems.add(getResources().getString(R.string.upload_interval));
			menuItems.add(getResources().getString(R.string.open_shock_alarm));
			menuItems.add(getResources().getString(R.string.close_shock_alarm));
			menuItems.add(getResources().getString(R.string.normal_mode));
			menuItems.add(getResources().getString(R.string.power_saving_mode));
			menuItems.add(getResources().getString(R.string.VOX));
			menuItems.add(getResources().getString(R.string. centernumber)); // 中心号码
			menuItems.add(getResources().getString(R.string. sosnumber)); // SOS
			menuItems.add(getResources().getString(R.string. penetrate));
			menuItems.add(getResources().getString(R.string. long_audio));
			menuItems.add(getResources().getString(R.string.remote_shutdown));
			menuItems.add(getResources().getString(R.string.name_upload));
		} else if (deviceType == 116) {
			menuItems.add(getResources().getString(R.string.VOX));
			menuItems.add(getResources().getString(R.string. long_audio));
		} else if (deviceType == 117) {
			menuItems.add(getResources().getString(R.string.upload_interval));
			menuItems.add(getResources().getString(R.string.open_shock_alarm));
			menuItems.add(getResources().getString(R.string.close_shock_alarm));
			menuItems.add(getResources().getString(R.string.normal_mode));
			menuItems.add(getResources().getString(R.string.power_saving_mode));
			menuItems.add(getResources().getString(R.string.VOX));
			menuItems.add(getResources().getString(R.string. centernumber)); // 中心号码
			menuItems.add(getResources().getString(R.string. sosnumber)); // SOS
			menuItems.add(getResources().getString(R.string. penetrate));
			menuItems.add(getResources().getString(R.string. long_audio));
			menuItems.add(getResources().getString(R.string.remote_shutdown));
			menuItems.add(getResources().getString(R.string.name_upload));
			menuItems.add(getResources().getString(R.string.timer_switch));
		} else if (deviceType == 109) {
			menuItems.add(getResources().getString(R.string. setfence)); // 设置围栏
			menuItems.add(getResources().getString(R.string. removefence)); // 删除围栏
			menuItems.add(getResources().getString(R.string. centernumber)); // 中心号码
			menuItems.add(getResources().getString(R.string. sosnumber)); // SOS
			menuItems.add(getResources().getString(R.string. penetrate));
			menuItems.add(getResources().getString(R.string. VOX));
			menuItems.add(getResources().getString(R.string. long_audio));
		}

		// Built before any row is drawn, because CommandAdapter.getView looks up each row's icon
		// by its label text.
		initIconMap();

		listView = (ListView) this.findViewById(R.id.listView);
		menuAdapter = new CommandAdapter(this);
		listView.setAdapter(menuAdapter);
		// A transparent cache color hint keeps the list from painting a solid color behind rows
		// while scrolling over the layout's own background.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// Only the position is passed on. showCommandDialog reads the label at that
				// position and picks the command from its text.
				showCommandDialog(position);
			}
		});

		// 部分设备类型需要读取设备当前设置
		if (deviceType == 73 || deviceType == 107 || deviceType == 108
				|| deviceType == 182 || deviceType == 183 || deviceType == 185 || deviceType == 115 || deviceType == 116 || deviceType == 117 ) {
			// The reply arrives asynchronously through onResponse with request type 0. Until then
			// the setting fields hold their defaults (0 for ints, null for strings), so a dialog
			// opened early starts on its first option or with an empty box.
			requestDeviceSettings();
		}
	}

	/**
	 * 初始化命令名称与图标的对应关系
	 */
	private void initIconMap() {
		// Keys are the same localized strings placed in menuItems, so the lookup in getView works
		// only when the label text matches exactly. Two resources with identical text would share
		// one key, and the later put would win. Several commands reuse one drawable; for example
		// GPS_off, timing_GPS_off, gps_close and longReset all map to gps_close_icon.
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.real_time_tracking),
				R.drawable.alarmvibration_icon);
		iconMap.put(getResources().getString(R.string.timing_tracking),
				R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.sentinel_tracking),
				R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.sentinel_tracking_close),
				R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.tracking_once),
				R.drawable.offline_activation_icon);
		iconMap.put(getResources().getString(R.string.tracking_now),
				R.drawable.offline_activation_icon);
		iconMap.put(getResources().getString(R.string.gps_close),
				R.drawable.gps_close_icon);
		iconMap.put(getResources().getString(R.string.shutdown),
				R.drawable.shutdown_icon);
		
		
		iconMap.put(getResources().getString(R.string.led),
				R.drawable.alarmdisplacement_icon);
		iconMap.put(getResources().getString(R.string. oiloff),
				R.drawable.oiloff_icon);
		iconMap.put(getResources().getString(R.string.oilon),
				R.drawable.oilon_icon);
		iconMap.put(getResources().getString(R.string. setfence),
				R.drawable.setfence_icon);
		iconMap.put(getResources().getString(R.string. removefence),
				R.drawable.removefence_icon);
		
		
		iconMap.put(getResources().getString(R.string. GPS_work_hours),
				R.drawable.languageandtimezone_icon);
		iconMap.put(getResources().getString(R.string. GPS_on),
				R.drawable.gps_on_icon);
		iconMap.put(getResources().getString(R.string. GPS_off),
				R.drawable.gps_close_icon);
		
		iconMap.put(getResources().getString(R.string.timing_GPS_on),
				R.drawable.gps_on_icon);
		iconMap.put(getResources().getString(R.string.timing_GPS_off),
				R.drawable.gps_close_icon);
	
		
		iconMap.put(getResources().getString(R.string.Set_Master_number),
				R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string. upload_interval),
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.Restore_factory_settings),
				R.drawable.setfence_icon);
		
		
		
		iconMap.put(getResources().getString(R.string. centernumber),
				R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string. sosnumber),
				R.drawable.sos);
		iconMap.put(getResources().getString(R.string. penetrate),
				R.drawable.languageandtimezone_icon);
		iconMap.put(getResources().getString(R.string. long_audio),
				R.drawable.long_audio_icon);
		
		iconMap.put(getResources().getString(R.string. work_pattern),
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string. alarmVibration),
				R.drawable.alarmvibration_icon);
		iconMap.put(getResources().getString(R.string. alarm_type),
				R.drawable.work_model_custom_icon);
		iconMap.put(getResources().getString(R.string. fall_off_alarm),
				R.drawable.fall_off_alarm_icon);
		iconMap.put(getResources().getString(R.string. device_reboot),
				R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string. voice_monitoring),
				R.drawable.monitor_number_icon);
		iconMap.put(getResources().getString(R.string. set_master_number),
				R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string. offline_activation),
				R.drawable.offline_activation_icon);
		
		
		iconMap.put(getResources().getString(R.string. vibration_sensitivity),
				R.drawable.alarmdisplacement_icon);
		
		
		iconMap.put(getResources().getString(R.string. work_model_custom),
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.note_monitoring_number),
				R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string. sos_call_number),
				R.drawable.whitelist_icon);
		iconMap.put(getResources().getString(R.string. makePhone),
				R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string.  sos_note_remind),
				R.drawable.callcenternumber_icon);
		iconMap.put(getResources().getString(R.string.low_note_remind),
				R.drawable.removealert_icon);
		iconMap.put(getResources().getString(R.string.longReset),
				R.drawable.gps_close_icon);
		iconMap.put(getResources().getString(R.string. horn_swicth),
				R.drawable.horn_img);
		
		iconMap.put(getResources().getString(R.string. intelligent_mode),
				R.drawable.intelligent_icon);
		iconMap.put(getResources().getString(R.string.normal_mode),
				R.drawable.normal_icon);
		iconMap.put(getResources().getString(R.string.power_saving_mode),
				R.drawable.power_saving_icon);
		iconMap.put(getResources().getString(R.string.VOX),
				R.drawable.vox_icon);
		iconMap.put(getResources().getString(R.string.open_shock_alarm),
				R.drawable.open_shock_icon);
		iconMap.put(getResources().getString(R.string.close_shock_alarm),
				R.drawable.close_shock_icon);
		iconMap.put(getResources().getString(R.string.remote_shutdown),
				R.drawable.shutdown_icon);
		iconMap.put(getResources().getString(R.string.name_upload),
				R.drawable.offline_activation_icon);
		iconMap.put(getResources().getString(R.string.timer_switch),
				R.drawable.boot_time_icon);


		//Obd
		iconMap.put(getResources().getString(R.string. Idle_alarm_setting),
				R.mipmap.ic_idling_alarm);
		iconMap.put(getResources().getString(R.string. Water_temperature_setting),
				R.mipmap.ic_watertemp);
		iconMap.put(getResources().getString(R.string. Low_voltage_alarm_setting),
				R.mipmap.ic_lowbattery_alarm);
		iconMap.put(getResources().getString(R.string. Speed_alarm_setting),
				R.mipmap.ic_overspeed_alarm);

		// obd_distance_set has both an icon here and a dialog branch that sends OBD0034, and its
		// value is read from the settings reply into obdDistance.
		iconMap.put(getResources().getString(R.string. obd_distance_set),
				R.mipmap.ic_change_password);

		iconMap.put(getResources().getString(R.string. Continuous_driving_time),
				R.mipmap.ic_continuous_driving);
		iconMap.put(getResources().getString(R.string. Minimum_break_time),
				R.mipmap.ic_min_break);
		iconMap.put(getResources().getString(R.string. Inflection_point),
				R.mipmap.ic_angle_upload);

		iconMap.put(getResources().getString(R.string. ACC_closed_interval),
				R.mipmap.ic_acc_close);
		iconMap.put(getResources().getString(R.string. ACC_open_interval),
				R.mipmap.ic_acc_open);


	}

	/**
	 * 读取设备设置信息
	 */
	private void requestDeviceSettings() {
		// Request type 0 marks this as the settings fetch, and onResponse hands its reply to
		// parseDeviceJson. Credentials and login mode are read from PrefsManager on each call, so
		// a fetch after a successful command uses whatever login is stored at that moment.
		HttpRequest r = new HttpRequest(this, 0, true, "GetDeviceSetInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		map.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		map.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		map.put("deviceId", deviceId);
		r.setResponseListener(this);
		r.execute(map);
	}

	/**
	 * 显示命令选项弹出框
	 * 
	 * @param position
	 */
	private void showCommandDialog(final int position) {

		// Branches are tested top to bottom on the label text, and the first match wins. A label
		// whose branch also checks the model and fails that check (for example work_pattern on a
		// model other than 182) falls through to the later branches and, with no other match,
		// shows nothing. position is final so confirm handlers can reopen this same dialog with
		// showCommandDialog(position) after invalid input.
		if (menuItems.get(position).equals(
				getResources().getString(R.string.name_upload))
				&& (deviceType == 108 || deviceType == 115 || deviceType == 116 || deviceType == 117)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 通过透传发送
									sendCommand("TOUCHUAN", "DMSC#", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.remote_shutdown))) {
			// 开关机
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			// The spinner index is the parameter: 0 for shutdown2, 1 for boot. The POW value from
			// the settings reply pre-selects boot only when it is exactly the string 1.
			String[] ss = new String[] {
					getResources().getString(R.string.shutdown2),
					getResources().getString(R.string.boot) };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, ss);
			final Spinner spinner = new Spinner(this);
			spinner.setAdapter(adapter);
			if (powerSetting != null && powerSetting.equals("1"))
				spinner.setSelection(1);
			layout.addView(spinner);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Request type 10 only reports the server's answer to the
									// send. No progress dialog, timer or GetResponse polling
									// follows, unlike type 1.
									sendCommand("POW",
											String.valueOf(spinner
													.getSelectedItemPosition()),
											10);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.oiloff))) {
			// 断油电
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sends DY with an empty parameter after confirmation. The
									// oilon branch below does the same with HFY.
									sendCommand("DY", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.oilon))) {
			// 通油电
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("HFY", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. setfence))
				|| menuItems.get(position).equals(
						getResources().getString(
								R.string.open_shock_alarm))) {
			// 设置围栏 / 开启震动报警
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("SF", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. removefence))
				|| menuItems.get(position).equals(
						getResources().getString(
								R.string.close_shock_alarm))) {
			// 删除围栏 / 关闭震动报警
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// removefence and close_shock_alarm likewise share this branch, and both send CF with
			// an empty parameter.
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("CF", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. work_pattern))
				&& deviceType == 182) {
			// 工作模式
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			String[] ss = new String[] {
					getResources().getString(R.string.quick_positioning_mode),
					getResources().getString(R.string.smart_model),
					getResources().getString(R.string.once_a_day) };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, ss);
			final Spinner spinner = new Spinner(this);
			spinner.setAdapter(adapter);
			// Pre-selects the current work mode from WKMD when it is 0, 1 or 2. Any other value
			// leaves the spinner on its first entry.
			switch (workPattern) {
			case 0:
				spinner.setSelection(0);
				break;
			case 1:
				spinner.setSelection(1);
				break;
			case 2:
				spinner.setSelection(2);
				break;
			default:
				break;
			}

			layout.addView(spinner);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The switch leaves the index unchanged, so the parameter is
									// simply the spinner position as text. Picking once_a_day
									// gives index 2, and WKMD is sent with 2.
									workPatternSelected = spinner
											.getSelectedItemPosition();
									switch (workPatternSelected) {
									case 0:
										workPatternSelected = 0;
										break;
									case 1:
										workPatternSelected = 1;
										break;
									case 2:
										workPatternSelected = 2;
										break;

									default:
										break;
									}
									sendCommand(
											"WKMD",
											String.valueOf(workPatternSelected),
											1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. alarmVibration))) {
			// 震动报警设置
			if (deviceType == 182 || deviceType == 183 || deviceType == 185) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] ss = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, ss);
				final Spinner spinner = new Spinner(this);
				spinner.setAdapter(adapter);
				// Model 182 reads the current state from alarmVibrationSetting (ZD), while 183 and
				// 185 read shaveSetting (SHAVE). Values of 2 or more skip pre-selection, so
				// setSelection is never given an index beyond the two entries.
				if (deviceType == 182) {
					if (alarmVibrationSetting < 2)
						spinner.setSelection(alarmVibrationSetting);
				} else if (deviceType == 183 || deviceType == 185) {
					if (shaveSetting < 2)
						spinner.setSelection(shaveSetting);
				}

				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (deviceType == 182) {
											// Both paths send the spinner index, 0 for close and 1
											// for open, but under different codes: ZD for 182 and
											// SHAVE for 183 and 185. Because of the outer model
											// check, any other model listing alarmVibration would
											// get no dialog.
											alarmVibrationSelected = spinner
													.getSelectedItemPosition();
											sendCommand(
													"ZD",
													String.valueOf(alarmVibrationSelected),
													1);
										} else if (deviceType == 183
												|| deviceType == 185) {
											sendCommand("SHAVE", String.valueOf(spinner
													.getSelectedItemPosition()), 1);
										}
									}
								});
				builder.create();
				builder.show();

			}
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. sos_note_remind))) {
			// 设置SOS短信提醒
			if (deviceType == 183 || deviceType == 185) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] ss = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, ss);
				final Spinner spinner = new Spinner(this);
				spinner.setAdapter(adapter);
				// Same two-option pattern: the index is pre-selected from sosSmsSetting (SOSSMS)
				// when below 2, and the chosen index 0 or 1 is sent as the SOSSMS parameter.
				if (sosSmsSetting < 2)
					spinner.setSelection(sosSmsSetting);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("SOSSMS", String.valueOf(spinner
												.getSelectedItemPosition()), 1);
									}
								});
				builder.create();
				builder.show();

			}

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. horn_swicth))) {
			// 喇叭开关
			if (deviceType == 183 || deviceType == 185) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] ss = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, ss);
				final Spinner spinner = new Spinner(this);
				spinner.setAdapter(adapter);
				// The horn switch is pre-selected from hornSetting, which parseDeviceJson fills
				// from KSPK, and the choice is sent under the same KSPK code. The settings reload
				// after a confirmed send refreshes hornSetting from that key.
				if (hornSetting < 2)
					spinner.setSelection(hornSetting);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("KSPK", String.valueOf(spinner
												.getSelectedItemPosition()), 1);
									}
								});
				builder.create();
				builder.show();

			}
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.low_note_remind))) {
			// 低电报警
			if (deviceType == 183 || deviceType == 185) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] ss = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, ss);
				final Spinner spinner = new Spinner(this);
				spinner.setAdapter(adapter);
				// The low-battery toggle is read from and sent as LOWBAT, with index 0 or 1 as the
				// parameter.
				if (lowNoteSetting < 2)
					spinner.setSelection(lowNoteSetting);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("LOWBAT", String.valueOf(spinner
												.getSelectedItemPosition()), 1);
									}
								});
				builder.create();
				builder.show();

			}
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. fall_off_alarm))) {
			// 跌落报警设置
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			String[] ss = new String[] {
					getResources().getString(R.string.close),
					getResources().getString(R.string.open) };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, ss);
			final Spinner spinner = new Spinner(this);
			spinner.setAdapter(adapter);
			// Fall-off alarm has no model check, unlike the toggles above, and only model 182
			// lists it. The chosen index is kept in fallOffSelected and sent as LA.
			if (fallOffAlarm < 2)
				spinner.setSelection(fallOffAlarm);
			layout.addView(spinner);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									fallOffSelected = spinner.getSelectedItemPosition();
									sendCommand("LA",
											String.valueOf(fallOffSelected), 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. alarm_type))) {
			// 报警类型
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			String[] ss = new String[] {
					getResources().getString(R.string.only_servers),
					getResources().getString(R.string.sms_servers),
					getResources().getString(R.string.phone_servers),
					getResources().getString(R.string.phone_sms) };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, ss);
			final Spinner spinner = new Spinner(this);
			spinner.setAdapter(adapter);
			// The four alarm-type options map to indexes 0 to 3. alarmType from MC pre-selects
			// only when below 4. The chosen index is stored in alarmTypeSelected and sent as MC;
			// for example, phone_servers sends MC with 2.
			if (alarmType < 4) {
				spinner.setSelection(alarmType);
			}
			layout.addView(spinner);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alarmTypeSelected = spinner.getSelectedItemPosition();
									sendCommand("MC",
											String.valueOf(alarmTypeSelected), 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. offline_activation))) {
			// 离线激活
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Offline activation bypasses the server: the number entered here receives an SMS sent
			// from this phone. The last number used is kept in PrefsManager under
			// offline_activation and shown again the next time the dialog opens.
			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string. phoneNumber));
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			input.setText(PrefsManager.getInstance().getString(
					"offline_activation"));
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String tempNumber = input.getText().toString()
											.trim();
									// Blank or whitespace-only input returns without feedback, so
									// no SMS is sent and the stored number is not overwritten.
									if (TextUtils.isEmpty(tempNumber)) {
										return;
									}
									PrefsManager.getInstance().putString(
											"offline_activation", tempNumber);
									// With null sent and delivery intents, sendTextMessage reports
									// no outcome back to this screen. Sending a text this way
									// needs the SEND_SMS permission.
									SmsManager smsManager = SmsManager
											.getDefault();
									smsManager.sendTextMessage(tempNumber,
											null, "LMT,0#", null, null);

								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. set_master_number))
				&& (deviceType == 123 || deviceType == 126
						|| deviceType == 127 || deviceType == 182)) {
			// 设置主控号
			if (deviceType == 182) { 
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input = new EditText(this);
				input.setHint(getResources().getString(R.string.phoneNumber));
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_PHONE);// 电话号码输入
				input.setText(masterNumber);
				layout.addView(input);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										masterNumberInput = input.getText().toString();
										sendCommand("UR", masterNumberInput, 1);
									}
								});
				builder.create();
				builder.show();
			} else {
				// Models 123, 126 and 127 send the typed number as S7101, the same code the
				// center-number dialog uses for models other than 183 and 185, and nothing is
				// pre-filled.
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input = new EditText(this);
				input.setHint(R.string.phoneNumber);
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_PHONE);// 电话号码输入
				layout.addView(input);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("S7101", input.getText()
												.toString(), 1);
									}
								});
				builder.create();
				builder.show();
			}

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. voice_monitoring))
				|| menuItems.get(position).equals(
						getResources().getString(R.string. makePhone))) {
			// 语音监听，拨打电话
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.PhoneNumber));
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_PHONE);// 电话号码输入
			// Pre-filled from the number saved under voice_monitoring. Voice monitoring and making
			// a call share that key, so whichever was used last appears in both.
			input.setText(PrefsManager.getInstance().getString("voice_monitoring"));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position));
			// On 183 and 185, voice monitoring shows only a confirmation, and the input box is
			// never added to the layout. The box still holds the pre-filled stored number, which
			// the confirm handler reads.
			if ((deviceType == 183 || deviceType == 185) && menuItems.get(position).equals(
					getResources().getString(R.string. voice_monitoring))) {
				builder .setMessage(R.string.sure_send_command);
			} else {
				layout.addView(input);
				builder.setView(layout);
			}
			builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The typed text is saved before it is checked, so confirming
									// with an empty box clears the stored number and then sends
									// nothing.
									PrefsManager
											.getInstance()
											.putString(
													"voice_monitoring",
													input.getText()
															.toString());
									// The length check also gates MONITOR: with the box hidden,
									// MONITOR is sent only if a number was stored earlier. Model
									// 182 sends JT with the number. Models 183 and 185 send CALL
									// with the number, or MONITOR with an empty parameter.
									if (input.getText().toString().length() > 0) {
										if (deviceType == 182)
											sendCommand("JT", input.getText()
													.toString(), 1);
										else if (deviceType == 183 || deviceType == 185){
											if (menuItems.get(position)
													.equals(getResources()
															.getString(
																	R.string.makePhone))) {
												//拨打电话
												sendCommand("CALL", input.getText()
														.toString(), 1);
											} else if (menuItems
													.get(position)
													.equals(getResources()
															.getString(
																	R.string.voice_monitoring))) {
												//语音监听
												sendCommand("MONITOR", "", 1);
											}
										}
									}
								}
							});

			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.device_reboot))
				|| menuItems.get(position).equals(
						getResources().getString(R.string. longReset))) {
			// 设备重启
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sure_send_command)
					.setTitle(menuItems.get(position))
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// device_reboot and longReset both send RESET with request
									// type 10, so only the send result is reported and the
									// device's response is not polled.
									sendCommand("RESET", "", 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. centernumber))
				|| menuItems.get(position).equals(
						getResources().getString(
								R.string. note_monitoring_number))) {
			// 修改中心号码
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string. centernumber));
			input.setFocusable(true);
			// Pre-filled with centerPhone from the settings reply. note_monitoring_number shares
			// this dialog, so on 183 and 185 it edits the same value.
			input.setText(centerPhone);
			input.setInputType(InputType.TYPE_CLASS_PHONE);// 电话号码输入
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// An empty entry reopens the dialog instead of sending.
									// Otherwise 183 and 185 send CENTER, and every other model
									// sends S7101 with the number.
									if (input.getText().toString().length() == 0)
										showCommandDialog(position);
									else {
										if (deviceType == 183 || deviceType == 185)
											sendCommand("CENTER", input.getText()
													.toString(), 1);
										else
											sendCommand("S7101", input.getText()
													.toString(), 1);
									}
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. sosnumber))
				|| menuItems.get(position).equals(
						getResources().getString(R.string. sos_call_number))) {
			// 设置SOS号码
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string. PhoneNumber) + "1");
			input.setFocusable(true);
			input.setText(sos1);
			input.setInputType(InputType.TYPE_CLASS_PHONE);// 电话号码输入
			layout.addView(input);
			final EditText input2 = new EditText(this);
			input2.setHint(getResources().getString(R.string. PhoneNumber) + "2");
			input2.setFocusable(true);
			input2.setText(sos2);
			input2.setInputType(InputType.TYPE_CLASS_PHONE);// 电话号码输入
			layout.addView(input2);
			final EditText input3 = new EditText(this);
			input3.setHint(getResources().getString(R.string. PhoneNumber) + "3");
			input3.setFocusable(true);
			input3.setText(sos3);
			input3.setInputType(InputType.TYPE_CLASS_PHONE);// 电话号码输入
			// The third box is created for every model but added only for 183 and 185, matching
			// the three-number payload those models send.
			if (deviceType == 183 || deviceType == 185)
				layout.addView(input3);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String sosStr = input.getText().toString();
									String sosStr2 = input2.getText().toString();
									// 183 and 185 join all three boxes with commas without
									// checking for empty values, so 111, an empty box and 333
									// become 111,,333. Other models require the first number and
									// join two with a hyphen, for example 111-222, sent as S7102.
									if (deviceType == 183|| deviceType == 185) {
										String sosStr3 = input3.getText().toString();
										sendCommand("SOS", sosStr + "," + sosStr2 + "," + sosStr3, 1);
									} else {
										if (sosStr.length() == 0)
											showCommandDialog(position);
										else
											sendCommand("S7102", sosStr + "-" + sosStr2, 1);
									}
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. vibration_sensitivity))) {
			// 震动灵敏度, 需要密码
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string. password));
			input.setFocusable(true);
			layout.addView(input);

			final EditText input2 = new EditText(this);
			input2.setHint(getResources().getString(
					R.string.vibration_sensitivity_des));
			input2.setFocusable(true);
			input2.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input2);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String password = input.getText().toString();
									String time = input2.getText().toString();
									// A password and a time from 1 to 15 are both required, and
									// anything else reopens the dialog. A valid entry is wrapped
									// as pass-through text: password abc with time 5 is sent as
									// TOUCHUAN with VIBTIMEabc,5.
									if (password.length() == 0
													|| time.length() == 0
													|| (Integer.parseInt(time) > 15 || Integer
															.parseInt(time) < 1)) {
										showCommandDialog(position);
									} else
										sendCommand("TOUCHUAN", "VIBTIME"
												+ password + "," + time, 1);

								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. penetrate))) {
			// 透传指令
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string. penetrate));
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String code = input.getText().toString();
									// Pass-through sends the typed text unchanged as the TOUCHUAN
									// parameter. Only an empty entry is rejected, by reopening the
									// dialog.
									if (code.length() == 0) {
										showCommandDialog(position);
									} else
										sendCommand("TOUCHUAN", code, 1);

								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. real_time_tracking))) {
			// 实时跟踪
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Real-time tracking, listed only for model 104, sends S71S
									// with no parameter after confirmation.
									sendCommand("S71S", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.GPS_work_hours))) {
			// GPS工作时长
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText input = new EditText(this);
			input.setHint(R.string.time_5_4320_minute);
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String code = input.getText().toString();
									if (code.length() == 0) {
										showCommandDialog(position);
									} else {
										// The parsed value must lie from 5 to 4320. For example,
										// 4320 is sent as 330S711 with 4320, while 4 or 4321 only
										// shows exceed_limit, and the dialog is not reopened.
										int hours = Integer.valueOf(code);
										if (hours >= 5 && hours <= 4320)
											sendCommand("330S711", input.getText()
													.toString(), 1);
										else
											Toast.makeText(
															Command2.this,
															R.string.exceed_limit,
															3000).show();
									}

								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. upload_interval))
				|| menuItems.get(position).equals(
						getResources().getString(
								R.string. work_model_custom))) {// 上传间隔设置
			// upload_interval and work_model_custom share three variants chosen by model. Models
			// 108, 115, 116 and 117 send D1 with the typed text and no range check, pre-filled
			// from uploadInterval, which comes from uploadTime in the settings reply.
			if (deviceType == 108 || deviceType == 115 || deviceType == 116 || deviceType == 117) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input = new EditText(this);
				input.setHint(R.string.unit_second_5_3600);
				input.setFocusable(true);
				input.setText(String.valueOf(uploadInterval));
				input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
				layout.addView(input);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String code = input.getText().toString();
										if (code.length() == 0) {
											showCommandDialog(position);
										} else
											sendCommand("D1",
													input.getText().toString(), 1);
									}
								});
				builder.create();
				builder.show();
			} else if (deviceType == 183 || deviceType == 185) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input = new EditText(this);
				input.setHint(getResources().getString(R.string. Time10_3600seconds));
				input.setFocusable(true);
				input.setText(String.valueOf(uploadInterval));
				input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
				layout.addView(input);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String code = input.getText().toString();
										if (code.length() == 0) {
											showCommandDialog(position);
										} else {
											int uploadInt = Integer.valueOf(code);
											if (uploadInt >= 10 && uploadInt <= 3600)
												sendCommand("UPLOAD", input.getText()
														.toString(), 1);
											else
												Toast.makeText(
																Command2.this,
																R.string.exceed_limit,
																3000).show();
										}
									}
								});
				builder.create();
				builder.show();
			} else {
				// Every other model that lists upload_interval (123, 126 and 127) gets an
				// hour-based interval sent as 330S714. The hint and the allowed range depend on
				// whether the model is 127.
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input = new EditText(this);
				if(deviceType == 127)
					input.setHint(R.string.time_1_240_hour);
				else
					input.setHint(R.string.time_2_48_hour);
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
				layout.addView(input);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String code = input.getText().toString();
										if (code.length() == 0) {
											showCommandDialog(position);
										} else {
											// The range depends on the model: 127 accepts 1 to
											// 240, and the others 2 to 48. For example, 100 is
											// sent on 127 but rejected on 123, and 1 is rejected
											// on 123. A rejected value shows exceed_limit and
											// returns without reopening the dialog.
											int interval = Integer.valueOf(code);
											if(deviceType == 127){
												if(interval < 1 || interval > 240){
													Toast.makeText(
															Command2.this,
															R.string.exceed_limit,
															3000).show();
													return;
												}
											}else{
												if(interval < 2 || interval > 48){
													Toast.makeText(
															Command2.this,
															R.string.exceed_limit,
															3000).show();
													return;
												}
											}
											sendCommand("330S714", input.getText()
													.toString(), 1);
										}
									}
								});
				builder.create();
				builder.show();
			}
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.Restore_factory_settings))) {
			// 恢复出厂设置, 需输入登录密码确认
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText input = new EditText(this);
			input.setHint(R.string.Login_Password);
			input.setFocusable(true);
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The typed text must equal the login password stored in
									// PrefsManager, otherwise the dialog reopens. Only model 183
									// sends FACTORY; every other model listing this entry,
									// including 185, sends S7113.
									String pwd = input.getText().toString();
									if (pwd.length() != 0 && pwd.equals(
											PrefsManager.getInstance().getString("LoginPwd"))) {
										if (deviceType == 183)
											sendCommand("FACTORY", "", 1);
										else
											sendCommand("S7113", "", 1);
									} else
										showCommandDialog(position);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.GPS_on))) {
			// GPS开
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// GPS on sends 330S712 with an empty parameter, and the GPS
									// off branch below sends 330S713.
									sendCommand("330S712", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.GPS_off))) {
			// GPS关
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("330S713", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. timing_tracking))) {
			// 定时GPS跟踪
			if (deviceType == 104) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setMessage(R.string.sure_send_command)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("S71D", "", 1);
									}
								});
				builder.create();
				builder.show();
			} else {
				// Opens a 24-hour TimePickerDialog seeded from the tapped box's current HH:mm text
				// and writes the picked time back into that same box.
				OnClickListener mTimeClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final EditText editText = (EditText) v;

						try {
							// calendar and timeFormat are activity fields shared by every picker,
							// so the parse runs on each open to reseed them from the tapped box.
							// Unparseable text, including an empty box, throws ParseException, and
							// the picker then starts at 00:00.
							calendar.setTime(timeFormat.parse(editText
									.getText().toString()));
						} catch (ParseException e) {
							e.printStackTrace();
							Date dat = new Date();
							dat.setHours(0);
							dat.setMinutes(0);
							dat.setSeconds(0);
							calendar.setTime(dat);
						}

						TimePickerDialog timePickerDialog = new TimePickerDialog(
								Command2.this,
								new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute) {
										calendar.set(Calendar.HOUR_OF_DAY,
												hourOfDay);
										calendar.set(Calendar.MINUTE, minute);
										editText.setText(timeFormat
												.format(calendar.getTime()));
									}
								}, calendar.get(Calendar.HOUR_OF_DAY), calendar
										.get(Calendar.MINUTE), true);
						timePickerDialog.show();
					}
				};
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input = new EditText(this);
				input.setHint(R.string.time_2_24_hour);
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
				layout.addView(input);

				final EditText input2 = new EditText(this);
				input2.setHint(R.string.timing_tracking);
				// Cursor and focus are disabled so a tap reaches the click listener and opens the
				// picker instead of the soft keyboard. The picker is the only way to fill this
				// box.
				input2.setCursorVisible(false);// 不显示光标
				input2.setFocusable(false); // 无焦点
				input2.setFocusableInTouchMode(false);// 触摸时也得不到焦点
				layout.addView(input2);
				input2.setOnClickListener(mTimeClickListener);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The payload is the hours, a hyphen, then the picked
										// time: 12 and 08:30 give 330S715 with 12-08:30. Neither
										// part is checked here, so either may be empty.
										sendCommand("330S715", input.getText()
												.toString()
												+ "-"
												+ input2.getText().toString()
												, 1);
									}
								});
				builder.create();
				builder.show();
			}

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. sentinel_tracking))) {
			// 哨兵跟踪
			if (deviceType == 63 || deviceType == 123 || deviceType == 124 || deviceType == 125
					|| deviceType == 126 || deviceType == 127 || deviceType == 114) {
				String[] timeArray = null;
				// sentinelTimes is set only by this dialog's confirm button, never from the
				// settings reply, so the boxes show the last window sent during this activity.
				// 08:00,20:00 splits into two parts, filling both boxes. A value of one character
				// or less leaves both blank.
				if (sentinelTimes != null && sentinelTimes.length() > 1)
					timeArray = sentinelTimes.split(",");

				OnClickListener mTimeClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final EditText editText = (EditText) v;

						try {
							calendar.setTime(timeFormat.parse(editText.getText()
									.toString()));
						} catch (ParseException e) {
							e.printStackTrace();
							Date dat = new Date();
							dat.setHours(0);
							dat.setMinutes(0);
							dat.setSeconds(0);
							calendar.setTime(dat);
						}

						TimePickerDialog timePickerDialog = new TimePickerDialog(
								Command2.this,
								new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute) {
										calendar.set(Calendar.HOUR_OF_DAY,
												hourOfDay);
										calendar.set(Calendar.MINUTE, minute);
										editText.setText(timeFormat
												.format(calendar.getTime()));
									}
								}, calendar.get(Calendar.HOUR_OF_DAY), calendar
										.get(Calendar.MINUTE), true);
						timePickerDialog.show();
					}
				};

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText editText0 = new EditText(this);
				editText0.setCursorVisible(false);// 不显示光标
				editText0.setFocusable(false); // 无焦点
				editText0.setFocusableInTouchMode(false);// 触摸时也得不到焦点
				// Each box is filled only when the split produced that part, so a stored value
				// without a comma, such as 08:00, fills only the first box.
				if (timeArray != null && timeArray.length >= 1)
					editText0.setText(timeArray[0]);
				layout.addView(editText0);

				final EditText eet = new EditText(this);
				eet.setCursorVisible(false);// 不显示光标
				eet.setFocusable(false); // 无焦点
				eet.setFocusableInTouchMode(false);// 触摸时也得不到焦点
				if (timeArray != null && timeArray.length >= 2)
					eet.setText(timeArray[1]);
				layout.addView(eet);

				// Both boxes share one listener; the cast of v to EditText tells it which box to
				// seed from and write back to.
				editText0.setOnClickListener(mTimeClickListener);
				eet.setOnClickListener(mTimeClickListener);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Stored before sending, so reopening the dialog shows the
										// same window even if the send fails. The payload is
										// start,end, for example 08:00,20:00 sent as 330S7133.
										sentinelTimes = editText0.getText().toString() + "," + eet.getText().toString();
										sendCommand("330S7133", sentinelTimes, 1);
									}
								});
				builder.create();
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setMessage(R.string.sure_send_command)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("S71D", "", 1);
									}
								});
				builder.create();
				builder.show();
			}

		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string.sentinel_tracking_close))) {
			// 关闭哨兵跟踪
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Closing sentinel tracking, timed GPS on and timed GPS off
									// are fixed codes with empty parameters: S71330DDG, S71330K
									// and S71330G respectively.
									sendCommand("S71330DDG", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. timing_GPS_on))) {
			// 定时GPS开
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("S71330K", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.timing_GPS_off))) {
			// 定时GPS关
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("S71330G", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. tracking_once))
				|| menuItems.get(position).equals(
						getResources().getString(R.string. tracking_now))
				){
			//一次跟踪
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// tracking_once and tracking_now share this confirmation. 183
									// and 185 send CR, and other models send S71DM.
									if (deviceType == 183 || deviceType == 185)
										sendCommand("CR", "", 1);
									else
										sendCommand("S71DM", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.gps_close))){
			//GPS关
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sends S71G for the gps_close entry, which only model 104
									// lists.
									sendCommand("S71G", "", 1);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.shutdown))) {
			// 关机指令
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Shutdown uses request type 10, like reboot. It sends
									// POWEROFF for 183 and 185 and S71GJ otherwise; among the
									// menus built in onCreate, 104 and 183 list it.
									if (deviceType == 183 || deviceType == 185)
										sendCommand("POWEROFF", "", 10);
									else
										sendCommand("S71GJ", "", 10);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.led))) {
			// LED指令
			if (deviceType == 183 || deviceType == 185) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] ss = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, ss);
				final Spinner spinner = new Spinner(this);
				spinner.setAdapter(adapter);
				if (ledSetting < 2)
					spinner.setSelection(ledSetting);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("KLED", String.valueOf(spinner
												.getSelectedItemPosition()),
												1);
									}
								});
				builder.create();
				builder.show();

			} else {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] ss = new String[] {
						getResources().getString(R.string.led_close),
						getResources().getString(R.string.led_open),
						getResources().getString(R.string.led_flicker) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, ss);
				final Spinner spinner = new Spinner(this);
				spinner.setAdapter(adapter);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(menuItems.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("S71LED", String.valueOf(spinner
												.getSelectedItemPosition()),
												1);
									}
								});
				builder.create();
				builder.show();

			}
		} else if (menuItems
				.get(position)
				.equals(getResources().getString(
						R.string. intelligent_mode))) {
			// 智能定制模式
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText input = new EditText(this);
			input.setHint(R.string.intelligent_mode_hint);
			input.setFocusable(true);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			// Pre-filled from the TIM value of the settings reply.
			input.setText(intelligentMode);
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String code = input.getText().toString();
									if (TextUtils.isEmpty(code)) {
										showCommandDialog(position);
									} else {
										// Accepts 3 to 720 and sends TIM with the typed text.
										// Empty or out-of-range input reopens the dialog, so 2 or
										// 721 reopen it while 60 is sent.
										int intInterval = Integer.valueOf(code);
										if (intInterval >= 3 && intInterval <= 720)
											sendCommand("TIM", code, 1);
										else
											showCommandDialog(position);
									}
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.normal_mode))) {
			// 常规模式
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Normal mode sends NOR. The power-saving branch below sends
									// SAV after showing power_saving_ps as its confirmation
									// message.
									sendCommand("NOR", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources()
						.getString(R.string. power_saving_mode))) {
			// 省电模式
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setMessage(R.string.power_saving_ps)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("SAV", "", 1);
								}
							});
			builder.create();
			builder.show();

		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.VOX))) {
			// VOX设置
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Padding and a white explanatory TextView sit above the spinner. VOX is pre-selected
			// as open only when the stored value is exactly 1, and the chosen index 0 or 1 is sent
			// as VOX.
			layout.setPadding(50, 20, 50, 0);
			TextView textView = new TextView(this);
			textView.setText(R.string.vox_alert);
			textView.setTextColor(Color.WHITE);
			layout.addView(textView);
			String[] ss = new String[] {
					getResources().getString(R.string.close),
					getResources().getString(R.string.open) };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, ss);
			final Spinner spinner = new Spinner(this);
			spinner.setAdapter(adapter);
			if (!(TextUtils.isEmpty(voxSetting))) {
				spinner.setSelection(voxSetting.equals("1") ? 1 : 0);
			}
			layout.addView(spinner);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("VOX", String.valueOf(spinner
											.getSelectedItemPosition()), 1);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string.timer_switch))) {
			// 定时开关机
			String[] ss = null;
			// SPOF is stored as start-end, and String.split drops trailing empty parts.
			// 07:00-22:00 gives two parts and fills both boxes, and -22:00 gives an empty start
			// and 22:00. 07:00- gives one part, so neither box is filled.
			if (spofSetting != null && spofSetting.length() >= 2)
				ss = spofSetting.split("-");

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			// One LayoutParams object is shared by both time boxes: full width, wrap-content
			// height, weight 1.
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1.0f);

			OnClickListener mTimeClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Seeds the picker from the tapped box the same way the other time dialogs do,
					// falling back to 00:00 when the box is empty or unparseable.
					final EditText editText = (EditText) v;

					try {
						calendar.setTime(timeFormat.parse(editText.getText()
								.toString()));
					} catch (ParseException e) {
						e.printStackTrace();
						Date dat = new Date();
						dat.setHours(0);
						dat.setMinutes(0);
						dat.setSeconds(0);
						calendar.setTime(dat);
					}

					TimePickerDialog timePickerDialog = new TimePickerDialog(
							Command2.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									calendar.set(Calendar.HOUR_OF_DAY,
											hourOfDay);
									calendar.set(Calendar.MINUTE, minute);
									editText.setText(timeFormat
											.format(calendar.getTime()));
								}
							}, calendar.get(Calendar.HOUR_OF_DAY), calendar
									.get(Calendar.MINUTE), true);
					// 取消按钮改为清空时间
					timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.clear),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The picker's cancel button is replaced by "clear", which
									// empties the field so an unset time can be sent as an empty
									// side of "start-end".
									if (which == DialogInterface.BUTTON_NEGATIVE)
										editText.setText("");
								}
							});
					timePickerDialog.show();
				}
			};

			TextView textView = new TextView(this);
			textView.setTextColor(Color.WHITE);
			textView.setText(R.string.boot_time);
			layout.addView(textView);
			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.boot_time));
			input.setCursorVisible(false);// 不显示光标
			input.setFocusable(false); // 无焦点
			input.setFocusableInTouchMode(false);// 触摸时也得不到焦点
			layout.addView(input, params);

			TextView textView2 = new TextView(this);
			textView2.setTextColor(Color.WHITE);
			textView2.setText(R.string.shutdown_time);
			layout.addView(textView2);
			final EditText input2 = new EditText(this);
			input2.setHint(getResources().getString(R.string.shutdown_time));
			input2.setCursorVisible(false);// 不显示光标
			input2.setFocusable(false); // 无焦点
			input2.setFocusableInTouchMode(false);// 触摸时也得不到焦点
			layout.addView(input2, params);

			// Boxes are filled only when the split produced exactly two parts, so both times
			// always come from the same stored value.
			if (ss != null && ss.length == 2) {
				input.setText(ss[0]);
				input2.setText(ss[1]);
			}
			input.setOnClickListener(mTimeClickListener);
			input2.setOnClickListener(mTimeClickListener);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sends start-end even when one or both boxes were cleared; an
									// empty boot time with 22:00 gives SPOF with -22:00.
									sendCommand("SPOF", input.getText()
											.toString()
											+ "-" + input2.getText().toString(), 1);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(R.string. long_audio))) {
			// 长录音，跳转到长录音设置
			Intent intent = new Intent();
			// Long audio has no dialog. It opens the Audio screen for this DeviceID and sends
			// nothing from here.
			intent.setClass(this, Audio.class);
			intent.putExtra("DeviceID", deviceId);
			startActivity(intent);
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. Idle_alarm_setting))) {
			//怠速报警
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_1);
			input.setFocusable(true);
			input.setText(idleAlarm);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
										// Each OBD entry sends the typed text unchecked, including
										// an empty string, with request type 10, so only the send
										// result is reported. The box is pre-filled from the
										// matching OBD value of the settings reply.
										sendCommand("OBD0033", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. Water_temperature_setting))) {
			//水温设置
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_2);
			input.setFocusable(true);
			input.setText(waterTempSetting);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// A null listener on the cancel button is enough, because AlertDialog dismisses itself
			// when any of its buttons is pressed.
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
						null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0031", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(getResources().getString(R.string.Low_voltage_alarm_setting))) {
			//低压报警
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_3);
			input.setFocusable(true);
			input.setText(lowVoltageAlarm);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0032", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. Speed_alarm_setting))) {
			//限速报警
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_1);
			input.setFocusable(true);
			input.setText(speedAlarm);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0055", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. Continuous_driving_time))) {
			//连续行驶时间
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_4);
			input.setFocusable(true);
			input.setText(continuousDriving);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0057", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. obd_distance_set))) {
			//距离设置
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_distance_setP_pls);
			input.setFocusable(true);
			input.setText(obdDistance);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0034", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. Minimum_break_time))) {
			//最小休息时间
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_4);
			input.setFocusable(true);
			input.setText(minBreakTime);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0059", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. Inflection_point))) {
			//拐点上传角度
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_5);
			input.setFocusable(true);
			input.setText(inflectionPoint);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0030", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. ACC_closed_interval))) {
			//ACC关闭上传间隔
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_6);
			input.setFocusable(true);
			input.setText(accClosedInterval);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0027", code, 10);
								}
							});
			builder.create();
			builder.show();
		} else if (menuItems.get(position).equals(
				getResources().getString(
						R.string. ACC_open_interval))) {
			//ACC打开上传间隔
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.obd_pls_input_6);
			input.setFocusable(true);
			input.setText(accOpenInterval);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);// 把输入类型设为只输入数字
			layout.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(menuItems.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							null)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									String code = input.getText().toString();
									sendCommand("OBD0022", code, 10);
								}
							});
			builder.create();
			builder.show();
		}
	}

	/**
	 * 命令下发
	 * requestType 为 1 时下发成功后轮询设备响应, 为 10 时只提示下发结果
	 */
	private void sendCommand(String commandType, String commandParam, int requestType) {
		// Records commandType in the field, then posts SendCommandByAPP with the stored
		// credentials, deviceId, code and parameter. requestType 1 or 10 is passed to HttpRequest,
		// and onResponse uses it to decide whether the returned id is polled or only reported.
		this.commandType = commandType;
		HttpRequest r = new HttpRequest(this,requestType, true,"SendCommandByAPP");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		map.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		map.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		map.put("deviceId", deviceId);
		map.put("commandType", commandType);
		map.put("commandParam", commandParam);
		r.setResponseListener(this);
		r.execute(map);
	}

	/**
	 * 解析设备设置信息
	 * 
	 * @param jsonData
	 */
	private void parseDeviceJson(String jsonData) {
		try {
			// Only state 0 is applied. sos1, sos2 and centerPhone are read with getString, which
			// throws JSONException when the key is absent; the outer catch then skips every later
			// field, and earlier values stay in place.
			JSONObject jsonObj = new JSONObject(jsonData);
			int state = jsonObj.getInt("state");
			if (state == 0) {
				// 成功
				sos1 = jsonObj.getString("sos1");
				sos2 = jsonObj.getString("sos2");
				centerPhone = jsonObj.getString("centerPhone");

				// WKMD has its own try, so a value that cannot be read as an int is ignored
				// without stopping the remaining fields.
				try {
					if(jsonObj.has("WKMD"))
						workPattern = jsonObj.getInt("WKMD");
				}catch(JSONException e) {
				}
				if(jsonObj.has("UR"))
					masterNumber = jsonObj.getString("UR");
				// For the int fields, the empty-string check skips keys sent with an empty value,
				// which getInt could not convert. A numeric string such as 1 is converted by
				// getInt to 1. A non-empty value that is not a number still throws and ends
				// parsing at that key.
				if(jsonObj.has("ZD") && !TextUtils.isEmpty(jsonObj.getString("ZD")))
					alarmVibrationSetting = jsonObj.getInt("ZD");
				if(jsonObj.has("LA") && !TextUtils.isEmpty(jsonObj.getString("LA")))
					fallOffAlarm = jsonObj.getInt("LA");
				if(jsonObj.has("MC") && !TextUtils.isEmpty(jsonObj.getString("MC")))
					alarmType = jsonObj.getInt("MC");
				if(jsonObj.has("uploadTime") && !TextUtils.isEmpty(jsonObj.getString("uploadTime")))
					uploadInterval = jsonObj.getInt("uploadTime");
				
				
				// sos3, the string settings and the OBD values are copied as strings whenever the
				// key exists, so an empty value replaces any earlier one.
				if(jsonObj.has("sos3"))
					sos3 = jsonObj.getString("sos3");
				if(jsonObj.has("SOSSMS") && !TextUtils.isEmpty(jsonObj.getString("SOSSMS")))
					sosSmsSetting = jsonObj.getInt("SOSSMS");
				if(jsonObj.has("LOWBAT") && !TextUtils.isEmpty(jsonObj.getString("LOWBAT")))
					lowNoteSetting = jsonObj.getInt("LOWBAT");
				if(jsonObj.has("SHAVE") && !TextUtils.isEmpty(jsonObj.getString("SHAVE")))
					shaveSetting = jsonObj.getInt("SHAVE");
				if(jsonObj.has("KSPK") && !TextUtils.isEmpty(jsonObj.getString("KSPK")))
					hornSetting = jsonObj.getInt("KSPK");
				if(jsonObj.has("KLED") && !TextUtils.isEmpty(jsonObj.getString("KLED")))
					ledSetting = jsonObj.getInt("KLED");
				if(jsonObj.has("TIM"))
					intelligentMode = jsonObj.getString("TIM");
				if(jsonObj.has("VOX"))
					voxSetting = jsonObj.getString("VOX");
				if(jsonObj.has("POW"))
					powerSetting = jsonObj.getString("POW");
				if(jsonObj.has("SPOF"))
					spofSetting = jsonObj.getString("SPOF");

				// OBD values are kept as raw strings and only pre-fill the OBD input dialogs.
				if(jsonObj.has("OBD0033"))
					idleAlarm = jsonObj.getString("OBD0033");
				if(jsonObj.has("OBD0031"))
					waterTempSetting = jsonObj.getString("OBD0031");
				if(jsonObj.has("OBD0032"))
					lowVoltageAlarm = jsonObj.getString("OBD0032");
				if(jsonObj.has("OBD0055"))
					speedAlarm = jsonObj.getString("OBD0055");
				if(jsonObj.has("OBD0057"))
					continuousDriving = jsonObj.getString("OBD0057");
				if(jsonObj.has("OBD0034"))
					obdDistance = jsonObj.getString("OBD0034");
				if(jsonObj.has("OBD0059"))
					minBreakTime = jsonObj.getString("OBD0059");
				if(jsonObj.has("OBD0030"))
					inflectionPoint = jsonObj.getString("OBD0030");
				if(jsonObj.has("OBD0027"))
					accClosedInterval = jsonObj.getString("OBD0027");
				if(jsonObj.has("OBD0022"))
					accOpenInterval = jsonObj.getString("OBD0022");

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 显示进度窗
	private Handler showProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// These handlers are created while the activity is constructed on the main thread,
				// so their messages run on the UI thread. This one builds a new non-cancelable
				// spinner dialog each time and stores it in progressDialog.
				progressDialog = new ProgressDialog(Command2.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	// 关闭进度窗
	private Handler dismissProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// The null check plus reset let this run more than once, from resultHandler or
				// from the timer, while dismissing at most once. The timer task treats
				// progressDialog being null as a sign that the result was already handled.
				if (progressDialog != null) {
					// 去除等待进度条
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	// 轮问一次服务器, 获取设备响应
	private Handler pollResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Request type 2 routes the reply to the polling branch of onResponse. commandID
				// is the id parsed from the send reply, so this must run only after onResponse has
				// set commandId.
				HttpRequest r = new HttpRequest(Command2.this,
						2, false, "GetResponse");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("loginName",
						PrefsManager.getInstance().getString("LoginName"));
				map.put("password",
						PrefsManager.getInstance().getString("LoginPwd"));
				map.put("loginType",
						PrefsManager.getInstance().getInt("LoginMode"));
				map.put("commandID", commandId);
				r.setResponseListener(Command2.this);
				r.execute(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	// 根据设备响应结果,处理提示窗
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// what 1 means the device responded, and any other value is treated as timeout or
				// failure. Both paths cancel the 50-second timer and dismiss the progress dialog,
				// but only success fetches the settings again, for the models whose dialogs show
				// server values.
				if (msg.what == 1) {
					Toast.makeText(Command2.this,
							R.string.commandsendsuccess, 3000).show();
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					// Dismissal goes through its own handler message rather than a direct call, so
					// it runs on the UI thread after this message finishes.
					dismissProgressHandler.sendEmptyMessage(0);
					// 部分设备类型需要重新读取设备当前设置
					if (deviceType == 73 || deviceType == 107
							|| deviceType == 108 || deviceType == 182
							|| deviceType == 183 || deviceType == 185
							|| deviceType == 115 || deviceType == 116 || deviceType == 117 )
						requestDeviceSettings();
				} else {
					Toast.makeText(Command2.this, R.string.commandsendtimeout,
							3000).show();
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 服务返回监听器
	 * @param requestName
	 *            请求方法名
	 * @param requestType
	 *            请求类型:
	 *            0 "GetDeviceSetInfo"
	 *            1 "SendCommandByAPP", 成功后轮询设备响应
	 *            2 "GetResponse"
	 *            10 "SendCommandByAPP", 只提示下发结果
	 * @param responseData
	 *            响应数据
	 */
	@Override
	public void onResponse(String requestName, int requestType,
			String responseData) {
		// The single callback for every request in this activity, told apart by requestType alone;
		// requestName is not consulted.
		if (requestType == 0) {
			parseDeviceJson(responseData);

		} else if (requestType == 1) {
			// For a tracked send, the server answers -1 to -5 for known refusals, each shown as a
			// toast, or else returns the command id. For example, 1234 starts polling for command
			// 1234, while a non-numeric answer makes parseInt throw.
			if (responseData.equals("-1")) {
				Toast.makeText(Command2.this,
						R.string.device_notexist, 3000).show();
			} else if (responseData.equals("-2")) {
				Toast.makeText(Command2.this, R.string.device_offline,
						3000).show();
			} else if (responseData.equals("-3")) {
				Toast.makeText(Command2.this, R.string.command_send_failed,
						3000).show();
			} else if (responseData.equals("-4")) {
				Toast.makeText(Command2.this, R.string.command_invalid,
						3000).show();
			} else if (responseData.equals("-5")) {
				Toast.makeText(Command2.this, R.string.command_save, 3000)
						.show();
			} else {
				// 进度窗
				showProgressHandler.sendEmptyMessage(0);
				// Timer
				if (commandTimer != null) {
					// Any earlier timer is cancelled so only one 50-second fallback is pending. If
					// progressDialog is still showing when it fires, the timeout toast appears and
					// the dialog is dismissed.
					commandTimer.cancel();
					commandTimer.purge();
				}
				commandTimer = new Timer();
				commandTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask.run executes on the Timer's own thread, which has no Looper.
						// Looper.prepare lets Toast be created there, and Looper.loop keeps that
						// thread processing the toast's messages.
						Looper.prepare();
						if (progressDialog != null) {
							Toast.makeText(Command2.this,
									R.string.commandsendtimeout, 3000)
									.show();
							dismissProgressHandler.sendEmptyMessage(0);
						}
						commandTimer = null;
						Looper.loop();

					}
				}, 50000);

				// 开始获取服务器响应
				retryCount = 1;
				// retryCount starts at 1 for the first GetResponse poll, and the polling branch
				// below allows two more.
				commandId = Integer.parseInt(responseData);
				pollResponseHandler.sendEmptyMessage(0);
			}
		} else if (requestType == 10) {
			// Untracked sends reuse the same refusal codes, but any other answer only shows
			// commandsending, and nothing is polled.
			if (responseData.equals("-1")) {
				Toast.makeText(Command2.this,
						R.string.device_notexist, 3000).show();
			} else if (responseData.equals("-2")) {
				Toast.makeText(Command2.this, R.string.device_offline,
						3000).show();
			} else if (responseData.equals("-3")) {
				Toast.makeText(Command2.this, R.string.command_send_failed,
						3000).show();
			} else if (responseData.equals("-4")) {
				Toast.makeText(Command2.this, R.string.command_invalid,
						3000).show();
			} else if (responseData.equals("-5")) {
				Toast.makeText(Command2.this, R.string.command_save, 3000)
						.show();
			} else {
				Toast.makeText(Command2.this, R.string.commandsending, 3000)
						.show();
			}
		} else if (requestType == 2) {
			try {
				JSONObject jsonObj = new JSONObject(responseData);
				int state = jsonObj.getInt("state");
				if (state == 0) {
					// 返回成功
					if (jsonObj.getInt("isResponse") == 0) {
						// isResponse=0,设备未响应
						if (retryCount < 3) {
							try {
								// isResponse 0 means the device has not answered yet. Trace: poll
								// 1 with retryCount 1 waits 5 seconds, sets 2 and polls again, and
								// poll 2 sets 3. Poll 3 with no answer sends 0 to resultHandler.
								// Thread.sleep blocks whichever thread delivers this callback for
								// those 5 seconds.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// 重试
							retryCount++;
							pollResponseHandler.sendEmptyMessage(0);

						} else {
							// 超过重试次数,去除等待进度条
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						// 设备有响应
						resultHandler.sendEmptyMessage(1);
					}

				} else if (state == 2002) {
					// 超时
					resultHandler.sendEmptyMessage(0);
				} else {
					// 失败
					resultHandler.sendEmptyMessage(0);
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON is only logged, and the progress dialog then
				// stays until the 50-second timer closes it.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Required override; pointer capture changes need no handling on this screen.
	 */
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * 命令ListView适配器类
	 */
	private class CommandAdapter extends BaseAdapter {
		/**
		 * The context is kept only to inflate rows. Row data comes straight from the activity's
		 * menuItems, which is filled once in onCreate before the adapter is attached and never
		 * changed afterwards.
		 */
		private Context context;

		public CommandAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
				return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the label; the click handler works from the
			// position, not from this value.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout itemLayout;
			// Reuses a recycled row when the ListView passes one, otherwise inflates command2_item
			// against parent without attaching it, as an adapter row must be.
			if (convertView == null) {
				itemLayout = (RelativeLayout) LayoutInflater
						.from(context).inflate(R.layout.command2_item, parent,false);
			} else {
				itemLayout = (RelativeLayout) convertView;
			}
			ImageView iconImageView = (ImageView) itemLayout.findViewById(R.id.iv1);
			// Prints each label with its icon id to standard output every time a row is bound.
			System.out.println(menuItems.get(position)+ "     "+iconMap.get(menuItems.get(position)));
			// Every label in menuItems needs an entry in iconMap, because the Integer looked up
			// here is unboxed to int; a missing key would throw instead of drawing a row without
			// an icon.
			iconImageView.setImageResource(iconMap.get(menuItems.get(position)));
			((TextView) itemLayout.findViewById(R.id.textView_name)).setText(menuItems.get(position));
			return itemLayout;
		}
	}

}
