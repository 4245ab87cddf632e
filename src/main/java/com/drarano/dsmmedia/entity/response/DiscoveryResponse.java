/*
 * Serializable holder for a device's discovery reply; every field, including the port and the
 * authentication flag, is a raw string, so callers parse numbers and flags themselves.
 */
package com.drarano.dsmmedia.entity.response;

import java.io.Serializable;

public class DiscoveryResponse implements Serializable {

	private static final long serialVersionUID = -2119196974494648053L;
	public String cmd;

	public String response;
	public String ip;
	public String language;
	public String name;
	public String model;
	public String signature;
	public String httpPort;
	public String httpAuthRequired;
	public String HostVersion;
	public String FWVersion;

	public String application;

	


	

	
}
