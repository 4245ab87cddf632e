package com.drarano.dsmmedia.entity.request;

import java.io.Serializable;

/**
 * Unlike most of the other requests, this one has no application field.
 */
public class SendKeyCommandRequest implements Serializable {

    private static final long serialVersionUID = -2267413854805516280L;
    public String cmd; //name of command
    public String sessionKey; // value received from device
    public String Remote_Code; // the remote key code to send


    /**
     * Has no explicit super() call, which changes nothing because Object's constructor runs
     * implicitly.
     */
    public SendKeyCommandRequest(String cmd, String sessionKey, String remote_Code) {
        this.cmd = cmd;
        this.sessionKey = sessionKey;
        Remote_Code = remote_Code;
    }

    public SendKeyCommandRequest() {
    }

}
