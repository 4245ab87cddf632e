/*
 * Wraps a discovered UPnP media server and sends it ContentDirectory actions: Browse and Search
 * for listings, GetSearchCapabilities, and UpdateObject for ratings. browse returns an empty queue
 * at once and starts a BrowserFiller thread. That thread posts the action, turns the DIDL result
 * into MediaQueue entries in that same queue, and hands the queue to the owning CyberService
 * through setServerList. For devices whose EXT is "wan", private LAN addresses in resource and
 * album-art URLs are rewritten to the host from the device location. Search capabilities and
 * rateability are fetched lazily and then cached in fields.
 */
package com.drarano.dsmmedia.dlna;

import android.app.Service;
import android.content.SharedPreferences;
import android.view.ContextMenu;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.cybergarage.http.HTTP;
import com.drarano.dsmmedia.cybergarage.upnp.Action;
import com.drarano.dsmmedia.cybergarage.upnp.Device;
import com.drarano.dsmmedia.cybergarage.upnp.UPnPStatus;
import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.NodeList;
import com.drarano.dsmmedia.service.CyberService;

public class CyberServer extends CyberDevice implements UpnpDeviceIfc, ServerIfc {
	
	/**
	 * UPnP class of pseudo-containers whose id holds a search expression rather than an object id;
	 * BrowserFiller sends Search instead of Browse for them.
	 */
	static final String SEARCH_CONTAINER = "object.container.search";
	
	private static final String TAG = "CyberServer";
	
	private Service mApp;
	private MediaObject mBrowserObj;
	private MediaQueue mBrowserQueue;
	private boolean mBrowserLevel;
	/**
	 * Host and port parsed from the device location URL; mHost replaces private LAN addresses for
	 * WAN devices.
	 */
	private String mHost = "";
	private int mPort = 0;
	private String mSearchCapabilities = "";
	/**
	 * -1 means not yet queried, 0 means the server reported no search capabilities, 1 means it
	 * reported some.
	 */
	private int mSearchable = -1;
	private boolean mWan = false;
	/**
	 * -1 until first queried; then 2 if UpdateObjectProperties lists upnp:rating, else 0.
	 */
	private int mRateability = -1;
	private SharedPreferences mPrefs;

	/**
	 * Fetches one page of up to 100 children of a container on its own thread. The page is
	 * delivered to CyberService.setServerList together with the requested object and the level
	 * flag.
	 */
	class BrowserFiller extends Thread {
		
		BrowserFiller(ServerIfc server, MediaObject obj, MediaQueue queue, boolean isBrowserLevel) {
			mObj = obj;
			mServer = server;
			mQueue = queue;
			mLevel = isBrowserLevel;
		}

		
		public void run() {
			// A nonzero starting index comes from a "more" entry created by an earlier page, so
			// paging resumes where that page stopped.
			int index = mObj.getStartingIndex();


			
			Action act;
			// For search containers the container to search is kept in the sil:searchID metadata
			// and the criteria string in the object id.
			if (mObj.getUpnpClass().equals(SEARCH_CONTAINER)) {
				act = getAction("Search");
				setArgumentValue(act, "ContainerID", mObj.getMetaData("sil:searchID"));
				setArgumentValue(act, "SearchCriteria", mObj.getId());
			} else {
				act = getAction("Browse");
				setArgumentValue(act, "ObjectID", mObj.getId());
				setArgumentValue(act, "BrowseFlag", "BrowseDirectChildren");
			}
			setArgumentValue(act, "Filter", "*");
			setArgumentValue(act, "StartingIndex", new Integer(index).toString());
			setArgumentValue(act, "RequestedCount", "100");
			setArgumentValue(act, "SortCriteria", "");

			// Whether or not the action succeeds, the queue is handed to setServerList afterwards;
			// any exception skips that and reports status -2 through error instead.
			try {
				if (postControlAction(act)) {
					String didl = getArgumentValue(act, "Result");
					int number = Util.toInt(getArgumentValue(act, "NumberReturned"));
					int total = Util.toInt(getArgumentValue(act, "TotalMatches"));
					MediaObject more = null;
					// Example: index 0, 100 returned, total 250 gives a "more" copy starting at
					// 100 with childCount 150; no copy is made on the last page.
					if (number > 0 && index + number < total) {
						more = new MediaObject(mObj);
						more.setStartingIndex(index + number);
						more.setMetaData("container@childCount", String.valueOf(total - index - number));
					}
					// Two extra slots because the "more" entry is placed both before and after the
					// page items.
					mQueue.ensureCapacity(number + 2);
					if (more != null)
						mQueue.add(more);
					mQueue.addAll(MediaObject.didl2queue(didl, mServer));
					if (mWan)
						for (MediaObject obj : mQueue)
							replaceLocalIps(obj);
					if (more != null) {
						// The label uses up to three characters of the last page item's title,
						// e.g. "Zebra" becomes the localized more text plus " [Zeb...]".
						String title = mQueue.lastElement().getTitle();
						int l = title.length();
						if (l > 3)
							l = 3;
						title = mApp.getString(R.string.more) + " [" +
								title.substring(0, l) + "...]";
						more.setTitle(title);
						mQueue.add(more);
					}
					System.gc();
					
				}else
				{
					System.out.println("--- BrowserFiller act is fial !!!");
				}
				((CyberService) mApp).setServerList(mObj, mQueue, mLevel);
			} catch (Exception err) {
				error(new UPnPStatus(-2, "Not enough memory was available to complete the operation."));
			}
		}

