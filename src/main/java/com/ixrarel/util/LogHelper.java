/*
 * Builds log tags by putting a fixed prefix before a class's simple name.
 */
package com.ixrarel.util;

public class LogHelper {

	private static final String PREFIX = "kuaijie_";

	/**
	 * For example, LoginActivity.class gives "kuaijie_LoginActivity".
	 */
	public static String makeLogTag(Class<?> cls) {
		return PREFIX + cls.getSimpleName();
	}
}
