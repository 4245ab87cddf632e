/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): the state variables of a service, each a StateVariable.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

public class ServiceStateTable extends org.cybergarage.upnp.ServiceStateTable
{
}
