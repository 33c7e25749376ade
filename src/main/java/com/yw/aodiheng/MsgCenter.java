/*
 * Shows device alarm messages from the server in a pull-to-refresh list and lets the user delete
 * selected ones. requestMessages tags each request with a type flag, and onResponse branches on
 * that flag. The initial and load-more responses append rows to the shared messages list, while a
 * refresh prepends them, and the firstMsgId and lastMsgId cursors are then reset from the two ends
 * of that list for the next request. Two MessageAdapter instances read that same list. Delete mode
 * swaps in the checkbox adapter, collects checked ExceptionIDs in selectedIds, and sends them to
 * deleteMessages, whose successful response removes the matching rows.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.model.DeviceAlert;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.StringUtils;
import com.galletro.utils.TimeUtil;
import com.yw.views.LJListView;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the click listener for the title buttons and the response listener for
 * every request. Delete mode has no flag of its own: btn_rights being visible marks it, and the
 * row click, btn_left and back-key handlers all test that visibility.
 */
public class MsgCenter extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {

	private LJListView listView;
	/**
	 * The only data store, shared by both adapters. Index 0 is the top row: refresh inserts there
	 * and load-more appends at the end.
	 */
	private List<DeviceAlert> messages = new ArrayList<DeviceAlert>();
	private MessageAdapter messageAdapter;
	/**
	 * Shows the same rows as messageAdapter but inflates the layout with a checkbox; it is
	 * attached to listView only while delete mode is on.
	 */
	private MessageAdapter deleteAdapter;
	private Activity activity;
	private int deviceId;
	/**
	 * ExceptionID of the bottom row, sent as messageId by load-more; it stays 0 until a non-empty
	 * list has been received.
	 */
	private int lastMsgId;
	/**
	 * ExceptionID of the top row, sent as messageId by refresh; it starts at 0 like lastMsgId.
	 */
	private int firstMsgId;
	/**
	 * Checked rows in delete mode, keyed by ExceptionID, with the same ID as a string value for
	 * joining. It is created only when delete mode is entered, so it is null before btn_right has
	 * been tapped once.
	 */
	private Map<Integer, String> selectedIds;

