package com.drarano.dsmmedia.dlna;

import com.drarano.dsmmedia.cybergarage.xml.Node;
import com.drarano.dsmmedia.cybergarage.xml.Parser;
import com.drarano.dsmmedia.cybergarage.xml.ParserException;
import com.drarano.dsmmedia.cybergarage.xml.parser.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Simple utility methods for HTTP
 * 
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";

	/**
	 * Download an XML document over HTTP and parse it
	 * 
	 * @param urlString
	 *            the document URL
	 * @return the parsed root node, or null on failure
	 */
	public static Node downloadXmlNode(String urlString) {
		return downloadXmlNode(urlString, null);
	}

	/**
	 * Download an XML document over HTTP and parse it
	 * 
	 * @param urlString
	 *            the document URL
	 * @param property
	 *            request headers as alternating name and value entries
	 * @return the parsed root node, or null on failure
	 */
	public static Node downloadXmlNode(String urlString, Vector<String> property) {
		Node node = null;
		HttpURLConnection conn = null;
		try {
			URL aURL = new URL(urlString);
			Parser parser = new XmlPullParser();
			conn = (HttpURLConnection) aURL.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			if (property != null) {
				for (int i = 0; i + 1 < property.size(); i = i + 2) {
					conn.setRequestProperty(property.get(i), property.get(i + 1));
				}
			}

			conn.connect();
			InputStream is = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 8192);

			node = parser.parse(bis);
			bis.close();
			is.close();
		} catch (IOException ex) {
		} catch (ParserException e) {
		} catch (Throwable e) {
			return node;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return node;
	}

	public static byte[] downloadData(String urlstring) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HttpURLConnection conn = null;

		try {
			URL aURL = new URL(urlstring);
			conn = (HttpURLConnection) aURL.openConnection();

			conn.setConnectTimeout(60000);
			conn.connect();
			InputStream is = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 16384);

			int n;
			byte[] buf = new byte[1024];
			while ((n = bis.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}

			bis.close();
			is.close();

		} catch (IOException e) {
			if (conn != null)
				conn.disconnect();
			return null;
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();
			return null;
		} catch (Throwable e) {
			if (conn != null)
				conn.disconnect();
			return null;
		}
		if (conn != null)
			conn.disconnect();
		return bos.toByteArray();
	}

	/**
	 * Send http get request
	 * 
	 * @param endpoint
	 *            full URL starting with http://
	 * @param requestParameters
	 *            query string appended after "?", may be null
	 * @return the response body without line breaks, or null on failure
	 */
	public static String sendGetRequest(String endpoint,
			String requestParameters) {
		String result = null;
		Boolean isHttpRequest = endpoint.startsWith("http://");
		try {
			if (isHttpRequest) {
				StringBuffer data = new StringBuffer();

				String urlStr = endpoint;
				if (requestParameters != null && requestParameters.length() > 0) {
					urlStr += "?" + requestParameters;
				}
				URL url = new URL(urlStr);
				URLConnection conn = url.openConnection();
				InputStreamReader r = new InputStreamReader(conn
						.getInputStream());
				BufferedReader rd = new BufferedReader(r);
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();
				result = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean testURI(String uri) {
		try {
			String defaultUri = "http://www.google.com/";
			if (uri.equals("")) {
				uri = defaultUri;
			}
			URL url = new URL(uri);

			HttpURLConnection uc = (HttpURLConnection) url.openConnection();

			uc.setRequestProperty("User-agent", "IE/6.0");

			uc.setReadTimeout(30000);
			uc.connect();

			int status = uc.getResponseCode();
			uc.disconnect();
			switch (status) {
			case HttpURLConnection.HTTP_OK:
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
