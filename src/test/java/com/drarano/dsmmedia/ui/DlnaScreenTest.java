package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.localRenderer.AndroidRenderer;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.stubs.MediaServerStandIn;
import com.drarano.dsmmedia.stubs.RendererStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The DLNA jobs from their screens: CyberService runs as the app runs it and its control point finds
 * the UPnP stand-ins (stubs/RendererStandIn, stubs/MediaServerStandIn) on loopback. Needs SSDP
 * multicast on loopback (the private network namespace of bin/test).
 */
public abstract class DlnaScreenTest {
	static final String SERVER = "Media Shelf", RENDERER = "Living room box";

	MediaServerStandIn server;
	RendererStandIn renderer;
	ServiceController<CyberService> service;
	CyberService.myBinderClass binder;
	private final List<RendererStandIn> renderers = new ArrayList<>();
	/** The screens that a test opened: closed after it, so that no player plays on into the next test. */
	static final Screens screens = new Screens();

	@Before
	public void startStandInsAndService() throws Exception {
		service = TestSupport.cyberService();
		binder = (CyberService.myBinderClass) service.get().onBind(null);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, CyberService.class), binder);
		// started once the control point listens (cyberService() waits for it), so that their announcements are heard at once
		server = new MediaServerStandIn(SERVER, MediaServerStandIn.HTTP_PORT, new File("stubs/media"));
		change(() -> assertTrue(server.start()), () -> titles(binder.getServerList()).contains(SERVER));
		change(() -> renderer = startRenderer(RENDERER), () -> titles(binder.getRedndererList()).contains(RENDERER));
	}

	@After
	public void stopStandInsAndService() throws Exception {
		try {
			screens.closeAll();
			// CyberService keeps its devices in a static map: leave no "My Device" behind for later tests
			for (MediaObject mo : binder.getRedndererList())
				if (mo.getDevice() instanceof AndroidRenderer)
					leave(mo.getDevice().getUDN(), () -> service.get().removeDevice(mo.getDevice().getUDN()));
			for (RendererStandIn r : renderers)
				leave(r.getUDN(), r::stop);
			leave(server.getUDN(), server::stop);
		} finally {
			// a control point left running would put this test's devices, bound to this service, into later tests
			service.destroy();
		}
	}

	/** Stops a device until the service lists it no more (earlier tests may have left a "My Device" of the same name). */
	private void leave(String udn, Runnable stop) throws Exception {
		change(stop, () -> binder.getServerList().stream().noneMatch(mo -> udn.equals(mo.getDevice().getUDN()))
				&& binder.getRedndererList().stream().noneMatch(mo -> udn.equals(mo.getDevice().getUDN())));
	}

	/**
	 * Makes one change of devices, waits until the service's lists show it, and then until the threads that
	 * CyberService started for it have ended: it adds and removes each device on a thread of its own, so devices
	 * come and go one after the other.
	 */
	private static void change(Runnable change, Callable<Boolean> shown) throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		change.run();
		waitFor(shown);
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (!before.contains(t.getKey()) && Arrays.stream(t.getValue())
					.anyMatch(frame -> frame.getClassName().startsWith(CyberService.class.getName() + "$")))
				t.getKey().join(15000);
	}

	RendererStandIn startRenderer(String name, String... omitActions) {
		RendererStandIn r = new RendererStandIn(name, RendererStandIn.HTTP_PORT + renderers.size(), omitActions);
		assertTrue(r.start());
		renderers.add(r);
		return r;
	}

	static List<String> titles(List<MediaObject> list) {
		List<String> titles = new ArrayList<>();
		for (MediaObject mo : list)
			titles.add(mo.getTitle());
		return titles;
	}

	static List<String> rows(Activity a) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.serverlist);
		List<String> titles = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			titles.add(((MediaObject) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	static void tap(Activity a, String title) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.serverlist);
		int i = rows(a).indexOf(title);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static Spinner rendererSpinner(Activity a) {
		Spinner s = (Spinner) a.findViewById(R.id.playerSpinnner);
		return s != null ? s : (Spinner) a.findViewById(R.id.spinnner);
	}

	/** The renderer names that a player screen's spinner offers (entry 0 is "cancel"). */
	static List<String> spinner(Activity a) {
		Spinner s = rendererSpinner(a);
		List<String> names = new ArrayList<>();
		for (int i = 1; s.getAdapter() != null && i < s.getCount(); i++)
			names.add((String) s.getItemAtPosition(i));
		return names;
	}

	static void choose(Activity a, String renderer) throws Exception {
		waitFor(() -> spinner(a).contains(renderer));
		rendererSpinner(a).setSelection(spinner(a).indexOf(renderer) + 1);
		idle();
	}

	/** Taps an item of a server folder, which writes the folder's temporary playlist, and closes the folder. */
	static void tapAndClose(String folder, String item) throws Exception {
		MediaServerBrowserActivity b = browse(folder);
		waitFor(() -> rows(b).contains(item));
		tap(b, item);
		screens.close(b);
	}

	/** Opens a server folder path from MediaServerBrowserActivity's first screen. */
	static MediaServerBrowserActivity browse(String... path) throws Exception {
		MediaServerBrowserActivity a = screens.open(MediaServerBrowserActivity.class, null);
		waitFor(() -> rows(a).contains(SERVER));
		tap(a, SERVER);
		for (String folder : path) {
			waitFor(() -> rows(a).contains(folder));
			tap(a, folder);
		}
		return a;
	}

	/** Taps an item of the folder on screen and builds the player screen that it starts. */
	static <T extends Activity> T open(MediaServerBrowserActivity a, String item, Class<T> player) throws Exception {
		waitFor(() -> rows(a).contains(item));
		tap(a, item);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return screens.open(player, shadowOf(a).getNextStartedActivity());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the UPnP traffic runs on other threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !holds(condition); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(holds(condition));
	}

	/** A condition read while the control point's threads change CyberService's device map does not hold yet. */
	private static boolean holds(Callable<Boolean> condition) throws Exception {
		try {
			return condition.call();
		} catch (ConcurrentModificationException e) {
			return false;
		}
	}
}
