package com.drarano.dsmmedia.entity.request;

import java.io.Serializable;

/*
 * DisConnectRequest

<cmd></cmd> name of command
<application></application> application name
<challenge></challenge> the challenge string received from device
<signature></signature>  the combined value calculated by controller
<sessionKey></sessionKey>  the sessionKey string received from device

 * */

public class DisConnectRequest implements Serializable {

    /**
     * This UID has the same value as ConnectRequest's, which matters only within this class.
     */
    private static final long serialVersionUID = 7222534949780344058L;
    public String cmd; // name of command
    public String application; // application name
    public String challenge; // the challenge string received from device
    public String siganture; // the combined value calculated by controller
    /**
     * Carries the session key received from the device, not the locally generated session id.
     */
    public String sessionKey; // the sessionKey string received from device


    public DisConnectRequest(String cmd, String application, String challenge, String siganture, String sessionKey) {
        super();
        this.cmd = cmd;
        this.application = application;
        this.challenge = challenge;
        this.siganture = siganture;
        this.sessionKey = sessionKey;
    }

    /**
     * Leaves every field null, so each one must be set before the request is sent.
     */
    public DisConnectRequest() {
        super();
    }
}
