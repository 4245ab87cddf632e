/*
 * Checks DnDListView's drag and slide gestures on the "My Playlist" screen. A three-item playlist
 * (A, B, C) is first written to the app's private file named by MusicPlayList.EXT. MusicPlayList
 * is then opened with binding to CyberService refused, and its done button is clicked before any
 * touch. Synthetic touch events then drag the first row by its handle onto the third row, then
 * slide the new first row off to the right. After each gesture the adapter's titles are read.
 */
package com.drarano.dsmmedia.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.ui.MusicPlayList;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dragging and sliding rows of "My Playlist" in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class DnDListViewTest {

    /**
     * Tracks opened screens so that closeScreens can close all of them after each test.
     */
    private final Screens screens = new Screens();

    @After
    public void closeScreens() {
        screens.closeAll();
    }

    @Test
    public void aDragByTheHandleMovesARowAndASlideRemovesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One item element per title, with the same title used for both the id and dc:title.
        StringBuilder didl = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist version=\"1\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><trackList>\n");
        for (String title : new String[] {"A", "B", "C"}) {
            didl.append("<item id=\"").append(title).append("\" parentID=\"0\"><dc:title>").append(title)
                    .append("</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class></item>\n");
        }
        didl.append("</trackList></playlist>\n");
        // Mode 0 is private and replaces any playlist left from before.
        try (FileOutputStream out = app.openFileOutput(MusicPlayList.EXT, 0)) {
            out.write(didl.toString().getBytes("UTF-8"));
        }
        // the player service is not running here: the screen's binds to it are refused
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CyberService.class));
        MusicPlayList screen = screens.open(MusicPlayList.class, null);
        DnDListView list = screen.findViewById(R.id.player_playlist);
        // Clicked before any touch, since the gestures are tested in edit mode.
        screen.findViewById(R.id.playlistDoneButton).performClick();
        // Idles so that the rows, with their drag handles, are laid out before positions are read.
        shadowOf(getMainLooper()).idle();

        // Touch coordinates are relative to the list, so the window positions of the handle and
        // the list are subtracted. For example, a handle at window x 400, a list at x 0 and a
        // handle width of 48 give x = 400 − 0 + 24 = 424.
        View handle = list.getChildAt(0).findViewById(R.id.dragger);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        View last = list.getChildAt(2);
        // The vertical midpoint of the third row, where the dragged row is dropped.
        float lastY = (last.getTop() + last.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, lastY);
        touch(list, MotionEvent.ACTION_UP, x, lastY);
        // A is lifted from index 0 and dropped at index 2, which gives B, C, A.
        assertEquals(Arrays.asList("B", "C", "A"), titles(list.getAdapter()));

        shadowOf(getMainLooper()).idle();
        // The slide starts at y on the first row, which now holds B, and near the left edge at x
        // 10.
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        touch(list, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y);
        // Ends 100 px past the list's right edge, so the row is slid fully off. Removing B leaves
        // C, A.
        touch(list, MotionEvent.ACTION_MOVE, list.getWidth() + 100, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() + 100, y);
        assertEquals(Arrays.asList("C", "A"), titles(list.getAdapter()));
    }

    /**
     * Reads every adapter item in order as a MediaObject and collects its title.
     */
    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MediaObject) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant, with meta state 0. The same call
        // builds each step of a gesture.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool after dispatch.
        event.recycle();
    }
}
