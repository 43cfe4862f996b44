package com.ixrarel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server sends some JSON text with its non-ASCII characters still written as
 * backslash-u escapes of four hex digits; this turns them into the characters.
 */
public class CodeChange {

	/**
	 * Four backslashes in source make one literal backslash in the regex, followed by u and
	 * exactly four hex digits.
	 */
	private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	/** Replaces each backslash-u-XXXX escape with its character; other text stays as it is. */
	public static String unicodeToString(String str) {
		Matcher matcher = ESCAPE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Four hex digits fit in one char. A character outside that range arrives as two
			// escapes, each turned into half of a pair.
			char c = (char) Integer.parseInt(matcher.group(1), 16);
			// quoteReplacement stops a decoded backslash or dollar sign from being read as
			// replacement syntax.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
