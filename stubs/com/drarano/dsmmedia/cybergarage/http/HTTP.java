/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): HTTP helpers (setChunkSize, getHost, getPort), all from
 * org.cybergarage.http.HTTP of upnp-stack 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.http;

public class HTTP extends org.cybergarage.http.HTTP
{
}
