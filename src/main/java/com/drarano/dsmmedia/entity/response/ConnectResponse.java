package com.drarano.dsmmedia.entity.response;

import java.io.Serializable;

/**
 * Has no constructors, so every field stays null until it is assigned. The progress values are
 * strings and need parsing before use as numbers.
 */
public class ConnectResponse implements Serializable {

	private static final long serialVersionUID = -2119196974494648053L;
	
    public String cmd; // command type
    public String application; // application name
    public String NAVIstatus; // value indicates what application status
    public String PBstatus; // progress bar status
    public String PBprogress; // progress bar progress
    public String PBcontent; // progress bar content
}
