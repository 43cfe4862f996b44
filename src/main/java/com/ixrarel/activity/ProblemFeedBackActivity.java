/*
 * Sends the typed feedback to the server on a worker thread and reports the outcome through
 * mHandler on the main thread. A success code shows the server's message and closes the screen; a
 * failure code shows the server's message and keeps the text for another try. An HTTP error, a
 * network error or bad JSON all show the network-failure text.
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
import android.widget.Toast;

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
 * - 问题反馈 -
 */
public class ProblemFeedBackActivity extends Activity implements View.OnClickListener {
	private ImageView imgBack;
	private Button btnConfirm;
	private EditText feedback_contents_edit;

	/**
	 * Built with the activity on the main thread, so its toasts and finish run there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MessageType.success) {
				Toast.makeText(getApplicationContext(), (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
				activityFinish();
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
		setContentView(R.layout.feedback);
		imgBack = (ImageView) findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
		feedback_contents_edit = (EditText) findViewById(R.id.feedback_contents_edit);
	}

	private void feedBack(final String content) {
		new Thread() {
			public void run() {
				try {
					// A new client per send; the request is one form field, "data", holding
					// GetCommand.feedBack's result for the user's id, the fixed label "问题反馈" and
					// the content, UTF-8 encoded.
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(GetCommand.RequestUrl);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("data", GetCommand.feedBack(
							SettingsUtils.getUserId(getApplicationContext()), "问题反馈", content)));
					Log.d("s", nvps.toString());
					post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
					HttpResponse responsePOST = client.execute(post);
					if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject object = new JSONObject(EntityUtils.toString(responsePOST.getEntity()));
						// Any code other than GetCommand.success maps to failed, and both carry
						// the server's message text.
						int what = object.getInt("code") == GetCommand.success ? MessageType.success : MessageType.failed;
						mHandler.obtainMessage(what, object.getString("message")).sendToTarget();
					} else {
						// A non-200 status is reported as a network failure, the same as a thrown
						// exception.
						mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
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
			// The text is trimmed; blank text is refused with a toast and nothing is sent, and
			// each confirm tap otherwise starts its own thread.
			String content = feedback_contents_edit.getText().toString().trim();
			if (content.isEmpty())
				Toast.makeText(getApplicationContext(), "反馈内容不能为空！", Toast.LENGTH_LONG).show();
			else
				feedBack(content);
		}
	}

}
