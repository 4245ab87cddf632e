/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): HTTP servers on one port of each host address, run by
 * org.cybergarage.http.HTTPServerList of upnp-stack 1.8.0. Requests reach the app's own
 * HTTPRequestListener as HTTPRequest.
 */
package com.drarano.dsmmedia.cybergarage.http;

public class HTTPServerList
{
	private final org.cybergarage.http.HTTPServerList mList = new org.cybergarage.http.HTTPServerList();

	public boolean open(int port) {
		return mList.open(port);
	}

	public void addRequestListener(final HTTPRequestListener listener) {
		mList.addRequestListener(new org.cybergarage.http.HTTPRequestListener() {
			public void httpRequestRecieved(org.cybergarage.http.HTTPRequest req) {
				listener.httpRequestRecieved(new HTTPRequest(req));
			}
		});
	}

	public int size() {
		return mList.size();
	}

	public HTTPServer getHTTPServer(int index) {
		return new HTTPServer(mList.getHTTPServer(index));
	}

	public void start() {
		mList.start();
	}

	public void stop() {
		mList.stop();
	}

	public void close() {
		mList.close();
	}

	public void clear() {
		mList.clear();
	}
}
