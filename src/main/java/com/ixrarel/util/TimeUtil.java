package com.ixrarel.util;

public class TimeUtil {

	/**
	 * Shortens a "yyyy-MM-dd kk:mm:ss" time to "MM-dd kk:mm" for the record tree;
	 * no time gives "", a text of another form is returned as it is.
	 */
	public static String getShortTime(String time) {
		if (time == null || time.length() == 0) {
			return "";
		}
		if (time.length() >= 16) {
			// Characters 5 to 15 of "yyyy-MM-dd kk:mm:ss" are "MM-dd kk:mm". Any text of 16
			// characters or more is cut this way.
			return time.substring(5, 16);
		}
		return time;
	}
}
