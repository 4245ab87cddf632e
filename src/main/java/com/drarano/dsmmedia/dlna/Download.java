/*
 * Picks a resource URL from a media object's res elements, derives a target file on external
 * storage, and copies the stream there. matchRes must run before fileName, because the directory
 * and extension come from the matched protocol. cacheUrl chains matchRes, fileName in temporary
 * mode, and download, and returns the path or "". guiDownload copies to a given path on a new
 * thread and then asks the media scanner to index the file.
 */
package com.drarano.dsmmedia.dlna;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.NodeList;
import com.drarano.dsmmedia.service.CyberService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public class Download {

	private static final String TAG = "Download";

	private CyberService mApp;
	private MediaObject mObj;
	private String mRes = "";
	private String mExt = "";
	private String mDir = "Download";

	/**
	 * Read in pairs: each even entry is replaced by the entry after it, e.g. ':' becomes '_' and
	 * '<' becomes '['.
	 */
	private static final String txt_dos[] = {
		"\"", "-", "*", "+", "/", "_", ":", "_", "<", "[", ">", "]", "?", "_", "\\", "_", "|", "_"
	};
	
	public Download(CyberService app, MediaObject obj) {
		mApp = app;
		mObj = obj;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	public String cacheUrl() {
		mTemporary = true;
		matchRes();
		return fileName() ? (download(mRes, mFile) ? mFile.getPath() : "") : "";
	}

	public void downloadUrl() {
		matchRes();
		fileName();
	}

	/**
	 * The first res element whose lowercased protocolInfo matches a pattern wins, checked in
	 * MediaObjectType.protocols order. On no match it returns false and the defaults stay: empty
	 * URL and extension, "Download" directory.
	 */
	boolean matchRes() {
		NodeList nl = UpnpUtil.getNodesByTagName(mObj.getMetaData(), "res");
		for (Node nd : nl) {
			String pi = nd.getAttributeValue("protocolInfo").toLowerCase();
			for (int j = 0; j < MediaObjectType.protocols.length; j++) {
				MediaObjectType.Protocol p = MediaObjectType.protocols[j];
				if (pi.matches(p.pattern)) {
					mRes = nd.getValue();
					mDir = p.directory;
					mExt = p.extension;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Example: "AC/DC: Live?" becomes "AC_DC_ Live_". A name made only of dots has them all turned
	 * into underscores.
	 */
	static String fatFileName(String str) {
		for (int i = 0; i < txt_dos.length; i += 2) {
			str = str.replace(txt_dos[i], txt_dos[i + 1]);
		}
		if (str.matches("\\.+"))
			str = str.replace(".", "_");
		return str;
	}

	private boolean mTemporary = false;
	private File mFile;
	private SharedPreferences mPrefs;

	private static final String CACHE_DIR = "UPnPlayCache";

	/**
	 * Returns false unless external storage is mounted. A permanent path is
	 * storage/[dwn_subdir]/directory/[album]/title.ext, and no directories are created here. A
	 * temporary file is created in the cache directory, and any failure there returns false.
	 */
	boolean fileName() {
		boolean r = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mFile = Environment.getExternalStorageDirectory();
			if (mTemporary) {
				try {
					mFile = new File(mFile,CACHE_DIR);
					mFile.mkdirs();
					mFile = File.createTempFile("upnplay", "." + mExt, mFile);
					r = true;
				} catch (Exception e) {}
			} else {
				String subdir = mPrefs.getString("dwn_subdir","");
				if (!subdir.equals(""))
					mFile = new File(mFile, subdir);
				mFile = new File(mFile, mDir);
				String album = mObj.getAlbum();
				if (!album.equals(""))
					mFile = new File(mFile,fatFileName(album));
				mFile = new File(mFile,fatFileName(mObj.getTitle()) + (mExt.equals("") ? "" : "." + mExt));
				r = true;
			}
		}
		return r;
	}

	/**
	 * Returns false for a null file or any IOException. It creates the parent directories, then
	 * copies byte by byte through 8192-byte buffers.
	 */
	boolean download(String res, File file) {
		boolean r = false;
		if (file != null) {
			file.getParentFile().mkdirs();
			InputStream is = null;
			OutputStream fos = null;
			try {
				URL url = new URL(res);
				URLConnection con = url.openConnection();
				con.connect();
				is = con.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 8192);
				fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
				int datum;
				while ((datum = bis.read()) != -1) {
					bos.write(datum);
				}
				bos.flush();
				bis.close();
				is.close();
				bos.close();
				fos.close();
				r = true;
			} catch (IOException err) {
			} finally {
				// a failed transfer closes its streams too
				try {
					if (is != null) is.close();
					if (fos != null) fos.close();
				} catch (IOException err) {}
			}
		}
		return r;
	}

	/**
	 * scanFile is looked up through reflection, with the listener class loaded by name. A failed
	 * download skips the scan, and errors during the scan are ignored; nothing is reported back to
	 * the caller.
	 */
	void guiDownload(final String res, final String path) {
		new Thread (new Runnable() {
			public void run() {
				boolean r = download(res, new File(path));
				if (r) {
					String p [] = { path };
					try {
						Class<MediaScannerConnection> c = MediaScannerConnection.class; 
						@SuppressWarnings("unchecked")
						Class<MediaScannerConnection.OnScanCompletedListener> l = 
							(Class<MediaScannerConnection.OnScanCompletedListener>) Class.forName(
								"android.media.MediaScannerConnection$OnScanCompletedListener"); 
						Method m = c.getMethod(
					    	"scanFile",
					    	new Class[] { Context.class, String[].class, String[].class, l }
						);
						m.invoke(null, new Object[] { mApp, p, null, null });
					} catch (Exception e) {}
				}
			}
		}).start();
	}

}
