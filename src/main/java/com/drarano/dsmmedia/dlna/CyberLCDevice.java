/*
 * Acts as a hosted UPnP device that gathers state changes into LastChange events. In start(), a
 * LastChangeNode is created for each service that has a LastChange variable. setStateVariableValue
 * sets a variable and also queues the new value in its service's node. flushEvents writes each
 * pending node into its LastChange variable as <Event><InstanceID val="0">…</InstanceID></Event>.
 * Nodes exist only after start(), so values set before then are not queued. A new subscriber
 * causes the matching service's current values to be written into LastChange.
 */
package com.drarano.dsmmedia.dlna;

import com.drarano.dsmmedia.cybergarage.upnp.Action;
import com.drarano.dsmmedia.cybergarage.upnp.Argument;
import com.drarano.dsmmedia.cybergarage.upnp.Device;
import com.drarano.dsmmedia.cybergarage.upnp.Service;
import com.drarano.dsmmedia.cybergarage.upnp.ServiceList;
import com.drarano.dsmmedia.cybergarage.upnp.ServiceStateTable;
import com.drarano.dsmmedia.cybergarage.upnp.StateVariable;
import com.drarano.dsmmedia.cybergarage.upnp.control.ActionListener;
import com.drarano.dsmmedia.cybergarage.upnp.control.QueryListener;
import com.drarano.dsmmedia.cybergarage.upnp.event.SubscriptionRequest;
import com.drarano.dsmmedia.cybergarage.xml.Node;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CyberLCDevice extends Device implements ActionListener, QueryListener {

  private static final String TAG = "CyberLCDevice";

  private static final String A_ARG_TYPE = "A_ARG_TYPE";
  private static final String EVENT = "Event";
  private static final String EVENT_XMLNS = "urn:schemas-upnp-org:metadata-1-0/AVT/";
  private static final String INSTANCE_ID = "InstanceID";
  private static final String LAST_CHANGE = "LastChange";
  private static final String VAL = "val";

  /**
   * mFlushed is true while no values are waiting to be written.
   */
  class LastChangeNode extends Node  {
    private Service mService;
    private Node mInstanceId;
    private StateVariable mLastChange;

    private boolean mFlushed;

    LastChangeNode(final Service service, final StateVariable lastChange) {
      super(CyberLCDevice.EVENT);
      mService = service;
      setAttribute("xmlns", CyberLCDevice.EVENT_XMLNS);
      mInstanceId = new Node(CyberLCDevice.INSTANCE_ID);
      addNode(mInstanceId);
      // The instance ID is always "0".
      mInstanceId.addAttribute(CyberLCDevice.VAL, "0");
      mLastChange = lastChange;
      mFlushed = true;
    }

    public Service getService() {
      return mService;
    }

    /**
     * Adds only the variables that are not themselves evented and whose names do not start with
     * A_ARG_TYPE. This gives a snapshot of the values that travel only inside LastChange.
     */
    public synchronized void setAllValues() {
      final ServiceStateTable list = mService.getServiceStateTable();
      Iterator<StateVariable> itr = list.iterator();
      while (itr.hasNext()) {
        StateVariable var = itr.next();
        if (var.isSendEvents()) {
          continue;
        }
        String name = var.getName();
        if (name.startsWith(A_ARG_TYPE)) {
          continue;
        }
        addValue(name, var.getValue());
      }
    }

    public void setSendEvents(boolean set) {
      mLastChange.setSendEvents(set);
    }

    public synchronized void addValue(String name, String value) {
      final Node varNode = new Node(name);
      varNode.setAttribute(VAL, value);
      mInstanceId.addNode(varNode);
      mFlushed = false;
    }

    /**
     * Writes the queued XML into LastChange and empties InstanceID, so the next batch starts
     * empty. It does nothing if no value was added since the last flush.
     */
    public synchronized void flush() {
      if (!mFlushed) {
        mLastChange.setValue(toString());
        mInstanceId.removeAllNodes();
        mFlushed = true;
      }
    }
  }

  private List<LastChangeNode> mLastChangeNodes;

  protected CyberLCDevice() {
    mLastChangeNodes = new LinkedList<LastChangeNode>();
  }

  /**
   * The nodes are built before super.start(), from the services known at that point.
   */
  public boolean start() {
    ServiceList services = getServiceList();
    Iterator<Service> itr = services.iterator();
    while (itr.hasNext()) {
      Service service = itr.next();
      if (service.hasStateVariable(LAST_CHANGE)) {
        mLastChangeNodes.add(new LastChangeNode(service, service.getStateVariable(LAST_CHANGE)));
      }
    }
    setNMPRMode(true);

    return super.start();
  }

  /**
   * For the matching service, the full snapshot is flushed into LastChange while that variable's
   * send-events flag is off, and the flag is restored afterwards. The flag is then toggled again
   * on the service's own LastChange variable before the library handles the subscription.
   */
  public synchronized void deviceEventNewSubscriptionRecieved(Service service, SubscriptionRequest subReq) {
    Iterator<LastChangeNode> itr = mLastChangeNodes.iterator();
    while (itr.hasNext()) {
      LastChangeNode lastChange = itr.next();
      if (service.getServiceID().equals(lastChange.getService().getServiceID())) {
        lastChange.setAllValues();
        lastChange.setSendEvents(false);
        lastChange.flush();
        lastChange.setSendEvents(true);
        break;
      }
    }
    StateVariable lastChange = service.getStateVariable(LAST_CHANGE);
    if (lastChange != null) {
      lastChange.setSendEvents(false);
      lastChange.setSendEvents(true);
    }
    super.deviceEventNewSubscriptionRecieved(service, subReq);
  }

  public boolean queryControlReceived(StateVariable stateVar) {
    return false;
  }

  public boolean actionControlReceived(Action action) {
    return false;
  }

  /**
   * Call this after a batch of setStateVariableValue calls so that one LastChange carries all of
   * them.
   */
  public void flushEvents() {
    Iterator<LastChangeNode> itr = mLastChangeNodes.iterator();
    while (itr.hasNext()) {
      LastChangeNode lastChange = itr.next();
      lastChange.flush();
    }
  }

  /**
   * The name must be an argument of the action, because the returned Argument is used without a
   * check.
   */
  public void setArgumentValue(final Action action, final String name, final String value) {
    Argument argument = action.getArgument(name);
    argument.setValue(value);
  }

  /**
   * Copies the current value of the state variable named by related into the argument. Both the
   * argument and the variable must exist.
   */
  public void setRelatedArgument(final Action action,
                                 final String name,
                                 final String related) {
    Argument argument = action.getArgument(name);
    String value = getStateVariable(related).getValue();
    argument.setValue(value);
  }

  /**
   * The variable must exist. For example, setting TransportState to PLAYING queues <TransportState
   * val="PLAYING"/> in its service's node until flushEvents, and also sets the variable directly.
   */
  public void setStateVariableValue(final String name, final String value) {
    StateVariable variable = getStateVariable(name);
    Service service = variable.getService();
    Iterator<LastChangeNode> itr = mLastChangeNodes.iterator();
    while (itr.hasNext()) {
      LastChangeNode lastChange = itr.next();
      if (service.getServiceID().equals(lastChange.getService().getServiceID())) {
        lastChange.addValue(name, value);
        break;
      }
    }
    variable.setValue(value);
  }

}