		private MediaObject mObj;
		private ServerIfc mServer;
		private MediaQueue mQueue;
		private boolean mLevel;
	}

	/**
	 * A device marked "wan" is switched to NMPR mode and given a URL base built from the
	 * location's host and port.
	 */
	CyberServer(CyberService app, Device dev) {
		super(dev,null);
		mApp = app;
		mWan = dev.getEXT().equals("wan");
		String loc = dev.getLocation();
		mHost = HTTP.getHost(loc);
		mPort = HTTP.getPort(loc);
		if (mWan) {
			dev.setNMPRMode(true);
			dev.setURLBase("http://" + mHost + ":" + mPort);
		}
	}

	
	public MediaObject getBrowserObj() {
		return mBrowserObj;
	}

	
	public MediaQueue getBrowserQueue() {
		return mBrowserQueue;
	}

	
	public boolean getBrowserLevel() {
		return mBrowserLevel;
	}

	public int deviceType() {
		return SERVER;
	}


	public void release() {
	}

	
	/**
	 * Asks for BrowseMetadata of this single object and copies the first parsed entry's metadata
	 * into obj in place. Returns false if the action fails or the result parses to no entries.
	 */
	public boolean refresh(MediaObject obj) {
		Action act = getAction("Browse");
		setArgumentValue(act, "ObjectID", obj.getId());
		setArgumentValue(act, "BrowseFlag", "BrowseMetadata");
		setArgumentValue(act, "Filter", "*");
		setArgumentValue(act, "StartingIndex", "0");
		setArgumentValue(act, "RequestedCount", "1");
		setArgumentValue(act, "SortCriteria", "");
		if (postControlAction(act)) {
			String didl = getArgumentValue(act, "Result");
			MediaQueue que = MediaObject.didl2queue(didl, this);
			if (que.size() > 0) {
				if (mWan)
					replaceLocalIps(que.get(0));
				obj.setMetaData(que.get(0).getMetaData());
				return true;
			}
		}
		return false;
	}

	
	/**
	 * The root container "0" is refreshed on a copy, so its searchable attribute is fetched
	 * without changing the caller's object. Either "yes" or "1" counts as searchable.
	 */
	public boolean isSearchable(MediaObject obj) {
		if (obj.getId().equals("0")) {
			obj = new MediaObject(obj);
			refresh(obj);
		}
		String searchable = obj.getMetaData("container@searchable");
		return searchable.equals("yes") || searchable.equals("1");
	}

	
	/**
	 * The returned queue is empty when this returns and is filled later by BrowserFiller. Search
	 * entries, patterns still holding "%s", and ids ending in the upnpms search suffix send no
	 * request and stay empty.
	 */
	public MediaQueue browse(MediaObject obj, boolean levelForward) {
		System.out.println("---  cyberServer browse obj id :" + obj.getId());
		String id = obj.getId();
		MediaQueue queue = new MediaQueue();
		if (!((id.equals("0") && obj.getUpnpClass().equals(SEARCH_CONTAINER)) // search entry
		    || (obj.getUpnpClass().equals(SEARCH_CONTAINER) && obj.getId().contains("%s")) // search pattern
		    || id.endsWith("%3Alike%3D"))) { // upnpms search root
			new BrowserFiller(this, obj, queue, levelForward).start();
		}
		return queue;
	}

	
	public boolean contextItemSelected(int cmd, int id) {
		return false;
	}

	public void createContextMenu(int id, ContextMenu menu) {
	}

