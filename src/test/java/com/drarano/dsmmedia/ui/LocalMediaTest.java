/*
 * Robolectric tests drive the phone's own music and photo screens against MediaStoreProvider, with
 * a real CyberService whose binder answers every bindService for its component. Most tests first
 * write My Playlist into the private file ".didl" through save. They then open screens through
 * Screens and check three things: the rows shown, what saved() reads back from that file, and the
 * binder's player playlist. tracks picks MediaObjects by title out of LocalMediaServer's audio
 * container, so every title it is given must be in the media store. Set-up registers the provider,
 * then creates the service and routes bindings to it; teardown closes the screens before
 * destroying the service.
 */
package com.drarano.dsmmedia.ui;

import static com.drarano.dsmmedia.ui.DlnaScreenTest.idle;
import static com.drarano.dsmmedia.ui.DlnaScreenTest.rows;
import static com.drarano.dsmmedia.ui.DlnaScreenTest.tap;
import static com.drarano.dsmmedia.ui.DlnaScreenTest.titles;
import static com.drarano.dsmmedia.ui.DlnaScreenTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.dlna.LocalMediaServer;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.stubs.MediaStoreProvider;
import com.drarano.dsmmedia.util.XmlPlaylist;

import org.cybergarage.net.HostInterface;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The music jobs on the phone's own media (stubs/MediaStoreProvider): the library tabs and My Playlist. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<CyberService> service;
	/**
	 * The same binder that bound screens receive, so a test can read the service's player playlist
	 * directly.
	 */
	private CyberService.myBinderClass binder;
	/**
	 * Keeps every opened activity so that stopService can close them all.
	 */
	private final Screens screens = new Screens();

	@Before
	public void startService() throws Exception {
		// Media store queries made during the test resolve to MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		service = TestSupport.cyberService();
		binder = (CyberService.myBinderClass) service.get().onBind(null);
		// Any bindService for CyberService now connects to this instance, so the screens and the
		// test share one service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, CyberService.class), binder);
	}

	@After
	public void stopService() {
		// Screens close while the service still exists, so their unbinding reaches a live service.
		screens.closeAll();
		service.destroy();
	}

	@Test
	public void artistsTabQueuesTheMarkedTracksAndThePlayerOpensOnTheFirst() throws Exception {
		// My Playlist starts with one track, so the tracks marked below are appended after it.
		save(tracks("Night Tone"));
		Activity a = tab("artist");
		assertEquals(Arrays.asList("Stand-in Band", "Stand-in Duo"), rows(a));
		tap(a, "Stand-in Band");
		assertEquals(Arrays.asList("All Tracks", "Tones"), rows(a));
		tap(a, "Tones");
		assertEquals(Arrays.asList("Morning Tone", "Evening Tone"), rows(a));
		tap(a, "Morning Tone");
		tap(a, "Evening Tone");
		Intent player = play(a);
		// Night Tone holds index 0, and the two marked tracks land at 1 and 2, so the player
		// starts at 1, the first track added.
		assertEquals(1, player.getIntExtra("PlayIndex", -1));
		List<String> queued = Arrays.asList("Night Tone", "Morning Tone", "Evening Tone");
		assertEquals(queued, titles(saved()));
		// The service's playlist is polled until it matches the file.
		waitFor(() -> titles(binder.getPlayerPlaylist()).equals(queued));
		// Index 1 of the queue is Morning Tone, the first marked track.
		assertEquals("Morning Tone", song(player));
	}

	@Test
	public void genresAndAlbumsTabsFillMyPlaylistUpToTwentyTracks() throws Exception {
		// Six rounds of three tracks give 18 saved tracks, two short of the limit.
		MediaQueue eighteen = new MediaQueue();
		for (int i = 0; i < 6; i++)
			eighteen.addAll(tracks("Evening Tone", "Morning Tone", "Night Tone"));
		save(eighteen);
		Activity genres = tab("genres");
		assertEquals(Arrays.asList("Ambient", "Chill"), rows(genres));
		tap(genres, "Ambient");
		assertEquals(Arrays.asList("Morning Tone", "Night Tone"), rows(genres));
		tap(genres, "Morning Tone");
		tap(genres, "Night Tone");
		// The marked tracks go to indexes 18 and 19, so play starts at 18 and the file then holds
		// 20.
		assertEquals(18, play(genres).getIntExtra("PlayIndex", -1));
		assertEquals(20, saved().size());
		// Index 19 is the last of the 20 and holds the second marked track.
		assertEquals("Night Tone", saved().get(19).getTitle());

		Activity albums = tab("albums");
		// At 20 tracks the playlist is full, so marking another track here adds nothing.
		assertEquals(Arrays.asList("Night", "Tones"), rows(albums));
		tap(albums, "Night");
		tap(albums, "Night Tone");
		assertEquals(-1, play(albums).getIntExtra("PlayIndex", 0));   // added none, so starts none
		assertEquals(20, saved().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)   // as bin/start draws
	public void thePhotosTileShowsThePhonesPicturesAndATappedOneFull() throws Exception {
		MainGridView grid = screens.open(MainGridView.class, null);
		((GridView) grid.findViewById(R.id.gridImageView)).performItemClick(null, 0, 0);
		PhotoGridView photos = screens.open(PhotoGridView.class, shadowOf(grid).getNextStartedActivity());
		GridView cells = (GridView) photos.findViewById(R.id.photoGridView);
		// The provider's three pictures fill three cells.
		assertEquals(3, cells.getChildCount());
		cells.performItemClick(null, 0, 0);
		PhotoViewActivity photo = screens.open(PhotoViewActivity.class,
				shadowOf(photos).getNextStartedActivity());
		ImageView shown = (ImageView) ((ViewFlipper) photo.findViewById(R.id.viewFlipper)).getCurrentView();
		// The current view of the flipper holds the decoded picture, and its width is 16.
		assertEquals(16, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void thePlayerButtonWithNothingMarkedLeavesNoDialogAndAddsNothing() throws Exception {
		save(tracks("Night Tone"));
		Activity a = tab("artist");
		a.findViewById(R.id.switchPlayerButton).performClick();
		// The click shows a dialog that has closed again by the time the wait ends.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		// My Playlist still holds only the track saved before the click.
		assertEquals(Arrays.asList("Night Tone"), titles(saved()));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void myPlaylistKeepsTheDraggedOrderForRemoveAndPlay() throws Exception {
		save(tracks("Morning Tone", "Evening Tone", "Night Tone"));
		// The service loads the three saved tracks before the playlist screen opens.
		binder.reloadPlaylist();
		MusicPlayList p = screens.open(MusicPlayList.class, null);
		AdapterView<?> list = (AdapterView<?>) p.findViewById(R.id.player_playlist);
		assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone"), shown(list));

		// After this first press of Done, a tapped row is removed instead of played.
		p.findViewById(R.id.playlistDoneButton).performClick();
		// Moving row 0 to row 2 turns Morning, Evening, Night into Evening, Night, Morning.
		p.onDrop(0, 2);
		idle();
		// Recorded so the removal can be shown to add no service binding.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		// Tapping row 0 removes Evening Tone, which leaves Night, Morning in the list, the service
		// and the file.
		list.performItemClick(null, 0, 0);
		List<String> left = Arrays.asList("Night Tone", "Morning Tone");
		assertEquals(left, shown(list));
		waitFor(() -> titles(binder.getPlayerPlaylist()).equals(left) && titles(saved()).equals(left));
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		// The second press of Done makes a tap play again, and row 1 of the dragged order is
		// Morning Tone.
		p.findViewById(R.id.playlistDoneButton).performClick();
		list.performItemClick(null, 1, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());   // Preparing, while the service reloads
		waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
		assertEquals("Morning Tone", song(shadowOf(p).getNextStartedActivity()));
	}

	@Test
	public void servesAStoreFileByRangeAndRefusesAPathOutsideTheStore() throws Exception {
		// The cybergarage host interface is set before the server is built.
		HostInterface.setInterface(FinalStringEntity.UPNP_BIND);
		LocalMediaServer server = new LocalMediaServer(app);
		try {
			File song = new File("stubs/media/Music/Morning Tone.mp3").getAbsoluteFile();
			HttpURLConnection get = (HttpURLConnection) new URL(server.getRemoteUri("file://" + song)).openConnection();
			// An open-ended range from byte 6000.
			get.setRequestProperty("Range", "bytes=6000-");
			assertEquals(206, get.getResponseCode());
			// The file holds 6192 bytes, so the answer runs from 6000 to the last byte 6191, which
			// is 192 bytes.
			assertEquals("bytes 6000-6191/6192", get.getHeaderField("Content-Range"));
			byte[] tail = Arrays.copyOfRange(Files.readAllBytes(song.toPath()), 6000, 6192);
			try (InputStream in = get.getInputStream()) {
				assertArrayEquals(tail, in.readAllBytes());
			}
			// index.txt lies outside the Music store, and the server answers its URI with 400.
			File other = new File("stubs/media/index.txt").getAbsoluteFile();
			URL outside = new URL(server.getRemoteUri("file://" + other));
			assertEquals(400, ((HttpURLConnection) outside.openConnection()).getResponseCode());
		} finally {
			// Released in finally, so a failed assertion still stops the server.
			server.release();
		}
	}

	@Test
	public void aStoppedThumbnailExtractorEndsItsThread() throws Exception {
		SyncThumbnailExtractor extractor = new SyncThumbnailExtractor(app);
		extractor.handleMessage(android.os.Message.obtain(null, 1));   // the request for a pass starts the thread
		// The field is read only after the message has started the thread.
		Thread thread = extractor.mExtractorThread;
		extractor.stop();
		// Waits at most five seconds for the thread to end after stop.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	/** The activity of a TabMusicBrowseActivity tab, hosted the way the tab host starts it. */
	private Activity tab(String tag) throws Exception {
		TabMusicBrowseActivity host = screens.open(TabMusicBrowseActivity.class, null);
		TabHost tabs = (TabHost) host.findViewById(android.R.id.tabhost);
		// The tab's content intent is read through the shadows, and the activity is built from it
		// here.
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs)).getSpecByTag(tag);
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		// The class named by the intent's component must be an Activity subclass.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		org.robolectric.android.controller.ActivityController<? extends Activity> tab = Robolectric.buildActivity(cls, intent);
		// Gives the tab activity the tab host as its parent, as a hosted tab has.
		shadowOf(tab.get()).setParent(host);
		// Opened through screens, so teardown closes it too.
		return screens.open(tab);
	}

	/** Presses the player button and gives the intent that opens the player. */
	private static Intent play(Activity a) throws Exception {
		a.findViewById(R.id.switchPlayerButton).performClick();
		// Polls because the player may start only after the click's work completes.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// Takes the intent off the queue, so a later peek does not see it again.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The song that the player opened with this intent shows. */
	private String song(Intent player) {
		// Opened through screens, so it is closed at teardown.
		MusicPlayerActivity p = screens.open(MusicPlayerActivity.class, player);
		return ((TextView) p.findViewById(R.id.songName)).getText().toString();
	}

	private MediaQueue tracks(String... titles) {
		MediaObject all = new MediaObject();
		all.setId(LocalMediaServer.OBJECT_CONTAINER_AUDIO_MEDIA);
		// Every track in the audio container, read from a new LocalMediaServer.
		MediaQueue store = new LocalMediaServer(app).browse(all, false);
		MediaQueue chosen = new MediaQueue();
		// indexOf finds the first track with the title, so a duplicate title always yields the
		// same track.
		for (String title : titles)
			chosen.add(store.get(titles(store).indexOf(title)));
		return chosen;
	}

	private void save(MediaQueue list) throws Exception {
		// Overwrites the private ".didl" file that saved() reads back and that holds My Playlist.
		try (OutputStream out = app.openFileOutput(".didl", Context.MODE_PRIVATE)) {
			XmlPlaylist.write(list, out);
		}
	}

	private MediaQueue saved() throws Exception {
		try (InputStream in = app.openFileInput(".didl")) {
			return XmlPlaylist.read(in);
		}
	}

	private static List<String> shown(AdapterView<?> list) {
		MediaQueue rows = new MediaQueue();
		// The adapter's rows in display order.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((MediaObject) list.getAdapter().getItem(i));
		return titles(rows);
	}
}
