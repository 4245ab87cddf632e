/*
 * Serializable carrier for a volume change: the command name, the session key from the device and
 * the volume, all public and set directly.
 */
package com.drarano.dsmmedia.entity.request;

import java.io.Serializable;

public class SetVolumeRequest implements Serializable {

	private static final long serialVersionUID = 7222534949780344058L;
	public String cmd; // SetState
	public String sessionKey; // value received from device
	/**
	 * The volume level is kept as text, and no range is enforced here.
	 */
	public String SetVolume;
	
	public SetVolumeRequest(String cmd, String sessionKey,
			String setVolume) {
		super();
		this.cmd = cmd;
		this.sessionKey = sessionKey;
		SetVolume = setVolume;
	}

	public SetVolumeRequest() {
		super();
	}

	

	
}
