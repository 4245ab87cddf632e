/*
 * Runs as a bound Android service that keeps a table of UPnP media servers and renderers and
 * fronts a Player for music, video, radio and photo playback. On create it registers the built-in
 * Android renderer, then on a background thread starts a control point and loads every image item
 * from the local media server, raising a ready flag when done. Found devices reach addUpnpDevice,
 * are wrapped in MediaObjects and stored in a static map keyed by UDN, and that key is what
 * removeDevice, onEventReceived and the renderer setters look up. Bound clients drive playback
 * through the binder, whose play methods record a playing mode and then call the Player. Status
 * goes back out as broadcasts carrying an int type under BUNDLE_TYPE_FLAG, and the service's own
 * receiver also handles connectivity changes and flag 44.
 */
package com.drarano.dsmmedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.drarano.dsmmedia.comm.Person;
import com.drarano.dsmmedia.dlna.CyberCtrlPoint;
import com.drarano.dsmmedia.dlna.DeviceIfc;
import com.drarano.dsmmedia.dlna.LocalMediaServer;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.dlna.Player;
import com.drarano.dsmmedia.dlna.PlsPlaylist;
import com.drarano.dsmmedia.dlna.RendererIfc;
import com.drarano.dsmmedia.dlna.ServerIfc;
import com.drarano.dsmmedia.dlna.UpnpCtrlPointIfc;
import com.drarano.dsmmedia.dlna.UpnpDeviceIfc;
import com.drarano.dsmmedia.localRenderer.AndroidRenderer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListMap;

