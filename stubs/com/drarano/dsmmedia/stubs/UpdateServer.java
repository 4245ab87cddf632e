/*
 * Stand-in for the app's update server, which util/MyAutoUpdate asks for the latest version and
 * service/UpgradeService downloads the new package from. Plain HTTP on 127.0.0.1:
 *   GET /version        the latest version code, as plain text (2 unless told otherwise)
 *   GET /dsmmedia.apk   the package of that version: a small zip holding its version, with Content-Length
 * Told to, it answers 404 to both (no update server).
 * Start: java com.drarano.dsmmedia.stubs.UpdateServer [port [version]]   (port 18081 by default)
 */
package com.drarano.dsmmedia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
	public static final int PORT = 18081;

	private final int port;
	private volatile String version = "2";
	private volatile boolean notFound;
	private HttpServer server;

	public UpdateServer(int port) {
		this.port = port;
	}

	/** The version code that /version answers and the package holds. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** True: every request gets 404. */
	public void setNotFound(boolean notFound) {
		this.notFound = notFound;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				if (!notFound && path.equals("/version")) {
					RadioDirectory.reply(ex, "text/plain", (version + "\n").getBytes("UTF-8"));
				} else if (!notFound && path.equals("/dsmmedia.apk")) {
					RadioDirectory.reply(ex, "application/vnd.android.package-archive", pack(version));
				} else {
					ex.sendResponseHeaders(404, -1);
					ex.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		UpdateServer update = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		if (args.length > 1) {
			update.setVersion(args[1]);
		}
		update.start();
		System.out.println("update server on http://127.0.0.1:" + update.port + "/ (version " + update.version + ")");
	}

	/** The package: a zip with one entry, "version", holding the version code. */
	static byte[] pack(String version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		ZipEntry entry = new ZipEntry("version");
		entry.setTime(0);   // the same bytes at every download, as a file on a real server
		zip.putNextEntry(entry);
		zip.write((version + "\n").getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}
}
