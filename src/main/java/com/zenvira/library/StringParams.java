/*
 * Holds an ordered list of string key/value pairs that round-trips through a compact text form:
 * pairs joined by semicolons, key and value split by a colon, and a backslash escaping any of
 * backslash, semicolon or colon. A checksum over all other pairs, computed with Hash, can be
 * stored under the key checksum and compared later.
 */
package com.zenvira.library;

import java.util.ArrayList;

public class StringParams {

	public static final String TAG = "StringParams";

	// ********************************************************************************
	// ** String Pairs **

	public class StringPair {
		public String first;
		public String second;

		public StringPair() {
			first = "";
			second = "";
		}

		/**
		 * Nulls become empty strings so later equals and length calls never meet null.
		 */
		public StringPair(String f, String s) {
			if (s == null) {
				s = "";
			}

			if (f == null) {
				f = "";
			}

			first = f;
			second = s;
		}
	}

	// ********************************************************************************
	// ** Params Collection **

	private ArrayList<StringPair> mParams = new ArrayList<StringParams.StringPair>();

	public StringParams() {

	}

	public StringParams(String encoded) {
		decode(encoded);
	}

	public void add(String first, String second) {
		mParams.add(new StringPair(first, second));
	}

	public void add(String first, int value) {
		mParams.add(new StringPair(first, String.valueOf(value)));
	}

	/**
	 * Returns the first matching value, or an empty string when the key is absent, so a missing
	 * key and an empty value look the same.
	 */
	public String get(String first) {
		for (int i = 0; i < mParams.size(); i++) {
			StringPair pair = mParams.get(i);
			if (pair.first.equals(first)) {
				return pair.second;
			}
		}

		return "";
	}

	/**
	 * add allows duplicate keys; set and remove only touch the first match.
	 */
	public boolean set(String first, String second) {
		for (int i = 0; i < mParams.size(); i++) {
			StringPair pair = mParams.get(i);
			if (pair.first.equals(first)) {
				pair.second = second == null ? "" : second;
				return true;
			}
		}

		return false;
	}

	public void setOrAdd(String first, String second) {
		if (!set(first, second)) {
			add(first, second);
		}
	}

	public void setOrAdd(String first, int second) {
		if (!set(first, String.valueOf(second))) {
			add(first, second);
		}
	}

	public boolean remove(String first) {
		boolean result = false;
		for (int i = 0; i < mParams.size(); i++) {
			StringPair pair = mParams.get(i);
			if (pair.first.equals(first)) {
				StringPair removed = mParams.remove(i);
				if (removed != null) {
					result = true;
				}
				break;
			}
		}

		return result;
	}

	// ********************************************************************************
	// ** String Encoding **

	private String escape(String value) {
		String newValue = "";
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			if (c == '\\') {
				newValue += "\\";
			} else if (c == ';') {
				newValue += "\\";
			} else if (c == ':') {
				newValue += "\\";
			}

			newValue += c;
		}

		return newValue;
	}

	public String encode() {
		String result = "";

		for (int i = 0; i < mParams.size(); i++) {
			StringPair pair = mParams.get(i);
			if (result.length() > 0) {
				result += ";";
			}

			result += escape(pair.first);

			// An empty value writes the key alone, which decode reads back as an empty value;
			// pairs (k, v) and (flag, "") encode to k:v;flag.
			if (pair.second.length() > 0) {
				result += ":";
				result += escape(pair.second);
			}
		}

		return result;
	}

	public void decode(String encoded) {
		mParams.clear();

		String[] values = { "", "" };

		int item = 0;
		boolean escape = false;
		for (int i = 0; i < encoded.length(); i++) {
			char c = encoded.charAt(i);

			// Pairs with an empty key are skipped, so ;; or :v add nothing.
			if (c == ';' && !escape) {
				if (values[0].length() > 0) {
					mParams.add(new StringPair(values[0], values[1]));
				}

				values[0] = "";
				values[1] = "";
				item = 0;
			} else if (c == ':' && !escape && item == 0) {
				item = 1;
			} else if (c == '\\' && !escape) {
				escape = true;
			} else {
				values[item] += c;
				escape = false;
			}
		}

		if (values[0].length() > 0) {
			mParams.add(new StringPair(values[0], values[1]));
		}
	}

	// ********************************************************************************
	// ** Checksum Functions **

	public int getChecksum() {
		Hash hash = new Hash();
		for (int i = 0; i < mParams.size(); i++) {
			StringPair pair = mParams.get(i);

			String key = pair.first;

			// The stored checksum is left out so applying it does not change the result; keys and
			// values go in list order, so reordering pairs changes it.
			if (key.equals("checksum")) {
				continue;
			}

			String value = pair.second;

			hash.add(key);
			hash.add(value);
		}

		return hash.get();
	}

	public void applyChecksum() {
		int checksum = getChecksum();

		setOrAdd("checksum", checksum);
	}

	public boolean validChecksum() {
		int checksum = getChecksum();
		// A missing or non-numeric checksum entry makes parseInt throw NumberFormatException
		// instead of returning false.
		int value = Integer.parseInt(get("checksum"));

		return (checksum == value);
	}

	// ********************************************************************************
	// ** Clearing Methods **

	public void clear() {
		mParams.clear();
	}

}
