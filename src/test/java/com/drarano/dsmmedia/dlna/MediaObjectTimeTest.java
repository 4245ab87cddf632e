/*
 * Checks the conversion of playback position and duration between milliseconds and UPnP H:MM:SS
 * time, through MediaObject and UpnpUtil. Missing times and the text NOT_IMPLEMENTED must read as
 * 0 ms.
 */
package com.drarano.dsmmedia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaObjectTimeTest {

	@Test
	public void positionAndDurationGoToUpnpTimeAndBack() {
		MediaObject mo = new MediaObject();
		// 4015250 ms is 1 h 6 min 55.25 s, stored as "1:06:55". The quarter second is dropped, so
		// converting back gives 4015000.
		mo.setLastPlaybackPosition(4015250);
		assertEquals("1:06:55", mo.getLastPlaybackPosition());
		assertEquals(4015000, UpnpUtil.upnp2ms(mo.getLastPlaybackPosition()));

		// as LocalMediaServer stores a MediaStore duration, and the players read it back
		mo.setMetaData(MediaObject.DURATION, UpnpUtil.ms2upnp("215000"));
		// 215000 ms is 3 min 35 s; getDuration shows it without a zero hour.
		assertEquals("3:35", mo.getDuration());
		mo.setMetaData(MediaObject.DURATION, "0:03:35.500");
		// The ".500" fraction is dropped from the displayed duration but kept by upnp2ms: 215 s
		// plus 500 ms is 215500.
		assertEquals("3:35", mo.getDuration());
		assertEquals(215500, UpnpUtil.upnp2ms(mo.getMetaData(MediaObject.DURATION)));
	}

	@Test
	public void missingOrUnimplementedTimesGiveZero() {
		MediaObject mo = new MediaObject();
		assertEquals(0, UpnpUtil.upnp2ms(mo.getMetaData(MediaObject.DURATION)));

		// "NOT_IMPLEMENTED" is the UPnP AVTransport value for an unsupported time, and it reads as
		// 0.
		mo.setLastPlaybackPosition("NOT_IMPLEMENTED");
		assertEquals(0, UpnpUtil.upnp2ms(mo.getLastPlaybackPosition()));
		mo.removeLastPlaybackPosition();
		assertFalse(mo.hasLastPlaybackPosition());
	}
}
