package com.drarano.dsmmedia.util;

import static android.os.Looper.getMainLooper;
import static com.drarano.dsmmedia.TestSupport.closeDialogs;
import static com.drarano.dsmmedia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.comm.ConnectionManager;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.stubs.BoxStandIn;
import com.drarano.dsmmedia.ui.ConnectingActivity;
import com.drarano.dsmmedia.ui.DiscoveringActivity;
import com.drarano.dsmmedia.ui.MainGridView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs of util/DialogFactory, through the screens and the HTTP thread that show them. */
@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {

    /**
     * The Robolectric application, used to resolve the expected dialog titles and to read the
     * started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only set by tests that need a box to answer, so it stays null for the others.
     */
    private BoxStandIn box;
    private final Screens screens = new Screens();

    @After
    public void stopBox() throws Exception {
        // Runs after every test, pass or fail, so no dialog, screen or box from one test is seen
        // by the next.
        closeDialogs();
        screens.closeAll();
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void noBoxThenSetManuallyConnectsToTheTypedAddressWithThePortTheBoxGives() throws Exception {
        AlertDialog noBox = noBoxDialog();
        box = new BoxStandIn("Box", "DSM260");
        box.start();
        noBox.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The click posts its work to the main looper, and idling lets the address dialog appear
        // before it is read.
        shadowOf(getMainLooper()).idle();
        AlertDialog ip = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ip.findViewById(R.id.manuallyEditView)).setText("127.0.0.1");
        ip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted();
        assertEquals(ConnectingActivity.class.getName(), next.getComponent().getClassName());
        DiscoveryResponse device = (DiscoveryResponse) next.getSerializableExtra("device");
        assertEquals("127.0.0.1", device.ip);
        assertEquals("18080", device.httpPort);
    }

    @Test
    public void okOnTheInvalidAddressErrorLeadsBackToTheNoBoxDialog() throws Exception {
        AlertDialog noBox = noBoxDialog();
        noBox.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog ip = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ip.findViewById(R.id.manuallyEditView)).setText("192.168.1");
        ip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.errorMsg5_title), shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // OK on the error brings back the same no-box dialog object instead of a new one.
        assertTrue(noBox.isShowing());
    }

    @Test
    public void noBoxThenEnterMainGridOpensTheGrid() throws Exception {
        AlertDialog noBox = noBoxDialog();
        // The button is looked up by its label anywhere in the dialog's view tree, using find.
        find(noBox.getWindow().getDecorView(), app.getString(R.string.enter_main_grid)).performClick();
        assertEquals(MainGridView.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(noBox.isShowing());
        // Polled because the new search's dialog appears only after the grid is started.
        waitUntil("a new search", () -> ShadowDialog.getLatestDialog() != noBox);   // and it searches again
    }

    @Test
    public void okOnTheRefusedDialogLeavesTheHttpThreadParkedWithoutAnError() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below. A length of -1
        // sends the 403 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        // REQUESTPATH is static, so every request made after this line goes to this server.
        ConnectionManager.REQUESTPATH = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Activity screen = screens.open(Activity.class, null);
        // The request runs off the test thread because the test expects that thread to remain
        // parked after the dialog is dismissed.
        Thread sender = new Thread(() -> ConnectionManager.sendRequestFromHttpClient(screen, "<BDP1/>"));
        // Any exception that escapes the thread is recorded instead of being lost, so the test can
        // assert that there was none.
        sender.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        // Daemon, so the parked thread does not keep the JVM alive after the tests.
        sender.setDaemon(true);
        try {
            sender.start();
            waitUntil("the refused dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.errorMsg4_title), shadowOf(refused).getTitle().toString());
            refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Polls for up to 50 × 20 ms = 1 s for the dismissal to take effect.
            for (int i = 0; i < 50 && refused.isShowing(); i++) {
                Thread.sleep(20);
            }
            assertFalse(refused.isShowing());
            // This grace period lets a late crash or exit surface before the thread is checked for
            // being alive and error-free.
            Thread.sleep(200);
            assertTrue(sender.isAlive());
            assertNull(crash.get());
        } finally {
            // Stops at once, with no delay, even when an assertion failed.
            server.stop(0);
        }
    }

    /**
     * Opens discovery, waits for its first dialog, and asserts that it is the no-box one by its
     * title.
     */
    private AlertDialog noBoxDialog() throws Exception {
        screens.open(DiscoveringActivity.class, null);
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.errorMsg2_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private Intent nextStarted() throws Exception {
        // A one-element array, so the lambda can hand the result out.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call gets the next started
        // screen.
        waitUntil("a started screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Depth-first search for the first Button whose text equals the given text, or null if there
     * is none.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
