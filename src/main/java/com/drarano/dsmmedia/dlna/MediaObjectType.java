/*
 * Maps media objects to local resources. The protocols list pairs DLNA protocolInfo regular
 * expressions with a file extension and a directory group for each MIME type. getDefaultIcon picks
 * a drawable for an object's UPnP class: it tries an exact match in mIconsEq first, then the
 * mIconsPat expressions in array order, and falls back to the folder drawable.
 */
package com.drarano.dsmmedia.dlna;

import com.drarano.dsmmedia.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * Extraction of resource extensions and default icons from media objects
 */
public class MediaObjectType {

	@SuppressWarnings("unused")
	private static final String TAG = "MediaObjectType";

	protected static final String AUDIO = "music";
	protected static final String VIDEO = "movies";
	protected static final String IMAGE = "pictures";

	/**
	 * One protocols entry. pattern is a regular expression over an http-get:*:mime:* protocolInfo
	 * string, extension is the local file suffix, and directory is one of the group names above;
	 * several MIME types can share an extension, as the three ogg entries do.
	 */
	public static class Protocol {
		String pattern;
		String extension;
		String directory;

		Protocol(String pattern, String extension, String directory) {
			this.pattern = pattern;
			this.extension = extension;
			this.directory = directory;
		}
	}
/**
 * List of supported MIME types mapped to local file extensions, groups them into directories
 */
	public static Protocol[] protocols = {
			new Protocol("http-get:.*:audio/amr:.*", "amr", AUDIO),
			new Protocol("http-get:.*:audio/midi:.*", "mid", AUDIO),
			new Protocol("http-get:.*:audio/mpeg:.*", "mp3", AUDIO),
			new Protocol("http-get:.*:audio/ogg:.*", "ogg", AUDIO),
			new Protocol("http-get:.*:audio/x-ogg:.*", "ogg", AUDIO),
			new Protocol("http-get:.*:application/ogg:.*", "ogg", AUDIO),
			new Protocol("http-get:.*:audio/x-aac:.*", "m4a", AUDIO),
			new Protocol("http-get:.*:audio/mp4:.*", "m4a", AUDIO),
			new Protocol("http-get:.*:audio/x-ms-wma:.*", "wma", AUDIO),
			new Protocol("http-get:.*:audio/x-wav:.*", "wav", AUDIO),
			new Protocol("http-get:.*:audio/wav:.*", "wav", AUDIO),

			new Protocol("http-get:.*:image/jpeg:.*", "jpg", IMAGE),
			new Protocol("http-get:.*:image/gif:.*", "gif", IMAGE),
			new Protocol("http-get:.*:image/png:.*", "png", IMAGE),

			new Protocol("http-get:.*:video/3gpp:.*", "3gp", VIDEO),
			new Protocol("http-get:.*:video/mp4:.*", "mp4", VIDEO),
			new Protocol("http-get:.*:video/x-ms-wmv:.*", "wmv", VIDEO),
			new Protocol("http-get:.*:video/x-msvideo:.*", "avi", VIDEO),
			new Protocol("http-get:.*:video/ogg:.*", "ogv", VIDEO),
			new Protocol("http-get:.*:video/x-flv:.*", "flv", VIDEO),
			new Protocol("http-get:.*:video/3gpp2:.*", "3g2", VIDEO), };

/**
 * List of icon patterns mapped to local drawable IDs
 */
	private static class IconPat {
		/**
		 * pattern is tested with String.matches, so it must match the whole UPnP class string, and
		 * each '.' in it matches any character.
		 */
		String pattern;
		int icon;

		IconPat(String pattern, int icon) {
			this.pattern = pattern;
			this.icon = icon;
		}
	}

