/*
 * Hashes text into a fixed 32-character lowercase form using the platform's MD5 digest.
 */
package com.cyvivex.yifangdong.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * MD5 of the UTF-8 bytes as 32 lowercase hex digits.
	 */
	public static String getMD5String(String str) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has MD5
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest(str.getBytes(StandardCharsets.UTF_8))) {
			// b & 0xff gives an int from 0 to 255, e.g. byte -1 becomes 255 and prints "ff", and
			// %02x keeps the leading zero, so 10 prints "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
