package com.drarano.dsmmedia.entity.request;

import java.io.Serializable;

/**
 * The challenge set here lets the receiver compute its signature.
 */
public class DiscoveryRequest implements Serializable {

	private static final long serialVersionUID = -2306211693013740306L;
	public String cmd;// name of command
	public String application;// application name
	public String AppVersion;// client application version
	public String challenge;// tell the receiver the challenge value to calculate signature
	public String signature;// the combined value calculated by controller


	public DiscoveryRequest(String cmd, String application, String appVersion, String challenge, String signature) {
		super();
		this.cmd = cmd;
		this.application = application;
		// No this. is needed here because the parameter name differs in case from the field name.
		AppVersion = appVersion;
		this.challenge = challenge;
		this.signature = signature;
	}

	public DiscoveryRequest() {
		super();
	}
}
