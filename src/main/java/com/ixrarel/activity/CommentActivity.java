/*
 * Shows one service order passed in as a serialized Record, lets the user pay the remaining amount
 * and then rate the service as good or bad. Clicks start background threads that POST a
 * form-encoded "data" parameter to GetCommand.RequestUrl. The "code" in the JSON reply becomes a
 * MessageType sent to mHandler, which updates the views on the main thread. onCreate must call
 * init() before initValue(), because initValue() uses the view fields that init() fills.
 * comment_type is set on the main thread before a comment thread starts, and both comment() and
 * the handler read it.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrarel.R;
import com.ixrarel.adapter.Record;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.DialogHelper;
import com.ixrarel.util.SettingsUtils;
import com.ixrarel.util.TimeUtil;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CommentActivity extends Activity implements View.OnClickListener {

	private ImageView imgBack;
	private ImageView btn_comment_good;
	private ImageView btn_comment_bad;
	private Button btnPayRemain;
	private RelativeLayout commentTree;
	private TextView txt_seller, comment_good_number, pay_input;

	private RelativeLayout txtPayLayout;
	private RelativeLayout btnPayLayout;
	private RelativeLayout shareLayout;
	/**
	 * Price text built once in initValue(); it is used as the pay hint and again after the
	 * "paid_success" text in initCommentTree().
	 */
	private String money;

	private TextView tvPaidTime;
	private TextView tvPaidAmount;
	private TextView tvTakeTime;
	private TextView tvFinishTime;

	private Record record;
	
	/**
	 * "-1" for a bad rating, "1" for a good one; it is copied into record only after the server
	 * reports success.
	 */
	private String comment_type;

	/**
	 * 处理支付和评价请求的结果，更新界面
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A successful payment swaps the pay rows for the timeline; initCommentTree() then
			// stamps a pay time if the record has none.
			if (msg.what == MessageType.paySuccess) {// 支付成功

				Toast.makeText(getApplicationContext(), "支付成功！", Toast.LENGTH_LONG)
						.show();
				commentTree.setVisibility(View.VISIBLE);

				txtPayLayout.setVisibility(View.GONE);
				btnPayLayout.setVisibility(View.GONE);
				initCommentTree();
			} else if (msg.what == MessageType.payFailed || msg.what == MessageType.commentFailed) {// 支付或评价失败
				// Restores the pay button that onClick disabled; for commentFailed the button is
				// enabled as well. msg.obj holds the server's "message" string.
				btnPayRemain.setEnabled(true);
				Toast.makeText(getApplicationContext(), (CharSequence) msg.obj,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == MessageType.failedBecauseOfNet) {
				btnPayRemain.setEnabled(true);
				Toast.makeText(getApplicationContext(), "因为网络连接异常，操作失败！",
						Toast.LENGTH_LONG).show();
			} else if(msg.what == MessageType.commentSuccess){
				Toast.makeText(getApplicationContext(), "评价成功，感谢您的评价！",
						Toast.LENGTH_LONG).show();
				// The record changes only after the server confirms, so initComment() now sees a
				// non-"0" type and locks both rating buttons.
				record.setComment_type(comment_type);
				initComment();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.fragment_comment);
		// The order arrives under the "data" extra; without it the screen closes before any view
		// is looked up.
		record = (Record) getIntent().getExtras().getSerializable("data");
		if (record == null) {
			activityFinish();
			return;
		}
		// Order matters: initValue() dereferences the views that init() assigns.
		init();
		initValue();

	}

	private void initValue() {

		// Settled orders show the timeline and hide the pay and share rows; other orders keep the
		// visibility set in init().
		if("SETTLE_FINISHED".equals(record.getSettle_status())){
			commentTree.setVisibility(View.VISIBLE);

			shareLayout.setVisibility(View.GONE);
			txtPayLayout.setVisibility(View.GONE);
			btnPayLayout.setVisibility(View.GONE);			
		}
		

		// Example: actual amount "20" and virtual amount "5" give cash + "20" + yuan + "+" + yunbi
		// + "5" + yun, using the string resources.
		money = getString(R.string.cash)
				+ record.getActual_amount() + getString(R.string.yuan)
				+ "+" + getString(R.string.yunbi)
				+ record.getVirtual_amount() + getString(R.string.yun);

		pay_input.setHint(money);
		initComment();
		initCommentTree();

		txt_seller.setText(record.getServer_name());
		comment_good_number.setText(record.getServer_pcomment());
	}

	/**
	 * 初始化评论树形展示
	 */
	private void initCommentTree() {
		// A missing pay time is set to the current time as "yyyy-MM-dd kk:mm:ss" (kk is the hour 1
		// to 24) and saved on the record, so later calls show the same value.
		if (record.getPay_time() == null)
			record.setPay_time(DateFormat.format("yyyy-MM-dd kk:mm:ss",
				System.currentTimeMillis()).toString());
		tvPaidTime.setText(TimeUtil.getShortTime(record.getPay_time()));

		tvPaidAmount.setText(getString(R.string.paid_success) + money);

		tvTakeTime.setText(TimeUtil.getShortTime(record.getTake_time()));

		tvFinishTime.setText(TimeUtil.getShortTime(record.getFinish_time()));

	}

	/**
	 * 初始化评论区域
	 */
	private void initComment() {
		// 评价显示
		if (record.getComment_type().equals("-1")) {
			// Comment type "-1" shows bad as pressed and "1" shows good as pressed; "0" means not
			// yet rated and keeps the default drawables. getComment_type() must be non-null here.
			btn_comment_bad.setBackgroundResource(R.drawable.comment_bad_press);
			btn_comment_good.setBackgroundResource(R.drawable.comment_good);
		} else if (record.getComment_type().equals("1")) {
			btn_comment_bad.setBackgroundResource(R.drawable.comment_bad);
			btn_comment_good
					.setBackgroundResource(R.drawable.comment_good_press);
		}
		// On a settled order the buttons are locked, and an unrated one is drawn as good.
		if(record.getSettle_status() != null && record.getSettle_status().equals("SETTLE_FINISHED")){
			btn_comment_good.setClickable(false);
			btn_comment_bad.setClickable(false);
			if(record.getComment_type().equals("0")){
				btn_comment_bad.setBackgroundResource(R.drawable.comment_bad);
				btn_comment_good
						.setBackgroundResource(R.drawable.comment_good_press);
			}
		}
		// Once rated, the buttons stay locked, so each order can be rated only once from this
		// screen.
		if(!record.getComment_type().equals("0")){
			btn_comment_good.setClickable(false);
			btn_comment_bad.setClickable(false);
		}
	}

	/**
	 * Looks up every view and registers this activity as the click listener. The timeline and
	 * share rows start hidden, and initValue() may show the timeline.
	 */
	private void init() {
		
		comment_good_number = (TextView) findViewById(R.id.comment_good_number);
		txt_seller = (TextView) findViewById(R.id.txt_seller);
		imgBack = (ImageView) findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		
		btn_comment_good = (ImageView) findViewById(R.id.btn_comment_good);
		btn_comment_good.setClickable(true);
		btn_comment_good.setOnClickListener(this);
		btn_comment_bad = (ImageView) findViewById(R.id.btn_comment_bad);
		btn_comment_bad.setClickable(true);
		btn_comment_bad.setOnClickListener(this);

		btnPayRemain = (Button) findViewById(R.id.btn_pay_remain);
		btnPayRemain.setOnClickListener(this);

		commentTree = (RelativeLayout) findViewById(R.id.comment_tree);
		commentTree.setVisibility(View.GONE);

		txtPayLayout = (RelativeLayout) findViewById(R.id.txt_pay_layout);
		btnPayLayout = (RelativeLayout) findViewById(R.id.btn_pay_layout);

		shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
		shareLayout.setVisibility(View.GONE);

		pay_input = (TextView) findViewById(R.id.pay_input);
		tvPaidTime = (TextView) findViewById(R.id.service_current_time);
		tvPaidAmount = (TextView) findViewById(R.id.paid_amount);
		tvTakeTime = (TextView) findViewById(R.id.order_took_time);
		tvFinishTime = (TextView) findViewById(R.id.service_time);

	}
	
	/**
	 * Runs on a worker thread and sends the service id with comment_type. A message is posted only
	 * for HTTP 200 with code success or failed. Other statuses or codes post nothing and leave the
	 * UI unchanged. Any exception, including a JSON parse error, is reported as
	 * failedBecauseOfNet.
	 */
	private void comment() {

		try {
			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(GetCommand.RequestUrl);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("data", GetCommand.comment(record.getService_id(), comment_type)));

			Log.d("pay", params.toString());

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");

			post.setEntity(ent);
			HttpResponse responsePOST = client.execute(post);

			if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = responsePOST.getEntity();
				String json = EntityUtils.toString(resEntity);
				Log.d("pay", json);
				JSONObject object = new JSONObject(json);
				int result = object.getInt("code");
				if (result == GetCommand.success) { // 评论成功
					Message msg = new Message();
					msg.what = MessageType.commentSuccess;
					msg.obj = object.getString("message");
					mHandler.sendMessage(msg);
				} else if (result == GetCommand.failed) { // 评论失败
					Message msg = new Message();
					msg.what = MessageType.commentFailed;
					msg.obj = object.getString("message");
					mHandler.sendMessage(msg);
				}
			}
			// Releases the client's connections; this is reached only when no exception was
			// thrown.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
			e.printStackTrace();
		}

	}
	
	/**
	 * Shared exit path for the back key, the back image and a missing record, so each one plays
	 * the same slide animation.
	 */
	private void activityFinish() {
		this.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes the back key so the custom exit animation replaces the default one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 去支付
	 */
	public void pay() {
		// Same request and reply handling as comment(), but the data carries the stored user id,
		// the service id and the record's fee. The result is posted to mHandler instead of
		// returned, because this runs off the main thread.
		try {
			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(GetCommand.RequestUrl);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("data", GetCommand.new_pay(SettingsUtils.getUserId(getApplicationContext()), record.getService_id(), record.getFee())));

			Log.d("pay", params.toString());

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");

			post.setEntity(ent);
			HttpResponse responsePOST = client.execute(post);

			if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = responsePOST.getEntity();
				String json = EntityUtils.toString(resEntity);
				Log.d("pay", json);
				JSONObject object = new JSONObject(json);
				int result = object.getInt("code");
				if (result == GetCommand.success) { // 支付成功
					Message msg = new Message();
					msg.what = MessageType.paySuccess;
					msg.obj = object.getString("message");
					mHandler.sendMessage(msg);
				} else if (result == GetCommand.failed) { // 支付失败
					Message msg = new Message();
					msg.what = MessageType.payFailed;
					msg.obj = object.getString("message");
					mHandler.sendMessage(msg);
				}
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
			e.printStackTrace();
		}

	}
	
	@Override
	public void onClick(View v) {

		if (v == imgBack) {
			activityFinish();
		} else if (v == btnPayRemain) {
			// Disabled at once so repeated taps cannot start a second payment while the request
			// runs; the handler enables it again on failure.
			btnPayRemain.setEnabled(false);
			new Thread() {
				@Override
				public void run() {
					pay();
				}
			}.start();
		} else if (v == btn_comment_bad) {
			// The confirm button sends "-1"; the second button changes the rating to good and
			// sends "1". Each starts its thread and then dismisses the dialog.
			DialogHelper.Confirm(this, "服务评价", "您给的差评会影响到我们的服务人员的业绩考核，确定要给差评吗！", "确定差评",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							comment_type = "-1";
							new Thread() {
								@Override
								public void run() {
									comment();
								}
							}.start();
							dialog.dismiss();
						}
					}, "改为好评", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							comment_type = "1";
							new Thread() {
								@Override
								public void run() {
									comment();
								}
							}.start();
							dialog.dismiss();
						}
					});
		} else if (v == btn_comment_good) {
			// A good rating is sent at once without a confirmation dialog.
			comment_type = "1";
			new Thread() {
				@Override
				public void run() {
					comment();
				}
			}.start();
		}
	}

}
