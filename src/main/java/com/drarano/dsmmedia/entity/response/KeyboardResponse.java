package com.drarano.dsmmedia.entity.response;

import java.io.Serializable;

/**
 * keyboard_type and max_length arrive as strings and need parsing before they go into
 * FinalStringEntity's int fields.
 */
public class KeyboardResponse implements Serializable {

	private static final long serialVersionUID = -2119196974494648053L;
	
	public String cmd; // the cmd string
	public String application; // application name
	public String event; // event type
	public String sessionKey; // session key 
	public String string; // the string of device
	/**
	 * For example, "3" maps to Chinese.
	 */
	public String keyboard_type; // keyboard_type: 0:ascii; 1:Latin; 2:Arab; 3:Chinese; 4:ASCII+Japanese; 5: ASCII+Korean
	public String max_length; // max_length of soft keyboard
	public String value;
}
