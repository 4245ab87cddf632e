package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.stubs.BoxStandIn;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The home grid's jobs from its screen, with CyberService, the UPnP stand-ins and the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainGridViewTest extends DlnaScreenTest {

	@Test
	public void eachMediaTileOpensItsScreen() throws Exception {
		MainGridView grid = Robolectric.buildActivity(MainGridView.class).setup().get();   // no box
		assertEquals(5, tiles(grid).getCount());
		assertEquals(PhotoGridView.class.getName(), clickTile(grid, 0).getComponent().getClassName());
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
	public void theSettingTileOpensTheRemoteOfTheBoxModel() throws Exception {
		MainGridView dsm332 = grid("DSM332");
		assertEquals(6, tiles(dsm332).getCount());
		assertEquals(Device332Activity.class.getName(), clickTile(dsm332, 5).getComponent().getClassName());
		assertEquals(DSM260Activity.class.getName(), clickTile(grid("DSM260"), 5).getComponent().getClassName());
	}

	@Test
	public void theDlnaSwitchTileOfADsm260SendsItsKeyToTheBox() throws Exception {
		BoxStandIn box = new BoxStandIn("Box", "DSM260");
		box.start();
		try {
			DiscoveryResponse device = new DiscoveryResponse();
			device.ip = "127.0.0.1";
			device.httpPort = String.valueOf(BoxStandIn.HTTP_PORT);
			device.name = "Box";
			device.model = "DSM260";
			ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class,
					new Intent().putExtra("device", device)).setup().get();
			waitFor(() -> shadowOf(connecting).peekNextStartedActivity() != null);
			MainGridView grid = Robolectric.buildActivity(MainGridView.class,
					shadowOf(connecting).getNextStartedActivity()).setup().get();
			assertEquals(7, tiles(grid).getCount());
			clickTile(grid, 6);
			waitFor(() -> box.codes.equals(Arrays.asList("604")));
		} finally {
			box.stop();
		}
	}

	@Test
	public void nowPlayingShowsWhileMusicPlaysOnARendererAndOpensThePlayer() throws Exception {
		assertEquals(View.INVISIBLE, nowPlaying(grid("DSM332")).getVisibility());
		MusicPlayerActivity player = playMusic();
		player.onBackPressed();   // while playing it opens the grid
		MainGridView grid = Robolectric.buildActivity(MainGridView.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		waitFor(() -> nowPlaying(grid).getVisibility() == View.VISIBLE);
		nowPlaying(grid).performClick();
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void backStopsPlaybackClearsThePreferencesAndExits() throws Exception {
		MusicPlayerActivity player = playMusic();
		ActivityController<MainGridView> controller = Robolectric.buildActivity(MainGridView.class,
				new Intent().putExtra(ConnectingActivity.DEVICE_TYPE, "DSM332")).setup();
		MainGridView grid = controller.get();
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> grid.isFinishing() && player.isFinishing() && "STOPPED".equals(renderer.getTransportState()));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(grid).getAll().isEmpty());

		int[] status = {-1};
		try {
			System.setSecurityManager(new SecurityManager() {
				@Override public void checkPermission(java.security.Permission perm) { }
				@Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit"); }
			});
		} catch (UnsupportedOperationException e) {
			Assume.assumeNoException("this JVM cannot catch System.exit", e);
		}
		try {
			controller.pause().stop().destroy();
			fail("the app did not exit");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
	}

	/** Plays a server's track on the renderer stand-in from the music player screen. */
	private MusicPlayerActivity playMusic() throws Exception {
		MusicPlayerActivity player = open(browse("Music"), "Morning Tone", MusicPlayerActivity.class);
		choose(player, RENDERER);
		waitFor(() -> "PLAYING".equals(renderer.getTransportState()));
		return player;
	}

	private static MainGridView grid(String model) {
		return Robolectric.buildActivity(MainGridView.class,
				new Intent().putExtra(ConnectingActivity.DEVICE_TYPE, model)).setup().get();
	}

	private static GridView tiles(Activity grid) {
		return (GridView) grid.findViewById(R.id.gridImageView);
	}

	private static View nowPlaying(Activity grid) {
		return grid.findViewById(R.id.nowPlayingButton);
	}

	private static Intent clickTile(Activity grid, int position) {
		tiles(grid).performItemClick(null, position, position);
		idle();
		return shadowOf(grid).getNextStartedActivity();
	}

	private static Intent clickMusicDialog(Activity grid, int item) {
		clickTile(grid, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		return shadowOf(grid).getNextStartedActivity();
	}
}
