package com.zenvira.library;

/**
 * Running hash of the strings added, in order. Each string ends with a separator, so moving a
 * character from one string to the next changes the result.
 */
public class Hash {

	private int mHash = 17;

	public void add(String value) {
		for (int i = 0; i < value.length(); i++) {
			mHash = mHash * 31 + value.charAt(i);
		}

		mHash = mHash * 31 + 0xFFFF;
	}

	public int get() {
		return mHash;
	}
}
