/*
 * Integer request and result codes for starting activities; SignRequestCode and
 * ActivityResultSuccess share the value 1.
 */
package com.ixrarel.event;

public class ActivityCode {
	public static final int SignRequestCode = 1;
	public static final int ActivityResultSuccess = 1;
	public static final int SetNickNameActivity = 2;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
	public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 4;
}
