/*
 * Logs the action of every broadcast it receives, without changing any state.
 */
package com.ixrarel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocaleChangedStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "LocaleChangedStateBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received broadcast intent:" + intent.getAction());
    }
}
