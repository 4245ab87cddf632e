/*
 * Serializable holder for the three string fields of a keep-alive command: the command name, the
 * application name and the session key obtained from the device.
 */
package com.drarano.dsmmedia.entity.request;

import java.io.Serializable;

public class KeepAliveRequest implements Serializable {

	private static final long serialVersionUID = -1484034703557662066L;
	public String cmd;   ////KeepAlive
	public String application; // application name
	public String sessionKey; //value received from device

	public KeepAliveRequest(String cmd, String application,
			String sessionKey) {
		super();
		this.cmd = cmd;
		this.application = application;
		this.sessionKey = sessionKey;
	}

	/**
	 * Leaves every field null so they can be assigned one by one afterwards.
	 */
	public KeepAliveRequest() {
		super();
	}

	
}
