/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): answers a state variable query that a hosted Device receives.
 */
package com.drarano.dsmmedia.cybergarage.upnp.control;

import com.drarano.dsmmedia.cybergarage.upnp.StateVariable;

public interface QueryListener
{
	public boolean queryControlReceived(StateVariable stateVar);
}