public class CyberService extends Service {
	/**
	 * Handed to every client by onBind; its methods run on the service instance that created it.
	 */
	private myBinderClass mBinder = new myBinderClass();
	private Handler handler = new Handler();
	/**
	 * Used both on outgoing broadcasts and in the receiver's filter, so the service also receives
	 * its own broadcasts; only flag 44 makes it act.
	 */
	public static String CYBER_SERVICE_ACTION = "com.drarano.dsmmedia.service.CyberService";
	public static String MEDIA_SERVICE_ACTION = "com.drarano.dsmmedia.ui.MediaServerBrowserActivity";
	public static int MUSIC_MODE = 0;
	public static int VIDEO_MODE = 1;
	public static int IMAGE_MODE = 2;
	public static int RADIO_MODE = 3;
	public static int Receiver_0 = 0;
	/**
	 * Sent under BUNDLE_TYPE_FLAG in renderer-event broadcasts; the other flags sent or handled
	 * here are literals: 3, 99, 46 and 44.
	 */
	public static int RENDERER_EVENT_FLAG = 10;
	public static String BUNDLE_TYPE_FLAG = "bundleTypeFlag";
	/**
	 * Playing states kept in mPlayingMode and reported by typeIsPlaying.
	 */
	public static int STANDBY = 0;
	public static int MUSIC_PLAYING = 1;
	public static int IRADIO_PLAYING = 2;
	public static int VIDEO_PLAYING = 3;
	private static final int CWJ_HEAP_SIZE = 31457280; // 0x1e00000, 30 MB
	private static final int SYSTEM_MINI_MB = 30;
	/**
	 * Keyed by device UDN, so adding a device whose UDN is already known replaces its entry. Being
	 * static, it is shared by every instance of the service; devices are added and removed on
	 * threads of their own, so it is a concurrent map, sorted like a TreeMap.
	 */
	private static Map<String, MediaObject> mDeviceMap = new ConcurrentSkipListMap<String, MediaObject>();
	public UpnpCtrlPointIfc mCtrlPoint;
	private CyberServiceReceiver mReceiver;
	public int mRendererIndex = 0;
	private SharedPreferences mPrefs;
	private CyberService mCyberService;
	/**
	 * UDN of the built-in renderer, kept so getcCyberRendererList can leave it out.
	 */
	private String mLocalRendererUdn = "";
	/**
	 * Compared with the requested UDN by the binder's renderer setters before they switch
	 * renderers.
	 */
	private String mRendererUdn = "";
	/**
	 * Gets the UDN of each device passed to addRenderer or addServer; a LinkedList keeps
	 * duplicates, so a re-added device appears again.
	 */
	private List<String> mUpnpBlacklist = new LinkedList<String>();
	private Player mPlayer;
	/**
	 * Null until the background thread in onCreate has loaded the image items.
	 */
	private static MediaQueue mMediaList;
	/**
	 * Starts at STANDBY; the play methods set it just before calling the Player.
	 */
	private int mPlayingMode = STANDBY;
	/**
	 * These three are set together by setServerList; only the queue is read back, through
	 * getBrowserQueue.
	 */
	private MediaObject mMediaServerObject;
	private MediaQueue mMediaServerQueue;
	private boolean mMediaServerLevel;
	private static LocalMediaServer mLocalMediaServer;
	private boolean mNowPlayingButton = false;
	/**
	 * Stays false if the local server returns no image list.
	 */
	private boolean mMediaListReady = false;

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void onCreate() {
		System.out.println("--- CyberService onCreate =======================");
		mCyberService = this;
		// Made before the background thread starts, since that thread reads it for the image list.
		mLocalMediaServer = new LocalMediaServer(this);
		registerReceiver();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Done before the control point starts, so the built-in renderer's UDN is already in the
		// map and the blacklist when discovery begins.
		addLocalRenderer();
		// Control point startup can take up to 30 attempts, so it runs here together with the
		// image scan instead of on the main thread.
		new Thread(new Runnable() {
			public void run() {
				startCyberCtrlPoint();
				System.out
						.println("--- CyberService startCyberCtrlPoint end=======================");
				// this thread get all Image Item
				mMediaList = mLocalMediaServer.getAllImageItem();
				if (mMediaList == null) {
					System.out
							.println("--- CyberService onCreate mMediaList is null.");
				} else {
					mMediaListReady = true;
					System.out.println("--- CyberService onCreate mMediaList size: "
							+ mMediaList.size());
					System.out.println("--- CyberService onCreate mMediaList : "
							+ mMediaListReady);
				}
			}
		}).start();
		mPlayer = new Player(this);
		super.onCreate();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Each part is released only if it was created; the receiver registered in onCreate is then
	 * unregistered.
	 */
	public void onDestroy() {
		if (mCtrlPoint != null)
			mCtrlPoint.release();
		if (mLocalMediaServer != null)
			mLocalMediaServer.release();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void addLocalRenderer() {
		MediaObject mo = AndroidRenderer.create(this);
		RendererIfc Renderer = (RendererIfc) mo.getDevice();
		mLocalRendererUdn = Renderer.getUDN();
		// addRenderer adds this UDN as well, so it appears twice in the blacklist.
		mUpnpBlacklist.add((Renderer.getUDN()));
		addRenderer(mo);
	}

	private void registerReceiver() {
		mReceiver = new CyberServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CYBER_SERVICE_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);
	}

	private Runnable showTime = new Runnable() {
		public void run() {
		}
	};

	public UpnpCtrlPointIfc getUpnpCtrl() {
		return mCtrlPoint;
	}

	/**
	 * Uses the item's own device when set; otherwise it finds the server by the item's
	 * "sil:serverUDN" metadata and stores it on the item for later calls. Returns null if neither
	 * gives a device.
	 */
	public ServerIfc getServer(MediaObject item) {
		ServerIfc server = (ServerIfc) item.getDevice();
		if (server == null) {
			MediaObject it = mDeviceMap.get(item.getMetaData("sil:serverUDN"));
			if (it != null) {
				server = (ServerIfc) it.getDevice();
				item.setDevice(server);
			}
		}
		return server;
	}

	/**
	 * Copies the item's id into "sil:url" before reading the station playlist; any exception from
	 * the read gives false.
	 */
	public static boolean refresh(MediaObject it) {
		boolean ret = false;
		it.setMetaData("sil:url", it.getId());
		try {
			ret = PlsPlaylist.readStation(it);
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * The force argument and the refresh result are not used; the answer is always true.
	 */
	public boolean refresh(MediaObject item, boolean force) {
		refresh(item);

		return true;
	}

	/**
	 * Makes up to 30 attempts; an attempt succeeds only if both the constructor and search return
	 * without throwing.
	 */
	public boolean startCyberCtrlPoint() {
		System.out
				.println("--- CyberService startCyberCtrlPoint start =======================");
		int i = 0;
		boolean success = false;
		while (i < 30 && !success) {
			System.out.println("--- CyberService startCyberCtrlPoint index :" + i
					+ ", success :" + success);
			// nextInt(600) gives 0 to 599, so the port falls in 8100 to 8699; a random port per
			// attempt lets a retry avoid a port that was just busy.
			int port = new Random().nextInt(600) + 8100;
			try {
				System.out.println("--- CyberService startCyberCtrlPoint port:" + port);
				mCtrlPoint = new CyberCtrlPoint(mCyberService, port);
				mCtrlPoint.search();
				success = true;
			} catch (Exception e) {
				System.out
						.println("--- can not create mCtrlPoint !!!!!!!!!!!!!!!!!!!!!!!!");
			}
			i++;
		}
		System.out.println("--- CyberService startCyberCtrlPoint end success :"
				+ success);
		return success;
	}

	public void showMainRendererPhoto(MediaObject mo) {
		// Photos leave the mode at STANDBY, so typeIsPlaying never reports a photo as playing
		// media.
		mPlayingMode = STANDBY;
		mPlayer.play(mo);
	}

	/**
	 * When the image list is not yet loaded, a thread polls the ready flag every 1.5 seconds and
	 * shows the photo once it is set; when it is loaded, the photo is shown at once.
	 */
	public void showMainRendererPhoto(final int photoIndex) {
		if (mMediaListReady == false) {
			// wait until the image list is loaded, then show the photo
			new Thread(new Runnable() {
				public void run() {
					while (true) {
						System.out
								.println("--- CyberService mMediaListReady: "
										+ mMediaListReady);
						if (mMediaListReady == true) {
							break;
						}
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The index must be below the list size: with 5 images index 4 plays and index
					// 5 only logs an error.
					if (mMediaList.size() > 0 && photoIndex < mMediaList.size()) {
						MediaObject mo = mMediaList.get(photoIndex);
						mPlayingMode = STANDBY;
						mPlayer.play(mo);
					} else {
						System.out
								.println("--- showMainRendererPhoto error. size:"
										+ mMediaList.size() + "Index:" + photoIndex);
					}
				}
			}).start();
		} else {
			if (mMediaList.size() > 0 && photoIndex < mMediaList.size()) {
				MediaObject mo = mMediaList.get(photoIndex);
				mPlayingMode = STANDBY;
				mPlayer.play(mo);
			} else {
				System.out.println("--- showMainRendererPhoto error. size:"
						+ mMediaList.size() + "Index:" + photoIndex);
			}
		}
	}

	/**
	 * Expects udn to be a key in the device map; the check below covers only an entry whose device
	 * is null.
	 */
	public void setMainRenderer(String udn, boolean playFlag) {
		System.out.println("--- setMainRenderer udn :" + udn);
		System.out.println("--- setMainRenderer playFlag :" + playFlag);
		RendererIfc renderer = (RendererIfc) mDeviceMap.get(udn).getDevice();
		if (renderer != null) {
			mPlayer.setRenderer(renderer, playFlag);
		}
	}

	/**
	 * Adding a UDN already in the map replaces the old entry; addServer below does the same.
	 */
	public void addRenderer(MediaObject item) {
		mUpnpBlacklist.add(item.getDevice().getUDN());
		mDeviceMap.put(item.getDevice().getUDN(), item);
	}

	public void addServer(MediaObject item) {
		mUpnpBlacklist.add(item.getDevice().getUDN());
		mDeviceMap.put(item.getDevice().getUDN(), item);
	}

	/**
	 * Synchronized so that concurrent discovery callbacks build their entries one at a time.
	 * Device types are matched by prefix, so any version of MediaServer or MediaRenderer counts;
	 * any other type returns false and is not stored.
	 */
	public synchronized boolean addUpnpDevice(UpnpDeviceIfc device) {
		String deviceType = device.getDeviceType();
		boolean handled = true;

		if (deviceType.startsWith("urn:schemas-upnp-org:device:MediaServer:")) {
			final MediaObject mo = new MediaObject();
			mo.setDevice(device);
			mo.setTitle(device.getFriendlyName());
			System.out.println("--- addServer mo title : " + mo.getTitle());
			// Id "0" names the server's root container, where browsing starts.
			mo.setId("0");
			mo.setAlbumArt(device.getIconURL());
			mo.setUpnpClass("object.device.mediaServer");
			device.setDeviceInfo(mo.getMetaData());
			// The map insert runs on its own thread, so this method can return before
			// isCreatedDevice sees the device.
			new Thread(new Runnable() {
				public void run() {
					addServer(mo);
				}
			}).start();
		} else if (deviceType.startsWith("urn:schemas-upnp-org:device:MediaRenderer:")) {
			final MediaObject mo = new MediaObject();
			mo.setDevice(device);
			mo.setTitle(device.getFriendlyName());
			System.out.println("--- addRenderer mo title : " + mo.getTitle());
			// Renderers use their UDN as id, unlike servers.
			mo.setId(device.getUDN());
			mo.setAlbumArt(device.getIconURL());
			mo.setUpnpClass("object.device.mediaRenderer");
			device.setDeviceInfo(mo.getMetaData());
			new Thread(new Runnable() {
				public void run() {
					addRenderer(mo);
				}
			}).start();
		} else {
			handled = false;
		}
		return handled;
	}

	public List<String> getUpnpBlacklist() {
		return mUpnpBlacklist;
	}

	/**
	 * Keeps every RENDERER entry, the built-in one included. The sort runs after each entry, so
	 * the list is sorted once the loop ends; an empty map gives an empty queue.
	 */
	public MediaQueue getRendererList() {
		MediaQueue list = new MediaQueue();

		for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet()) {
			MediaObject obj = entry.getValue();
			if (obj.getDevice().deviceType() == DeviceIfc.RENDERER) {
				list.add(entry.getValue());
			}
			MediaQueue.sort(list);
		}
		return list;
	}

	public MediaQueue getCyberServerList() {
		MediaQueue list = new MediaQueue();

		for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet()) {
			MediaObject obj = entry.getValue();
			if (obj.getDevice().deviceType() == DeviceIfc.SERVER) {
				list.add(entry.getValue());
			}
			MediaQueue.sort(list);
		}
		return list;
	}

	/**
	 * Like getRendererList but leaves out the built-in renderer, so it lists only network
	 * renderers.
	 */
	public MediaQueue getcCyberRendererList() {
		MediaQueue list = new MediaQueue();

		for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet()) {
			MediaObject obj = entry.getValue();
			if (obj.getDevice().deviceType() == DeviceIfc.RENDERER
					&& !obj.getDevice().getUDN().equals(mLocalRendererUdn)) {
				list.add(entry.getValue());
			}
			MediaQueue.sort(list);
		}
		return list;
	}

	/**
	 * Appends obj to the caller's queue, so the caller's queue is changed. The broadcast carries
	 * obj's metadata string and the level wrapped in a Person, under the key MEDIA_SERVICE_ACTION.
	 */
	public void setServerList(MediaObject obj, MediaQueue queue, boolean level) {
		queue.add(obj);
		mMediaServerObject = obj;
		mMediaServerQueue = queue;
		mMediaServerLevel = level;
		Intent intent = new Intent();
		intent.setAction(MEDIA_SERVICE_ACTION);
		Person person = new Person(obj.getMetaDataString(), level);
		Bundle bundle = new Bundle();
		bundle.putSerializable(MEDIA_SERVICE_ACTION, person);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	public MediaObject getHttpUri(MediaObject obj) {
		String res;
		if (obj.getRes().indexOf("file://") >= 0) {
			res = getRemoteUri(obj.getRes());
			System.out.println("---> getHttpUri 1 setDataSource res:" + res);
		} else {
			res = obj.getRes();
			System.out.println("---> getHttpUri 2 setDataSource res:" + res);
		}
		obj.setCyberRes(res);
		return obj;
	}

	public String getRemoteUri(String uri) {
		return mLocalMediaServer.getRemoteUri(uri);
	}

	/**
	 * Null when no entry has the fixed key "UDN_LOCAL_MEDIA_SERVER".
	 */
	static LocalMediaServer getLocalServer() {
		MediaObject obj = mDeviceMap.get("UDN_LOCAL_MEDIA_SERVER");
		return obj == null ? null : (LocalMediaServer) obj.getDevice();
	}

	/**
	 * Type 3 sends the player's current index with flag 3; type 4 sends flag 99; any other type
	 * sends a broadcast with no extras, which the receiver reads as flag -1.
	 */
	public void notifyMusicPlayerActivity(int type, boolean flag) {
		Intent intent = new Intent();
		intent.setAction(CYBER_SERVICE_ACTION);
		switch (type) {
			case 3 :
				Bundle bundle1 = new Bundle();
				bundle1.putInt("mCurrent", mPlayer.getCurrent());
				bundle1.putInt(BUNDLE_TYPE_FLAG, type);
				intent.putExtras(bundle1);
				break;
			case 4 :
				Bundle bundle2 = new Bundle();
				bundle2.putInt(BUNDLE_TYPE_FLAG, 99);
				intent.putExtras(bundle2);
				break;
		}
		sendBroadcast(intent);
	}

	public void onRendererEvent(RendererIfc renderer, final String var, final String val) {
		// The player takes the event first, so the mCurrent sent below already reflects it.
		mPlayer.onRendererEvent(var, val);
		final Intent intent = new Intent();
		intent.setAction(CYBER_SERVICE_ACTION);
		Bundle bundle = new Bundle();
		bundle.putInt("mCurrent", mPlayer.getCurrent());
		bundle.putString("RendererEventVar", var);
		bundle.putString("RendererEventval", val);
		bundle.putInt(BUNDLE_TYPE_FLAG, RENDERER_EVENT_FLAG);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	public MediaQueue getPlayerPlaylist() {
		return mPlayer.getMediaQueuePlaylist();
	}

	public void addPlayerPlaylistItem(MediaObject mo) {
		mPlayer.addItem(mo);
	}

	public void removePlayerPlaylistItem(MediaObject mo) {
		mPlayer.removeItem(mo);
	}

	public void removePlayerPlaylistItem(int index) {
		mPlayer.removeItem(index);
	}

	public void onEventReceived(String uuid, String sid, long seq, String name,
			String value) {
		// Events from UDNs not in the map are dropped; one read, as a removal may come between two.
		MediaObject mo = mDeviceMap.get(uuid);
		if (mo != null) {
			mo.getDevice().eventReceived(name, value);
		}
	}

	public boolean isCreatedDevice(String udn) {
		return mDeviceMap.containsKey(udn);
	}

	/**
	 * Runs on a new thread, so the entry may still be in the map when this call returns.
	 */
	public void removeDevice(final String uuid) {
		System.out.println("--- CyberService removeDevice uuid: " + uuid);
		new Thread(new Runnable() {
			public void run() {
				// one read, as another removal of the same device may come between two
				MediaObject mo = mDeviceMap.get(uuid);
				if (mo != null) {
					switch (mo.getDevice().deviceType()) {
						case DeviceIfc.RENDERER :
							RendererIfc renderer = (RendererIfc) mo.getDevice();
							System.out
									.println("--- CyberService removeDevice RENDERER: "
											+ renderer.getFriendlyName());
							mDeviceMap.remove(uuid);
							// Only losing the renderer in use raises flag 46 and drops its event
							// subscription; any other renderer is just removed from the map.
							if (renderer == mPlayer.getRenderer()) {
								Intent intent = new Intent();
								intent.setAction(CYBER_SERVICE_ACTION);
								Bundle bundle1 = new Bundle();
								bundle1.putInt(BUNDLE_TYPE_FLAG, 46);
								intent.putExtras(bundle1);
								sendBroadcast(intent);
								renderer.unsubscribe();
							}
							break;
						case DeviceIfc.SERVER :
							mDeviceMap.remove(uuid);
							break;
						default :
							mDeviceMap.remove(uuid);
					}
				}
			}
		}).start();
	}

	public class CyberServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			System.out.println("--- CyberService  OnReceiver intent : "
					+ intent.getAction());
			System.out
					.println("--- CyberService CONNECTIVITY_ACTION :android.net.conn.CONNECTIVITY_CHANGE");
			// Connectivity changes are only logged; no device or player state changes here.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectMgr = (ConnectivityManager) CyberService.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// devices without a mobile or Wi-Fi radio report no network info
				boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
				boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
				System.out.println("--- CyberService mobNetInfo :"
						+ mobConnected);
				System.out.println("--- CyberService wifiNetInfo :"
						+ wifiConnected);
				if (mobConnected == false
						&& wifiConnected == false) {
					System.out.println("--- CyberService no netWork ");
				}
			}

			if (intent.getAction().equals(CYBER_SERVICE_ACTION)) {
				int flag;
				Bundle bundle = intent.getExtras();
				// Missing extras or a missing flag read as -1, which no case handles.
				flag = bundle == null ? -1 : bundle.getInt(BUNDLE_TYPE_FLAG, -1);
				switch (flag) {
					case 44 :
						mPlayer.reloadReadPlaylist();
						break;
				}
			}
		}
	}

