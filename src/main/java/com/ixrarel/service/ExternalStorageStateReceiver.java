/*
 * Logs the action of every broadcast it receives and does nothing else.
 */
package com.ixrarel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ExternalStorageStateReceiver extends BroadcastReceiver {

    private static final String TAG = "ExternalStorageStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received broadcast intent:" + intent.getAction());
    }
}
