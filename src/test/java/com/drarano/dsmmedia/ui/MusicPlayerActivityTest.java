/*
 * Robolectric tests play the server's Music folder from MusicPlayerActivity and check the result
 * on the RendererStandIn. renderer.told records each command as a string such as
 * "SetAVTransportURI " plus a URI, "Play", "SetVolume 40" or "Seek REL_TIME 0:00:03".
 * renderer.fetched records what the renderer downloaded. Each test waits with waitFor on those
 * records, the renderer's transport state and the screen's widgets. The helpers build on each
 * other: playing opens a track and waits for the pause button, pause waits for PAUSED_PLAYBACK,
 * and showsPlaying also requires the preparing dialog to be closed.
 */
package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.util.XmlPlaylist;

import org.cybergarage.upnp.xml.DeviceData;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playing a media server's music on a renderer from MusicPlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest extends DlnaScreenTest {
	/**
	 * The exact URIs the renderer is told for the two tracks, with the spaces percent-encoded.
	 */
	static final String MORNING = "http://127.0.0.1:18083/media/Music/Morning%20Tone.mp3";
	static final String EVENING = "http://127.0.0.1:18083/media/Music/Evening%20Tone.mp3";

	@Test
	public void playsTheOpenedItemOnTheChosenRendererAndShowsItPlaying() throws Exception {
		MusicPlayerActivity p = open(browse("Music"), "Morning Tone", MusicPlayerActivity.class);
		assertEquals("Morning Tone", song(p));
		assertEquals("Stand-in Band", ((TextView) p.findViewById(R.id.artistName)).getText().toString());
		choose(p, RENDERER);

		waitFor(() -> renderer.told.contains("SetAVTransportURI " + MORNING) && renderer.told.contains("Play"));
		// 6192 bytes is the whole file, the same size LocalMediaTest reads from the store.
		waitFor(() -> renderer.fetched.contains(MORNING + " 6192 bytes"));
		waitFor(() -> p.findViewById(R.id.pause_btn).getVisibility() == View.VISIBLE);
		assertTrue(renderer.getTransportState().equals("PLAYING"));
	}

	@Test
	public void transportAndVolumeControlsReachTheRenderer() throws Exception {
		// the tracks last 6 s: each is paused or left soon after it starts, before the player moves on by itself
		MusicPlayerActivity p = playing("Morning Tone");
		pause(p);
		// A volume bar progress of 400 reaches the renderer as volume 40.
		drag((SeekBar) p.findViewById(R.id.volume_seekbar), 400);
		waitFor(() -> renderer.told.contains("SetVolume 40"));
		assertEquals(40, renderer.getVolume());

		p.findViewById(R.id.next_btn).performClick();
		waitFor(() -> lastUri().equals(EVENING) && renderer.getTransportState().equals("PLAYING") && showsPlaying(p));
		pause(p);
		waitFor(() -> song(p).equals("Evening Tone"));
		// Commands before this index belong to the earlier steps, so only the play press's
		// commands are compared.
		int told = renderer.told.size();
		p.findViewById(R.id.play_btn).performClick();
		waitFor(() -> renderer.getTransportState().equals("PLAYING") && showsPlaying(p));
		assertEquals(Arrays.asList("Play"), renderer.told.subList(told, renderer.told.size()));   // resumed, not restarted

		p.findViewById(R.id.previous_btn).performClick();
		waitFor(() -> lastUri().equals(MORNING) && renderer.getTransportState().equals("PLAYING"));
		waitFor(() -> showsPlaying(p));
		SeekBar position = (SeekBar) p.findViewById(R.id.duration_seekbar);
		// Half of the six-second track gives a seek to 0:00:03.
		drag(position, position.getMax() / 2);
		waitFor(() -> renderer.told.contains("Seek REL_TIME 0:00:03"));
		assertTrue(renderer.getPositionMillis() >= 3000);
		// The mm:ss text compares as a string, so anything from "00:03" upward passes.
		waitFor(() -> ((TextView) p.findViewById(R.id.duration_left)).getText().toString().compareTo("00:03") >= 0);
	}

	@Test
	public void repeatAndShuffleDecideWhatPlaysNext() throws Exception {
		MusicPlayerActivity p = playing("Evening Tone");
		p.findViewById(R.id.next_btn).performClick();
		// Evening Tone is the last of the folder's two tracks, so next ends the playlist with a
		// toast.
		waitFor(() -> p.getString(R.string.end_playlist).equals(ShadowToast.getTextOfLatestToast()));

		p.findViewById(R.id.shuffle_btn).performClick();   // shuffle plays on past the end
		// Only commands after this count show what the shuffled next did.
		int told = renderer.told.size();
		p.findViewById(R.id.next_btn).performClick();
		waitFor(() -> renderer.told.subList(told, renderer.told.size()).contains("Play") && renderer.getTransportState().equals("PLAYING")
				&& showsPlaying(p));

		p.findViewById(R.id.shuffle_btn).performClick();
		p.findViewById(R.id.repeat_btn).performClick();
		// With repeat on and shuffle off, next must move to whichever track is not playing now.
		String other = lastUri().equals(MORNING) ? EVENING : MORNING;
		p.findViewById(R.id.next_btn).performClick();
		waitFor(() -> lastUri().equals(other) && renderer.getTransportState().equals("PLAYING"));
	}

	@Test
	public void myPlaylistPlaysOnWhenATrackEnds() throws Exception {
		MediaQueue tracks = new MediaQueue();
		AdapterView<?> music = (AdapterView<?>) browse("Music").findViewById(R.id.serverlist);
		waitFor(() -> music.getCount() == 2);
		for (int i = 0; i < 2; i++)
			tracks.add((MediaObject) music.getItemAtPosition(i));
		// The folder's two tracks become My Playlist, which the service then reloads.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(".didl", 0)) {
			XmlPlaylist.write(tracks, out);
		}
		binder.reloadPlaylist();
		MusicPlayerActivity p = screens.open(MusicPlayerActivity.class, new Intent().putExtra("PlayIndex", 0));
		choose(p, RENDERER);
		p.findViewById(R.id.play_btn).performClick();
		// No button is pressed between these waits, so Evening Tone starts on its own when Morning
		// Tone ends.
		waitFor(() -> lastUri().equals(MORNING) && renderer.getTransportState().equals("PLAYING"));
		waitFor(() -> lastUri().equals(EVENING) && renderer.getTransportState().equals("PLAYING"));
		waitFor(() -> song(p).equals("Evening Tone"));
	}

	@Test
	public void theRendererInUseChosenAgainPlaysTheOpenedTrack() throws Exception {
		// A picture plays on the renderer first, and picking the same renderer for music must
		// still switch it to the track.
		choose(open(browse("Pictures"), "Green Square", PhotoViewActivity.class), RENDERER);
		waitFor(() -> renderer.told.contains("Play") && renderer.getTransportState().equals("PLAYING"));
		MusicPlayerActivity p = open(browse("Music"), "Morning Tone", MusicPlayerActivity.class);
		choose(p, RENDERER);
		waitFor(() -> lastUri().equals(MORNING) && renderer.getTransportState().equals("PLAYING"));
	}

	@Test
	public void aClosedPlayerStopsItsClockAndLetsGoOfItsBindings() throws Exception {
		// Clock threads already alive before this test, which may be left over from others.
		Set<Thread> before = clocks();
		MusicPlayerActivity p = playing("Morning Tone");
		// Playing starts one more DisplayUpdater thread.
		assertTrue(clocks().size() > before.size());
		p.onBackPressed();
		screens.close(p);
		// After closing, every live clock is one of those seen before.
		waitFor(() -> before.containsAll(clocks()));
		assertTrue(TestSupport.boundNone(MusicPlayerActivity.class));
	}

	@Test
	public void opensWithNoSongWhenTheItemIsMissingFromTheFolderOrNoPlaylistIsSaved() throws Exception {
		tapAndClose("Music", "Morning Tone");
		// A resource that is not in the Music folder.
		Intent gone = new Intent().putExtra("BrowserItemRes", "http://127.0.0.1:18083/gone.mp3");
		assertEquals("", song(screens.open(MusicPlayerActivity.class, gone)));
		// With the browser's temporary file gone, the screen again opens with no song.
		RuntimeEnvironment.getApplication().deleteFile(MediaServerBrowserActivity.TEMP_FILE);
		assertEquals("", song(screens.open(MusicPlayerActivity.class, gone)));
		RuntimeEnvironment.getApplication().deleteFile(".didl");
		// With no saved playlist, index 0 also opens with no song.
		assertEquals("", song(screens.open(MusicPlayerActivity.class, new Intent().putExtra("PlayIndex", 0))));
	}

	@Test
	public void myDevicePlaysTheItemOnThePhoneAndTheNextWhenItEnds() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();   // created on the renderer's thread
		// Every data source is given MediaInfo(6192, 0).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6192, 0));
		// Records each player's shadow as it is created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MusicPlayerActivity p = open(browse("Music"), "Morning Tone", MusicPlayerActivity.class);
		choose(p, "My Device");

		DataSource morning = DataSource.toDataSource(MORNING);
		waitFor(() -> players.stream().anyMatch(m -> morning.equals(m.getDataSource()) && m.isReallyPlaying()));
		waitFor(() -> p.findViewById(R.id.pause_btn).getVisibility() == View.VISIBLE);
		// With My Device chosen, the renderer received no command.
		assertTrue(renderer.told.isEmpty());

		// the track ends: the phone plays on, on the two players that it keeps
		players.stream().filter(m -> morning.equals(m.getDataSource())).findFirst().get().invokeCompletionListener();
		DataSource evening = DataSource.toDataSource(EVENING);
		waitFor(() -> players.stream().anyMatch(m -> evening.equals(m.getDataSource()) && m.isReallyPlaying()) && song(p).equals("Evening Tone"));
		// The second track plays on one of the two players, and no third player is created.
		assertEquals(2, players.size());
	}

	@Test
	public void aRendererThatStoppedAnsweringIsReportedWhenChosen() throws Exception {
		MusicPlayerActivity p = open(browse("Music"), "Morning Tone", MusicPlayerActivity.class);
		// Stopping and closing the renderer's HTTP servers leaves it unable to answer.
		DeviceData data = (DeviceData) renderer.getDeviceNode().getUserData();
		data.getHTTPServerList().stop();
		data.getHTTPServerList().close();
		choose(p, RENDERER);

		// Choosing the silent renderer shows the dlna_lost toast, and the renderer records no
		// command.
		waitFor(() -> p.getString(R.string.dlna_lost).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(renderer.told.isEmpty());
	}

	/** Opens a track of the server's Music folder and plays it on the renderer stand-in. */
	private MusicPlayerActivity playing(String track) throws Exception {
		MusicPlayerActivity p = open(browse("Music"), track, MusicPlayerActivity.class);
		choose(p, RENDERER);
		waitFor(() -> p.findViewById(R.id.pause_btn).getVisibility() == View.VISIBLE);
		return p;
	}

	/** The pause button pauses the renderer, and the screen offers play again. */
	private void pause(MusicPlayerActivity p) throws Exception {
		p.findViewById(R.id.pause_btn).performClick();
		waitFor(() -> renderer.getTransportState().equals("PAUSED_PLAYBACK"));
		waitFor(() -> p.findViewById(R.id.play_btn).getVisibility() == View.VISIBLE);
	}

	/**
	 * The screen shows the track playing: pause is offered and "preparing" has closed. Until then the
	 * dialog keeps a user from the other buttons, and the screen has not yet heard that the renderer plays.
	 */
	private static boolean showsPlaying(MusicPlayerActivity p) {
		// Requires that a dialog has been shown at some point.
		return p.findViewById(R.id.pause_btn).getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing();
	}

	/** The players' clock threads now running. */
	private static Set<Thread> clocks() {
		Set<Thread> clocks = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MusicPlayerActivity.DisplayUpdater && t.isAlive())
				clocks.add(t);
		return clocks;
	}

	private String lastUri() {
		String uri = "";
		// Scans a toArray copy of told and keeps the last SetAVTransportURI, or "" when none was
		// sent.
		for (String told : renderer.told.toArray(new String[0]))
			if (told.startsWith("SetAVTransportURI "))
				uri = told.substring("SetAVTransportURI ".length());
		return uri;
	}

	private static String song(MusicPlayerActivity p) {
		return ((TextView) p.findViewById(R.id.songName)).getText().toString();
	}

	private static void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// Sets the progress and then reports a finished touch, so the screen handles the value as
		// a released drag.
		org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}
}
