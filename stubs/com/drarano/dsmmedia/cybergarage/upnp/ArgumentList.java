/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): the arguments of an action.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

public class ArgumentList extends org.cybergarage.upnp.ArgumentList
{
	public Argument getArgument(int index) {
		return (Argument) get(index);
	}
}
