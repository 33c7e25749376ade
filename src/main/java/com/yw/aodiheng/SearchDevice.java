/*
 * Lets the user search their devices by keyword and tick which ones are selected, with an option
 * to keep or discard the changes. The selected ids live in preferences as a comma-separated string
 * keyed by the current user (SelectUserID), and onCreate snapshots that string into selectedIds.
 * Ticking a box rewrites the stored string at once through saveSelection. The left button and back
 * key write the snapshot back, which undoes every tick. The right button keeps the ticks and sets
 * a ChangeID result if the selection differs from the snapshot. Search results are also upserted
 * into DeviceStore.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.db.DeviceStore;
import com.yw.db.UserStore;
import com.yw.model.ProfileInfo;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.StringUtils;
import com.galletro.utils.HttpRequest;
import com.yw.views.MessageDialog;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevice extends BaseActivity implements OnClickListener, HttpRequest.ResponseListener {
	private Activity activity;

	/**
	 * 搜索输入
	 */
	private EditText searchInput;

	/**
	 * 获取DeviceDAO
	 */
	private DeviceStore deviceDao;
	/**
	 * Looked up in onResponse to find each device's parent user, whose depth sets the device's
	 * depth.
	 */
	private UserStore userStore;

	/**
	 * 列表
	 */
	private ListView listView;

	/**
	 * 列表数据
	 */
	private List<ProfileInfo> devices = new ArrayList<>();

	/**
	 * 对话框对象
	 */
	MessageDialog deviceDialog;

	/**
	 * 适配器
	 */
	private DeviceAdapter adapter;

	/**
	 * 初始的ID
	 */
	private String selectedIds;

	/**
	 * Snapshot of the single current device id taken at open, compared on confirm to detect a
	 * change.
	 */
	private int selectedDeviceId;

	/**
	 * Passed as maxDeviceId, so every search starts from the first page.
	 */
	private final int emptyId = 0;
	/**
	 * Request code shared by searchDevices and onResponse; a response carrying another code is
	 * ignored.
	 */
	private final int emptyCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_device);
		App.getInstance().addActivity(this);
		activity = SearchDevice.this;
		deviceDao = new DeviceStore();
		userStore = new UserStore();
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.et_search);
		listView = (ListView) findViewById(R.id.lv);
		adapter = new DeviceAdapter(activity);
		listView.setAdapter(adapter);
		// Taken before any checkbox can change preferences, so this is the state to restore on
		// cancel.
		selectedIds = PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"));
		selectedDeviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		applyTitleTheme();
	}

	private void applyTitleTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			String keyword = searchInput.getText().toString().trim();
			if (!TextUtils.isEmpty(keyword)) {
				searchDevices(emptyId, keyword);
			}
			break;
		case R.id.btn_left:
			// Cancel path: checkbox clicks have already rewritten the stored ids, so restoring the
			// snapshot discards them.
			PrefsManager.getInstance().putStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"), selectedIds);
			finish();
			break;
		case R.id.btn_right:
			// Confirm path: ChangeID 1 is returned only if either the id string or SelectDeviceID
			// changed. Otherwise the screen closes without setting a result.
			if (!TextUtils.equals(selectedIds, PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")))
					|| selectedDeviceId != PrefsManager.getInstance().getInt("SelectDeviceID")) {
				Intent intent = new Intent();
				intent.putExtra("ChangeID", 1);
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		}
	}

	/**
	 * 搜索设备
	 */
	private void searchDevices(int maxDeviceId, String searchKey) {
		// The request is sent under emptyCode, which is how onResponse recognises this response.
		HttpRequest request = new HttpRequest(activity, emptyCode, true, "GetAllDeviceByUserID");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("maxDeviceId", maxDeviceId);
		// A single search asks for at most 50 devices, starting after maxDeviceId.
		params.put("pageSize", "50");
		params.put("searchKey", searchKey);
		// The live stored selection, including ticks made on this screen, is sent along with the
		// search.
		params.put("deviceIds", PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID")));
		request.setResponseListener(SearchDevice.this);
		request.execute(params);
	}

	@Override
	public void onResponse(String url, int requestCode, String jsonStr) {
		try {
			JSONObject jo = new JSONObject(jsonStr);
			if (requestCode == emptyCode) {
				int status = jo.getInt("Code");
				if (status == 1) {
					JSONArray ja = jo.getJSONArray("DeviceList");
					// A fresh list replaces the old one. The adapter reads the devices field on
					// every call, so notifyDataSetChanged picks it up.
					devices = new ArrayList<>();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject device = ja.getJSONObject(i);
						ProfileInfo deviceInfo = new ProfileInfo();
						deviceInfo.setDeviceId(device.getInt("DeviceId"));
						deviceInfo.setCellPhone(device.getString("CellPhone"));
						deviceInfo.setDeviceName(device.getString("DeviceName"));
						deviceInfo.setSerialNumber(device.getString("SerialNumber"));
						deviceInfo.setCarNowStatus(device.getString("CarNowStatus"));
						deviceInfo.setParentId(device.getString("ParentId"));
						deviceInfo.setIsSelected(device.getString("IsSelected"));
						// The device sits one level below its parent user. For example, a parent
						// user with depth 2 gives the device depth 3.
						deviceInfo.setDepth(userStore.getUser(Integer.valueOf(device.getString("ParentId"))).getDepth() + 1);
						ContentValues values = new ContentValues();
						values.put("CellPhone", deviceInfo.getCellPhone());
						values.put("DeviceName", deviceInfo.getDeviceName());
						values.put("SerialNumber", deviceInfo.getSerialNumber());
						values.put("CarNowStatus", deviceInfo.getCarNowStatus());
						values.put("ParentId", deviceInfo.getParentId());
						values.put("IsSelected", deviceInfo.getIsSelected());
						// Upsert by device id. An existing row is updated with the same fields
						// minus DeviceId, and a new device is inserted whole.
						if (deviceDao.containsDevice(deviceInfo.getDeviceId())) {
							deviceDao.updateDevice(deviceInfo.getDeviceId(), values);
						} else {
							deviceDao.insertDevice(deviceInfo);
						}
						devices.add(deviceInfo);
					}
					adapter.notifyDataSetChanged();
				} else if (status == 2) {
					devices.clear();
					adapter.notifyDataSetChanged();
				} else {
					ToastUtil.makeText(R.string.get_data_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class DeviceViewHolder {
		TextView nameView;
		TextView numView;
		CheckBox checkBox;
	}

	private class DeviceAdapter extends BaseAdapter {
		private Context context;

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Reads the outer devices field directly, so reassigning it in onResponse is seen on
			// the next layout.
			return devices.size();
		}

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
			DeviceViewHolder viewHolder;
			// A new row is inflated for every position. The holder is filled but never attached,
			// so convertView is not reused.
			View contentView = LayoutInflater.from(context).inflate(R.layout.search_device_item, parent, false);
			viewHolder = new DeviceViewHolder();
			viewHolder.nameView = (TextView) contentView.findViewById(R.id.tv_name);
			viewHolder.numView = (TextView) contentView.findViewById(R.id.tv_num);
			viewHolder.checkBox = (CheckBox) contentView.findViewById(R.id.cb_select);
			String status = "";

			// Each known status picks a label and a colour. Offline, LoggedOff and Arrears share
			// the offline colour. An unknown status leaves the label empty and the default text
			// colour, so the name shows "()".
			if (devices.get(position).getCarNowStatus().equals("Offline")) {
				status = getResources().getText(R.string.Offline).toString();
				viewHolder.nameView.setTextColor(getResources().getColor(R.color.offline));
				viewHolder.numView.setTextColor(getResources().getColor(R.color.offline));
			} else if (devices.get(position).getCarNowStatus().equals("Move")) {
				status = getResources().getText(R.string.Move).toString();
				viewHolder.nameView.setTextColor(getResources().getColor(R.color.sport));
				viewHolder.numView.setTextColor(getResources().getColor(R.color.sport));
			} else if (devices.get(position).getCarNowStatus().equals("Stop")) {
				status = getResources().getText(R.string.Stop).toString();
				viewHolder.nameView.setTextColor(getResources().getColor(R.color.stop));
				viewHolder.numView.setTextColor(getResources().getColor(R.color.stop));
			} else if (devices.get(position).getCarNowStatus().equals("LoggedOff")) {
				status = getResources().getText(R.string.LoggedOff).toString();
				viewHolder.nameView.setTextColor(getResources().getColor(R.color.offline));
				viewHolder.numView.setTextColor(getResources().getColor(R.color.offline));
			} else if (devices.get(position).getCarNowStatus().equals("Arrears")) {
				status = getResources().getText(R.string.Arrears).toString();
				viewHolder.nameView.setTextColor(getResources().getColor(R.color.offline));
				viewHolder.numView.setTextColor(getResources().getColor(R.color.offline));
			}

			// The name is passed through StringUtils.ellipsize with 9, then followed by the status
			// label in parentheses. Tapping the name opens the info dialog.
			viewHolder.nameView.setText(StringUtils.ellipsize(9, devices.get(position).getDeviceName()) + "(" + status + ")");
			viewHolder.nameView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeviceInfo(position);
				}
			});
			viewHolder.numView.setText(devices.get(position).getSerialNumber());
			// The box is checked only when IsSelected is exactly "1".
			viewHolder.checkBox.setChecked(devices.get(position).getIsSelected().equals("1"));
			viewHolder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored id string is updated first, then the in-memory model, so a redraw
					// keeps the box state. When ticking, the device also becomes SelectDeviceID;
					// unticking leaves SelectDeviceID as it was.
					saveSelection(devices.get(position).getDeviceId(), ((CheckBox) v).isChecked());
					devices.get(position).setIsSelected(((CheckBox) v).isChecked() ? "1" : "0");
					if (((CheckBox) v).isChecked())
						PrefsManager.getInstance().putInt("SelectDeviceID", devices.get(position).getDeviceId());
				}
			});

			return contentView;
		}
	}

	/**
	 * 保存多设备选择
	 */
	private void saveSelection(int deviceId, boolean bool) {
		// Edits the stored comma-separated id list. Ticking appends the id, or stores it alone if
		// the list was empty. Unticking removes only a whole id. A list with no comma is cleared
		// to empty.
		String ids = PrefsManager.getInstance().getStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(ids)) {
			if (bool) {
				ids = ids + "," + String.valueOf(deviceId);
			} else {
				if (ids.contains(",")) {
					// Whole ids only: id 1 must not match inside 12
					if (!ids.startsWith(String.valueOf(deviceId) + ",")) {
						// Not first: remove ",id" only when a comma or the end follows. Example:
						// "3,12,1" without 1 becomes "3,12", and 12 stays intact. First: "3,12"
						// without 3 drops the leading "3," and becomes "12".
						ids = ids.replaceAll("," + String.valueOf(deviceId) + "(?=,|$)", "");
					} else {
						ids = ids.replaceFirst(String.valueOf(deviceId) + ",", "");
					}
				} else {
					ids = "";
				}
			}
		} else {
			ids = String.valueOf(deviceId);
		}
		PrefsManager.getInstance().putStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"), ids);
	}

    /*
     * 显示设备基本信息
     */
	private void showDeviceInfo(final int position) {
		// Only one info dialog is open at a time; a previous one is cancelled before the new one
		// is built.
		if (deviceDialog != null) {
			deviceDialog.cancel();
		}
		String deviceType = "";
		if (devices.get(position).getCarNowStatus().equals("Offline")) {
			deviceType = getResources().getText(R.string.Offline).toString();
		} else if (devices.get(position).getCarNowStatus().equals("Move")) {
			deviceType = getResources().getText(R.string.Move).toString();
		} else if (devices.get(position).getCarNowStatus().equals("Stop")) {
			deviceType = getResources().getText(R.string.Stop).toString();
		} else if (devices.get(position).getCarNowStatus().equals("LoggedOff")) {
			deviceType = getResources().getText(R.string.LoggedOff).toString();
		} else if (devices.get(position).getCarNowStatus().equals("Arrears")) {
			deviceType = getResources().getText(R.string.Arrears).toString();
		}
		// The message has four lines: name, serial number, localized status and contact phone.
		// Each is a label plus the separator string mh.
		String partOne = getResources().getString(R.string.devicename) + getResources().getString(R.string.mh)
				+ devices.get(position).getDeviceName() + " \n";
		String partTwo = getResources().getString(R.string.devicesn) + getResources().getString(R.string.mh)
				+ devices.get(position).getSerialNumber() + " \n";
		String partThree = getResources().getString(R.string.device_status) + getResources().getString(R.string.mh)
				+ deviceType + " \n";
		String partFour = getResources().getString(R.string.contactphone) + getResources().getString(R.string.mh)
				+ devices.get(position).getCellPhone();
		String message = partOne + partTwo + partThree + partFour;
		deviceDialog = new MessageDialog(activity, message, true);
		deviceDialog.show();
		deviceDialog.leftButton.setText(R.string.History);
		deviceDialog.leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons pass DeviceID to the next screen and then close the dialog; the
				// left one opens the history track.
				Intent intent = new Intent(activity, HistoryTrack.class);
				intent.putExtra("DeviceID", devices.get(position).getDeviceId());
				startActivity(intent);
				deviceDialog.dismiss();
			}
		});
		deviceDialog.rightButton.setText(R.string.Tracking);
		deviceDialog.rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MainDevice.class);
				intent.putExtra("DeviceID", devices.get(position).getDeviceId());
				startActivity(intent);
				deviceDialog.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 拦截返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key behaves like the left button: it restores the snapshot and discards all
			// ticks made here.
			PrefsManager.getInstance().putStringWithId("SelectDevices", PrefsManager.getInstance().getInt("SelectUserID"), selectedIds);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
