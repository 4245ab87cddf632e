package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarano.dsmmedia.stubs.RendererStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Finding servers and renderers, and browsing a server's folders, from the screens. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerBrowserActivityTest extends DlnaScreenTest {

	@Test
	public void listsFoundServersAndRenderersAndDropsOneThatLeaves() throws Exception {
		MediaServerBrowserActivity browser = Robolectric.buildActivity(MediaServerBrowserActivity.class).setup().get();
		waitFor(() -> rows(browser).equals(Arrays.asList(SERVER)));
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		waitFor(() -> spinner(player).containsAll(Arrays.asList(RENDERER, "My Device")));

		renderer.stop();
		waitFor(() -> !titles(binder.getRedndererList()).contains(RENDERER));
		MusicPlayerActivity again = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		waitFor(() -> spinner(again).contains("My Device") && !spinner(again).contains(RENDERER));
	}

	@Test
	public void browsesFoldersAndGoesBack() throws Exception {
		MediaServerBrowserActivity a = browse();
		waitFor(() -> rows(a).equals(Arrays.asList("Music", "Video", "Pictures")));
		tap(a, "Music");
		waitFor(() -> rows(a).equals(Arrays.asList("Morning Tone", "Evening Tone")));
		a.onBackPressed();
		waitFor(() -> rows(a).equals(Arrays.asList("Music", "Video", "Pictures")));
		a.onBackPressed();
		waitFor(() -> rows(a).equals(Arrays.asList(SERVER)));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
