package com.ixrarel.util;

import org.json.JSONObject;

public class StringHelper {

	/** Splits a place's "address-longitude-latitude" at its last two hyphens, so that the address may hold hyphens. */
	public static final String PLACE_FIELDS = "-(?=[^-]*(-[^-]*)?$)";

	/** An 11-digit mainland mobile number: 1, then 3-9, then nine digits. */
	public static boolean isMobileNum(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/** The text escaped for a place between the quotes of a JSON string (null as "null", as appended before). */
	public static String jsonEscape(String text) {
		String quoted = JSONObject.quote(String.valueOf(text));
		// quote() adds the surrounding quotes; the substring drops them again.
		return quoted.substring(1, quoted.length() - 1);
	}
}
