/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): an action argument, kept by org.cybergarage.upnp.Argument of
 * upnp-stack 1.8.0 (its value lives with its description node, so every copy sees it).
 */
package com.drarano.dsmmedia.cybergarage.upnp;

public class Argument extends org.cybergarage.upnp.Argument
{
	Argument(org.cybergarage.xml.Node serviceNode, org.cybergarage.xml.Node argNode) {
		super(serviceNode, argNode);
	}
}
