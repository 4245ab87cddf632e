/*
 * Stand-in for a DSM media-player box, the device that the app remote-controls (not a rebuild of it).
 * It answers the UDP discovery request on port 2562 with its name, model and httpPort (sent to the
 * requester's port 2563) and serves the HTTP control protocol on 127.0.0.1: Connect (checks the
 * challenge's signature, derives the session key md5(Csignature + sessionID), replies with its
 * model), SendKey, KeepAlive and Disconnect (a wrong session key gets 403, a session left idle past
 * the session timeout gets 419). It keeps the remote codes that it accepts and prints them; when asked
 * for text it answers the OK key with a keyboard reply, and it answers the power key with Power_OFF.
 * Plain Java: it shares no code with the app.
 */
package com.drarano.dsmmedia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxStandIn {

    public static final int DISCOVERY_PORT = 2562;
    public static final int REPLY_PORT = 2563;
    public static final int HTTP_PORT = 18080;
    private static final String SHARED_KEY = "DSM_Remote_App";
    private static final String XML = "<?xml version=\"1.0\"?>";
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_][\\w.-]*)\\s*=\\s*\"([^\"]*)\"");

    private final String address;
    private final int httpPort;
    private volatile String name;
    private volatile String model;
    private volatile String keyboardType;      // null: no text asked for; "text" or "password"
    private volatile int keyboardMaxLength = 16;
    private volatile String keyboardString = "";
    private volatile long sessionTimeoutMillis = 5 * 60 * 1000;

    private volatile String sessionKey;
    private volatile long lastSeen;

    /** Remote codes accepted (right session key), in the order received. */
    public final List<String> codes = Collections.synchronizedList(new ArrayList<String>());
    /** Commands accepted (Connect, SendKey, KeepAlive, Disconnect), in the order received. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    private DatagramSocket udp;
    private Thread discovery;
    private HttpServer http;

    public BoxStandIn(String name, String model) {
        this("127.0.0.1", HTTP_PORT, name, model);
    }

    public BoxStandIn(String address, int httpPort, String name, String model) {
        this.address = address;
        this.httpPort = httpPort;
        this.name = name;
        this.model = model;
    }

    /** A null name leaves the name out of the discovery reply. */
    public void setName(String name) { this.name = name; }
    /** DSM260, DSM310, DSM312, DSM331 or DSM332. */
    public void setModel(String model) { this.model = model; }
    /** Ask for text: type "text" or "password" (null: the OK key gets a plain reply). */
    public void setKeyboard(String type, int maxLength, String string) {
        this.keyboardType = type;
        this.keyboardMaxLength = maxLength;
        this.keyboardString = string;
    }
    public void setSessionTimeoutMillis(long millis) { this.sessionTimeoutMillis = millis; }
    public String getSessionKey() { return sessionKey; }

    public synchronized void start() throws IOException {
        InetAddress bind = InetAddress.getByName(address);
        udp = new DatagramSocket(new InetSocketAddress(bind, DISCOVERY_PORT));
        final DatagramSocket socket = udp;
        discovery = new Thread(new Runnable() {
            public void run() {
                listen(socket);
            }
        }, "box-discovery");
        discovery.setDaemon(true);
        discovery.start();

        http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "box-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        log("on " + address + " (discovery " + DISCOVERY_PORT + ", http " + httpPort + "), " + name + " " + model);
    }

    public synchronized void stop() {
        if (udp != null) {
            udp.close();
            udp = null;
            try {
                discovery.join(2000);   // the port is free once the pending receive has ended
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void listen(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Map<String, String> request = attributes(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!"Discover".equals(request.get("cmd"))) {
                    continue;
                }
                String challenge = request.get("challenge");
                StringBuilder reply = new StringBuilder(XML).append("<BDP1 cmd=\"Discover\" response=\"OK\" application=\"dsm_remote_app\"");
                if (name != null) {
                    reply.append(" name=\"").append(escape(name)).append('"');
                }
                reply.append(" model=\"").append(model).append("\" language=\"en\" signature=\"")
                        .append(md5((challenge == null ? "" : challenge) + SHARED_KEY))
                        .append("\" httpPort=\"").append(httpPort)
                        .append("\" httpAuthRequired=\"0\" HostVersion=\"1.0\" FWVersion=\"1.00\"/>");
                byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, packet.getAddress(), REPLY_PORT));
                log("discovery from " + packet.getAddress().getHostAddress() + ", answered");
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String message = exchange.getRequestHeaders().getFirst("xmlmsg");
        if (message == null) {
            message = exchange.getRequestURI().getRawPath().substring(1);
        }
        Map<String, String> request = attributes(URLDecoder.decode(message, "UTF-8"));
        String cmd = request.get("cmd");
        if ("Connect".equals(cmd)) {
            String challenge = request.get("challenge");
            String csignature = request.get("Csignature");
            if (challenge == null || csignature == null || !csignature.equalsIgnoreCase(md5(challenge + SHARED_KEY))) {
                reply(exchange, 403, "Connect refused: wrong signature");
                return;
            }
            sessionKey = md5(csignature + request.get("sessionID"));
            lastSeen = System.currentTimeMillis();
            commands.add(cmd);
            reply(exchange, 200, "Connect, session key " + sessionKey, XML + "<BDP1 cmd=\"Connect\" response=\"OK\""
                    + " application=\"dsm_remote_app\" name=\"" + escape(name == null ? "" : name) + "\" model=\"" + model + "\"/>");
            return;
        }
        if (!"SendKey".equals(cmd) && !"KeepAlive".equals(cmd) && !"Disconnect".equals(cmd)) {
            reply(exchange, 400, "Unknown command " + cmd);
            return;
        }
        String key = request.get("sessionKey");
        String current = sessionKey;
        if (current == null || key == null || !current.equalsIgnoreCase(key)) {
            reply(exchange, 403, cmd + " refused: wrong session key " + key);
            return;
        }
        if (System.currentTimeMillis() - lastSeen > sessionTimeoutMillis) {
            reply(exchange, 419, cmd + " refused: session expired");
            return;
        }
        lastSeen = System.currentTimeMillis();
        commands.add(cmd);
        if ("Disconnect".equals(cmd)) {
            sessionKey = null;
            reply(exchange, 200, "Disconnect");
        } else if ("KeepAlive".equals(cmd)) {
            reply(exchange, 200, "KeepAlive");
        } else {
            String code = request.get("Remote_Code");
            codes.add(code);
            String body = "";
            if ("244".equals(code) && keyboardType != null) {
                body = XML + "<BDP1 cmd=\"SendKey\" application=\"dsm_remote_app\" event=\"keyboard\" sessionKey=\"" + key
                        + "\" string=\"" + escape(keyboardString) + "\" keyboard_type=\"" + keyboardType
                        + "\" max_length=\"" + keyboardMaxLength + "\" value=\"\"/>";
            } else if ("59".equals(code)) {
                body = XML + "<BDP1 cmd=\"SendKey\" event=\"Power_OFF\"/>";
            }
            reply(exchange, 200, "SendKey " + code + (body.isEmpty() ? "" : ", answered " + body), body);
        }
    }

    private void reply(HttpExchange exchange, int status, String what) throws IOException {
        reply(exchange, status, what, "");
    }

    private void reply(HttpExchange exchange, int status, String what, String body) throws IOException {
        log(what + (status == 200 ? "" : " -> " + status));
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
        }
    }

    /** The attributes of a one-element BDP1 message, by name. */
    private static Map<String, String> attributes(String xml) {
        Map<String, String> result = new HashMap<String, String>();
        int start = xml.indexOf("<BDP1");
        if (start >= 0) {
            Matcher m = ATTRIBUTE.matcher(xml.substring(start));
            while (m.find()) {
                result.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
        }
        return result;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String what) {
        System.out.println("[box " + (name == null ? "(no name)" : name) + "] " + what);
    }

    /**
     * Runs the box until the process is ended. Settings are system properties: dsmmedia.box.name,
     * dsmmedia.box.model, dsmmedia.box.address (127.0.0.1), dsmmedia.box.httpPort (18080),
     * dsmmedia.box.keyboard (text or password: ask for text on OK), dsmmedia.box.maxLength and
     * dsmmedia.box.string.
     */
    public static void main(String[] args) throws Exception {
        BoxStandIn box = new BoxStandIn(System.getProperty("dsmmedia.box.address", "127.0.0.1"),
                Integer.getInteger("dsmmedia.box.httpPort", HTTP_PORT),
                System.getProperty("dsmmedia.box.name", "Living room box"),
                System.getProperty("dsmmedia.box.model", "DSM332"));
        box.setKeyboard(System.getProperty("dsmmedia.box.keyboard"), Integer.getInteger("dsmmedia.box.maxLength", 16),
                System.getProperty("dsmmedia.box.string", ""));
        box.start();
        Thread.currentThread().join();
    }
}
