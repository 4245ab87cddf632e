/*
 * Robolectric tests drive the home grid with CyberService bound as the app binds it, opening each
 * screen through Screens. clickTile and clickMusicDialog tap a tile or an item of the music
 * dialog, run the main looper, and return the intent the tap started. The number of tiles depends
 * on the device model passed in DEVICE_TYPE or reached through ConnectingActivity. playRadio
 * starts RadioDirectory and a RendererStandIn and keeps them in fields for stopAll. stopAll waits
 * until the renderer has left the binder's list before it destroys the service.
 */
package com.drarano.dsmmedia.ui;

import static com.drarano.dsmmedia.ui.DlnaScreenTest.idle;
import static com.drarano.dsmmedia.ui.DlnaScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.stubs.BoxStandIn;
import com.drarano.dsmmedia.stubs.RadioDirectory;
import com.drarano.dsmmedia.stubs.RendererStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The home grid's jobs from its screen, with CyberService bound as the app binds it. Now playing and
 * Back play a station of the radio directory stand-in on the renderer stand-in, found over SSDP (run
 * in the private network namespace of bin/test).
 */
@RunWith(RobolectricTestRunner.class)
public class MainGridViewTest {
	/**
	 * The friendly name that found() looks for in the binder's renderer list.
	 */
	private static final String RENDERER = "Grid test renderer";
	private ServiceController<CyberService> service;
	/**
	 * Set only by playRadio, which is why stopAll checks both fields for null.
	 */
	private RendererStandIn renderer;
	private HttpServer directory;
	private final Screens screens = new Screens();

