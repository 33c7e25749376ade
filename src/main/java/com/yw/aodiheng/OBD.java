/*
 * Runs a remote OBD check for one device and shows it as an animated progress bar followed by a
 * score and a fault list. startCheck resets four fault groups, sends GetOBDCheck and sets a target
 * progress; a background thread, started on the first onResume, ticks every 20 ms and posts
 * progress plus one to progressHandler while the bar is below the target. onResponse parses the
 * reply, sorts the faults into the groups by the first letter of their code and raises the target
 * to 100. When the handler reaches 100 it shows the score, time and fault count, or a no-results
 * view, and stops the scanning animation. The network callback, the thread and the handler share
 * targetProgress, score, testTime, noResults and systemGroups.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OBD extends Activity implements OnClickListener,
		HttpRequest.ResponseListener {

	ListView resultList;
	FaultListAdapter adapter;
	/**
	 * Always holds four groups in the order power, body, under and internet once addSystemGroups
	 * has run; the handler and onResponse index 0 to 3 directly.
	 */
	List<SystemGroup> systemGroups = new ArrayList<OBD.SystemGroup>();
	TextView checkResultText, stateText, progressText, testTimeText,
			faultNumText, noFailureText;
	int score;
	String testTime;
	ImageView lightImage;
	ProgressBar progressBar;
	Animation rotateAnimation;
	Thread progressThread;
	/**
	 * The bar only climbs toward this value: 0 on reset, 30 once the request is sent, 40 after the
	 * reply parses and 100 when the check ends.
	 */
	int targetProgress;
	private int deviceId;

	/**
	 * Chooses, when no group has a fault, between the no-results view and a zero-fault score view.
	 */
	boolean noResults = false;
	/**
	 * msg.what is the new progress value; the handler is created on the main thread, so the views
	 * are changed there.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setProgress(msg.what);
			progressText.setText(String.valueOf(msg.what) + "%");

			if (msg.what == 100) {
				// Any group with a fault shows the full result with the list; for example a reply
				// with a single "P0300" code marks group 0 and gives a fault count of 1.
				if (systemGroups.get(0).hasFault || systemGroups.get(1).hasFault
						|| systemGroups.get(2).hasFault || systemGroups.get(3).hasFault) {
					checkResultText.setText(String.valueOf(score)
							+ getString(R.string.fraction));
					testTimeText.setText(testTime);
					// Codes whose first letter is not P, B, C or U are in no group and are not
					// counted.
					int allFaultNum = systemGroups.get(0).faults.size()
							+ systemGroups.get(1).faults.size()
							+ systemGroups.get(2).faults.size()
							+ systemGroups.get(3).faults.size();
					faultNumText.setText(String.valueOf(allFaultNum));

					findViewById(R.id.rl_result).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_test_Report)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.ll_fault).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_test_time).setVisibility(View.VISIBLE);
					resultList.setVisibility(View.VISIBLE);
					noFailureText.setVisibility(View.INVISIBLE);
				} else {
					// noResults is set for a network error, a reply with "state" or a parse
					// failure; otherwise the check passed with no faults and noFailureText
					// replaces the list.
					if (noResults) {
						checkResultText.setText(R.string.no_results);
						findViewById(R.id.ll_a).setVisibility(View.VISIBLE);
						findViewById(R.id.btn_test_Report).setVisibility(View.GONE);
						findViewById(R.id.ll_fault).setVisibility(View.GONE);
						findViewById(R.id.ll_test_time).setVisibility(View.GONE);
					} else {
						checkResultText.setText(String.valueOf(score)
                                + getString(R.string.fraction));
						testTimeText.setText(testTime);
						faultNumText.setText("0");
						findViewById(R.id.rl_result).setVisibility(
								View.VISIBLE);
						resultList.setVisibility(View.INVISIBLE);
						noFailureText.setVisibility(View.VISIBLE);
					}
				}

				// Redraws the rows so each group icon reflects its hasFault flag.
				adapter.notifyDataSetChanged();

				stateText.setText(R.string.detection_completed);

				setScanning(false);
			}
		}
	};
	final int obdCheckCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.obd);

		// -1 means the intent had no DeviceID, and the device selected in preferences is used
		// instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");

		findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.btn_finish).setOnClickListener(this);
        findViewById(R.id.btn_test_again).setOnClickListener(this);
        findViewById(R.id.btn_test_Report).setOnClickListener(this);

		lightImage = (ImageView) findViewById(R.id.iv_light);

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

		progressBar = (ProgressBar) findViewById(R.id.pb);

		resultList = (ListView) findViewById(R.id.lv);
		adapter = new FaultListAdapter(this, systemGroups);
		resultList.setAdapter(adapter);

		checkResultText = (TextView) findViewById(R.id.tv_check_result);
		stateText = (TextView) findViewById(R.id.tv_check_state);
		progressText = (TextView) findViewById(R.id.tv_progress);
		testTimeText = (TextView) findViewById(R.id.tv_test_time);
		faultNumText = (TextView) findViewById(R.id.tv_fault_num);
		noFailureText = (TextView) findViewById(R.id.tv_noFailure);

		// Each tick raises the bar by one at most, so going from 0 to 100 takes at least about two
		// seconds; the loop ends only when it is interrupted, either in the sleep or at the next
		// sleep after onDestroy sets the interrupt flag.
		progressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					if (progressBar.getProgress() < targetProgress)
						progressHandler.sendEmptyMessage(progressBar
								.getProgress() + 1);
				}
			}
		});

		// The request is sent here, but the bar does not move until onResume starts the thread.
		startCheck();

	}

	void addSystemGroups() {
		SystemGroup group = new SystemGroup();
		group.name = getString(R.string.power_system);
		group.faults = new ArrayList<OBD.FaultItem>();
		systemGroups.add(group);

		group = new SystemGroup();
		group.name = getString(R.string.body_system);
		group.faults = new ArrayList<OBD.FaultItem>();
		systemGroups.add(group);

		group = new SystemGroup();
		group.name = getString(R.string.under_system);
		group.faults = new ArrayList<OBD.FaultItem>();
		systemGroups.add(group);

		group = new SystemGroup();
		group.name = getString(R.string.internet_system);
		group.faults = new ArrayList<OBD.FaultItem>();
		systemGroups.add(group);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_test_again:
			startCheck();
			break;
		case R.id.btn_finish:
			findViewById(R.id.ll_a).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_result).setVisibility(View.GONE);
			break;
		case R.id.button_back:
			this.finish();
			break;
			
		case R.id.btn_test_Report:
			
			findViewById(R.id.ll_a).setVisibility(View.GONE);
			findViewById(R.id.rl_result).setVisibility(View.VISIBLE);
			
			break;

		default:
			break;
		}
	}

	/**
	 * true shows the light image and starts the rotate animation; false hides it and clears the
	 * animation.
	 */
	void setScanning(boolean value) {
		if (!value) {
			lightImage.setVisibility(View.INVISIBLE);
			lightImage.clearAnimation();
		} else {
			lightImage.setVisibility(View.VISIBLE);

			if (rotateAnimation != null)
				lightImage.startAnimation(rotateAnimation);
			else {
				lightImage.setAnimation(rotateAnimation);
				lightImage.startAnimation(rotateAnimation);
			}
		}
	}

	void startCheck() {
		// Clearing and re-adding the groups gives empty fault lists, so a repeated check does not
		// keep the faults of the one before.
		systemGroups.clear();
		addSystemGroups();
		adapter.notifyDataSetChanged();

		stateText.setText(R.string.searching_please_wait);
		findViewById(R.id.ll_a).setVisibility(View.GONE);
		findViewById(R.id.rl_result).setVisibility(View.GONE);
		// Progress and target drop to 0 so the bar restarts; the target is raised to 30 after the
		// request is sent so the bar moves while the reply is pending.
		checkResultText.setText("0" + getString(R.string.fraction));
		targetProgress = 0;
		progressBar.setProgress(0);

		HttpRequest httpRequest = new HttpRequest(this,
				obdCheckCode, getResources().getString(
						R.string.login_loading), "GetOBDCheck");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("DeviceID", deviceId);
		httpRequest.setResponseListener(this);
		httpRequest.execute(hashMap);

		targetProgress = 30;

		setScanning(true);

	}

	class FaultItem {
		public String code;
		public String description;
	}

	class SystemGroup {
		public String name;
		public boolean hasFault;
		public List<FaultItem> faults;
	}

	/**
	 * Shows one row per system group, with a pass or fault icon and one line per fault.
	 */
	private class FaultListAdapter extends BaseAdapter {
		private Context context;
		private List<SystemGroup> groups = null;

		public FaultListAdapter(Context mContext, List<SystemGroup> groups) {
			this.context = mContext;
			this.groups = groups;
		}

		public int getCount() {
			return groups.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call, so the child container starts empty and each
			// fault is added once as "code description".
			convertView = LayoutInflater.from(context).inflate(
					R.layout.obd_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv);
			holder.label = (TextView) convertView.findViewById(R.id.tv);
			holder.childContainer = (LinearLayout) convertView
					.findViewById(R.id.ll_child);

			holder.icon
					.setImageResource(groups.get(position).hasFault ? R.drawable.ic_fault_normal
							: R.drawable.ic_pass_normal);
			holder.label.setText(groups.get(position).name);

			for (FaultItem f : groups.get(position).faults) {
				TextView tv = new TextView(context);
				tv.setTextColor(Color.GRAY);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				tv.setText(f.code + " " + f.description);
				holder.childContainer.addView(tv);
			}

			return convertView;
		}
	}

	@Override
	public void onResponse(String method, int requestId,
                                 String returnStr) {
		JSONObject jObjChild;
		JSONObject jObj;
		JSONArray jArr;
		// Replies for any other request id are ignored.
		if (requestId == obdCheckCode) {
			try {
				// This literal reply ends the check at 100 with no results, before any JSON
				// parsing.
				if (returnStr.equals("waring_internet_error")) {

					targetProgress = 100;
					noResults = true;
					return;
				}

				jObjChild = new JSONObject(returnStr);
				// 40 marks a parsed response; if the JSON later fails to parse, the catch ends
				// the check with no results.
				targetProgress = 40;
				// A reply with a "state" key counts as no data; otherwise score, time and the
				// "arr" fault list are read.
				if (!jObjChild.has("state")) {
					score = jObjChild.getInt("score");
					testTime = jObjChild.getString("time");
					jArr = jObjChild.getJSONArray("arr");
					for (int i = 0; i < jArr.length(); i++) {
						jObj = jArr.getJSONObject(i);
						FaultItem f = new FaultItem();
						f.code = jObj.getString("pid");
						f.description = jObj.getString("guzhang");
						// Routing is by the first letter: P to group 0, B to 1, C to 2 and U to 3,
						// and any other code is dropped; "B1234", for example, goes to the body
						// group.
						if (f.code.startsWith("P")) {
							systemGroups.get(0).faults.add(f);
							systemGroups.get(0).hasFault = true;
						} else if (f.code.startsWith("B")) {
							systemGroups.get(1).faults.add(f);
							systemGroups.get(1).hasFault = true;
						} else if (f.code.startsWith("C")) {
							systemGroups.get(2).faults.add(f);
							systemGroups.get(2).hasFault = true;
						} else if (f.code.startsWith("U")) {
							systemGroups.get(3).faults.add(f);
							systemGroups.get(3).hasFault = true;
						}
					}
					noResults = false;
				}else{
					noResults = true;
				}

				// Letting the thread reach 100 is what makes the handler show the result.
				targetProgress = 100;
			} catch (JSONException e) {
				e.printStackTrace();
				targetProgress = 100;
				noResults = true;
			}
		}
	}

	class ViewHolder {
		public ImageView icon;
		public TextView label;
		public LinearLayout childContainer;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the thread can only be started once; later resumes must not start it again
		if (progressThread != null && progressThread.getState() == Thread.State.NEW)
			progressThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The interrupt ends the progress thread's loop, so it stops posting to the handler after
		// the screen is gone.
		if (progressThread != null)
			progressThread.interrupt();
	}
}
