package com.drarano.dsmmedia.util;

import static android.os.Looper.getMainLooper;
import static com.drarano.dsmmedia.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.service.UpgradeService;
import com.drarano.dsmmedia.stubs.UpdateServer;
import com.drarano.dsmmedia.ui.DiscoveringActivity;
import com.drarano.dsmmedia.ui.LaunchingActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The update check from the launcher, and UpgradeService's download, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyAutoUpdateTest {

    private Application app;
    private UpdateServer server;
    /**
     * The apk's expected location: app/download under external storage, named after the app_name
     * string.
     */
    private File updateFile;
    private final Screens screens = new Screens();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marked as mounted so that the external storage directory is treated as usable for the
        // download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        updateFile = new File(new File(Environment.getExternalStorageDirectory(), "app/download"),
                app.getString(R.string.app_name) + ".apk");
        server = new UpdateServer(UpdateServer.PORT);
        server.start();
    }

    @After
    public void stopServer() {
        screens.closeAll();
        server.stop();
    }

    @Test
    public void aNewerVersionIsOfferedAndYesDownloadsItAndNotifiesTheInstall() throws Exception {
        // "2" is greater than the manifest's 1, so the update dialog should appear.
        server.setVersion("2"); // the manifest's versionCode is 1
        LaunchingActivity launching = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.Pop_up_Msg_1_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the yes click runs before the started services and
        // activities are read.
        shadowOf(getMainLooper()).idle();

        Intent upgrade = shadowOf(app).getNextStartedService();
        while (upgrade != null && !upgrade.getComponent().getClassName().equals(UpgradeService.class.getName())) {
            upgrade = shadowOf(app).getNextStartedService(); // CyberService, started by onCreate
        }
        // The service receives the app_name string id as its titleId extra.
        assertEquals(R.string.app_name, upgrade.getIntExtra("titleId", 0));
        assertEquals(DiscoveringActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launching.isFinishing());

        // Robolectric only records started services, so the service is built and run by hand with
        // the recorded intent, using flags 0 and start id 1.
        Robolectric.buildService(UpgradeService.class, upgrade).create().startCommand(0, 1);
        Notification done = waitForNotification("End Download, Please Click On And Installing!");
        try (InputStream served = new URL("http://127.0.0.1:18081/dsmmedia.apk").openStream()) {
            // The saved file must match the server's apk byte for byte.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(updateFile.toPath()));
        }
        // Tapping the notification fires this intent, which is expected to view the saved file as
        // an Android package.
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(updateFile.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void theSameVersionGoesStraightOnToDiscovery() throws Exception {
        server.setVersion("1");
        LaunchingActivity launching = launch();
        // With equal versions, no dialog at all is shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(DiscoveringActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launching.isFinishing());
    }

    @Test
    public void aFailedDownloadNotifiesTheFailureAndLeavesNoFile() throws Exception {
        // The server answers not found, so the download fails.
        server.setNotFound(true);
        Intent upgrade = new Intent(app, UpgradeService.class).putExtra("titleId", R.string.app_name);
        Robolectric.buildService(UpgradeService.class, upgrade).create().startCommand(0, 1);
        waitForNotification("False Download");
        assertFalse(updateFile.exists());
    }

    @Test
    public void aStickyRestartWithNoIntentStopsTheService() {
        UpgradeService service = Robolectric.buildService(UpgradeService.class).create().get();
        // A null intent with the retry flag matches a restart after the system killed the service,
        // and the service is expected to stop itself.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Starts the launcher and lets its delayed message (9 or 4) through. */
    private LaunchingActivity launch() throws Exception {
        // Polls until message 9 or 4 is pending on the launcher's handler. Idling for 1 second
        // then advances the looper clock so that the delayed message runs.
        final LaunchingActivity launching = screens.open(LaunchingActivity.class, null);
        waitUntil("the network check", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return launching.launchingHandler.hasMessages(9) || launching.launchingHandler.hasMessages(4);
            }
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return launching;
    }

    /**
     * Polls notification id 0 until its text equals the given text. String.valueOf turns missing
     * text into "null", so an absent text does not match. The notification is then read again and
     * returned.
     */
    private Notification waitForNotification(final String text) throws Exception {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the notification \"" + text + "\"", new BooleanSupplier() {
            public boolean getAsBoolean() {
                Notification n = shadowOf(manager).getNotification(0);
                return n != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        });
        return shadowOf(manager).getNotification(0);
    }

}
