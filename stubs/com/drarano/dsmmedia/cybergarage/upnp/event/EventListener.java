/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): told of each state variable in the GENA events that a ControlPoint receives
 * (org.cybergarage.upnp.event.EventListener of upnp-stack 1.8.0).
 */
package com.drarano.dsmmedia.cybergarage.upnp.event;

public interface EventListener extends org.cybergarage.upnp.event.EventListener
{
}
