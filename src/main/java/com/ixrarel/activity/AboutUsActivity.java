/*
 * Shows the About screen with rows for checking for updates, usage notes, feedback and rating, and
 * onClick routes each tap. Usage notes and rating both open NoticeActivity, and a "data" extra of
 * "know" or "score" selects the content. The update check is handed to UpGradeManage together with
 * mHandler, and results come back as MessageType messages that show toasts. The back key and the
 * back image both finish with a slide animation.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixrarel.R;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.UpGradeManage;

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

public class AboutUsActivity extends Activity implements View.OnClickListener {

	/**
	 * onClick matches these views by reference, so each must be the instance found in init.
	 */
	private RelativeLayout update_check_layout,use_know,problem_feedback_layout,application_score_layout;
	private ImageView imgBack;
	private UpGradeManage upGradeManage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_aboutus);
		init();
	}
	private void init()
	{
		imgBack=(ImageView)findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		update_check_layout=(RelativeLayout)findViewById(R.id.update_check_layout);
		update_check_layout.setClickable(true);
		update_check_layout.setOnClickListener(this);
		use_know=(RelativeLayout)findViewById(R.id.use_know_layout);
		use_know.setClickable(true);
		use_know.setOnClickListener(this);
		problem_feedback_layout=(RelativeLayout)findViewById(R.id.problem_feedback_layout);
		problem_feedback_layout.setClickable(true);
		problem_feedback_layout.setOnClickListener(this);
		application_score_layout=(RelativeLayout)findViewById(R.id.application_score_layout);
		application_score_layout.setClickable(true);
		application_score_layout.setOnClickListener(this);
		// mHandler is a field initializer, so it already exists when init runs and UpGradeManage
		// can post results to it.
		upGradeManage=new UpGradeManage(AboutUsActivity.this,mHandler);
	}
	private void activityFinish()
	{
		finish();
		// Called right after finish so this slide pair replaces the default exit animation.
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);	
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
	
	
	
	/**
	 * Created during construction on the main thread, so it runs on the UI looper and can show
	 * toasts for results posted from other threads.
	 */
	private Handler mHandler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case MessageType.success:
				// Success shows nothing; only the failure cases give feedback.
				break;
			case MessageType.failed:
				// msg.obj must be a CharSequence, here the server's message text; any other type
				// makes the cast throw.
				Toast.makeText(getApplicationContext(), (CharSequence)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case MessageType.failedBecauseOfNet:
				Toast.makeText(getApplicationContext(), "\u7531\u4e8e\u7f51\u7edc\u539f\u56e0\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};
	/**
	 * Blocks on the network, so it has to run off the main thread. A non-200 status, unreadable
	 * JSON or any exception all end as failedBecauseOfNet.
	 */
	private void update()
	{
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(GetCommand.RequestUrl);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			// The request is a single form field "data" holding the upgrade command, URL-encoded
			// as UTF-8.
			nvps.add(new BasicNameValuePair("data", GetCommand.upGrade()));
			Log.d("s", nvps.toString());
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
			post.setEntity(ent);
			HttpResponse responsePOST = client.execute(post);
			if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = responsePOST.getEntity();
				String json = EntityUtils.toString(resEntity);
				Log.d("s", json);
				JSONObject object = new JSONObject(json);
				// The reply's "code" is compared with GetCommand.success, and its "message" string
				// is sent along as the handler message's obj.
				if(object.getInt("code")==GetCommand.success)
				{
					Message msg=mHandler.obtainMessage(MessageType.success,object.getString("message"));
					msg.sendToTarget();
				}
				else
				{
					Message msg=mHandler.obtainMessage(MessageType.failed,object.getString("message"));
					msg.sendToTarget();
				}
			}
			else
			{
				mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
			}
		} catch (Exception e) {
			//  打印异常信息
			mHandler.sendEmptyMessage(MessageType.failedBecauseOfNet);
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		if(v==imgBack)
			activityFinish();
		else if(v==use_know){
			Intent intent=new Intent();
			intent.setClass(AboutUsActivity.this, NoticeActivity.class);
			intent.putExtra("data", "know");
			startActivity(intent);
			}
		else if(v==update_check_layout){
			upGradeManage.checkNew();
		}
		else if(v==problem_feedback_layout)
		{
			Intent intent=new Intent();
			// The application context is used here, while the other branches use the activity
			// itself.
			intent.setClass(getApplicationContext(), ProblemFeedBackActivity.class);
			startActivity(intent);
		}
		else if(v==application_score_layout)
		{
			Intent intent=new Intent();
			intent.setClass(AboutUsActivity.this, NoticeActivity.class);
			intent.putExtra("data", "score");
			startActivity(intent);
		}
	}

}
