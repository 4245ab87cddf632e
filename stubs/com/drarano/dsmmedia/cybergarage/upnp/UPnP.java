/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): library-wide settings and helpers (createUUID) of
 * org.cybergarage.upnp.UPnP, upnp-stack 1.8.0.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

import com.drarano.dsmmedia.cybergarage.http.HTTPRequest;
import com.drarano.dsmmedia.entity.FinalStringEntity;

import org.cybergarage.net.HostInterface;
import org.cybergarage.xml.parser.JaxpParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UPnP extends org.cybergarage.upnp.UPnP
{
	private static boolean sPrepared = false;

	/**
	 * Once, before a control point or device is made: binds the library to the address
	 * FinalStringEntity.UPNP_BIND names (when set), and makes it fetch descriptions on a new
	 * connection with the HTTPRequest timeouts.
	 */
	static synchronized void prepare() {
		if (sPrepared)
			return;
		sPrepared = true;
		if (FinalStringEntity.UPNP_BIND.length() > 0)
			HostInterface.setInterface(FinalStringEntity.UPNP_BIND);
		setXMLParser(new JaxpParser() {
			public org.cybergarage.xml.Node parse(URL url) throws org.cybergarage.xml.ParserException {
				try {
					InputStream in = HTTPRequest.open(url).getInputStream();
					try {
						return parse(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					throw new org.cybergarage.xml.ParserException(e);
				}
			}
		});
	}
}
