/*
 * Two static text helpers: an emptiness test that treats null like "", and a date re-formatter
 * that falls back to its input.
 */
package com.cyvivex.yifangdong.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class HAUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Re-formats a date text, e.g. ("2015-03-08 14:05:09", "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm")
	 * gives "03-08 14:05". Text that does not match fromPattern is returned as it is.
	 */
	public static String getDateString(String value, String fromPattern, String toPattern) {
		try {
			// parse(String) reads only a leading match, so a valid date with extra trailing text
			// is re-formatted, not returned unchanged.
			return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(value));
		} catch (ParseException e) {
			return value;
		}
	}
}
