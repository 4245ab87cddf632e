/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): the XML parser, built on the platform's XmlPull parser without
 * namespace processing, so element and attribute names keep their prefixes as written.
 */
package com.drarano.dsmmedia.cybergarage.xml.parser;

import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.Parser;
import com.drarano.dsmmedia.cybergarage.xml.ParserException;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

public class XmlPullParser extends Parser
{
	private static final String RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed";

	public Node parse(InputStream in) throws ParserException {
		return parse(in, null, false);
	}

	public Node parse(String xml) throws ParserException {
		return parse(null, new StringReader(xml), false);
	}

	/**
	 * Also takes what a strict parse refuses, such as a bare '&', an unknown entity or an
	 * unquoted attribute value.
	 */
	public Node parseRelaxed(InputStream in) throws ParserException {
		return parse(in, null, true);
	}

	private Node parse(InputStream in, Reader reader, boolean relaxed) throws ParserException {
		try {
			org.xmlpull.v1.XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			if (relaxed)
				xpp.setFeature(RELAXED, true);
			if (reader != null)
				xpp.setInput(reader);
			else
				xpp.setInput(in, null);

			Node root = null;
			Deque<Node> open = new ArrayDeque<Node>();
			Deque<StringBuilder> text = new ArrayDeque<StringBuilder>();
			for (int event = xpp.next(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == org.xmlpull.v1.XmlPullParser.START_TAG) {
					Node node = new Node(xpp.getName());
					for (int i = 0; i < xpp.getAttributeCount(); i++)
						node.addAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
					if (!open.isEmpty())
						open.peek().addNode(node);
					else if (root == null)
						root = node;
					open.push(node);
					text.push(new StringBuilder());
				} else if (event == org.xmlpull.v1.XmlPullParser.TEXT && !open.isEmpty()) {
					text.peek().append(xpp.getText());
				} else if (event == org.xmlpull.v1.XmlPullParser.END_TAG && !open.isEmpty()) {
					Node node = open.pop();
					String value = text.pop().toString();
					// white space between child elements is layout, not a value
					if (node.getNNodes() > 0 && value.trim().length() == 0)
						value = "";
					node.setValue(value);
				}
			}
			if (root == null)
				throw new ParserException("no root element");
			return root;
		} catch (XmlPullParserException e) {
			throw new ParserException(e);
		} catch (IOException e) {
			throw new ParserException(e);
		}
	}
}
