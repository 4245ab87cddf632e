/*
 * Turns the radio directory into browsable MediaObjects for RadioBrowserActivity. browse
 * dispatches on the parent's UPnP class: the top level is built locally, while favourites and the
 * search prompt are handed to RadioBrowserActivity.app. Every other container is downloaded by
 * request on a new thread, and the result is passed back on the main looper through deliver. Each
 * entry made by entry carries this server as its device, which lets browse tell the root, which
 * has no device, from directory entries. The remaining ServerIfc methods report nothing, false or
 * null.
 */
package com.drarano.dsmmedia.dlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.ui.RadioBrowserActivity;

import java.net.URL;

/**
 * The internet radio directory (SHOUTcast "yp" directory at FinalStringEntity.RADIO_URL) as a
 * server for RadioBrowserActivity: genres, a keyword search and the favourites.
 * <p>
 * The directory answers sbin/newxml.phtml with &lt;genrelist&gt;&lt;genre name=".."/&gt;..,
 * and sbin/newxml.phtml?genre=..|?search=.. with &lt;stationlist&gt;&lt;tunein base=".."/&gt;
 * &lt;station name=".." mt=".." id=".." br=".."/&gt;... A station's id is its tune-in playlist
 * (PLS) URL, which PlsPlaylist.readStation resolves when the station is played.
 */
public class ShoutCastServer implements ServerIfc {

	/**
	 * Appended to FinalStringEntity.RADIO_URL as it stands, with no separator added.
	 */
	private static final String DIRECTORY = "sbin/newxml.phtml";

	/**
	 * Each entry is tagged with one of these classes, and browse and request tell entries apart by
	 * exact string equality on them.
	 */
	private static final String GENRES = "object.container";
	private static final String GENRE = "object.container.genre.musicGenre";
	private static final String SEARCH = "object.container.search";
	private static final String FAVORITES = "object.container.playlistContainer";
	private static final String STATION = "object.item.audioItem.audioBroadcast";

	private Context mContext;
	/**
	 * Bound to the main looper, so deliver always runs on the UI thread even when the download ran
	 * elsewhere.
	 */
	private Handler mHandler;

