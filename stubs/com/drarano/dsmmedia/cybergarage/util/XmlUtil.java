/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): XML text repair.
 */
package com.drarano.dsmmedia.cybergarage.util;

import java.util.regex.Pattern;

public class XmlUtil
{
	private static final Pattern BARE_AMPERSAND =
			Pattern.compile("&(?!(?:[A-Za-z_][A-Za-z0-9._-]*|#[0-9]+|#[xX][0-9A-Fa-f]+);)");

	/**
	 * Turns each '&' that does not start an entity or character reference into "&amp;".
	 */
	public static String escapeNonEntityAmpersands(String xml) {
		return BARE_AMPERSAND.matcher(xml).replaceAll("&amp;");
	}
}
