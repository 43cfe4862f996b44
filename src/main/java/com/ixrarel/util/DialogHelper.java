/*
 * Builds and shows a two-button confirmation dialog from plain strings, as UpGradeManage does to
 * offer a new version.
 */
package com.ixrarel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

	/** Shows a dialog with a title, a message and two buttons. */
	public static void Confirm(Context context, String title, String message,
			String okText, DialogInterface.OnClickListener okListener,
			String cancelText, DialogInterface.OnClickListener cancelListener) {
		// The positive button carries the confirm text and okListener, the negative one the cancel
		// text and cancelListener; show() puts the dialog on screen at once.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener).show();
	}
}
