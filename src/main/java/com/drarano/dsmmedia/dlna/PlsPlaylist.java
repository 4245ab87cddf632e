/*
 * Reads PLS-style playlists line by line from an HTTP URL or from a stream. read turns each File
 * entry into a broadcast audio MediaObject. readStation instead adds a res node for each File or
 * Ref line to an existing station, taking protocolInfo and bitrate from its sil:mt and sil:br
 * metadata. The URL variants send a GET with a 10 second read timeout and give null or false on
 * any exception.
 */
package com.drarano.dsmmedia.dlna;

import com.drarano.dsmmedia.cybergarage.xml.Node;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The PlsPlaylist class contains methods used to read PLS playlists
 */
public class PlsPlaylist {
	private static final String TAG = "PlsPlaylist";

	public static final String EXT = ".pls";

	static final String upnp_pls[] = {};

	static MediaQueue read(URL url) {
		MediaQueue media = new MediaQueue();
		try {
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();

			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("Content-Length", "0");
			urlCon.setReadTimeout(10000);

			if (url.getHost() != null) {
				urlCon.setRequestProperty("HOST", url.getHost());
			}

			InputStream urlIn = urlCon.getInputStream();
			media = read(urlIn);
			urlIn.close();
			urlCon.disconnect();
		} catch (Exception e) {
			media = null;
		}
		return media;
	}

	static MediaQueue read(InputStream in) {
		MediaQueue media = new MediaQueue();
		BufferedInputStream bin = new BufferedInputStream(in, 8192);
		String file = null;
		String duration = "0:00:00";
		String title = "";
		String line;
		// Entries are grouped by line order, not by number suffix: with File1, Title1, Length1,
		// File2, the first object gets Title1 and Length1. Title and Length also carry over to
		// later files that lack their own.
		while ((line = readLine(bin)) != null) {
			if (line.startsWith("Length")) {
				duration = line.substring(line.indexOf('=') + 1);
				// A length containing '-', such as -1, becomes 0:00:00. Otherwise seconds gain
				// three zeros to become milliseconds, e.g. 215 becomes 215000 for ms2upnp.
				if (duration.indexOf('-') >= 0)
					duration = "0:00:00";
				else
					duration = UpnpUtil.ms2upnp(duration + "000");
			} else if (line.startsWith("Title")) {
				title = line.substring(line.indexOf('=') + 1);
			} else if (line.startsWith("File")) {
				// Each File line completes the previous entry, so the last entry is added after
				// the loop.
				if (file != null) {
					media.add(completeObject(file, duration, title));
				}
				file = line.substring(line.indexOf('=') + 1);
			}
		}
		if (file != null)
			media.add(completeObject(file, duration, title));
		return media;
	}

	public static boolean readStation(MediaObject station) {
		boolean retVal = false;
		try {
			station.getMetaData("sil:url");
			URL url = new URL(station.getMetaData("sil:url"));
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();

			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("Content-Length", "0");
			urlCon.setReadTimeout(10000);

			if (url.getHost() != null) {
				urlCon.setRequestProperty("HOST", url.getHost());
			}

			InputStream urlIn = urlCon.getInputStream();
			retVal = readStation(station, urlIn);
			urlIn.close();
			urlCon.disconnect();
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}

	static boolean readStation(MediaObject station, InputStream in) {
		BufferedInputStream bin = new BufferedInputStream(in, 8192);
		String line;
		boolean retVal = false;

		// add protocolinfo
		String protocolInfo = null;
		String mt = station.getMetaData("sil:mt");
		if (!mt.equals(""))
			protocolInfo = "http-get:*:" + mt + ":*";

		// add bitrate
		String bitrate = station.getMetaData("sil:br");
		if (!bitrate.equals("")) {
			// sil:br is taken as kilobits per second; times 125 gives bytes per second, e.g. 128
			// becomes 16000.
			int kbps = Util.toInt(bitrate, 0);
			bitrate = String.valueOf(kbps * 125);
		} else
			bitrate = null;

		while ((line = readLine(bin)) != null) {
			// Each matching line adds another res node, and the method returns true once any node
			// is added.
			if (line.startsWith("File") || line.startsWith("Ref")) {
				String file = line.substring(line.indexOf('=') + 1);
				Node res = MediaObject.addMetaData(station.getMetaData(),
						"res", file);
				if (protocolInfo != null)
					res.addAttribute("protocolInfo", protocolInfo);
				if (bitrate != null)
					res.addAttribute("bitrate", bitrate);
				res.addAttribute("duration", "0:00:00");
				retVal = true;
			}
		}

		return retVal;
	}

	static MediaObject completeObject(String file, String duration, String title) {
		MediaObject obj = new MediaObject();
		obj.setId(file);
		obj.setTitle(title);
		obj.setUpnpClass("object.item.audioItem.audioBroadcast");
		obj.setRes(file);
		obj.setMetaData("res@duration", duration);

		return obj;
	}

	/**
	 * Reads one byte at a time up to a line feed (10), dropping carriage returns (13) so that CRLF
	 * and LF endings both work. A last line without a line feed is still returned. The result is
	 * null when the stream is already at its end or a read throws.
	 */
	static String readLine(BufferedInputStream in) {
		String s = null;
		ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
		byte[] readBuf = new byte[1];

		try {
			int readLen = in.read(readBuf);
			if (readLen < 0)
				return s;
			while (readLen > 0 && readBuf[0] != 10) {
				if (readBuf[0] != 13)
					lineBuf.write(readBuf[0]);
				readLen = in.read(readBuf);
			}
		} catch (IOException ioe) {
			return s;
		}

		s = lineBuf.toString();
		return s;
	}
}
