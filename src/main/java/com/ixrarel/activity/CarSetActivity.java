/*
 * Lists the plates stored as a comma-separated string in SettingsUtils and lets the user pick one
 * or delete one. onResume rebuilds contentStrings from that string each time the screen comes
 * back, which is how a plate added in CarAddActivity appears. The "from" extra chooses what a tap
 * does: from "userInfo" it reveals delete and cancel buttons in the row; otherwise the tapped
 * plate is returned as RESULT_OK. Deleting calls the server on a worker thread. On success the
 * handler animates the row out, and the animation's end removes the entry and rewrites the stored
 * string.
 */
package com.ixrarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixrarel.R;
import com.ixrarel.adapter.CarAdapter;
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
 * - 车辆管理 -
 */
@SuppressLint("NewApi")
public class CarSetActivity extends Activity implements OnClickListener,
		OnItemClickListener {

	private ListView listView;
	private CarAdapter adapter;
	private ImageView imgBack;
	private Button addCar;
	private Animation animation;
	String car = "";
	/**
	 * Index and row of the pending deletion. They are set just before deleteCar runs and read by
	 * the handler when the success message arrives; a later delete tap overwrites them.
	 */
	private int deletePosition;
	private View deleteView;
	/**
	 * Backing list shared with the adapter. It is changed in place so notifyDataSetChanged sees
	 * every change.
	 */
	private ArrayList<String> contentStrings = new ArrayList<String>();
	/**
	 * The caller's "from" extra, or null when none was supplied.
	 */
	String fromA = "";
	/**
	 * Lives on the main thread. deleteCarSuccess starts the row removal only after the server has
	 * confirmed the delete.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MessageType.failed) {
				Toast.makeText(getApplicationContext(), msg.obj.toString(),
						Toast.LENGTH_LONG).show();
			}else if (msg.what == MessageType.deleteCarSuccess) {
				Toast.makeText(getApplicationContext(), "车辆删除成功",
						Toast.LENGTH_LONG).show();
				deleteItem(deleteView, deletePosition);
			}else if (msg.what == MessageType.deleteCarFailed) {
				Toast.makeText(getApplicationContext(), "因为网络问题，删除车辆失败！",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		fromA = this.getIntent().getStringExtra("from");
		setContentView(R.layout.set_car);
		init();
	}

	private void init() {
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		addCar = (Button) findViewById(R.id.add_car);
		addCar.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		// The adapter gets contentStrings itself, so later clear, add and remove calls on the list
		// need only notifyDataSetChanged.
		adapter = new CarAdapter(contentStrings, getApplicationContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setDividerHeight(0);// 设置item间距
		listView.setDivider(null);// 去除item间隔线
		// One Animation instance is reused for every deletion.
		animation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.push_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first so each resume rebuilds from storage instead of appending duplicates.
		contentStrings.clear();
		// An empty stored string is skipped, because "".split(",") would yield one empty entry.
		if (!SettingsUtils.getPlate(
				getApplicationContext()).equals("")) {
			for (String s : SettingsUtils.getPlate(
					getApplicationContext()).split(",")) {
				contentStrings.add(s);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void activityFinish() {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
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
		} else if (v == addCar) {
			Intent intent = new Intent();
			intent.setClass(this, CarAddActivity.class);
			// Uses request code 1; the new plate shows up through onResume once the add screen
			// closes.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_left_out, R.anim.push_right_in);
		}
	}

	/**
	 * Left empty because the list is reloaded in onResume, which runs after the add screen
	 * returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		// Read before branching so every path uses the same tapped plate.
		car = contentStrings.get(position);
		// The null check must come before equals. A missing "from" extra returns the plate under
		// "data", the same as any caller other than "userInfo".
		if (fromA ==null){
			Intent intent = new Intent();
			intent.putExtra("data", car);
			setResult(RESULT_OK, intent);
			activityFinish();
		}else if (fromA.equals("userInfo")) {
			// The buttons are looked up inside the tapped row. Each tap sets fresh listeners that
			// capture this row's view and position.
			final Button delete = (Button) view.findViewById(R.id.delete);
			final Button cancel = (Button) view.findViewById(R.id.cancel);
			cancel.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saved so the handler knows which row to animate once the server replies.
					deletePosition = position;
					deleteView = view;
					deleteCar(contentStrings.get(position));
					// The buttons hide right away, before the server answers.
					cancel.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}
			});
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}
			});
		} else {
			Intent intent = new Intent();
			intent.putExtra("data", car);
			setResult(RESULT_OK, intent);
			activityFinish();
		}
	}

	/**
	 * 侧滑删除动画
	 */
	public void deleteItem(final View view, final int position) {
		// View为要删除操作的view
		view.startAnimation(animation);// 开始动画

		// 动画监听
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			// 当view动画结束时动态管理listview单元布局item
			public void onAnimationEnd(Animation animation) {
				// position is the index captured when the delete button was tapped.
				contentStrings.remove(position);// 移除item的同时也移除Adapter中item对应的数据
				// Joins the list back into the stored format. ["A1", "B2"] prints as "[A1, B2]",
				// which these replacements turn into "A1,B2"; an empty list becomes "".
				String car = contentStrings.toString().replace("[", "").replace("]", "").replace("\"", "").replace(", ", ",");
				SettingsUtils.setPlate(getApplicationContext(), car);
				adapter.notifyDataSetChanged();// 通知数据改变刷新Adapter
			}
		});
	}
	/*
	 * 删除车辆
	 */
	private void deleteCar(final String car) {
		// Builds the same request as adding, using GetCommand.deletePlate(phone, plate). A success
		// code sends deleteCarSuccess and any other code sends failed with the server's message. A
		// non-200 status or any exception sends deleteCarFailed, which leaves the list and storage
		// untouched.
		Thread t = new Thread() {
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(GetCommand.RequestUrl);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data",
							GetCommand.deletePlate(SettingsUtils.getPhoneNumber(getApplicationContext()), car)));
					Log.d("s", params.toString());
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
					post.setEntity(ent);
					HttpResponse responsePOST = client.execute(post);
					if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity resEntity = responsePOST.getEntity();
						JSONObject object = new JSONObject(EntityUtils.toString(resEntity));
						if (object.getInt("code") == GetCommand.success) {
							handler.sendEmptyMessage(MessageType.deleteCarSuccess);//删除车辆成功
						} else {
							Message msg = handler.obtainMessage(MessageType.failed, object.getString("message"));
							msg.sendToTarget();
						}
					}else{
						handler.sendEmptyMessage(MessageType.deleteCarFailed);//删除车辆失败
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(MessageType.deleteCarFailed);
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

}
