package com.drarano.dsmmedia.dlna;

import com.drarano.dsmmedia.cybergarage.util.XmlUtil;
import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.NodeList;
import com.drarano.dsmmedia.cybergarage.xml.parser.XmlPullParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for UPnP metadata trees, UPnP time values and URL encoding. Tag names are compared as
 * written, prefix included (e.g. "dc:title").
 */
public class UpnpUtil {

	// [+]H+:MM:SS[.F+] or [+]H+:MM:SS.F0/F1; the hours may be left out (MM:SS)
	private static final Pattern UPNP_TIME = Pattern.compile(
			"\\+?(\\d+):(\\d+)(?::(\\d+))?(?:\\.(\\d+)(?:/(\\d+))?)?");

	/**
	 * Every node of the subtree, root included, whose name is tag, in document order. Never null;
	 * a null root gives an empty list.
	 */
	public static NodeList getNodesByTagName(Node root, String tag) {
		NodeList list = new NodeList();
		collect(root, tag, list);
		return list;
	}

	private static void collect(Node node, String tag, NodeList list) {
		if (node == null)
			return;
		if (tag.equals(node.getName()))
			list.add(node);
		for (int i = 0; i < node.getNNodes(); i++)
			collect(node.getNode(i), tag, list);
	}

	/**
	 * The first node named tag, depth first, the root itself included; null when there is none.
	 */
	public static Node getFirstNodeByTagName(Node root, String tag) {
		if (root == null)
			return null;
		if (tag.equals(root.getName()))
			return root;
		for (int i = 0; i < root.getNNodes(); i++) {
			Node found = getFirstNodeByTagName(root.getNode(i), tag);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Removes the first descendant named tag from its parent; does nothing when there is none.
	 */
	public static void removeFirstNodeByTagName(Node root, String tag) {
		if (root != null)
			removeFirst(root, tag);
	}

	private static boolean removeFirst(Node parent, String tag) {
		for (int i = 0; i < parent.getNNodes(); i++) {
			Node child = parent.getNode(i);
			if (tag.equals(child.getName())) {
				parent.removeNode(child);
				return true;
			}
			if (removeFirst(child, tag))
				return true;
		}
		return false;
	}

	/**
	 * Value of the first node named tag (root included); "" when there is none.
	 */
	public static String getFirstItem(Node root, String tag) {
		Node node = getFirstNodeByTagName(root, tag);
		if (node == null || node.getValue() == null)
			return "";
		return node.getValue();
	}

	/**
	 * Attribute attr of the first node named tag (root included); "" when either is absent.
	 */
	public static String getFirstItemAttr(Node root, String tag, String attr) {
		Node node = getFirstNodeByTagName(root, tag);
		if (node == null)
			return "";
		String val = node.getAttributeValue(attr);
		return (val == null) ? "" : val;
	}

	/**
	 * Parses an XML document and returns its root, or null when it cannot be parsed, even after
	 * escaping ampersands that do not start an entity.
	 */
	public static Node string2Node(String xml) {
		if (xml == null)
			return null;
		XmlPullParser parser = new XmlPullParser();
		try {
			return parser.parse(xml);
		} catch (Exception e) {
			try {
				return parser.parse(XmlUtil.escapeNonEntityAmpersands(xml));
			} catch (Exception pe) {
				return null;
			}
		}
	}

	/**
	 * Milliseconds to UPnP time H:MM:SS (whole seconds). Negative values give "0:00:00".
	 */
	public static String ms2upnp(long ms) {
		if (ms < 0)
			ms = 0;
		long s = ms / 1000;
		long m = (s / 60) % 60;
		long sec = s % 60;
		return (s / 3600) + ":" + (m < 10 ? "0" : "") + m + ":" + (sec < 10 ? "0" : "") + sec;
	}

	/**
	 * A decimal millisecond string to UPnP time; anything that is not a number gives "0:00:00".
	 */
	public static String ms2upnp(String ms) {
		return ms2upnp(Util.toLong(ms));
	}

	/**
	 * UPnP time (H:MM:SS, MM:SS, with an optional .F or .F0/F1 fraction) to milliseconds. null,
	 * "", NOT_IMPLEMENTED and any other value that is not a time give 0.
	 */
	public static long upnp2ms(String upnp) {
		if (upnp == null)
			return 0;
		Matcher m = UPNP_TIME.matcher(upnp.trim());
		if (!m.matches())
			return 0;
		try {
			long h = 0, min, sec;
			if (m.group(3) != null) {
				h = Long.parseLong(m.group(1));
				min = Long.parseLong(m.group(2));
				sec = Long.parseLong(m.group(3));
			} else {
				min = Long.parseLong(m.group(1));
				sec = Long.parseLong(m.group(2));
			}
			long frac = 0;
			String f = m.group(4);
			if (f != null) {
				if (m.group(5) != null) {
					long den = Long.parseLong(m.group(5));
					if (den == 0)
						return 0;
					frac = Long.parseLong(f) * 1000 / den;
				} else {
					frac = Long.parseLong((f + "00").substring(0, 3));
				}
			}
			return ((h * 60 + min) * 60 + sec) * 1000 + frac;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Percent-encodes in UTF-8 (form encoding: '/' gives %2F, ' ' gives '+').
	 */
	public static String urlencode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Inverse of urlencode. A value with a broken escape is handed back unchanged.
	 */
	public static String urldecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
