/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a list of devices.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

import java.util.Vector;

public class DeviceList extends Vector<Device>
{
	public Device getDevice(int index) {
		return get(index);
	}
}
