/*
 * Robolectric tests check server and renderer discovery and folder browsing through the screens,
 * using the service, binder, server, renderer and helpers inherited from DlnaScreenTest. The tests
 * poll with waitFor on row titles, spinner entries or the binder's renderer list, because these
 * fill in asynchronously after the screen opens.
 */
package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.cybergarage.upnp.ControlPoint;
import com.drarano.dsmmedia.cybergarage.upnp.DeviceList;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.UpnpDeviceIfc;
import com.drarano.dsmmedia.service.CyberService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finding servers and renderers, and browsing a server's folders, from the screens. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerBrowserActivityTest extends DlnaScreenTest {

	@Test
	public void listsFoundServersAndRenderersAndDropsOneThatLeaves() throws Exception {
		MediaServerBrowserActivity browser = screens.open(MediaServerBrowserActivity.class, null);
		waitFor(() -> rows(browser).equals(Arrays.asList(SERVER)));
		MusicPlayerActivity player = screens.open(MusicPlayerActivity.class, null);
		waitFor(() -> spinner(player).containsAll(Arrays.asList(RENDERER, "My Device")));

		// Once the renderer stops, it must leave the binder's list, and a player opened afterwards
		// must not offer it.
		renderer.stop();
		waitFor(() -> !titles(binder.getRedndererList()).contains(RENDERER));
		MusicPlayerActivity again = screens.open(MusicPlayerActivity.class, null);
		waitFor(() -> spinner(again).contains("My Device") && !spinner(again).contains(RENDERER));
	}

	@Test
	public void aDeviceComingAndGoingOnItsThreadsLeavesTheListsWhole() throws Exception {
		// The RENDERER entry and its UPnP device, which the loop below removes and adds again.
		MediaObject box = binder.getRedndererList().stream().filter(mo -> RENDERER.equals(mo.getTitle())).findFirst().get();
		UpnpDeviceIfc device = (UpnpDeviceIfc) box.getDevice();
		// 300 removals and additions, each followed by a read of the list, make the service's
		// threads run against one another.
		for (int i = 0; i < 300; i++) {
			service.get().removeDevice(device.getUDN());
			service.get().addUpnpDevice(device);
			binder.getRedndererList();
		}
		// Waits until no thread is in a CyberService inner class, so all the work started above
		// has ended.
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(CyberService.class.getName() + "$"))));
		// Adding the device once more must still show it, so the list survived the loop intact.
		service.get().addUpnpDevice(device);
		waitFor(() -> titles(binder.getRedndererList()).contains(RENDERER));
	}

	@Test
	public void browsesFoldersAndGoesBack() throws Exception {
		MediaServerBrowserActivity a = browse();
		waitFor(() -> rows(a).equals(Arrays.asList("Music", "Video", "Pictures")));
		tap(a, "Music");
		waitFor(() -> rows(a).equals(Arrays.asList("Morning Tone", "Evening Tone")));
		// Back climbs one level each time: from the folder to the root, then to the server list,
		// then the activity finishes.
		a.onBackPressed();
		waitFor(() -> rows(a).equals(Arrays.asList("Music", "Video", "Pictures")));
		a.onBackPressed();
		waitFor(() -> rows(a).equals(Arrays.asList(SERVER)));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void anItemOfAFolderWithoutSubfoldersPlaysAtItsPlaceAndAClosedBrowserKeepsNoBinding() throws Exception {
		// The binding count before the browser opens, checked again after it closes.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		MediaServerBrowserActivity a = browse("Music");
		waitFor(() -> rows(a).equals(Arrays.asList("Morning Tone", "Evening Tone")));
		tap(a, "Evening Tone");
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// Evening Tone is the second row of Music, so its index is 1.
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("BrowserIndex", -1));
		screens.close(a);
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void pagesThroughAFolderThatTheServerHandsOutInParts() throws Exception {
		// With pages of two, the root's three folders need a second page.
		server.setPageSize(2);
		MediaServerBrowserActivity a = browse();
		String more = a.getString(R.string.more) + " [Vid...]";
		waitFor(() -> rows(a).equals(Arrays.asList(more, "Music", "Video", more)));
		tap(a, more);
		// The "more" row leads to the next page, which holds the third folder.
		waitFor(() -> rows(a).equals(Arrays.asList("Pictures")));
		a.onBackPressed();
		waitFor(() -> rows(a).equals(Arrays.asList(more, "Music", "Video", more)));
	}

	@Test
	public void aRendererThatCannotBeToldWhatToPlayIsNotListed() throws Exception {
		startRenderer("Kitchen speaker", "SetAVTransportURI");
		startRenderer("Bedroom box");
		ControlPoint controlPoint = (ControlPoint) service.get().mCtrlPoint;
		// Waits until the control point knows the Kitchen speaker and the binder lists the Bedroom
		// box, so the check below runs after discovery.
		waitFor(() -> friendlyNames(controlPoint.getDeviceList()).contains("Kitchen speaker")
				&& titles(binder.getRedndererList()).contains("Bedroom box"));

		MusicPlayerActivity player = screens.open(MusicPlayerActivity.class, null);
		waitFor(() -> spinner(player).contains("Bedroom box"));
		assertFalse(spinner(player).contains("Kitchen speaker"));
	}

	private static List<String> friendlyNames(DeviceList devices) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < devices.size(); i++)
			names.add(devices.getDevice(i).getFriendlyName());
		return names;
	}
}
