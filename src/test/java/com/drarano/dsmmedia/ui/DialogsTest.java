/*
 * Checks the shared ProgressingDialog and MessageDialog. Calls come from a separate thread that is
 * joined at once. The main looper is then idled so that work posted to it runs, and the dialogs
 * still showing are counted. After each test, dialogs are closed before the screens that own them.
 */
package com.drarano.dsmmedia.ui;

import static com.drarano.dsmmedia.ui.DlnaScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.drarano.dsmmedia.TestSupport;
import com.drarano.dsmmedia.TestSupport.Screens;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The progress and message dialogs that the screens share. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * The screens opened by the tests, all closed after each test.
	 */
	private final Screens screens = new Screens();

	@After
	public void closeScreens() throws Exception {
		// Closes the dialogs before closing the screens that own them.
		TestSupport.closeDialogs();
		screens.closeAll();
	}

	/** Shown and dismissed from a worker thread, as the screens' play and browse threads do. */
	@Test
	public void aProgressDialogShowsOnceAndADismissBeforeItIsUpCallsItOff() throws Exception {
		// show and dismiss run before the main looper runs, so no dialog may appear at all.
		ProgressingDialog progress = new ProgressingDialog(screens.open(Activity.class, null));
		onAnotherThread(() -> {
			progress.show("", "Loading");
			progress.dismiss();
		});
		idle();
		assertEquals(0, showing().size());

		// Two shows in a row must give a single dialog with the second message.
		onAnotherThread(() -> {
			progress.show("", "Loading");
			progress.show("", "Preparing");
		});
		idle();
		assertEquals(1, showing().size());
		assertEquals("Preparing", shadowOf((ProgressDialog) showing().get(0)).getMessage().toString());
		// A dismiss after the dialog is up must close it.
		onAnotherThread(progress::dismiss);
		idle();
		assertEquals(0, showing().size());
	}

	@Test
	public void theMessageDialogShowsTheCallersTitleAndMessage() {
		// The dialog is built on a screen opened from a null intent.
		new MessageDialog(screens.open(Activity.class, null)).show("Server lost", "The server stopped answering.");
		idle();
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Server lost", shadowOf(shown).getTitle().toString());
		assertEquals("The server stopped answering.", shadowOf(shown).getMessage().toString());
	}

	/**
	 * Joins the thread, so everything it posted is queued before the caller idles the looper.
	 */
	private static void onAnotherThread(Runnable steps) throws InterruptedException {
		Thread thread = new Thread(steps);
		thread.start();
		thread.join();
	}

	/**
	 * Of all dialogs Robolectric saw shown, keeps those still showing.
	 */
	private static List<Dialog> showing() {
		List<Dialog> showing = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				showing.add(dialog);
		return showing;
	}
}
