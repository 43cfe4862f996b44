/*
 * checkNew posts the upgrade command as the form field "data" to the request URL. The reply
 * reaches the inner UpGradeHandler, which compares the server's version_code with the installed
 * versionCode. It then either shows a download dialog or reports back through the caller's
 * handler. The same context shows the dialog, reads the package version and starts the browser
 * intent.
 */
package com.ixrarel.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.httpcommunication.HttpClientHandler;
import com.ixrarel.httpcommunication.HttpClientUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Checks the server for a newer version of the app. A newer version_code offers its
 * download url; otherwise the caller's handler gets MessageType.failed with a text to show,
 * or MessageType.failedBecauseOfNet when the check failed.
 */
public class UpGradeManage {

	private Context context;
	/**
	 * The caller's handler only hears of outcomes other than a newer version; a newer version is
	 * offered by dialog alone.
	 */
	private Handler handler;

	public UpGradeManage(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void checkNew() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("data", GetCommand.upGrade()));
		new HttpClientUtils(new UpGradeHandler()).post(GetCommand.RequestUrl, params);
	}

	/**
	 * versionName is only shown in the message; url is opened with ACTION_VIEW when the user taps
	 * download.
	 */
	private void showNewVersion(String versionName, final String url) {
		DialogHelper.Confirm(context, "发现新版本", "新版本 " + versionName + " 已发布，是否下载？", "下载",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}, "以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	private class UpGradeHandler extends HttpClientHandler {

		UpGradeHandler() {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			// The base handler runs its own handling first; in addition, a DO_ERROR message is
			// passed on to the caller as failedBecauseOfNet.
			super.handleMessage(msg);
			if (msg.what == HttpClientUtils.DO_ERROR) {
				handler.sendEmptyMessage(MessageType.failedBecauseOfNet);
			}
		}

		@Override
		protected void succeed(String result) {
			super.succeed(result);
			try {
				JSONObject object = new JSONObject(result);
				if (object.getInt("code") == GetCommand.success) {
					// "message" holds the version object as a JSON string, so it is parsed a
					// second time.
					JSONObject version = new JSONObject(object.getString("message"));
					int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					// For example, server 5 against installed 4 offers the download, while 4
					// against 4 reports the text that the app is up to date.
					if (version.getInt("version_code") > current) {
						showNewVersion(version.getString("version_name"), version.getString("url"));
					} else {
						handler.obtainMessage(MessageType.failed, "当前已是最新版本").sendToTarget();
					}
				} else {
					handler.obtainMessage(MessageType.failed, object.getString("message")).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MessageType.failedBecauseOfNet);
			}
		}
	}
}
