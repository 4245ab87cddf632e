/*
 * Checks the service's Player on a service that is built but never created. The tests cover the
 * current index when earlier items are removed, a playlist row's title view, and text-to-speech of
 * the current track. playerOf fills a fresh Player with music-track items that have only titles.
 */
package com.drarano.dsmmedia.dlna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.service.CyberService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The service's player and its playlist (the saved ".didl"), on a service that is not started. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Built but not created; each test's Player uses it as its context.
	 */
	private final CyberService app = Robolectric.buildService(CyberService.class).get();

	private Player playerOf(String... titles) {
		Player player = new Player(app);
		for (String title : titles) {
			MediaObject mo = new MediaObject();
			mo.setTitle(title);
			mo.setUpnpClass("object.item.audioItem.musicTrack");
			player.addItem(mo);
		}
		return player;
	}

	@Test
	public void theCurrentTrackStaysCurrentWhenAnEarlierOneIsRemoved() {
		Player player = playerOf("A", "B", "C", "D");
		// With D current at index 3, removing index 0 moves D to index 2, and the current index
		// must follow it.
		player.setCurrent(3);
		player.removeItem(0);
		assertEquals("D", player.getPlaylistItem(player.getCurrent()).getTitle());
		// Removal by object must keep the current index right in the same way.
		player.removeItem(player.getPlaylistItem(0));
		assertEquals("D", player.getPlaylistItem(player.getCurrent()).getTitle());
	}

	@Test
	public void aPlaylistRowShowsItsTitle() {
		Player player = playerOf("A");
		// NewPlaylistAdapter is an inner class, so it is created through the player instance.
		Player.NewPlaylistAdapter rows = player.new NewPlaylistAdapter(app, R.id.pl_title);
		rows.add(player.getPlaylistItem(0));
		// No view is recycled, and a FrameLayout serves as the parent for inflation.
		View row = rows.getView(0, null, new FrameLayout(app));
		assertEquals("A", ((TextView) row.findViewById(R.id.pl_title)).getText().toString());
	}

	@Test
	public void speakingATrackQueuesItsTitleAfterItsArtist() {
		Player player = playerOf("A");
		player.setCurrent(0);
		player.speak();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Robolectric's engine reports readiness only when the test calls onInit.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine is ready
		// No artist is set, so the last text spoken is the title.
		assertEquals("A", tts.getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
		// Releases the player, including its speech engine.
		player.release();
	}
}
