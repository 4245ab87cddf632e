/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): one listening HTTP server of an HTTPServerList, an
 * org.cybergarage.http.HTTPServer of upnp-stack 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.http;

public class HTTPServer
{
	private final org.cybergarage.http.HTTPServer mServer;

	HTTPServer(org.cybergarage.http.HTTPServer server) {
		mServer = server;
	}

	/**
	 * The bound address as InetAddress.toString() gives it, e.g. "/192.168.1.5".
	 */
	public String getBindAddress() {
		return mServer.getBindAddress();
	}

	public int getBindPort() {
		return mServer.getBindPort();
	}
}
