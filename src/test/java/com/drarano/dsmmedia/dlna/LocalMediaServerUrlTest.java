/*
 * Checks that LocalMediaServer serves a phone file over HTTP. The file's name is hard to escape. A
 * minimal content provider registered under the "media" authority finds only that file. The URL
 * from getRemoteUri is fetched, and its body must equal the file. A MediaObject whose device is
 * this server must then resolve its res to the same URL. The server is released in a finally
 * block.
 */
package com.drarano.dsmmedia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.drarano.dsmmedia.entity.FinalStringEntity;

import org.cybergarage.net.HostInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaServerUrlTest {

	/** The phone's media store, knowing one file. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * The one path the provider knows, set by the test before the provider is registered; it
		 * is static because Robolectric creates the provider instance itself.
		 */
		static String sPath;

		public boolean onCreate() { return true; }
		/**
		 * Returns a single row holding sPath only when the first selection argument equals it;
		 * otherwise it returns an empty cursor with the requested columns.
		 */
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(proj);
			if (args != null && args[0].equals(sPath))
				c.addRow(new Object[] { sPath });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void servedUrlOfAFileDecodesBackToItsPath() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The name mixes '&', '+', a space and a literal "%20", so the URL must escape each of
		// them and decode back to this exact path.
		File song = new File(ctx.getFilesDir(), "Rock & Roll +1 %20.mp3");
		FileOutputStream out = new FileOutputStream(song);
		out.write("ID3 tiny song".getBytes("UTF-8"));
		out.close();
		MediaStoreStandIn.sPath = song.getPath();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// the address the UPnP library is bound to once the service runs
		HostInterface.setInterface(FinalStringEntity.UPNP_BIND);

		LocalMediaServer server = new LocalMediaServer(ctx);
		try {
			String url = server.getRemoteUri("file://" + song.getPath());
			assertTrue(url, url.startsWith("http://127.0.0.1:8080/"));

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads the body one byte at a time until end of stream.
			for (int b; (b = in.read()) >= 0;)
				body.write(b);
			in.close();
			assertEquals("ID3 tiny song", body.toString("UTF-8"));

			// the phone's item, matched for a renderer elsewhere, takes the same served URL
			MediaObject item = new MediaObject();
			item.setDevice(server);
			item.setUpnpClass("object.item.audioItem.musicTrack");
			item.setRes("file://" + song.getPath());
			// matchRes with the http-get pattern returns the served URL, and it also stores that
			// URL as the item's res, which the next line checks.
			assertEquals(url, item.matchRes(new String[] { "http-get:.*" }, true));
			assertEquals(url, item.getRes());
		} finally {
			// Releases the server even when an assertion fails.
			server.release();
		}
	}
}
