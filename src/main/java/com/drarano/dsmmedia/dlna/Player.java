/*
 * Keeps a playlist queue that is loaded from and saved to a private app file, tracks the current
 * index and item, and drives the selected renderer with string-named commands through Apply.apply.
 * Renderer events arrive through onRendererEvent and update mTransportState, which the play paths
 * read. play(int) and play(MediaObject) each start a background thread that waits for a known
 * state, stops the renderer, then hands it a new MediaObject built from the item. Repeat and
 * shuffle settings choose the next and previous index. Queue edits start a save on a new thread,
 * and savePlaylist is synchronized so those writes do not overlap.
 */
package com.drarano.dsmmedia.dlna;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.localRenderer.AndroidRenderer;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.ui.MediaServerBrowserActivity;
import com.drarano.dsmmedia.util.Apply;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Registered as a click and long-click listener, but no view id has a case of its own, so every
 * click reaches the default branch and is only logged.
 */
public class Player implements View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = "Player";
	public static final String PLAYING = "PLAYING";
	public static final String STOPPED = "STOPPED";
	public static final String PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
	public static final String NO_MEDIA_PRESENT = "NO_MEDIA_PRESENT";
	public static final String ERROR_OCCURRED = "ERROR_OCCURRED";
	public static final String TRANSITIONING = "TRANSITIONING";
	public static final String UNDEFINED = "UNDEFINED";
	public static final String FORCED_STOP = "FORCED_STOP";
	/**
	 * Repeat modes read by next_idx and previous_idx; getRepeatShuffleState adds 10 to this value
	 * when shuffle is on.
	 */
	private static final int NOREPEAT = 0;
	private static final int REPEAT = 1;
	private static final int REPEAT1 = 2;
	private static final int UPDATER_INTERVAL = 5000;
	/**
	 * True only while setBookmark holds a non-null bookmark; removeActiveBookmark clears it
	 * through setBookmark(null).
	 */
	private boolean mActiveBookmark = false;
	private MediaObject mBookmark = null;

	public static final String U_FLAG_2 = "Renderer";
	/**
	 * Name of the private file that readPlaylist reads and savePlaylist overwrites.
	 */
	public static final String EXT = ".didl";

	// events
	public static final String OK = "OK";
	// renderer state
	public static final String TRANSPORT_STATE = "TransportState";
	// renderer action
	public static final String NUMBER_OF_TRACKS = "NumberOfTracs";
	public static final String TRACK = "Track";
	public static final String CURRENT_TRACK_DURATION = "CurrentTrackDuration";
	public static final String CURRENT_TRACK_META_DATA = "CurrentTrackMetaData";
	public static final String AV_TRANSPORT_URI = "AVTransportURI";
	public static final String CURRENT_TRACK = "CurrentTrack";
	public static final String TRANSPORT_STATUS = "TransportStatus";
	public static final String RELATIVE_TIME_POSITION = "RelativeTimePosition";
	public static final String POST_CONTROL_FLASE = "PostControlFalse";

	private MediaObjectInfo mMoi;
	private CyberService mApp;
	private MediaObject mCurrentItem = null;
	private MediaObject mNextItem = null;
	private RendererIfc mRenderer = null;
	private RendererIfc videoLastSetRenderer = null;
	private RendererIfc musicLastSetRenderer = null;
	private RendererIfc radioLastSetRednderer = null;
	private RendererIfc imageLastSetRenderer = null;
	@SuppressWarnings("unused")
	private String mAVTransportURI = "";
	/**
	 * Index into mMediaQueuePlaylist, or -1 for none; changeCurrent turns any out-of-range index
	 * into -1.
	 */
	private int mCurrent = -1;
	private int mNext = -1;
	private int mTrack = 0;
	/**
	 * Position in milliseconds; setCurrentPosition(String) converts renderer time text into it,
	 * and createCurrentBookmark converts it back.
	 */
	private long mCurrentPosition = 0;
	private long mDuration = 0;
	private int mRepeatState = NOREPEAT;
	private boolean mShuffleState = false;
	/**
	 * Written by renderer events, stop and the play threads, and polled in loops on those threads,
	 * so it is volatile to keep each write visible across threads.
	 */
	private volatile String mTransportState = UNDEFINED;
	private Map<String, NewPlaylistAdapter> mPlaylistAdapterMap = new HashMap<String, NewPlaylistAdapter>();
	private boolean mSort = false;
	@SuppressWarnings("unused")
	private SharedPreferences mPrefs;
	/**
	 * Set by setTempPlaylist and cleared by reloadReadPlaylist.
	 */
	private boolean mTempPlaylistFlag = false;
	private Random mRandom;

	private MediaQueue mTempMediaQueuePlaylist;
	/**
	 * The live queue, replaced by readPlaylist or readTempPlaylist and edited in place by addItem,
	 * removeItem and clearPlaylist.
	 */
	private MediaQueue mMediaQueuePlaylist;

	/**
	 * mMoi is nulled after release, so a second call skips it, while the renderer is unsubscribed
	 * again each time.
	 */
	public void release() {

		if (mMoi != null) {
			mMoi.release();
			mMoi = null;
		}
		if (mRenderer != null) {
			mRenderer.unsubscribe();
		}
	}

	/**
	 * No renderer is chosen here; setRenderer must run before any play path reaches one. The queue
	 * starts from the saved file, or empty when that cannot be read.
	 */
	public Player(CyberService app) {
		mApp = app;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
		mMoi = new MediaObjectInfo(app);
		mRandom = new Random();

		mRenderer = null;

		mMediaQueuePlaylist = readPlaylist();
	}

	/**
	 * Leaves mCurrent and mCurrentItem unchanged while swapping the queue underneath them.
	 */
	public void reloadReadPlaylist() {
		System.out.println("---  Player reloadPlaylist ---");
		mTempPlaylistFlag = false;
		mMediaQueuePlaylist = readPlaylist();
	}

	public void setCurrentItem(MediaObject mo) {
		mCurrentItem = mo;
	}

	public MediaObject getCurrentItem() {
		return mCurrentItem;
	}

	public int getCurrent() {
		return mCurrent;
	}

	public void setRepeatState(int state) {
		System.out.println("--- setRepeatState :" + state);
		mRepeatState = state;

	}

	/**
	 * Packs both settings into one number: the tens place is shuffle and the units are the repeat
	 * mode. Example: shuffle on with REPEAT gives 10 + 1 = 11.
	 */
	public int getRepeatShuffleState() {
		int re_state = 0;

		if (mShuffleState)
			re_state += 10;
		re_state += mRepeatState;
		System.out.println("--- getRepeatShuffleState :" + re_state);
		return re_state;
	}

	public void setShuffleState(boolean state) {
		System.out.println("--- setShuffleState :" + state);
		mShuffleState = state;
	}

	public MediaQueue getMediaQueuePlaylist() {
		return mMediaQueuePlaylist;
	}

	/**
	 * Every renderer command goes through here by name; callers such as pause() do not check
	 * mRenderer for null first.
	 */
	public void execute(String actionName) {
		Apply.apply(mRenderer, actionName);
	}

	public void clickCover() {

	}

	public void clickCover(int op) {

	}

	/**
	 * -1 stands for no selected renderer.
	 */
	public int getRemoteVolume() {
		return (mRenderer == null) ? -1 : mRenderer.getRemoteVolume();
	}

	public void setRemoteVolume(int vol) {
		if (mRenderer != null) {
			mRenderer.setRemoteVolume(vol);
			Log.v(TAG, "setRemoteVolume: => vol=" + vol);
		}
	}

	/**
	 * Stores mCurrentPosition, converted from milliseconds to UPnP time text, on the current item.
	 */
	public void createCurrentBookmark() {
		if (mCurrentItem != null)
			mCurrentItem.setLastPlaybackPosition(UpnpUtil
					.ms2upnp(mCurrentPosition));
	}

	public RendererIfc getRenderer() {
		if (mRenderer == null) {
			return null;
		} else {
			return mRenderer;
		}
	}

	/**
	 * These four per-type renderers are only stored and returned; none of them becomes mRenderer
	 * here.
	 */
	public void setVideoRenderer(RendererIfc renderer) {
		this.videoLastSetRenderer = renderer;
	}

	public RendererIfc getVideoRenderer() {
		return videoLastSetRenderer;
	}

	public void setMusicRenderer(RendererIfc renderer) {
		this.musicLastSetRenderer = renderer;
	}

	public RendererIfc getMusicRenderer() {
		return musicLastSetRenderer;
	}

	public void setRadioRenderer(RendererIfc renderer) {
		this.radioLastSetRednderer = renderer;
	}

	public RendererIfc getRadioRenderer() {
		return radioLastSetRednderer;
	}

	public void setImageRenderer(RendererIfc renderer) {
		this.imageLastSetRenderer = renderer;
	}

	public RendererIfc getImageRenderer() {
		return imageLastSetRenderer;
	}

	/**
	 * True only for an audio item with a renderer in PLAYING or PAUSED_PLAYBACK, so a paused track
	 * counts as playing and a non-audio item never does.
	 */
	public boolean isPlaying() {
		boolean playing = false;

		if (mCurrentItem != null) {
			System.out
					.println("--- Player isPlaying mTransportState: "
							+ mTransportState);
			if (mRenderer != null && mCurrentItem.isAudio()) {
				if (mTransportState.equals(PLAYING)
						|| mTransportState.equals(PAUSED_PLAYBACK)) {
					playing = true;
				}
			}
		}

		return playing;
	}

	@SuppressWarnings("unused")
	private void mergeMetaData(String xmlMetaData) {
		MediaObject mo = new MediaObject(xmlMetaData);

		if (mCurrentItem == null) {
			// no current item yet, take the renderer's one
			mCurrentItem = mo;
		} else if (mo.getUpnpClass().equals("object.item.audioItem.audioBroadcast")) {
			// broadcast: take title and artist from the renderer's metadata
			mCurrentItem = new MediaObject(mCurrentItem);

			String t = mo.getTitle();
			String a = mo.getPerformerArtist();

			mCurrentItem.setTitle(t);
			mCurrentItem.setArtist(a);
		}
	}

	/**
	 * next_idx is called once for the log and once for play, so with shuffle on the two calls draw
	 * separate random numbers. An index of -1 makes play(int) only send GUI code 4.
	 */
	public void next() {
		System.out.println("--- !!!!!!! Player next  :" + next_idx(mCurrent));
		play(next_idx(mCurrent));
	}

	/**
	 * Shuffle overrides the repeat mode. Example with 5 items and current 4: NOREPEAT gives -1,
	 * REPEAT wraps to 0, REPEAT1 gives 4. With current -1 and NOREPEAT, the first item, 0, is
	 * chosen.
	 */
	private int next_idx(int current) {
		int next = -1;

		System.out.println("--- next_idx : " + current);
		System.out.println("--- next_idx mRepeatState : " + mRepeatState);
		System.out.println("--- next_idx getPlaylistSize: "
				+ getPlaylistSize());

		if (mShuffleState) {
			int size = getPlaylistSize();
			if (size > 0) {
				next = Math.abs(mRandom.nextInt()) % size;
			}
		} else {
			switch (mRepeatState) {
			case NOREPEAT:
				System.out.println("--- next_idx NOREPEAT");
				next = (current < getPlaylistSize() - 1) ? current + 1 : -1;
				break;
			case REPEAT1:
				System.out.println("--- next_idx REPEAT 1");
				next = current;
				break;
			case REPEAT:
				System.out.println("--- next_idx REPEAT");
				next = (current >= getPlaylistSize() - 1) ? 0 : current + 1;
				break;
			default:
				System.out.println("--- next_idx default");
				break;
			}
		}
		return next;
	}

	@Override
	public void onClick(View v) {
		System.out.println("Player onclick :" + v.getId());
		switch (v.getId()) {

		default:
			Log.v(TAG, "unknown click");
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {

		default:
			Log.v(TAG, "unknown long click");
		}
		return false;
	}

	/**
	 * Reads the playing flags set by changeCurrent, not mCurrent; -1 when no entry is flagged.
	 */
	public int getPlayingIdx() {
		for (int i = 0; i < mMediaQueuePlaylist.size(); i++)
			if (mMediaQueuePlaylist.get(i).getPlaying())
				return i;

		return -1;
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	public void pause() {
		execute("pauseCmd");
	}

	/**
	 * Needs a current item, since mCurrentItem is used without a null check.
	 */
	public void pause(int pos) {
		mCurrentItem.setLastPlaybackPosition(pos);
		execute("pauseCmd");
	}

	/**
	 * An empty queue does nothing. A paused renderer is only resumed; otherwise playback starts at
	 * mCurrent, which becomes 0 when no index is set.
	 */
	public void play() {
		if (mMediaQueuePlaylist.size() == 0)
			return;

		System.out.println("---- Player play :" + mTransportState);

		if (mRenderer != null && mTransportState.equals(PAUSED_PLAYBACK)) {
			Log.v(TAG, "unpause()");
			execute("unpauseCmd");
			System.out.println("--- Player play 1");
		} else {
			System.out.println("--- Player play 2");
			Log.v(TAG, "play_current");
			if (mActiveBookmark && mBookmark != null) {
				System.out.println("--- Player play 21");
			}
			if (mCurrent < 0) {
				System.out.println("--- Player play 22");
				setCurrent(0);
			}

			System.out.println("--- Player play 23 >>>>>" + mCurrent);
			play(mCurrent);
		}
	}

	/**
	 * Unlike play(int), this leaves mCurrent and the playing flags alone, and while paused it
	 * resumes the earlier item instead of switching to mo.
	 */
	public void play(MediaObject mo) {
		if (mRenderer == null) {
			System.out.println("--- mRenderer is null");
			return;
		}

		if (mTransportState.equals(PAUSED_PLAYBACK)) {
			execute("unpauseCmd");
			return;

		}

		// The refresh is forced when the item reports no resource.
		boolean force = mo.emptyRes();

		mApp.refresh(mo, force);

		mCurrentItem = mo;
		System.out.println("--- mCurrentItem titel" + mCurrentItem.getTitle());
		System.out.println("--- mCurrentItem res" + mCurrentItem.getRes());

		// wait for a known renderer state, stop the renderer, then hand it the item
		new Thread(new Runnable() {

			public void run() {
				// Waits up to 20 × 200 ms = 4 s for the renderer to report any state, ending early
				// once one is known.
				for (int count = 20; count > 0
						&& mTransportState.equals(UNDEFINED); count--) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}

				if (mTransportState.equals(UNDEFINED) || true) {
					if (!mTransportState.equals(STOPPED)) {
						// stop() sets FORCED_STOP and sends stopCmd; the loop then waits up to
						// another 4 s for STOPPED, and the item is handed over even if that never
						// comes.
						stop();
						for (int count = 20; count > 0
								&& !mTransportState.equals(STOPPED); count--) {
							try {
								Thread.sleep(200);
							} catch (Exception e) {
							}
						}
					}
					System.out
							.println("---  play res >> " + mCurrentItem.getRes());
					// Exact class comparison: any renderer whose class is not AndroidRenderer
					// itself, subclasses included, gets the item returned by mApp.getHttpUri.
					if (mRenderer.getClass() != AndroidRenderer.class) {
						mCurrentItem = mApp.getHttpUri(mCurrentItem);
					}
					if (mRenderer != null) {
						mTransportState = PLAYING;

						// force this state to wait UPnP set
						mRenderer.setDataSource(new MediaObject(mCurrentItem));

					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * An out-of-range index, including -1 from next_idx or previous_idx, only sends GUI code 4.
	 * Without a renderer nothing happens, not even setCurrent. Any prepared next item is dropped.
	 */
	public void play(int idx) {
		System.out.println("--- ||||> play :" + idx);

		if (idx < 0 || idx >= mMediaQueuePlaylist.size()) {
			activityUpdateGui(4);
			return;
		}

		if (mRenderer != null) {
			setCurrent(idx);
			mNext = -1;
			mNextItem = null;

			// Guards against a null entry in the queue, since idx was already checked against the
			// size.
			if (mCurrentItem == null) {
				System.out.println("play() mCurrentItem is null");
				return;
			}

			boolean force = mCurrentItem.emptyRes();

			mApp.refresh(mCurrentItem, force);
			// wait for a known renderer state, stop the renderer, then hand it the item
			new Thread(new Runnable() {

				public void run() {
					for (int count = 20; count > 0
							&& mTransportState.equals(UNDEFINED); count--) {
						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}
					}

					if (mTransportState.equals(UNDEFINED) || true) {
						if (!mTransportState.equals(STOPPED)) {
							stop();
							for (int count = 20; count > 0
									&& !mTransportState.equals(STOPPED); count--) {
								Log.v(TAG, "play wait for STOPPED");
								try {
									Thread.sleep(200);
								} catch (Exception e) {
								}
							}
						}
						System.out.println("--- 111 play res >> "
								+ mCurrentItem.getRes());
						if (mRenderer.getClass() != AndroidRenderer.class) {
							mCurrentItem = mApp.getHttpUri(mCurrentItem);
						}
						if (mRenderer != null) {
							mTransportState = PLAYING;

							// force this state to wait UPnP set
							mRenderer.setDataSource(new MediaObject(
									mCurrentItem));

						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Sent from the background thread after the 1 s pause that follows
						// setDataSource.
						activityUpdateGui(3);
					}
				}
			}).start();

		}
	}

	/**
	 * Pauses when PLAYING, otherwise goes through play(); without a renderer it does nothing.
	 */
	public void play_pause() {
		if (mRenderer != null) {
			if (mTransportState.equals(PLAYING)) {
				execute("pauseCmd");
				Log.v(TAG, "paused");
			} else {
				play();
			}
		}
	}

	/**
	 * Drops an active bookmark, then advances mCurrent to the prepared next index only while
	 * PLAYING with a next item set.
	 */
	public void prepareNext() {
		removeActiveBookmark();
		Log.v(TAG, "prepareNext TransportState: " + mTransportState);
		Log.v(TAG, "prepareNext cur is null: " + (mCurrentItem == null));
		if (mCurrentItem != null && mTransportState.equals(PLAYING)) {
			Log.v(TAG, "prepareNext current: " + mCurrent);
			if (mNextItem != null) {
				Log.v(TAG, "prepareNext next: " + mNext);
				setCurrent(mNext);
				mNextItem = null;
				mNext = -1;
			}
		}
	}

	public void previous() {
		System.out.println("Player previous -------------------------- :"
				+ previous_idx(mCurrent));
		removeActiveBookmark();
		play(previous_idx(mCurrent));
	}

	/**
	 * Ignores shuffle, and an unknown mode gives -1. Example with 4 items: NOREPEAT from 0 gives
	 * -1, so nothing plays; REPEAT from 0 wraps to 3; REPEAT1 gives the same index back.
	 */
	private int previous_idx(int current) {
		int previous = -1;

		System.out.println("---------> previous_idx :" + current);

		switch (mRepeatState) {
		case NOREPEAT:
			if (current >= 0) {
				previous = current - 1;
			}
			break;
		case REPEAT1:
			previous = current;
			break;
		case REPEAT:
			previous = (current <= 0) ? (getPlaylistSize() - 1) : current - 1;
			break;
		}

		return previous;
	}

	public int getPlaylistSize() {
		return mMediaQueuePlaylist.size();
	}

	/**
	 * Plays a random index taken modulo the queue size; an empty queue does nothing.
	 */
	public void randomNext() {
		int size = getPlaylistSize();

		if (size > 0)
			play(Math.abs(mRandom.nextInt()) % size);
	}

	public void removeActiveBookmark() {
		if (mActiveBookmark) {
			setBookmark(null);
		}
	}

	public void setCurrentPosition(long position) {
		mCurrentPosition = position;
	}

	/**
	 * Converts renderer time text to milliseconds through UpnpUtil.upnp2ms.
	 */
	public void setCurrentPosition(String position) {
		setCurrentPosition(UpnpUtil.upnp2ms(position));
	}

	/**
	 * Only selects index 0 when nothing is current; it sends nothing to the renderer.
	 */
	public void show() {
		Log.v(TAG, "show_current");
		if (mCurrent < 0) {
			setCurrent(0);
		}
	}

	/**
	 * Replacing a bookmark with a different object clears the old one's stored position; passing
	 * the same object again changes nothing, and null leaves mActiveBookmark false.
	 */
	public void setBookmark(MediaObject mo) {
		if (mBookmark != null && mBookmark != mo) {
			// clear the stored position of the old bookmark
			mBookmark.removeLastPlaybackPosition();
			mActiveBookmark = false;
		}

		mBookmark = mo;
		if (mBookmark != null) {
			mActiveBookmark = true;
		}
	}

	/**
	 * Returns null for any index outside the queue, -1 included.
	 */
	public MediaObject getPlaylistItem(int pos) {
		if (pos < 0 || pos >= mMediaQueuePlaylist.size())
			return null;
		return mMediaQueuePlaylist.get(pos);
	}

	/**
	 * changeCurrent moves the playing flag and turns a bad index into -1, which makes mCurrentItem
	 * null through getPlaylistItem.
	 */
	public void setCurrent(int current) {
		mCurrent = changeCurrent(mCurrent, current);
		mCurrentItem = getPlaylistItem(mCurrent);
	}

	/**
	 * Switching stops the old renderer, clears its playing flag and unsubscribes it before the new
	 * one is subscribed.
	 */
	public void setRenderer(RendererIfc renderer, boolean play) {
		System.out.println("----- %%%%%%% Player setRenderer ------");
		// Passing null changes nothing; the renderer already in use only plays the current item.
		if (renderer != null && mRenderer != renderer) {
			RendererIfc old = mRenderer;

			if (old != null) {
				old.stopCmd();
				old.setPlayingFlag(false);
				old.unsubscribe();
			}

			mRenderer = renderer;
			mRenderer.subscribe();
			// Seeds the state from the new renderer, so the wait loop in play(MediaObject) ends at
			// once unless that status is UNDEFINED.
			mTransportState = mRenderer.getCyberRemoteStatus();

			if (play) {
				System.out.println("--> S1 :" + mCurrent);
				System.out.println("--> S2 :" + mCurrentItem);
				if (mCurrentItem != null) {
					play(mCurrentItem);
				} else {
					String meta = mRenderer.getCyberCurrnetData();
					mergeMetaData(meta);
				}
			}
		} else if (renderer != null && play && mCurrentItem != null) {
			// The renderer in use, chosen again for an item: it plays as with a first choice.
			play(mCurrentItem);
		} else {
			System.out
					.println("----- Player renderer is null || renderer == renderer ");
		}
	}

	public void speak() {
		mMoi.speak(mCurrentItem);
	}

	/**
	 * Clears the item's stored position even without a renderer. The state stays FORCED_STOP until
	 * a renderer event reports STOPPED, which the play threads wait for.
	 */
	public void stop() {
		if (mCurrentItem != null) {
			mCurrentItem.removeLastPlaybackPosition();
		}
		if (mRenderer != null) {
			if (!mTransportState.equals(STOPPED)) {
				mTransportState = FORCED_STOP;
				execute("stopCmd");
			}
		}
	}

	/**
	 * Codes 3 and 4 are the ones sent in this class.
	 */
	public void activityUpdateGui(int code) {
		mApp.notifyMusicPlayerActivity(code, false);
	}

	@SuppressWarnings("unused")
	protected int changeCurrent(int old, int n) {
		System.out.println("---->\t\tchangeCurrent  o:" + old + ", n:" + n);

		int length = mMediaQueuePlaylist.size();
		System.out.println("---->\t\tlength :" + length);
		if (old >= 0 && old < length) {
			mMediaQueuePlaylist.get(old).setPlaying(false);
			mMediaQueuePlaylist.get(old).setPlayingRendererName("");
			mMediaQueuePlaylist.get(old).setPlayingRendererUDN("");

		}

		if (n >= 0 && n < length) {
			mMediaQueuePlaylist.get(n).setPlaying(true);
		} else {
			n = -1;
		}
		return n;
	}

	/**
	 * A missing file or read error gives an empty queue. The loop builds copies only for logging;
	 * the list returned is the one read.
	 */
	public MediaQueue readPlaylist() {
		System.out.println("---- readPlaylist --- ");
		try {
			FileInputStream fin = mApp.openFileInput(EXT);
			MediaQueue list = XmlPlaylist.read(fin);
			fin.close();

			for (MediaObject item : list) {
				MediaObject cmo = new MediaObject(item);
				System.out.println("--- readObject title:" + cmo.getTitle());
			}

			System.out.println("--- readPlaylist size : " + list.size());
			return list;
		} catch (FileNotFoundException e) {
			System.out.println("--- readPlaylist  FileNotFoundException");
		} catch (IOException e) {
			System.out.println("--- readPlaylist  IOException");
		}

		return new MediaQueue();
	}

	/**
	 * Reads MediaServerBrowserActivity.TEMP_FILE the same way; the file is only read here, not
	 * removed.
	 */
	public MediaQueue readTempPlaylist() {
		System.out.println("---- readTempPlaylist");
		try {
			FileInputStream fin = mApp
					.openFileInput(MediaServerBrowserActivity.TEMP_FILE);
			MediaQueue list = XmlPlaylist.read(fin);
			fin.close();

			for (MediaObject item : list) {
				MediaObject cmo = new MediaObject(item);
				System.out.println("--- read temp Object:" + cmo.getTitle());
			}
			System.out.println("--- delete temp file ---");

			return list;
		} catch (FileNotFoundException e) {
			System.out.println("--- readPlaylist  FileNotFoundException");
		} catch (IOException e) {
			System.out.println("--- readPlaylist  IOException");
		}

		return new MediaQueue();
	}

	private void replacePlaylist(MediaQueue list) {
		System.out.println("--- replacePlaylist list size: " + list.size());
		NewPlaylistAdapter rendererPlayListAdapter = new NewPlaylistAdapter(mApp, R.id.pl_title);
		for (MediaObject item : list) {
			MediaObject cmo = new MediaObject(item);
			rendererPlayListAdapter.add(cmo);
			System.out.println("--- readObject title:" + cmo.getTitle());
		}
	}

	/**
	 * Adds a new MediaObject built from each item to a fresh NewPlaylistAdapter, not the queue's
	 * own objects.
	 */
	public void readPlaylistChangeAdapter(MediaQueue list) {

		NewPlaylistAdapter rendererPlayListAdapter = new NewPlaylistAdapter(mApp, R.id.pl_title);
		for (MediaObject item : list) {
			MediaObject cmo = new MediaObject(item);
			rendererPlayListAdapter.add(cmo);
			System.out.println("--- readObject title:" + cmo.getTitle());
		}
		System.out.println("--- readObject end!!!!");
	}

	/**
	 * Transient items are left out of the file. Every kept item is the queue's own object, so
	 * removing its stored position also changes the live entry.
	 */
	public synchronized void savePlaylist() {
		System.out.println("--- savePlaylist renderer :");
		try {
			// Context.MODE_PRIVATE overwrites the file. Write errors are silently dropped.
			FileOutputStream fout = mApp.openFileOutput(EXT, Context.MODE_PRIVATE);
			MediaQueue list = new MediaQueue();

			// A copy taken at once, so an add or remove on another thread cannot come between.
			MediaObject[] items = mMediaQueuePlaylist.toArray(new MediaObject[0]);

			for (int n = 0; n < items.length; n++) {
				MediaObject item = items[n];

				if (!item.getTransient()) {
					item.removeLastPlaybackPosition();
					list.add(item);
				}
			}
			XmlPlaylist.write(list, fout);
			fout.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Unlike the add and remove methods, this neither saves the file nor resets mCurrent or
	 * mCurrentItem.
	 */
	public void clearPlaylist() {
		System.out.println("----- 1 clearPlaylist ----------");
		mMediaQueuePlaylist.clear();
	}

	/**
	 * Out-of-range indexes are ignored. Example: with current 3, removing index 1 makes current 2;
	 * removing index 3 itself leaves mCurrent on the item that moves into that place.
	 */
	public void removeItem(int idx) {
		System.out.println("==== removeItem idx :" + idx);
		System.out.println("==== removeItem 1 count :"
				+ mMediaQueuePlaylist.size());

		if (idx < 0 || idx >= mMediaQueuePlaylist.size()) {
			return;
		}

		mMediaQueuePlaylist.remove(idx);
		// The current index follows its item when an earlier one goes.
		if (idx < mCurrent)
			mCurrent--;

		new Thread(new Runnable() {
			public void run() {
				savePlaylist();
			}
		}).start();
	}

	/**
	 * indexOf runs before remove; when mo is absent, idx is -1 but remove returns false, so
	 * mCurrent is untouched.
	 */
	public void removeItem(MediaObject mo) {
		System.out.println("==== removeItem mo :" + mo.getTitle());
		System.out.println("==== removeItem 1 count :"
				+ mMediaQueuePlaylist.size());

		int idx = mMediaQueuePlaylist.indexOf(mo);
		if (mMediaQueuePlaylist.remove(mo) && idx < mCurrent)
			mCurrent--;

		new Thread(new Runnable() {
			public void run() {
				savePlaylist();
			}
		}).start();
	}

	/**
	 * Null is ignored and the queue is capped at 20 items; further adds are dropped without
	 * notice. A new MediaObject built from mo is stored, then the file is saved.
	 */
	public void addItem(MediaObject mo) {
		if (mo == null) {
			return;
		}

		System.out.println("---- 1 addItem getFriendlyName:" + mo.getTitle());

		if (mMediaQueuePlaylist.size() >= 20) {
			System.out.println("---- 1 addItem mMediaQueuePlaylist.size() >= 20 ");
			return;
		}

		MediaObject item = new MediaObject(mo);
		mMediaQueuePlaylist.add(item);

		new Thread(new Runnable() {

			public void run() {
				savePlaylist();
			}
		}).start();
	}

	/**
	 * Sets the item and index directly rather than through changeCurrent, so no playing flag is
	 * set and position is not checked against the new queue's size.
	 */
	public void setTempPlaylist(MediaObject mo, int position) {
		System.out.println("--- >>> setTempPlaylist mo:" + mo.getTitle());
		System.out.println("--- >>> setTempPlaylist position:"+ position);

		mTempPlaylistFlag = true;
		mMediaQueuePlaylist = readTempPlaylist();

		mCurrentItem = mo;
		mCurrent = position;
	}

	/**
	 * Only the transport state is kept; every other variable is ignored.
	 */
	public void onRendererEvent(String var, String value) {

		if (var.equals(TRANSPORT_STATE)) {
			mTransportState = value;
			return;
		}
	}

	/**
	 * Fills playlist rows, and its click handler removes the tagged item unless it is playing.
	 */
	public class NewPlaylistAdapter extends ArrayAdapter<MediaObject> implements
			View.OnClickListener {
		public NewPlaylistAdapter(Context context, int textViewResourceId,
				ArrayList<MediaObject> items) {
			super(context, textViewResourceId, items);
		}

		public NewPlaylistAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MediaObject mo = getItem(position);

			if (mo != null) {
				String upnpClass = mo.getUpnpClass();
				int type = R.layout.media_container_playlist;

				// convertView is reused only when its id equals the layout resource id; otherwise
				// a new row is inflated.
				if (v == null || v.getId() != type) {
					LayoutInflater inflater = (LayoutInflater) mApp
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(type, null);
				}

				TextView pt = (TextView) v.findViewById(R.id.pl_title);
				TextView pa = (TextView) v.findViewById(R.id.pl_artist);
				TextView extra = (TextView) v.findViewById(R.id.pl_extra);
				ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);

				if (pt != null) {
					pt.setText(mo.getTitle());
				}

				if (pa != null) {
					String artist = mo.getPerformerArtist();

					// fall back to the album, except for broadcasts
					if (artist.equals("") && !upnpClass.endsWith("Broadcast")) {
						artist = mo.getAlbum();
					}
					pa.setText(artist);
				}

				// With the "aarton" preference on, which it is when unset, the default icon
				// drawable and the album art URI are looked up.
				if (icon != null && mPrefs.getBoolean("aarton", true)) {
					mApp.getResources().getDrawable(
							MediaObjectType.getDefaultIcon(mo));
					MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
				}
			}

			return v;
		}

		/**
		 * Expects the button's tag to hold its MediaObject; the entry marked playing is kept.
		 */
		public void onClick(View v) {
			if (v instanceof ImageButton) {
				MediaObject mo = (MediaObject) v.getTag();
				if (!mo.getPlaying()) {
					removeItem(mo);
				}
			}
		}
	}
}
