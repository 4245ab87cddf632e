/*
 * Runs the app under Robolectric as a device would: the local servers of stubs/ start first, then
 * LaunchingActivity comes up, and a polling loop alternates a short real sleep with 100 ms of
 * main-looper time. Each round it starts queued services, switches to any activity the app started
 * and looks for a showing dialog. It prints a one-line description whenever the visible text
 * changes. The run ends after 8 s without a change or 120 s in all, and the last screen is drawn
 * to a PNG. The services list is the state shared between rounds, so that each service class gets
 * one instance.
 */
package com.drarano.dsmmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarano.dsmmedia.stubs.BoxStandIn;
import com.drarano.dsmmedia.stubs.MediaServerStandIn;
import com.drarano.dsmmedia.stubs.MediaStoreProvider;
import com.drarano.dsmmedia.stubs.RadioDirectory;
import com.drarano.dsmmedia.stubs.RendererStandIn;
import com.drarano.dsmmedia.stubs.UpdateServer;
import com.drarano.dsmmedia.ui.LaunchingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host behind the README's start command (bin/start), not a test: it starts the stand-ins of
 * stubs/ on loopback and runs the app from its launcher activity the way Android would, starting
 * the services and activities that the app asks for and running the main looper, until the app
 * waits for the user. It prints each screen (activity and texts) and saves the last one as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * The run ends once the description has stayed the same this long; MAX_MILLIS stops it anyway
     * if some text keeps changing and the screen never goes quiet.
     */
    private static final long QUIET_MILLIS = 8000;
    private static final long MAX_MILLIS = 120000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class: it is created on its first start and reused for every later
     * start, as on Android.
     */
    private final List<Service> services = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The servers are started before the launcher activity, so they are already listening when
        // its first requests go out.
        startStandIns();
        // setup() takes the activity through create, start and resume to visible; a MAIN/LAUNCHER
        // intent is what a home screen sends.
        ActivityController<?> current = Robolectric.buildActivity(LaunchingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        String shown = describe(current.get(), null);
        System.out.println("[screen] " + shown);
        long start = System.currentTimeMillis();
        long quietSince = start;
        Dialog dialog = null;
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS
                && System.currentTimeMillis() - start < MAX_MILLIS) {
            // The real sleep gives the app's background threads wall time; idleFor then moves the
            // main looper's clock 100 ms, so delayed messages and timers due in that span run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startServices();
            // Taking the intent removes it from the queue. Only intents with an explicit component
            // are followed; any others are dropped.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = moveTo(current, next);
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog that was dismissed counts as none, so it drops out of the description and
            // the screenshot.
            dialog = latest != null && latest.isShowing() ? latest : null;
            String now = describe(current.get(), dialog);
            // Any change restarts the quiet period: a dialog appearing 5 s in keeps the run going
            // until at least 13 s.
            if (!now.equals(shown)) {
                System.out.println("[screen] " + now);
                shown = now;
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("[stopped at] " + shown);
        File png = screenshot(current.get(), dialog);
        System.out.println("[screenshot] " + png.getAbsolutePath());
    }

    /** As Android does: the old screen pauses, the new one comes up, then the old one stops. */
    private ActivityController<?> moveTo(ActivityController<?> old, Intent next) throws Exception {
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // This is the order the lifecycle needs: the old screen pauses, the new one is set up,
        // then the old one stops.
        old.pause();
        ActivityController<?> started = Robolectric.buildActivity(cls, next).setup();
        old.stop();
        // Only a screen that called finish() is destroyed; any other is left stopped, and its
        // controller is no longer kept.
        if (old.get().isFinishing()) {
            old.destroy();
        }
        return started;
    }

    private void startServices() throws Exception {
        Intent intent;
        // This drains every queued startService intent in order; asSubclass fails if the named
        // class is not a Service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = null;
            for (Service s : services) {
                if (s.getClass() == cls) {
                    service = s;
                }
            }
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create().get();
                services.add(service);
                // The binder is registered once, from the first start's intent, so later
                // bindService calls for this class reach this same instance.
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, cls), service.onBind(intent));
            }
            // The start id is the number of service instances so far, not a per-service count.
            service.onStartCommand(intent, 0, services.size());
        }
    }

    private void startStandIns() throws Exception {
        // Content queries to the media store authority are answered by MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Robolectric's media player plays only media the host knows: the stand-ins' tones last 6.192 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6192, 0));
        // Setting -Ddsmmedia.box=off runs the app with no box answering.
        if (!"off".equals(System.getProperty("dsmmedia.box"))) {
            background(() -> BoxStandIn.main(new String[0]));
        }
        // UpdateServer and RadioDirectory are called on this thread, so the run goes on only once
        // their main methods return. The second argument comes from dsmmedia.update.version and is
        // 1 if that is unset.
        UpdateServer.main(new String[] {"18081", System.getProperty("dsmmedia.update.version", "1")});
        RadioDirectory.main(new String[0]);
        background(() -> MediaServerStandIn.main(new String[0]));
        background(() -> RendererStandIn.main(new String[0]));
    }

    /**
     * Like Runnable, but run may throw, so the servers' main methods fit in a lambda.
     */
    private interface Main {
        void run() throws Exception;
    }

    /**
     * Daemon threads don't keep the JVM alive after the run. A failure is printed rather than
     * thrown, so the app still runs without that server.
     */
    private static void background(Main main) {
        Thread t = new Thread(() -> {
            try {
                main.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Builds a string such as "LaunchingActivity: [title] [button] | dialog: [message]"; run
     * detects a screen change by comparing these strings.
     */
    private static String describe(Activity activity, Dialog dialog) {
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        collect(activity.getWindow().getDecorView(), texts);
        if (dialog != null) {
            texts.append(" | dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible view hides its whole subtree, so none of its children's text is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static File screenshot(Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The size is at least 1 by 1 because createBitmap rejects a zero size, which a decor view
        // that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Dims the activity behind the dialog, then centres the dialog: for a 480x800 screen
            // and a 400x300 dialog the offset is (40, 250).
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory the host runs from.
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
