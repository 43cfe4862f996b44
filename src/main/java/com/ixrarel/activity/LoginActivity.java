/*
 * Runs one screen in three modes: sign in with phone and password, sign in with phone and SMS
 * code, or register. The mode comes from the "logintype" intent extra and sets which parts of a
 * single layout are shown. A click is validated on the UI thread, then a background thread posts a
 * "data" form field built by GetCommand through httpMethod and hands the raw response string to
 * mHandler with a message type. mHandler parses the JSON "code", shows toasts, saves phone,
 * password or code through SettingsUtils on success and opens MainActivity. A Timer drives a
 * 60-step countdown on the get-code button through the same handler, so all view changes happen on
 * the main thread.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrarel.R;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.CodeChange;
import com.ixrarel.util.SettingsUtils;
import com.ixrarel.util.StringHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Created lazily by getHttpClient and kept in this static field, so the first call builds it
	 * and later calls return the same instance.
	 */
	static HttpClient httpClient;

	private EditText phone;
	private EditText password;
	private EditText code;

	private TextView title;
	private TextView cannotLogin,agree;
	private TextView login,register,erect;
	private ImageView ivBack;
	private CheckBox cbAgree;
	private Button getCode;
	private Button confirm;

	private Timer codeTimer;
	private View line;
	private Handler mHandler;

	private LinearLayout register_layout,password_layout,code_layout,agree_layout,btn_layout;

	private static final int codeLength = 6;
	private static long timeLimit = 60*1000;
	private long sendTime = 0L;
	private String phoneStr;
	private String pwdStr;
	private String codeStr;

	/**
	 * Set when a code request starts; the handler's empty-response branch resets the countdown
	 * only while this is true, so a failed login does not touch the get-code button.
	 */
	private boolean isSend = false;
	/**
	 * Number shown on the get-code button; the handler shows it, then decrements it once per timer
	 * tick, and resets it to 60 when the countdown ends or a code request fails.
	 */
	private int countDown = 60;

	/**
	 * Defaults to password login; onCreate may replace it from the intent extra before initView
	 * reads it.
	 */
	private loginType logintype = loginType.login_password;

	private enum loginType {
		login_password,
		login_code,
		register
	}

	/**
	 * Handles every clickable view, told apart by reference comparison. The mode-switch views
	 * relaunch this activity with a new "logintype" extra and then finish the current instance.
	 */
	public void onClick(View v) {
		if(v == cannotLogin){
			Intent intent = new Intent();
			intent.putExtra("logintype", "code");
			intent.setClass(LoginActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			activityStart();
		}
		else if(v == agree){
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, NoticeActivity.class);
			intent.putExtra("data", "agree");
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_out, R.anim.push_right_in);
		}
		else if(v == register){
			Intent intent = new Intent();
			intent.putExtra("logintype", "register");
			intent.setClass(LoginActivity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			activityStart();
		}else if(v == getCode || v == login || v == confirm){
			// toString never returns null, so emptiness alone decides between the phone-format
			// check and the empty-phone toast.
			phoneStr = phone.getText().toString().trim();
			if(phoneStr != null && !phoneStr.isEmpty()){
				if(!StringHelper.isMobileNum(phoneStr)){
					Toast.makeText(getApplicationContext(), "请输入正确的手机号码！", Toast.LENGTH_LONG).show();
				}else if(v == getCode){
					Toast.makeText(getApplicationContext(), "验证码正在发送中，请耐心等待！", Toast.LENGTH_LONG).show();
					countDown = 60;
					isSend = true;
					sendTime = System.currentTimeMillis();
					getCode.setBackgroundResource(R.drawable.btn_getcode_white);
					getCode.setEnabled(false);
					codeTimer = new Timer();
					codeTimer.scheduleAtFixedRate(new TimerTask(){

						@Override
						public void run() {
							mHandler.sendEmptyMessage(MessageType.codeTimer);
						}

					}, 0, 1000);
					Thread t = new Thread(){
						public void run()
						{
							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("data", GetCommand.getToken(phoneStr)));
							Log.d("s", params.toString());
							String s = httpMethod(params);
							// s is null when httpMethod failed or the status was not 200; the
							// handler treats null or empty as a network failure.
							Message msg = mHandler.obtainMessage(MessageType.getCodeFinish, s);
							msg.sendToTarget();
						}
					};
					t.start();
				}else if(v == login){
					// Only two login modes are handled here; in register mode initView hides the
					// login view, and confirm is used instead.
					if(logintype == loginType.login_password ){
						pwdStr = password.getText().toString().trim();
						if(pwdStr != null && !pwdStr.isEmpty()){
							Thread t = new Thread(){
								public void run()
								{
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("data", GetCommand.login_pwd(phoneStr, pwdStr)));
									String s = httpMethod(params);
									Log.d("s", String.valueOf(s));
									Message msg = mHandler.obtainMessage(MessageType.loginFinish, s);
									msg.sendToTarget();
								}
							};
							t.start();
						}else{
							Toast.makeText(getApplicationContext(), "密码不能为空！", Toast.LENGTH_LONG).show();
						}
					}else if(logintype == loginType.login_code){
						codeStr = code.getText().toString().trim();
						if(codeStr != null && !codeStr.isEmpty()){
							Thread t = new Thread(){
								public void run()
								{
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("data", GetCommand.login(phoneStr, codeStr)));
									String s = httpMethod(params);
									Log.d("s", String.valueOf(s));
									Message msg = mHandler.obtainMessage(MessageType.loginFinish, s);
									msg.sendToTarget();
								}
							};
							t.start();
						}else{
							Toast.makeText(getApplicationContext(), "验证码不能为空！", Toast.LENGTH_LONG).show();
						}
					}
				}else if(v == confirm){
					codeStr = code.getText().toString().trim();
					if(codeStr != null && !codeStr.isEmpty()){
						if(!cbAgree.isChecked()) {
							Toast.makeText(getApplicationContext(), "请阅读并同意软件使用协议！", Toast.LENGTH_LONG).show();
						}else{
							pwdStr = password.getText().toString().trim();
							if(pwdStr != null && !pwdStr.isEmpty()){
								if(!SettingsUtils.getCode(getApplicationContext()).equals(codeStr)){
									Toast.makeText(getApplicationContext(), "请输入正确的验证码", Toast.LENGTH_LONG).show();
								}else{
									Thread t = new Thread(){
										public void run()
										{
											ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
											params.add(new BasicNameValuePair("data", GetCommand.register(phoneStr, pwdStr, codeStr)));
											String s = httpMethod(params);
											Log.d("s", String.valueOf(s));
											Message msg = mHandler.obtainMessage(MessageType.registerFinish, s);
											msg.sendToTarget();
										}
									};
									t.start();
								}
							}else{
								Toast.makeText(getApplicationContext(), "密码不能为空！", Toast.LENGTH_LONG).show();
							}
						}
					}else{
						Toast.makeText(getApplicationContext(), "验证码不能为空！", Toast.LENGTH_LONG).show();
					}
				}
			}else{
				Toast.makeText(getApplicationContext(), "请输入手机号码！", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.register);

		// The extra is read only here, so the mode is fixed for the life of this instance;
		// onNewIntent stores a later intent but does not re-read it.
		String strType = this.getIntent().getStringExtra("logintype");

		// A missing extra keeps the password-login default, and any value other than "register" or
		// "code" also selects password login.
		if(strType != null){
			if(strType.equals("register"))
				logintype = loginType.register;
			else if(strType.equals("code"))
				logintype = loginType.login_code;
			else
				logintype = loginType.login_password;
		}

		// init must run first because initView changes the visibility of views that init looks up.
		init();
		initView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return the newest one.
		setIntent(intent);
	}
	/**
	 * Switches one shared layout between the three modes by toggling visibility. Code login hides
	 * password and buttons, register shows password, code, agreement and confirm, and the default
	 * shows password and the button row.
	 */
	private void initView(){
		if(logintype == loginType.login_code){
			cannotLogin.setVisibility(View.GONE);
			erect.setVisibility(View.GONE);
			password_layout.setVisibility(View.GONE);
			confirm.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			agree_layout.setVisibility(View.GONE);
			code_layout.setVisibility(View.VISIBLE);
			btn_layout.setVisibility(View.GONE);
			title.setText(getString(R.string.code_login));
		}else if(logintype == loginType.register){
			register_layout.setBackgroundResource(R.drawable.bg_reg);
			login.setVisibility(View.GONE);
			register.setText(getString(R.string.signin_space));
			password_layout.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			agree_layout.setVisibility(View.VISIBLE);
			code_layout.setVisibility(View.VISIBLE);
			btn_layout.setVisibility(View.GONE);
			confirm.setVisibility(View.VISIBLE);
			confirm.setEnabled(true);
			title.setText(getString(R.string.user_register));
		}
		else{
			password_layout.setVisibility(View.VISIBLE);
			line.setVisibility(View.GONE);
			agree_layout.setVisibility(View.GONE);
			code_layout.setVisibility(View.GONE);
			btn_layout.setVisibility(View.VISIBLE);
			confirm.setVisibility(View.GONE);
			title.setText(getString(R.string.user_login));
		}
	}

	/**
	 * Looks up views and sets this activity as their click listener. It prefills the phone from
	 * saved settings, creates mHandler and schedules the soft keyboard.
	 */
	private void init(){
		title = (TextView)this.findViewById(R.id.title);
		ivBack = (ImageView)this.findViewById(R.id.ivBack);
		ivBack.setVisibility(View.GONE);
		password = (EditText)findViewById(R.id.tv_password);
		cannotLogin = (TextView) this.findViewById(R.id.tv_code_login);
		cannotLogin.setClickable(true);
		cannotLogin.setOnClickListener(this);
		agree = (TextView) this.findViewById(R.id.register_read_and_agree);
		agree.setClickable(true);
		agree.setOnClickListener(this);
		login = (TextView) this.findViewById(R.id.btn_login);
		login.setClickable(true);
		login.setOnClickListener(this);
		register = (TextView) this.findViewById(R.id.btn_register);
		register.setClickable(true);
		register.setOnClickListener(this);
		erect = (TextView) this.findViewById(R.id.erect);
		line = (View) this.findViewById(R.id.line1);
		register_layout = (LinearLayout) this.findViewById(R.id.register_layout);
		password_layout = (LinearLayout) this.findViewById(R.id.password_layout);
		code_layout = (LinearLayout) this.findViewById(R.id.code_layout);
		agree_layout = (LinearLayout) this.findViewById(R.id.agree_layout);
		btn_layout = (LinearLayout) this.findViewById(R.id.btn_layout);
		getCode = (Button)this.findViewById(R.id.get_code);
		getCode.setOnClickListener(this);
		confirm = (Button)this.findViewById(R.id.register_confirm);
		confirm.setOnClickListener(this);
		// Stays disabled unless initView enables it in register mode.
		confirm.setEnabled(false);
		cbAgree = (CheckBox)this.findViewById(R.id.register_agree_cb);

		phone = (EditText)findViewById(R.id.tv_phone_number);
		code = (EditText)findViewById(R.id.input_code);

		// The saved number is written by the handler after a successful login or registration; the
		// cursor is placed after it.
		String strPhone = SettingsUtils.getPhoneNumber(getApplicationContext());
		if(strPhone != null && strPhone != ""){
			phone.setText(strPhone);
		}
		phone.setFocusable(true);
		phone.setFocusableInTouchMode(true);
		phone.requestFocus();
		phone.setSelection(phone.length());

		// Created on the UI thread in onCreate, so it handles messages on the main looper.
		// Branches: countdown tick, empty response as failure, otherwise a JSON reply.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == MessageType.codeTimer){
					getCode.setText(String.valueOf(countDown));
					// The value is shown before it is decremented: the first tick shows 60, and
					// after the tick that shows 1, countDown reaches 0. That cancels the timer,
					// re-enables the button and resets it to 60.
					--countDown;
					if(countDown == 0){
						countDown = 60;
						codeTimer.cancel();
						getCode.setEnabled(true);
						getCode.setText("");
						getCode.setBackgroundResource(R.drawable.btn_getcode_selector);
					}
				}else if(((String)msg.obj) == null || ((String)msg.obj).isEmpty()){
					Toast.makeText(getApplicationContext(), "操作失败，请检查网络连接是否正常！", Toast.LENGTH_LONG).show();
					if(isSend) {
						if(codeTimer != null) {
							isSend = false;
							countDown = 60;
							codeTimer.cancel();
							codeTimer = null;
							getCode.setEnabled(true);
							getCode.setText("");
							getCode.setBackgroundResource(R.drawable.btn_getcode_selector);
						}
					}
				}else{
					try {
						JSONObject jsonObj = new JSONObject((String)msg.obj);
						// getInt throws JSONException when "code" is missing or not numeric; the
						// catch below only prints it, so the user sees no toast.
						int nCode = jsonObj.getInt("code");
						// A failure shows the server's "message" text; for a code request the
						// button is reset so the user can ask again.
						if(nCode == GetCommand.failed){
							Toast.makeText(getApplicationContext(), jsonObj.getString("message"), Toast.LENGTH_LONG).show();
							if(msg.what == MessageType.getCodeFinish){
								isSend = false;
								if(codeTimer != null){
									countDown = 60;
									codeTimer.cancel();
									codeTimer = null;
									getCode.setEnabled(true);
									getCode.setText("");
									getCode.setBackgroundResource(R.drawable.btn_getcode_selector);
								}
							}
						}else if(nCode == GetCommand.success){
							if(msg.what == MessageType.getCodeFinish){
								Toast.makeText(getApplicationContext(), "验证码已经发送，请注意查收！", Toast.LENGTH_LONG).show();
								// The "message" field is converted by CodeChange.unicodeToString
								// and saved as the code that the confirm branch later compares
								// against.
								SettingsUtils.setCode(getApplicationContext(), CodeChange.unicodeToString(jsonObj.getString("message").trim()));
							}
							else if(msg.what == MessageType.loginFinish){
								// On login success the phone and the credential used in this mode
								// are saved, the login and refresh flags are set, and MainActivity
								// opens.
								SettingsUtils.setPhoneNumber(getApplicationContext(), phone.getText().toString());

								if(logintype==loginType.login_code)
									SettingsUtils.setCode(getApplicationContext(), codeStr);
								else if(logintype==loginType.login_password)
									SettingsUtils.setPassword(getApplicationContext(), pwdStr);

								SettingsUtils.setLogin(getApplicationContext(), true);
								SettingsUtils.setNeedRefreshUserInfo(getApplicationContext(), true);
								activityFinish();
							}
							else if(msg.what == MessageType.registerFinish){
								SettingsUtils.setPhoneNumber(getApplicationContext(), phone.getText().toString());
								SettingsUtils.setPassword(getApplicationContext(), pwdStr);
								SettingsUtils.setCode(getApplicationContext(), codeStr);
								Toast.makeText(getApplicationContext(), "注册成功！", Toast.LENGTH_LONG).show();
								SettingsUtils.setLogin(getApplicationContext(), true);
								SettingsUtils.setNeedRefreshUserInfo(getApplicationContext(), true);
								activityFinish();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// One-shot timer that shows the soft keyboard for the phone field after 1000 ms, then
		// cancels itself so its thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) phone.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(phone, 0);
				timer.cancel();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		// codeTimer is null when no code was requested; cancelling it stops more ticks from being
		// posted after the activity ends.
		if(codeTimer != null)
			codeTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Opens MainActivity and closes this screen; used on login or registration success and on the
	 * Back key.
	 */
	private void activityFinish(){
		Intent mainIntent = new Intent();
		mainIntent.setClass(this, MainActivity.class);
		startActivity(mainIntent);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Called right after starting the new LoginActivity, so only the new instance with the chosen
	 * mode stays.
	 */
	private void activityStart(){
		finish();
		overridePendingTransition(R.anim.push_left_out, R.anim.push_right_in);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode)
		{
		// Back is consumed and always goes to MainActivity instead of the default finish; other
		// keys go to the superclass.
		case KeyEvent.KEYCODE_BACK:
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Blocking POST, called from worker threads. Sends the pairs form-encoded as UTF-8 to
	 * GetCommand.RequestUrl with a new DefaultHttpClient each call. Returns the body only on
	 * status 200; other statuses return null, and exceptions are logged and also return null.
	 */
	public String httpMethod(ArrayList<NameValuePair> params)
	{
		String s = null;

		try
		{
			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(GetCommand.RequestUrl);

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");//设置参数到请求对象中

			post.setEntity(ent);//设置请求参数

			HttpResponse responsePOST = client.execute(post);

			if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{

				HttpEntity resEntity = responsePOST.getEntity();

				s = EntityUtils.toString(resEntity);

			}

		}

		catch (Exception e)
		{

			Log.e("XXX", e.toString());

		}

		return s;

	}

	/**
	 * Synchronized lazy initialisation, so concurrent first calls build only one client.
	 */
	public static synchronized HttpClient getHttpClient()
	{
		if (null == httpClient)
		{

			HttpParams params = new BasicHttpParams();

			// 设置一些基本参数
			int REQUEST_TIMEOUT = 10*1000;

			int SO_TIMEOUT = 10*1000;

			HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);

			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

			// Maximum time to wait for a pooled connection from the manager, separate from the 10
			// s connect and read timeouts above.
			ConnManagerParams.setTimeout(params, 1000);

			HttpConnectionParams.setSocketBufferSize(params, 8192);

			HttpClientParams.setRedirecting(params, true);

			//设置我们的HttpClient支持HTTP和HTTPS两种模式

			SchemeRegistry schReg = new SchemeRegistry();

			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// A thread-safe manager lets the one shared client run requests from several threads;
			// plain http uses port 80 and https uses 443 by default.
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

			httpClient = new DefaultHttpClient(conMgr, params);

		}

		return httpClient;

	}

}
