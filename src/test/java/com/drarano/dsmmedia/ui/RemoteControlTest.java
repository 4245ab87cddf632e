package com.drarano.dsmmedia.ui;

import static android.os.Looper.getMainLooper;
import static com.drarano.dsmmedia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.keyboard.util.KeyboardUtil;
import com.drarano.dsmmedia.keyboard.view.KeyNormal;
import com.drarano.dsmmedia.stubs.BoxStandIn;
import com.drarano.dsmmedia.udp.PhoneUdp;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The remote-control jobs, from the app's own screens, against the box stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    private static final String NAME = "Living room box";
    private Application app;
    private BoxStandIn box;
    private final Screens screens = new Screens();

    @Before
    public void startBox() throws Exception {
        app = RuntimeEnvironment.getApplication();
        box = new BoxStandIn(NAME, "DSM332");
        box.start();
        // KeyboardUtil keeps its text view in a static field, so it is cleared before each test;
        // keyboardBuilt waits for it to be set again.
        KeyboardUtil.textView = null;
    }

    @After
    public void stopBoxAndScreens() throws Exception {
        TestSupport.closeDialogs();   // the box's error dialog first, on its HTTP thread
        screens.closeAll();   // stops their keep-alive timers
        box.stop();
    }

    // ---- discovery and connection

    @Test
    public void discoveryListsTheBoxThatAnswers() throws Exception {
        open(null, DiscoveringActivity.class);
        // Discovery ends by starting the box list, with the boxes that answered in the
        // serializable deviceList extra.
        Intent next = nextStarted(DeviceListActivity.class);
        @SuppressWarnings("unchecked")
        ArrayList<DiscoveryResponse> boxes = (ArrayList<DiscoveryResponse>) next.getSerializableExtra("deviceList");
        assertEquals(1, boxes.size());
        assertEquals("127.0.0.1", boxes.get(0).ip);
        assertEquals("18080", boxes.get(0).httpPort);
        assertEquals("DSM332", boxes.get(0).model);

        DeviceListActivity list = open(next, DeviceListActivity.class);
        ListView rows = list.findViewById(R.id.listView1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(NAME, ((TextView) row.findViewById(R.id.devicelist_item_text)).getText().toString());
        list.findViewById(R.id.connectButton).performClick();
        // The connect button passes the chosen row's DiscoveryResponse on as the device extra.
        assertEquals(NAME, ((DiscoveryResponse) nextStarted(ConnectingActivity.class).getSerializableExtra("device")).name);
    }

    @Test
    public void discoveryEndsItsReceiverOnAReceiveErrorAndReportsATakenReplyPort() throws Exception {
        PhoneUdp udp = new PhoneUdp();
        udp.address = "127.0.0.1";
        try {
            assertTrue(udp.discovering(app));
            // Closing the socket makes the pending receive fail; the wait passes only once no
            // thread has a frame from a PhoneUdp inner class.
            udp.receiveSocket.close();   // a receive error while the search still runs
            waitUntil("the receiver ended", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                    Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(PhoneUdp.class.getName() + "$"))));
        } finally {
            // Cleared even when the wait times out, so a receiver that did not end stops looping.
            udp.threadRun = false;
        }
        // With the reply port already held by this socket, discovering reports false.
        try (DatagramSocket taken = new DatagramSocket(2563)) {
            assertFalse(new PhoneUdp().discovering(app));
        }
    }

    @Test
    public void rescanInTheNoBoxDialogSearchesAgain() throws Exception {
        box.stop();
        open(null, DiscoveringActivity.class);
        waitForDialog("the no-box dialog");
        // The box starts again while the dialog shows, so the rescan button finds it.
        box.start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(DeviceListActivity.class);
    }

    @Test
    public void aTypedAddressConnectsAndAnInvalidOneShowsError5() throws Exception {
        DeviceListActivity list = boxList();

        // 300 is outside the range of one address part, so the address is refused with error 5.
        typeAddress(list, "300.0.0.1");
        assertShown(R.string.errorMsg5_title);

        typeAddress(list, "127.0.0.1");
        DiscoveryResponse device = (DiscoveryResponse) nextStarted(ConnectingActivity.class).getSerializableExtra("device");
        assertEquals("127.0.0.1", device.ip);
        assertEquals("18080", device.httpPort);
    }

    @Test
    public void enterMainScreenOnTheBoxListOpensTheGridAlone() throws Exception {
        DeviceListActivity list = boxList();
        // The handler is private, so it is reached by reflection to send the message directly.
        java.lang.reflect.Field handler = DeviceListActivity.class.getDeclaredField("deviceListHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(list)).sendEmptyMessage(FinalStringEntity.ENTER_MAIN_SCREEN);
        shadowOf(getMainLooper()).idle();
        nextStarted(MainGridView.class);
        // Exactly one screen is started: nothing else is queued after MainGridView.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void typeAddress(DeviceListActivity list, String address) {
        list.findViewById(R.id.setManuallyButton).performClick();
        shadowOf(getMainLooper()).idle();
        // The manual address dialog exists only once the button's click has been handled on the
        // main looper.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.manuallyEditView)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aReplyWithoutANameIsLeftOutAndDoesNotStopTheSearch() throws Exception {
        // The box replies without a name.
        box.setName(null);
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Only exceptions whose stack mentions PhoneUdp are recorded; the earlier handler is
        // restored in finally whatever happens.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (java.util.Arrays.toString(e.getStackTrace()).contains("PhoneUdp")) {
                crashes.add(e);
            }
        });
        try {
            open(null, DiscoveringActivity.class);
            waitForDialog("the no-box dialog");
            // The nameless reply is not listed, so the search ends with the no-box dialog and no
            // screen starts.
            assertShown(R.string.errorMsg2_title);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void connectingGoesToTheScreenOfTheBoxModelWithTheSessionKeyTheBoxDerived() throws Exception {
        Intent next = connect("DSM332");
        assertEquals(MainGridView.class.getName(), next.getComponent().getClassName());
        assertEquals("DSM332", next.getStringExtra(ConnectingActivity.DEVICE_TYPE));
        assertNotNull(box.getSessionKey());
        // The key the app keeps after connecting equals the one the box made for this session.
        assertEquals(box.getSessionKey(), FinalStringEntity.sessionKey);
    }

    @Test
    public void aRefusedConnectionShowsTheConnectErrorAfterTheTimeout() throws Exception {
        box.stop();
        ConnectingActivity connecting = open(connectIntent("DSM332"), ConnectingActivity.class);
        waitUntil("the connect attempt", () -> connecting.result != null);
        // With the box stopped, the attempt yields null for both parts of its result, joined by
        // @@.
        assertEquals("null@@null", connecting.result);
        // Ten seconds of main-looper time pass so that the connect-error dialog, posted after its
        // delay, shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertShown(R.string.errorMsg3_title);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- remote keys and power

    @Test
    public void remoteKeysOfDevice332ReachTheBoxWithTheSessionKey() throws Exception {
        Device332Activity remote = open(connect("DSM331"), Device332Activity.class);
        // The up key goes through a touch at its place on screen; play and menu are clicked
        // directly.
        tap(remote, R.id.device_up);
        remote.findViewById(R.id.device_play).performClick();
        remote.findViewById(R.id.device_menu).performClick();
        // Codes are compared as sorted lists, so the order in which the box gets them does not
        // matter.
        waitForCodes("89", "21", "61");
    }

    @Test
    public void remoteKeysOfDsm260ReachTheBox() throws Exception {
        assertEquals("DSM260", connect("DSM260").getStringExtra(ConnectingActivity.DEVICE_TYPE));
        // Opened with no intent; the keys still reach the box under the session made by connect
        // above.
        DSM260Activity remote = open(null, DSM260Activity.class);
        tap(remote, R.id.device_up);
        remote.findViewById(R.id.device_left).performClick();
        remote.findViewById(R.id.device_ok).performClick();
        waitForCodes("89", "86", "244");
    }

    @Test
    public void powerOffGoesBackToDiscoveryWhenTheBoxAnswersPowerOff() throws Exception {
        Device332Activity remote = open(connect("DSM331"), Device332Activity.class);
        remote.findViewById(R.id.device_power).performClick();
        nextStarted(DiscoveringActivity.class);
        // Exactly one code reached the box before the screen went back to discovery.
        assertEquals(Collections.singletonList("59"), box.codes);
        assertTrue(remote.isFinishing());
    }

    // ---- soft keyboard

    @Test
    public void theKeyboardBuildsOnTheMainThreadToo() {
        // A bare Activity on the main thread is enough for init to build the text view.
        KeyboardUtil.init(screens.open(Activity.class, null));
        assertNotNull(KeyboardUtil.textView);
    }

    @Test
    public void theBoxAsksForTextAndTheKeyboardTypesUpToTheLengthLimit() throws Exception {
        // The box asks for text with a limit of 3 characters and starts the field at ab.
        box.setKeyboard("text", 3, "ab");
        Device332Activity remote = open(connect("DSM331"), Device332Activity.class);
        keyboardBuilt();
        remote.findViewById(R.id.device_ok).performClick();
        waitUntil("the keyboard", () -> KeyboardUtil.layout.getChildCount() > 0);
        assertEquals("ab", KeyboardUtil.textView.getText().toString());

        key("q").performClick();
        waitUntil("the typed q", () -> "abq".equals(KeyboardUtil.textView.getText().toString()));
        key("w").performClick();
        // A fourth character would pass the limit of 3, so the dialog shows and the field stays
        // abq; the box still gets three codes, one for OK and one for each typed key.
        waitForDialog("the length-limit dialog");
        assertShown(R.string.errorMsg7_title);
        assertEquals("abq", KeyboardUtil.textView.getText().toString());
        waitForCodes("244", "113", "119");
    }

    @Test
    public void aPasswordShowsStarsAndTypedCharactersAreMaskedAfterTwoSeconds() throws Exception {
        box.setKeyboard("password", 8, "xy");
        Device332Activity remote = open(connect("DSM331"), Device332Activity.class);
        keyboardBuilt();
        remote.findViewById(R.id.device_ok).performClick();
        waitUntil("the keyboard", () -> KeyboardUtil.layout.getChildCount() > 0);
        // A password field shows each preset character as a star.
        assertEquals("**", KeyboardUtil.textView.getText().toString());

        key("q").performClick();
        waitUntil("the typed q", () -> "**q".equals(KeyboardUtil.textView.getText().toString()));
        // Two seconds of main-looper time mask the last typed character too.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("***", KeyboardUtil.textView.getText().toString());
    }

    // ---- gesture mode and app shortcuts

    @Test
    public void gestureModeSendsArrowsForADragOkForATapAndTheDrawerKeys() throws Exception {
        Device332Activity remote = open(connect("DSM331"), Device332Activity.class);
        remote.findViewById(R.id.gesturembutton).performClick();
        GestureModeActivity gesture = open(nextStarted(GestureModeActivity.class), GestureModeActivity.class);
        View panel = gesture.findViewById(R.id.panel);
        touch(panel, MotionEvent.ACTION_DOWN, 100, 100);
        // A drag of 120 pixels straight down yields two codes of the same value, both awaited
        // before the tap.
        touch(panel, MotionEvent.ACTION_MOVE, 100, 220);
        touch(panel, MotionEvent.ACTION_UP, 100, 220);
        waitForCodes("88", "88");
        touch(panel, MotionEvent.ACTION_DOWN, 50, 50);
        // A move of 2 by 1 pixels counts as a tap.
        touch(panel, MotionEvent.ACTION_UP, 52, 51);
        gesture.findViewById(R.id.homebutton).performClick();
        gesture.findViewById(R.id.backbutton).performClick();
        gesture.findViewById(R.id.optionbutton).performClick();
        waitForCodes("88", "88", "244", "10", "39", "61");
    }

    @Test
    public void after310TheGestureAppButtonOpensThe310ShortcutsWhichSendTheAppCode() throws Exception {
        Intent next = connect("DSM310");
        // A DSM310 connects straight to the remote, while DSM332 and DSM312 go to MainGridView.
        assertEquals(Device332Activity.class.getName(), next.getComponent().getClassName());
        Device332Activity remote = open(next, Device332Activity.class);
        remote.findViewById(R.id.gesturembutton).performClick();
        GestureModeActivity gesture = open(nextStarted(GestureModeActivity.class), GestureModeActivity.class);
        gesture.findViewById(R.id.appbutton).performClick();
        AppShortCut310ModeActivity apps = open(nextStarted(AppShortCut310ModeActivity.class), AppShortCut310ModeActivity.class);
        apps.findViewById(R.id.youtubebutton).performClick();
        nextStarted(Device332Activity.class);
        waitForCodes("614");
    }

    @Test
    public void gestureModeOpenedWithOtherExtrasUsesTheStoredBoxModel() throws Exception {
        connect("DSM310");
        // The from extra is not one the remote sends, so the screen goes by the model stored by
        // the connection above, DSM310, and opens the 310 shortcuts.
        GestureModeActivity gesture = open(new Intent(app, GestureModeActivity.class).putExtra("from", "shortcuts"),
                GestureModeActivity.class);
        gesture.findViewById(R.id.appbutton).performClick();
        nextStarted(AppShortCut310ModeActivity.class);
    }

    @Test
    public void the312ShortcutsOpenFromTheRemoteOfA312() throws Exception {
        assertEquals(MainGridView.class.getName(), connect("DSM312").getComponent().getClassName());
        // Opened without an intent, so the choice of the 312 shortcuts comes from the model stored
        // by connect.
        Device332Activity remote = open(null, Device332Activity.class);
        remote.findViewById(R.id.appbutton).performClick();
        AppShortCut312ModeActivity apps = open(nextStarted(AppShortCut312ModeActivity.class), AppShortCut312ModeActivity.class);
        apps.findViewById(R.id.hulubutton).performClick();
        nextStarted(Device332Activity.class);
        waitForCodes("618");
    }

    @Test
    public void backOnTheRemoteOfA312GoesToTheGridOfA312() throws Exception {
        connect("DSM312");
        Device332Activity remote = open(null, Device332Activity.class);
        // Back is sent as a key event straight to onKeyDown.
        remote.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("DSM312", nextStarted(MainGridView.class).getStringExtra(ConnectingActivity.DEVICE_TYPE));
    }

    @Test
    public void after331TheRemoteAppButtonOpensThe331ShortcutsNotThoseOfTheBoxBefore() throws Exception {
        // A DSM312 connection comes first so that the test can see it replaced by the later DSM331
        // one.
        connect("DSM312");
        Intent next = connect("DSM331");
        assertEquals("DSM331", next.getStringExtra(ConnectingActivity.DEVICE_TYPE));
        Device332Activity remote = open(next, Device332Activity.class);
        remote.findViewById(R.id.appbutton).performClick();
        AppShortCut331ModeActivity apps = open(nextStarted(AppShortCut331ModeActivity.class), AppShortCut331ModeActivity.class);
        apps.findViewById(R.id.neflixbutton).performClick();
        nextStarted(Device332Activity.class);
        waitForCodes("610");
    }

    // ---- session: keep-alive, disconnect, refusals

    @Test
    public void theRemoteScreenKeepsTheSessionAliveEverySixtySeconds() throws Exception {
        open(connect("DSM331"), Device332Activity.class);
        // The wait is in real time; after 55 seconds no command has reached the box yet, since
        // connect cleared the log, and only then is the keep-alive awaited.
        Thread.sleep(55000);
        assertEquals(Collections.emptyList(), box.commands);
        waitUntil("a keep-alive", () -> box.commands.contains("KeepAlive"));
    }

    @Test
    public void backOnThe310RemoteDisconnects() throws Exception {
        Device332Activity remote = open(connect("DSM310"), Device332Activity.class);
        remote.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil("the disconnect", () -> box.commands.contains("Disconnect"));
        // The box dropped the session when it received Disconnect.
        assertNull(box.getSessionKey());
        assertTrue(remote.isFinishing());
    }

    @Test
    public void aKeyTheBoxRefusesWith403ShowsTheErrorDialog() throws Exception {
        Device332Activity remote = open(connect("DSM331"), Device332Activity.class);
        box.stop();
        // A new box knows no session, so the key below is refused and no code is recorded.
        box = new BoxStandIn(NAME, "DSM331");   // the box restarted: the session is gone
        box.start();
        remote.findViewById(R.id.device_home).performClick();
        waitForDialog("the error dialog");
        assertShown(R.string.errorMsg4_title);
        assertEquals(Collections.emptyList(), box.codes);
    }

    @Test
    public void aKeyAfterTheSessionExpiredGets419AndTheErrorDialog() throws Exception {
        Device332Activity remote = open(connect("DSM331"), Device332Activity.class);
        // A zero timeout and a 5 ms sleep leave the session already expired when the key is
        // pressed.
        box.setSessionTimeoutMillis(0);
        Thread.sleep(5);
        remote.findViewById(R.id.device_home).performClick();
        waitForDialog("the error dialog");
        assertShown(R.string.errorMsg4_title);
        assertEquals(Collections.emptyList(), box.codes);
    }

    // ---- Wi-Fi lost, exit

    @Test
    public void losingWifiOnTheRemoteShowsTheNotice() throws Exception {
        connect("DSM260");
        open(null, DSM260Activity.class);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Both Wi-Fi and mobile are marked disconnected before the broadcast, so no network is
            // left.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.wifi_lost_dialog_title), shadowOf(notice).getTitle().toString());
    }

    @Test
    public void backOnTheBoxListExitsTheApp() throws Exception {
        DeviceListActivity list = boxList();
        // The back key on the box list is expected to exit with status 0 and finish the list.
        assertEquals(0, TestSupport.exitStatus(
                () -> list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertTrue(list.isFinishing());
    }

    // ---- helpers

    /** The box list, opened with the stand-in box as a DSM332. */
    private DeviceListActivity boxList() throws Exception {
        ArrayList<DiscoveryResponse> boxes = new ArrayList<DiscoveryResponse>();
        // connectIntent also sets the box's model to DSM332 and builds the row the list shows.
        boxes.add((DiscoveryResponse) connectIntent("DSM332").getSerializableExtra("device"));
        return open(new Intent(app, DeviceListActivity.class).putExtra("deviceList", boxes), DeviceListActivity.class);
    }

    private Intent connectIntent(String model) {
        // The box answers as this model from here on, so the screen chosen after connecting
        // follows it.
        box.setModel(model);
        DiscoveryResponse device = new DiscoveryResponse();
        device.ip = "127.0.0.1";
        device.httpPort = "18080";
        device.name = NAME;
        device.model = model;
        return new Intent(app, ConnectingActivity.class).putExtra("device", device);
    }

    /** Connects through ConnectingActivity; returns the intent of the screen it goes to. */
    private Intent connect(String model) throws Exception {
        open(connectIntent(model), ConnectingActivity.class);
        // Any screen is accepted; the command log is cleared so later checks see only the commands
        // sent after connecting.
        Intent next = nextStarted(null);
        box.commands.clear();
        return next;
    }

    private <T extends Activity> T open(Intent intent, Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.open(controller);
        // Window focus is given after the lifecycle runs, as on a device once the window shows.
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private Intent nextStarted(Class<? extends Activity> expected) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in a
        // one-element array instead of polling twice.
        waitUntil("a new screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (expected != null) {
            assertEquals(expected.getName(), next[0].getComponent().getClassName());
        }
        return next[0];
    }

    private void waitForCodes(String... codes) throws Exception {
        List<String> expected = new ArrayList<String>(java.util.Arrays.asList(codes));
        // Both lists are sorted copies, so duplicates count but order does not; box.codes is
        // copied before sorting.
        Collections.sort(expected);
        waitUntil("codes " + expected, () -> {
            List<String> got = new ArrayList<String>(box.codes);
            Collections.sort(got);
            return got.equals(expected);
        });
    }

    private void assertShown(int title) {
        // Only the most recent dialog of any kind is checked, so an older dialog still showing is
        // not seen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
    }

    private static void waitForDialog(String what) throws Exception {
        // No dialog may exist yet, hence the null check before isShowing.
        waitUntil(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    private static void keyboardBuilt() throws Exception {
        // The keyboard counts as built once the static text view is set and no thread is still
        // running KeyboardUtil code.
        waitUntil("the keyboard boards", () -> {
            if (KeyboardUtil.textView == null) {
                return false;
            }
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals(KeyboardUtil.class.getName())) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    private static View key(String label) {
        // Fails with the key's label when the keyboard has no such key.
        View key = find(KeyboardUtil.layout, label);
        assertNotNull("key " + label, key);
        return key;
    }

    private static View find(ViewGroup group, String label) {
        // Searches depth-first through nested groups; the first KeyNormal whose label matches is
        // returned, and null means none matched.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof KeyNormal && label.equals(((KeyNormal) child).keyLabel)) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = find((ViewGroup) child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap where the screen shows the key: off the screen, nothing is there to hit. */
    private static void tap(Activity screen, int key) {
        View v = screen.findViewById(key);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View window = screen.getWindow().getDecorView();
        // Down and up go to the decor view at the key's centre in window coordinates, so the
        // window's own hit-testing picks the target; a key at (40, 300) sized 80 by 60 is touched
        // at (80, 330).
        touch(window, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
        touch(window, MotionEvent.ACTION_UP, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant with no meta state; the event is recycled
        // after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper until the condition holds (background threads do the network work). */
}
