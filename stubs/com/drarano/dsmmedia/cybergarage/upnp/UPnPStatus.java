/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a UPnP status code and description, as
 * org.cybergarage.upnp.UPnPStatus of upnp-stack 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

public class UPnPStatus extends org.cybergarage.upnp.UPnPStatus
{
	public UPnPStatus(int code, String description) {
		super(code, description);
	}

	static UPnPStatus wrap(org.cybergarage.upnp.UPnPStatus status) {
		return (status == null) ? null : new UPnPStatus(status.getCode(), status.getDescription());
	}
}
