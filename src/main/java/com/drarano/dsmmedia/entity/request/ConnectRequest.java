package com.drarano.dsmmedia.entity.request;

import java.io.Serializable;

/**
 * Sent to the device once discovery has supplied a challenge. The no-argument constructor leaves
 * every field null.
 */
public class ConnectRequest implements Serializable {

    /**
     * The UID only has to be unique per class, so sharing this value with other request classes
     * does no harm.
     */
    private static final long serialVersionUID = 7222534949780344058L;
    public String cmd; // name of command
    public String application; // application name
    public String challenge; // the challenge string received from device
    public String Csignature; // the combined value calculated by controller
    public String sessionID; // the session id


    public ConnectRequest(String cmd,
                          String application,
                          String challenge,
                          String csignature,
                          String sessionID) {
        super();
        this.cmd = cmd;
        this.application = application;
        this.challenge = challenge;
        this.Csignature = csignature;
        this.sessionID = sessionID;
    }

    public ConnectRequest() {
        super();
    }
}
