/*
 * Holds the Content-Type header value for HTML responses in UTF-8.
 */
package com.drarano.dsmmedia.cybergarage.http;

public class HTML
{
	public final static String CONTENT_TYPE  = "text/html; charset=\"utf-8\"";
}
