/*
 * Lets the user choose a location and hands it back to the calling activity as a "data" extra with
 * RESULT_OK. The screen shows saved history entries and runs Baidu POI keyword searches in one
 * city, both as the user types and when confirm is pressed. Searches run asynchronously;
 * onGetPoiResult refills listMsg, the list the search adapter was built on, and then switches the
 * search list into view. Picking a history entry or the current stored address returns at once.
 * Picking a search result first opens LocationSetAccurateActivity, and its RESULT_OK reply is
 * passed straight back to this screen's caller.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.ixrarel.R;
import com.ixrarel.adapter.MapData;
import com.ixrarel.adapter.PoiSearchAdapter;
import com.ixrarel.util.SettingsUtils;
import com.ixrarel.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationSetActivity extends Activity implements
		View.OnClickListener, OnGetPoiSearchResultListener {

	private ImageButton bacK_button;
	private Button confirm_button;
	private ImageButton clear;
	private ListView listHistory;
	private ListView listSearch;
	private EditText tvPlace;
	private LinearLayout histroy_empty;
	private LinearLayout history_layout;
	private RelativeLayout start_place_layout;
	private RelativeLayout empty_layout;
	private TextView empty_notice_text;
	private TextView empty_result_text;
	/**
	 * The search adapter is given this same list object, so results must be written into it in
	 * place (clear and add) for notifyDataSetChanged to show them.
	 */
	private List<MapData> listMsg = new ArrayList<MapData>();
	private PoiSearchAdapter adapter;
	private String adress = "";
	private String longitude = "", latitude = "";
	private PoiSearch mPoiSearch = null;
	/**
	 * Only a starting value; onCreate replaces it with the city from settings and falls back to
	 * this when that is empty.
	 */
	private String city = "杭州";

	/**
	 * History entries from the comma-separated saved string, one whole entry per element; the list
	 * row at a given position maps to the element at the same index.
	 */
	private String listdata[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_position);
		String history = SettingsUtils.getHistoryAdress(getApplicationContext());
		// Splitting an empty string gives a one-element array holding "", which is why emptiness
		// is tested later with listdata[0].length() == 0.
		listdata = history.split(",");
		// 获取地址
		String strData = getIntent().getStringExtra("data");
		if (strData != null) {
			// The incoming extra is expected to hold at least three fields separated by
			// StringHelper.PLACE_FIELDS: address, longitude, latitude.
			adress = strData.split(StringHelper.PLACE_FIELDS)[0];
			longitude = strData.split(StringHelper.PLACE_FIELDS)[1];
			latitude = strData.split(StringHelper.PLACE_FIELDS)[2];
		} else {
			adress = SettingsUtils.getAddress(getApplicationContext());
			longitude = SettingsUtils.getLongitude(getApplicationContext());
			latitude = SettingsUtils.getLatitude(getApplicationContext());
		}
		city=SettingsUtils.getCity(getApplicationContext());
		if(city.isEmpty()){
			city = "杭州";
		}

		init();
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
	}

	/**
	 * Builds one map per history entry, in array order, keyed by "txtplace" to match the
	 * SimpleAdapter's from/to binding.
	 */
	private List<Map<String, Object>> getData() {
		// 数据源
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (listdata[0].length() > 0) {
			for (String g : listdata) {
				Map<String, Object> map = new HashMap<String, Object>();
				// Only the first field (the address) is shown, while a click returns the full
				// entry from listdata.
				map.put("txtplace", g.split(StringHelper.PLACE_FIELDS)[0]);
				list.add(map);
			}

		}

		return list;
	}

	private void init() {
		bacK_button = (ImageButton) findViewById(R.id.bacK_button);
		bacK_button.setClickable(true);
		bacK_button.setOnClickListener(this);

		clear = (ImageButton) findViewById(R.id.clear);
		clear.setClickable(true);
		clear.setOnClickListener(this);

		confirm_button = (Button) findViewById(R.id.confirm_button);
		confirm_button.setOnClickListener(this);

		tvPlace = (EditText) findViewById(R.id.search_keywords);
		// The text is set before the TextWatcher is attached further down, so filling in the
		// initial address does not start a search.
		tvPlace.setText(adress);
		// Puts the cursor after the prefilled text.
		tvPlace.setSelection(tvPlace.length());
		if (tvPlace.length() > 0) {
			clear.setVisibility(View.VISIBLE);
		}

		// 查询历史记录
		histroy_empty = (LinearLayout) findViewById(R.id.histroy_empty);
		listHistory = (ListView) findViewById(R.id.list);
		ListAdapter historyAdapter = new SimpleAdapter(this, getData(),
				R.layout.item_place, new String[] { "txtplace" },
				new int[] { R.id.txtplace });
		listHistory.setAdapter(historyAdapter);
		listHistory.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Returns the raw stored history string as the result, not a re-joined
				// address/longitude/latitude triple.
				intent.putExtra("data", listdata[position]);
				setResult(RESULT_OK, intent);
				activityFinish();
			}
		});
		start_place_layout = (RelativeLayout) findViewById(R.id.start_place_layout);
		start_place_layout.setClickable(true);
		start_place_layout.setOnClickListener(this);

		empty_layout = (RelativeLayout) findViewById(R.id.empty);
		empty_notice_text = (TextView) findViewById(R.id.empty_notice_text);
		empty_result_text = (TextView) findViewById(R.id.empty_result_text);

		tvPlace.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit that leaves text triggers a page 0 search; results arrive later in
				// onGetPoiResult. The watcher uses listSearch and history_layout, which are
				// assigned later in init but before any user edit can fire it.
				if (s.toString().length() > 0) {
					clear.setVisibility(View.VISIBLE);
					mPoiSearch
							.searchInCity((new PoiCitySearchOption())
									.city(city).keyword(s.toString()).pageNum(0));
				} else {
					// Emptying the field, including through the clear button, hides the search
					// results and shows the history again.
					clear.setVisibility(View.GONE);
					listSearch.setVisibility(View.GONE);
					history_layout.setVisibility(View.VISIBLE);
				}
			}
		});

		// Shows the empty-history views when the saved history string was empty.
		if (listdata[0].length() == 0) {
			empty_layout.setVisibility(View.VISIBLE);
			histroy_empty.setVisibility(View.VISIBLE);
		}
		listSearch = (ListView) findViewById(R.id.listSearch);

		adapter = new PoiSearchAdapter(getApplicationContext(), listMsg);
		listSearch.setAdapter(adapter);

		listSearch.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MapData mapData = listMsg.get(position);
				Intent intent = new Intent();
				intent.putExtra("from", "location");
				// The address, longitude and latitude are joined with "-" for the follow-up
				// screen.
				intent.putExtra("data", mapData.getAdress() + "-"
						+ mapData.getLongitude() + "-" + mapData.getLatitude());
				intent.setClass(LocationSetActivity.this,
						LocationSetAccurateActivity.class);
				// The reply is handled in onActivityResult, which does not check this request
				// code.
				startActivityForResult(intent, 1);
			}
		});

		history_layout = (LinearLayout) findViewById(R.id.empty_layout);
	}

	private void activityFinish() {
		finish();
		// Called after finish() so that the close uses the custom slide animation.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same animated close and is consumed so the default
		// handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();// 销毁当前activity
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Passes the follow-up screen's result Intent back to this screen's caller unchanged;
			// any result other than RESULT_OK leaves this screen open.
			setResult(RESULT_OK, data);
			Log.d("loc", data.getStringExtra("data"));
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == bacK_button) {
			activityFinish();
		} else if (v == confirm_button) {
			// Surrounding spaces are trimmed, so input made only of spaces counts as empty and
			// shows the prompt instead of searching.
			String place = tvPlace.getText().toString().trim();
			if (!place.isEmpty()) {
				mPoiSearch.searchInCity((new PoiCitySearchOption()).city(city)
						.keyword(place).pageNum(0));
			} else {
				Toast.makeText(getApplicationContext(), "请输入地址", Toast.LENGTH_LONG).show();
			}
		} else if (v == start_place_layout) {// 地址
			Intent intent = new Intent();
			// Returns the address and coordinates held in settings, joined with "-", without any
			// search.
			intent.putExtra(
					"data",
					SettingsUtils.getAddress(getApplicationContext()) + "-"
							+ SettingsUtils.getLongitude(getApplicationContext())
							+ "-"
							+ SettingsUtils.getLatitude(getApplicationContext()));
			setResult(RESULT_OK, intent);
			activityFinish();
		} else if (v == clear) {
			// Clearing fires afterTextChanged with empty text, which resets the visible lists.
			tvPlace.setText("");
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the search instance before the activity is torn down.
		mPoiSearch.destroy();// 释放poi检索实例
		super.onDestroy();
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// A null result or RESULT_NOT_FOUND leaves the current list and visibility as they were.
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Replaces the previous results rather than appending, so each search shows only its
			// own page 0 POIs.
			listMsg.clear();
			for (PoiInfo p : result.getAllPoi()) {
				listMsg.add(new MapData(p.address, String.valueOf(p.location.longitude), String.valueOf(p.location.latitude)));
			}

			history_layout.setVisibility(View.GONE);
			listSearch.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			return;
		}
		// Error codes other than the three handled here are ignored without feedback.
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
			String strInfo = "在";
			// Each suggested city is followed by a comma, so cities A and B produce "在A,B,找到结果".
			for (CityInfo cityInfo : result.getSuggestCityList()) {
				strInfo += cityInfo.city;
				strInfo += ",";
			}
			strInfo += "找到结果";
			Toast.makeText(this, strInfo, Toast.LENGTH_LONG).show();
		}
	}
}
