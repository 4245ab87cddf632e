/*
 * Console harness that splits server property strings with Util.splitString and prints them. The
 * constructor runs addWanServers.
 */
package com.drarano.dsmmedia.dlna;

import java.util.Vector;

public class CyberTest {

	CyberTest() {
		addWanServers();
	}

	private void addWanServers() {
		Vector<String> nc = Util.splitString("");
		for (String s : nc) {
			System.out.println("add wan: "+s);
			addServer(mediaObject(s));
		}
	}

	/**
	 * When fewer than three fields come back, the string is re-split with a placeholder name and
	 * description URL in front, so props supplies the later fields.
	 */
	public static MediaObject mediaObject(String props) {
		Vector<String> nc = Util.splitString(props);
		if (nc.size() < 3)
			nc = Util.splitString("name,http://0.0.0.0:0/description.xml," + props);
		return mediaObject(nc.get(0), nc.get(1), nc.get(2));
	}
	
	private static MediaObject mediaObject (String s1, String s2,String s3){
		System.out.println("--- props 1:"+s1);
		System.out.println("--- props 2:"+s2);
		System.out.println("--- props 3:"+s3);
		return null;
	}

	public void addServer(MediaObject obj) {
		System.out.println("addServer :" +obj.getDevice().getUDN());		
	}

}
