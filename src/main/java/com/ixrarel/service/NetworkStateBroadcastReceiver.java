/*
 * Subclasses supply dealWithNetErr. When a broadcast arrives while NetUtil reports no connection,
 * the receiver shows a network error toast and then calls that hook.
 */
package com.ixrarel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ixrarel.util.NetUtil;

public abstract class NetworkStateBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkStateBroadcastReceiver";
	private Toast mtoast;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!NetUtil.isNetworkConnected(context)) {
			// One Toast is created and then reused, so repeated failures update and re-show it
			// rather than stacking new toasts.
			if (mtoast != null) {
				mtoast.setText("网络连接异常!");
			} else {
				mtoast = Toast.makeText(context, "网络连接异常!", 100);
			}
			mtoast.show();
			dealWithNetErr();
		}
	}

	abstract public void dealWithNetErr();
}