	public class myBinderClass extends Binder {
		public MediaQueue getRedndererList() {
			return getRendererList();
		}
		public MediaQueue getServerList() {
			return getCyberServerList();
		}
		public MediaQueue getCyberRendererList() {
			return getcCyberRendererList();
		}
		
		/**
		 * An empty UDN, or one equal to mRendererUdn, changes nothing. Music switches the main
		 * renderer with playFlag true; the image and video setters below pass false.
		 */
		public void setMusicRendererIndex(String RendererUdn) {
			System.out.println("--- setMusicRendererIndex udn: " + RendererUdn);
			if (RendererUdn.length() >= 1 && !mRendererUdn.equals(RendererUdn)) {
				RendererIfc renderer = (RendererIfc) mDeviceMap.get(RendererUdn)
						.getDevice();
				mPlayer.setMusicRenderer(renderer);
				setMainRenderer(RendererUdn, true);
			}
		}
		public void setImageRendererIndex(String RendererUdn) {
			if (RendererUdn.length() >= 1 && !mRendererUdn.equals(RendererUdn)) {
				RendererIfc renderer = (RendererIfc) mDeviceMap.get(RendererUdn)
						.getDevice();
				mPlayer.setImageRenderer(renderer);
				setMainRenderer(RendererUdn, false);
			}
		}
		public void setVideoRendererIndex(String RendererUdn) {
			if (RendererUdn.length() >= 1 && !mRendererUdn.equals(RendererUdn)) {
				RendererIfc renderer = (RendererIfc) mDeviceMap.get(RendererUdn)
						.getDevice();
				mPlayer.setVideoRenderer(renderer);
				setMainRenderer(RendererUdn, false);
			}
		}

