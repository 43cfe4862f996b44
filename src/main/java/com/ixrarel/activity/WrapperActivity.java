/*
 * Abstract base activity that gives subclasses a Baidu map, repeating location fixes, fragment
 * switching and a connectivity-change receiver. A subclass must assign mMapView before calling
 * initMapLoc, because initMap reads the map from it and the lifecycle overrides below dereference
 * mMapView and mBaiduMap directly. Each location fix flows through MyLocationListenner: the map's
 * own-location layer is updated and the coordinates are saved through SettingsUtils. The first fix
 * also centres the map, posts the position on a background thread and calls the subclass's
 * loadDriverInMap. The saved coordinates let initMap centre the map at start-up, before any fix
 * arrives.
 */
package com.ixrarel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfigeration;
import com.baidu.mapapi.map.MyLocationConfigeration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.ixrarel.KuaijieAplication;
import com.ixrarel.R;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.httpcommunication.HttpClientHandler;
import com.ixrarel.httpcommunication.HttpClientUtils;
import com.ixrarel.service.NetworkStateBroadcastReceiver;
import com.ixrarel.util.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 带地图和定位的Activity父类
 */
public abstract class WrapperActivity extends FragmentActivity {

    protected KuaijieAplication _app;
    protected FragmentManager fragmentManager;
    protected static final String TAG = "kuaijie";
    protected Context context;
    /**
     * Created when the activity is constructed and registered with the location client in initLoc;
     * as an inner class it writes this activity's coordinate fields.
     */
    protected MyLocationListenner myListener = new MyLocationListenner();// 定位类
    protected MapView mMapView;// 地图
    protected BaiduMap mBaiduMap;// 百度地图
    protected BitmapDescriptor mCurrentMarker;// 定位图标
    protected Vibrator mVibrator;// 震动提示
    protected Handler pHandler;
    protected LocationMode mCurrentMode;
    protected UiSettings mUiSettings;
    protected LocationClient mLocClient;
    /**
     * Cleared on the first fix in onReceiveLocation; nothing here sets it back, so the first-fix
     * work runs once per activity instance.
     */
    protected boolean isFirstLoc = true;
    /**
     * Passed to setScanSpan in milliseconds, so 60000 asks for a new fix about once a minute.
     */
    protected static final int locationTime = 60000;
    /**
     * Kept as text from String.valueOf(double), the form SettingsUtils stores and
     * GetCommand.refreshPosition receives.
     */
    private String longitude = "";// 经度
    private String latitude = "";// 纬度
    private InfoWindow mInfoWindow;// 地图上显示信息
    /**
     * The three marker icons stay null until initMap builds them, and onDestroy recycles any that
     * are set.
     */
    BitmapDescriptor bdM;
    BitmapDescriptor bdF;// 汽车图案
    BitmapDescriptor bdU;// 自己图案

    /**
     * Result handler for the first-fix position post; succeed only passes the result on to the
     * base handler.
     */
    private HttpClientHandler handler = new HttpClientHandler(this) {
        @Override
        protected void succeed(String result) {
            super.succeed(result);
        }
    };

