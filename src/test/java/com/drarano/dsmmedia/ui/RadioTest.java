/*
 * Runs the radio screens against the RadioDirectory HTTP server started before each test: browsing
 * genres and stations, searching, favourites kept in the .didlradio file, and playing a station
 * through CyberService. The static helpers work on the R.id.serverlist list of any activity,
 * tapping rows by position and reading MediaObject titles from its adapter. Screens opened through
 * the Screens field are all closed in @After before the directory stops, and the playing tests
 * bind the service by hand and destroy it in their own finally blocks.
 */
package com.drarano.dsmmedia.ui;

import static com.drarano.dsmmedia.ui.DlnaScreenTest.idle;
import static com.drarano.dsmmedia.ui.DlnaScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.stubs.RadioDirectory;
import com.drarano.dsmmedia.util.XmlPlaylist;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The radio jobs, from their screens, against the radio directory stand-in (stubs/RadioDirectory). */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	/**
	 * Station ids are this prefix plus a number; Rock Ballads, the second Rock station, is 202,
	 * and in the playing test its stream is /stream/202 on the same port.
	 */
	private static final String TUNEIN = "http://127.0.0.1:18082/sbin/tunein-station.pls?id=";

	/**
	 * Set to null once a test has stopped it itself, so stopDirectory does not stop it twice.
	 */
	private HttpServer directory;
	private final Screens screens = new Screens();

	@Before
	public void startDirectory() throws Exception {
		directory = RadioDirectory.start(RadioDirectory.PORT);
	}

	@After
	public void stopDirectory() {
		screens.closeAll();
		if (directory != null)
			directory.stop(0);
	}

	@Test
	public void browsesGenresThenAGenresStationsAndBack() throws Exception {
		RadioBrowserActivity a = screens.open(RadioBrowserActivity.class, null);
		// The top list has three rows in this order, which is why tap uses 0 for genres, 1 for
		// search and 2 for favourites.
		assertEquals(Arrays.asList(a.getString(R.string.genres), a.getString(R.string.search), "My Favorite"),
				titles(a));

		tap(a, 0);
		waitFor(() -> titles(a).equals(Arrays.asList("Jazz", "Rock", "Classical")));
		tap(a, 1);
		waitFor(() -> titles(a).equals(Arrays.asList("Garage Rock FM", "Rock Ballads")));
		MediaObject station = row(a, 1);
		assertEquals("object.item.audioItem.audioBroadcast", station.getUpnpClass());
		assertEquals(TUNEIN + "202", station.getId());
		assertEquals("audio/x-wav", station.getMetaData("sil:mt"));
		assertEquals("96", station.getMetaData("sil:br"));

		a.onBackPressed();
		waitFor(() -> titles(a).get(0).equals("Jazz"));
		a.onBackPressed();
		waitFor(() -> titles(a).get(0).equals(a.getString(R.string.genres)));
		a.onBackPressed();
		// Back goes up one level per press: from stations to genres, from genres to the top list,
		// and from the top the activity finishes.
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchesByAWordAndAnEmptyWordFindsNothing() throws Exception {
		RadioBrowserActivity a = screens.open(RadioBrowserActivity.class, null);
		search(a, "");
		// An empty word closes the search dialog without changing the list, which is still at the
		// top rows.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(a.getString(R.string.genres), titles(a).get(0));

		search(a, "rock");
		waitFor(() -> titles(a).equals(Arrays.asList("Garage Rock FM", "Rock Ballads")));
		a.onBackPressed();
		waitFor(() -> titles(a).get(0).equals(a.getString(R.string.genres)));
	}

	@Test
	public void anUnreachableDirectoryKeepsTheListAndSaysSo() throws Exception {
		directory.stop(0);
		directory = null;
		RadioBrowserActivity a = screens.open(RadioBrowserActivity.class, null);
		tap(a, 0);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(a.getString(R.string.genres), titles(a).get(0));
		// The list stays as it was and the error arrives as a toast, not a dialog.
		assertEquals(a.getString(R.string.connectError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesAreAddedOpenedReorderedAndRemoved() throws Exception {
		RadioBrowserActivity a = openGenre("Rock");
		// Each plus writes to the favourites file from another thread, hence the waits on its
		// size.
		plus(a, 0);
		waitFor(() -> favorites(a).size() == 1);
		plus(a, 1);
		waitFor(() -> favorites(a).size() == 2);

		RadioBrowserActivity b = screens.open(RadioBrowserActivity.class, null);
		tap(b, 2);
		Intent open = shadowOf(b).getNextStartedActivity();
		RadioPlayList p = screens.open(RadioPlayList.class, open);
		AdapterView<?> list = (AdapterView<?>) p.findViewById(R.id.player_playlist);
		assertEquals(Arrays.asList("Garage Rock FM", "Rock Ballads"), titles(list.getAdapter()));

		// After the first click of the done button, a drop reorders the list and a row click
		// removes that row; after the second click, a row click plays it.
		p.findViewById(R.id.playlistDoneButton).performClick();
		p.onDrop(0, 1);
		assertEquals(Arrays.asList("Rock Ballads", "Garage Rock FM"), titles(list.getAdapter()));
		// The reorder is already in the file when onDrop returns, while the removal below is
		// written later and must be awaited.
		assertEquals(Arrays.asList("Rock Ballads", "Garage Rock FM"), titles(favorites(p)));

		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("Garage Rock FM"), titles(list.getAdapter()));
		waitFor(() -> titles(favorites(p)).equals(Arrays.asList("Garage Rock FM")));

		p.findViewById(R.id.playlistDoneButton).performClick();
		list.performItemClick(null, 0, 0);
		assertEquals(RadioPlayer.class.getName(), played(p).getComponent().getClassName());
	}

	@Test
	public void playsAStationOnTheChosenRendererSetsVolumeAndStops() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every data source reports a length of 1000 ms and prepares with no delay, and each
		// MediaPlayer created is collected so that the one playing the station's stream can be
		// found.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ServiceController<CyberService> service = boundService();
		Context app = RuntimeEnvironment.getApplication();
		try {
			RadioBrowserActivity a = openGenre("Rock");
			tap(a, 1);
			RadioPlayer p = screens.open(RadioPlayer.class, played(a));
			idle();
			// Stations play on the phone itself, picked by its name in the renderer spinner.
			chooseMyDevice(p);

			p.findViewById(R.id.play_btn).performClick();
			DataSource stream = DataSource.toDataSource("http://127.0.0.1:18082/stream/202");
			waitFor(() -> players.stream().anyMatch(m -> stream.equals(m.getDataSource())));
			waitFor(() -> p.findViewById(R.id.stop_btn).getVisibility() == View.VISIBLE);

			SeekBar volume = (SeekBar) p.findViewById(R.id.volume_seekbar);
			volume.setProgress(300);
			// setProgress alone does not call onStopTrackingTouch, so the test calls it. With a
			// progress of 300 the test expects 30 percent of the music stream's maximum, rounded
			// down: a maximum of 15 would give 30 * 15 / 100 = 4.
			shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
			idle();
			AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			assertEquals(30 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100,
					audio.getStreamVolume(AudioManager.STREAM_MUSIC));

			p.findViewById(R.id.stop_btn).performClick();
			waitFor(() -> p.findViewById(R.id.play_btn).getVisibility() == View.VISIBLE);
		} finally {
			screens.closeAll();
			service.destroy();
		}
	}

	@Test
	public void playWithoutAStationEndsPreparingAndAClosedPlayerLetsGoOfItsBindings() throws Exception {
		ServiceController<CyberService> service = boundService();
		try {
			// With no intent there is no station, yet the Preparing dialog must still close after
			// play.
			RadioPlayer p = screens.open(RadioPlayer.class, null);
			idle();
			chooseMyDevice(p);
			p.findViewById(R.id.play_btn).performClick();
			idle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			screens.close(p);
			assertTrue(TestSupport.boundNone(RadioPlayer.class));
		} finally {
			screens.closeAll();
			service.destroy();
		}
	}

	/** CyberService created and handed to the screens that bind it. */
	private static ServiceController<CyberService> boundService() throws Exception {
		// The binder from onBind is handed to the shadow application, so every bindService to
		// CyberService made by the screens receives this one service.
		ServiceController<CyberService> service = TestSupport.cyberService();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, CyberService.class), service.get().onBind(null));
		return service;
	}

	private static void chooseMyDevice(RadioPlayer p) {
		// Position 0 is skipped; if several rows are named My Device the last one is selected, and
		// if none is, the selection stays as it was.
		Spinner renderers = (Spinner) p.findViewById(R.id.playerSpinnner);
		for (int i = 1; i < renderers.getCount(); i++)
			if ("My Device".equals(renderers.getItemAtPosition(i)))
				renderers.setSelection(i);
		idle();
	}

	private RadioBrowserActivity openGenre(String genre) throws Exception {
		RadioBrowserActivity a = screens.open(RadioBrowserActivity.class, null);
		tap(a, 0);
		waitFor(() -> titles(a).contains(genre));
		tap(a, titles(a).indexOf(genre));
		// Waits until the first row is an item rather than a container, meaning the genre's
		// stations have replaced the genre list.
		waitFor(() -> row(a, 0).getUpnpClass().startsWith("object.item."));
		return a;
	}

	/** After a tap that plays: Preparing shows while the service reloads, then the player opens. */
	private static Intent played(Activity a) throws Exception {
		// This wait ends on whichever comes first; the assertion then fails if the player was
		// started without the Preparing dialog ever showing.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() || shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// getNextStartedActivity consumes the intent, so the earlier waits only peek.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing());
		return shadowOf(a).getNextStartedActivity();
	}

	private static void search(RadioBrowserActivity a, String word) {
		tap(a, 1);
		// Tapping the search row opens a dialog with a text field; the word goes into the field
		// and the positive button runs the search.
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.textEditEdit)).setText(word);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static AdapterView<?> list(Activity a) {
		return (AdapterView<?>) a.findViewById(R.id.serverlist);
	}

	private static MediaObject row(Activity a, int i) {
		return (MediaObject) list(a).getAdapter().getItem(i);
	}

	private static void tap(Activity a, int i) {
		AdapterView<?> list = list(a);
		// A real row view is built from the adapter so the click carries the view a user would
		// tap; the id passed equals the position.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static void plus(Activity a, int i) {
		AdapterView<?> list = list(a);
		// Clicks the plus box on a freshly built row view, so the adapter must wire the box's
		// listener in getView.
		list.getAdapter().getView(i, null, list).findViewById(R.id.pl_check).performClick();
	}

	private static List<String> titles(Activity a) {
		return titles(list(a).getAdapter());
	}

	private static List<String> titles(Adapter adapter) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((MediaObject) adapter.getItem(i)).getTitle());
		return titles;
	}

	private static List<String> titles(MediaQueue queue) {
		List<String> titles = new ArrayList<>();
		for (MediaObject mo : queue)
			titles.add(mo.getTitle());
		return titles;
	}

	private static MediaQueue favorites(Context c) throws Exception {
		// A missing file means no favourites yet and gives an empty queue, so the size waits start
		// from zero.
		try (InputStream in = c.openFileInput(".didlradio")) {
			return XmlPlaylist.read(in);
		} catch (FileNotFoundException e) {
			return new MediaQueue();
		}
	}


}
