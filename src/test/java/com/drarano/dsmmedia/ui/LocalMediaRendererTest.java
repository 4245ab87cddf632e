package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.dlna.LocalMediaServer;
import com.drarano.dsmmedia.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;

/** Photos and videos of the phone's media store (stubs/MediaStoreProvider) pushed to the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaRendererTest extends DlnaScreenTest {
	// registered before the service starts: it reads the store's photos once, at its start
	private final MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

	@Test
	public void photoGridOpensAPhotoAndEachSwipePushesTheShownPhotoToTheRenderer() throws Exception {
		PhotoGridView grid = screens.open(PhotoGridView.class, null);
		AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.photoGridView);
		assertEquals(3, cells.getAdapter().getCount());
		// Taps the third cell, index 2, which the later swipes show is the last photo.
		cells.performItemClick(null, 2, 2);
		PhotoViewActivity photo = screens.open(PhotoViewActivity.class, shadowOf(grid).getNextStartedActivity());
		ViewFlipper shown = (ViewFlipper) photo.findViewById(R.id.viewFlipper);
		assertEquals(1, shown.getDisplayedChild());

		Spinner renderers = (Spinner) photo.findViewById(R.id.spinnner);
		waitFor(() -> renderers.getCount() > 1);
		for (int i = 1; i < renderers.getCount(); i++)
			if (RENDERER.equals(renderers.getItemAtPosition(i)))
				renderers.setSelection(i);
		// The shown photo is pushed as soon as a renderer is chosen.
		waitFor(() -> fetched("Pictures/Red Square.png"));
		// A leftward swipe asks for the next photo, and the last one has none.
		swipe(photo, -300);
		assertEquals("No next.", ShadowToast.getTextOfLatestToast());
		// Each rightward swipe goes back by one and pushes that photo, ending at the first.
		swipe(photo, 300);
		waitFor(() -> fetched("Pictures/Green Square.png"));
		swipe(photo, 300);
		waitFor(() -> fetched("Pictures/Blue Square.jpg"));
		assertEquals(0, shown.getDisplayedChild());
		swipe(photo, 300);
		assertEquals("No previous.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoModeListsThePhonesVideosAndPlaysOneOnTheRenderer() throws Exception {
		// The media type extra puts the browser into video mode.
		Intent videos = new Intent().putExtra(LocalMediaServer.BUNDLE_MEDIA_TYPE, LocalMediaServer.OBJECT_CONTAINER_VIDEO);
		MusicBrowserActivity browser = screens.open(MusicBrowserActivity.class, videos);
		assertEquals(java.util.Arrays.asList("Test Card"), rows(browser));
		tap(browser, "Test Card");
		waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		VideoPlayer player = screens.open(VideoPlayer.class, shadowOf(browser).getNextStartedActivity());
		choose(player, RENDERER);
		// Pressing play after a renderer is chosen must make the renderer fetch the video.
		player.findViewById(R.id.play_btn).performClick();
		waitFor(() -> fetched("Video/Test Card.mp4"));
	}

	/** Whether the renderer was told to play the phone's file and fetched all of it from port 8080. */
	private boolean fetched(String file) throws Exception {
		// Resolved against the working directory, as the phone's server reports the file.
		File f = new File("stubs/media", file).getAbsoluteFile();
		for (String got : renderer.fetched.toArray(new String[0])) {
			// Each entry is the URL, a space, and the byte count followed by " bytes". A match
			// needs the whole file's length, the phone server's address, and a decoded path ending
			// in the file's absolute path.
			String url = got.split(" ")[0];
			if (got.equals(url + " " + f.length() + " bytes") && url.startsWith("http://127.0.0.1:8080/")
					&& URLDecoder.decode(url.substring(21), "UTF-8").endsWith(f.getPath()))
				return true;
		}
		return false;
	}

	/** A horizontal fling across the photo, dx pixels (positive: to the right, the previous photo). */
	private static void swipe(Activity a, int dx) {
		// Down at x = 160 - dx/2, move to 160, and up at 160 + dx/2 within 40 ms, at y = 200. For
		// dx = -300 the swipe runs from 310 to 10, leftward.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160 - dx / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160 + dx / 2, 200, 0));
		// Runs the main looper so the flip and any toast take effect.
		idle();
	}
}
