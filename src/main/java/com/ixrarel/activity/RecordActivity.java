/*
 * Shows the user's service history as a paged list fetched from the server, adding ten records per
 * page as the user scrolls to the bottom. onResume resets to page 1 and calls initValue, and the
 * scroll listener calls addValue for later pages; both run the request on a worker thread. Those
 * threads report only through mHandler, which switches the progress bar, list and failure text and
 * feeds the adapter on the UI thread. A broadcast receiver, registered between onStart and onStop,
 * removes a cancelled order's record, and tapping a row opens a comment or chat screen depending
 * on its settle status.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrarel.Manifest;
import com.ixrarel.R;
import com.ixrarel.adapter.HistoryRecordList;
import com.ixrarel.adapter.Order;
import com.ixrarel.adapter.Record;
import com.ixrarel.adapter.RecordAdapter;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.SettingsUtils;

import java.lang.reflect.Type;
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

public class RecordActivity extends Activity implements OnClickListener {
	
	private ImageView imgBack;
	/**
	 * Backs the adapter; replaced as a whole on a page-1 load and extended in place on later
	 * pages.
	 */
	private List<Record> listMsg = new ArrayList<Record>();
	/**
	 * Written by addValue's worker thread and read by mHandler when a getRecordSuccess arrives
	 * with page above 1.
	 */
	private List<Record> listTemp;
	private ListView listView;
	private RecordAdapter adapter;
	private OrderReceiver orderReceiver;
	/**
	 * 1-based page index sent with each request; the scroll listener raises it before addValue and
	 * onResume resets it to 1.
	 */
	private int page = 1;
	private static final int count = 10;
	private ProgressBar pb;
	/**
	 * Server-reported record count; starting at 1 makes page*count<total false (10<1) until a
	 * successful first load sets the real value.
	 */
	private int total = 1;
	private TextView tvLoadFailed;
	/**
	 * Keeps the scroll listener from starting a second addValue while one is running; set at
	 * thread start and cleared after addRecordFinished is sent.
	 */
	private boolean isThreadStart = false;

	/**
	 * Runs on the main looper, so every view and list change made for the worker threads happens
	 * here.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == MessageType.getRecordFailed) {
				// loading the record list failed
				Toast.makeText(getApplicationContext(), "获取未完成服务数据失败，请重新加载！", Toast.LENGTH_LONG).show();
				pb.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				tvLoadFailed.setVisibility(View.VISIBLE);
			} else if (msg.what == MessageType.getRecordSuccess) {
				// refresh the list
				if(page==1){
					// A first-page load replaces listMsg with the list in msg.obj and binds a
					// fresh adapter; a null payload becomes an empty list so the adapter never
					// gets null.
					pb.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					tvLoadFailed.setVisibility(View.GONE);
					if(listMsg!=null)
						listMsg.clear();
					listMsg = (List<Record>) msg.obj;
					if(listMsg==null){
						listMsg = new ArrayList<Record>();
					}
					adapter = new RecordAdapter(getApplicationContext(), listMsg, mHandler);
					listView.setAdapter(adapter);	
				}else{
					// Later pages carry no payload; their records come from listTemp, which
					// addValue set just before sending this message.
					if(listTemp!=null)
						listMsg.addAll(listTemp);
				}
				
				// Reached for both branches, so the adapter is refreshed whether the list was
				// replaced or extended.
				adapter.notifyDataSetChanged();
	
			} else if (msg.what == MessageType.addRecordFinished) {
				// stop loading
				pb.setVisibility(View.GONE);
			} else if (msg.what == MessageType.failedBecauseOfNet) {
				// network error
				Toast.makeText(getApplicationContext(), "由于网络问题，记录数据加载失败！", Toast.LENGTH_LONG).show();
				pb.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				tvLoadFailed.setVisibility(View.VISIBLE);
			} else if (msg.what == MessageType.failed) {
				// server reported a failure message
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
				pb.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				tvLoadFailed.setVisibility(View.VISIBLE);
			} else if (msg.what == MessageType.returnNull) {
				// no records
				pb.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				tvLoadFailed.setVisibility(View.VISIBLE);
				tvLoadFailed.setText("没有查询到记录！");
			}else if(msg.what==MessageType.dataChanged){
				// Redraws rows when any holder of mHandler reports changed data; the adapter is
				// handed mHandler when it is built.
				adapter.notifyDataSetChanged();
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, hence their place ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);
		setContentView(R.layout.record_main);
		init();
	}

	/**
	 * Fetches the current page off the UI thread and turns the outcome into one handler message: a
	 * success code carries the records and updates total, an empty code gives returnNull, other
	 * codes or a non-200 status give getRecordFailed, and an exception around the request gives
	 * failedBecauseOfNet.
	 */
	private void initValue() {
		Thread t = new Thread() {
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();

					HttpPost post = new HttpPost(GetCommand.RequestUrl);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The whole request is one form field "data", built from the stored phone
					// number, the page and the page size.
					params.add(new BasicNameValuePair("data", GetCommand.getHistoryRecord(SettingsUtils.getPhoneNumber(getApplicationContext()),
							page, count)));
					Log.d("s", params.toString());
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
					post.setEntity(ent);
					HttpResponse responsePOST = client.execute(post);
					if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						HttpEntity resEntity = responsePOST.getEntity();
						Type type = new TypeToken<HistoryRecordList>() {
						}.getType();
						String json = EntityUtils.toString(resEntity, HTTP.UTF_8);
						Log.d("s",json);
						try {
							Gson gson = new Gson();
							HistoryRecordList json2ecordList = gson.fromJson(json, type);
							if (json2ecordList.getCode() == GetCommand.success) {
								total = json2ecordList.getMessage().getTotalCount();
								mHandler.obtainMessage(MessageType.getRecordSuccess, json2ecordList.getMessage().getData()).sendToTarget();
							} else if (json2ecordList.getCode() == GetCommand.empty) {
								mHandler.sendEmptyMessage(MessageType.returnNull);
							} else {
								mHandler.sendEmptyMessage(MessageType.getRecordFailed);
							}
						} catch (Exception e) {
							// If Gson cannot map the body, the raw JSON is read for its code, so a
							// failed code can still show the server's own message text.
							try {
								JSONObject jsonobject = new JSONObject(json);
								int code = jsonobject.getInt("code");
								if (code == GetCommand.empty) {
									mHandler.sendEmptyMessage(MessageType.returnNull);
								} else if (code == GetCommand.failed) {
									Message msg = new Message();
									msg.what = MessageType.failed;
									msg.obj = jsonobject.getString("message");
									mHandler.sendMessage(msg);
								} else {
									mHandler.sendEmptyMessage(MessageType.getRecordFailed);
								}
							} catch (Exception e1) {
								try {
									mHandler.sendEmptyMessage(MessageType.getRecordFailed);
								} catch (Exception e2) {
									mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
								}

							}
						}
					} else {
						mHandler.sendEmptyMessage(MessageType.getRecordFailed);
					}

					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
				}
			};
		};
		t.start();

	}
	
	/**
	 * Fetches the next page off the UI thread; only a success code delivers records, through
	 * listTemp, and any other outcome ends silently apart from addRecordFinished.
	 */
	private void addValue(){
		Thread t = new Thread() {
			public void run() {
				try {
					isThreadStart = true;
					HttpClient client = new DefaultHttpClient();

					HttpPost post = new HttpPost(GetCommand.RequestUrl);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", GetCommand.getHistoryRecord(SettingsUtils.getPhoneNumber(getApplicationContext()),
							page, count)));
					Log.d("s", params.toString());
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
					post.setEntity(ent);
					HttpResponse responsePOST = client.execute(post);
					if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						HttpEntity resEntity = responsePOST.getEntity();
						Type type = new TypeToken<HistoryRecordList>() {
						}.getType();
						String json = EntityUtils.toString(resEntity, HTTP.UTF_8);
						Log.d("s",json);
						try {
							Gson gson = new Gson();
							HistoryRecordList json2ecordList = gson.fromJson(json, type);
							if (json2ecordList.getCode() == GetCommand.success) {
								// listTemp is swapped for this page's data before the message, so
								// the handler appends only the newest page.
								listTemp = null;
								listTemp = json2ecordList.getMessage().getData();
								mHandler.sendEmptyMessage(MessageType.getRecordSuccess);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent whatever the outcome, so the progress bar shown by the scroll listener is
				// always hidden again.
				mHandler.sendEmptyMessage(MessageType.addRecordFinished);
				isThreadStart = false;
			};
		};
		t.start();

	}

	/**
	 * Binds the views and listeners; the adapter starts on the empty listMsg so the list is in
	 * place before the first load ends.
	 */
	private void init() {
		imgBack = (ImageView) findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listRecord);
		
		tvLoadFailed = (TextView)findViewById(R.id.loadFailed);
		
		pb = (ProgressBar) findViewById(R.id.pb);

		adapter = new RecordAdapter(getApplicationContext(), listMsg, mHandler);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intentDetails = new Intent();
				// A record whose settle status is "SETTLE_FINISHED" opens CommentActivity, any
				// other opens ChatActivity; the record travels as the serializable extra "data".
				if(listMsg.get(position).getSettle_status().equals("SETTLE_FINISHED")){
					intentDetails.setClass(getApplicationContext(), CommentActivity.class);
				}else{
					intentDetails.setClass(getApplicationContext(), ChatActivity.class);
				}
				
				Bundle mBundle = new Bundle();      
				mBundle.putSerializable("data", listMsg.get(position));
				intentDetails.putExtras(mBundle);  
				
				startActivity(intentDetails);
			}

		});
		
		listView.setOnScrollListener(onScrollListener);
	}
	
	OnScrollListener onScrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {  
			switch (scrollState) {  
			    case OnScrollListener.SCROLL_STATE_FLING:  
					break;
			    case OnScrollListener.SCROLL_STATE_IDLE:
	        	    // Once scrolling stops with the last row visible, the next page is asked for
	        	    // only if the rows loaded so far are fewer than total and no load is running.
	        	    // Example: total 25 at page 2 gives 20<25, so page becomes 3; at page 3, 30<25
	        	    // fails and no more pages load.
	        	    if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
	        	    	if(page*count<total&&isThreadStart==false){
	        	    		page++;
		        	    	pb.setVisibility(View.VISIBLE);
		        	    	addValue();
	        	    	}
	        	    }
	        	 
	    		    //判断滚动到顶部   
	    		    if(listView.getFirstVisiblePosition() == 0){   
	    		    }   
					break;
			    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
					break;
			} 
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private void activityFinish() {
		this.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this screen reloads from page 1, so changes made on the detail screens
		// show up.
		page = 1;
		initValue();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is routed through activityFinish so the exit animation plays.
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
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so order broadcasts only arrive while
		// the screen is visible; senders must hold the RECEIVER permission.
		orderReceiver = new OrderReceiver();
		IntentFilter filterOrder = new IntentFilter();
		filterOrder.addAction("com.ixrarel.order");
		registerReceiver(orderReceiver, filterOrder, Manifest.permission.RECEIVER, null);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(orderReceiver);
		super.onStop();
	}
	
	public class OrderReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("wrapp", "order receive");
			Order order = (Order)intent.getSerializableExtra("data");
			// Only the "cancel" action is handled; the matching record is the one whose service id
			// equals the order id.
			if(order.getAction().equals("cancel")){
				for(Record record:listMsg){
					if(record.getService_id().equals(order.getOrder_id())){
						listMsg.remove(record);
						adapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), "订单取消成功！", Toast.LENGTH_LONG).show();
						// Leaving the loop right after the removal stops the for-each iterator
						// from stepping on the list it just changed, which would throw
						// ConcurrentModificationException.
						break;
					}
				}
			}
			
		}
		
	}
	
}
