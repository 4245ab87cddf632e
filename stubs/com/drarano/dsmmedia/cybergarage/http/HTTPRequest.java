/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): an HTTP request received by an HTTPServerList, answered on its own
 * connection by org.cybergarage.http.HTTPRequest of upnp-stack 1.8.0; and the connect and read
 * timeouts of the library's outgoing requests.
 */
package com.drarano.dsmmedia.cybergarage.http;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

public class HTTPRequest extends org.cybergarage.http.HTTPRequest
{
	// the library's own values: connect without a limit, read for up to 80 s
	private static volatile int sConnTimeout = 0;
	private static volatile int sReadTimeout = 80000;

	private static final java.util.regex.Pattern RANGE = java.util.regex.Pattern.compile("^\\s*bytes\\s*=\\s*(\\d+)-(\\d*)");

	// the connection a library request posts on when one is already open
	private static final Field POST_SOCKET;
	static {
		try {
			POST_SOCKET = org.cybergarage.http.HTTPRequest.class.getDeclaredField("postSocket");
			POST_SOCKET.setAccessible(true);
		} catch (NoSuchFieldException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	HTTPRequest(org.cybergarage.http.HTTPRequest received) {
		set(received);
	}

	/**
	 * {first, last, 0} of the byte range that a "Range: bytes=first-last" header asks for (last 0
	 * when open-ended), which 1.8.0 reads as no range; other headers as 1.8.0 reads them.
	 */
	public long[] getContentRange() {
		java.util.regex.Matcher m = RANGE.matcher(getHeaderValue("Range"));
		if (getHeaderValue("Content-Range").length() > 0 || !m.find())
			return super.getContentRange();
		return new long[] { Long.parseLong(m.group(1)), m.group(2).isEmpty() ? 0 : Long.parseLong(m.group(2)), 0 };
	}

	/**
	 * Milliseconds; 0 waits without a limit.
	 */
	public static void setConnTimeout(int timeout) {
		sConnTimeout = timeout;
	}

	/**
	 * Milliseconds; 0 waits without a limit.
	 */
	public static void setReadTimeout(int timeout) {
		sReadTimeout = timeout;
	}

	/**
	 * Opens the connection that the library request req (host and port already set) then posts
	 * on, with the timeouts above. When it cannot be opened, req's post fails as it does on a
	 * connection of its own.
	 */
	public static void connect(org.cybergarage.http.HTTPRequest req) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(req.getRequestHost(), req.getRequestPort()), sConnTimeout);
			socket.setSoTimeout(sReadTimeout);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
		try {
			POST_SOCKET.set(req, socket);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A connection to url with the timeouts above, closed after its one request.
	 */
	public static URLConnection open(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(sConnTimeout);
		conn.setReadTimeout(sReadTimeout);
		conn.setRequestProperty(HTTP.CONNECTION, HTTP.CLOSE);
		return conn;
	}
}
