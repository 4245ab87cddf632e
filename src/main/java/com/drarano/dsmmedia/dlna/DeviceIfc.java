/*
 * Common contract for discovered UPnP devices: a type code (UNKOWN, RENDERER, SERVER), identity,
 * event subscription, release, and context-menu hooks.
 */
package com.drarano.dsmmedia.dlna;

import android.view.ContextMenu;

public interface DeviceIfc {
	
	public static final int UNKOWN = 0;
	public static final int RENDERER = 1;
	public static final int SERVER = 2;

	public int deviceType();
	public String getFriendlyName();
	public String getUDN();
	
	public void subscribe();
	public void unsubscribe();
	public void release();

	public void eventReceived(String uuid, String data);
	
	public void createContextMenu(int mContainer, ContextMenu menu);
	public boolean contextItemSelected(int mContainer, int item);
}
