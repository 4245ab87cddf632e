package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ViewFlipper;

import com.drarano.dsmmedia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Showing a media server's photo on a renderer from PhotoViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest extends DlnaScreenTest {
	static final String GREEN = "http://127.0.0.1:18083/media/Pictures/Green%20Square.png";

	@Test
	public void pushesAPhotoOpenedNearTheEndOfAFolderToTheChosenRenderer() throws Exception {
		PhotoViewActivity p = open(browse("Pictures"), "Green Square", PhotoViewActivity.class);
		assertEquals(2, ((ViewFlipper) p.findViewById(R.id.viewFlipper)).getChildCount());
		choose(p, RENDERER);

		waitFor(() -> renderer.told.contains("SetAVTransportURI " + GREEN) && renderer.told.contains("Play"));
		waitFor(() -> renderer.fetched.contains(GREEN + " 100 bytes"));
		waitFor(() -> renderer.getTransportState().equals("PLAYING"));
	}
}