	/**
	 * A failed request leaves mSearchable at -1, so the query is retried on the next call.
	 */
	void getSearchCapabilities() {
		if (mSearchable < 0) {
			Action act = getAction("GetSearchCapabilities");
			if (postControlAction(act)) {
				mSearchCapabilities = getArgumentValue(act, "SearchCaps");
				mSearchable = mSearchCapabilities.equals("") ? 0 : 1;
			}
		}
	}

	
	/**
	 * Adds a search entry (id "0", search class) only when the server reports some search
	 * capability; sil:searchID records the container that will be searched.
	 */
	public void addSearch(MediaQueue queue, String id) {
		getSearchCapabilities();
		if (!mSearchCapabilities.equals("")) {
			MediaObject mo = new MediaObject();
			mo.setId("0");
			mo.setUpnpClass(SEARCH_CONTAINER);
			mo.setDevice(this);
			mo.setMetaData("sil:searchID", id);
			queue.add(mo);
		}
	}

	
	/**
	 * Aspects 0 and 1 test rating support; since only 0 or 2 is ever stored, both are true
	 * whenever ratings are supported. Aspects 2 and 3 test album and artist search. These are true
	 * for the upnpms model, for "*" capabilities, or when the capabilities name both upnp:class
	 * and the property. Any other aspect returns false.
	 */
	public boolean getCapability(int aspect) {
		boolean b = false;
		switch (aspect) {
		case 0:
			b = getRateability() > 0;
			break;
		case 1:
			b = getRateability() > 1;
			break;
		case 2:
			getSearchCapabilities();
			b = isUpnpms() || mSearchCapabilities.equals("*") || 
				intersect("upnp:class", mSearchCapabilities) && intersect("upnp:album", mSearchCapabilities);
			break;
		case 3:
			getSearchCapabilities();
			b = isUpnpms() || mSearchCapabilities.equals("*") || 
				intersect("upnp:class", mSearchCapabilities) && intersect("upnp:artist", mSearchCapabilities);
			break;
		}
		return b;
	}

	
	public boolean isUpnpms() {
		return mDevice.getModelName().equals("upnpms");
	}

	
	public int getRateability() {
		if (mRateability < 0)
			mRateability = (queryStateVariable("UpdateObjectProperties").contains("upnp:rating")) ? 2 : 0;
		return mRateability;
	}

	/**
	 * Rewrites the text of every res and upnp:albumArtURI node in the object's metadata.
	 */
	protected void replaceLocalIps(MediaObject obj) {
		NodeList nl = UpnpUtil.getNodesByTagName(obj.getMetaData(), "res");
		for (Node nd : nl) {
			nd.setValue(replaceLocalIp(nd.getValue()));
		}
		nl = UpnpUtil.getNodesByTagName(obj.getMetaData(), "upnp:albumArtURI");
		for (Node nd : nl) {
			nd.setValue(replaceLocalIp(nd.getValue()));
		}
	}

	/**
	 * Substring test: true if any comma-separated name in check occurs inside having. Example:
	 * check "dc:title,upnp:artist" against "dc:title,upnp:class" gives true.
	 */
	static boolean intersect(String check, String having) {
		boolean b = false;
		String prop [] = check.split(",");
		for (String p : prop)
			if (having.contains(p)) {
				b = true;
				break;
			}
		return b;
	}

	/**
	 * Each entry holds the property names to search, a format whose %s receives the property
	 * conditions, and an int title. searchAlbum relies on index 0 and searchArtist on index 1, so
	 * the order matters.
	 */
	static SearchPattern searchContainers[] = {
		new SearchPattern("upnp:album",
		    "(upnp:class derivedfrom \"object.container.album.musicAlbum\") and %s", 1),
		new SearchPattern("upnp:artist",
		    "(upnp:class derivedfrom \"object.container.person.musicArtist\") and %s", 1),
		new SearchPattern("dc:title",
		    "(upnp:class derivedfrom \"object.item.audioItem\") and %s", 1),
		new SearchPattern("dc:title",
		    "(upnp:class derivedfrom \"object.item.videoItem\") and %s", 1),
		new SearchPattern("upnp:genre",
		    "(upnp:class derivedfrom \"object.container.genre.musicGenre\") and %s", 1),
		new SearchPattern("dc:title,upnp:artist,upnp:album",
		    "(upnp:class derivedfrom \"object\") and %s", 1),
	};

	/**
	 * Reads mSearchCapabilities as already cached, so getSearchCapabilities must have run; an
	 * empty value yields an empty queue. When the server cannot filter on upnp:class, the id is
	 * the bare "%s" instead of the class-restricted pattern.
	 */
	MediaQueue searchContainers(String id) {
		MediaQueue queue = new MediaQueue();
		boolean upnpclass = mSearchCapabilities.equals("*") || intersect("upnp:class", mSearchCapabilities);
		for (SearchPattern p : searchContainers) {
			if (mSearchCapabilities.equals("*") ||
		    	intersect(p.criteria, mSearchCapabilities)) {
				MediaObject mo = new MediaObject();
				mo.setUpnpClass(SEARCH_CONTAINER);
				mo.setId(upnpclass ? p.pattern : "%s");
				mo.setDevice(this);
				mo.setMetaData("sil:searchID", id);
				mo.setMetaData("sil:searchCrteria", p.criteria);
				queue.add(mo);
			}
		}
		return queue;
	}

