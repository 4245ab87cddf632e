package com.drarano.dsmmedia.dlna;

/**
 * Per-renderer metadata quirks, looked up by the renderer's manufacturer, model name and model
 * number before an item's metadata is sent to it. No renderer is known to need a change, so every
 * renderer gets the full item unchanged.
 */
public class UpnpDeviceSpecifics {

	/**
	 * Whether the renderer gets the reduced tag set (MediaObject.simpleTags).
	 */
	public static boolean simplify(String manufacturer, String modelName, String modelNumber) {
		return false;
	}

	/**
	 * Rewrites the item XML (without the DIDL-Lite envelope) for the renderer.
	 */
	public static String transcode(String itemXml, String manufacturer, String modelName, String modelNumber) {
		return itemXml;
	}
}