	public ShoutCastServer(Context ctx) {
		mContext = ctx;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The top level, built without the network: genres, search and the favourites.
	 */
	public MediaQueue toplevelBrowse() {
		MediaQueue queue = new MediaQueue();
		queue.add(entry(GENRES, "", mContext.getString(R.string.genres)));
		MediaObject search = entry(SEARCH, "", mContext.getString(R.string.search));
		search.setAlbumArt("@" + R.drawable.dlna_list_icon_search);
		queue.add(search);
		MediaObject favorites = entry(FAVORITES, "", "My Favorite");
		favorites.setAlbumArt("@" + R.drawable.dlna_list_icon_favorite);
		queue.add(favorites);
		return queue;
	}

	/**
	 * Called on the UI thread. The result goes to RadioBrowserActivity.app.setMediaObjectQueue,
	 * later and on the UI thread; the returned queue is always empty.
	 */
	public MediaQueue browse(MediaObject parent, final boolean level) {
		String cls = parent.getUpnpClass();
		if (parent.getDevice() == null) {
			deliver(parent, toplevelBrowse(), level);
		} else if (cls.equals(FAVORITES)) {
			RadioBrowserActivity.app.openMyFavorite();
		} else if (cls.equals(SEARCH) && parent.getId().equals("")) {
			RadioBrowserActivity.app.edit(R.string.search, R.string.search_enter, "",
					new RadioBrowserActivity.EditCallback() {
						public void run() {
							fetch(entry(SEARCH, mEditValue, mEditValue), level);
						}
					});
		} else {
			// The GENRES entry has neither the GENRE nor the SEARCH class, so request adds no
			// query and gets back the genre list.
			fetch(parent, level);
		}
		return new MediaQueue();
	}

	private void fetch(final MediaObject parent, final boolean level) {
		// Shown before the thread starts; deliver dismisses it when the result is null or empty.
		RadioBrowserActivity.app.showProgress("", mContext.getString(R.string.loading));
		new Thread(new Runnable() {
			public void run() {
				final MediaQueue queue = request(parent);
				mHandler.post(new Runnable() {
					public void run() {
						deliver(parent, queue, level);
					}
				});
			}
		}).start();
	}

	private void deliver(MediaObject parent, MediaQueue queue, boolean level) {
		RadioBrowserActivity app = RadioBrowserActivity.app;
		// null means the download or parse failed and gets the connect-error toast; an empty queue
		// means no results and only closes the progress dialog.
		if (queue == null || queue.size() == 0) {
			app.dismissProgress();
			if (queue == null)
				app.toast(mContext.getString(R.string.connectError), false);
		} else {
			app.setMediaObjectQueue(parent, queue, level);
		}
	}

	/**
	 * The genre list, or the stations of a genre or a search; null when the directory can't be
	 * read.
	 */
	private MediaQueue request(MediaObject parent) {
		try {
			String url = FinalStringEntity.RADIO_URL + DIRECTORY;
			if (parent.getUpnpClass().equals(GENRE))
				url += "?genre=" + UpnpUtil.urlencode(parent.getId());
			else if (parent.getUpnpClass().equals(SEARCH))
				url += "?search=" + UpnpUtil.urlencode(parent.getId());
			Node root = HttpUtil.downloadXmlNode(url);
			if (root == null)
				return null;
			MediaQueue queue = new MediaQueue();
			// Stations are built from whatever tunein base came before them in the document, so a
			// station listed before any tunein node gets an id of just "?id=...".
			String tunein = "";
			for (int i = 0; i < root.getNNodes(); i++) {
				Node n = root.getNode(i);
				String name = n.getAttributeValue("name");
				if (n.getName().equals("genre")) {
					queue.add(entry(GENRE, name, name));
				} else if (n.getName().equals("tunein")) {
					// The base is resolved against the directory URL, so an absolute base of
					// /tunein.pls with a station id of 42 gives the directory's scheme and host
					// followed by /tunein.pls?id=42.
					tunein = new URL(new URL(url), n.getAttributeValue("base")).toString();
				} else if (n.getName().equals("station")) {
					MediaObject mo = entry(STATION, tunein + "?id=" + n.getAttributeValue("id"), name);
					mo.setMetaData(MediaObject.SIL_MIME_TYPE, n.getAttributeValue("mt"));
					mo.setMetaData(MediaObject.SIL_BITRATE, n.getAttributeValue("br"));
					queue.add(mo);
				}
			}
			return queue;
		} catch (Exception e) {
			return null;
		}
	}

	private MediaObject entry(String upnpClass, String id, String title) {
		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setId(id);
		mo.setTitle(title);
		mo.setUpnpClass(upnpClass);
		return mo;
	}

	/**
	 * None of these capabilities is offered, and rating, refresh and playlist requests are
	 * refused.
	 */
	public boolean getCapability(int capability) {
		return false;
	}

	public MediaQueue requestPlaylist() {
		return null;
	}

	public boolean setRating(MediaObject item, String rated) {
		return false;
	}

	public boolean refresh(MediaObject context) {
		return false;
	}

	public MediaObject getBrowserObj() {
		return null;
	}

	public MediaQueue getBrowserQueue() {
		return null;
	}

	public boolean getBrowserLevel() {
		return false;
	}

	public int deviceType() {
		return SERVER;
	}

	public String getFriendlyName() {
		return "SHOUTcast";
	}

	public String getUDN() {
		return "uuid:shoutcast";
	}

	public void subscribe() {
	}

	public void unsubscribe() {
	}

	public void release() {
	}

	public void eventReceived(String uuid, String data) {
	}

	public void createContextMenu(int mContainer, ContextMenu menu) {
	}

	public boolean contextItemSelected(int mContainer, int item) {
		return false;
	}
}
