/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): an XML element with its attributes, value and child elements.
 * Names are kept as written, prefix included ("dc:title", "xmlns:upnp").
 */
package com.drarano.dsmmedia.cybergarage.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Node
{
	private final String mName;
	private String mValue = "";
	private final List<String[]> mAttributes = new ArrayList<String[]>();
	private final NodeList mNodes = new NodeList();

	public Node(String name) {
		mName = name;
	}

	/**
	 * Deep copy of src.
	 */
	public Node(Node src) {
		this(src, null);
	}

	/**
	 * Copy of src that keeps only the child elements (at any depth) whose names are in keepTags and
	 * the attributes listed there as "tag@attr". src itself always stays, with its value. A null
	 * keepTags keeps everything.
	 */
	public Node(Node src, Set<String> keepTags) {
		mName = src.mName;
		mValue = src.mValue;
		for (String[] attr : src.mAttributes) {
			if (keepTags == null || keepTags.contains(mName + "@" + attr[0]))
				mAttributes.add(new String[] { attr[0], attr[1] });
		}
		for (Node child : src.mNodes) {
			if (keepTags == null || keepTags.contains(child.mName))
				mNodes.add(new Node(child, keepTags));
		}
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = (value == null) ? "" : value;
	}

	public int getNNodes() {
		return mNodes.size();
	}

	public Node getNode(int index) {
		return mNodes.getNode(index);
	}

	/**
	 * The first child element named name, or null.
	 */
	public Node getNode(String name) {
		for (Node child : mNodes) {
			if (child.mName.equals(name))
				return child;
		}
		return null;
	}

	public void addNode(Node node) {
		mNodes.add(node);
	}

	public boolean removeNode(Node node) {
		return mNodes.remove(node);
	}

	public void removeAllNodes() {
		mNodes.clear();
	}

	/**
	 * Sets the value of the first child element named name, adding one if there is none.
	 */
	public void setNode(String name, String value) {
		Node child = getNode(name);
		if (child == null) {
			child = new Node(name);
			addNode(child);
		}
		child.setValue(value);
	}

	/**
	 * "" when the attribute is missing.
	 */
	public String getAttributeValue(String name) {
		for (String[] attr : mAttributes) {
			if (attr[0].equals(name))
				return attr[1];
		}
		return "";
	}

	/**
	 * Replaces the value of an attribute of that name, or adds the attribute.
	 */
	public void setAttribute(String name, String value) {
		for (String[] attr : mAttributes) {
			if (attr[0].equals(name)) {
				attr[1] = (value == null) ? "" : value;
				return;
			}
		}
		addAttribute(name, value);
	}

	public void addAttribute(String name, String value) {
		mAttributes.add(new String[] { name, (value == null) ? "" : value });
	}

	/**
	 * The element as XML text, without an XML declaration or added white space.
	 */
	public String toString() {
		StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	private void write(StringBuilder out) {
		out.append('<').append(mName);
		for (String[] attr : mAttributes)
			out.append(' ').append(attr[0]).append("=\"").append(escape(attr[1])).append('"');
		if (mNodes.isEmpty() && mValue.length() == 0) {
			out.append("/>");
			return;
		}
		out.append('>').append(escape(mValue));
		for (Node child : mNodes)
			child.write(out);
		out.append("</").append(mName).append('>');
	}

	private static String escape(String text) {
		return org.cybergarage.xml.XML.escapeXMLChars(text);
	}
}
