/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): XML that could not be read or parsed.
 */
package com.drarano.dsmmedia.cybergarage.xml;

public class ParserException extends Exception
{
	public ParserException(String message) {
		super(message);
	}

	public ParserException(Exception cause) {
		super(cause);
	}
}
