/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): an HTTP date, from org.cybergarage.http.Date of upnp-stack 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.http;

import java.util.Calendar;

public class Date extends org.cybergarage.http.Date
{
	public Date(Calendar cal) {
		super(cal);
	}
}
