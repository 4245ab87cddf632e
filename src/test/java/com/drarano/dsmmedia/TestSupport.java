package com.drarano.dsmmedia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.drarano.dsmmedia.service.CyberService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Waits, screens and dialogs shared by the screen tests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most 10 s (work runs on other threads). */
    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Creates CyberService as the app starts it, with no devices known. Its device map is static, and
     * each earlier test's service left a "My Device" in it under a UDN of its own (the phone keeps its
     * UDN in preferences, which every test starts without), which a screen could then be pointed at.
     * It returns once the service's control point runs (see {@link #controlPointUp}).
     */
    public static ServiceController<CyberService> cyberService() throws Exception {
        Field devices = CyberService.class.getDeclaredField("mDeviceMap");
        devices.setAccessible(true);
        ((Map<?, ?>) devices.get(null)).clear();
        return controlPointUp(Robolectric.buildService(CyberService.class).create());
    }

    /**
     * Waits until the created service's control point runs. The service starts it on a thread of its
     * own, and a service destroyed before then leaves it running: it would go on putting devices
     * bound to that dead service into the static device map of later tests.
     */
    public static ServiceController<CyberService> controlPointUp(ServiceController<CyberService> service) throws Exception {
        waitUntil("the control point", () -> service.get().mCtrlPoint != null);
        return service;
    }

    /** Whether none of the service connections that this screen made is still bound. */
    public static boolean boundNone(Class<? extends Activity> screen) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .noneMatch(con -> con.getClass().getName().startsWith(screen.getName() + "$"));
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step, which must end the app with System.exit, and gives the exit status. */
    public static int exitStatus(Step step) throws Exception {
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit"); }
        });
        try {
            step.run();
            fail("the app did not exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    /**
     * Closes every dialog still on screen, each on its own thread: the box's error dialog shows on
     * the HTTP thread, which loops on with no window once it is closed.
     */
    public static void closeDialogs() throws Exception {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (Dialog dialog : shown) {
            dialog.dismiss();   // from another thread, the dialog posts its dismiss to its own
        }
        waitUntil("the dialogs closed", () -> shown.stream().noneMatch(Dialog::isShowing));
    }

    /** The screens a test builds, destroyed after it as Android destroys a closed screen. */
    public static class Screens {
        private final List<ActivityController<?>> built = new ArrayList<>();

        /** Builds a screen as Android starts it from this intent (null for none). */
        public <T extends Activity> T open(Class<T> screen, Intent intent) {
            return open(Robolectric.buildActivity(screen, intent));
        }

        /** Sets up a screen that the test has built, as Android starts it. */
        public <T extends Activity> T open(ActivityController<T> controller) {
            built.add(controller.setup());
            return controller.get();
        }

        /** Destroys this screen now, as Android does when it closes. */
        public void close(Activity screen) {
            for (ActivityController<?> controller : built) {
                if (controller.get() == screen && !screen.isDestroyed()) {
                    controller.destroy();
                }
            }
        }

        /** Destroys every screen built that is still there; their clocks and timers stop. */
        public void closeAll() {
            for (ActivityController<?> controller : built) {
                if (!controller.get().isDestroyed()) {
                    controller.destroy();
                }
            }
            built.clear();
        }
    }
}
