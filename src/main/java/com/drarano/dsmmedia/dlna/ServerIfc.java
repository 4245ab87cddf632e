/*
 * Declares what a media server device offers on top of DeviceIfc: browsing a parent into a
 * MediaQueue, playlist requests, ratings, refresh and browser state. The int constants name rating
 * and search kinds.
 */
package com.drarano.dsmmedia.dlna;

/**
 * Server profile interface
 */
public interface ServerIfc extends DeviceIfc {
	public boolean getCapability(int capability);
	public MediaQueue browse (MediaObject parent, boolean depth);
	public MediaQueue requestPlaylist();
	public boolean setRating(MediaObject item, String rated);
	public boolean refresh(MediaObject context);
	public MediaObject getBrowserObj();
	public MediaQueue getBrowserQueue();
	public boolean getBrowserLevel();

	static final int PASSIVE_RATING = 0;
	static final int ACTIVE_RATING = 1;
	static final int ALBUM_SEARCH = 2;
	static final int ARTIST_SEARCH = 3;
	static final int TITLE_SEARCH = 4;
}
