/*
 * Checks that opening LaunchingActivity asks for CyberService to start. Robolectric only records
 * that request, so the test builds the service from the recorded intent and starts it itself. It
 * then steps the main looper until the launcher starts the next activity, which must be
 * DiscoveringActivity.
 */
package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drarano.dsmmedia.TestSupport;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.service.CyberService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The launcher starts CyberService and, with no newer version, moves on to discovery. */
@RunWith(RobolectricTestRunner.class)
public class LaunchingActivityTest {

    private final Screens screens = new Screens();

    private ServiceController<CyberService> cyberService;

    @After
    public void closeScreens() throws Exception {
        screens.closeAll();
        // cyberService stays null when a test fails before building the service.
        if (cyberService != null)
            TestSupport.controlPointUp(cyberService).destroy();
    }

    @Test
    public void launcherStartsTheServiceAndMovesOnToDiscovery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LaunchingActivity launching = screens.open(LaunchingActivity.class, null);

        // Robolectric records the service start request instead of running the service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CyberService.class.getName(), service.getComponent().getClassName());
        // Builds the service from that same intent and runs onCreate, then onStartCommand with
        // flags 0 and start id 1.
        cyberService = Robolectric.buildService(CyberService.class, service).create().startCommand(0, 1);

        Intent next = null;
        // Up to 100 rounds, each a real 50 ms sleep plus 100 ms of main-looper time, wait for the
        // launcher to start its next screen.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(launching).getNextStartedActivity();
        }
        assertEquals(DiscoveringActivity.class.getName(), next.getComponent().getClassName());
    }
}
