/*
 * Turns the local Android device into a UPnP media renderer: it loads device and service
 * descriptions from assets, answers transport, rendering-control and connection-manager actions,
 * and plays audio through Android's MediaPlayer. Two players are kept: the current one plays while
 * the next one may be prepared asynchronously, so onCompletion can swap them for a gapless
 * hand-over. Every state change goes through notifyEvent, which forwards player-related variables
 * to the owning CyberService and, while UPnP is running, updates the published state variables.
 * subscribe creates both players and so must run before playback calls; release tears them down
 * and stops UPnP.
 */
package com.drarano.dsmmedia.localRenderer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.ContextMenu;

import com.drarano.dsmmedia.cybergarage.upnp.Action;
import com.drarano.dsmmedia.cybergarage.upnp.Argument;
import com.drarano.dsmmedia.cybergarage.upnp.Service;
import com.drarano.dsmmedia.cybergarage.upnp.ServiceList;
import com.drarano.dsmmedia.cybergarage.upnp.StateVariable;
import com.drarano.dsmmedia.cybergarage.upnp.UPnP;
import com.drarano.dsmmedia.cybergarage.upnp.event.SubscriptionRequest;
import com.drarano.dsmmedia.dlna.CyberLCDevice;
import com.drarano.dsmmedia.dlna.Download;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.RendererIfc;
import com.drarano.dsmmedia.dlna.UpnpUtil;
import com.drarano.dsmmedia.dlna.Util;
import com.drarano.dsmmedia.service.CyberService;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Registers itself as the buffering, completion, error, info and prepared listener on both
 * players, so callbacks must tell the players apart by identity, as onPrepared does.
 */
