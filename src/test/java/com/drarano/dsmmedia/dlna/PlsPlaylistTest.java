/*
 * Checks how PlsPlaylist.readStation turns a PLS playlist into res entries of a station item.
 * Every FileN and RefN line must become a resource, in order. Each resource takes its protocolInfo
 * from the station's MIME type and a bitrate derived from the station's bitrate.
 */
package com.drarano.dsmmedia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarano.dsmmedia.cybergarage.xml.NodeList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class PlsPlaylistTest {

	@Test
	public void everyFileAndRefLineBecomesAResourceOfTheStation() {
		MediaObject station = new MediaObject();
		station.setMetaData(MediaObject.SIL_MIME_TYPE, "audio/mpeg");
		station.setMetaData(MediaObject.SIL_BITRATE, "128");
		// File1, File2 and Ref3 are entries. The Title, Length, NumberOfEntries and Version lines
		// add no resource.
		String pls = "[playlist]\r\nNumberOfEntries=3\r\nFile1=http://127.0.0.1:1/a\r\nTitle1=A\r\n"
				+ "Length1=-1\r\nFile2=http://127.0.0.1:1/b\r\nRef3=http://127.0.0.1:1/c\r\nVersion=2\r\n";

		assertTrue(PlsPlaylist.readStation(station, new ByteArrayInputStream(pls.getBytes())));

		NodeList res = UpnpUtil.getNodesByTagName(station.getMetaData(), "res");
		assertEquals(3, res.size());
		// getRes returns the first res in the list.
		assertEquals("http://127.0.0.1:1/a", station.getRes());
		assertEquals("http://127.0.0.1:1/b", res.getNode(1).getValue());
		assertEquals("http://127.0.0.1:1/c", res.getNode(2).getValue());
		// protocolInfo is built from the station's MIME type.
		assertEquals("http-get:*:audio/mpeg:*", res.getNode(2).getAttributeValue("protocolInfo"));
		// 128 kbit/s becomes 16000 bytes per second: 128 × 1000 / 8.
		assertEquals("16000", res.getNode(2).getAttributeValue("bitrate"));
	}
}
