/*
 * Drives VideoPlayer through the screen helpers it inherits. The first test opens "Test Card" from
 * the media server's "Video" folder, picks the renderer and presses play. It then checks that the
 * renderer was told the item's URI and to play, that the renderer fetched the whole file, and that
 * pause became clickable while play did not. The second test opens the player on an item outside
 * the folder, checks that nothing is played, and checks that closing the screen leaves no bindings
 * and no DisplayUpdater thread.
 */
package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Playing a media server's video on a renderer from VideoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends DlnaScreenTest {
	/**
	 * The space in the title is percent-encoded here, so matches against what the renderer was
	 * told or fetched use the encoded form.
	 */
	static final String CARD = "http://127.0.0.1:18083/media/Video/Test%20Card.mp4";

	@Test
	public void playsTheOpenedVideoOnTheChosenRenderer() throws Exception {
		VideoPlayer p = open(browse("Video"), "Test Card", VideoPlayer.class);
		assertEquals("Test Card", ((TextView) p.findViewById(R.id.songName)).getText().toString());
		choose(p, RENDERER);
		p.findViewById(R.id.play_btn).performClick();

		// Only that both commands arrived is checked, not their order.
		waitFor(() -> renderer.told.contains("SetAVTransportURI " + CARD) && renderer.told.contains("Play"));
		waitFor(() -> renderer.fetched.contains(CARD + " 2099 bytes"));
		// The buttons swap clickability only after playback starts, so this is polled rather than
		// asserted at once.
		waitFor(() -> p.findViewById(R.id.pause_btn).isClickable() && !p.findViewById(R.id.play_btn).isClickable());
	}

	@Test
	public void playWithTheVideoMissingFromTheFolderEndsPreparingAndAClosedPlayerLetsGoOfItsBindingsAndClock() throws Exception {
		screens.close(browse("Video"));   // leaves the folder's temporary playlist
		VideoPlayer p = screens.open(VideoPlayer.class, new Intent()
				.putExtra(MediaServerBrowserActivity.TAG, true).putExtra("BrowserItemRes", "http://127.0.0.1:18083/gone.mp4"));
		choose(p, RENDERER);
		p.findViewById(R.id.play_btn).performClick();
		// Preparing ends when its dialog is no longer showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(renderer.told.contains("Play"));

		screens.close(p);
		assertTrue(TestSupport.boundNone(VideoPlayer.class));
		// The updater thread may still be finishing after close, so this is polled rather than
		// asserted once.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof VideoPlayer.DisplayUpdater));
	}
}
