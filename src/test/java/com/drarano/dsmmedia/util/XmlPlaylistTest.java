/*
 * Tests XmlPlaylist's writing and reading of a MediaQueue. A write that fails partway must pass
 * its IOException on and still close the stream. A queue written to bytes and read back keeps its
 * titles, resources, durations and the flag values asserted here.
 */
package com.drarano.dsmmedia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class XmlPlaylistTest {

	/**
	 * Every track gets the same duration, so the round trip can check that metadata comes back.
	 */
	private static MediaObject track(String title, String res, int flags) {
		MediaObject mo = new MediaObject();
		mo.setTitle(title);
		mo.setUpnpClass("object.item.audioItem.musicTrack");
		mo.setRes(res);
		mo.setMetaData(MediaObject.DURATION, "0:03:35");
		mo.setFlags(flags);
		return mo;
	}

	@Test
	public void aWriteThatFailsPartwayIsPassedOnAndClosesTheStream() {
		MediaQueue queue = new MediaQueue();
		queue.add(track("First", "http://127.0.0.1:18083/1.mp3", 0));
		final boolean[] closed = {false};
		OutputStream full = new OutputStream() {	// a disk that fills after 100 bytes
			int left = 100;
			@Override public void write(int b) throws IOException {
				// The first 100 writes pass while left counts down to 0. The 101st sees 0 and
				// throws, so the write fails partway through.
				if (left-- == 0)
					throw new IOException("No space left on device");
			}
			@Override public void close() {
				closed[0] = true;
			}
		};
		try {
			XmlPlaylist.write(queue, full);
			fail("the failed write was reported as saved");
		} catch (IOException expected) {
		}
		assertTrue(closed[0]);
	}

	@Test
	public void writtenQueueReadsBackWithItsSavedFlags() throws Exception {
		MediaQueue queue = new MediaQueue();
		// The title's '&' and the resource's space must come back unchanged through the XML.
		queue.add(track("Rock & Roll", "file:///sdcard/Music/a b.mp3", 0xFF));
		queue.add(track("Second", "http://127.0.0.1:18083/2.mp3", 0x10));
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		XmlPlaylist.write(queue, out);
		MediaQueue back = XmlPlaylist.read(new ByteArrayInputStream(out.toByteArray()));

		assertEquals(2, back.size());
		assertEquals("Rock & Roll", back.get(0).getTitle());
		assertEquals("file:///sdcard/Music/a b.mp3", back.get(0).getRes());
		assertEquals("0:03:35", back.get(0).getMetaData(MediaObject.DURATION));
		// Only part of the flags comes back: 0xFF written reads as 0x74, while 0x10 reads as 0x10.
		assertEquals(0x74, back.get(0).getFlags());
		assertEquals("http://127.0.0.1:18083/2.mp3", back.get(1).getRes());
		assertEquals(0x10, back.get(1).getFlags());
	}
}
