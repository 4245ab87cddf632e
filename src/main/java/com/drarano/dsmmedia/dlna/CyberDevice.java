/*
 * Wraps a library Device together with the ControlPoint that discovered it. It keeps a cache of
 * state values that is filled both by incoming events (eventReceived, then changeState) and by
 * on-demand queries (queryStateVariable). It offers helpers for subscribing, for building and
 * posting actions, and for reading action results. Failures are reported through two error hooks,
 * which are empty here and are meant to be overridden by subclasses. Static helpers build a
 * synthetic SSDP root-device search response.
 */
package com.drarano.dsmmedia.dlna;

import android.net.Uri;

import com.drarano.dsmmedia.cybergarage.http.Date;
import com.drarano.dsmmedia.cybergarage.upnp.Action;
import com.drarano.dsmmedia.cybergarage.upnp.Argument;
import com.drarano.dsmmedia.cybergarage.upnp.ArgumentList;
import com.drarano.dsmmedia.cybergarage.upnp.ControlPoint;
import com.drarano.dsmmedia.cybergarage.upnp.Device;
import com.drarano.dsmmedia.cybergarage.upnp.Icon;
import com.drarano.dsmmedia.cybergarage.upnp.Service;
import com.drarano.dsmmedia.cybergarage.upnp.ServiceList;
import com.drarano.dsmmedia.cybergarage.upnp.StateVariable;
import com.drarano.dsmmedia.cybergarage.upnp.UPnPStatus;
import com.drarano.dsmmedia.cybergarage.upnp.ssdp.SSDPPacket;
import com.drarano.dsmmedia.cybergarage.util.XmlUtil;
import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.ParserException;
import com.drarano.dsmmedia.cybergarage.xml.parser.XmlPullParser;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class CyberDevice {

  private static final String TAG = "CyberDevice";
  /**
   * This subscription duration is used whenever a caller does not supply one.
   */
  private static long DEFAULT_DURATION = 3600;

  /**
   * The three %s placeholders are filled in order with the date, the location and the USN, and the
   * USN line appends "::upnp:rootdevice".
   */
  static final String SSDP_RESPONSE =
                      "HTTP/1.1 200 OK\r\n" +
                      "CACHE-CONTROL: max-age = 86400\r\n" +
                      "DATE: %s\r\n" +
                      "EXT: wan\r\n" +
                      "LOCATION: %s\r\n" +
                      "SERVER: Linux/2.30 / UPnP/1.0 MediaServer/1.0\r\n" +
                      "ST: upnp:rootdevice\r\n" +
                      "USN: %s::upnp:rootdevice\r\n" +
                      "BOOTID.UPNP.ORG: 10000\r\n";

  /**
   * Uri.parse is used here only as a check: if it throws, the method returns an empty array
   * instead of a formatted response.
   */
  protected static byte[] ssdpData(final String location, final String usn) {
    try {
      Uri.parse(location);
    } catch (Exception e) {
      return new byte[0];
    }

    String data = String.format(SSDP_RESPONSE,
                                new Date(Calendar.getInstance()).getDateString(),
                                location,
                                usn);
    // getBytes() encodes the response with the platform default charset.
    return data.getBytes();
  }

  /**
   * When ssdpData returns its empty array, the packet is built with length 0.
   */
  public static SSDPPacket ssdpSearchResponse(final String location,
                                              final String usn) {
    byte[] data = ssdpData(location, usn);
    SSDPPacket packet = new SSDPPacket(data, data.length);
    packet.setTimeStamp(System.currentTimeMillis());

    return packet;
  }

  protected ControlPoint mCtrl;
  protected Device mDevice;
  protected Map<String, String> mState;
  protected Map<String, String> mOtherState;

  protected CyberDevice(Device device, ControlPoint ctrl) {
    mCtrl = ctrl;
    mDevice = device;
    // mState is guarded by synchronizing on the map itself, and every access to it in this class
    // takes that lock.
    mState = new TreeMap<String, String>();
  }

  public Device getUpnpDevice() {
    return mDevice;
  }

  public String getDeviceType() {
    return mDevice.getDeviceType();
  }

  public String getFriendlyName() {
    return mDevice.getFriendlyName();
  }

  /**
   * Only the first icon is used. The result is an empty string when the device has no icon.
   */
  public String getIconURL() {
    String url = "";
    Icon icon = mDevice.getIcon(0);
    if (icon != null) {
      url = mDevice.getAbsoluteURL(icon.getURL());
    }
    return url;
  }

  public String getLocation() {
    return mDevice.getLocation();
  }

  public String getPresentationURL() {
    String url = mDevice.getPresentationURL();
    // A relative presentation URL is resolved against the device, while an empty one stays empty.
    return ((url.equals("")) ? "" : mDevice.getAbsoluteURL(url));
  }

  /**
   * Returns null when the variable has not been cached yet.
   */
  public String getStateValue(final String var) {
    synchronized(mState) {
      return mState.get(var);
    }
  }

  public String getUDN() {
    return mDevice.getUDN();
  }

  /**
   * A LastChange value is parsed as XML, and each child of the first InstanceID node is stored
   * under its tag name with its val attribute. For example, <InstanceID val="0"><TransportState
   * val="PLAYING"/></InstanceID> stores TransportState=PLAYING. Any other event name is stored
   * directly.
   */
  public void eventReceived(final String name, final String value) {
    System.out.println("--- CyberDevice eventReceived name: " + name + ", value: " + value);
    if (name.equals("LastChange")) {
      // LastChange carries several state variables packed into an XML event
    	System.out.println("--- CyberDevice eventReceived LastChange");
      Node nd = null;
      XmlPullParser parser = new XmlPullParser();
      try {
        nd = parser.parse(value);
      } catch (ParserException e) {
        // The parse is retried once after escaping ampersands that do not begin an entity.
        String fixed = XmlUtil.escapeNonEntityAmpersands(value);
        try {
          nd = parser.parse(fixed);
        } catch (ParserException pe) {
          // If both parses fail, status 404 goes to the error hook and the cached state is left
          // unchanged.
          error(new UPnPStatus(404, "Invalid Event"));
          return;
        }
      }
      Node instance = UpnpUtil.getFirstNodeByTagName(nd, "InstanceID");
      if(instance == null) {
      	System.out.println("--- CyberDevice eventReceived LastChange instance is null");
      }
      else  {
	      for (int i=0; i<instance.getNNodes(); i++) {
	        Node var = instance.getNode(i);
	        changeState(var.getName(), var.getAttributeValue("val"));
	      }
      }
    } else {
    	System.out.println("--- CyberDevice eventReceived LastChange normal");
      changeState(name, value);
    }
  }

  /**
   * Removes every service whose type starts with none of the given prefixes, so an empty array
   * removes all services. Services are collected first and removed afterwards, so the list is not
   * modified while it is being iterated.
   */
  public void pruneServices(final String[] supportedServiceTypes) {
    ServiceList unsupported = new ServiceList();
    final ServiceList serviceList = mDevice.getAllServiceList();
    for (Service service: serviceList) {
      boolean supported = false;
      for (String type:supportedServiceTypes) {
        if (service.getServiceType().startsWith(type)) {
          supported = true;
          break;
        }
      }
      if (!supported) {
        unsupported.add(service);
      }
    }
    for (Service service:unsupported) {
      mDevice.removeService(service);
    }
  }

  /**
   * A service that matches a prefix is subscribed once, because the break stops checking further
   * prefixes for it.
   */
  public void subscribeServices(final String[] subscribeServiceTypes) {
    ServiceList serviceList = mDevice.getAllServiceList();
    for (Service service:serviceList) {
      for (String type:subscribeServiceTypes) {
        if (service.getServiceType().startsWith(type)) {
          subscribe(service);
          break;
        }
      }
    }
  }

  public void subscribe() {
    subscribe(DEFAULT_DURATION);
  }

  /**
   * Subscribes only to services that are not already subscribed, using getServiceList rather than
   * getAllServiceList.
   */
  public void subscribe(final long duration) {
    ServiceList services = getUpnpDevice().getServiceList();
    for (int i=0; i < services.size(); i++) {
      Service service = services.getService(i);
      if (!service.isSubscribed()) {
        mCtrl.subscribe(service, duration);
      }
    }
  }

  public boolean subscribe(final String serviceType) {
    return subscribe(serviceType, DEFAULT_DURATION);
  }

  public boolean subscribe(final Service service) {
    return subscribe(service, DEFAULT_DURATION);
  }

  /**
   * Returns true for any non-null service, without regard to the outcome of the subscribe call.
   */
  public boolean subscribe(final Service service, final long duration) {
    boolean subscribed = false;
    if (service != null) {
      mCtrl.subscribe(service, duration);
      subscribed = true;
    }
    return subscribed;
  }

  public boolean subscribe(final String serviceType, final long duration) {
    Service service = mDevice.getServiceByType(serviceType);
    return subscribe(service, duration);
  }

  /**
   * Clearing the cache makes later queries ask the device again.
   */
  public void unsubscribe() {
    mCtrl.unsubscribe(mDevice);
    synchronized(mState) {
      mState.clear();
    }
  }

  protected void changeState(final String var, final String val) {
    synchronized(mState) {
      mState.put(var, val);
    }
  }

  /**
   * A cached value is returned first. Otherwise a query action is posted; if it fails, the error
   * hook is called and "" is cached. A variable the device lacks is also cached as "". That "" is
   * returned again until an event or unsubscribe() replaces it.
   */
  protected String queryStateVariable(final String var) {
    synchronized(mState) {
      if (mState.containsKey(var)) {
        return mState.get(var);
      }
    }

    String val = "";
    StateVariable stateVar = mDevice.getStateVariable(var);
    if (stateVar != null) {
      if (stateVar.postQuerylAction()) {
        val = stateVar.getValue();
      } else {
        error(stateVar.getStatus());
      }
    }

    synchronized(mState) {
      mState.put(var, val);
    }
    return val;
  }

  /**
   * Copies the device's description fields into dvc:-prefixed children of the node, with dvc:ip
   * receiving the location URL. A null node is ignored.
   */
  public void setDeviceInfo(final Node node) {
    if (node != null) {
    	node.setNode("dvc:name", mDevice.getFriendlyName());
      node.setNode("dvc:urlBase", mDevice.getURLBase());
      node.setNode("dvc:ip", mDevice.getLocation());
      node.setNode("dvc:manu", mDevice.getManufacture());
      node.setNode("dvc:manuUrl", mDevice.getManufactureURL());
      node.setNode("dvc:modelDesc", mDevice.getModelDescription());
      node.setNode("dvc:modelName", mDevice.getModelName());
      node.setNode("dvc:modelNbr", mDevice.getModelNumber());
      node.setNode("dvc:modelUrl", mDevice.getModelURL());
      node.setNode("dvc:serialNbr", mDevice.getSerialNumber());
      node.setNode("dvc:presUrl", mDevice.getPresentationURL());
      node.setNode("dvc:UDN", mDevice.getUDN());
      node.setNode("dvc:type", mDevice.getDeviceType());
      node.setNode("dvc:prodCode", mDevice.getUPC());
    }
  }

  public Action getAction(final String name) {
    Action act = mDevice.getAction(name);
    // The friendly-name result is discarded.
    mDevice.getFriendlyName();
    return act;
  }

  public Action getAction(final String serviceType, final String name) {
    return mDevice.getAction(serviceType, name);
  }

  public void setArgumentValue(final Action act, final String name, final String value) {
    if (act != null) {
      act.setArgumentValue(name, value);
    }
  }

  public boolean postControlAction(final Action act) {
    return postControlAction(act, true);
  }

  /**
   * When err is false, a failed post still returns false but does not call the error hook. A null
   * action always reports INVALID_ACTION.
   */
  public boolean postControlAction(final Action act, boolean err) {
    boolean ret = false;
    if (act == null) {
      error(new UPnPStatus(UPnPStatus.INVALID_ACTION, "Invalid Action"));
    } else if (!act.postControlAction()) {
      if (err) {
        error(act.getStatus(), act.getControlStatus());
      }
    } else {
      ret = true;
    }
    return ret;
  }

  /**
   * Returns the value of the first output argument whose name equals argName. If none matches, or
   * there is no output list, it reports INVALID_ARGS and returns "". A null action returns ""
   * without reporting.
   */
  public String getArgumentValue(final Action act, final String argName) {
    String val = "";
    if (act == null) {
      val = "";
    } else {
      final ArgumentList outArgList = act.getOutputArgumentList();
      if (outArgList != null) {
        for (int i=0; i<outArgList.size(); i++) {
          Argument arg = outArgList.getArgument(i);
          String name = arg.getName();
          if (argName.equals(name)) {
            return arg.getValue();
          }
        }
        error(new UPnPStatus(UPnPStatus.INVALID_ARGS, "Invalid Arg: " + argName));
      } else {
        error(new UPnPStatus(UPnPStatus.INVALID_ARGS, "Invalid Arg: " + argName));
      }
    }
    return val;
  }

  /**
   * A null action is reported as the INVALID_ACTION code rather than through the error hook.
   */
  public int getStatusCode(final Action act) {
    if (act == null) {
      return UPnPStatus.INVALID_ACTION;
    }
    return act.getStatus().getCode();
  }

  /**
   * Both hooks are empty, so failures go unseen here unless a subclass overrides them.
   */
  protected void error(final UPnPStatus err) { }

  protected void error(final UPnPStatus stat, final UPnPStatus err) { }

}
