package com.zenvira.library;

public class StringUtils {

	public static final String TAG = "StringUtils";

	public static boolean isValid(char ch) {
		// only printable ASCII characters are valid
		if (ch < 32 || ch > 126) {
			return false;
		}

		return true;
	}

	/**
	 * An empty string is valid. A null string throws NullPointerException.
	 */
	public static boolean isValid(String str) {
		// verify that all characters are valid
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			if (!isValid(c)) {
				return false;
			}
		}

		return true;
	}
}