    /**
     * 在地图上设置标记
     */
    protected void addLayM(double lat, double mlong) {
        // 定义Maker坐标点
        LatLng llA = new LatLng(lat, mlong);
        // 构建MarkerOption，用于在地图上添加Marker
        OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdM).zIndex(12);
        // 在地图上添加Marker，并显示
        mBaiduMap.addOverlay(ooA);
    }

    /**
     * 在地图上设置标记
     */
    protected void addLayF(double lat, double mlong) {
        // 定义Maker坐标点
        LatLng llA = new LatLng(lat, mlong);
        // 构建MarkerOption，用于在地图上添加Marker
        OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdF).zIndex(11);
        // 在地图上添加Marker，并显示
        mBaiduMap.addOverlay(ooA);
    }

    /**
     * 在地图上设置标记
     */
    protected void addLayU(double lat, double mlong) {
        // 定义Maker坐标点
        LatLng llA = new LatLng(lat, mlong);
        // 构建MarkerOption，用于在地图上添加Marker
        OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdU).zIndex(11);
        // 在地图上添加Marker，并显示
        mBaiduMap.addOverlay(ooA);
    }

    /**
     * 更新地图
     */
    protected void updateMap(LatLng location) {
        // Animates a pan to the point and keeps the current zoom level.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(location);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * The zoom is applied at once with setMapStatus, then the pan to the point is animated.
     */
    protected void updateMap(LatLng location, int zoomLevel) {
        MapStatusUpdate mu = MapStatusUpdateFactory.zoomTo(zoomLevel);
        mBaiduMap.setMapStatus(mu);
        updateMap(location);
    }

    /**
     * Same zoom-then-pan order as the LatLng overload, built from raw latitude and longitude.
     */
    protected void updateMap(double lat, double mlong, int zoomLevel) {
        MapStatusUpdate mu = MapStatusUpdateFactory.zoomTo(zoomLevel);
        mBaiduMap.setMapStatus(mu);
        LatLng llA = new LatLng(lat, mlong);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llA);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 更新地图
     */
    protected void updateMap(double lat, double mlong) {
        LatLng llA = new LatLng(lat, mlong);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llA);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 更新地图
     */
    protected void updateMap(String lat, String mlong) {
        // Double.valueOf throws NumberFormatException on empty or non-numeric text, so callers
        // must pass parsed coordinates; latitude comes first.
        LatLng llA = new LatLng(Double.valueOf(lat), Double.valueOf(mlong));
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llA);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 更新地图
     */
    protected void centerMap(String lat, String mlong) {
        // Uses setMapStatus instead of animateMapStatus, so the map jumps without an animation;
        // initMap relies on this for its start-up centring.
        LatLng llA = new LatLng(Double.valueOf(lat), Double.valueOf(mlong));
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llA);
        mBaiduMap.setMapStatus(u);
    }

    /**
     * The tag names the fragment and is also the back-stack entry name, so a later pop by name
     * returns to the state before this transaction.
     */
    protected void addFragment(int containerId, Fragment fragment,
                               boolean replace, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_custom_left_in,
                R.anim.fragment_custom_left_out,
                R.anim.fragment_custom_right_in,
                R.anim.fragment_custom_right_out);
        // Replace removes any fragments already in the container; add stacks the new one on top of
        // them.
        if (replace) {
            transaction.replace(containerId, fragment, tag);
        } else {
            transaction.add(containerId, fragment, tag);
        }

        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit only schedules the transaction, and it throws IllegalStateException if called
        // after the activity has saved its state.
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before any content view is set, so subclasses should call
        // setContentView only after super.onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        _app = (KuaijieAplication) getApplication();
        fragmentManager = getSupportFragmentManager();
        // The application context outlives this activity and is the one handed to SettingsUtils
        // for the saved location values.
        context = this.getApplicationContext();
        // Keeps the screen on while this activity's window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 隐藏软键盘
     */
    protected void refreshEditText(EditText editText, boolean clearText) {
        if (clearText)
            editText.setText("");
        // A flags value of 0 hides the keyboard however it was shown.
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 显示提示框
     */
    protected void showAlertDialog(int titleResId) {
        // The dialog gets only a title, no message or buttons.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(titleResId);
        dialog.show();
    }

    /**
     * Called once per activity instance, from the first location fix, after the position post has
     * been started.
     */
    protected abstract void loadDriverInMap();

    /**
     * 进入主界面
     */
    protected void startMainActivity(boolean isUserLogin, String role) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * The map must be set up first, since location callbacks from initLoc write into mBaiduMap.
     */
    protected void initMapLoc() {
        initMap();
        initLoc();
    }

    @SuppressLint("NewApi")
    protected void initMap() {
        bdF = BitmapDescriptorFactory.fromResource(R.drawable.ico_mycar);
        bdM = BitmapDescriptorFactory
                .fromResource(R.drawable.ico_water_fast);
        bdU = BitmapDescriptorFactory.fromResource(R.drawable.mylocation1);
        mBaiduMap = mMapView.getMap();
        mUiSettings = mBaiduMap.getUiSettings();
        // NORMAL mode shows the location dot without making the map follow it; centring is done by
        // the first-fix code instead.
        mCurrentMode = LocationMode.NORMAL;
        mUiSettings.setOverlookingGesturesEnabled(false);
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setCompassEnabled(true);
        mCurrentMarker = null;

        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfigeration(
                        mCurrentMode, false, mCurrentMarker));
        mBaiduMap.setMyLocationEnabled(true);
        // Start-up zoom level 14, applied before the optional centring so both take effect at
        // once.
        MapStatusUpdate mu = MapStatusUpdateFactory.zoomTo(14);
        mBaiduMap.setMapStatus(mu);
        // Only the saved longitude is checked; after an earlier fix both values were written
        // together, so the latitude is expected to be present too.
        if (!SettingsUtils.getLongitude(context).isEmpty())
            centerMap(SettingsUtils.getLatitude(context),
                    SettingsUtils.getLongitude(context));
    }

    protected void initLoc() {
        // 开启定位
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener); // 注册监听函数
        // GPS on, bd09ll coordinates to match the Baidu map, high-accuracy mode, and address
        // lookup so getAddrStr and getCity can return text.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setPriority(1);
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(locationTime);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setNeedDeviceDirect(true);
        option.setIsNeedAddress(true);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * 主要的定位监听器
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // mMapView is null after onDestroy, so a fix arriving after teardown is dropped here.
            if (location == null || mMapView == null)
                return;
            longitude = String.valueOf(location.getLongitude());
            latitude = String.valueOf(location.getLatitude());
            // Direction is fixed at 0, so the location icon does not turn with the device heading.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(0).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            // Every fix is saved, so the next start of initMap can centre on the most recent
            // position.
            SettingsUtils.setLongitude(context, longitude);
            SettingsUtils.setLatitude(context, latitude);
            // Any exception while saving address or city is ignored; the coordinates were already
            // saved above.
            try {
                SettingsUtils.setAddress(context, location.getAddrStr());
                SettingsUtils.setCity(context, location.getCity());
            } catch (Exception e) {

            }
            // On the first fix only, the map animates to the position, which replaces the start-up
            // centring done from saved values.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
                final HttpClientUtils client = new HttpClientUtils(handler);
                final List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("data",
                        GetCommand.refreshPosition(SettingsUtils
                                        .getPhoneNumber(getApplicationContext()),
                                location.getAddrStr(), longitude, latitude)));
                // The post runs on a new thread because Android does not allow network calls on
                // the main thread; loadDriverInMap below does not wait for it.
                new Thread() {
                    @Override
                    public void run() {
                        client.post(
                                GetCommand.RequestUrl,
                                data);
                    }
                }.start();
                loadDriverInMap();
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Does nothing when location is null; otherwise animates a pan to its coordinates.
     */
    protected void updateMap(Location location) {
        if (location != null) {
            double latitude =location.getLatitude();
            double longitude =location.getLongitude();
            LatLng p=new LatLng(latitude, longitude);
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(p);
            mBaiduMap.animateMapStatus(u);
        }
    }

    /**
     * The location client is stopped before the map is destroyed, and mMapView is set to null so
     * the listener ignores any later fix.
     */
    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        if (mLocClient != null)
            mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        // 回收 bitmap 资源
        if (bdM != null) {
            bdM.recycle();
        }
        if (bdF != null) {
            bdF.recycle();
        }
        if (bdU != null) {
            bdU.recycle();
        }
        super.onDestroy();
    }

    /**
     * Created fresh in each onStart and unregistered in the matching onStop.
     */
    private NetworkStateBroadcastReceiver mNetWork;

    /**
     * Forwards the receiver's network-error callback to the subclass's dealWithNetErr.
     */
    protected class NetError extends NetworkStateBroadcastReceiver {
        @Override
        public void dealWithNetErr() {
            WrapperActivity.this.dealWithNetErr();
        }
    }

    protected abstract void dealWithNetErr();

    /**
     * 跳转网页
     */
    protected void startWeb(String url) {
        // startActivity throws ActivityNotFoundException if no installed app can view the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so connectivity changes are only handled
        // while the activity is visible.
        mNetWork = new NetError();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(mNetWork, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(mNetWork);
    }

    @Override
    protected void onResume() {
        // The Baidu MapView must follow the activity's resume and pause calls.
        super.onResume();
        // 在activity执行onResume时必须调用mMapView. onResume ()
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 在activity执行onPause时必须调用mMapView. onPause ()
        mMapView.onPause();
    }
}
