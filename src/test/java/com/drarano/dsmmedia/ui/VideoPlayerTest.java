package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.drarano.dsmmedia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing a media server's video on a renderer from VideoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends DlnaScreenTest {
	static final String CARD = "http://127.0.0.1:18083/media/Video/Test%20Card.mp4";

	@Test
	public void playsTheOpenedVideoOnTheChosenRenderer() throws Exception {
		VideoPlayer p = open(browse("Video"), "Test Card", VideoPlayer.class);
		assertEquals("Test Card", ((TextView) p.findViewById(R.id.songName)).getText().toString());
		choose(p, RENDERER);
		p.findViewById(R.id.play_btn).performClick();

		waitFor(() -> renderer.told.contains("SetAVTransportURI " + CARD) && renderer.told.contains("Play"));
		waitFor(() -> renderer.fetched.contains(CARD + " 2099 bytes"));
		waitFor(() -> p.findViewById(R.id.pause_btn).isClickable() && !p.findViewById(R.id.play_btn).isClickable());
	}
}
