/*
 * Drives PhotoViewActivity from the media server browser through the helpers of DlnaScreenTest and
 * checks what reaches the renderer: the SetAVTransportURI and Play commands, the photo's download
 * and the PLAYING state. The other cases check that a viewer brought back after stopping still
 * shows unrecycled bitmaps, that closing it unbinds it and ends its DisplayUpdater thread, and
 * that a URL the folder does not list is not played while a lost Wi-Fi connection raises the
 * notice dialog.
 */
package com.drarano.dsmmedia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Showing a media server's photo on a renderer from PhotoViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest extends DlnaScreenTest {
	/**
	 * The URL the renderer must be told and must fetch; the space in the file name appears encoded
	 * as %20.
	 */
	static final String GREEN = "http://127.0.0.1:18083/media/Pictures/Green%20Square.png";

	@Test
	public void pushesAPhotoOpenedNearTheEndOfAFolderToTheChosenRenderer() throws Exception {
		PhotoViewActivity p = open(browse("Pictures"), "Green Square", PhotoViewActivity.class);
		assertEquals(2, ((ViewFlipper) p.findViewById(R.id.viewFlipper)).getChildCount());
		choose(p, RENDERER);

		// Both commands are awaited together because they arrive on other threads; the order
		// between them is not checked.
		waitFor(() -> renderer.told.contains("SetAVTransportURI " + GREEN) && renderer.told.contains("Play"));
		waitFor(() -> renderer.fetched.contains(GREEN + " 100 bytes"));
		waitFor(() -> renderer.getTransportState().equals("PLAYING"));
	}

	@Test
	public void aViewerLeftAndReturnedToShowsLiveBitmapsAndOnceClosedLetsGoOfItsBindingsAndClock() throws Exception {
		MediaServerBrowserActivity b = browse("Pictures");
		waitFor(() -> rows(b).contains("Green Square"));
		tap(b, "Green Square");
		waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
		ActivityController<PhotoViewActivity> c = Robolectric.buildActivity(PhotoViewActivity.class,
				shadowOf(b).getNextStartedActivity());
		PhotoViewActivity p = screens.open(c);
		choose(p, RENDERER);
		waitFor(() -> renderer.getTransportState().equals("PLAYING"));

		// One pass through pause, stop, restart, start and resume, as when the user leaves for the
		// home screen and comes back; the loop below fails if any child's bitmap was recycled on
		// the way.
		c.pause().stop().restart().start().resume();   // home, then back to the viewer
		ViewFlipper flipper = (ViewFlipper) p.findViewById(R.id.viewFlipper);
		for (int i = 0; i < flipper.getChildCount(); i++)
			assertFalse(((BitmapDrawable) ((ImageView) flipper.getChildAt(i)).getDrawable()).getBitmap().isRecycled());

		screens.close(p);
		assertTrue(TestSupport.boundNone(PhotoViewActivity.class));
		// The updater thread may briefly outlive close, so the test waits until no live thread is
		// a DisplayUpdater.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PhotoViewActivity.DisplayUpdater));
	}

	@Test
	public void aPhotoMissingFromTheFolderIsNotStreamedAndAWifiOnlyPhoneThatLostWifiSaysSo() throws Exception {
		tapAndClose("Pictures", "Green Square");
		// The viewer is opened by hand with an item URL that the browsed folder does not list.
		PhotoViewActivity p = screens.open(PhotoViewActivity.class, new Intent()
				.putExtra(MediaServerBrowserActivity.TAG, true).putExtra("BrowserItemRes", "http://127.0.0.1:18083/gone.png"));
		choose(p, RENDERER);
		idle();
		assertFalse(renderer.told.contains("Play"));

		ConnectivityManager cm = (ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is removed and Wi-Fi is marked disconnected, so the broadcast leaves the phone
		// with no connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		p.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(p.getString(R.string.wifi_lost_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TestSupport.closeDialogs();
	}
}
