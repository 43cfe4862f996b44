/*
 * Lets the user type a licence plate, register it with the server, and return it to the caller. A
 * text watcher keeps the confirm and clear buttons in step with whether the field is empty.
 * Confirming trims the input and rejects it if it is empty or already in the comma-separated plate
 * list from SettingsUtils. Otherwise addCar runs on a background thread and posts a message code
 * to mHandler. On success the handler, on the main thread, adds the plate to the stored list, sets
 * RESULT_OK with the plate under "data" and closes the screen.
 */
package com.ixrarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrarel.R;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.SettingsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CarAddActivity extends Activity implements OnClickListener {

	private ImageButton delete;
	private ImageView imgBack;
	private Button confirm;

	private EditText tvCar;

	/**
	 * The trimmed plate from the last confirm. onClick sets it before addCar starts, and both the
	 * worker thread and the success branch of the handler read it, so it must be assigned first.
	 */
	String car = "";
	/**
	 * Created on the UI thread, so messages posted from the worker thread in addCar are handled
	 * where views and toasts may be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MessageType.addCarSuccess) {
				String carArray = SettingsUtils
						.getPlate(getApplicationContext());
				// New plates go to the front of the comma-separated list. With "A1,B2" stored and
				// car "C3" the result is "C3,A1,B2"; with an empty store it is just "C3".
				if (carArray.equals(""))
					carArray = car;
				else
					carArray = car + "," + carArray;
				SettingsUtils.setPlate(getApplicationContext(), carArray);
				Intent intent = new Intent();
				intent.putExtra("data", car);
				setResult(RESULT_OK, intent);
				activityFinish();
			}else if (msg.what == MessageType.addCarFailed) {
				Toast.makeText(getApplicationContext(),
						"因为网络问题，添加车辆失败！", Toast.LENGTH_LONG).show();
			}else if (msg.what == MessageType.failed) {
				// msg.obj carries the server's message string when the response code was not
				// success.
				Toast.makeText(getApplicationContext(), msg.obj.toString(),
						Toast.LENGTH_LONG).show();
			}else if (msg.what == MessageType.deleteCarSuccess) {
				try {
					// Parses the stored plate string as a JSON array and writes back its JSON
					// text. If parsing fails, the stack trace is printed and the store is left
					// unchanged.
					JSONArray plates = new JSONArray(SettingsUtils.getPlate(getApplicationContext()));
					Log.d("car", plates.toString());
					SettingsUtils.setPlate(getApplicationContext(), plates.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (msg.what == MessageType.deleteCarFailed) {
				Toast.makeText(getApplicationContext(), "因为网络问题，删除车辆失败！",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.car_add);
		init();
	}

	private void init() {
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		delete = (ImageButton) findViewById(R.id.clear);
		delete.setOnClickListener(this);
		confirm = (Button) findViewById(R.id.confirm_car);
		confirm.setOnClickListener(this);
		tvCar = (EditText) findViewById(R.id.tvCar);
		// Called once before any typing so the first state matches the empty field: confirm is
		// disabled and clear is hidden.
		setConfirmButton();
		setDeleteImg();
		tvCar.addTextChangedListener(new TextWatcher() {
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
				// Re-evaluated after every edit, including the setText("") done by the clear
				// button.
				setConfirmButton();
				setDeleteImg();
			}
		});

		tvCar.setFocusable(true);
		tvCar.setFocusableInTouchMode(true);
		tvCar.requestFocus();
		// Places the cursor after any text already in the field.
		tvCar.setSelection(tvCar.length());

		// show the soft keyboard shortly after the view is laid out
		Timer timer = new Timer();
		// The task runs on the Timer's own thread after 100 ms. It runs only once, so cancel()
		// then lets that timer thread end.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) tvCar
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(tvCar, 0);
				timer.cancel();
			}
		}, 100);
	}

	private void setConfirmButton() {
		// An empty field disables confirm and shows the disabled drawable. Any text, even only
		// spaces, enables it, because trimming happens later in onClick.
		if (tvCar.getText().toString().equals("")
				|| tvCar.getText().toString() == null) {
			confirm.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.pay_remain_unable));
			confirm.setEnabled(false);
		} else {
			confirm.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_pay_remain_selector));
			confirm.setEnabled(true);
		}
	}

	private void setDeleteImg() {
		if (tvCar.getText().toString().equals("")
				|| tvCar.getText().toString() == null) {
			// GONE also removes the clear button from layout while the field is empty.
			delete.setVisibility(View.GONE);
		} else {
			delete.setVisibility(View.VISIBLE);
		}
	}

	private void activityFinish() {
		// Every exit path comes through here so the same slide transition plays.
		// overridePendingTransition is called right after finish() for it to apply.
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed so the custom transition plays instead of the default one.
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == imgBack) {
			activityFinish();
		} else if (v == delete) {
			tvCar.setText("");
		} else if (v == confirm) {
			// The input is trimmed, so "  A1 " is checked and sent as "A1". The empty check below
			// catches input that was only spaces.
			car = tvCar.getText().toString().trim();
			if (car.isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.car_not_null,
						Toast.LENGTH_SHORT).show();
			} else if (Arrays.asList(SettingsUtils
					.getPlate(getApplicationContext()).split(",")).contains(car)) {
				Toast.makeText(getApplicationContext(),
						"该车牌号码已经在您的车辆列表中了。", Toast.LENGTH_SHORT).show();
				activityFinish();
			} else {
				addCar();
			}
		}
	}

	/**
	 * Sends one form field, "data", built by GetCommand.addPlate from the stored phone number, the
	 * plate and "1", to GetCommand.RequestUrl as UTF-8. HTTP 200 with code equal to
	 * GetCommand.success sends addCarSuccess. HTTP 200 with any other code sends failed with the
	 * server's message. Any other status, or any exception (including unparsable JSON or a missing
	 * field), sends addCarFailed.
	 */
	private void addCar() {
		// Network I/O runs off the main thread, and results reach the UI only through mHandler.
		Thread t = new Thread() {
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(GetCommand.RequestUrl);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data",
							GetCommand.addPlate(SettingsUtils.getPhoneNumber(getApplicationContext()), car, "1")));
					Log.d("s", params.toString());
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
							HTTP.UTF_8);
					post.setEntity(ent);
					HttpResponse responsePOST = client.execute(post);
					if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity resEntity = responsePOST.getEntity();
						JSONObject object = new JSONObject(EntityUtils
								.toString(resEntity));
						if (object.getInt("code") == GetCommand.success) {
							mHandler.sendEmptyMessage(MessageType.addCarSuccess);
						} else {
							Message msg = mHandler.obtainMessage(MessageType.failed,
									object.getString("message"));
							msg.sendToTarget();
						}
					} else {
						mHandler.sendEmptyMessage(MessageType.addCarFailed);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MessageType.addCarFailed);
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

}