	/**
	 * Size of the latest refresh batch, handed to setCount in updateRefreshTime and set back to 0
	 * after every refresh response; load-more and init never change it.
	 */
	int pageCount = 0;
	// request flags, passed to the request and returned with its response
	private final int TYPE_REFRESH = 0;
	private final int TYPE_LOAD_MORE = 1;
	private final int TYPE_INIT = 2;
	private final int TYPE_DELETE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center);
		App.getInstance().addActivity(this);
		activity = this;
		// -1 means no device was passed in, and requestMessages then asks for all devices by
		// sending deviceId "0".
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId != -1) {
			((TextView) findViewById(R.id.tv_title)).setText(R.string.single_devicInfo);
		}
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_rights).setOnClickListener(this);
		findViewById(R.id.btn_del).setOnClickListener(this);
		// The first page uses cursor 0, with TYPE_INIT serving both as the response flag and as
		// the isNew value sent to the server.
		requestMessages(0, TYPE_INIT);
		listView = (LJListView) findViewById(R.id.lv);
		// Pull-to-load stays off until a response returns a full page of 30 rows.
		listView.setPullLoadEnable(false, "");
		listView.setPullRefreshEnable(true);
		listView.setIsAnimation(true);
		listView.setXListViewListener(new LJListView.XListViewListener() {
			@Override
			public void onRefresh() {
				requestMessages(firstMsgId, TYPE_REFRESH);
			}

			@Override
			public void onLoadMore() {
				requestMessages(lastMsgId, TYPE_LOAD_MORE);
			}
		});
		messageAdapter = new MessageAdapter(activity);
		deleteAdapter = new MessageAdapter(activity, true);
		listView.setAdapter(messageAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In delete mode a row tap is ignored; rows are selected only through their
				// checkboxes.
				if (findViewById(R.id.btn_rights).getVisibility() == View.VISIBLE) {
					return;
				}
				// Otherwise the tapped alarm opens on the map; the list's refresh header counts as a row.
				Intent intent = new Intent(activity, MsgCenterMap.class);
				// Header rows shift positions by one each, so with one header, position 1 maps to
				// messages.get(0).
				intent.putExtra("MsgModel", messages.get(position - listView.getHeaderViewsCount()));
				startActivity(intent);
			}
		});
		applyTheme();
	}

	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
	}

	/**
	 * Stops both pull animations and shows the stored refresh time. The first call stores the
	 * current time if none is saved, so the label always has a value. It runs after every list
	 * response, including one whose JSON fails to parse.
	 */
	private void updateRefreshTime() {
		listView.setCount(String.valueOf(pageCount));
		listView.stopRefresh();
		listView.stopLoadMore();
		if (TextUtils.isEmpty(PrefsManager.getInstance().getString("MsgRefreshTime"))) {
			PrefsManager.getInstance().putString("MsgRefreshTime", TimeUtil.getCurrentTime());
		}
		listView.setRefreshTime(TimeUtil.formatRefreshTime(PrefsManager.getInstance().getString("MsgRefreshTime"), ""));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			// btn_left first leaves delete mode by restoring the normal adapter and buttons; only
			// outside delete mode does it close the activity, the same as the back key.
			if (findViewById(R.id.btn_rights).getVisibility() == View.VISIBLE) {
				listView.setAdapter(messageAdapter);
				findViewById(R.id.btn_rights).setVisibility(View.GONE);
				findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_del).setVisibility(View.GONE);
			} else {
				finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			break;
		case R.id.btn_right:
			// Delete mode cannot be entered while the list is empty.
			if (messages.size() <= 0) {
				return;
			}
			// A new map on each entry drops any ticks left from an earlier delete session.
			selectedIds = new HashMap<Integer, String>();
			listView.setAdapter(deleteAdapter);
			findViewById(R.id.btn_right).setVisibility(View.GONE);
			findViewById(R.id.btn_rights).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
			break;
		case R.id.btn_rights:
			// Cancels delete mode without sending anything; the old selectedIds entries remain
			// until the next entry into delete mode replaces the map.
			listView.setAdapter(messageAdapter);
			findViewById(R.id.btn_rights).setVisibility(View.GONE);
			findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_del).setVisibility(View.GONE);
			break;
		case R.id.btn_del:
			// Joins the selected IDs with commas, for example {12:"12", 15:"15"} gives "12,15" in
			// HashMap order. deleteMessages is called only after the last entry is appended, so an
			// empty selection sends no request. Delete mode stays on afterwards.
			Iterator<Map.Entry<Integer, String>> it = selectedIds.entrySet().iterator();
			String ids = "";
			while (it.hasNext()) {
				ids += it.next().getValue();
				if (it.hasNext()) {
					ids += ",";
				} else {
					deleteMessages(ids);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * messageId is the paging cursor: 0 for init, firstMsgId for refresh, lastMsgId for load-more.
	 * isNew is used twice, as the HttpRequest flag that onResponse receives back and as the
	 * "isNew" request parameter, so the TYPE_ constant values are also what the server receives.
	 */
	private void requestMessages(int messageId, int isNew) {
		HttpRequest request = new HttpRequest(activity, isNew, false, "GetExceptionMessage");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		if (deviceId != -1) {
			params.put("deviceId", deviceId);
		} else {
			params.put("deviceId", "0");
		}
		params.put("messageId", messageId);
		// The 30 here must match the full-page checks (>= 30 and < 30) in onResponse.
		params.put("pageSize", 30);
		params.put("isNew", isNew);
		params.put("mapType", PrefsManager.getInstance().getString("MapType"));
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Uses the TYPE_DELETE flag so that onResponse removes rows locally only after the server
	 * reports success; ids is the comma-joined list built in onClick.
	 */
	private void deleteMessages(String ids) {
		HttpRequest request = new HttpRequest(activity, TYPE_DELETE, true, "DeleteExceptionMessage");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("exceptionIds", ids);
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String url, int flag, String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (flag == TYPE_REFRESH) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// The stored refresh time advances only on refresh responses with Code 1 or 2;
					// init and load-more leave it unchanged.
					PrefsManager.getInstance().putString("MsgRefreshTime", TimeUtil.getCurrentTime());
					JSONArray array = jsonObject.getJSONArray("MessageList");
					// newer messages are prepended, keeping the server order at the top
					for (int i = array.length() - 1; i >= 0; i--) {
						JSONObject object = array.getJSONObject(i);
						DeviceAlert deviceAlert = new DeviceAlert();
						deviceAlert.setExceptionID(object.getInt("ExceptionID"));
						deviceAlert.setDeviceID(object.getInt("DeviceID"));
						deviceAlert.setDeviceName(object.getString("DeviceName"));
						deviceAlert.setDeviceUTCTime(object.getString("DeviceUTCTime"));
						deviceAlert.setNotificationType(object.getInt("NotificationType"));
						deviceAlert.setMessage(object.getString("Message"));
						deviceAlert.setLat(object.getDouble("Lat"));
						deviceAlert.setLng(object.getDouble("Lng"));
						messages.add(0, deviceAlert);
					}
					pageCount = array.length();
					// A batch of newer messages says nothing of the older pages, so a short one
					// leaves pull-to-load as it was. This threshold has to stay in step with the
					// pageSize sent in requestMessages.
					if (array.length() >= 30) {
						listView.setPullLoadEnable(true, "");
					}
					// An empty MessageList with code 1 brings nothing newer: MaxMsgID stays, and so
					// does the cursor while the list is empty.
					if (!messages.isEmpty()) {
						firstMsgId = messages.get(0).getExceptionID();
					}
					// MaxMsgID is saved only in the all-devices view. It is keyed by SelectUserID
					// when LoginMode is 2 and by SelectDeviceID otherwise. The value is the
					// ExceptionID of array element 0, which the reverse loop above leaves at the
					// top of the list.
					if (deviceId == -1 && array.length() > 0) {
						if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
							PrefsManager.getInstance().putLoginModeValue("MaxMsgID", PrefsManager.getInstance().getInt("SelectUserID"), array.getJSONObject(0).getInt("ExceptionID"));
						} else {
							PrefsManager.getInstance().putLoginModeValue("MaxMsgID", PrefsManager.getInstance().getInt("SelectDeviceID"), array.getJSONObject(0).getInt("ExceptionID"));
						}
					}
					messageAdapter.notifyDataSetChanged();
				} else if (code == 2) {
					PrefsManager.getInstance().putString("MsgRefreshTime", TimeUtil.getCurrentTime());
				} else {
					ToastUtil.makeText(R.string.get_data_fail).show();
				}
				updateRefreshTime();
				// Reset so that a later load-more or init response passes 0 to setCount unless a
				// new refresh sets it.
				pageCount = 0;
			} else if (flag == TYPE_LOAD_MORE) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					JSONArray array = jsonObject.getJSONArray("MessageList");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						DeviceAlert deviceAlert = new DeviceAlert();
						deviceAlert.setExceptionID(object.getInt("ExceptionID"));
						deviceAlert.setDeviceID(object.getInt("DeviceID"));
						deviceAlert.setDeviceName(object.getString("DeviceName"));
						deviceAlert.setDeviceUTCTime(object.getString("DeviceUTCTime"));
						deviceAlert.setNotificationType(object.getInt("NotificationType"));
						deviceAlert.setMessage(object.getString("Message"));
						deviceAlert.setLat(object.getDouble("Lat"));
						deviceAlert.setLng(object.getDouble("Lng"));
						messages.add(deviceAlert);
					}
					// A short page is taken as the last one: 12 rows turns pull-to-load off, while
					// exactly 30 leaves it on, and the next request may then return nothing.
					if (array.length() < 30) {
						listView.setPullLoadEnable(false, "");
					} else {
						listView.setPullLoadEnable(true, "");
					}
					// lastMsgId is the cursor for the next load-more request, so it is taken from
					// the tail of the list after appending, unless the list is still empty.
					if (!messages.isEmpty()) {
						lastMsgId = messages.get(messages.size() - 1).getExceptionID();
					}
					messageAdapter.notifyDataSetChanged();
				} else if (code != 2) {
					ToastUtil.makeText(R.string.get_data_fail).show();
				}
				updateRefreshTime();
			} else if (flag == TYPE_INIT) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					JSONArray array = jsonObject.getJSONArray("MessageList");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						DeviceAlert deviceAlert = new DeviceAlert();
						deviceAlert.setExceptionID(object.getInt("ExceptionID"));
						deviceAlert.setDeviceID(object.getInt("DeviceID"));
						deviceAlert.setDeviceName(object.getString("DeviceName"));
						deviceAlert.setDeviceUTCTime(object.getString("DeviceUTCTime"));
						deviceAlert.setNotificationType(object.getInt("NotificationType"));
						deviceAlert.setMessage(object.getString("Message"));
						deviceAlert.setLat(object.getDouble("Lat"));
						deviceAlert.setLng(object.getDouble("Lng"));
						messages.add(deviceAlert);
					}
					if (array.length() < 30) {
						listView.setPullLoadEnable(false, "");
					} else {
						listView.setPullLoadEnable(true, "");
					}
					// Both cursors are set from the merged list rather than the response, so a
					// refresh or load-more continues from whatever is currently shown at either
					// end; an empty list leaves them and MaxMsgID as they are.
					if (!messages.isEmpty()) {
						lastMsgId = messages.get(messages.size() - 1).getExceptionID();
						firstMsgId = messages.get(0).getExceptionID();
					}
					if (deviceId == -1 && array.length() > 0) {
						if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
							PrefsManager.getInstance().putLoginModeValue("MaxMsgID", PrefsManager.getInstance().getInt("SelectUserID"), array.getJSONObject(0).getInt("ExceptionID"));
						} else {
							PrefsManager.getInstance().putLoginModeValue("MaxMsgID", PrefsManager.getInstance().getInt("SelectDeviceID"), array.getJSONObject(0).getInt("ExceptionID"));
						}
					}
					messageAdapter.notifyDataSetChanged();
				} else if (code != 2) {
					ToastUtil.makeText(R.string.get_data_fail).show();
				}
				updateRefreshTime();
			} else if (flag == TYPE_DELETE) {
				// Delete responses do not call updateRefreshTime, since no pull animation is
				// running for them.
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// For each selected ID, only the first row with that ExceptionID is removed;
					// an ID no longer in the list is skipped.
					Iterator<Map.Entry<Integer, String>> it = selectedIds.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, String> entry = it.next();
						for (int i = 0; i < messages.size(); i++) {
							if (messages.get(i).getExceptionID() == entry.getKey().intValue()) {
								messages.remove(i);
								break;
							}
						}
					}
					selectedIds.clear();
					// Both adapters read messages, so both are notified. The list stays in delete
					// mode showing deleteAdapter.
					messageAdapter.notifyDataSetChanged();
					deleteAdapter.notifyDataSetChanged();
				} else {
					// On failure selectedIds is kept, so the same rows remain ticked and tapping
					// delete again resends them.
					ToastUtil.makeText(R.string.del_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			updateRefreshTime();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the btn_left rule: it leaves delete mode if that is on and otherwise closes
		// with the slide-out transition. Returning true consumes the key in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (findViewById(R.id.btn_rights).getVisibility() == View.VISIBLE) {
				listView.setAdapter(messageAdapter);
				findViewById(R.id.btn_rights).setVisibility(View.GONE);
				findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_del).setVisibility(View.GONE);
			} else {
				finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both instances read the activity's messages list directly. getItem returns the position, not
	 * the alert, so callers index messages themselves, as the row click listener does.
	 */
	private class MessageAdapter extends BaseAdapter {

		private boolean deleteMode;
		private Context context;

		public MessageAdapter(Context context) {
			this.context = context;
		}

		public MessageAdapter(Context context, boolean deleteMode) {
			this.context = context;
			this.deleteMode = deleteMode;
		}

		@Override
		public int getCount() {
			return messages.size();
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			// A new row inflates the layout that matches this adapter's mode and caches its views
			// in a ViewHolder tag; a recycled row reuses that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				if (deleteMode) {
					convertView = LayoutInflater.from(context).inflate(R.layout.msg_center_del_item, arg2, false);
					holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
					holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
				} else {
					convertView = LayoutInflater.from(context).inflate(R.layout.msg_center_item, arg2, false);
					holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
					holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The device name passes through StringUtils.ellipsize with 10 before display.
			holder.titleView.setText(StringUtils.ellipsize(10, messages.get(position).getDeviceName()));
			// Each listed notification type shows a fixed localized label after the "produce"
			// text. Types 1 and 2 also append the server Message in parentheses, and an unlisted
			// type falls back to the raw Message.
			switch (messages.get(position).getNotificationType()) {
			case 1:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmZoneIn) + "(" + messages.get(position).getMessage() + ")");
				break;
			case 2:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmZoneOut) + "(" + messages.get(position).getMessage() + ")");
				break;
			case 3:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmLowPower));
				break;
			case 4:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.Speed_Alarm));
				break;
			case 5:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmSOS));
				break;
			case 6:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmDisPower));
				break;
			case 7:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmVibration));
				break;
			case 8:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmDisplacement));
				break;
			case 9:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmOffline));
				break;
			case 10:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmFatigue));
				break;
			case 11:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmVSS));
				break;
			case 12:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmOilAnomaly));
				break;
			case 13:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmRouteDeviation));
				break;
			case 14:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmIllegalLaunch));
				break;
			case 15:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmDeviceFailure));
				break;
			case 28:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.remove_alarm));
				break;
			case 29: 
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.Full_electric_reminder));
				break;
			case 31:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmFallOff));
				break;
			case 32:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmCutLine));
				break;
			case 33:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmUncap));
				break;
			case 34:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.alarmPhone));
				break;
			case 35:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.Tilting_alarm));
				break;
			case 51:
			holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.low_temperature_alert));
			break;
			
			case 52:
			holder.contentView.setText(getResources().getString(R.string.produce) + " " + getResources().getString(R.string.high_temperature_alert));
			break;
			
			default:
				holder.contentView.setText(getResources().getString(R.string.produce) + " " + messages.get(position).getMessage());
				break;
			}
			// DeviceUTCTime from the server is converted with TimeUtil.toLocalTime before display.
			holder.timeView.setText(TimeUtil.toLocalTime(messages.get(position).getDeviceUTCTime()));
			if (deleteMode) {
				// Recycled rows keep their previous tick, so the checkbox state is set again from
				// selectedIds on every bind.
				holder.checkBox.setChecked(false);
				if (selectedIds.containsKey(messages.get(position).getExceptionID())) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				// The listener is replaced on every bind and captures this bind's position, so a
				// tap updates selectedIds for the row currently shown.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) {
							selectedIds.put(messages.get(position).getExceptionID(), String.valueOf(messages.get(position).getExceptionID()));
						} else {
							selectedIds.remove(Integer.valueOf(messages.get(position).getExceptionID()));
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * checkBox is set only for delete-mode rows and stays null in holders built by messageAdapter.
	 */
	class ViewHolder {
		TextView titleView;
		TextView contentView;
		TextView timeView;
		CheckBox checkBox;
	}
}
