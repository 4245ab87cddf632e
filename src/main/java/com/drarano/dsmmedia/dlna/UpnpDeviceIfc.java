package com.drarano.dsmmedia.dlna;

import com.drarano.dsmmedia.cybergarage.xml.Node;

/**
 * A device found by UPnP discovery. CyberServer and CyberRenderer implement it through CyberDevice.
 */
public interface UpnpDeviceIfc extends DeviceIfc {

	public String getDeviceType();
	public String getIconURL();
	public void setDeviceInfo(Node node);
}
