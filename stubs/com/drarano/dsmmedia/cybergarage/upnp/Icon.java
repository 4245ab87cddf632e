/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a device icon, read by org.cybergarage.upnp.Icon of upnp-stack
 * 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

public class Icon extends org.cybergarage.upnp.Icon
{
	Icon(org.cybergarage.xml.Node iconNode) {
		super(iconNode);
	}
}
