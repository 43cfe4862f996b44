/*
 * Collects a wash order's place, car and, for a booked order, its time, then sends an Order to
 * LocationSetAccurateActivity and closes itself once that screen answers OK. The place travels as
 * one string of address, longitude and latitude joined by StringHelper.PLACE_FIELDS, coming from
 * the starting intent or from LocationSetActivity; the car comes from the saved plates or from
 * CarSetActivity. Confirming also moves the place to the front of the saved address history.
 */
package com.ixrarel.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.map.MapView;
import com.ixrarel.R;
import com.ixrarel.adapter.Order;
import com.ixrarel.util.SettingsUtils;
import com.ixrarel.util.StringHelper;

import java.util.Calendar;

/**
 * - 洗车下单 - 选择时间（预约）、地点和车辆
 */
public class OrderSetActivity extends WrapperActivity implements View.OnClickListener {

	/**
	 * These codes tell onActivityResult which screen answered.
	 */
	private static final int PLACE_REQUEST_CODE = 1;
	private static final int CAR_REQUEST_CODE = 2;
	private static final int ORDER_REQUEST_CODE = 3;

	private ImageView imgBack;
	private RelativeLayout timeLayout;
	private RelativeLayout placeLayout;
	private RelativeLayout carLayout;
	private TextView tvTime;
	private TextView tvPlace;
	private TextView tvCar;
	private Button btnConfirm;

	/**
	 * Taken from the "IsPreview" extra: true means a booked order with a chosen time, false an
	 * order for now.
	 */
	private boolean isPreview;
	private String data;   //地址-经度-纬度
	/**
	 * Set only by chooseTime; stays null until a time is picked.
	 */
	private String time;
	/**
	 * Null means no plate is chosen, and confirm refuses then.
	 */
	private String car;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_set);
		isPreview = getIntent().getBooleanExtra("IsPreview", false);
		data = getIntent().getStringExtra("data");
		init();
		mMapView = (MapView) findViewById(R.id.bmapView);
		initMap();
		initValue();
	}

	private void init() {
		imgBack = (ImageView) findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);

		timeLayout = (RelativeLayout) findViewById(R.id.order_set_time);
		timeLayout.setOnClickListener(this);
		placeLayout = (RelativeLayout) findViewById(R.id.order_set_place);
		placeLayout.setOnClickListener(this);
		carLayout = (RelativeLayout) findViewById(R.id.order_set_car);
		carLayout.setOnClickListener(this);

		tvTime = (TextView) findViewById(R.id.order_set_time_text);
		tvPlace = (TextView) findViewById(R.id.order_set_place_text);
		tvCar = (TextView) findViewById(R.id.order_set_car_text);

		btnConfirm = (Button) findViewById(R.id.water_confirm);
		btnConfirm.setOnClickListener(this);
	}

	private void initValue() {
		if (!isPreview) {
			// An order for now takes the current time at confirm, so the time row is hidden.
			timeLayout.setVisibility(View.GONE);
		}
		if (data != null) {
			// split reads PLACE_FIELDS as a regular expression; part 0 is the address.
			tvPlace.setText(data.split(StringHelper.PLACE_FIELDS)[0]);
		}
		// 默认车辆为第一个车牌
		String plates = SettingsUtils.getPlate(getApplicationContext());
		// Plates are stored as one comma-separated string; an empty one leaves car null, and for
		// "P1,P2" the screen starts with P1.
		if (!plates.equals("")) {
			car = plates.split(",")[0];
			tvCar.setText(car);
		}
	}

	/**
	 * 预约时间：先选日期，再选时间
	 */
	private void chooseTime() {
		// One Calendar is shared by both dialogs: the date is set first, then the time dialog
		// opens from the date callback and sets hour and minute on the same object.
		final Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker's month is zero-based like Calendar's, so it passes straight through;
				// hour and minute still hold the current values until the time dialog sets them.
				c.set(year, monthOfYear, dayOfMonth);
				new TimePickerDialog(OrderSetActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						c.set(Calendar.HOUR_OF_DAY, hourOfDay);
						c.set(Calendar.MINUTE, minute);
						// Seconds are zeroed, so picking 9:05 gives a time ending in 09:05:00.
						c.set(Calendar.SECOND, 0);
						time = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
						tvTime.setText(time);
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * 地址历史：最新的在前，不重复
	 */
	private void saveHistory() {
		// The current place comes first, then the old entries without blanks or copies of it;
		// history "B,A,C" with data "A" becomes "A,B,C".
		StringBuilder history = new StringBuilder(data);
		for (String s : SettingsUtils.getHistoryAdress(getApplicationContext()).split(",")) {
			if (!s.equals("") && !s.equals(data)) {
				history.append(",").append(s);
			}
		}
		SettingsUtils.setHistoryAdress(getApplicationContext(), history.toString());
	}

	private void confirm() {
		// Checks run place, then car, then time for booked orders, each stopping with its own
		// toast before anything is saved.
		if (data == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.please_choose_location), Toast.LENGTH_LONG).show();
			return;
		}
		if (car == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.car_not_null), Toast.LENGTH_LONG).show();
			return;
		}
		if (isPreview && time == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.book_time_hint), Toast.LENGTH_LONG).show();
			return;
		}
		// History is saved before the next screen opens, so it keeps the place even if that screen
		// is left.
		saveHistory();

		Order order = new Order();
		if (isPreview) {
			order.setType("preview");
			order.setTime(time);
		} else {
			order.setType("now");
			order.setTime(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString());
		}
		order.setOrder_adress(data.split(StringHelper.PLACE_FIELDS)[0]);
		// Part 1 is the longitude and part 2 the latitude, following the
		// address-longitude-latitude order of data.
		order.setOrder_longitude(data.split(StringHelper.PLACE_FIELDS)[1]);
		order.setOrder_latitude(data.split(StringHelper.PLACE_FIELDS)[2]);
		order.setCar_number(car);

		Intent intent = new Intent();
		intent.setClass(this, LocationSetAccurateActivity.class);
		intent.putExtra("from", "order");
		intent.putExtra("data", data);
		intent.putExtra("order", order);
		// The raw place string goes along with the Order; an OK answer under ORDER_REQUEST_CODE
		// closes this screen as well.
		startActivityForResult(intent, ORDER_REQUEST_CODE);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	public void onClick(View v) {
		if (v == imgBack) {
			activityFinish();
		} else if (v == timeLayout) {
			chooseTime();
		} else if (v == placeLayout) {
			Intent intent = new Intent();
			intent.setClass(this, LocationSetActivity.class);
			// The current place is passed on only when one is already chosen.
			if (data != null)
				intent.putExtra("data", data);
			startActivityForResult(intent, PLACE_REQUEST_CODE);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		} else if (v == carLayout) {
			Intent intent = new Intent();
			intent.setClass(this, CarSetActivity.class);
			startActivityForResult(intent, CAR_REQUEST_CODE);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		} else if (v == btnConfirm) {
			confirm();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A screen that ends without RESULT_OK changes nothing, and the returned intent is read
		// only after this check.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == PLACE_REQUEST_CODE) {
			data = intent.getStringExtra("data");
			tvPlace.setText(data.split(StringHelper.PLACE_FIELDS)[0]);
		} else if (requestCode == CAR_REQUEST_CODE) {
			car = intent.getStringExtra("data");
			tvCar.setText(car);
		} else if (requestCode == ORDER_REQUEST_CODE) {
			finish();
		}
	}

	private void activityFinish() {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void dealWithNetErr() {
	}

	@Override
	protected void loadDriverInMap() {
	}
}
