/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a GENA SUBSCRIBE that a hosted Device received, read and answered by
 * org.cybergarage.upnp.event.SubscriptionRequest of upnp-stack 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.upnp.event;

public class SubscriptionRequest extends org.cybergarage.upnp.event.SubscriptionRequest
{
	public SubscriptionRequest(org.cybergarage.http.HTTPRequest received) {
		super(received);
	}
}