	/**
	 * Checked before the patterns, so an exact class can override its group:
	 * object.item.audioItem.audioBroadcast gets icon06 rather than the audioItem pattern's icon10,
	 * and object.container.genre.musicGenre gets icon11 rather than the genre pattern's icon12.
	 */
	private static final Map<String, Integer> mIconsEq = new TreeMap<String, Integer>() {
		{
			put("object.item.imageItem.photo", R.drawable.dlna02_list_icon04);
			put("object.item.audioItem.musicTrack", R.drawable.dlna02_list_icon10);
			put("object.item.audioItem.audioBroadcast", R.drawable.dlna02_list_icon06);
			put("object.item.audioItem.audioBook", R.drawable.dlna02_list_icon06);
			put("object.item.videoItem.movie", R.drawable.dlna02_list_icon02);
			put("object.item.videoItem.videoBroadcast", R.drawable.dlna02_list_icon02);
			put("object.item.videoItem.musicVideoClip", R.drawable.dlna02_list_icon15);
			put("object.item.playlistItem", R.drawable.dlna02_list_icon11);
			put("object.item.textItem", R.drawable.dlna02_list_icon00);
			put("object.container.person.musicArtist", R.drawable.dlna02_list_icon13);
			put("object.container.album.musicAlbum", R.drawable.dlna02_list_icon12);
			put("object.container.album.photoAlbum", R.drawable.dlna02_list_icon14);
			put("object.container.genre.musicGenre", R.drawable.dlna02_list_icon11);
			put("object.container.genre.movieGenre", R.drawable.dlna02_list_icon11);
			put("object.container.storageSystem", R.drawable.dlna02_list_icon11);
			put("object.container.storageVolume", R.drawable.dlna02_list_icon11);
			put("object.container.storageFolder", R.drawable.dlna02_list_icon11);
			put("object.container.channelGroup.AudioChannelGroup", R.drawable.dlna02_list_icon11);
			put("object.container.channelGroup.VideoChannelGroup", R.drawable.dlna02_list_icon11);
			put("object.container.epgContainer", R.drawable.dlna02_list_icon11);
			put("object.container.bookmarkFolder", R.drawable.dlna02_list_icon11);
		}
	};

	/**
	 * The first match wins, so the specific prefixes must come before object.item.* and
	 * object.container.*, with object.* last. A trailing '.*' may match nothing, so
	 * object.item.imageItem itself matches the first entry.
	 */
	private static final IconPat[] mIconsPat = {
			new IconPat("object.item.imageItem.*", R.drawable.dlna02_list_icon04),
			new IconPat("object.item.audioItem.*", R.drawable.dlna02_list_icon10),
			new IconPat("object.item.videoItem.*", R.drawable.dlna02_list_icon02),
			new IconPat("object.item.*", R.drawable.dlna02_list_icon00),
			new IconPat("object.container.album.*", R.drawable.dlna02_list_icon12),
			new IconPat("object.container.genre.*", R.drawable.dlna02_list_icon12),
			new IconPat("object.container.person.*", R.drawable.dlna02_list_icon13),
			new IconPat("object.container.*", R.drawable.dlna02_list_icon11),
			new IconPat("object.*", R.drawable.dlna02_list_icon11) };

	public static final Map<String, Integer> iconNames = new TreeMap<String, Integer>() {};

	/**
	 * Get a default icon (local drawable ID) based on a media object's UPnP
	 * class
	 * 
	 * @param obj
	 *            The MediaObject with an UPnP class attribute
	 * @return Drawable ID
	 */
	public static int getDefaultIcon(MediaObject obj) {
		String cls = obj.getUpnpClass();
		Integer icon = mIconsEq.get(cls);
		if (icon == null) {
			for (int i = 0; i < mIconsPat.length; i++)
				if (cls.matches(mIconsPat[i].pattern)) {
					return mIconsPat[i].icon;
				}
			// Reached only when no pattern matches, meaning the class does not begin with "object"
			// followed by at least one more character, e.g. "item" or "".
			return R.drawable.folder;
		}

		return icon;
	}
}
