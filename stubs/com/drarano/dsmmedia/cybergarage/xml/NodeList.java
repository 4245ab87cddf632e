/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a list of XML elements, iterable as Node.
 */
package com.drarano.dsmmedia.cybergarage.xml;

import java.util.Vector;

public class NodeList extends Vector<Node>
{
	/**
	 * null when index is out of range.
	 */
	public Node getNode(int index) {
		return (index < 0 || index >= size()) ? null : get(index);
	}
}
