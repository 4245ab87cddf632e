package com.drarano.dsmmedia.util;

import java.io.UnsupportedEncodingException;

/** URL encoding of the request XML that ConnectionManager puts in the request path. */
public class CodeEncodeUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final String UNRESERVED = "-_.!~*'()";

	/**
	 * Like JavaScript's encodeURIComponent: percent-encodes the UTF-8 bytes of everything
	 * but A-Z a-z 0-9 - _ . ! ~ * ' ( ) (a space becomes %20).
	 */
	public static String encodeURIcomponent(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (byte b : bytes) {
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| UNRESERVED.indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0f]);
			}
		}
		return sb.toString();
	}
}
