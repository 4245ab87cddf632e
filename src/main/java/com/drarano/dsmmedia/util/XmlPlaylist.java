/*
 * Reads and writes playlists as DIDL-style XML. Each item element becomes a MediaObject in a
 * MediaQueue, and write emits every queued object's metadata node inside a playlist and trackList
 * wrapper. The readers return whatever queue they have built when the URL, parsing or item
 * conversion fails, so callers get an empty or partial queue instead of an exception. The
 * sil:flags metadata carries each object's flags from a write to a later read.
 */
package com.drarano.dsmmedia.util;

import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.NodeList;
import com.drarano.dsmmedia.cybergarage.xml.Parser;
import com.drarano.dsmmedia.cybergarage.xml.ParserException;
import com.drarano.dsmmedia.cybergarage.xml.parser.XmlPullParser;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.dlna.UpnpUtil;
import com.drarano.dsmmedia.dlna.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class XmlPlaylist {
	public final static String EXT = ".didl";

	private final static String TAG = "XmlPlaylist";

	final static private String FLAGS = "sil:flags";

	/**
	 * Package-private reader that fetches and parses from a URL; a malformed URL gives an empty
	 * queue.
	 */
	static MediaQueue read(String url) {
		MediaQueue queue = new MediaQueue();
		Parser didlParser = new XmlPullParser();
		URL u = null;
		try {
			u = new URL(url);
		} catch (Exception ex) {
			return queue;
		}
		Node rootElem = null;
		try {
			rootElem = didlParser.parse(u);
		} catch (ParserException e) {
			return queue;
		}
		// An exception partway through the loop keeps the items already added.
		try {
			NodeList nl = UpnpUtil.getNodesByTagName(rootElem, "item");
			for (Node ci : nl) {
				MediaObject mo = new MediaObject(ci);
				// Flags come from the sil:flags metadata, with 0 passed as the fallback value.
				mo.setFlags(Util.toInt(mo.getMetaData(FLAGS), 0));
				queue.add(mo);
			}
			return queue;
		} catch (Exception ex) {
		}
		return queue;
	}

	public static MediaQueue read(InputStream stream) {
		MediaQueue queue = new MediaQueue();
		XmlPullParser didlParser = new XmlPullParser();
		Node rootElem = null;
		try {
			// Uses the relaxed parse; a null root is handled the same way as a parse failure.
			rootElem = didlParser.parseRelaxed(stream);
		} catch (ParserException e) {
			return queue;
		}
		if (rootElem == null)
			return queue;
		try {
			NodeList nl = UpnpUtil.getNodesByTagName(rootElem, "item");
			for (Node ci : nl) {
				MediaObject mo = new MediaObject(ci);
				mo.setFlags(Util.toInt(mo.getMetaData(FLAGS), 0));
				queue.add(mo);
			}
		} catch (Exception ex) {
		}
		return queue;
	}

	public static void write(MediaQueue playlist, OutputStream stream) throws IOException {
		// Closing this writer also closes the caller's stream; a failed write closes it too and is
		// passed on to the caller.
		OutputStreamWriter out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<playlist version=\"1\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:sil=\"http://playlist.example/silanoid/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
					+ "<trackList>\n");
			for (int i = 0; i < playlist.size(); i++) {
				MediaObject mo = playlist.get(i);
				// Write changes each object's metadata: it stores the device UDN so it travels
				// with the written item.
				if (mo.getDevice() != null)
					mo.setMetaData("sil:serverUDN", mo.getDevice().getUDN());
				// Only bits in the mask 0x74 are kept, so flags 0xFF are written as 116.
				mo.setMetaData(FLAGS, String.valueOf(mo.getFlags() & 0x74));
				Node rootNode = mo.getMetaData();
				out.write(rootNode.toString() + "\n");
			}
			out.write("</trackList>\n" + "</playlist>\n");
			// Closing flushes the writer's buffered text; without it the tail of the output may
			// never reach the stream.
			out.close();
		} catch (IOException ex) {
			stream.close();	// the writer's own close may fail before it reaches the stream
			throw ex;
		}
	}

}
