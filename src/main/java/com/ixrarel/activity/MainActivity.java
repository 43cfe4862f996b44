/*
 * Main screen of the app, combining a map, a slide-out left menu, the signed-in user's profile and
 * two buttons that start an order. onCreate wires up the views and the map; each finished map move
 * reverse-geocodes the map centre, and the resulting address and coordinates go to
 * OrderSetActivity in a "data" extra. Touches on the main, left and cover views pass through a
 * GestureDetector: a drag moves both layouts, and on release the menu either finishes opening or
 * closes. Background threads fetch user info and nearby servers over HTTP, store or parse the
 * results, then message mHandler so the UI changes happen on the main thread. Nearly every click,
 * touch and menu key first passes checkLogin, which sends signed-out users to LoginActivity.
 */
package com.ixrarel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;
import com.ixrarel.R;
import com.ixrarel.adapter.ListServer;
import com.ixrarel.adapter.Server;
import com.ixrarel.animation.SlideMenu;
import com.ixrarel.event.ActivityCode;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.service.ChatService;
import com.ixrarel.util.BitmapHelper;
import com.ixrarel.util.FileUtils;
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
 * Serves as its own gesture, touch and click listener, so every view set up in initView reports
 * back to this one instance.
 */
public class MainActivity extends WrapperActivity implements GestureDetector.OnGestureListener, View.OnTouchListener, View.OnClickListener {

	 private static final String	TAG = "kuaijie";
	 /**
	  * Pixel step handed to SlideMenu; its sign picks the direction, positive to open the menu and
	  * negative to close it.
	  */
	 private static final int SPEED = 30;
	 
	private AnimationDrawable animationDrawable;
	private ImageView animationIV;
	
	//手势检测器  
    private GestureDetector mGestureDetector;  
    /**
     * Whether the menu is open is read from mainLayout's leftMargin: 0 means closed, and a
     * positive value means the main content has moved right by that many pixels.
     */
    private RelativeLayout mainLayout;
    /**
     * Sits just left of mainLayout and moves by the same amount, starting at a leftMargin of minus
     * its own width.
     */
    private RelativeLayout leftLayout;
    private RelativeLayout startPlaceLayout;
    private ImageView ivMenu;
    /**
     * Cover view, shown only while the menu is open or opening; a tap on it toggles the menu.
     */
    private ImageView donothing;
    private ImageView imgSelf;
    private RelativeLayout btnRecord;
	private RelativeLayout btnShare;
	private RelativeLayout btnNotice;
	private RelativeLayout btnSet;
    private TextView mTextTitle;
    private ImageView btnPosition;
    private TextView btnLogin,tvName,tvCash,txtPlace;
    private Button btnCharge,water_timely,water_preview;
    private GeoCoder mSearch=null;
    /**
     * longitude and latitude are set when a map move finishes, and adress only when the reverse
     * geocode for that move returns.
     */
    private String adress=null,longitude=null,latitude=null;  //data : buôn ma thuột-111.542-45.215
    
    private AnimationSet animationSet;
    
    /**
     * Set by the first onScroll of a gesture and cleared in onDown, so onTouch snaps the menu on
     * ACTION_UP only after a real drag.
     */
    private boolean bIsScrolling = false;
    /**
     * State at the start of a gesture: 1 if the menu was open, -1 if mainLayout's margin was
     * negative, 0 if closed.
     */
    private int iLimited = 0;
    /**
     * Horizontal distance summed since onDown, clamped in onScroll so the margin cannot pass 0 or
     * the left menu's width.
     */
    private int mScroll = 0;
    private View mClickedView  = null;
    private boolean isLogin = false;
    private boolean isWork = false;
    private int tapCount = 0;
    /**
     * Back presses counted while the menu is closed; any click or slide resets the count.
     */
    private int backPressTimes = 0;
    /**
     * Stops checkLogin from launching LoginActivity more than once; onStart clears it again.
     */
    private boolean isStartLoginClass = false;
    
    private int  currentViewID;
    
    

	/**
	 * Written by the loadDriverInfo worker thread and read on the main thread after
	 * getNearBySuccess arrives.
	 */
	private ListServer listServer;
    