	@Before
	public void bindCyberService() throws Exception {
		service = TestSupport.cyberService();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, CyberService.class), service.get().onBind(null));
	}

	@After
	public void stopAll() throws Exception {
		screens.closeAll();
		if (renderer != null) {
			renderer.stop();
			waitFor(() -> !found(RENDERER));   // CyberService keeps its devices in a static map
		}
		if (directory != null)
			directory.stop(0);
		service.destroy();
	}

	@Test
	public void eachMediaTileOpensItsScreen() throws Exception {
		MainGridView grid = screens.open(MainGridView.class, null);   // no box
		// Five tiles without a model, six with DSM332, seven with DSM260 reached through
		// ConnectingActivity.
		assertEquals(5, tiles(grid).getCount());
		assertEquals(PhotoGridView.class.getName(), clickTile(grid, 0).getComponent().getClassName());
		// Tile 1 shows a dialog: item 0 opens My Playlist, item 1 the music library.
		assertEquals(MusicPlayList.class.getName(), clickMusicDialog(grid, 0).getComponent().getClassName());
		Intent library = clickMusicDialog(grid, 1);
		assertEquals(TabMusicBrowseActivity.class.getName(), library.getComponent().getClassName());
		assertEquals("object.container.audio", library.getStringExtra("BrowserMediaType"));
		Intent video = clickTile(grid, 2);
		assertEquals(MusicBrowserActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("object.container.video", video.getStringExtra("BrowserMediaType"));
		assertEquals(MediaServerBrowserActivity.class.getName(), clickTile(grid, 3).getComponent().getClassName());
		assertEquals(RadioBrowserActivity.class.getName(), clickTile(grid, 4).getComponent().getClassName());
	}

	@Test
	public void aClosedGridNoLongerHearsNetworkChanges() throws Exception {
		// Opened and closed at once, after which no registered receiver may be the grid's.
		screens.close(screens.open(MainGridView.class, null));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.getBroadcastReceiver() instanceof MainGridView.MainGridVieweReceiver));
	}

	@Test
	public void theSettingTileOpensTheRemoteOfTheBoxModel() throws Exception {
		MainGridView dsm332 = grid("DSM332");
		// A model adds tile 5, whose target depends on the model.
		assertEquals(6, tiles(dsm332).getCount());
		assertEquals(Device332Activity.class.getName(), clickTile(dsm332, 5).getComponent().getClassName());
		assertEquals(DSM260Activity.class.getName(), clickTile(grid("DSM260"), 5).getComponent().getClassName());
	}

	@Test
	public void theDlnaSwitchTileOfADsm260SendsItsKeyToTheBox() throws Exception {
		BoxStandIn box = new BoxStandIn("Box", "DSM260");
		box.start();
		try {
			// Points ConnectingActivity at the BoxStandIn on the loopback address and its HTTP
			// port.
			DiscoveryResponse device = new DiscoveryResponse();
			device.ip = "127.0.0.1";
			device.httpPort = String.valueOf(BoxStandIn.HTTP_PORT);
			device.name = "Box";
			device.model = "DSM260";
			ConnectingActivity connecting = screens.open(ConnectingActivity.class,
					new Intent().putExtra("device", device));
			// ConnectingActivity starts the grid once it has reached the box, and this intent
			// opens that grid.
			waitFor(() -> shadowOf(connecting).peekNextStartedActivity() != null);
			MainGridView grid = screens.open(MainGridView.class,
					shadowOf(connecting).getNextStartedActivity());
			assertEquals(7, tiles(grid).getCount());
			// Tile 6 exists only for a DSM260, and the box records the key code it receives.
			clickTile(grid, 6);
			waitFor(() -> box.codes.equals(Arrays.asList("604")));
		} finally {
			box.stop();
		}
	}

	@Test
	public void nowPlayingShowsWhileRadioPlaysOnARendererAndOpensThePlayer() throws Exception {
		// Before any radio plays, the now playing button is hidden.
		assertEquals(View.INVISIBLE, nowPlaying(grid("DSM332")).getVisibility());
		RadioPlayer player = playRadio();
		player.onBackPressed();   // while it plays, this opens the grid
		MainGridView grid = screens.open(MainGridView.class,
				shadowOf(player).getNextStartedActivity());
		// Waits until the grid shows the button for the radio still playing.
		waitFor(() -> nowPlaying(grid).getVisibility() == View.VISIBLE);
		nowPlaying(grid).performClick();
		assertEquals(RadioPlayer.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backStopsPlaybackClearsThePreferencesAndExits() throws Exception {
		RadioPlayer player = playRadio();
		// Built through a controller rather than screens, so the test itself runs pause, stop and
		// destroy below.
		ActivityController<MainGridView> controller = Robolectric.buildActivity(MainGridView.class,
				new Intent().putExtra(ConnectingActivity.DEVICE_TYPE, "DSM332")).setup();
		MainGridView grid = controller.get();
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes both screens and stops the renderer, and the wait covers all three.
		waitFor(() -> grid.isFinishing() && player.isFinishing() && "STOPPED".equals(renderer.getTransportState()));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(grid);
		assertEquals(null, prefs.getString("DeviceType", null));
		assertEquals(false, prefs.getBoolean("RadioNowPlayingFlag", false));

		// TestSupport.exitStatus runs the rest of the grid's lifecycle and reports an exit status
		// of 0.
		assertEquals(0, TestSupport.exitStatus(() -> controller.pause().stop().destroy()));
	}

	/** Tunes a station in from the radio screens and plays it on the renderer stand-in. */
	private RadioPlayer playRadio() throws Exception {
		// Kept in a field so stopAll can stop it.
		directory = RadioDirectory.start(RadioDirectory.PORT);
		renderer = new RendererStandIn(RENDERER, RendererStandIn.HTTP_PORT);
		assertTrue(renderer.start());
		// The renderer must be in the binder's list before the player fills its spinner.
		waitFor(() -> found(RENDERER));

		RadioBrowserActivity radio = screens.open(RadioBrowserActivity.class, null);
		AdapterView<?> list = (AdapterView<?>) radio.findViewById(R.id.serverlist);
		list.performItemClick(null, 0, 0);   // genres
		// Row 1 titled Rock shows that the genre list has loaded.
		waitFor(() -> "Rock".equals(((MediaObject) list.getItemAtPosition(1)).getTitle()));
		list.performItemClick(null, 1, 1);
		// The first row of the genre's list is a station item rather than a container.
		waitFor(() -> ((MediaObject) list.getItemAtPosition(0)).getUpnpClass().startsWith("object.item."));
		list.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(radio).peekNextStartedActivity() != null);
		RadioPlayer player = screens.open(RadioPlayer.class, shadowOf(radio).getNextStartedActivity());
		Spinner renderers = (Spinner) player.findViewById(R.id.playerSpinnner);
		// The search starts at index 1 and selects the row titled with RENDERER.
		for (int i = 1; i < renderers.getCount(); i++)
			if (RENDERER.equals(renderers.getItemAtPosition(i)))
				renderers.setSelection(i);
		// Runs the main looper so the selection is handled before play is pressed.
		idle();
		player.findViewById(R.id.play_btn).performClick();
		waitFor(() -> "PLAYING".equals(renderer.getTransportState()) && player.isPlaying());
		return player;
	}

	private boolean found(String renderer) {
		// The same service's binder, taken afresh on each call.
		CyberService.myBinderClass binder = (CyberService.myBinderClass) service.get().onBind(null);
		return binder.getRedndererList().stream().anyMatch(r -> renderer.equals(r.getTitle()));
	}

	private MainGridView grid(String model) {
		return screens.open(MainGridView.class,
				new Intent().putExtra(ConnectingActivity.DEVICE_TYPE, model));
	}

	private static GridView tiles(Activity grid) {
		return (GridView) grid.findViewById(R.id.gridImageView);
	}

	private static View nowPlaying(Activity grid) {
		return grid.findViewById(R.id.nowPlayingButton);
	}

	private static Intent clickTile(Activity grid, int position) {
		tiles(grid).performItemClick(null, position, position);
		// Runs the main looper so the click's posted work has started the next activity.
		idle();
		return shadowOf(grid).getNextStartedActivity();
	}

	private static Intent clickMusicDialog(Activity grid, int item) {
		clickTile(grid, 1);
		// Clicks an item of the dialog that tile 1 opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		return shadowOf(grid).getNextStartedActivity();
	}


}
