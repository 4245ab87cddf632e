/*
 * Checks the box protocol's XML and HTTP transport against a loopback HttpServer. Before each
 * test, startServer binds a free port, points ConnectionManager.REQUESTPATH at it and records
 * every request path, URL-decoded, as the XML the app sent. The status field selects between an OK
 * body and a bare error status. stopServer closes dialogs before the screens and the server, since
 * the refused-request test leaves a dialog and a waiting sender thread behind.
 */
package com.drarano.dsmmedia.comm;

import static com.drarano.dsmmedia.TestSupport.closeDialogs;
import static com.drarano.dsmmedia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;


import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.entity.request.ConnectRequest;
import com.drarano.dsmmedia.entity.request.SendKeyCommandRequest;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The box protocol's messages and transport, as comm/Obj2Xml, Xml2Obj and ConnectionManager make them. */
@RunWith(RobolectricTestRunner.class)
public class BoxProtocolTest {

    private HttpServer server;
    private final AtomicReference<String> received = new AtomicReference<>();
    /**
     * The status is written by the test thread and read on the server's handler thread, hence
     * volatile.
     */
    private volatile int status = 200;
    private final Screens screens = new Screens();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the chosen one is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request XML travels as the URL path: substring(1) drops the leading slash and
            // decoding restores the exact text the app encoded.
            String raw = exchange.getRequestURI().getRawPath().substring(1);
            received.set(URLDecoder.decode(raw, "UTF-8"));
            byte[] body = "<BDP1 response=\"OK\"/>".getBytes(StandardCharsets.UTF_8);
            if (status == 200) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the status with no body at all.
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        server.start();
        // REQUESTPATH is static, so every ConnectionManager call in this JVM goes to this server
        // until it is reset.
        ConnectionManager.REQUESTPATH = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() throws Exception {
        // Dialogs are closed first, because the refused request's dialog belongs to a screen that
        // closeAll destroys next.
        closeDialogs();
        screens.closeAll();
        server.stop(0);
    }

    @Test
    public void requestsAreOneBdp1ElementWithTheFieldsAsAttributes() {
        String xml = Obj2Xml.oTx(new SendKeyCommandRequest("SendKey", "3c0e96a9", "244"));
        assertTrue(xml.startsWith("<?xml version=\"1.0\"?><BDP1 "));
        assertTrue(xml.endsWith("/>"));
        assertTrue(xml.contains(" cmd=\"SendKey\""));
        assertTrue(xml.contains(" sessionKey=\"3c0e96a9\""));
        assertTrue(xml.contains(" Remote_Code=\"244\""));
        // The static serialVersionUID field must not turn into an attribute.
        assertTrue(!xml.contains("serialVersionUID"));

        String connect = Obj2Xml.oTx(new ConnectRequest("Connect", "dsm_remote_app", "aB3dE9x", "dd85", "Q1w2"));
        assertTrue(connect.contains(" Csignature=\"dd85\"") && connect.contains(" sessionID=\"Q1w2\""));
    }

    @Test
    public void privateFieldsAreWrittenAndValuesComeBackWhole() {
        // Quotes, less-than signs and ampersands in values are written as XML entities, and
        // non-public fields are written too.
        String person = Obj2Xml.oTx(new Person("a\"b<c&d", true));
        assertTrue(person, person.contains(" obj=\"a&quot;b&lt;c&amp;d\"") && person.contains(" level=\"true\""));

        // A value full of quote and attribute-like text must parse back whole; the null field is
        // left out and comes back as null.
        String xml = Obj2Xml.oTx(new SendKeyCommandRequest("SendKey", "x\" y=\"1<&", null));
        SendKeyCommandRequest back = (SendKeyCommandRequest) Xml2Obj.parse(xml, SendKeyCommandRequest.class.getName());
        assertEquals("x\" y=\"1<&", back.sessionKey);
        assertNull(back.Remote_Code);
    }

    @Test
    public void discoveryReplyFillsTheResponseAndMissingAttributesStayNull() {
        DiscoveryResponse r = (DiscoveryResponse) Xml2Obj.parse(
                "<?xml version=\"1.0\"?><BDP1 cmd=\"Discover\" response=\"OK\" name=\"Living room\" model=\"DSM332\" httpPort=\"8080\"/>",
                "com.drarano.dsmmedia.entity.response.DiscoveryResponse");
        assertEquals("Living room", r.name);
        assertEquals("DSM332", r.model);
        assertEquals("8080", r.httpPort);
        assertNull(r.ip);
        // Truncated XML parses to null rather than throwing.
        assertNull(Xml2Obj.parse("<BDP1 name=", "com.drarano.dsmmedia.entity.response.DiscoveryResponse"));
    }

    @Test
    public void okReplyGivesBodyAndReasonAndTheBoxGetsTheXmlIntact() {
        // The session key holds characters special in URLs (space, #, %, ?) and in XML, so getting
        // the identical XML back proves the path was encoded.
        String xml = Obj2Xml.oTx(new SendKeyCommandRequest("SendKey", "k<&>? #%", "244"));
        String result = ConnectionManager.sendRequestFromHttpClient(RuntimeEnvironment.getApplication(), xml);
        // The result is the body, then "@@", then the HTTP reason phrase.
        assertEquals("<BDP1 response=\"OK\"/>@@OK", result);
        assertEquals(xml, received.get());
    }

    @Test
    public void refusedRequestShowsTheErrorDialogInsteadOfAResult() throws Exception {
        status = 403;
        Activity screen = screens.open(Activity.class, null);
        AtomicReference<String> result = new AtomicReference<>();
        // Sent from its own thread, because the error dialog is shown on the sending thread and
        // that call does not return; the test checks the thread is still alive with no result.
        Thread sender = new Thread(() -> result.set(ConnectionManager.sendRequestFromHttpClient(screen,
                Obj2Xml.oTx(new SendKeyCommandRequest("SendKey", "wrong", "244")))));
        sender.setDaemon(true);
        sender.start();
        waitUntil("the refused dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.errorMsg4_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertNull(result.get());
        assertTrue(sender.isAlive());
    }
}