    /**
     * Built with no Looper argument, so it is bound to the thread that creates the activity and
     * its messages run on the UI thread.
     */
    private Handler mHandler = new Handler() {
    	
    	public void handleMessage(Message msg){
    		// Each slider message carries an Integer pixel step in obj, which is applied right
    		// away.
    		if (msg.what == MessageType.slider)
			{
    			rollLayout((Integer)msg.obj);
				return;
			}
			else if(msg.what==MessageType.getNearBySuccess){
				// Each server's latitude and longitude strings are parsed to doubles and handed to
				// addLayF.
				for (Server sv : listServer.getMessage()) {
					addLayF(Double.valueOf(sv.getLatitude()), Double.valueOf(sv.getLongitude()));
				}
			}
			else if(msg.what== MessageType.getUserInfoSuccess){
				// The worker has already saved the new values to settings, so reading them back
				// refreshes the views.
				initControlValue();
			}	
    		
    	}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		// Runs before the map setup so the layouts and their listeners exist as soon as the
		// content is set.
		initView();
		
		// tim ban do --------------------------------
		animationIV = (ImageView) findViewById(R.id.animationIV); //khởi tạo  map
		mMapView = (MapView) findViewById(R.id.bmapView);
		// mMapView is assigned before this call, and mBaiduMap is used only after it.
		initMapLoc();  
		// tim ban do --------------------------------
		
		animationDrawable = (AnimationDrawable) animationIV.getDrawable();
		  mBaiduMap.setOnMapStatusChangeListener(mapLisener);
		  mSearch = GeoCoder.newInstance();
		  // Reverse-geocode answers arrive in geoCoderListener, which fills txtPlace and adress.
		  mSearch.setOnGetGeoCodeResultListener(geoCoderListener);
		
	
		  // Starts ChatService one second after creation; the delay runs through mHandler on the
		  // main thread.
		  mHandler.postDelayed(new Runnable() {
	             public void run() {
	            	 Intent intent = new Intent(MainActivity.this,ChatService.class);
	            	 startService(intent);
	             }
	          }, 1000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Keeps getIntent in step with the newest intent; resizeLayout then puts the menu back in
		// its closed position.
		setIntent(intent);
		
		this.resizeLayout();
	}
	
	private void initView() {
		mainLayout = (RelativeLayout)findViewById(R.id.mainlayout);
		leftLayout = (RelativeLayout)findViewById(R.id.leftLayout);
		donothing = (ImageView)findViewById(R.id.donothing);
		
		// Drags on any of these three views reach onTouch and so the GestureDetector.
		mainLayout.setOnTouchListener(this);
		leftLayout.setOnTouchListener(this);
		donothing.setOnTouchListener(this);
		
		btnLogin = (TextView)findViewById(R.id.tvlogin);
		btnLogin.setClickable(true);
		btnLogin.setOnClickListener(this);
		    	
		ivMenu = (ImageView)findViewById(R.id.ivMenu);
		ivMenu.setOnTouchListener(this);
		
		mTextTitle = (TextView)findViewById(R.id.title);
		
		btnPosition = (ImageView) findViewById(R.id.point);
		btnPosition.setClickable(true);
		btnPosition.setOnClickListener(this);
		
		startPlaceLayout = (RelativeLayout) findViewById(R.id.start_place_layout);
		startPlaceLayout.setOnClickListener(this);
		
		txtPlace= (TextView) findViewById(R.id.txtplace);	
			
		
		water_timely =  (Button) findViewById(R.id.water_timely);
		water_timely.setOnClickListener(this);
		
		water_preview =  (Button) findViewById(R.id.water_preview);
		water_preview.setOnClickListener(this);
	
		imgSelf = (ImageView)findViewById(R.id.img_user_photo);
		imgSelf.setClickable(true);
		imgSelf.setOnClickListener(this);
		
		tvName =  (TextView) findViewById(R.id.tv_nick_name);
		
		tvCash =  (TextView) findViewById(R.id.tv_money_remain_number);
		
		btnCharge = (Button)findViewById(R.id.btn_charge);
		btnCharge.setOnClickListener(this);
		
		btnRecord = (RelativeLayout)findViewById(R.id.menu_record_layout);
		btnRecord.setClickable(true);
		btnRecord.setOnClickListener(this);
		
		btnShare = (RelativeLayout)findViewById(R.id.menu_share_layout);
		btnShare.setClickable(true);
		btnShare.setOnClickListener(this);
		
		btnNotice = (RelativeLayout)findViewById(R.id.menu_notice_layout);
		btnNotice.setClickable(true);
		btnNotice.setOnClickListener(this);
		     
		btnSet = (RelativeLayout)findViewById(R.id.menu_set_layout);
		btnSet.setClickable(true);
		btnSet.setOnClickListener(this);

		
		animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		animationSet.addAnimation(alphaAnimation);
		
		//手势检测器实例化  
        mGestureDetector = new GestureDetector(this);  
        mGestureDetector.setIsLongpressEnabled(false);
    
    	// Sets the starting geometry that the drag and slide code depends on: main at full width
    	// with margin 0, left menu hidden.
    	resizeLayout();
	}
	
	@SuppressLint("NewApi")
	private void initControlValue(){
		// Cached here because checkLogin and onResume read this field, not the settings.
		isLogin = SettingsUtils.getLogin(getApplicationContext());
		
		if(isLogin){
			btnLogin.setVisibility(View.GONE);
		
			tvName.setText(SettingsUtils.getNickName(getApplicationContext())) ;
			
			tvCash.setText(String.valueOf(SettingsUtils.getCash(getApplicationContext())) + getString(R.string.yuan));
			
			String imgPhoto = SettingsUtils.getPhoto(getApplicationContext());
			
			// String.isEmpty needs API level 9, hence the NewApi suppression.
			if(!imgPhoto.isEmpty()){
				Uri uri = Uri.parse(imgPhoto);
				Log.d("uri", uri.toString());
			
				// The first try treats the stored string as a content URI resolved to a file path;
				// any exception falls back to the URI's own path, and if that also fails the photo
				// is left as it was.
				try {   //Uri: content:///~
					imgSelf.setImageBitmap(BitmapHelper.toRoundBitmap(BitmapHelper.getSmallBitmap(FileUtils.getRealPathFromURI(this,uri))));
				} catch (Exception e) {
					try {   //uri file:///~  
						imgSelf.setImageBitmap(BitmapHelper.toRoundBitmap(BitmapHelper.getSmallBitmap(uri.getPath())));
					} catch (Exception ex) {
						Log.e("Exception", ex.getMessage(), ex);
					}
				}
			}
		}
		else{
			btnLogin.setVisibility(View.VISIBLE);
		}
	}
	
	private void refreshUserInfo(){
		if(SettingsUtils.needRefreshUserInfo(getApplicationContext())){
		Thread t;
		t = new Thread() {
			
			@Override
			public void run() {
				
				try{
				    	// Each call creates its own client and shuts its connections down after
				    	// the response is read.
				    	HttpClient _httpClient 		= new DefaultHttpClient();
				    	HttpPost _HttpPost 			= new HttpPost(GetCommand.RequestUrl);
				    	List<NameValuePair> _value 	= new ArrayList<NameValuePair>();
				    	// The whole query goes in one form field named "data", URL-encoded as
				    	// UTF-8.
				    	_value.add(new BasicNameValuePair("data",GetCommand.queryUserInfo(SettingsUtils.getPhoneNumber(getApplicationContext()))));
				
				    	Log.d("s",_value.toString());
				    	
				    	UrlEncodedFormEntity _UrlEntity = new UrlEncodedFormEntity(_value, HTTP.UTF_8);
				    	_HttpPost.setEntity(_UrlEntity);
					   
					    HttpResponse _HttpResponse 			= _httpClient.execute(_HttpPost);
					 
					    // A response other than 200 is dropped with no message to the UI.
					    if (_HttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					    	HttpEntity httpEntity 	= _HttpResponse.getEntity();
							String strEntity 		= EntityUtils.toString(httpEntity);
							Log.d(TAG, strEntity);
							
							JSONObject jsonObject  = new JSONObject(strEntity);
									
							// Fields are read with getString, which throws if one is missing; the
							// catch below only logs, so values saved before that field stay saved.
							if(jsonObject.getInt("code")==GetCommand.success){
								JSONObject user = jsonObject.getJSONObject("message");
								SettingsUtils.setUserId(getApplicationContext(), user.getString("user_id"));
								SettingsUtils.setNickName(getApplicationContext(), user.getString("uname"));
								
								// The plate comes as JSON array text; "[]" clears it, otherwise
								// brackets and quotes are removed, so ["A1","B2"] is stored as
								// A1,B2.
								if(!user.getString("plate").equals("[]")){
									String car = user.getString("plate").replace("[", "").replace("]", "").replace("\"", "");
									SettingsUtils.setPlate(getApplicationContext(), car);
								}else{
									SettingsUtils.setPlate(context, "");
								}
								Log.d("palte", SettingsUtils.getPlate(context));
								SettingsUtils.setCash(getApplicationContext(),user.getString("balance"));
								SettingsUtils.setYunBi(getApplicationContext(),user.getString("virtual_balance"));
								SettingsUtils.setGrade(getApplicationContext(),user.getString("grade"));
								SettingsUtils.setNeedRefreshUserInfo(getApplicationContext(), false);
								
								// Views may only be touched on the main thread, so the worker just
								// signals mHandler.
								mHandler.sendEmptyMessage(MessageType.getUserInfoSuccess);
							}
					    }
						_httpClient.getConnectionManager().shutdown();
					} catch (Exception e) {
					     Log.e("XXX", e.toString());
					}
				}
		};
		t.start();
		
		}
	}

	@Override
	protected void loadDriverInMap() {
		loadDriverInfo();
	}

	private void loadDriverInfo(){
		// Shows the stored address at once; a later reverse geocode of the map centre overwrites
		// it.
		txtPlace.setText(SettingsUtils.getAddress(context));

		Thread t;
		t = new Thread() {
			
			@Override
			public void run() {
				
				try{
				    	HttpClient _httpClient 		= new DefaultHttpClient();
				    	HttpPost _HttpPost 			= new HttpPost(GetCommand.RequestUrl);
				    	List<NameValuePair> _value 	= new ArrayList<NameValuePair>();
				
				    	// The nearby query uses the phone number and the stored coordinates, not
				    	// the current map centre.
				    	_value.add(new BasicNameValuePair("data",GetCommand.getNearby(SettingsUtils.getPhoneNumber(getApplicationContext()),
		                		SettingsUtils.getLongitude(getApplicationContext()),
		                		SettingsUtils.getLatitude(getApplicationContext()))));
		    	
				    	Log.d("s",_value.toString());
				    	
				    	UrlEncodedFormEntity _UrlEntity = new UrlEncodedFormEntity(_value, HTTP.UTF_8);
				    	_HttpPost.setEntity(_UrlEntity);
					   
					    HttpResponse _HttpResponse 			= _httpClient.execute(_HttpPost);
					 
					    if (_HttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					    	HttpEntity httpEntity 	= _HttpResponse.getEntity();
							String strEntity 		= EntityUtils.toString(httpEntity);
							Log.d(TAG, strEntity);
							
							Gson gson = new Gson();
							// Gson maps the whole body onto ListServer; a malformed body throws an
							// exception that the catch below logs.
							listServer = gson.fromJson(strEntity, ListServer.class);
							if(listServer.getCode() == GetCommand.success){
								mHandler.sendEmptyMessage(MessageType.getNearBySuccess);
							}
					    }
						_httpClient.getConnectionManager().shutdown();
					} catch (Exception e) {
					     Log.e("XXX", e.toString());
					}
				}
		};
		t.start();
	}
	
	
	private void iniStartPlace(){
    	
    	
    }
    
	/**
	 * Returns true when signed in; otherwise launches LoginActivity at most once until the next
	 * onStart, and returns false.
	 */
	private Boolean checkLogin(){
		boolean b = true;
		if(!isLogin){
	    	if (!isStartLoginClass) {
	    		isStartLoginClass = true;
		    	Intent intentLogin = new Intent();
				intentLogin.setClass(this, LoginActivity.class); 
				startActivity(intentLogin);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	    	}
			
	    	b = false;
		}
		
		return b;
	}
	
	/**
	 * Shows the view with this id, records it in currentViewID and picks the title: the water
	 * title for main_layout_water, the default title for any other.
	 */
	private void initMainView(int id){
		this.currentViewID = id;
		
		findViewById(id).setVisibility(View.VISIBLE);
		
		
		switch(id){
		
		
		case R.id.main_layout_water:
			mTextTitle.setText(R.string.title_water);
			break;
			
		default:
			mTextTitle.setText(R.string.title);
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		// When signed out, a click only triggers the login launch; none of the cases below run.
		if(checkLogin()){
			tapCount = 0;
			backPressTimes = 0;
			
			switch (v.getId()) {
			case R.id.tvlogin://
				Intent intentLogin = new Intent();
				intentLogin.setClass(this, LoginActivity.class); 
				startActivityForResult(intentLogin, ActivityCode.SignRequestCode);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				break;
				
			case R.id.img_user_photo://
				Intent intent = new Intent();
				intent.setClass(this, UserInfoActivity.class); 
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				break;
				
			case R.id.btn_charge:// 充值
				Intent intentCharge = new Intent();
				intentCharge.setClass(this, ChargeActivity.class); 
				startActivity(intentCharge);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				break;
				
			case R.id.menu_record_layout:// 行程记录
				Intent intentRecord = new Intent();
				intentRecord.setClass(this, RecordActivity.class); 
				startActivity(intentRecord);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
				
			
				
			case R.id.menu_share_layout:// 分享
				showShare();									 //分享onkeyshare
				break;	
				
			case R.id.menu_notice_layout:// 服务公告
				Intent intentNotice = new Intent();
				intentNotice.setClass(this, NoticeActivity.class); 
				startActivity(intentNotice);
				break;	
				
			case R.id.menu_set_layout:// 关于我们
				Intent intent1 = new Intent();
				intent1.setClass(this, AboutUsActivity.class); 
				startActivity(intent1);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				break;	
			
			
			case R.id.point:
				// Centres the map on the stored position, passing latitude first.
				updateMap(SettingsUtils.getLatitude ( context), SettingsUtils.getLongitude(context));
				break;
				
			case R.id.start_place_layout:	
				break;
				
			case R.id.water_timely:
				Intent intentTimely = new Intent();
				intentTimely.setClass(this, OrderSetActivity.class); 
				intentTimely.putExtra("IsPreview", false);
				// The extra is left out until the first reverse geocode returns; with adress "X",
				// longitude 108.05 and latitude 12.67 it reads "X-108.05-12.67".
				if(adress!=null)
					intentTimely.putExtra("data", adress+"-"+longitude+"-"+latitude);
				startActivity(intentTimely);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				break;
				
			case R.id.water_preview:
				Intent intentPreview = new Intent();
				intentPreview.setClass(this, OrderSetActivity.class); 
				// The only difference from water_timely is this flag, true here and false there.
				intentPreview.putExtra("IsPreview", true);
				if(adress!=null)
					intentPreview.putExtra("data", adress+"-"+longitude+"-"+latitude);
				startActivity(intentPreview);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				break;	
				
			default:
				break;
			}
		}
	}
	
	private void showShare() {
		 // The SDK is set up before OnekeyShare is built and shown.
		 ShareSDK.initSDK(this);
		 OnekeyShare oks = new OnekeyShare();
		 //关闭sso授权
		 oks.disableSSOWhenAuthorize(); 
		
		// 分享时Notification的图标和文字
		 oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		 // title标题
		 oks.setTitle(getString(R.string.share));
		 // titleUrl是标题的网络链接
		 oks.setTitleUrl("http://www.carwash-app.example/resources/appdownload.html");
		 // text是分享文本
		 oks.setText("现在开始洗车只需动动手指。各大应用市场搜索关键字［星途］！或打开官网http://www.carwash-app.example扫描二维码下载。");
		 //分享网络图片
		 oks.setImageUrl("http://www.carwash-app.example/images/logo.png");
		 // url
		 oks.setUrl("http://www.carwash-app.example/resources/appdownload.html");
		 // comment是我对这条分享的评论
		 oks.setComment("星途出行，喜悦人车生活");
		 // site是分享此内容的网站名称
		 oks.setSite(getString(R.string.app_name));
		 // siteUrl是分享此内容的网站地址
		 oks.setSiteUrl("http://www.carwash-app.example/resources/appdownload.html");

		// 启动分享GUI
		 oks.show(this);
	 }
	
	/**
	 * Puts the screen in its closed state: for a 400-pixel-wide menu, main gets margin 0 and
	 * screen width, and the menu's leftMargin becomes -400.
	 */
	private void resizeLayout(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
		l.width = dm.widthPixels;
		l.leftMargin = 0;
		
		mainLayout.setLayoutParams(l);
		
		l = (RelativeLayout.LayoutParams)leftLayout.getLayoutParams();
		l.leftMargin = 0;
		l.leftMargin = -l.width;
		
		leftLayout.setLayoutParams(l);
		
		
		Log.d(TAG, "left l.margin = " + l.leftMargin);
	}
	
	/**
	 * Back with the menu open slides it shut; with it closed, the first press shows a toast and
	 * the second ends the process. A negative margin consumes the key and does nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){	
		boolean ret = true;
		
		// A repeat count of 0 means only the first event of a held key counts.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
			
			if (l.leftMargin != 0) {
				if (l.leftMargin > 0) {
					LayoutParams lp  = leftLayout.getLayoutParams();		    
					slide(lp.width, -SPEED);
				}
			}
			else {
				backPressTimes ++;
				
				if (backPressTimes == 1) {
					Toast.makeText(getApplicationContext(), R.string.back_press_more, Toast.LENGTH_SHORT).show();
				}
				else if (backPressTimes == 2) {
					System.exit(0);
				}
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is consumed while signed out, after the login launch.
			if(!checkLogin())
				return ret;
			
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
			
			if (l.leftMargin != 0) {
				if (l.leftMargin > 0) {
					LayoutParams lp  = leftLayout.getLayoutParams();
				    slide(lp.width, -SPEED);
				}
			}
			else {
				// With the menu closed, it slides open by the full menu width and the key is also
				// passed to the superclass.
				LayoutParams lp  = leftLayout.getLayoutParams();
	    		slide(lp.width, SPEED);
	    		ret = super.onKeyDown(keyCode, event);
			}
			
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * Moves both layouts by the same step; the right margin moves the other way so main keeps its
	 * width. From closed with a 400-pixel menu, a step of 30 takes main from 0 to 30 and the menu
	 * from -400 to -370.
	 */
	private void rollLayout(int margin) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
		lp.leftMargin += margin;
		lp.rightMargin -= margin;
		
		mainLayout.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams)leftLayout.getLayoutParams();
		lpLeft.leftMargin += margin;
		leftLayout.setLayoutParams(lpLeft);
	}
	
