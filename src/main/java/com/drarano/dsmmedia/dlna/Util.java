package com.drarano.dsmmedia.dlna;

import java.util.List;
import java.util.Vector;

/**
 * Number parsing and string list helpers.
 */
public class Util {

	/**
	 * Returns 0 for null, "" or a non-numeric value.
	 */
	public static int toInt(String s) {
		return toInt(s, 0);
	}

	public static int toInt(String s, int def) {
		if (s == null)
			return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long toLong(String s) {
		if (s == null)
			return 0;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * An empty list gives "".
	 */
	public static String join(String sep, List<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * Splits into comma fields, keeping empty ones. null or "" gives an empty list.
	 */
	public static Vector<String> splitString(String s) {
		Vector<String> fields = new Vector<String>();
		if (s == null || s.length() == 0)
			return fields;
		for (String f : s.split(",", -1))
			fields.add(f);
		return fields;
	}
}
