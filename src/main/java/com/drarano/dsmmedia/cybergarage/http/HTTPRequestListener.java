/*
 * Callback interface that is handed an HTTPRequest through httpRequestRecieved.
 */
package com.drarano.dsmmedia.cybergarage.http;

public interface HTTPRequestListener
{
	public void httpRequestRecieved(HTTPRequest httpReq);
}