	/**
	 * distanceX from GestureDetector is the old x minus the new x, so it is positive when the
	 * finger moves left; adding it to the int mScroll drops the fraction, 12.7 becoming 12.
	 */
	private void onScroll(float distanceX) {
		bIsScrolling = true;
		
		mScroll += distanceX;
		Log.d(TAG, "mScroll = " + mScroll + ", distanceX = " + distanceX);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
		RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams)leftLayout.getLayoutParams();
		
		Log.d(TAG, "lp.leftMargin = " + lp.leftMargin);
		// A leftward drag closes the menu; the limit is the current open margin, so with margin
		// 100 an mScroll of 150 is clamped to 100 and main stops at 0.
		if (mScroll > 0) {
			int limit = 0;
			
			if (lp.leftMargin > 0) {
				limit = lp.leftMargin;
			}
			if (mScroll >= limit) {
				mScroll = limit;
			}
		}
		else if (mScroll < 0) {
			int limit = 0;
			
			if (lp.leftMargin >= 0) {
				// A gesture that began with a negative margin does not open the menu.
				if (iLimited < 0) {
					return;
				}
				
				limit = lpLeft.width - Math.abs(lp.leftMargin);
			}
			if (mScroll <= -limit) {
				mScroll = -limit;
			}
		}
		
