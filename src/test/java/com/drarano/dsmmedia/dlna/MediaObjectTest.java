/*
 * Checks how MediaObject parses DIDL-Lite. Parsing must keep the prefixed dc: and upnp: names and
 * the XML escaping in the raw metadata. A copy made with the copy constructor must change without
 * touching the original. simplify must keep only a reduced set of tags and attributes.
 */
package com.drarano.dsmmedia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaObjectTest {

	/**
	 * One item: id 7, parent 3, restricted 1, an escaped title, a creator, a class, and a res with
	 * protocolInfo and size.
	 */
	private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
			+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
			+ "<item id=\"7\" parentID=\"3\" restricted=\"1\"><dc:title>Rock &amp; Roll</dc:title><dc:creator>Band</dc:creator>"
			+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
			+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\" size=\"1234\">http://127.0.0.1:1/a.mp3</res></item></DIDL-Lite>";

	@Test
	public void keepsQualifiedDidlNamesAndSimplifiesToTheListedTags() {
		MediaObject item = new MediaObject(DIDL);

		assertEquals("Rock & Roll", item.getTitle());
		assertEquals("object.item.audioItem.musicTrack", item.getUpnpClass());
		assertEquals("7", item.getId());
		// The raw metadata keeps the prefixes and "&amp;" as they were parsed.
		assertTrue(item.getMetaDataString().contains("<dc:title>Rock &amp; Roll</dc:title><dc:creator>Band</dc:creator>"));

		// Setting the copy's title must leave the original's title unchanged.
		MediaObject copy = new MediaObject(item);
		copy.setTitle("Other");
		assertEquals("Rock & Roll", item.getTitle());

		// The simplified form drops restricted, dc:creator and the res size, and keeps id,
		// parentID, title, class and protocolInfo.
		String simple = item.simplify(item).toString();
		assertEquals("<item id=\"7\" parentID=\"3\"><dc:title>Rock &amp; Roll</dc:title>"
				+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1:1/a.mp3</res></item>", simple);
		assertFalse(item.toString().equals(simple));
	}
}
