/*
 * Lets the user type an activation code and submit it. Confirm checks that the field is not empty,
 * then runs activate on a new thread, which posts the code with the stored user id and sends
 * paySuccess, payFailed or failedBecauseOfNet to mHandler. On success the handler marks the user
 * info stale and calls refreshUserInfo. That starts another thread that fetches the profile by
 * phone number and stores the balance, virtual balance and grade. The stale flag is kept in
 * SettingsUtils and is cleared only after a full, successful refresh.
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

public class ActivateActivity extends Activity implements View.OnClickListener {
	private ImageView imgBack;
	private Button btnConfirm;
	private EditText charge_activate_input;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activate);
        init();
	}
	private void init()
	{
		imgBack=(ImageView)findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		btnConfirm=(Button)findViewById(R.id.activate_confirm);
		btnConfirm.setOnClickListener(this);
		charge_activate_input=(EditText)findViewById(R.id.charge_activate_input);
	}
	private void activityFinish()
	{
		finish();
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);		
	}
	/**
	 * Created on the main thread during construction, so results from the worker thread are
	 * handled on the UI thread, where toasts and refreshUserInfo can run.
	 */
	private Handler mHandler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MessageType.paySuccess)
			{
				Toast.makeText(getApplicationContext(), (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
				// The flag is set first because refreshUserInfo does nothing unless it is set.
				SettingsUtils.setNeedRefreshUserInfo(getApplicationContext(), true);
				refreshUserInfo();
			}
			else if(msg.what==MessageType.payFailed)
			{
				Toast.makeText(getApplicationContext(), (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
			}
			else if(msg.what==MessageType.failedBecauseOfNet)
				Toast.makeText(getApplicationContext(), "\u56e0\u4e3a\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u64cd\u4f5c\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
		}
		
	};
	/**
	 * Makes a blocking network call and reads the input field; onClick calls it only from a new
	 * thread.
	 */
	public void activate()
	{
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(GetCommand.RequestUrl);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			// The command pairs the stored user id with the code exactly as typed.
			String command = GetCommand.activate(SettingsUtils.getUserId(getApplicationContext()),charge_activate_input.getText().toString());
			nvps.add(new BasicNameValuePair("data",command));
			Log.d("pay", "activate request sent");
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
			post.setEntity(ent);
			HttpResponse responsePOST = client.execute(post);
			// A non-200 status posts no message, so the user sees no toast.
			if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = responsePOST.getEntity();
				String json = EntityUtils.toString(resEntity);
				Log.d("pay", json);
				JSONObject object = new JSONObject(json);
				int result = object.getInt("code");
				// Only success and failed codes are reported; any other code also posts nothing.
				if (result == GetCommand.success) {
					Message msg =new Message();
					msg.what = MessageType.paySuccess;
					msg.obj = object.getString("message");
					mHandler.sendMessage(msg);
				} else if(result==GetCommand.failed){
					Message msg =new Message();
					msg.what = MessageType.payFailed;
					msg.obj = object.getString("message");
					mHandler.sendMessage(msg);
					}
			}
		} catch (Exception e) {
			// 处理异常
			mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing unless the stale flag is set; otherwise the request runs on its own thread so
	 * the UI is not blocked.
	 */
	private void refreshUserInfo() {
		if (SettingsUtils.needRefreshUserInfo(getApplicationContext())) {
			Thread t = new Thread() {
				public void run() {
					try {
						// 定义HttpClient
						HttpClient client = new DefaultHttpClient();
						// 实例化HTTP方法
						HttpPost post = new HttpPost(GetCommand.RequestUrl);
						// 创建一个名值对列表
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						// The profile is looked up by the stored phone number, not by the user id
						// used for activation.
						String order = GetCommand
								.queryUserInfo(SettingsUtils.getPhoneNumber(getApplicationContext()));
						nvps.add(new BasicNameValuePair("data", order));
						Log.d("s", nvps.toString());
						UrlEncodedFormEntity ent = new UrlEncodedFormEntity(
								nvps, HTTP.UTF_8);
						post.setEntity(ent);
						HttpResponse responsePOST = client.execute(post);
						if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							HttpEntity resEntity = responsePOST.getEntity();
							String strEntity = EntityUtils.toString(resEntity);
							JSONObject object = new JSONObject(strEntity);
							int result = object.getInt("code");
							if (result == GetCommand.success) {
								// Here "message" is a JSON object with balance, virtual_balance
								// and grade, not a plain string as in activate.
								JSONObject user = object
										.getJSONObject("message");
								SettingsUtils.setCash(getApplicationContext(),
										user.getString("balance"));
								SettingsUtils
										.setYunBi(
												getApplicationContext(),
												user.getString("virtual_balance"));
								SettingsUtils.setGrade(getApplicationContext(),
										user.getString("grade"));
								// Cleared only after all three values are saved; if one getString
								// throws, the catch sets the flag again, even if some values were
								// already stored.
								SettingsUtils.setNeedRefreshUserInfo(
										getApplicationContext(), false);
							} 
							else
							{
								// A non-success code leaves the flag set, so a later call fetches
								// the profile again.
								SettingsUtils.setNeedRefreshUserInfo(
										getApplicationContext(), true);
							}
						}
						else
						{
							SettingsUtils.setNeedRefreshUserInfo(
									getApplicationContext(), true);
						}
					} catch (Exception e) {
						// 处理异常
						SettingsUtils.setNeedRefreshUserInfo(
								getApplicationContext(), true);
					}
				}
			};
			t.start();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key makes the exit use the custom animation instead of the default
		// one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	    }
	@Override
	public void onClick(View v) {
			if(v==imgBack)
			{
				activityFinish();
			}
			else if(v==btnConfirm){
				// Only an empty string is rejected; a code made of spaces still gets sent.
				if(charge_activate_input.getText().toString().isEmpty())
					{
						Toast.makeText(getApplicationContext(), "\u5145\u503c\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_LONG).show();
					}
				else
				{
					// Each tap on Confirm starts a new thread, so repeated taps send repeated
					// activation requests.
					new Thread()
					{
						public void run()
						{
							activate();
						}
					}.start();
				}
			}
	}

}