		Log.d(TAG, "mScroll = " + mScroll);
		// The negative of mScroll is applied, so a rightward drag moves main to the right.
		if (mScroll != 0) {
			rollLayout(-mScroll);
		}
	}
	
	/**
	 * When a drag ends partly open, the menu finishes opening if the gesture began closed and more
	 * than a fifth of its width is showing; otherwise it slides shut. With a 400-pixel menu,
	 * margin 90 opens the last 310, and margin 60 closes; a gesture that began open always closes.
	 */
	private void onRelease() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
		
		if (lp.leftMargin > 0) {
			if (iLimited < 1 && Math.abs(lp.leftMargin) > leftLayout.getLayoutParams().width/5) {
				slide(leftLayout.getLayoutParams().width  - Math.abs(lp.leftMargin), SPEED);
			}
			else 
				slide(Math.abs(lp.leftMargin), -SPEED);
		}
	}

	@Override
	public boolean onTouch (View v, MotionEvent event) {
		// While signed out every touch is consumed, so no drag starts.
		if(!checkLogin())
			return true;
		
		// Saved so onSingleTapUp can tell whether the menu icon or the cover was tapped.
		mClickedView = v;
		
		// The snap on ACTION_UP runs before the event reaches the detector, and only after a real
		// drag.
		if (MotionEvent.ACTION_UP == event.getAction() && bIsScrolling) {
			onRelease();
		}
		
		return mGestureDetector.onTouchEvent(event);  
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		checkLogin();
		
		// Per-gesture state is reset here because onDown starts every new gesture.
		bIsScrolling = false;
		mScroll = 0;
		iLimited = 0;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
		if (lp.leftMargin > 0) {
			iLimited = 1;
		}
		else if (lp.leftMargin < 0) {
			iLimited = -1;
		}
		
		return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		// Flings are not handled; onRelease decides the final menu position instead.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		onScroll(distanceX);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap on the menu icon or the cover opens the menu by its full width from closed, or
		// slides it shut otherwise.
		if (mClickedView != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
			
			if (mClickedView == ivMenu) {
				Log.d(TAG, "[onSingleTapUp] ivMenu clicked! leftMargin = " + lp.leftMargin);
				if (lp.leftMargin == 0) {
					slide(leftLayout.getLayoutParams().width, SPEED);
				}
				else {
					slide(leftLayout.getLayoutParams().width, -SPEED);
				}
			}
			else if (mClickedView == donothing) {
				if (lp.leftMargin == 0) {
					slide(leftLayout.getLayoutParams().width, SPEED);
				}
				else {
					slide(leftLayout.getLayoutParams().width, -SPEED);
				}
				
				tapCount = 0;
			}
		}
		
		
		return true;
	}
	
	/**
	 * The cover is shown while opening so a tap on the moved content toggles the menu; each call
	 * creates its own SlideMenu, driven through mHandler.
	 */
	private void slide(int _margin, int _speed) {
		if (_speed > 0) { // mở menu
			donothing.setVisibility(View.VISIBLE);
		}
		else { // đóng menu
			donothing.setVisibility(View.GONE);
		}
		
		backPressTimes = 0;
		SlideMenu slide = new SlideMenu();
		slide.setHandle(mHandler);
		slide.execute(_margin, _speed);
	}
	
	@Override
	protected void onDestroy() {
		// The geocoder is released before the superclass tears the activity down.
		mSearch.destroy();
		super.onDestroy();
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		
		// Cleared each time the activity becomes visible, for example on return from
		// LoginActivity, so checkLogin can launch it again.
		isStartLoginClass = false;
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// The login state is read first, because it decides whether the network refresh runs.
		initControlValue();
		if(isLogin){		
			refreshUserInfo();
		}
		
	}
	
	@Override
    protected void onPause() {
		super.onPause();
	}
	
	/**
	 * When a map move ends, the centre pin animation restarts, a reverse geocode of the new centre
	 * starts, and the centre coordinates are kept as strings.
	 */
	BaiduMap.OnMapStatusChangeListener mapLisener = new BaiduMap.OnMapStatusChangeListener(){

		@Override
		public void onMapStatusChange(MapStatus mapstatus) {
			
		}

		@Override
		public void onMapStatusChangeFinish(MapStatus mapstatus) {
			// Calling stop before start makes the animation play again from its first frame.
			animationDrawable.stop();
			animationDrawable.start();
			
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
		    .location(mapstatus.target));
			longitude=String.valueOf(mapstatus.target.longitude);
			latitude=String.valueOf(mapstatus.target.latitude);

		      }

		@Override
		public void onMapStatusChangeStart(MapStatus mapstatus) {
			
		}};
		
		/**
		 * Shows the looked-up address and keeps it in adress for the order buttons.
		 */
		OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener(){

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				
				txtPlace.setText(result.getAddress());
				adress=result.getAddress();
			}
				
		};

	@Override
	protected void dealWithNetErr() {
		
	}
}
