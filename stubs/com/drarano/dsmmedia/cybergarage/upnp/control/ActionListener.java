/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): handles an action that a hosted Device receives.
 */
package com.drarano.dsmmedia.cybergarage.upnp.control;

import com.drarano.dsmmedia.cybergarage.upnp.Action;

public interface ActionListener
{
	/**
	 * Fills the output arguments; false answers with an error.
	 */
	public boolean actionControlReceived(Action action);
}
