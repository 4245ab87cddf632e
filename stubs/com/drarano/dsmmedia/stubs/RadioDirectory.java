/*
 * Stand-in for the internet-radio directory that dlna/ShoutCastServer browses (a SHOUTcast-style
 * "yp" directory) and for the radio stations behind it. Plain HTTP on 127.0.0.1:
 *   GET /sbin/newxml.phtml                 genre list: <genrelist><genre name=".."/>...</genrelist>
 *   GET /sbin/newxml.phtml?genre=<genre>   the stations of a genre
 *   GET /sbin/newxml.phtml?search=<word>   the stations whose name or genre holds the word
 *                                          (both: <stationlist><tunein base=".."/><station .../>...)
 *   GET /sbin/tunein-station.pls?id=<id>   the station's tune-in playlist (PLS)
 *   GET /stream/<id>                       the station's stream: half a second of a tone (WAV)
 * Start: java com.drarano.dsmmedia.stubs.RadioDirectory [port]   (port 18082 by default)
 */
package com.drarano.dsmmedia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Locale;

public class RadioDirectory {
	public static final int PORT = 18082;

	/** id, name, genre, bitrate (kbit/s) */
	static final String[][] STATIONS = {
			{ "101", "Blue Hour Jazz", "Jazz", "128" },
			{ "102", "Late Night Sax", "Jazz", "64" },
			{ "201", "Garage Rock FM", "Rock", "128" },
			{ "202", "Rock Ballads", "Rock", "96" },
			{ "301", "Baroque Hall", "Classical", "192" } };

	static final String MIME = "audio/x-wav";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String genre = param(ex, "genre"), search = param(ex, "search"), id = param(ex, "id");
				if (path.equals("/sbin/newxml.phtml") && genre == null && search == null) {
					StringBuilder sb = new StringBuilder("<genrelist>");
					for (int i = 0; i < STATIONS.length; i++)
						if (i == 0 || !STATIONS[i][2].equals(STATIONS[i - 1][2]))
							sb.append("<genre name=\"").append(STATIONS[i][2]).append("\"/>");
					reply(ex, "text/xml", sb.append("</genrelist>").toString().getBytes("UTF-8"));
				} else if (path.equals("/sbin/newxml.phtml")) {
					StringBuilder sb = new StringBuilder(
							"<stationlist><tunein base=\"/sbin/tunein-station.pls\"/>");
					for (String[] s : STATIONS)
						if (genre != null ? s[2].equals(genre) : matches(s, search))
							sb.append("<station name=\"").append(s[1]).append("\" mt=\"").append(MIME)
									.append("\" id=\"").append(s[0]).append("\" br=\"").append(s[3])
									.append("\" genre=\"").append(s[2]).append("\"/>");
					reply(ex, "text/xml", sb.append("</stationlist>").toString().getBytes("UTF-8"));
				} else if (path.equals("/sbin/tunein-station.pls") && station(id) != null) {
					InetSocketAddress local = ex.getLocalAddress();
					String pls = "[playlist]\nnumberofentries=1\nFile1=http://"
							+ local.getAddress().getHostAddress() + ":" + local.getPort() + "/stream/" + id
							+ "\nTitle1=" + station(id)[1] + "\nLength1=-1\nVersion=2\n";
					reply(ex, "audio/x-scpls", pls.getBytes("UTF-8"));
				} else if (path.startsWith("/stream/") && station(path.substring(8)) != null) {
					reply(ex, MIME, tone());
				} else {
					ex.sendResponseHeaders(404, -1);
					ex.close();
				}
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("radio directory on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
	}

	/** An empty word finds nothing. */
	static boolean matches(String[] station, String word) {
		String w = word.toLowerCase(Locale.ROOT);
		return w.length() > 0 && (station[1].toLowerCase(Locale.ROOT).contains(w)
				|| station[2].toLowerCase(Locale.ROOT).contains(w));
	}

	static String[] station(String id) {
		for (String[] s : STATIONS)
			if (s[0].equals(id))
				return s;
		return null;
	}

	static String param(HttpExchange ex, String name) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&"))
				if (kv.startsWith(name + "="))
					return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
		return null;
	}

	static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Half a second of a 440 Hz tone: 8 kHz, 8 bit, mono WAV (4 KB). */
	static byte[] tone() {
		int n = 4000;
		byte[] wav = new byte[44 + n];
		String head = "RIFF....WAVEfmt ";
		for (int i = 0; i < 16; i++)
			wav[i] = (byte) head.charAt(i);
		le(wav, 4, 36 + n);
		le(wav, 16, 16);
		le(wav, 20, 1 | (1 << 16)); // PCM, mono
		le(wav, 24, 8000);
		le(wav, 28, 8000);
		le(wav, 32, 1 | (8 << 16)); // block align 1, 8 bits
		String data = "data";
		for (int i = 0; i < 4; i++)
			wav[36 + i] = (byte) data.charAt(i);
		le(wav, 40, n);
		for (int i = 0; i < n; i++)
			wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000));
		return wav;
	}

	static void le(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}
}
