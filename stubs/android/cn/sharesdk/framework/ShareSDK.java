// Stand-in for ShareSDK: there is nothing to initialise; sharing goes through Android's chooser.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * Empty, unlike ShareSDK, which sets itself up here.
	 */
	public static void initSDK(Context context) {
	}
}