	/**
	 * Each space-separated word becomes a parenthesized group that ORs "contains" tests over the
	 * supported properties, and the groups are ANDed. Example: sel "blue sky", prop "upnp:album",
	 * caps "*" gives ( (upnp:album contains "blue") ) and ( (upnp:album contains "sky") ) inside
	 * format. A word with no supported property yields "( )".
	 */
	protected String constructQuery(String sel, String format, String prop) {
		String w[] = sel.split(" ");
		String p [] = prop.split(",");
		String query = "";
		boolean b = true;
		for (String q : w) {
			query += b ? "(" : " and (";
			b = false;
			boolean f = true;
			for (String r : p)
				if (mSearchCapabilities.equals("*") ||
		    	    mSearchCapabilities.contains(r)) {
					query += (f ? " " : " or ") + "(" + r + " contains \"" + q + "\")";
					f = false;
				}
			query += " )";
		}
		return String.format(format, query);
	}

	// Rewrites private LAN host addresses in a URL to the server's WAN host
	protected String replaceLocalIp(String dl) {
		int h = dl.indexOf("http://");
		if (h >= 0) {
			int c = dl.indexOf(":", h + 7);
			int s = dl.indexOf("/", h + 7);
			if (s >= 0 || c >= 0) {
				if (s < 0) s = c;
				if (c < 0) c = s;
				if (s < c) c = s;
				String ip = dl.substring(h + 7, c);
				if (ip.startsWith("10.") || ip.startsWith("192.168.") || ip.startsWith("172."))
					dl = dl.replace(ip, mHost);
			}
		}
		return dl;
	}

	public boolean setRating(MediaObject obj, String rating) {
		return updateObject(obj, "upnp:rating", rating);
	}

	/**
	 * Sends the old and new values as element strings. Example: current rating "3" and value "5"
	 * give <upnp:rating>3</upnp:rating> and <upnp:rating>5</upnp:rating>. Returns whether the
	 * action was posted successfully.
	 */
	protected boolean updateObject(MediaObject obj, String prop, String value) {
		String curVal = obj.getMetaData(prop);
		String curTag = "<" + prop + ">" + curVal + "</" + prop + ">";
		String newTag = "<" + prop + ">" + value + "</" + prop + ">";
		Action act = getAction("UpdateObject");
		setArgumentValue(act, "ObjectID", obj.getId());
		setArgumentValue(act, "CurrentTagValue", curTag);
		setArgumentValue(act, "NewTagValue", newTag);
		setArgumentValue(act, "SortCriteria", "");
		return postControlAction(act);
	}

	protected void error(UPnPStatus err) {
		super.error(err);
	}

	protected void error(UPnPStatus st, UPnPStatus err) {
		super.error(st,err);
		err.getDescription();
	}

	
	public MediaQueue requestPlaylist() {
		return null;
	}

	/**
	 * For upnpms, the id is a fixed prefix plus the album name with spaces turned into '%' and
	 * URL-encoded twice, browsed as a plain container. Other servers get a search container from
	 * pattern 0 over root "0". Results arrive through browse's background delivery, and the
	 * returned queue is dropped here.
	 */
	public void searchAlbum(String Album) {
		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(Album);
		if (isUpnpms()) {
			String objid = "type%3Dalbum%26object%3Alike%3Dia%2525%26album%3Alike%3D";
			String album = Album.replace(" ", "%");
			album = UpnpUtil.urlencode(UpnpUtil.urlencode(album));
			mo.setUpnpClass("object.container");
			mo.setId(objid + album);
		} else {
			SearchPattern p= searchContainers[0];
			String expr = constructQuery(Album,p.pattern,p.criteria);
			mo.setId(expr);
			mo.setUpnpClass(SEARCH_CONTAINER);
			mo.setMetaData("sil:searchID", "0");
		}
		browse(mo, true);
	}

	/**
	 * Same as searchAlbum, but with the artist prefix for upnpms and pattern 1 for other servers.
	 */
	public void searchArtist(String Artist) {
		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(Artist);
		if (isUpnpms()) {
			String objid = "type%3Dartist%26object%3Alike%3Dia%2525%26artist%3Alike%3D";
			String artist = Artist.replace(" ", "%");
			artist = UpnpUtil.urlencode(UpnpUtil.urlencode(artist));
			mo.setUpnpClass("object.container");
			mo.setId(objid + artist);
		} else {
			SearchPattern p= searchContainers[1];
			String expr = constructQuery(Artist,p.pattern,p.criteria);
			mo.setId(expr);
			mo.setUpnpClass(SEARCH_CONTAINER);
			mo.setMetaData("sil:searchID", "0");
		}
		browse(mo, true);
	}

	static class SearchPattern {
		
		SearchPattern(String c, String p, int t) {
			criteria = c;
			pattern = p;
			title = t;
		}
		String criteria;
		String pattern;
		int title;
	}
}
