/*
 * Runs one of two flows chosen by the "from" extra. With "order" it sends an order command over
 * the XMPP connection and registers a broadcast receiver for order updates. Each update goes
 * through a Handler that switches between the waiting and confirm panels and fills a Record;
 * confirming hands that Record to ChatActivity. Any other mode lets the user pan the map,
 * reverse-geocodes the centre when panning ends, and returns address, longitude and latitude as
 * the result. Both flows parse the "data" extra into address, longitude and latitude, and then
 * recentre the map on that point.
 */
package com.ixrarel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.ixrarel.Chat.ChatCommand;
import com.ixrarel.Chat.MsgUtil;
import com.ixrarel.Chat.XmppManage;
import com.ixrarel.Manifest;
import com.ixrarel.R;
import com.ixrarel.adapter.Order;
import com.ixrarel.adapter.Record;
import com.ixrarel.event.MessageType;
import com.ixrarel.util.StringHelper;

public class LocationSetAccurateActivity extends WrapperActivity implements View.OnClickListener{

    
    private Button serviceWithDraw; //取消按钮
    private Button serviceConfirm;   //确认服务
    private Button serviceCancel;      //拒绝服务
    private Button locationConfirm;   //确认地址
    
    private TextView tv_wait;   //等待提示标题
    
    private RelativeLayout waitLayout;   //等待提示布局
    private LinearLayout confirmLayout;   //确认服务提示布局
    
    private RelativeLayout location_confirm_layout;  //获取地址布局
    
    private String mlongitude;   //用户所在的经度
    private String mlatitude;             //用户所在的纬度
    private String maddress;         //用户所在位置的地址
    /**
     * Raw "data" extra; initValue splits it into maddress, mlongitude and mlatitude.
     */
    private String data;
    /**
     * Set from a "sent" reply and passed to confirmOrder when the user cancels or withdraws.
     */
    private String order_id;
    
    /**
     * Value of the "from" extra: "order" selects the order flow, and any other non-null value
     * selects map picking.
     */
    private String workType;
    private Order order;
    private ImageView animationIV;  //动态图片
    private AnimationDrawable animationDrawable;
    
    private TextView title;
    private ImageView imgBack;
    private OrderReceiver orderReceiver;
    private AnimationSet animationSet;
    
    /**
     * Created in initRecord only in order mode with a live connection, filled by the "sent" and
     * "taken" replies, then sent to ChatActivity.
     */
    private Record record;
    
    /**
     * Created only outside order mode, so onDestroy checks it for null before destroying it.
     */
    GeoCoder mSearch = null; // 地址编码
    
