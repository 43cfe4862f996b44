/*
 * Lets the user edit their nickname: the field starts with the stored nickname, the confirm and
 * clear controls follow whether the text is empty, and confirm posts the trimmed name to the
 * server on a worker thread. On a success code the name is saved locally, the result is set to
 * ActivityResultSuccess and the screen closes; server or network failures come back through
 * mHandler as toasts. Cancel and the back key both close the screen with the slide animation.
 */
package com.ixrarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;

import com.ixrarel.R;
import com.ixrarel.event.ActivityCode;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.SettingsUtils;

import java.util.ArrayList;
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
import org.json.JSONObject;

public class SetNickNameActivity extends Activity implements OnClickListener{
	
	private Button cancel;
	private Button confirm;
	private EditText tvName;
	private ImageButton delete;
	
	
	/**
	 * Turns the worker thread's failure codes into toasts on the main thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==MessageType.failedBecauseOfNet){
				// network error
				Toast.makeText(getApplicationContext(),R.string.failure_becauseOfNet, Toast.LENGTH_SHORT).show();
			}else if(msg.what==MessageType.failedBecauseOfServer){
				// server error
				Toast.makeText(getApplicationContext(),R.string.failure_becauseOfServer, Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_nickname);
		init();
	}
	
	@SuppressLint("NewApi")
	private void init(){
		delete = (ImageButton)findViewById(R.id.clear);
		delete.setOnClickListener(this);
		
		cancel = (Button)findViewById(R.id.cancel_nickname);
		cancel.setOnClickListener(this);
		confirm = (Button)findViewById(R.id.confirm_nickname);
		confirm.setOnClickListener(this);
		
		tvName = (EditText)findViewById(R.id.tvNickName);
		String name = SettingsUtils.getNickName(getApplicationContext());
		// The stored nickname is prefilled only when it is non-empty.
		if(!name.isEmpty())
			tvName.setText(name);
		// Run once here so the controls match the prefilled text, then again by the watcher after
		// every edit.
		setConfirmButton();
		setDeleteImg();
		tvName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				setConfirmButton();
				setDeleteImg();
			}
		});
		tvName.setFocusable(true);
		tvName.setFocusableInTouchMode(true);
		tvName.requestFocus();
		// Puts the cursor after the prefilled text.
		tvName.setSelection(tvName.length());
		
		// Shows the soft keyboard one second later; the task cancels its timer after its single
		// run.
		Timer timer = new Timer();
		 timer.schedule(new TimerTask() {
		     public void run() {
		         InputMethodManager inputManager = (InputMethodManager) tvName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		         inputManager.showSoftInput(tvName, 0);
		         timer.cancel();
		     }
		 },1000);
	}
	
	/**
	 * Confirm is green and enabled only while the field has text; whitespace-only text still
	 * enables it, which onClick catches by trimming.
	 */
	private void setConfirmButton(){
		if(!tvName.getText().toString().equals("")&&tvName.getText().toString()!=null){
			confirm.setTextColor(getResources().getColor(R.color.green));
			confirm.setEnabled(true);
		}else{
			confirm.setTextColor(getResources().getColor(R.color.gray));
			confirm.setEnabled(false);
		}
	}
	
	/**
	 * The clear button shows only while there is text to clear.
	 */
	private void setDeleteImg(){
		if(!tvName.getText().toString().equals("")&&tvName.getText().toString()!=null){
			delete.setVisibility(View.VISIBLE);
		}else{
			delete.setVisibility(View.GONE);
		}
	}
	
	private void activityFinish(){
		this.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		if(v==delete){
			tvName.setText("");
		}else if(v==cancel){
			activityFinish();
		}else if(v==confirm){
			// Trimming means input such as "   " gets the nick_name_not_null toast instead of a
			// request.
			final String name = tvName.getText().toString().trim();
			if(name.equals(""))
				Toast.makeText(getApplicationContext(), R.string.nick_name_not_null, Toast.LENGTH_SHORT).show();
			else{
				Thread t = new Thread() {
					public void run() {
						try {

							HttpClient client = new DefaultHttpClient();

							HttpPost post = new HttpPost(GetCommand.RequestUrl);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// Sends the stored phone number and the new name, with an empty string
							// as the third argument.
							params.add(new BasicNameValuePair("data", GetCommand.modifyUserInfo(SettingsUtils.getPhoneNumber(getApplicationContext()),name,"")));
							Log.d("s",params.toString());
							UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
							post.setEntity(ent);
							HttpResponse responsePOST = client.execute(post);
							if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								HttpEntity resEntity = responsePOST.getEntity();
								String strEntity = EntityUtils.toString(resEntity);
								Log.d("modify",strEntity);
								JSONObject jsonObject = new JSONObject(strEntity);
								int code = jsonObject.getInt("code");

								if (code == GetCommand.success) {
									// The local nickname changes only after the server answers
									// with the success code.
									SettingsUtils.setNickName(getApplicationContext(), name);
									setResult(ActivityCode.ActivityResultSuccess);
									activityFinish();
								} else {
									mHandler.sendEmptyMessage(MessageType.failedBecauseOfServer);
								}

							} else {
								mHandler.sendEmptyMessage(MessageType.failedBecauseOfServer);
							}

							client.getConnectionManager().shutdown();
						} catch (Exception e) {
							// Any exception, including a body that is not valid JSON, is reported
							// to the user as a network failure.
							Log.e("XXX",e.toString());
							mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
						}
					};
				};
				t.start();
			}
		}
	}

}
