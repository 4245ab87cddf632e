package com.drarano.dsmmedia.dlna;

import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.NodeList;

import java.util.Map;
import java.util.TreeMap;

/**
 * Extraction of album art URIs from media objects
 */
public class MediaAlbumArt {
	private static final String TAG = "MediaAlbumArt";
	private static String[] mSizePatterns = { "_SM_ICO", "_LRG_ICO", "_TN",
			"_SM", "_MED", "_LRG" };

	public static final int ICON = 0;
	protected static final int SMALL = 1;
	public static final int BIG = 2;

	public static int getIcon() {
		return ICON;
	}

	private static Map<String, Integer> iconPrefs = new TreeMap<String, Integer>() {
		{
			put("_SM_ICO", 6);
			put("_LRG_ICO", 5);
			put("_TN", 4);
			put("_SM", 3);
			put("_MED", 2);
			put("_LRG", 1);
		}
	};

	private static Map<String, Integer> smallPrefs = new TreeMap<String, Integer>() {
		{
			put("_SM_ICO", 1);
			put("_LRG_ICO", 2);
			put("_TN", 3);
			put("_SM", 6);
			put("_MED", 5);
			put("_LRG", 4);
		}
	};

	private static Map<String, Integer> bigPrefs = new TreeMap<String, Integer>() {
		{
			put("_SM_ICO", 1);
			put("_LRG_ICO", 2);
			put("_TN", 3);
			put("_SM", 4);
			put("_MED", 6);
			put("_LRG", 5);
		}
	};

	/**
	 * Extract an album art URI from object metadata, providing a preferred size
	 * 
	 * @param obj
	 *            the MediaObject with the supplied metadata
	 * @param size
	 *            a size preference (ICON, SMALL or BIG)
	 * @return an album art URI string, an empty string if none is listed, or
	 *         the object's icon if several are listed and the best fit is empty
	 */
	public static String getAlbumArtURI(MediaObject obj, int size) {
		String uri = "";
		NodeList aArtList = UpnpUtil.getNodesByTagName(obj.getMetaData(),
				"upnp:albumArtURI");
		if (aArtList.size() == 0)
			return uri;
		if (aArtList.size() == 1) {
			uri = aArtList.getNode(0).getValue();
			return uri;
		}

		// go through the list, looking for best fit
		int pref = -1;
		Map<String, Integer> prefs;
		if (size == getIcon())
			prefs = iconPrefs;
		else if (size == BIG)
			prefs = bigPrefs;
		else
			prefs = smallPrefs;
		for (Node aArt : aArtList) {
			int p = 0;
			String profileID = aArt.getAttributeValue("profileID");
			if (profileID.equals(""))
				profileID = aArt.getAttributeValue("dlna:profileID");
			for (String pat : mSizePatterns) {
				if (profileID.endsWith(pat)) {
					p = prefs.get(pat);
					break;
				}
			}
			if (p > pref) {
				pref = p;
				uri = aArt.getValue();
			}
		}
		if (uri.equals(""))
			uri = obj.getIcon();
		return uri;
	}
}