		/**
		 * Null when the player reports a negative playing index, meaning nothing is playing.
		 */
		public MediaObject getPlayingItem() {
			int i = mPlayer.getPlayingIdx();
			return i < 0 ? null : mPlayer.getPlaylistItem(i);
		}
		public MediaQueue getBrowserQueue() {
			return mMediaServerQueue;
		}
		
		public MediaObject getCurrentItem() {
			return mPlayer.getCurrentItem();
		}
		/**
		 * Null until the background load in onCreate has finished.
		 */
		public MediaQueue getMediaList() {
			return mMediaList;
		}
		public int getRendererIndex() {
			return mRendererIndex;
		}
		public boolean playMainRendererPhoto(int index) {
			showMainRendererPhoto(index);
			return true;
		}
		public boolean playMainRendererPhoto(MediaObject mo) {
			showMainRendererPhoto(mo);
			return true;
		}
		public boolean stopMainRendererPhoto() {
			mPlayer.stop();
			return true;
		}
		/**
		 * The mode is set before play, so typeIsPlaying reports MUSIC_PLAYING as soon as the
		 * player is playing.
		 */
		public void musicPlay(int index) {
			mPlayingMode = MUSIC_PLAYING;
			mPlayer.play(index);
			System.out.println("--- musicPlay index mPlayingMode: " + mPlayingMode);
			System.out.println("--- musicPlay index: " + index);
		}
		public void mediaServerVideoPlay(int index) {
			mPlayingMode = VIDEO_PLAYING;
			mPlayer.play(index);
			System.out.println("--- mediaServerVideoPlay index mPlayingMode: "
					+ mPlayingMode);
		}
		/**
		 * Does nothing while the player has no main renderer.
		 */
		public void musicPlay() {
			if (mPlayer.getRenderer() != null) {
				mPlayingMode = MUSIC_PLAYING;
				mPlayer.play();
				System.out.println("--- musicPlay() mPlayingMode: " + mPlayingMode);
			}
		}
		public boolean isPlaying() {
			System.out.println("--- CyberService isPlaying :" + mPlayer.isPlaying());
			return mPlayer.isPlaying();
		}
		/**
		 * Not playing always gives STANDBY, whatever mode was last set; after radioPlay with the
		 * player playing it gives IRADIO_PLAYING, which is 2.
		 */
		public int typeIsPlaying() {
			System.out.println("--- CyberService isPlaying :" + mPlayer.isPlaying());
			int i;
			if (!mPlayer.isPlaying()) {
				System.out.println("--- typeIsPlaying mPlayingMode: " + STANDBY);
				i = STANDBY;
			} else {
				System.out.println("--- typeIsPlaying mPlayingMode: " + mPlayingMode);
				i = mPlayingMode;
			}
			return i;
		}
		public void radioPlay(MediaObject mo) {
			System.out.println("--- radioPlay title :" + mo.getTitle());
			mPlayingMode = IRADIO_PLAYING;
			mPlayer.play(mo);
			System.out.println("--- radioPlay mPlayingMode: " + mPlayingMode);
		}
		public void videoPlay(MediaObject mo) {
			System.out.println("--- videoPlay title :" + mo.getTitle());
			mPlayingMode = VIDEO_PLAYING;
			mPlayer.play(mo);
			System.out.println("--- videoPlay mPlayingMode: " + mPlayingMode);
		}
		public void stop() {
			mPlayer.stop();
		}
		public void next() {
			mPlayer.next();
		}
		public void previous() {
			mPlayer.previous();
		}
		public void controlVolume(int vol) {
			mPlayer.setRemoteVolume(vol);
		}
		public void pause() {
			mPlayer.pause();
		}
		public void pause(int t) {
			mPlayer.pause(t);
		}
		public int getRepeatShuffleState() {
			return mPlayer.getRepeatShuffleState();
		}
		public void repeat(int repeatState) {
			mPlayer.setRepeatState(repeatState);
		}
		public void shuffle(boolean shuffleState) {
			mPlayer.setShuffleState(shuffleState);
		}
		public MediaQueue getPlayerPlaylist() {
			return CyberService.this.getPlayerPlaylist();
		}
		public RendererIfc getImageRenderer() {
			return mPlayer.getImageRenderer();
		}
		public RendererIfc getVideoRenderer() {
			return mPlayer.getVideoRenderer();
		}
		public RendererIfc getMusicRenderer() {
			return mPlayer.getMusicRenderer();
		}
		public RendererIfc getMainRenderer() {
			return mPlayer.getRenderer();
		}
		public void addPlaylist(MediaObject mo) {
			addPlayerPlaylistItem(mo);
		}
		public void removePlaylist(MediaObject mo) {
			removePlayerPlaylistItem(mo);
		}
		public void removePlaylist(int index) {
			removePlayerPlaylistItem(index);
		}
		public void notifyMediaServerBrowserItem(MediaObject mo, int position) {
			mPlayer.setTempPlaylist(mo, position);
		}
		public void reloadPlaylist() {
			mPlayer.reloadReadPlaylist();
		}

		public void NowPlayingButtonTurnOn() {
			mNowPlayingButton = true;
		}
	}
}
