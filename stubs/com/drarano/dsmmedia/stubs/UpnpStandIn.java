/*
 * Shared part of the two UPnP stand-ins, RendererStandIn and MediaServerStandIn (not a rebuild of any
 * product): a plain org.cybergarage.upnp.Device of the served upnp-stack library whose device and
 * service descriptions are built here from short tables, hosted on loopback when the setting
 * dsmmedia.upnp.bind (FinalStringEntity.UPNP_BIND) names it. Subclasses answer the actions.
 */
package com.drarano.dsmmedia.stubs;

import com.drarano.dsmmedia.entity.FinalStringEntity;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.control.QueryListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

abstract class UpnpStandIn extends Device implements ActionListener, QueryListener {

    protected final String name;

    /**
     * @param services per service: its type, then its actions and its state variables, as
     *                 {"urn:...:service:AVTransport:1", "Play(InstanceID, Speed=TransportPlaySpeed) Stop(InstanceID)",
     *                 "TransportState=STOPPED|PLAYING LastChange! Volume:ui2"}. An argument named X relates to
     *                 A_ARG_TYPE_X unless it says X=Var; a leading * marks an output argument. A variable
     *                 is a string unless :type follows, is evented when it ends with !, and lists its allowed
     *                 values after =.
     * @param omit     actions left out of the descriptions
     */
    UpnpStandIn(String deviceType, String friendlyName, int httpPort, String[][] services, String... omit) {
        bindAddress();
        name = friendlyName;
        List<String> omitted = Arrays.asList(omit);
        StringBuilder d = new StringBuilder("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + deviceType
                + "</deviceType><friendlyName>" + xml(friendlyName) + "</friendlyName><manufacturer>Stand-in</manufacturer>"
                + "<modelName>" + getClass().getSimpleName() + "</modelName><modelNumber>1</modelNumber><UDN>uuid:"
                + UUID.nameUUIDFromBytes((deviceType + friendlyName).getBytes(StandardCharsets.UTF_8)) + "</UDN><serviceList>");
        for (String[] s : services) {
            String id = s[0].split(":")[3];
            d.append("<service><serviceType>").append(s[0]).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
                    .append(id).append("</serviceId><SCPDURL>/").append(id).append("/scpd.xml</SCPDURL><controlURL>/")
                    .append(id).append("/control</controlURL><eventSubURL>/").append(id).append("/event</eventSubURL></service>");
        }
        d.append("</serviceList></device></root>");
        try {
            loadDescription(d.toString());
            for (String[] s : services) {
                getService(s[0]).loadSCPD(scpd(s[1], s[2], omitted));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        setHTTPPort(httpPort);
        setActionListener(this);
        setQueryListener(this);
    }

    /** Binds the library to the address that the setting dsmmedia.upnp.bind names (e.g. 127.0.0.1). */
    static void bindAddress() {
        if (FinalStringEntity.UPNP_BIND.length() > 0) {
            HostInterface.setInterface(FinalStringEntity.UPNP_BIND);
        }
    }

    private static String scpd(String actions, String vars, List<String> omitted) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String action : actions.split("\\)\\s*")) {
            String actionName = action.substring(0, action.indexOf('(')).trim();
            if (omitted.contains(actionName)) {
                continue;
            }
            x.append("<action><name>").append(actionName).append("</name><argumentList>");
            for (String arg : action.substring(action.indexOf('(') + 1).split(",")) {
                arg = arg.trim();
                boolean out = arg.startsWith("*");
                String[] nameVar = arg.substring(out ? 1 : 0).split("=");
                x.append("<argument><name>").append(nameVar[0]).append("</name><direction>").append(out ? "out" : "in")
                        .append("</direction><relatedStateVariable>")
                        .append(nameVar.length > 1 ? nameVar[1] : "A_ARG_TYPE_" + nameVar[0])
                        .append("</relatedStateVariable></argument>");
            }
            x.append("</argumentList></action>");
        }
        x.append("</actionList><serviceStateTable>");
        for (String var : vars.trim().split("\\s+")) {
            String[] nameAllowed = var.split("=");
            String varName = nameAllowed[0];
            boolean evented = varName.endsWith("!");
            varName = evented ? varName.substring(0, varName.length() - 1) : varName;
            String[] nameType = varName.split(":");
            x.append("<stateVariable sendEvents=\"").append(evented ? "yes" : "no").append("\"><name>").append(nameType[0])
                    .append("</name><dataType>").append(nameType.length > 1 ? nameType[1] : "string").append("</dataType>");
            if (nameAllowed.length > 1) {
                x.append("<allowedValueList>");
                for (String value : nameAllowed[1].split("\\|")) {
                    x.append("<allowedValue>").append(value).append("</allowedValue>");
                }
                x.append("</allowedValueList>");
            }
            x.append("</stateVariable>");
        }
        return x.append("</serviceStateTable></scpd>").toString();
    }

    /** Sets a state variable of one service; an evented one goes out to the subscribers when it changes. */
    protected void set(String serviceType, String var, String value) {
        getService(serviceType).getStateVariable(var).setValue(value);
    }

    protected String get(String serviceType, String var) {
        String value = getService(serviceType).getStateVariable(var).getValue();
        return value == null ? "" : value;
    }

    /** QueryStateVariable: the library hands over a blank copy of the variable to fill. */
    @Override
    public boolean queryControlReceived(StateVariable var) {
        StateVariable mine = getStateVariable(var.getName());
        var.setValue(mine == null || mine.getValue() == null ? "" : mine.getValue());
        log("QueryStateVariable " + var.getName() + " -> " + var.getValue());
        return true;
    }

    @Override
    public boolean start() {
        boolean started = super.start();
        log((started ? "up at " : "failed to start at ") + "http://" + HostInterface.getHostAddress(0) + ":" + getHTTPPort() + "/");
        return started;
    }

    protected void log(String what) {
        System.out.println("[" + getClass().getSimpleName() + " " + name + "] " + what);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Milliseconds to H:MM:SS. */
    static String time(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** H:MM:SS[.fff] (or MM:SS) to milliseconds; -1 when it is not a time. */
    static long millis(String time) {
        try {
            long ms = 0;
            for (String part : time.trim().split(":")) {
                ms = ms * 60 + Math.round(Double.parseDouble(part) * 1000);
            }
            return time.contains(":") ? ms : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Keeps a stand-in running until the process is ended. */
    static void runUntilEnded(UpnpStandIn device) throws InterruptedException {
        if (!device.start()) {
            throw new IllegalStateException("could not start " + device.name);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(device::stop));
        Thread.currentThread().join();
    }
}
