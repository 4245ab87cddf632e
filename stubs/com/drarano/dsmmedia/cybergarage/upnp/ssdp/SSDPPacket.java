/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): an SSDP packet, read by org.cybergarage.upnp.ssdp.SSDPPacket of upnp-stack 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.upnp.ssdp;

public class SSDPPacket extends org.cybergarage.upnp.ssdp.SSDPPacket
{
	public SSDPPacket(byte[] data, int length) {
		super(data, length);
	}
}
