/*
 * Handles a balance top-up: on open it fetches a notice text from the server for the remark line,
 * and on confirm it asks the server for an order for the typed amount. The server's order string
 * goes to Alipay's PayTask, and when the payment answer shows success the user's balance, virtual
 * balance and grade are fetched again into SettingsUtils. Every network step runs on a new thread
 * and reaches the views only by posting to mHandler.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ixrarel.R;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONObject;

/**
 * - 在线充值 -
 */
public class ChargeActivity extends Activity implements View.OnClickListener {
	private ImageView imgBack;
	private Button btnConfirm;
	private EditText charge_money_input;
	private TextView charge_money_remark;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; worker threads only post a what code with a String obj.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MessageType.getNoticeSuccess) {
				charge_money_remark.setText((CharSequence) msg.obj);
			} else if (msg.what == MessageType.chargeResult) {
				// The Alipay result string counts as paid only when it contains
				// resultStatus={9000}; any other answer leaves the balance as it was and just
				// shows a toast.
				if (((String) msg.obj).contains("resultStatus={9000}")) {
					Toast.makeText(getApplicationContext(), "充值成功！", Toast.LENGTH_LONG).show();
					// The flag is raised before the refetch and cleared by refreshUserInfo only on
					// success, so it stays set if that refetch fails.
					SettingsUtils.setNeedRefreshUserInfo(getApplicationContext(), true);
					refreshUserInfo();
				} else {
					Toast.makeText(getApplicationContext(), "充值未支付，余额未变。", Toast.LENGTH_LONG).show();
				}
			} else if (msg.what == MessageType.failed) {
				Toast.makeText(getApplicationContext(), (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
			} else if (msg.what == MessageType.failedBecauseOfNet) {
				Toast.makeText(getApplicationContext(), R.string.failure_becauseOfNet, Toast.LENGTH_LONG).show();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.charge);
		init();
		new Thread() {
			public void run() {
				try {
					// A non-success code leaves the remark as the layout had it; an HTTP error, a
					// network error or bad JSON all end as the network-failure toast.
					JSONObject object = new JSONObject(post(GetCommand.getChargeDescription()));
					if (object.getInt("code") == GetCommand.success)
						mHandler.obtainMessage(MessageType.getNoticeSuccess, object.getString("message")).sendToTarget();
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void init() {
		imgBack = (ImageView) findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		btnConfirm = (Button) findViewById(R.id.charge_confirm);
		btnConfirm.setOnClickListener(this);
		charge_money_input = (EditText) findViewById(R.id.charge_money_input);
		charge_money_remark = (TextView) findViewById(R.id.charge_money_remark);
	}

	/**
	 * Posts data to the server and returns the answer's body; throws on a failure or a non-200 status.
	 */
	private String post(String data) throws Exception {
		// A new client per call; the request carries one form field, "data", UTF-8 encoded, so
		// every command goes to the same URL and differs only in that field.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(GetCommand.RequestUrl);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("data", data));
		Log.d("s", nvps.toString());
		post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		HttpResponse responsePOST = client.execute(post);
		if (responsePOST.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new Exception("HTTP " + responsePOST.getStatusLine().getStatusCode());
		return EntityUtils.toString(responsePOST.getEntity());
	}

	private void charge(final String amount) {
		new Thread() {
			public void run() {
				try {
					// When the code is success, the server's message holds the order string for
					// Alipay; otherwise it holds the error text shown as a toast.
					JSONObject object = new JSONObject(post(GetCommand.charge(SettingsUtils.getUserId(getApplicationContext()), amount)));
					if (object.getInt("code") == GetCommand.success) {
						// the server's order info goes to Alipay; its answer goes to the handler
						String result = new PayTask(ChargeActivity.this).pay(object.getString("message"));
						mHandler.obtainMessage(MessageType.chargeResult, result).sendToTarget();
					} else
						mHandler.obtainMessage(MessageType.failed, object.getString("message")).sendToTarget();
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void refreshUserInfo() {
		new Thread() {
			public void run() {
				try {
					// The user is looked up by phone number; balance, virtual balance and grade
					// are stored as the server's strings, and a failure is only logged, leaving
					// the flag set.
					JSONObject object = new JSONObject(post(GetCommand.queryUserInfo(SettingsUtils.getPhoneNumber(getApplicationContext()))));
					if (object.getInt("code") == GetCommand.success) {
						JSONObject user = object.getJSONObject("message");
						SettingsUtils.setCash(getApplicationContext(), user.getString("balance"));
						SettingsUtils.setYunBi(getApplicationContext(), user.getString("virtual_balance"));
						SettingsUtils.setGrade(getApplicationContext(), user.getString("grade"));
						SettingsUtils.setNeedRefreshUserInfo(getApplicationContext(), false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void activityFinish() {
		finish();
		// Called after finish so the closing slide plays.
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so it closes with the same slide as the back arrow.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == imgBack) {
			activityFinish();
		} else if (v == btnConfirm) {
			// The trimmed text is sent as typed; blank input is refused before any thread starts.
			String amount = charge_money_input.getText().toString().trim();
			if (amount.isEmpty())
				Toast.makeText(getApplicationContext(), "充值金额不能为空！", Toast.LENGTH_LONG).show();
			else
				charge(amount);
		}
	}

}
