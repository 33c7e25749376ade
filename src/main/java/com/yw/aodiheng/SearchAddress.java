/*
 * Lets the user look up a place by text and hands its coordinates back to the screen that started
 * it. Every edit to the input asks GeoSearcher for suggestions and shows them in the list. Tapping
 * a suggestion, or pressing search with a non-empty keyword, geocodes that text. The resulting
 * coordinate list is returned as the "YWLatLngList" extra with RESULT_OK, and the screen closes.
 * Tapping the background or pressing back closes it without setting a result.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.yw.maputils.GeoSearcher;
import com.yw.model.YWLatLng;
import com.galletro.utils.HttpRequest;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAddress extends BaseActivity implements OnClickListener, HttpRequest.ResponseListener {
	/**
	 * 搜索输入
	 */
	private EditText searchInput;

	/**
	 * 列表
	 */
	private ListView listView;

	/**
	 * Request code that onResponse handles; responses with any other code are ignored.
	 */
	private final int defaultCode = 0;

	private Activity activity;

	private GeoSearcher searcher;

	/**
	 * 适配器
	 */
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address);
		App.getInstance().addActivity(this);
		activity = SearchAddress.this;
		findViewById(R.id.rl_bg).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.et_search);
		listView = (ListView) findViewById(R.id.lv);
		searcher = new GeoSearcher(activity);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// 搜索建议
				searcher.requestSuggestions(searchInput.getText().toString().trim(), new GeoSearcher.SuggestionListener() {
					@Override
					public void onSuggestions(List<String> datas) {
						// A null list keeps the previous adapter and visibility. A non-null list
						// replaces the adapter entirely, and only then is the list made visible.
						if (datas != null) {
							adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.search_address_item,
									R.id.tv, datas);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							listView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// adapter is the one built from the most recent suggestions, so position indexes
				// the list the user is looking at.
				searcher.geocode(adapter.getItem(position), new GeoSearcher.PoiResultListener() {
					@Override
					public void onPoiResult(ArrayList<YWLatLng> arrayList) {
						Intent intent = new Intent();
						// The caller reads this key together with RESULT_OK; both taps and the
						// search button return the same shape.
						intent.putParcelableArrayListExtra("YWLatLngList", arrayList);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		});
		applyTitleTheme();
	}

	private void applyTitleTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_bg:
			// Finishing here sets no result, so the caller receives the activity's default
			// canceled result.
			finish();
			break;
		case R.id.btn_search:
			String keyword = searchInput.getText().toString().trim();
			// A blank or whitespace-only keyword does nothing; the screen stays open.
			if (!TextUtils.isEmpty(keyword)) {
				searcher.geocode(keyword, new GeoSearcher.PoiResultListener() {
					@Override
					public void onPoiResult(ArrayList<YWLatLng> arrayList) {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("YWLatLngList", arrayList);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse(String url, int requestCode, String jsonStr) {
		try {
			JSONObject jo = new JSONObject(jsonStr);
			if (requestCode == defaultCode) {
				// Only a Code other than 1 is acted on, by toasting the server's Message; Code 1
				// is silently accepted.
				if (jo.getInt("Code") != 1) {
					ToastUtil.makeText(jo.getString("Message")).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 拦截返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
