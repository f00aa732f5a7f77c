package com.braranix.hoclib.net.util;

import java.nio.charset.Charset;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * UTF-8 bytes of s; null gives an empty array.
	 */
	public static byte[] toBytes(String s) {
		if (s == null) {
			return new byte[0];
		}
		return s.getBytes(Charset.forName("UTF-8"));
	}
}
