/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.util;

public class StringUtils {

	public static String replaceIllegalChars(String text, char[] illegalChars, char replacement) {
		for (char illegal : illegalChars) {
			text = text.replace(illegal, replacement);
		}
		return text;
	}
}
