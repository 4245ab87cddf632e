/*
 * Acts as a UPnP control point that begins discovery as soon as it is constructed and turns each
 * discovered media server or renderer into a wrapper that it hands to the CyberService. The
 * constructor first loads the service's UDN blacklist and sets chunk size, listeners, expiry
 * monitoring, alive polling and subscription retries, and only then calls start(). Discovery
 * callbacks flow from deviceAdded and deviceRemoved into the service. Event notifications are
 * matched to a device through their subscription ID and then forwarded with that device's UDN.
 */
package com.drarano.dsmmedia.dlna;

import com.drarano.dsmmedia.cybergarage.http.HTTP;
import com.drarano.dsmmedia.cybergarage.http.HTTPRequest;
import com.drarano.dsmmedia.cybergarage.upnp.ControlPoint;
import com.drarano.dsmmedia.cybergarage.upnp.Device;
import com.drarano.dsmmedia.cybergarage.upnp.DeviceList;
import com.drarano.dsmmedia.cybergarage.upnp.Service;
import com.drarano.dsmmedia.cybergarage.upnp.device.DeviceChangeListener;
import com.drarano.dsmmedia.cybergarage.upnp.device.NotifyListener;
import com.drarano.dsmmedia.cybergarage.upnp.device.SearchResponseListener;
import com.drarano.dsmmedia.cybergarage.upnp.event.EventListener;
import com.drarano.dsmmedia.cybergarage.upnp.ssdp.SSDPPacket;
import com.drarano.dsmmedia.service.CyberService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CyberCtrlPoint extends ControlPoint 
       implements DeviceChangeListener, EventListener, NotifyListener, SearchResponseListener, UpnpCtrlPointIfc
{
	private static final String TAG = "CyberCtrlPoint";
	/**
	 * The device type is matched with startsWith, so any version suffix after the trailing colon
	 * is accepted.
	 */
	public static final String MEDIA_SERVER_TYPE = "urn:schemas-upnp-org:device:MediaServer:";
	public static final String MEDIA_RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:";
	public static final String MEDIA_GATWAY_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:";

	/**
	 * This is the MX value that search() sends. The constructor replaces it with 10.
	 */
	private int mMx = 5;
	private CyberService mApp;
  /**
   * Holds the last event sequence number seen for each subscription ID.
   */
  private Map<String,Long> mSidSeq;
	public CyberCtrlPoint(CyberService app, int port)
	{
		// The ControlPoint receives both the given port and a second port 50 above it; for
		// example, 4004 gives 4004 and 4054.
		super(port, port+50);
		System.out.println("--- CyberCtrlPoint port:" + port);
    mSidSeq = new TreeMap<String, Long>();
		mApp = app;
   
    // Blacklisted UDNs are registered before start(), so they are already in place when discovery
    // begins.
    List<String> blacklist = mApp.getUpnpBlacklist();
    for (String udn:blacklist) {
      addToUdnBlacklist(udn);
    }
		// The chunk size is set through a static method, so it is not tied to this instance.
		HTTP.setChunkSize(32768);
		setNMPRMode(true);
		addDeviceChangeListener(this);
		addEventListener(this);
		mMx = 10;
		int monitoring = 60;
		if (monitoring < 15)
			monitoring = 15;
		setExpiredDeviceMonitoringInterval(monitoring);
    setPreExpiredTime(120);
		setAlivePolling(true);
		int retries = 2;
		if (retries < 0)
			retries = 0;
		setSubscriptionRetries(retries);
		// start() runs last, after the listeners and settings above are in place.
		start();
	}

  /**
   * Both timeout setters forward to static HTTPRequest methods, so they take effect class-wide
   * rather than per control point.
   */
  public static void setConnTimeout(int to) {
    HTTPRequest.setConnTimeout(to);
  }
  public static void setReadTimeout(int to) {
    HTTPRequest.setReadTimeout(to);
  }

	@Override
  public void release() {
    stop();
  }
  
	/**
	 * The sequence number for a SID overwrites whatever value was stored for it before.
	 */
	private void checkSequence(String sid, long seq) {
    Long s = mSidSeq.get(sid);
    if (s != null) {
      s.longValue();
    }
    mSidSeq.put(sid, seq);
  }
  
	/**
	 * A device whose type begins with MEDIA_SERVER_TYPE becomes a CyberServer. A renderer becomes
	 * a CyberRenderer only if it offers SetAVTransportURI; otherwise it is skipped without being
	 * blacklisted. Any other type is blacklisted and removed.
	 */
	public void deviceAdded(Device upnpDevice)
	{
		System.out.println("--- deviceAdded upnpDevice name:" + upnpDevice.getFriendlyName());
    UpnpDeviceIfc device = null;
    if (upnpDevice.getDeviceType().startsWith(MEDIA_SERVER_TYPE)) {
    	System.out.println("--- deviceAdded MEDIA_SERVER_TYPE");
      device = new CyberServer(mApp, upnpDevice);
    } else if (upnpDevice.getDeviceType().startsWith(MEDIA_RENDERER_TYPE)) {
    	System.out.println("--- deviceAdded MEDIA_RENDERER_TYPE");
      // Check if device supports <AVTransport>
    	if (upnpDevice.getAction("SetAVTransportURI") == null) {
    	  System.out.println("--- deviceAdded no Transport Service available!");
        return;
      }
      device = new CyberRenderer(mApp, upnpDevice);
    } else {
    	// Blacklisting the UDN keeps this device out of later discovery handling, and removeDevice
    	// drops it from the list.
    	addToUdnBlacklist(upnpDevice.getUDN());
    	removeDevice(upnpDevice);
    }
    if (device != null)
    	mApp.addUpnpDevice(device);
	}
	
	public void deviceNotifyReceived(SSDPPacket packet)
	{	
		if(packet.isDiscover()){
			packet.getST();
		}		
		else if(packet.isAlive()){
			packet.getUSN();
			packet.getNT();
			packet.getLocation();
		}
		else if(packet.isByeBye()){
			packet.getUSN();
			packet.getNT();
		}
	}

	/**
	 * The service is told about the removal by UDN only.
	 */
	public void deviceRemoved(Device device)
	{
		mApp.removeDevice(device.getUDN());
	}

	/**
	 * The device list is scanned, and the first device that holds a subscriber service for this
	 * SID supplies the UDN. If no device matches, uuid stays empty and the event is not forwarded.
	 */
	public void eventNotifyReceived(String sid, long seq, String name, String value)
	{
	  System.out.println("--- eventNotifyReceived sid:" + sid);
    checkSequence(sid, seq);
    String uuid = "";
		DeviceList devList = getDeviceList();
		int devCnt = devList.size();

		for(int n=0; n < devCnt; n++) {
			Device dev = devList.getDevice(n);
			Service service = dev.getSubscriberService(sid);
			if (service != null) {
				uuid = dev.getUDN();
				break;
			}
		}
		if (uuid != "")
			mApp.onEventReceived(uuid, sid, seq, name, value);
	}

	public void deviceSearchResponseReceived(SSDPPacket ssdpPacket)
	{
	}

	/**
	 * This searches for root devices and waits up to mMx as the MX value.
	 */
	public void search()
	{
		System.out.println("--- CyberCtrlPoint Search() ---");
		search("upnp:rootdevice", mMx);
	}
	
}
