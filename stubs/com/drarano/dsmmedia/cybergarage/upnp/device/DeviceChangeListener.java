/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): told of each root device that a ControlPoint adds or removes.
 */
package com.drarano.dsmmedia.cybergarage.upnp.device;

import com.drarano.dsmmedia.cybergarage.upnp.Device;

public interface DeviceChangeListener
{
	public void deviceAdded(Device dev);

	public void deviceRemoved(Device dev);
}
