/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): told of SSDP NOTIFY packets.
 */
package com.drarano.dsmmedia.cybergarage.upnp.device;

import com.drarano.dsmmedia.cybergarage.upnp.ssdp.SSDPPacket;

public interface NotifyListener
{
	public void deviceNotifyReceived(SSDPPacket packet);
}
