package com.drarano.dsmmedia.entity;

import com.drarano.dsmmedia.util.ComplexUtil;

/**
 * Process-wide settings shared through static fields. The mutable ones keep their values until
 * reassigned or until the process restarts.
 */
public class FinalStringEntity {

    /**
     * Stays null until a connection to a receiver sets it. The request classes carry this key in
     * their sessionKey fields.
     */
    public static String sessionKey = null;	//when connect to receiver
    /**
     * Holds the same codes that KeyboardResponse.keyboard_type carries as a string, so that string
     * must be parsed before it is stored here.
     */
    public static int keyboard_type = 0;	//0:ascii; 1:Latin; 2:Arab; 3:Chinese; 4:ASCII+Japanese; 5: ASCII+Korean
    /**
     * Stays 0 until it is set, for example from KeyboardResponse.max_length.
     */
    public static int kb_length = 0;		//soft keyboard length
    /**
     * Generated once, when the class is initialized, with a length argument of 15. Every reader in
     * the process sees the same value until it is reassigned.
     */
    public static String session_id = ComplexUtil.randomCode(15);
    //the Regular Expression
    public static final String REGULAREXPRESSION = "@@";
    //the len of the random code
    public static final int RANDOMLENGTH = 7;
    //the Shared File`s name
    public static final String SHARED_KEY = "DSM_Remote_App";
    //the Regular expression of ip address
    public static final String IP_CHECK = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
    public static final String APPLICATION = "dsm_remote_app";
    public static final String DSM260 = "DSM260";
    public static final String DSM310 = "DSM310";
    public static final String DSM312 = "DSM312";
    public static final String DSM331 = "DSM331";
    public static final String DSM332 = "DSM332";
    //settings: each can be pointed elsewhere with a system property of the same name
    public static final String DOWNLOAD_URL = System.getProperty("dsmmedia.download.url", "http://down1.waptw.com/pack/2011/11/30/UCBrowser_V8.1.0.104_Android_pf145_(Build11112919).apk");
    public static final String VERSION_URL = System.getProperty("dsmmedia.version.url", DOWNLOAD_URL.substring(0, DOWNLOAD_URL.lastIndexOf('/') + 1) + "version");
    public static final String DISCOVERY_ADDRESS = System.getProperty("dsmmedia.discovery.address", "255.255.255.255");
    public static final String RADIO_URL = System.getProperty("dsmmedia.radio.url", "http://yp.shoutcast.com/");
    public static final String UPNP_BIND = System.getProperty("dsmmedia.upnp.bind", "");
    /**
     * These are fully qualified class names. The exception classes compare them against
     * context.getClass().getName(), so moving or renaming a class makes those checks quietly stop
     * matching.
     */
    public static final String DISCOVERYRESPONSE = "com.drarano.dsmmedia.entity.response.DiscoveryResponse";
    public static final String KEYBOARDRESPONSE = "com.drarano.dsmmedia.entity.response.KeyboardResponse";
    /**
     * Matched only by exact name, so a subclass of the activity does not match.
     */
    public static final String DISCOVERINGACTIVITY = "com.drarano.dsmmedia.ui.DiscoveringActivity";
    public static final String CONNECTINGACTIVITY = "com.drarano.dsmmedia.ui.ConnectingActivity";
    public static final String DEVICELISTACTIVITY = "com.drarano.dsmmedia.ui.DeviceListActivity";
    
    //session id length
    public static final int SESSIONIDLENGTH = 20;

    //the length of the UPNP connect time
    public static final int CONNECTIONG_TIME = 10000;

    //ask Discovering activity`s thread begin to try to connect device`s ip number by number
    public static final int DISCOVERING_MSG = 4;
    //ask Discovering activity`s thread end
    public static final int FINISH = 6;
    //ask ConnectingActivity activity`s thread begin to connect
    public static final int BEGAN_CONNECTING = 15;
    //ask ConnectingActivity activity`s thread begin to try to connect the input ip
    public static final int MANUALLY_CONNECTING = 7;
    //ask ConnectingActivity activity`s thread begin to try to connect the input ip again
    public static final int CONNECTING_AGAIN = 8;
    //ask ConnectingActivity activity`s thread begin some animations
    public static final int BEGAN_ANIMATION = 10;
    //ask ConnectingActivity activity`s view begin to move downward
    public static final int SEND_ANIMATION_IMAGE = 12;
    //ask ConnectingActivity activity`s animation view to disappear
    public static final int SEND_ANIMATION_IMAGE_DISAPPEAR = 13;
    //the handler massage who`s parameter is a type of DiscoveryRequest
    public static final int ERROR_MSG1 = 0;
    //the handler massage who`s parameter is a type of string
    public static final int ERROR_MSG2 = 1;
    //the handler massage who`s parameter is a type of DiscoveryRequest
    public static final int ERROR_MSG3 = 2;
    //the massager ask ConnectingActivity activity to start UPgrade service who`s parameter is a type of DiscoveryRequest
    public static final int UPGRADE_SERVICE_START = 14;
    //the handler massage who`s parameter is a type of string
    public static final int ERROR_MSG5 = 5;
    //the handler massage who`s parameter is a type of DiscoveryRequest
    public static final int APP_VERSION_UPGRADE = 9;
    //the handler massage who`s parameter is a type of DiscoveryRequest
    public static final int CANCEL_APP_UPGRADE = 11;
    //the handler massage who`s parameter is a type of ConnectResponse
    public static final int TEXT = 20;
    //the handler massage who`s parameter is a type of ConnectResponse
    public static final int PASSWORD = 19;
    //the handler massage who`s parameter is a type of DiscoveryRequest
    public static final int ENTER_MAIN_SCREEN = 18;
    //if there is no available networks
    public static final int NO_AVAILABLE_NETWORK = 16;
    /**
     * Handler message codes are compared by value. A new code needs a number that no other code in
     * this list already uses.
     */
    public static final int NO_AVAILABLE_NETWORK_DIALOG = 17;
    //ActitivityLife
    public static final String ONCREATE = "onCreate";
    /**
     * These strings are the Activity lifecycle method names spelled exactly, so a comparison
     * against a method name only works if the spelling is unchanged.
     */
    public static final String ONSTART = "onStart";
    public static final String ONSTOP = "onStop";
    public static final String ONDESTROY = "onDestroy";

}
