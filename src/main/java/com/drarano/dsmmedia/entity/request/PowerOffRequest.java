/*
 * Serializable set of public string fields for a power command sent to the device; value carries
 * the mode code as text, and nothing here checks it against the listed codes.
 */
package com.drarano.dsmmedia.entity.request;

import java.io.Serializable;

public class PowerOffRequest implements Serializable {

	private static final long serialVersionUID = -7892645579355519324L;
	public String cmd;// SendKey
	public String application;// application name
	public String value;// POWEROFF_MODE_SHUTDOWN
//	0: PowerOff
//	2: ShutDown
//	3: Reboot
//	4: Hibernate

	public String event; // Push
	public String sessionKey; // value received from device

	/**
	 * Stores the arguments exactly as given; the mode travels as a string, so a reboot passes "3"
	 * as value.
	 */
	public PowerOffRequest(String cmd, String application,
			String value, String event,
			String sessionKey) {
		super();
		this.cmd = cmd;
		this.application = application;
		this.value = value;
		this.event = event;
		this.sessionKey = sessionKey;
	}


	
	/**
	 * Leaves every field null for later assignment.
	 */
	public PowerOffRequest() {
		super();
	}


	
}