public class AndroidRenderer extends CyberLCDevice implements RendererIfc,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
	private static final String tag = "AndroidRenderer";
	public static final String DEFAULT_RENDERER_NAME = "My Device";
	private static final String ICON = "icon.png";
	/**
	 * Fixed port handed to setHTTPPort when UPnP is first initialized.
	 */
	private static final int HTTP_PORT = 45890;

	/**
	 * Comma-separated protocolInfo list advertised as SinkProtocolInfo; the constructor also
	 * lowercases it and rewrites its wildcards to build the patterns in mSinkInfo.
	 */
	private static final String sinkProtocolInfo = "http-get:*:audio/amr*:*,"
			+ "http-get:*:audio/midi*:*," + "http-get:*:audio/mpeg*:*,"
			+ "http-get:*:audio/ogg*:*," + "http-get:*:audio/x-ogg*:*,"
			+ "http-get:*:application/ogg*:*," + "http-get:*:audio/x-aac*:*,"
			+ "http-get:*:audio/mp4*:*," + "http-get:*:audio/aacp:*,"
			+ "http-get:*:audio/x-ms-wma:*," + "http-get:*:audio/l16*:*,"
			+ "http-get:*:audio/x-wav*:*," + "http-get:*:audio/wav*:*";

	/**
	 * Read in order by startUpnp: the first entry is the device description and the rest are
	 * loaded as SCPDs for the services in the order getServiceList returns them, so this order
	 * must match the services declared in the device description.
	 */
	private static final String DESCRIPTION[] = { "MediaRenderer1.xml",
			"ConnectionManager1.xml", "RenderingControl1.xml",
			"AVTransport1.xml" };

	private static final String LAST_CHANGE = "LastChange";
	/**
	 * Empty DIDL-Lite document used as the initial and stopped value of the metadata variables.
	 */
	private static final String METADATA = "<DIDL-Lite></DIDL-Lite>";

	/**
	 * Variables whose changes notifyEvent also forwards to the CyberService through
	 * onRendererEvent; other variables only update UPnP state.
	 */
	private static Set<String> playerVariables = new TreeSet<String>() {
		{
			add("TransportState");
			add("CurrentTrackDuration");
			add("CurrentTrackMetaData");
			add("AVTransportURI");
		}
	};

	/**
	 * Flat name/value pairs: each even index holds a state variable name and the next index its
	 * initial value, as initUpnpState walks them in steps of two; Volume is later overwritten with
	 * the real stream volume.
	 */
	private static String rendererVariables[] = { "Volume", "80",
			"PresetNameList", "Default" };

	/**
	 * Same pair layout; SinkProtocolInfo here is replaced by mSinkProtocolInfo after the loops in
	 * initUpnpState.
	 */
	private static String connectionVariables[] = { "SourceProtocolInfo", "",
			"SinkProtocolInfo", "http-get:*:audio/mpeg:*",
			"CurrentConnectionIDs", "0" };

	/**
	 * Initial transport state in the same pair layout, so the array length must stay even for
	 * initUpnpState's i + 1 reads.
	 */
	private static String transportVariables[] = { "TransportState", "STOPPED",
			"TransportStatus", "OK", "PlaybackStorageMedium", "NETWORK",
			"RecordStorageMedium", "NOT_IMPLEMENTED",
			"PossiblePlaybackStorageMedia", "HDD,NETWORK",
			"PossibleRecordStorageMedia", "NOT_IMPLEMENTED", "CurrentPlayMode",
			"NORMAL", "TransportPlaySpeed", "1", "RecordMediumWriteStatus",
			"NOT_IMPLEMENTED", "CurrentRecordQualityMode", "NOT_IMPLEMENTED",
			"PossibleRecordQualityModes", "NOT_IMPLEMENTED", "NumberOfTracks",
			"0", "CurrentTrack", "0", "CurrentTrackDuration", "00:00:00",
			"CurrentMediaDuration", "00:00:00", "CurrentTrackMetaData",
			METADATA, "CurrentTrackURI", "unknown track uri", "AVTransportURI",
			"unknown transport uri", "AVTransportURIMetaData", METADATA,
			"NextAVTransportURI", "", "NextAVTransportURIMetaData",
			"unknown next transport uri", "RelativeTimePosition", "",
			"AbsoluteTimePosition", "", "RelativeCounterPosition", "9999999",
			"AbsoluteCounterPosition", "9999999", "LastChange", "" };

	private CyberService mApp;
	private String mUUID;
	private String mFriendlyName;
	private boolean mUpnpRunning;
	private boolean mUpnpInitialized;
	private SharedPreferences mPrefs;
	/**
	 * Player for the track being played; created in subscribe, so methods that use it without a
	 * null check need subscribe to have run.
	 */
	private MediaPlayer mCurrentMP;
	/**
	 * Player preloading the following track; it trades places with mCurrentMP in onCompletion once
	 * mNextPrepared is set.
	 */
	private MediaPlayer mNextMP;
	private MediaObject mCurrentItem;
	private MediaObject mNextItem;
	private String mCurrentURI;
	private String mNextURI;
	private String mCurrentMetaData;
	private String mNextMetaData;
	private String mSinkProtocolInfo;
	/**
	 * Sink protocolInfo entries, lowercased and with each * turned into the regular-expression
	 * form .*, passed to matchRes in prepareUrl.
	 */
	private String mSinkInfo[];
	/**
	 * Patterns built the same way from the download_protocol_info preference; items matching them
	 * are downloaded and played from a local file.
	 */
	private String mCacheInfo[];
	/**
	 * Set only by onPrepared for mNextMP and cleared whenever the next player is reset, swapped or
	 * stopped; onCompletion swaps players only when it is true.
	 */
	private boolean mNextPrepared;
	/**
	 * Resume offset in milliseconds taken from the item in setDataSource; onPrepared seeks there
	 * when it is positive.
	 */
	private long mLastPlaybackPosition = 0;
	private boolean mPlayingFlag = false;
	/**
	 * Last TransportState passed through notifyEvent, returned by getCyberRemoteStatus.
	 */
	private String mTransportState = "";
	private AudioManager mAudioManager;

	/**
	 * Reads preferences, builds both pattern arrays and obtains a persistent UUID; the players
	 * themselves are not created until subscribe.
	 */
	AndroidRenderer(CyberService app) {
		mApp = app;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mNextPrepared = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		mSinkProtocolInfo = prefs.getString("protocol_info", "");
		mSinkProtocolInfo = sinkProtocolInfo;
		
		// Example: the entry http-get:*:audio/mpeg*:* becomes http-get:.*:audio/mpeg.*:.* after
		// lowercasing and replacing each *.
		String splitted_info[] = mSinkProtocolInfo.split(",");
		int splitted_info_length = splitted_info.length;
		mSinkInfo = new String[splitted_info_length];
		for (int i = 0; i < splitted_info_length; i++){
			splitted_info[i] = splitted_info[i].toLowerCase();
			splitted_info[i] = splitted_info[i].replace(":*$","*:*");
			mSinkInfo[i] = splitted_info[i].replace("*",".*");
		}
		// An empty preference splits into one empty string, so mCacheInfo then has length 1
		// holding the empty pattern.
		String splitted_cache_info[] = prefs.getString("download_protocol_info", "").split(",");
		mCacheInfo = new String[splitted_cache_info.length];
		for (int i = 0; i < splitted_cache_info.length; i++){
			splitted_cache_info[i] = splitted_cache_info[i].toLowerCase();
			mCacheInfo[i] = splitted_cache_info[i].replace("*", ".*");
		}

		mUpnpInitialized = false;
		mUpnpRunning = false;
		mFriendlyName = DEFAULT_RENDERER_NAME;
		// The UUID is generated once and stored under android_renderer_uuid, so the device keeps
		// the same UDN across restarts.
		mUUID = mPrefs.getString("android_renderer_uuid", "");
		if (mUUID.equals("")) {
			mUUID = UPnP.createUUID();
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("android_renderer_uuid", mUUID);
			editor.commit();
		}
		
		mAudioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		
	}

	/**
	 * Wraps a new renderer in a MediaObject of class object.device.mediaRenderer, titled with the
	 * default friendly name, so it can be listed like other devices.
	 */
	public static MediaObject create(CyberService app) {
		MediaObject item = new MediaObject();
		AndroidRenderer mediaReceiver = new AndroidRenderer(app);
		item.setDevice(mediaReceiver);
		item.setTitle(mediaReceiver.getFriendlyName());
		item.setUpnpClass("object.device.mediaRenderer");
		return item;
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	public String getUDN() {
		return "uuid:" + mUUID;
	}

	void edit() {

	}

	public String prepareUrl(MediaObject item) {
		String ret;
		if (item.getRes().startsWith("file://")) {
			ret = "";
		} else {
			ret = item.matchCache(mCacheInfo, false);
		}
		// A non-empty cache match means download; if the download yields no path, the empty string
		// is returned and nothing plays.
		if (!ret.equals("")) {
			ret = new Download(mApp, item).cacheUrl();
			if (!ret.equals("")) {
				ret = "file://" + ret;
				item.setRes(ret);
				item.setTemporary(true);
			}
		} else {
			Set<String> unsupported = new TreeSet<String>();
			ret = item.matchRes(mSinkInfo, unsupported,false);
			if (ret.equals("")) {
				if (unsupported.size() != 0) {
					String format = "";
					for (String f : unsupported) {
						format += " " + f;
					}
				} else {
					ret = "";
				}
			}
		}
		return ret;
	}

	/**
	 * Downloads the item when one of its resources matches a cache pattern and points the item at
	 * the downloaded path; returns the empty string when nothing matches.
	 */
	public String cacheUrl(MediaObject item) {
		String ret;
		if (mCacheInfo.length == 0) {
			ret = "";
		} else if (item.matchRes(mCacheInfo, true).equals("")) {
			ret = "";
		} else {
			ret = (new Download(mApp, item)).cacheUrl();
			item.setRes(ret);
		}
		return ret;
	}

	public void createContextMenu(int id, ContextMenu menu) {
	}

	public boolean contextItemSelected(int id, int intent) {
		return false;
	}

	public int deviceType() {
		return RENDERER;
	}

	/**
	 * Drops both players and the pending items, then stops UPnP; subscribe must recreate the
	 * players before playback works again.
	 */
	public void release() {
		mCurrentItem = null;
		mCurrentMetaData = null;
		mNextItem = null;
		mNextMetaData = null;
		mNextPrepared = false;
		if (mCurrentMP != null) {
			mCurrentMP.release();
			mCurrentMP = null;
		}
		if (mNextMP != null) {
			mNextMP.release();
			mNextMP = null;
		}
		System.gc();
		stopUpnp();
	}

	/**
	 * Reports the current player position to the service as RelativeTimePosition in UPnP time
	 * form; does nothing before subscribe.
	 */
	public void getCurrentPosition(boolean full) {
		if (mCurrentMP != null) {
			int pos = mCurrentMP.getCurrentPosition();
			mApp.onRendererEvent(this, "RelativeTimePosition",
					UpnpUtil.ms2upnp(pos));
		}
	}

	/**
	 * Same report as above but without the null check, so subscribe must have run.
	 */
	public void getCurrentPosition(boolean full, RendererIfc playImpl) {
		int pos = mCurrentMP.getCurrentPosition();
		mApp.onRendererEvent(this, "RelativeTimePosition", UpnpUtil.ms2upnp(pos));
	}

	public void eventReceived(String event, String value) {
	}
	
	@Override
	public boolean isPlaying() {
		return mCurrentMP.isPlaying();
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	/**
	 * Pauses and publishes PAUSED_PLAYBACK at once through flushEvents; actionPlay resumes only
	 * from that state.
	 */
	@Override
	public void pauseCmd() {
		System.out.println("--- AndroidRenderer pauseCmd 1");
		if (mCurrentMP != null) {
			System.out.println("--- AndroidRenderer pauseCmd 2");
			mCurrentMP.pause();
			notifyEvent("TransportState", "PAUSED_PLAYBACK");
			flushEvents();
		}
	}

	public  void playCmd() {
		if (mCurrentMP != null) {
			mCurrentMP.start();
			notifyEvent("TransportState", "PLAYING");
			flushEvents();
		}
	}

	/**
	 * Casts the millisecond target to int; any exception from the player is swallowed, so a failed
	 * seek leaves the position unchanged.
	 */
	public void seekTo(long pos) {
		if (mCurrentMP != null) {
			try {
				mCurrentMP.seekTo((int) pos);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts a new track on the current player: resets it, resolves the URL through prepareUrl,
	 * then prepares synchronously and starts. Nothing happens before subscribe; video items go to
	 * showVideo, and an empty URL leaves the player reset without sending events.
	 */
	public void setDataSource(MediaObject item) {
		System.out.println("--- androidRenderer setDataSource title: " + item.getTitle());
		if (mCurrentMP != null) {
			mCurrentMP.reset();
			if (item.isVideo()) {
				System.out.println("--- androidRenderer item.isVideo()");
				showVideo(item);
			} else {
				String url = prepareUrl(item);
				System.out.println("--- 111111 :" + url);
				if (url.equals("")) {
					System.out.println("--- androidRenderer setDataSource 4");
				} else {
					mCurrentItem = item;
					if (url.startsWith("file://")) {
						System.out.println("--- androidRenderer setDataSource 5");
						url = url.substring(7);
					}
					System.out.println("--- 222222 :" + url);
					flushEvents();
					mLastPlaybackPosition = UpnpUtil.upnp2ms(item.getLastPlaybackPosition());
					try {
						System.out.println("--- androidRenderer setDataSource 6");
						mCurrentMetaData = item.getMetaDataString();
						mCurrentURI = url;
						mCurrentMP.setDataSource(url);
						mCurrentMP.prepare();
						mCurrentMP.start();
						notifyEvent("TransportState", "PLAYING");
					} catch (IllegalStateException e) {
						System.out.println("--- androidRenderer setDataSource 7");
						mCurrentMP.reset();
						sendStopEvents(true);
					} catch (IOException e) {
						System.out.println("--- androidRenderer setDataSource 8");
						mCurrentMP.reset();
						sendStopEvents(true);
					} catch (Exception e) {
						System.out.println("--- androidRenderer setDataSource 9");
						sendStopEvents(true);
					}
				}
			}
		}
	}

	/**
	 * Preloading is refused while UPnP is running; in that mode the SetNextAVTransportURI action
	 * calls setNextDataSourceI directly.
	 */
	public boolean setNextDataSource(MediaObject item) {
		if (mUpnpRunning) {
			return false;
		} else {
			return setNextDataSourceI(item);
		}
	}

	/**
	 * Resets the next player and, for a prefetchable audio item with a playable URL, starts
	 * asynchronous preparation that onPrepared later confirms. Returns true once preparation has
	 * started, not when it completes; a null item only clears the preload.
	 */
	boolean setNextDataSourceI(MediaObject item) {
		boolean ret = false;
		mNextMP.reset();
		mNextPrepared = false;
		if ((item != null) && item.isPrefetchable() && item.isAudio()) {
			String url = prepareUrl(item);
			if (url.equals("")) {
			} else {
				mNextItem = item;
				if (url.startsWith("file://")) {
					url = url.substring(7);
				}
				try {
					mNextMP.setDataSource(url);
					mNextMP.prepareAsync();
					mNextMetaData = item.getMetaDataString();
					mNextURI = url;
					ret = true;
				} catch (IllegalStateException e) {
					mNextMP.reset();
				} catch (IOException e) {
					mNextMP.reset();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}


	/**
	 * Stops and resets the current player and publishes STOPPED; clearing mNextPrepared keeps
	 * onCompletion from swapping in a preloaded track.
	 */
	public void stopCmd() {
		mCurrentMP.stop();
		mCurrentMP.reset();
		sendStopEvents(false);
		mNextPrepared = false;
	}

	/**
	 * Creates both players with a partial wake lock so playback continues with the screen off, and
	 * registers this object for all their callbacks.
	 */
	public void subscribe() {
		mApp.onRendererEvent(this, "TransportState", "STOPPED");
		mCurrentItem = null;
		mCurrentMP = new MediaPlayer();
		mCurrentMP.setWakeMode(mApp, PowerManager.PARTIAL_WAKE_LOCK);
		mCurrentMP.setOnBufferingUpdateListener(this);
		mCurrentMP.setOnCompletionListener(this);
		mCurrentMP.setOnErrorListener(this);
		mCurrentMP.setOnInfoListener(this);
		mCurrentMP.setOnPreparedListener(this);
		mCurrentMP.reset();
		mNextItem = null;
		mNextMP = new MediaPlayer();
		mNextMP.setWakeMode(mApp, PowerManager.PARTIAL_WAKE_LOCK);
		mNextMP.setOnBufferingUpdateListener(this);
		mNextMP.setOnCompletionListener(this);
		mNextMP.setOnErrorListener(this);
		mNextMP.setOnInfoListener(this);
		mNextMP.setOnPreparedListener(this);
		mNextMP.reset();
	}

	public void unsubscribe() {
		release();
	}


	public void unpauseCmd() {
		mCurrentMP.start();
		notifyEvent("TransportState", "PLAYING");
		flushEvents();
	}

	// Implementation of OnBufferingUpdateListener

	public void onBufferingUpdate(MediaPlayer mp, int 	percent) {

	}

	// Implementation of OnCompletionListener

	public void onCompletion(MediaPlayer mp) {
		// Gapless hand-over: when the next player has finished preparing, its item, metadata and
		// URI become current and the two players swap, so the old current player becomes the
		// reusable next player; otherwise playback ends with stop events.
		if (mNextPrepared) {
			mCurrentItem = mNextItem;
			mCurrentMetaData = mNextMetaData;
			mCurrentURI = mNextURI;
			MediaPlayer tmpMP = mNextMP;
			mNextItem = null;
			mNextMP = mCurrentMP;
			mCurrentMP = tmpMP;
			mNextPrepared = false;
			try {
				// tmpMP is now the current player; its duration is read and published together
				// with the new metadata and URI.
				int duration = tmpMP.getDuration();
				tmpMP.start();
				notifyEvent("CurrentTrackDuration", UpnpUtil.ms2upnp(duration));
				notifyEvent("CurrentTrackMetaData", mCurrentMetaData);
				notifyEvent("AVTransportURI", mCurrentURI);
				flushEvents();

			} catch (Exception e) {
			}
		} else {
			sendStopEvents(false);
		}
	}

	// Implementation of OnErrorListener

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion as well, after the forced stop
		// events have been sent.
		sendStopEvents(true);
		return false;
	}

	// Implementation of OnInfoListener

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	// Implementation of OnPreparedListener


	public void onPrepared(MediaPlayer mp) {
		// Callbacks from both players arrive here and identity tells them apart: the next player
		// only marks itself ready, while the current one starts, seeks to any resume point and
		// publishes a one-track transport state.
		try {
			if (mp == mNextMP) {
				mNextPrepared = true;
			} else if (mp == mCurrentMP) {
				int duration = mp.getDuration();
				mp.start();
				if (mLastPlaybackPosition > 0){
					mp.seekTo((int)mLastPlaybackPosition);
				}
				notifyEvent("TransportState", "PLAYING");
				notifyEvent("CurrentTrackMetaData", mCurrentMetaData);
				notifyEvent("AVTransportURI", mCurrentURI);
				notifyEvent("CurrentTrackDuration", UpnpUtil.ms2upnp(duration));
				notifyEvent("NumberOfTracks", "1");
				notifyEvent("CurrentTrack", "1");
				flushEvents();
			}

		} catch (Exception e) {
		}
	}

	protected void showVideo(MediaObject item) {
		boolean filter_video = mPrefs.getBoolean("viewer_filter",true);
		if (filter_video) {
			String mime = item.getMime();
		}
	}

	/**
	 * Publishes the stopped state and clears track data; FORCED_STOP goes only to the service,
	 * directly through onRendererEvent, and only when forced or while UPnP is running.
	 */
	void sendStopEvents(boolean force) {
		if (force || mUpnpRunning){
			mApp.onRendererEvent(this, "TransportState", "FORCED_STOP");
		}
		notifyEvent("TransportState", "STOPPED");
		notifyEvent("CurrentTrackMetaData",METADATA);
		notifyEvent("CurrentTrackMetaData","");
		notifyEvent("AVTransportURI","");
		notifyEvent("CurrentTrackDuration","00:00:00");
		notifyEvent("NumberOfTracks","0");
		notifyEvent("CurrentTrack","0");
		flushEvents();
	}
	
	protected void showImage(MediaObject item) {
		boolean filter_image = mPrefs.getBoolean("viewer_filter",true);
		if (filter_image) {
			String mime = item.getMime();
		}
	}


	public int getRemoteVolume(){
		return getVolume();
	}

	/**
	 * Publishes the value read back, which can differ from the request: with a maximum of 15, a
	 * request of 50 sets 50*15/100 = 7 steps, which reads back as 7*100/15 = 46.
	 */
	public void setRemoteVolume(int volume){
		setVolume(volume);
		notifyEvent("Volume", String.valueOf(getVolume()));
		flushEvents();
	}

	/**
	 * Scales the music stream volume to a 0 to 100 percentage with integer division, so the result
	 * is truncated.
	 */
	public int getVolume(){
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		System.out.println("--- AndroidRenderer getVolume :" + ((currentVolume*100/maxVolume)));
		return (currentVolume*100/maxVolume);
	}

	/**
	 * Inverse mapping from percent to stream steps, truncated; FLAG_SHOW_UI shows the system
	 * volume panel.
	 */
	public void setVolume(int volume){
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = (volume*maxVolume)/100;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
	}
	
	
	@Override
	public void finalize() {
		// Releases the players and stops UPnP when the object is collected.
		release();
	}

	/**
	 * The first call loads descriptions, icon and listeners; each start then resets the state
	 * variables from the tables and starts the device, and a running device is only re-announced.
	 * If any asset fails to load the method returns with mUpnpInitialized still false, so the next
	 * call tries again.
	 */
	public void startUpnp() {
		if (mUpnpRunning) {
			announce();
		} else {
			if (!mUpnpInitialized) {
				AssetManager assets = mApp.getAssets();
				try {
					int i = 0;
					loadDescription(assets.open(DESCRIPTION[i++]));
					ServiceList services = getServiceList();
					Iterator serviceIter = services.iterator();
					while (serviceIter.hasNext()) {
						Service service = (Service) serviceIter.next();
						service.loadSCPD(assets.open(DESCRIPTION[i++]));
					}
					// Served at /icon.png through the device's HTTP server.
					loadRawData("/" + ICON, assets.open(ICON));
				} catch (Exception e) {
					return;
				}
				setActionListener(this);
				setQueryListener(this);
				setUDN(getUDN());
				setFriendlyName(mFriendlyName);
				setHTTPPort(HTTP_PORT);
				setNMPRMode(true);
				mUpnpInitialized = true;
			}

			initUpnpState();
			start();
			mUpnpRunning = true;
		}
	}
	
	public void stopUpnp() {
		if (mUpnpRunning) {
			stop();
			mUpnpRunning = false;
		}
	}

	/**
	 * Volume and SinkProtocolInfo are set after the table loops so the live values replace the
	 * table defaults.
	 */
	void initUpnpState() {
		int i;
		for (i = 0; i < rendererVariables.length; i += 2) {
			StateVariable stateVar = getStateVariable(rendererVariables[i]);
			stateVar.setValue(rendererVariables[i + 1]);
		}
		for (i = 0; i < connectionVariables.length; i += 2) {
			StateVariable stateVar = getStateVariable(connectionVariables[i]);
			stateVar.setValue(connectionVariables[i + 1]);
		}
		for (i = 0; i < transportVariables.length; i += 2) {
			StateVariable stateVar = getStateVariable(transportVariables[i]);
			stateVar.setValue(transportVariables[i + 1]);
		}
		StateVariable stateVar = getStateVariable("Volume");
		stateVar.setValue(String.valueOf(getVolume()));
		stateVar = getStateVariable("SinkProtocolInfo");
		stateVar.setValue(mSinkProtocolInfo);
	}

	/**
	 * UPnP state changes only while running; before startUpnp, notifyEvent still reaches the
	 * service, and initUpnpState sets the values on start.
	 */
	public void setStateVariableValue(String name, String value) {
		if (mUpnpRunning) {
			super.setStateVariableValue(name, value);
		}
	}

	/**
	 * Sends one change three ways: to the service for playerVariables, into mTransportState for
	 * TransportState, and to the UPnP state variable. Most callers follow a batch of calls with
	 * flushEvents.
	 */
	public void notifyEvent(String name, String value) {
		if (playerVariables.contains(name)) {
			mApp.onRendererEvent(this, name, value);
		}
		if (name.equals("TransportState")){
			mTransportState = value;
		}
		setStateVariableValue(name, value);
	}

	/**
	 * Answers from the CurrentConnectionIDs state, set to 0 by the initial table.
	 */
	public boolean actionGetCurrentConnectionIDs(Action action) {
		Argument currentConnIDs = action.getArgument("ConnectionIDs");
		currentConnIDs
				.setValue(getStateVariable("CurrentConnectionIDs").getValue());
		return true;
	}

	/**
	 * Fixed answer describing one output connection whose IDs are all 0.
	 */
	public boolean actionGetCurrentConnectionInfo(Action action) {
		setArgumentValue(action, "RcsID", "0");
		setArgumentValue(action, "AVTransportID", "0");
		setArgumentValue(action, "ProtocolInfo", "");
		setArgumentValue(action, "PeerConnectionManager", "");
		setArgumentValue(action, "PeerConnectionID", "0");
		setArgumentValue(action, "Direction", "Output");
		setArgumentValue(action, "Status", "OK");

		return true;
	}

	public boolean actionGetCurrentTransportActions(Action action) {
		return false;
	}

	public boolean actionGetDeviceCapabilities(Action action) {
		setRelatedArgument(action, "PlayMedia", "PossiblePlaybackStorageMedia");
		setRelatedArgument(action, "RecMedia", "PossibleRecordStorageMedia");
		setRelatedArgument(action, "RecQualityModes", "PossibleRecordQualityModes");
		return true;
	}

	public boolean actionGetMetaInfo(Action action) {
		setRelatedArgument(action, "NrTracks", "NumberOfTracks");
		setRelatedArgument(action, "MediaDuration", "CurrentMediaDuration");
		setRelatedArgument(action, "CurrentURI", "AVTransportURI");
		setRelatedArgument(action, "CurrentURIMetaData", "AVTransportURIMetaData");
		setRelatedArgument(action, "NextURI", "NextAVTransportURI");
		setRelatedArgument(action, "NextURIMetaData", "NextAVTransportURIMetaData");
		setRelatedArgument(action, "PlayMedium", "PlaybackStorageMedium");
		setRelatedArgument(action, "RecordMedium", "RecordStorageMedium");
		setRelatedArgument(action, "WriteStatus", "RecordMediumWriteStatus");
		return true;
	}

	/**
	 * Only RelTime is live, read from the current player; the rest comes from state variables, so
	 * this needs subscribe to have run.
	 */
	public boolean actionGetPositionInfo(Action action) {
		int pos = mCurrentMP.getCurrentPosition();
		setArgumentValue(action, "InstanceID", "0");
		setRelatedArgument(action, "Track", "CurrentTrack");
		setRelatedArgument(action, "TrackDuration", "CurrentTrackDuration");
		setRelatedArgument(action, "TrackMetaData", "CurrentTrackMetaData");
		setRelatedArgument(action, "TrackURI", "CurrentTrackURI");
		setArgumentValue(action, "RelTime", UpnpUtil.ms2upnp(pos));
		setRelatedArgument(action, "AbsTime", "AbsoluteTimePosition");
		setRelatedArgument(action, "RelCount", "RelativeCounterPosition");
		setRelatedArgument(action, "AbsCount", "AbsoluteCounterPosition");
		return true;
	}

	public boolean actionGetProtocolInfo(Action action) {
		setRelatedArgument(action, "Source", "SourceProtocolInfo");
		setRelatedArgument(action, "Sink", "SinkProtocolInfo");
		return true;
	}

	public boolean actionGetTransportInfo(Action action) {
		setRelatedArgument(action, "CurrentTransportState", "TransportState");
		setRelatedArgument(action, "CurrentTransportStatus", "TransportStatus");
		setRelatedArgument(action, "CurrentSpeed", "TransportPlaySpeed");
		return true;
	}

	public boolean actionGetTransportSettings(Action action) {
		setRelatedArgument(action, "PlayMode", "CurrentPlayMode");
		setRelatedArgument(action, "RecQualityMode", "CurrentRecordQualityMode");
		return true;
	}

	public boolean actionGetVolume(Action action) {
		setRelatedArgument(action, "DesiredVolume", "Volume");
		return true;
	}

	public boolean actionListPresets(Action action) {
		setRelatedArgument(action, "CurrentPresetNameList", "PresetNameList");
		return true;
	}

	public boolean actionSelectPresets(Action action) {
		return true;
	}

	public boolean actionNext(Action action) {
		return true;
	}

	/**
	 * Play only resumes from PAUSED_PLAYBACK; in other states it reports success without acting,
	 * as setDataSource already starts playback.
	 */
	public boolean actionPlay(Action action) {
		StateVariable state = getStateVariable("TransportState");
		if (state.getValue().equals("PAUSED_PLAYBACK")) {
			playCmd();
		}
		return true;
	}

	public boolean actionPause(Action action) {
		pauseCmd();
		return true;
	}

	public boolean actionPrevious(Action action) {
		return true;
	}

	/**
	 * Converts the Target time string to milliseconds with upnp2ms before seeking.
	 */
	public boolean actionSeek(Action action) {
		Argument arg = action.getArgument("Target");
		String target = arg.getValue();
		seekTo(UpnpUtil.upnp2ms(target));
		return true;
	}

	/**
	 * Builds the item from the metadata argument alone and starts it at once through
	 * setDataSource.
	 */
	public boolean actionSetAVTransportURI(Action action) {
		Argument arg = action.getArgument("CurrentURIMetaData");
		String metaData = arg.getValue();
		MediaObject item = new MediaObject(metaData);
		setDataSource(item);
		return true;
	}

	public boolean actionSetNextAVTransportURI(Action action) {
		Argument arg = action.getArgument("NextURIMetaData");
		String MetaData = arg.getValue();
		MediaObject item = new MediaObject(MetaData);
		setNextDataSourceI(item);
		return true;
	}

	public boolean actionSetPlayMode(Action action) {
		return false;
	}

	/**
	 * A value Util.toInt cannot parse sets the device to 50, while the raw string is still
	 * published as Volume.
	 */
	public boolean actionSetVolume(Action action) {
		Argument arg = action.getArgument("DesiredVolume");
		String vol = arg.getValue();
		setVolume(Util.toInt(vol, 50));
		notifyEvent("Volume",vol);
		flushEvents();
		return true;
	}

	public boolean actionStop(Action action) {
		stopCmd();
		return true;
	}

	/**
	 * Toggles event sending on the service's LastChange variable, when it has one, before the base
	 * class handles the new subscription.
	 */
	public void deviceEventNewSubscriptionRecieved(Service service, SubscriptionRequest sreq) {
		StateVariable lastChange = service.getStateVariable(LAST_CHANGE);
		if (lastChange != null) {
			lastChange.setSendEvents(false);
			lastChange.setSendEvents(true);
		}
		super.deviceEventNewSubscriptionRecieved(service, sreq);
	}

	@Override
	public void setPlayingFlag(boolean flag) {
		if (mPlayingFlag != flag){
			mPlayingFlag = flag;
		}
	}

	@Override
	public boolean isPlayingFlag() {
		return mPlayingFlag;
	}

	@Override
	public String getRendererModelName() {
		return null;
	}

	@Override
	public String getRendererModelURL() {
		return null;
	}

	@Override
	public String getCyberRemoteStatus() {
		return mTransportState;
	}

	@Override
	public String getCyberRemotePositions() {
		return "";
	}

	/**
	 * Metadata of the playing item, or the empty string when no item is set.
	 */
	@Override
	public String getCyberCurrnetData() {
		return mCurrentItem==null?"":mCurrentItem.getMetaDataString();
	}

}
