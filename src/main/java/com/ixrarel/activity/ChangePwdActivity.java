/*
 * Sends a password change for the stored phone number and, on success, saves the new password
 * locally and closes. onClick first checks that both fields are non-empty, then a worker thread
 * posts the request and reports through mHandler, which shows the matching toast on the main
 * thread. The server codes GetCommand.success and GetCommand.failed, and any other value, map to
 * separate message types.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrarel.R;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONObject;

/**
 * - 修改密码 -
 */
public class ChangePwdActivity extends Activity implements OnClickListener {

	private ImageView imgBack;
	private EditText new_password;
	private EditText old_password;
	private Button btn_confirm;

	/**
	 * Created on the UI thread. failedBecauseOfNet covers any exception in the worker;
	 * failedBecauseOfServer covers a non-200 status or an unrecognised code.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MessageType.failedBecauseOfNet) {
				Toast.makeText(getApplicationContext(),
						R.string.failure_becauseOfNet, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == MessageType.failedBecauseOfServer) {
				Toast.makeText(getApplicationContext(),
						R.string.failure_becauseOfServer, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == MessageType.failed) {
				// msg.obj is the server's message string, cast for the Toast call.
				Toast.makeText(getApplicationContext(),
						(CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
			}else if (msg.what == MessageType.changePwdSuccess) {
				Toast.makeText(getApplicationContext(),
						"修改密码成功，请妥善保管好新密码！", Toast.LENGTH_SHORT).show();
				// Only success closes the screen; every failure leaves it open so the user can
				// retry.
				activityFinish();
			}
		};
	};

	@Override
	public void onClick(View v) {
		if ( v == imgBack) {
			activityFinish();
		} else if ( v == btn_confirm){
			// Only emptiness is checked; the passwords are sent exactly as typed, with no
			// trimming.
			if(old_password.getText().toString().isEmpty()){
				Toast.makeText(getApplicationContext(), "原密码不能为空", Toast.LENGTH_LONG).show();
			}else if(new_password.getText().toString().isEmpty()){
				Toast.makeText(getApplicationContext(), "新密码不能为空", Toast.LENGTH_LONG).show();
			}else{
				// Network work runs off the main thread. The field text is read inside run(), so
				// it reflects the fields at the moment the request is built.
				Thread t = new Thread() {
					public void run() {
						try {
							HttpClient client = new DefaultHttpClient();
							HttpPost post = new HttpPost(GetCommand.RequestUrl);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("data",
									GetCommand.modifyPwd(SettingsUtils.getPhoneNumber(getApplicationContext()), 
											old_password.getText().toString(), new_password.getText().toString())));
							UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
									HTTP.UTF_8);
							post.setEntity(ent);
							HttpResponse responsePOST = client.execute(post);
							if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								HttpEntity resEntity = responsePOST.getEntity();
								String strEntity = EntityUtils.toString(resEntity);
								Log.d("modify", strEntity);
								JSONObject object = new JSONObject(strEntity);
								// The code decides the outcome: success saves and closes, failed
								// shows the server's message, and any other value counts as a
								// server failure.
								int result = object.getInt("code");
								if (result == GetCommand.success) {
									// The local copy changes only after the server accepts the
									// change, so a failed request keeps the old stored password.
									SettingsUtils.setPassword(getApplicationContext(), new_password.getText().toString());
									mHandler.sendEmptyMessage(MessageType.changePwdSuccess);
								} else if (result == GetCommand.failed) {
									Message msg = mHandler.obtainMessage(MessageType.failed,
											object.getString("message"));
									msg.sendToTarget();
								} else {
									mHandler.sendEmptyMessage(MessageType.failedBecauseOfServer);
								}
							} else {
								mHandler.sendEmptyMessage(MessageType.failedBecauseOfServer);
							}
							// Releases the client's connections once a response has been handled;
							// this is reached on every path that does not throw.
							client.getConnectionManager().shutdown();
						} catch (Exception e) {
							// Any exception, whether from network, encoding or JSON parsing, is
							// reported as a network failure.
							Log.e("XXX", e.toString());
							mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
						}
					}

				};
				t.start();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏窗口标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_pwd);
		init();
	}

	/* 初始化布局 */
	private void init() {
		imgBack = (ImageView) findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		btn_confirm = (Button) findViewById(R.id.change_confirm);
		btn_confirm.setClickable(true);
		btn_confirm.setOnClickListener(this);
		old_password = (EditText) findViewById(R.id.old_password_text);
		new_password = (EditText) findViewById(R.id.new_password_text);
	};

	/* 关闭activity */
	private void activityFinish() {
		finish();
		// Applied right after finish() so the closing slide animation is used.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/* 设置返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed so the custom transition plays instead of the default one.
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
