/*
 * Shows the history of commands sent to one device as a pull-to-refresh list, fetched from the
 * GetSendCommands call in pages of 30. requestRecords builds each request and picks a mode from
 * its id argument. onResponse receives that mode back as the request id and either prepends newer
 * records or appends the next page to the shared records list, which RecordAdapter draws. Three
 * fields carry state between requests: maxCommandId decides what counts as newer, pageNo decides
 * which page comes next, and loadedCount holds the count shown after a refresh. The right title
 * button empties the list and starts again from page 1.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.TimeUtil;
import com.yw.model.TaskInfo;
import com.yw.views.LJListView;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandRecord extends BaseActivity implements View.OnClickListener,HttpRequest.ResponseListener{

	/**
	 * Context handed to HttpRequest and to the adapter; it is set in onCreate before the first
	 * request.
	 */
	private Activity activity;
	private LJListView listView;
	private RecordAdapter adapter;
	/**
	 * Backing list for RecordAdapter. Refresh results go in at the top and load-more results at
	 * the end, and the right button clears it.
	 */
	private List<TaskInfo> records = new ArrayList<TaskInfo>();
	
	/**
	 * Highest CommandID seen so far. A pull-to-refresh sends it as the sinceCommandId argument, so a
	 * non-zero value asks only for records newer than it.
	 */
	private int maxCommandId;
	/**
	 * Number of pages appended so far. A load-more asks for pageNo + 1, and only a Code 1
	 * load-more response advances it, so a page that failed is asked for again next time.
	 */
	private int pageNo = 0;
	private int deviceId;
	
	/**
	 * Size of the last batch of newer records. updateRefreshState shows it and onResponse resets
	 * it right after, so load-more responses show 0.
	 */
	int loadedCount = 0;
	
	/**
	 * Request ids that HttpRequest passes back to onResponse as requestId, where they select the
	 * prepend branch or the append branch.
	 */
	private final int modeRefresh = 0;
	private final int modeLoadMore = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.command_record);
		
		App.getInstance().addActivity(this);
		
		activity = this;
		
		// A missing DeviceID extra yields the default -1, and then the device id stored in
		// preferences is used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if(deviceId == -1)
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		
		// Id 0 sends maxCommandId 0, so the first load fetches page 1 and appends it.
		requestRecords(0, pageNo + 1);
		
		listView = (LJListView)findViewById(R.id.lv);
		// Load-more stays off until a response brings a full page of 30.
		listView.setPullLoadEnable(false, "");
		listView.setPullRefreshEnable(true);
		listView.setIsAnimation(true);
		listView.setXListViewListener(new LJListView.XListViewListener() {
			
			@Override
			public void onRefresh() {
				// Passing maxCommandId asks for records newer than the newest
				// shown. While it is still 0, this behaves like a page-1 append.
				requestRecords(maxCommandId, 1);
			}
			
			@Override
			public void onLoadMore() {
				requestRecords(0, pageNo + 1);
			}
		});
		adapter = new RecordAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
		
		applyTheme();
	}
	
	/**
	 * Colours the title bar and its top line from the app-wide style.
	 */
	private void applyTheme(){
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
	}
	
	/**
	 * Stops whichever pull gesture is running and shows the last refresh time. If no time is
	 * stored yet, the current time is stored first so there is always one to format.
	 */
	private void updateRefreshState() {
		listView.setCount(String.valueOf(loadedCount));
		listView.stopRefresh();
		listView.stopLoadMore();
		if(TextUtils.isEmpty(PrefsManager.getInstance().getString("CommandRecordRefreshTime"))){
			PrefsManager.getInstance().putString("CommandRecordRefreshTime", TimeUtil.getCurrentTime());
		}
		listView.setRefreshTime(TimeUtil.formatRefreshTime(PrefsManager.getInstance().getString("CommandRecordRefreshTime"),""));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;

		case R.id.btn_right:
			// Starts over: the list is emptied and redrawn at once, then page 1 is fetched as on
			// first opening.
			records.clear();
			adapter.notifyDataSetChanged();
			pageNo = 0;
			requestRecords(0, pageNo + 1);
			break;
		default:
			break;
		}
	}
	
	// a zero id requests the next page to append, any other id requests newer records to prepend
	private void requestRecords(int sinceCommandId, int pageNo){
		HttpRequest req = null;
		if(sinceCommandId == 0){
			req = new HttpRequest(activity, modeLoadMore, true,"GetSendCommands");
		}else{
			req = new HttpRequest(activity, modeRefresh, true,"GetSendCommands");
		}
		// pageSize 30 is the same figure that onResponse compares against to decide whether more
		// pages may exist.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("pageNo", pageNo);
		params.put("pageSize", 30);
		params.put("maxCommandId", sinceCommandId);
		// Locale.toString gives values such as en_US, which are sent as the language.
		params.put("language", Locale.getDefault().toString());
		req.setResponseListener(this);
		req.execute(params);
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		try {
			JSONObject json = new JSONObject(response);
			// modeRefresh is the newer-records request, so the results are inserted at the top.
			if (requestId == modeRefresh) {
				int result = json.getInt("Code");
				if (result == 1) {
					PrefsManager.getInstance().putString("CommandRecordRefreshTime", TimeUtil.getCurrentTime());
					JSONArray datas = json.getJSONArray("CmdQueueList");

					// Walking backwards while inserting at index 0 keeps the server's order at the
					// top. For [A, B, C], C goes in first, then B and A above it, which gives A,
					// B, C before the older rows.
					for (int i = datas.length()-1 ; i >=0; i--) {
						JSONObject c = datas.getJSONObject(i);
						TaskInfo task = new TaskInfo();
						task.setCommandId(c.getInt("CommandID"));
						task.setCommandName(c.getString("CommandName"));
						task.setSendResult(c.getString("SendResult"));
						task.setSendTime(c.getString("SendTime"));
						task.setResultState(c.getString("ResultState"));
						task.setResponseTime(c.getString("ResponseTime"));
						records.add(0, task);
					}
					loadedCount = datas.length();

					// A batch of newer records says nothing of the older pages, so a short one
					// leaves pull-to-load as it was.
					if (datas.length() >= 30) {
						listView.setPullLoadEnable(true, "");
					}
					
					// Only the top row is compared, and after the prepend that row is the first
					// record of this batch.
					if(maxCommandId < records.get(0).getCommandId()){
						maxCommandId = records.get(0).getCommandId();
					}
					
					adapter.notifyDataSetChanged();
				} else if (result == 2) {
					// Code 2 stamps the refresh time like a success but leaves the list untouched.
					PrefsManager.getInstance().putString("CommandRecordRefreshTime", TimeUtil.getCurrentTime());
				} else
					ToastUtil.makeText(R.string.get_data_fail).show();

				// loadedCount is shown before it is cleared, so the header reports this batch's
				// size once.
				updateRefreshState();
				loadedCount = 0;
				
			} else if (requestId == modeLoadMore) {
				int result = json.getInt("Code");
				if (result == 1) {
					JSONArray datas = json.getJSONArray("CmdQueueList");

					// Records are appended in server order after the rows already shown.
					for (int i = 0; i < datas.length(); i++) {
						JSONObject c = datas.getJSONObject(i);
						TaskInfo task = new TaskInfo();
						task.setCommandId(c.getInt("CommandID"));
						task.setCommandName(c.getString("CommandName"));
						task.setSendResult(c.getString("SendResult"));
						task.setSendTime(c.getString("SendTime"));
						task.setResultState(c.getString("ResultState"));
						task.setResponseTime(c.getString("ResponseTime"));
						records.add(task);
					}

					// A page shorter than 30 is taken as the last one and switches pull-to-load
					// off; a full page keeps it on.
					if (datas.length() < 30) {
						listView.setPullLoadEnable(false, "");
					} else {
						listView.setPullLoadEnable(true, "");
					}
					
					// After the first load into an empty list, this sets maxCommandId from the top
					// row, so later pulls become newer-only refreshes.
					if(maxCommandId < records.get(0).getCommandId()){
						maxCommandId = records.get(0).getCommandId();
					}

					pageNo ++;
					adapter.notifyDataSetChanged();
				} else if (result == 2) {
					
				} else
					ToastUtil.makeText(R.string.get_data_fail).show();

				updateRefreshState();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed response still stops the spinners, so the list does not stay in a
			// loading state.
			updateRefreshState();
		}
	}

	/**
	 * Draws one row per TaskInfo in records and reuses recycled rows through ViewHolder.
	 */
	private class RecordAdapter extends BaseAdapter{
		
		private Context context;
		
		public  RecordAdapter(Context context){
			super();this.context = context;
		}
		
		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the TaskInfo; getView reads each record from records by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its five TextViews are looked up once, then cached in the
			// row's tag so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.command_record_item, parent, false);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.sendResultView = (TextView) convertView
						.findViewById(R.id.tv_send_result);
				holder.answerResultView = (TextView) convertView
						.findViewById(R.id.tv_answer_result);
				holder.sendTimeView = (TextView) convertView
						.findViewById(R.id.tv_send_time);
				holder.answerTimeView = (TextView) convertView
						.findViewById(R.id.tv_answer_time);
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.nameView.setText(records.get(position).getCommandName());
			holder.sendResultView.setText(records.get(position).getSendResult());
			holder.answerResultView.setText(records.get(position).getResultState());
			// A null or empty time gives a blank cell instead of being passed to
			// TimeUtil.formatTime; the same holds for the response time below.
			if(records.get(position).getSendTime() != null && records.get(position).getSendTime().length() > 0)
				holder.sendTimeView.setText(TimeUtil.formatTime(records.get(position).getSendTime()));
			else
				holder.sendTimeView.setText("");
			if(records.get(position).getResponseTime() != null && records.get(position).getResponseTime().length() > 0)
				holder.answerTimeView.setText(TimeUtil.formatTime(records.get(position).getResponseTime()));
			else
				holder.answerTimeView.setText("");
			return convertView;
		}
	}
	
	/**
	 * Holds a row's views between getView calls, kept in the row's tag.
	 */
	class ViewHolder {
		TextView nameView;
		TextView sendResultView;
		TextView answerResultView;
		TextView sendTimeView;
		TextView answerTimeView;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled on key down and consumed, so it leaves with the same slide-right
		// animation as the left title button.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
