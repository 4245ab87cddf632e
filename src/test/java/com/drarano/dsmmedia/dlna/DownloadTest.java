package com.drarano.dsmmedia.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarano.dsmmedia.service.CyberService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Fetching a resource to a file (Download) and into memory (HttpUtil). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void aDownloadFetchesTheGivenUrlIntoTheGivenFile() throws Exception {
		CyberService app = Robolectric.buildService(CyberService.class).get();
		File from = new File(app.getFilesDir(), "tone.mp3");
		Files.write(from.toPath(), "ID3 tone".getBytes("UTF-8"));
		File to = new File(app.getFilesDir(), "Download/Music/tone.mp3");

		assertTrue(new Download(app, new MediaObject()).download("file://" + from.getPath(), to));
		assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(to.toPath()));
	}

	@Test
	public void aTransferCutOffPartwayIsNoData() throws Exception {
		// Port 0 picks a free port, bound on loopback with a backlog of 1.
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
					// The request is read before the answer is written.
					s.getInputStream().read(new byte[1024]);
					// Chunk size 64 is hexadecimal for 100 bytes, but only the 4 bytes "half"
					// follow before the socket closes.
					out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\nhalf".getBytes("UTF-8"));
				} catch (Exception e) {
				}
			});
			answer.start();
			assertNull(HttpUtil.downloadData("http://127.0.0.1:" + server.getLocalPort() + "/tone.mp3"));
			// Waits for the answering thread before try-with-resources closes the server socket.
			answer.join();
		}
	}
}