    /**
     * Receiver callbacks post here, so every view and Record change runs on the main looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MessageType.getOrder:
                Order order_tmp = (Order) msg.obj;
                // Dispatches on the reply's action: "sent", "failed", "taken" or "cancel"; any
                // other action is ignored.
                if(order_tmp.getAction().equals("sent" )){
                    order_id = order_tmp.getOrder_id();
                    // A "sent" reply whose order id is "0" is handled as a failed send: a toast is
                    // shown and the screen closes.
                    if(order_id.equals("0")){
                        Toast.makeText(context, "订单发送失败，您的车辆正在服务中！", Toast.LENGTH_LONG).show();
                        activityFinish();
                        setResult(RESULT_CANCELED);
                    }else{
                        Log.d("accurate", "ex");
                        // The fee is the sum of both amounts, e.g. "30" and "5" give 35.0; a null
                        // or non-numeric amount makes Double.valueOf throw.
                        record.setFee(Double.valueOf(order_tmp.getActual_amount()) + Double.valueOf(order_tmp.getVirtual_amount()));
                        record.setActual_amount(Double.valueOf(order_tmp.getActual_amount()));
                        record.setVirtual_amount(Double.valueOf(order_tmp.getVirtual_amount()));
                        serviceWithDraw.setVisibility(View.VISIBLE);
                        waitLayout.setVisibility(View.VISIBLE);
                        tv_wait.setText(getString(R.string.ordersend));
                        // Reuses the shared fade-in, which takes alpha from 0 to 1 over 500 ms.
                        waitLayout.startAnimation(animationSet);
                        confirmLayout.setVisibility(View.GONE);
                    }
                }else if(order_tmp.getAction().equals("failed")){
                    // The server's own description is preferred; the generic message is used only
                    // when it is null.
                    if(order_tmp.getDescription() != null){
                        Toast.makeText(context, order_tmp.getDescription(), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, "订单发送失败，可能是您的余额不足或者车辆正在服务中！", Toast.LENGTH_LONG).show();
                    }
                    setResult(RESULT_CANCELED);
                    activityFinish();
                }else if(order_tmp.getAction().equals("taken")){
                    waitLayout.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    confirmLayout.startAnimation(animationSet);
                
                    try{                    
                        // Records when the order was accepted, using the device clock at the
                        // moment the reply is handled.
                        record.setTake_time(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString());
                        
                        record.setService_id(order_tmp.getOrder_id());
                        record.setServer_name(order_tmp.getServer_name());
                        record.setServer_id(order_tmp.getServer_id());
                        record.setServer_mobile(order_tmp.getServer_mobile());
                        
                        /* 服务开始，积极的作为评价标签 */
                        record.setServer_pcomment(order_tmp.getP_comment());  
                         /* 服务开始，消极的作为评价标签 */
                        record.setServer_ncomment(order_tmp.getN_comment());

