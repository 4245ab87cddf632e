/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): reads an XML document into Nodes from a stream, a string or a URL.
 */
package com.drarano.dsmmedia.cybergarage.xml;

import com.drarano.dsmmedia.cybergarage.http.HTTPRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class Parser
{
	/**
	 * The document's root element.
	 */
	public abstract Node parse(InputStream in) throws ParserException;

	public abstract Node parse(String xml) throws ParserException;

	/**
	 * Fetches url with the connect and read timeouts of HTTPRequest.
	 */
	public Node parse(URL url) throws ParserException {
		try {
			InputStream in = HTTPRequest.open(url).getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ParserException(e);
		}
	}
}
