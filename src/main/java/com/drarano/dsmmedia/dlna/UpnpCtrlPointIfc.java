package com.drarano.dsmmedia.dlna;

/**
 * What the service needs from a UPnP control point: start a search for devices and release it.
 */
public interface UpnpCtrlPointIfc {

	public void search();
	public void release();
}