                        /* 用户服务状态	 SERVICE_TAKEN 已接单 */
                        record.setService_status("SERVICE_TAKEN");
                        /* 交易结算状态  SETTLE_UNFINISHED 未完成 */
                        record.setSettle_status("SETTLE_UNFINISHED");
                        /* 评价类型 	0:没有评价 */
                        record.setComment_type("0");
                       
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else if(order_tmp.getAction().equals("cancel")){
                    Toast.makeText(context, "订单取消成功！", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    activityFinish();
                }  
            }
        }
    };
    
    public class OrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("wrapp", "order receive");
            // The sender puts the Order under the "data" extra; it is handed to the Handler
            // unchanged.
            Order message = (Order) intent.getSerializableExtra("data");
            Message msg = new Message();
            msg.what = MessageType.getOrder;
            msg.obj = message;
            mHandler.sendMessage(msg);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        workType = getIntent().getStringExtra("from");
       
        // Without a "from" extra the activity closes before any layout is inflated.
        if(workType == null){
            finish();
            return;
        }
        
        setContentView(R.layout.set_position_accurate);
        // Read before initValue, which splits this string.
        data = getIntent().getStringExtra("data");
        init();
        mMapView = (MapView) findViewById(R.id.bmapView);
        animationIV = (ImageView)findViewById(R.id.animationIV);
                
        initMap();
        initValue();
        if(workType.equals("order")){
            order = (Order) getIntent().getSerializableExtra("order");
            // The packet is built whether or not the connection is up; it is only sent on the
            // connected branch.
            final org.jivesoftware.smack.packet.Message msg =  MsgUtil.sendOrder(getApplicationContext(),ChatCommand.sendOrder(
                    getApplicationContext(), order.getType(), order.getTime(), order.getOrder_adress(),
                    order.getOrder_longitude(), order.getOrder_latitude(),order.getCar_number()));
            
            // When disconnected, only a toast is shown: no receiver is registered, the record
            // stays null and the screen stays open.
            if (!XmppManage.isConnected()) {// 判断是否连接上服务器
                Toast.makeText(getApplicationContext(), "因为网络连接异常，发送订单失败！",Toast.LENGTH_LONG).show();
            }else{
                // The send runs 100 ms later on the main looper, so the receiver registered just
                // below is in place before any reply can arrive.
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        XmppManage.getConnection().sendPacket(msg);    
                    }
                }, 100);
                Log.d("accurate", "register");
                orderReceiver = new OrderReceiver();
                IntentFilter filterOrder = new IntentFilter();
                filterOrder.addAction("com.ixrarel.order");
                // Only senders holding this app permission can deliver order broadcasts to the
                // receiver.
                registerReceiver(orderReceiver, filterOrder, Manifest.permission.RECEIVER, null);
                
                initRecord();
            } 
        }
    }
    private void initRecord(){
        record = new Record();
        // "now" maps to service type 1, which stores the time as the order time; any other type
        // maps to 2, which stores it as the appointment time.
        if(order.getType().equals("now")){
            /* 服务类型 1:实时服务,2:预约服务  */
            record.setService_type(1);
            /* 下单的时间 */
            record.setOrder_time(order.getTime());
        }else{
            record.setService_type(2);
            record.setAppoint_time(order.getTime());
        }
        
        /* 服务的地址 */
        record.setAddress(order.getOrder_adress());
        /* 服务的经度 */
        record.setLongitude(Double.valueOf(order.getOrder_longitude()));
        /* 服务的纬度 */
        record.setLatitude(Double.valueOf(order.getOrder_latitude()));
        /* 车牌号 */
        record.setPnumber(order.getCar_number());
    }
    
    /**
     * Sets panel visibility and title for the mode, parses the place data, and schedules the map
     * recentre.
     */
    private void initValue(){
        if(workType.equals("order")){
            title.setText(getString(R.string.title_water));
            waitLayout.setVisibility(View.GONE);
            location_confirm_layout.setVisibility(View.GONE);
            animationIV.setVisibility(View.GONE);
            serviceWithDraw.setVisibility(View.GONE);
        }else{
            // Only needed outside order mode, where the map listener below restarts it after each
            // pan.
            animationDrawable = (AnimationDrawable) animationIV.getDrawable();
            title.setText(getString(R.string.choose_location));
            tv_wait.setText(getString(R.string.please_choose_location));
            serviceWithDraw.setVisibility(View.GONE);
        }
        // In both modes the confirm panel stays hidden until a "taken" reply arrives.
        confirmLayout.setVisibility(View.GONE);
        
        // Panning and reverse geocoding are wired only when picking a location, which is why
        // mSearch and animationDrawable can be null in order mode.
        if(!workType.equals("order")){
            mBaiduMap.setOnMapStatusChangeListener(mapLisener);
            mSearch = GeoCoder.newInstance();
            mSearch.setOnGetGeoCodeResultListener(geoCoderListener);
        }
        
        if(workType.equals("location")){
            
        }else if(workType.equals("place")){
            
        }
        // The data string holds address, longitude and latitude, in that order, separated by
        // StringHelper.PLACE_FIELDS; fewer than three parts throws ArrayIndexOutOfBoundsException.
        maddress = data.split(StringHelper.PLACE_FIELDS)[0];
        mlongitude = data.split(StringHelper.PLACE_FIELDS)[1];
        mlatitude = data.split(StringHelper.PLACE_FIELDS)[2];
        // Final copies fix the start point, so panning before the delayed task runs does not
        // change where the map is centred.
        final String longitude = mlongitude, latitude = mlatitude;
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                // In order mode the map is cleared and addLayU is called with the order's point;
                // both modes centre on it at zoom 18.
                if(workType.equals("order")){
                    mBaiduMap.clear();
                    addLayU(Double.valueOf(latitude),Double.valueOf(longitude));
                }
                updateMap(Double.valueOf(latitude),Double.valueOf(longitude),18);
            }
        }, 200);
    }
    
    /**
     * Binds views and click listeners and builds the fade-in animation shared by both panels.
     */
    private void init() {
        imgBack = (ImageView) findViewById(R.id.ivBack);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                activityFinish();
            }
        });
        
        title = (TextView)findViewById(R.id.title);
        
        tv_wait = (TextView)findViewById(R.id.tv_wait);
        
        waitLayout = (RelativeLayout)findViewById(R.id.wait_layout);
        // Alpha 80 out of 255 keeps the panel background mostly transparent over the map.
        waitLayout.getBackground().setAlpha(80);
        
        confirmLayout = (LinearLayout)findViewById(R.id.confirm_layout);
        confirmLayout.getBackground().setAlpha(80);
        
        location_confirm_layout = (RelativeLayout)findViewById(R.id.location_confirm_layout);
        
        serviceWithDraw = (Button)findViewById(R.id.btn_withdraw);
        serviceWithDraw.setOnClickListener(this);

        serviceConfirm = (Button)findViewById(R.id.btn_service_confirm);
        serviceConfirm.setOnClickListener(this);

        serviceCancel = (Button)findViewById(R.id.btn_service_cancel);
        serviceCancel.setOnClickListener(this);

        locationConfirm = (Button)findViewById(R.id.btn_confirm);
        locationConfirm.setOnClickListener(this);
       
        animationSet = new AnimationSet(true);  
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);  
        alphaAnimation.setDuration(500);  
        animationSet.addAnimation(alphaAnimation);  
    }

    /**
     * Closing used by back, the back key and most replies, so they all share the same slide
     * transition.
     */
    private void activityFinish() {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    /**
     * Back is consumed (returns true) so it uses activityFinish's transition instead of the
     * default one.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Withdraw and refuse both send a cancel command; the screen closes only when the matching
        // "cancel" reply reaches the Handler.
        switch(v.getId()){
            case R.id.btn_withdraw:
            case R.id.btn_service_cancel:
                org.jivesoftware.smack.packet.Message msg2  =  MsgUtil.sendOrder(getApplicationContext(),ChatCommand.confirmOrder(order_id, "cancel")); 
                
                if (!XmppManage.isConnected()) {// 判断是否连接上服务器
                    Toast.makeText(getApplicationContext(), "因为网络连接异常，取消订单失败！",Toast.LENGTH_LONG).show();
                }else{
                    XmppManage.getConnection().sendPacket(msg2);     
                }
                break;
                
            case R.id.btn_service_confirm:
                // Confirming opens ChatActivity with the filled Record, returns RESULT_OK and
                // closes with a forward slide instead of activityFinish's.
                Intent data = new Intent();  
                Bundle bundle=new Bundle();  
                bundle.putSerializable("data",record);  
                data.putExtras(bundle);
                
                data.setClass(this, ChatActivity.class);
                startActivity(data);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                setResult(RESULT_OK);
                finish();
                break;
                
            case R.id.btn_confirm:
                
                Intent data1 = new Intent();
                // The result joins the fields with "-", e.g. an address "Park", longitude 116.4
                // and latitude 39.9 give "Park-116.4-39.9".
                data1.putExtra("data", maddress + "-" + mlongitude + "-" + mlatitude);  
                setResult(RESULT_OK, data1);  
                activityFinish();
                
                break;
        }
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void dealWithNetErr() {
    }

    @Override
    protected void onDestroy() {
        // 订单模式下注销订单广播接收器
        if("order".equals(workType) && orderReceiver != null){
            unregisterReceiver(orderReceiver);
        }
        if (mSearch != null)
            mSearch.destroy();
        super.onDestroy();
    }

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
        }
        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) { 
            // Runs after the request made when panning ends, so maddress can lag behind mlongitude
            // and mlatitude until this callback arrives.
            maddress = result.getAddress();
        }
    };
    

    BaiduMap.OnMapStatusChangeListener mapLisener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus mapstatus) {
            
        }
        
        @Override
        public void onMapStatusChange(MapStatus mapstatus) {
            
        }
        
        @Override
        public void onMapStatusChangeFinish(MapStatus mapstatus) {
            // Stopping before starting replays the drawable from its first frame each time panning
            // ends.
            animationDrawable.stop();
            animationDrawable.start();
            // The reverse geocode runs asynchronously, while the centre coordinates below are
            // stored at once as strings.
            mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                    .location(mapstatus.target));
            
            mlongitude = String.valueOf(mapstatus.target.longitude);
            mlatitude = String.valueOf(mapstatus.target.latitude);
            }
    };
    
    @Override
    protected void loadDriverInMap() {
    }
}
