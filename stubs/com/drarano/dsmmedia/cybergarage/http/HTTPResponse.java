/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): an HTTP response, from org.cybergarage.http.HTTPResponse of
 * upnp-stack 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.http;

public class HTTPResponse extends org.cybergarage.http.HTTPResponse
{
}
