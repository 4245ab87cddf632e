/*
 * Wraps one DIDL-Lite metadata node (normally an "item" element) together with the device it came
 * from and an int of bit flags that record playback and UI state. Every named getter and setter
 * goes through the static getMetaData/setMetaData pair, where a key such as "res@bitrate"
 * addresses an attribute of the first child element, and a key without '@' addresses a child
 * element's value. matchRes and matchCache prune the node down to one "res" child before the
 * metadata string is sent out, and optionally rewrite its URI through a local server. didl2queue
 * turns a DIDL string into a queue of these objects, and finalize deletes the file behind a
 * temporary local resource.
 */
package com.drarano.dsmmedia.dlna;

import android.content.Context;
import android.net.Uri;

import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.NodeList;
import com.drarano.dsmmedia.cybergarage.xml.Parser;
import com.drarano.dsmmedia.cybergarage.xml.ParserException;
import com.drarano.dsmmedia.cybergarage.xml.parser.XmlPullParser;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MediaObject {

	private static final String TAG = "MediaObject";
	/**
	 * Wrapped around the node's XML by the getMetaDataString methods to form a complete DIDL-Lite
	 * document.
	 */
	private static final String PRE_MD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
	private static final String POST_MD = "</DIDL-Lite>";

	// tags for meta data
	public static final String TITLE = "dc:title";
	public static final String CREATOR = "dc:creator";
	public static final String DATE = "dc:date";
	public static final String DESCRIPTION = "dc:description";
	public static final String PUBLISHER = "dc:publisher";

	public static final String ALBUM = "upnp:album";
	public static final String ALBUM_ART = "upnp:albumArtURI";
	public static final String ARTIST = "upnp:artist";
	public static final String AUTHOR = "upnp:author";
	public static final String LONG_DESCR = "upnp:longDescription";
	public static final String CLASS = "upnp:class";
	public static final String DIRECTOR = "upnp:director";
	public static final String GENRE = "upnp:genre";
	public static final String TRACK_NR = "upnp:originalTrackNumber";
	public static final String PLAYBACK_POS = "upnp:lastPlaybackPosition";
	public static final String PLAYBACK_CNT = "upnp:playbackCount";
	public static final String RATING = "upnp:rating";
	public static final String WRITER = "upnp:writer";
	public static final String TYPE = "upnp:type";

	/**
	 * Keys containing '@' split into element name and attribute name, so "res@bitrate" reads the
	 * bitrate attribute of the first res element.
	 */
	public static final String RESOURCE = "res";
	public static final String CYBER_RESOURCE = "cyber_res";
	public static final String BITRATE = "res@bitrate";
	public static final String PROTOCOL = "res@protocolInfo";
	public static final String DURATION = "res@duration";
	public static final String BPS = "res@bitsPerSample";
	public static final String FREQUENCY = "res@sampleFrequency";
	public static final String RESOLUTION = "res@resolution";
	public static final String CHANNEL_NR = "res@nrAudioChannels";

	public static final String START_IDX = "sil:startIndex";
	public static final String SIL_URL = "sil:url";
	public static final String SIL_MIME_TYPE = "sil:mt";
	public static final String SIL_BITRATE = "sil:br";
	public static final String SEARCH_CRITS = "sil:searchCrteria";
	public static final String SERVER = "sil:serverUDN";
	public static final String SEARCH_ID = "sil:searchID";

	/**
	 * The "item" and "container" prefixes are handled specially: setMetaData writes them onto the
	 * wrapped node itself, and getMetaData falls back to a "container" element when the item
	 * attribute is empty.
	 */
	public static final String PARENT_ID = "item@parentID";
	public static final String REF_ID = "item@refID";
	public static final String ITEM_ID = "item@id";
	public static final String RESTRICTED = "item@restricted";
	public static final String SEARCHABLE = "container@searchable";
	public static final String CHILD_COUNT = "container@childCount";
	public static final String RADIO_SOURCE = "radio_source";

	public static final String ARTIST_ID = "artist_id";
	public static final String ARTIST_NAME = "artist_name";
	public static final String ARTIST_ROLE = "upnp:artist@role";
	public static final String GUIDE_ID = "guide_id";
	public static final String COUNTRY_ID = "CountryName";
	public static final String BOOKMARK = "bookmark";

	public static final String mDefaultName = "Unknown Renderer";

	//data types for flags
	private static final int MARK = 0x01;
	private static final int PLAYING = 0x02;
	private static final int SEQUENCED = 0x04;
	private static final int FINISHED = 0x08;
	private static final int HIDDEN = 0x10;
	private static final int LOCKED = 0x20;
	private static final int EDITABLE = 0x40;
	private static final int TRANSIENT = 0x80;
	private static final int TEMPORARY = 0x100;
	
	//preserved bits
	public static final int PERSISTENT_FLAGS = EDITABLE | LOCKED | HIDDEN | SEQUENCED;
	
	public static boolean mimematch = true;

	//should list all tags which may appear in sources
	public static String[] rawMetaTags = {
		TITLE,
		CREATOR,
		DATE,
		DESCRIPTION,
		PUBLISHER,
		
		ALBUM,
		ALBUM_ART,
		ARTIST,
		AUTHOR,
		CLASS,
		DIRECTOR,
		GENRE,
		PLAYBACK_POS,
		LONG_DESCR,
		TRACK_NR, 
		PLAYBACK_CNT,
		RATING,
		"microsoft:userRatingInStars",
		
		RESOURCE,
		"upnp:bpm",
		
		BITRATE,
		DURATION,
		CHANNEL_NR,
		PROTOCOL,
		FREQUENCY,
		BPS,
		RESOLUTION,
		
		ITEM_ID,
		PARENT_ID,
		RESTRICTED,
		CHILD_COUNT
	};

	//reduced tag set for players that need simplified metadata
	public static final Set<String> simpleTags = new TreeSet<String>() {
		{
			add(TITLE);
			add(DATE);
			add(ALBUM);
			add(ARTIST);
			add(ARTIST_ROLE);
			add(CLASS);
			add(GENRE);
			add(TRACK_NR);
			add(RESOURCE);
			add(CYBER_RESOURCE);
			add(PROTOCOL);
			add(DURATION);
			add(BITRATE);
			add(FREQUENCY);
			add(BPS);
			add(CHANNEL_NR);
			add(RESOLUTION);
			add("item");
			add(ITEM_ID);
			add(PARENT_ID);
			add(REF_ID);
		}

	};


	/**
	 * Pairs a metadata key with an Android string resource id, which toInfo resolves through the
	 * Context to get a display label.
	 */
	private static class TagDescr {
		String tag;
		int descr;
		
		TagDescr(String t, int d) {
			tag = t;
			descr = d;
		}
	}
	
	/**
	 * Drives toInfo, whose output lists one entry per descriptor that has a non-empty value.
	 */
	private static TagDescr[] metaTags = {
	};

	/**
	 * Root of this object's metadata, normally an "item" or "container" element; the constructors
	 * and setMetaData(Node) ensure it is set.
	 */
	private Node mMetaData = null;
	private DeviceIfc mDevice = null;
	/**
	 * Bit set built from the private flag constants; each get/set pair below tests or toggles
	 * exactly one bit.
	 */
	private int mFlags = 0;
	private String mPlayingRendererName = "";
	private String mPlayingRendererUDN = "";

	public MediaObject() {
		mMetaData = new Node("item");
	}

	public MediaObject(Node node) {
		mMetaData = node;
	}

	/**
	 * The metadata tree goes through the Node copy constructor and the device and flags are
	 * carried over, while the renderer name and UDN start empty; a null source yields an empty
	 * item.
	 */
	public MediaObject(MediaObject obj) {
		
		if(obj == null) mMetaData = new Node("item");
		else {
			mMetaData = new Node(obj.mMetaData);
			mDevice = obj.mDevice;
			mFlags = obj.mFlags;
		}
	}

	/**
	 * Parses the XML and keeps only its first "item" element; a parse error, or a document without
	 * an item, leaves a fresh empty item node instead.
	 */
	public MediaObject(String xmlData) {
		Parser parser = new XmlPullParser();
		try {
			mMetaData = parser.parse(xmlData);
			mMetaData = UpnpUtil.getFirstNodeByTagName(mMetaData, "item");
		} catch (ParserException e) {
		}
		if(mMetaData == null) mMetaData = new Node("item");
	}

	public Node getMetaData() {

		return mMetaData;
	}
	
	public String getMetaDataString() {

		System.out.println("--- getMetaDataString :" + mMetaData.toString());
		return PRE_MD + mMetaData.toString() + POST_MD;
	}
	
	/**
	 * For devices that UpnpDeviceSpecifics flags, only the simpleTags subset is serialized, and
	 * the XML then passes through its per-device transcode before being wrapped in the DIDL-Lite
	 * envelope.
	 */
	public String getMetaDataString(String manu, String model, String nr) {

		Node simple = mMetaData;
		if(UpnpDeviceSpecifics.simplify(manu, model, nr)) simple = simplify(this);
		return PRE_MD + UpnpDeviceSpecifics.transcode(simple.toString(), manu, model, nr) + POST_MD;
	}
	
	public String getAlbum() {
	
		return getMetaData(mMetaData, ALBUM);
	}

	public void setAlbum(String value) {
	
		setMetaData(mMetaData, ALBUM, value);
	}
	
	public String getAlbumArt() {
	
		return getMetaData(mMetaData, ALBUM_ART);
	}
	
	public void setAlbumArt(String value) {
	
		setMetaData(mMetaData, ALBUM_ART, value);
	}
	
	public String getArtist() {
	
		return getMetaData(mMetaData, ARTIST);
	}
	
	public void setArtist(String value) {
	
		setMetaData(mMetaData, ARTIST, value);
	}
	
	public DeviceIfc getDevice() {
	
		return mDevice;
	}

	/**
	 * The cast throws ClassCastException if the device does not implement ServerIfc.
	 */
	public ServerIfc getServer() {
	
		return (ServerIfc)mDevice;
	}

	public void setDevice(DeviceIfc device) {
	
		mDevice = device;
	}
	
	public String getRadioSource() {
		return getMetaData(mMetaData, RADIO_SOURCE);
	}
	
	public void setRadioSource(String value) {
		setMetaData(mMetaData, RADIO_SOURCE, value);
	}
	
	public String getId() {
	
		return getMetaData(mMetaData, ITEM_ID);
	}

	public void setId(String value) {
	
		setMetaData(mMetaData, ITEM_ID, value);
	}
	
	public String getArtistId() {
	
		return getMetaData(mMetaData, ARTIST_ID);
	}

	public void setArtistId(String value) {
	
		setMetaData(mMetaData, ARTIST_ID, value);
	}
	
	public String getArtistName() {
	
		return getMetaData(mMetaData, ARTIST_NAME);
	}

	public void setArtistName(String value) {
	
		setMetaData(mMetaData, ARTIST_NAME, value);
	}
	
	
	public String getRating() {
		return getMetaData(mMetaData, RATING);
	}


	public String getRes() {
	
		return getMetaData(mMetaData, RESOURCE);
	}
	
	public void setRes(String value) {
	
		setMetaData(mMetaData, RESOURCE, value);
	}
	
	public void setCyberRes(String value) {
		
		setMetaData(mMetaData, CYBER_RESOURCE, value);
	}
	
	public String getCyberRes() {
	
		return getMetaData(mMetaData, CYBER_RESOURCE);
	}
	
	
	public Uri getResUri() {
		
		String res = getRes();
		Uri uri = null;
		if(res.startsWith("file://")) {
			uri = Uri.fromFile(new File(res.substring(7)));
			res.substring(7);
		}
		else uri = Uri.parse(res);
		return uri;
	}
	
	/**
	 * Example: "0:03:25.000" loses ".000", then leading '0' and ':' characters come off while more
	 * than four remain: "0:03:25" becomes ":03:25", then "03:25", then "3:25".
	 */
	public String getDuration() {
	
		String durVal = getMetaData(mMetaData, DURATION);
		//strip milliseconds
		String durationStr = durVal.replaceAll("\\.\\d+$", "");
		//strip leading zeros and colons, keeping at least four characters
		for(; (durationStr.startsWith("0") || durationStr.startsWith(":")) && durationStr.length()>4; durationStr = durationStr.substring(1));
		return durationStr;
	}

	public String getTitle() {
	
		return getMetaData(mMetaData, TITLE);
	}
	
	public void setTitle(String value) {
	
		setMetaData(mMetaData, TITLE, value);
	}
	
	public String getUpnpClass() {
	
		return getMetaData(mMetaData, CLASS);
	}

	public void setUpnpClass(String value) {
	
		setMetaData(mMetaData, CLASS, value);
	}
	
	public String getIcon() {
	
		return getMetaData(mMetaData, "upnp:icon");
	}

	public String getLastPlaybackPosition() {
	
		return getMetaData(mMetaData, "upnp:lastPlaybackPosition");
	}
	/**
	 * Tests whether the element exists at all, which tells a missing position apart from one with
	 * an empty value.
	 */
	public boolean hasLastPlaybackPosition() {
	
		NodeList nodes = UpnpUtil.getNodesByTagName(mMetaData, "upnp:lastPlaybackPosition");
		return nodes.size()>0;
	}

	public void setLastPlaybackPosition(String upnp) {
	
		setMetaData(mMetaData, "upnp:lastPlaybackPosition", upnp);
	}
	
	public void setLastPlaybackPosition(int ms) {
	
		setMetaData(mMetaData, "upnp:lastPlaybackPosition", UpnpUtil.ms2upnp(ms));
	}
	
	public void removeLastPlaybackPosition() {
	
		UpnpUtil.removeFirstNodeByTagName(mMetaData, "upnp:lastPlaybackPosition");
	}
	
	/**
	 * Gives "Artist - Title" when both are set, the title or artist alone when only one is set,
	 * and the album when both are empty, so "Band" and "Song" give "Band - Song".
	 */
	public String getNotifyInfo() {

		String ret = getTitle();
		String artist = getArtist();

		if(ret.equals("")) ret = artist;
		else {
			if(!artist.equals("")) ret = artist + " - " + ret;
		}
		if(ret.equals("")) ret = getAlbum();
		return ret;
	}

	public int getStartingIndex() {
	
		return Util.toInt(getMetaData(mMetaData, START_IDX));
	}
	
	/**
	 * Removes the existing startIndex element first, then writes the new value through
	 * setMetaData.
	 */
	public void setStartingIndex(int idx) {
	
		UpnpUtil.removeFirstNodeByTagName(mMetaData, START_IDX);
		setMetaData(mMetaData, START_IDX, new Integer(idx).toString());
	}
	
	public String getMetaData(String tag) {
	
		return getMetaData(mMetaData, tag);
	}

	/**
	 * Returns "" when the node is null. For an attribute key the first matching element's
	 * attribute is read, and if that value is empty the same attribute on a "container" element is
	 * tried, so "item@id" also works on container metadata. A key with '@' in position 0 is
	 * treated as an element name.
	 */
	public static String getMetaData(Node metaData, String tag) {
		
		String val = "";
		
		if(metaData != null) {
			
			int pos = tag.indexOf('@');
	
			//attribute tag
			if(pos > 0) {
				String tag0 = tag.substring(0, pos);
				String attr = tag.substring(pos + 1);
				val = UpnpUtil.getFirstItemAttr(metaData, tag0, attr);
				//if the attribute value is empty, fall back to the container node
				if(val.equals("")) {
					val = UpnpUtil.getFirstItemAttr(metaData, "container", attr);
				}
			}
			else {
				val = UpnpUtil.getFirstItem(metaData, tag);
			}
		}

		return val;
	}

	/**
	 * Does nothing on a null node. For an attribute key whose element is neither item nor
	 * container, the first child with that name is reused, or a new child is created and appended
	 * when none exists, before the attribute is set.
	 */
	public static void setMetaData(Node metaData, String tag, String value) {
		
		if(metaData != null) {
			
			int pos = tag.indexOf('@');
	
			//attribute tag
			if(pos > 0) {
				String tag0 = tag.substring(0, pos);
				String attr = tag.substring(pos + 1);
				Node node = metaData;
	
				//item and container attributes are set on the node itself
				if(tag0.equals("item") || tag0.equals("container")) {
	
				}
				else {
					//dig up node from metadata
					node = metaData.getNode(tag0);
					if(node == null) {
						//create node
						node = new Node(tag0);
						metaData.addNode(node);
					}
				}
	
				node.setAttribute(attr, value);
			}
			else {
			
				metaData.setNode(tag, value);
			}
		}
	}

	/**
	 * Always appends a new child, even when one with the same name already exists, and returns it;
	 * it returns null for attribute keys or a null node.
	 */
	public static Node addMetaData(Node metaData, String tag, String value) {
		
		Node node = null;
		
		if(metaData != null) {
			
			int pos = tag.indexOf('@');
	
			//only element tags, attribute tags are ignored
			if(pos <= 0) {
	
				//create node and add value
				node = new Node(tag);
				node.setValue(value);
				metaData.addNode(node);
			}

		}
		
		return node;
	}

	public boolean emptyRes() {

		NodeList resList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
		return resList.size() == 0;
	}

	/**
	 * Prefix match on upnp:class, so subclasses such as "object.item.audioItem.musicTrack" also
	 * count as audio.
	 */
	public boolean isAudio() {
		
		return getUpnpClass().startsWith("object.item.audioItem");
	}

	public boolean isImage() {
		
		return getUpnpClass().startsWith("object.item.imageItem");
	}
	
	public boolean isVideo() {
		
		return getUpnpClass().startsWith("object.item.videoItem");
	}

	public String matchRes(String[] sink, boolean remote) {

		return matchRes(sink, new TreeSet(), remote);
	}
	
	/**
	 * The inner loop accepts every resource while no URI has been taken yet, so the first res
	 * child with a non-empty sink wins and every later one is removed from the item. With an empty
	 * sink array no resource is kept. For each removed resource, the MIME field of its
	 * protocolInfo is added to unsupported. If remote is set, the kept URI is rewritten and stored
	 * back as res.
	 */
	public String matchRes(String[] sink, Set<String> unsupported, boolean remote) {

		//for debugging
		
		String supported = "";
		for(int i = 0;i < sink.length;i++) {
			supported += "," + sink[i];
		}
		
		//take the first resource, remove all others
		Node item = UpnpUtil.getFirstNodeByTagName(mMetaData, "item");
		if(item != null) {

			String resURI = null;
			
			NodeList resList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
			for(Node res : resList) {
	
				boolean found = false;
				String protocol = res.getAttributeValue("protocolInfo");
	
				String proto = protocol.toLowerCase();
	
				for(int i = 0;i < sink.length;i++) {
	
					boolean match;
					
					//every resource matches
					match = true;
	
					//take the first matching value
					if(match && resURI == null) {
	
						if(resURI == null) resURI = res.getValue();
						found = true;
						break;
					}
				}
				
				if(!found) {
	
					try {
					// The MIME type lies between the second and third ':'; for
					// "http-get:*:audio/mpeg:*" the colons at 10 and 21 give "audio/mpeg". A
					// malformed string throws inside the try and adds nothing.
					int idx0 = proto.indexOf(':', proto.indexOf(':') + 1);
					int idx1 = proto.indexOf(':', idx0 + 1);
					
					unsupported.add(proto.substring(idx0 + 1, idx1));
					}
					catch(Exception ex) {
						
					}
					
					//no match, so remove node from DIDL structure
					item.removeNode(res);
				}
			}
			
			if(resURI != null && remote) {
			
				resURI = getRemoteUri(resURI);
				setRes(resURI);
			}
			
			if(resURI == null) resURI = "";
			
			return resURI;
		}
		return "";
	}
	
	
	//keeps only the first resource whose protocol matches one of the sink patterns
	public String matchCache(String[] sink, boolean remote) {

		//for debugging
		
		if(sink.length == 0) return "";
		
		String supported = "";
		for(int i = 0;i < sink.length;i++) {
			supported += "," + sink[i];
		}
		
		Node item = UpnpUtil.getFirstNodeByTagName(mMetaData, "item");
		if(item == null) return "";

		Node resNode = null;
		
		NodeList resList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
		for(Node res : resList) {
			
			if(resNode != null) break;
			String protocol = res.getAttributeValue("protocolInfo");

			String proto = protocol.toLowerCase();

			//compare all possible to all possible
			for(int i = 0;i < sink.length;i++) {

				boolean match = false;
				try {
				match = proto.matches(sink[i]);
				}
				catch(Exception ex) {}

				if(match) {
					resNode = res;
					break;
				}
			}
		}

		if(resNode == null) return "";
		
		//remove non-chosen resources from item
		for(Node res : resList) {
			
			if(res == resNode) continue;
			item.removeNode(res);
		}
		
		String resURI = resNode.getValue();
		
		if(remote) {
			resURI = getRemoteUri(resURI);
			setRes(resURI);
		}
		
		return resURI;
	}
	
	/**
	 * Example: a nrAudioChannels value of 2 gives "2ch"; a missing or zero value gives "".
	 */
	public String getCh() {
		
		int ch = Util.toInt(getMetaData(mMetaData, CHANNEL_NR), 0);
		if(ch == 0) return "";
		return String.format("%dch", ch);
	}

	/**
	 * Dividing by 125 converts bytes per second to kilobits per second (×8/1000), so 16000 gives
	 * "128kps"; zero or missing gives "".
	 */
	public String getBps() {
		
		int br = Util.toInt(getMetaData(mMetaData, BITRATE), 0);
		if(br == 0) return "";
		return String.format("%dkps", br / 125);
	}

	/**
	 * Example: 44100 gives "44.1kHz", formatted in the default locale, so the decimal separator
	 * can differ.
	 */
	public String getKhz() {
		
		int fr = Util.toInt(getMetaData(mMetaData, FREQUENCY), 0);
		if(fr == 0) return "";
		return String.format("%.1fkHz", (float)fr / 1000);
	}

	/**
	 * Returns the third colon-separated field of protocolInfo, for example "audio/mpeg"; malformed
	 * input leaves "".
	 */
	public String getMime() {
		
		String info = getMetaData(mMetaData, PROTOCOL);
		String s = "";
		try {
		int idx0 = info.indexOf(':', info.indexOf(':') + 1);
		int idx1 = info.indexOf(':', idx0 + 1);
		s = info.substring(idx0 + 1, idx1);
		}
		catch(Exception ex) {}
		return s;
	}

	/**
	 * Takes the text between the '/' after the second colon and the third colon, upper-cased, so
	 * "http-get:*:audio/mpeg:*" gives "MPEG".
	 */
	public String getShortMime() {
		
		String info = getMetaData(mMetaData, PROTOCOL);
		String s = "";
		try {
		int idx0 = info.indexOf(':', info.indexOf(':') + 1);
		idx0 = info.indexOf('/', idx0 + 1);
		int idx1 = info.indexOf(':', idx0 + 1);
		s = info.substring(idx0 + 1, idx1).toUpperCase();
		}
		catch(Exception ex) {}
		return s;
	}

	/**
	 * Fills in placeholder title, protocol and artist values, so that later formatting and
	 * resource matching have something to work with.
	 */
	public void completeObjectInfo() {

		if(getTitle() == "") setTitle("Unknown Title");
		if(getMetaData(PROTOCOL) == "") setMetaData(PROTOCOL, "http-get:*:audio/mpeg:*");
		if(getArtist() == "") setArtist("Unknown Artist");
	}
	
	//forms the simplified metadata
	public Node simplify(MediaObject mediaObj) {
		
		return new Node(mediaObj.getMetaData(), simpleTags);
	}

	public void setMetaData(String tag, String value) {
		
		setMetaData(mMetaData, tag, value);
	}

	public void setMetaData(Node metaData) {
		
		mMetaData = metaData;
	}
	
	public int getFlags() {
		return mFlags;
	}

	public void setFlags(int flags) {
		mFlags = flags;
	}

	/**
	 * True unless the hidden bit is set or the UPnP class ends in "Broadcast".
	 */
	public boolean isDownloadable() {

		String cls = getUpnpClass();
		return !getHidden() && !cls.endsWith("Broadcast");
	}
	public boolean getEditable() {
		return (mFlags & EDITABLE) == EDITABLE;
	}

	public void setEditable(boolean editable) {
		mFlags = (editable ? mFlags | EDITABLE : mFlags & ~EDITABLE);
	}

	public boolean getFinished() {
		return (mFlags & FINISHED) == FINISHED;
	}

	public void setLocked(boolean locked) {
		mFlags = (locked ? mFlags | LOCKED : mFlags & ~LOCKED);
	}

	/**
	 * Prefetching is allowed only while the locked bit is clear.
	 */
	public boolean isPrefetchable() {
		return (mFlags & LOCKED) != LOCKED;
	}

	public void setFinished(boolean finished) {
		mFlags = (finished ? mFlags | FINISHED : mFlags & ~FINISHED);
	}

	private boolean getHidden() {
		return (mFlags & HIDDEN) == HIDDEN;
	}
	
	/**
	 * The flag is stored inverted: downloadable clears HIDDEN, and not downloadable sets it.
	 */
	public void setDownloadable(boolean downl) {
		mFlags = (downl ? mFlags & ~HIDDEN : mFlags | HIDDEN);
	}
	public boolean getMark() {
		return (mFlags & MARK) == MARK;
	}

	public void setMark(boolean mark) {
		mFlags = (mark ? mFlags | MARK : mFlags & ~MARK);
	}
	
	public boolean getTransient() {
		return (mFlags & TRANSIENT) == TRANSIENT;
	}

	public void setTransient(boolean trans) {
		mFlags = (trans ? mFlags | TRANSIENT : mFlags & ~TRANSIENT);
	}
	
	public String getPlayingRendererUDN() {
		return mPlayingRendererUDN;
	}
	
	public void setPlayingRendererUDN(String name) {
		if(name != null)mPlayingRendererUDN = name;
	}
	
	public String getPlayingRendererName() {
		return mPlayingRendererName;
	}

	/**
	 * Example: "Living Room" becomes "Livin"; names of five characters or fewer are returned
	 * whole.
	 */
	public String getPlayingRendererNameCut() {
		// Max length of Item name is 5.
		int length = mPlayingRendererName.length();
		if(length > 5) {
			length = 5;
		}
		return mPlayingRendererName.substring(0, length);
	}

	public void setPlayingRendererName(String name) {
		if(name != null)mPlayingRendererName = name;
	}
	
	public boolean getPlaying() {
		return (mFlags & PLAYING) == PLAYING;
	}

	public void setPlaying(boolean playing) {
		mFlags = (playing ? mFlags | PLAYING : mFlags & ~PLAYING);
	}
	
	public boolean getSequenced() {
		return (mFlags & SEQUENCED) == SEQUENCED;
	}

	public void setSequenced(boolean sequenced) {
		mFlags = (sequenced ? mFlags | SEQUENCED : mFlags & ~SEQUENCED);
	}
	
	
	public boolean getTemporary() {
		return (mFlags & TEMPORARY) == TEMPORARY;
	}

	public void setTemporary(boolean temporary) {
		mFlags = (temporary ? mFlags | TEMPORARY : mFlags & ~TEMPORARY);
	}


	/**
	 * Artist names with the preferred role are used first; failing that, names with any other
	 * role, including none; and only then names with nextRole. So getAlbumArtist on an item with
	 * only Performer and Composer entries returns the Composer names. The chosen names are joined
	 * with ", ".
	 */
	public String getPreferredArtistRole(String prefRole, String nextRole) {

		List<String> pref = new LinkedList<String>();
		List<String> next = new LinkedList<String>();
		List<String> rest = new LinkedList<String>();
		NodeList artistList = UpnpUtil.getNodesByTagName(mMetaData, ARTIST);

		for(Node artistNode : artistList) {

			String name = artistNode.getValue();
			String role = artistNode.getAttributeValue("role");
			if(role.equals(prefRole))
				pref.add(name);
			else if(role.equals(nextRole))
				next.add(name);
			else
				rest.add(name);
		}
		
		if(pref.size() > 0) ;
		else if(rest.size() > 0)
			pref = rest;
		else 
			pref = next;

		return Util.join(", ", pref);
	}
		
	public String getPerformerArtist() {
		
		return getPreferredArtistRole("Performer", "AlbumArtist");
	}

	public String getAlbumArtist() {
		
		return getPreferredArtistRole("AlbumArtist", "Performer");
	}

	/**
	 * Lists every rawMetaTags key that has a value, as "key:   value", with a blank line between
	 * entries.
	 */
	public String toRawInfo() {
		
		String info = "";
		for(int i = 0;i < rawMetaTags.length;i++) {
			
			String val = getMetaData(rawMetaTags[i]);
			if(val != "") info += rawMetaTags[i] + ":   " + val + "\n\n";
		}

	return info;
	}
	
	public String toInfo(Context context) {
		
		String info = "";
		for(int i = 0;i < metaTags.length;i++) {
			
			TagDescr td = metaTags[i];
			String val = getMetaData(td.tag);
			if(val != "") {
			
				String descr = "<i>" + context.getResources().getString(td.descr) + "</i>";
				info += descr + ": " + val + "<br/>";
			}
		}
		
		return info;
	}
	
	/**
	 * Parses the DIDL and appends all containers before all items, each wrapped in its own
	 * MediaObject that shares the given server and replaces the default empty item node. Any
	 * Throwable stops processing, and the queue is returned with whatever was added so far.
	 */
	public static MediaQueue didl2queue(String didl, DeviceIfc server) {
		
		MediaQueue queue = new MediaQueue();

		Node doc = UpnpUtil.string2Node(didl);
		
		try {
			NodeList clist = UpnpUtil.getNodesByTagName(doc, "container");
			NodeList ilist = UpnpUtil.getNodesByTagName(doc, "item");
		
			queue.ensureCapacity(clist.size() + ilist.size());

			for(Node md : clist) {

				MediaObject mo = new MediaObject();
				mo.setDevice(server);
				mo.setMetaData(md);

				queue.add(mo);
			}
			for(Node md : ilist) {

				MediaObject mo = new MediaObject();
				mo.setDevice(server);
				mo.setMetaData(md);

				queue.add(mo);
			}
		}
		catch (Throwable e) {
		}
		
		return queue;
	}
	
	
	@Override
	public String toString() {
		return mMetaData.toString();
	}

	@Override
	public void finalize() {
						
		//remove temporary download files
		String res = getRes();
		if(getTemporary() && res.startsWith("file://")) {
			File file = new File(res.substring(7));
			try {
				file.delete();
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns null unless the device is a LocalMediaServer.
	 */
	LocalMediaServer getLocalServer() {
		
		return (getDevice() instanceof LocalMediaServer ? (LocalMediaServer)getDevice() : null); 
	}
	
	/**
	 * Only a LocalMediaServer device can rewrite the URI; otherwise the input comes back
	 * unchanged.
	 */
	public String getRemoteUri(String uri) {

		LocalMediaServer server = getLocalServer();
		if(server != null) {
			System.out.println("--- getRemoteUri have server");
			uri = server.getRemoteUri(uri);
		}
		else {
			System.out.println("--- getRemoteUri no server");
		}
		
		return uri;
	}

}
