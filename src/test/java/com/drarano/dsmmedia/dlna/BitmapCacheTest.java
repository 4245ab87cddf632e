package com.drarano.dsmmedia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.TestSupport.Screens;
import com.drarano.dsmmedia.ui.MusicPlayList;
import com.drarano.dsmmedia.util.XmlPlaylist;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

	private final Screens screens = new Screens();

	@After
	public void closeScreens() {
		screens.closeAll();
	}

	@Test
	public void playlistRowShowsAlbumArtFromAFile() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File art = new File(ctx.getFilesDir(), "cover.png");
		// The odd 7x5 size tells the loaded art apart from any placeholder icon the row starts
		// with.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", art);
		MediaObject song = new MediaObject();
		song.setTitle("Song");
		song.setUpnpClass("object.item.audioItem.musicTrack");
		song.setAlbumArt("file://" + art.getPath());
		MediaQueue saved = new MediaQueue();
		saved.add(song);
		// The playlist is saved under MusicPlayList.EXT, where the screen reads its saved queue
		// when it opens.
		XmlPlaylist.write(saved, ctx.openFileOutput(MusicPlayList.EXT, Context.MODE_PRIVATE));

		MusicPlayList screen = screens.open(MusicPlayList.class, null);
		ListView list = (ListView) screen.findViewById(R.id.player_playlist);
		// A ListView creates its row views only when laid out, so without this getChildAt(0) would
		// be null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.pl_icon);

		Bitmap shown = null;
		// Up to 500 rounds of looper idling plus a 10 ms sleep, about 5 s, for the load to finish
		// and post the bitmap.
		for (int i = 0; i < 500 && shown == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Drawable d = icon.getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 7)
				shown = ((BitmapDrawable) d).getBitmap();
			else
				Thread.sleep(10);
		}
		assertNotNull("album art never shown", shown);
		assertEquals(5, shown.getHeight());
	}
}
