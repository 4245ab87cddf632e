/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a list of services, iterable as Service.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

import java.util.Vector;

public class ServiceList extends Vector<Service>
{
	public Service getService(int index) {
		return get(index);
	}
}
