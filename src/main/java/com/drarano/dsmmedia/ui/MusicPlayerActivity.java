/*
 * Drives a remote UPnP music renderer from a phone screen: the user picks a renderer in a spinner,
 * and play, pause, next, previous, repeat, shuffle and volume requests go to CyberService, each
 * through a new one-shot service binding, mostly built by bindService and all released in
 * onDestroy. Seeking goes straight to the renderer. State comes back two ways: through binder
 * calls inside those connections, and through broadcasts that MusicPlayerReceiver turns into
 * renderer events, playlist positions and dialog closing. DisplayUpdater keeps the shown position
 * moving by adding a second locally each second and asking the renderer every five seconds, and
 * reaching the duration makes the activity itself request the next track. In media server mode the
 * single item comes from the browser's temporary file instead of the saved playlist, and Back
 * stops playback.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.dlna.BitmapCache;
import com.drarano.dsmmedia.dlna.MediaAlbumArt;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaObjectType;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.dlna.RendererIfc;
import com.drarano.dsmmedia.dlna.UpnpUtil;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.DnDListView;
import com.drarano.dsmmedia.util.DnDListView.DragListener;
import com.drarano.dsmmedia.util.DnDListView.DropListener;
import com.drarano.dsmmedia.util.DnDListView.RemoveListener;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MusicPlayerActivity extends Activity implements
		android.view.View.OnClickListener, OnItemLongClickListener,
		OnItemClickListener, DragListener, DropListener, RemoveListener {

	// service request types
	private static final int SERVICE_CON_STOP = 0;
	private static final int SERVICE_CON_PLAY = 1;
	private static final int SERVICE_CON_NEXT = 2;
	private static final int SERVICE_CON_PREVIOUS = 3;
	private static final int SERVICE_CON_BUTTON_PLAY = 4;
	private static final int SERVICE_CON_PAUSE = 5;
	private static final int SERVICE_CON_REPEAT = 6;
	private static final int SERVICE_CON_SHUFFLE = 7;
	private static final int SERVICE_CON_GET_RENDERER_LIST = 10;
	private static final int SERVICE_CON_GET_PLAYLIST = 11;
	private static final int SERVICE_CON_SET_RENDERER = 12;
	private static final int SERVICE_CON_GET_PLAY_ITEM = 13;
	private static final int SERVICE_CON_SET_VOLUME = 14;
	private static final int SERVICE_CON_GET_RENDERER = 15;
	private static final int SERVICE_CON_RELOAD_PLAYLIST = 16;
	private static final int SERVICE_CON_GET_LAST_RENDERER = 18;
	private static final int SERVICE_CON_GET_REPEAT_SHUFFLE_STATE = 19;
	/**
	 * Progress dialog shown while a command is pending; it is closed by updatePlayState on
	 * PLAYING, by service flags 45, 46 and 99, or by a PostControlFalse event.
	 */
	private ProgressingDialog mDailog;
	private MessageDialog mMessageDialog;
	private Spinner mSpinner;
	private Button mPlaylistDoneButton;
	private ImageButton mPlaylistSwitchButton;
	private ImageButton mPlayerSwitchButton;
	private ImageButton mBackButton;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mNextButton;
	private ImageButton mPreviousButton;
	private ImageView mRepeatButton;
	private ImageView mShuffleButton;
	private ImageButton mStopButton;
	private SeekBar mDurationSeekBar;
	private TextView mDurationLeft;
	private TextView mDurationRight;

	private SeekBar mVolumeSeekBar;
	private ImageView mVolumeIcon;
	private TextView mSongName;
	private TextView mArtistName;
	private ImageView mAlbumArt;
	private DnDListView mList;
	private TextView mPlayerTitle;

	private RendererIfc mRenderer;
	/**
	 * UDN of the renderer picked in the spinner; sendToServerRendererIndex hands it to the service
	 * to select that renderer for music.
	 */
	private String mRendererSelectedUdn = "";
	private PlaylistAdapter mPlaylistAdapter;
	/**
	 * Backing list for the adapter built in setupGui; readPlaylist clears and refills this same
	 * list, so re-reading the file also changes what that adapter holds.
	 */
	private ArrayList<MediaObject> mArrayListPlaylist;
	/**
	 * True while the playlist is in edit mode: drag, drop and remove listeners are attached and a
	 * row tap removes the row.
	 */
	private boolean mSort = false;
	/**
	 * Read from the MusicNowPlayingFlag preference; when true the activity adopts the service's
	 * current item and transport state instead of starting playback or opening the renderer
	 * picker.
	 */
	private boolean mNowPlaying;
	/**
	 * Set when an update reaches the end of the track and asks for the next one; any later update
	 * that does not meet the end condition clears it again.
	 */
	private boolean mNextFlag = false;

	/**
	 * Renderers known to the service; spinner entries are shifted by one because entry 0 is the
	 * cancel entry.
	 */
	private MediaQueue mRendererList;
	private SharedPreferences mPrefs;
	private Intent mCyberServiceIntent;
	private MusicPlayerReceiver mReceiver;
	/**
	 * Latest connection created by one of the request builders; bindService reads it right after
	 * the bind to record it in mServiceCons.
	 */
	private ServiceConnection mServiceCon;
	/**
	 * Every connection bound, each unbound in onDestroy.
	 */
	private ArrayList<ServiceConnection> mServiceCons = new ArrayList<ServiceConnection>();

	/**
	 * When above zero, item rows show a check box bound to the item's mark.
	 */
	private int mCheck = 0;
	/**
	 * Starting volume on a 0 to 100 scale; the volume bar runs 0 to 1000, so 50 shows as 500.
	 */
	private int mVolume = 50;
	/**
	 * Volume on the 0 to 100 scale last taken from the bar or the renderer; controlCyberVolume
	 * sends this value when its connection comes up.
	 */
	private int mProgress = mVolume;

	/**
	 * Last AVTransportURI value reported by the renderer.
	 */
	private String mAVTransportURI = "";

	/**
	 * Queue last loaded by updateGui, readPlaylist or the service; updateGui indexes it with the
	 * playlist position.
	 */
	private MediaQueue mPlaylist;
	private MediaObject mCurrentItem;
	/**
	 * Position of the current track in the playlist, -1 when none; a value of 0 or more makes the
	 * PLAY request start that entry.
	 */
	private int mCurrent = -1;
	/**
	 * Milliseconds into the current track as shown; advanced locally by DisplayUpdater and
	 * overwritten by renderer position events and seeks.
	 */
	private long mCurrentPosition = 0;
	/**
	 * Track length in milliseconds from the item's res@duration or a CurrentTrackDuration event; 0
	 * means unknown and turns off the end-of-track check.
	 */
	private long mDuration = 0;

	/**
	 * Holds the renderer's UPnP transport state, or FORCED_STOP after the local clock, Next or
	 * Previous ends a playing track.
	 */
	private String mTransportState = "";
	private AudioManager mAudioManager;
	/**
	 * Repeat mode 0, 1 or 2, also used directly as the repeat button's image level.
	 */
	private int mRepeatState = 0;
	/**
	 * Shuffle on or off, shown as drawable level 1 or 0 on the shuffle button.
	 */
	private boolean mShuffleState = false;

	/**
	 * Position thread started in setupGui and interrupted in onDestroy.
	 */
	private DisplayUpdater mUpdater;

	private boolean mShowPlaylist = false;

	/**
	 * True when the activity was opened from the media server browser with an item resource;
	 * playback then uses the browser's temporary file rather than the saved playlist.
	 */
	private boolean mMediaServerFlag = false;
	/**
	 * Index of the browser item in the temporary file, counted by readTempCurrentItem.
	 */
	private int mMediaServerIndex = -1;
	/**
	 * PlayIndex extra: the saved-playlist entry to start when opened, -1 for none.
	 */
	private int mPlayIndex = -1;
	/**
	 * Set when onCreate has an entry to start; the getLastRenderer callback starts it and clears
	 * this if it finds a renderer.
	 */
	private boolean mWaitingPlay = false;
	/**
	 * Name of the private file holding the saved playlist, read by readPlaylist.
	 */
	public static final String EXT = ".didl";
	/**
	 * Set when the service broadcasts stop-all; from then on DisplayUpdater neither advances nor
	 * polls.
	 */
	public boolean mFinishActivity = false;
	/**
	 * BrowserItemRes extra: resource of the item chosen in the browser, matched against the
	 * temporary file.
	 */
	private String mMediaServerItemRes = "";

	/**
	 * Runs a once-a-second loop off the UI thread that keeps the position display moving between
	 * renderer reports.
	 */
	class DisplayUpdater extends Thread {
		private static final int UPDATER_INTERVAL = 5000;
		long mLastUpdateTime = 0;
		long mMapLastUpdateTime = 0;
		boolean mFlag = false;

		@Override
		public void run() {
			// An interrupt during sleep ends the loop through the catch below; one arriving
			// between sleeps is seen by interrupted() here.
			while (!interrupted()) {
				long current = System.currentTimeMillis();

				if (mRenderer != null) {
					// Only the PLAYING state advances the clock, so pause, stop and FORCED_STOP
					// freeze the display.
					if (isPlaying() && !mFinishActivity) {
						// Once the local count has passed a known duration, counting stops and
						// each tick asks the renderer for its real position instead (the true
						// argument), restarting the five-second poll timer.
						if (mDuration > 0 && mCurrentPosition > mDuration) {
							System.out
									.println("--- MusicPlayer getCurrentPosition");
							mRenderer.getCurrentPosition(true);
							mLastUpdateTime = current;
						} else {
							// Adds one second locally; setCurrentPosition also detects the end of
							// the track. Example: with the last poll at 0 ms, the ticks at about 1
							// to 4 s only count, and the first tick at 5 s or later also polls the
							// renderer.
							setCurrentPosition(mCurrentPosition + 1000);
							if (current >= mLastUpdateTime + UPDATER_INTERVAL) {
								System.out
										.println("--- MusicPlayer getCurrentPosition~~");
								mRenderer.getCurrentPosition(false);
								mLastUpdateTime = current;
							}
						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			} // while
		}
	} // DisplayUpdater

	//
	// Activity Methods
	//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		System.out.println("--- MusicPlayerActivity onCreate ---");

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mArrayListPlaylist = new ArrayList<MediaObject>();
		mDailog = new ProgressingDialog(this);
		mMessageDialog = new MessageDialog(this);
		// Registered before any request goes out, so broadcasts answering them are received.
		registerReceiver();
		// Connection callbacks run on the main thread after onCreate returns, so mWaitingPlay and
		// mCurrent set further down are already in place when getLastRenderer decides whether to
		// start playback.
		bindService(SERVICE_CON_GET_LAST_RENDERER);
		mNowPlaying = mPrefs.getBoolean("MusicNowPlayingFlag", false);
		// Must run before the updateGui calls below, which write to the views it looks up.
		setupGui();
		
		Bundle extras = new Bundle();
		Intent intent = getIntent();
		extras = intent.getExtras();
		if (extras != null) {
			// A PlayIndex of 0 or more selects that saved-playlist entry, shows it and queues it
			// to start once a renderer is known.
			mPlayIndex = extras.getInt("PlayIndex", -1);
			System.out.println("--- MusicPlayerActivity onCreate mPlayIndex --- :"+mPlayIndex);
			if (mPlayIndex >= 0) {
				System.out.println("--- MusicPlayerActivity onCreate  333");
				mCurrent = mPlayIndex;
				updateGui(mCurrent);
				mWaitingPlay = true;
			}
			mMediaServerItemRes = extras.getString("BrowserItemRes");
			System.out
					.println("--- MusicPlayerActivity mMediaServerItemRes : "+mMediaServerItemRes);
			mMediaServerIndex = extras.getInt("BrowserIndex", -1);
			System.out.println("--- MusicPlayerActivity onCreate mMediaServerIndex :"+mMediaServerIndex);
			// A non-empty BrowserItemRes switches to media server mode: the item and its index
			// come from the browser's temporary file, the service is told about them, and the
			// playlist switch button is hidden.
			if (mMediaServerItemRes != null && mMediaServerItemRes.length() > 0) {
					mMediaServerFlag = true;
					mCurrentItem = readTempCurrentItem();
					mCurrent = mMediaServerIndex;
					updateGui(mMediaServerIndex);
					// An item missing from the temporary file is neither handed to the service nor
					// played.
					if (mCurrentItem != null)
						notifyOpenMediaServerMode(mCurrentItem, mMediaServerIndex);	
					mPlayerSwitchButton.setVisibility(View.GONE);
					mWaitingPlay = mCurrentItem != null;
			}
		}
		// When a track is already playing, the service's current item is fetched and shown.
		if (mNowPlaying) {
			bindService(SERVICE_CON_GET_PLAY_ITEM);
		}

		setTitle("onCreate");
		// Registered so the application can close all its activities together; removed again in
		// onDestroy.
		ExitApplication.getInstance().addActivity(this);
	}
	
	/**
	 * Scans the browser's temporary file for the item whose resource equals mMediaServerItemRes,
	 * counting in mMediaServerIndex the items before it. Example: a match as the third item leaves
	 * the index at 2 and returns that item; with no match the index ends at the queue's size and
	 * null is returned, as it also is when the file is missing or unreadable.
	 */
	public MediaObject readTempCurrentItem() {
		MediaObject ret  = null;
		MediaQueue playlist = null;
		mMediaServerIndex = 0;
		try {
			FileInputStream fin = openFileInput(MediaServerBrowserActivity.TEMP_FILE);
			playlist = XmlPlaylist.read(fin);
			fin.close();
			for (MediaObject item : playlist) {
				// The match is exact string equality on the resource.
				if(item.getRes().equals(mMediaServerItemRes)){
					ret = item;
					break;
				}
				mMediaServerIndex = mMediaServerIndex+1;
			}
			System.out.println("--- MusicPlayerActivity mo:"+(ret == null ? null : ret.getTitle()));
			System.out.println("--- MusicPlayerActivity mMediaServerIndex:" + mMediaServerIndex);
			if(ret !=null)
				return ret;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * Loads the whole temporary file for media server mode; a missing or unreadable file yields an
	 * empty queue, so callers can range-check an index without a null test.
	 */
	public MediaQueue readTempPlaylist() {
		MediaQueue playlist = null;
		try {
			FileInputStream fin = openFileInput(MediaServerBrowserActivity.TEMP_FILE);
			playlist = XmlPlaylist.read(fin);
			fin.close();
			for (MediaObject item : playlist) {
				new MediaObject(item);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			return new MediaQueue();
		} catch (IOException e) {
			return new MediaQueue();
		}
	}

	@Override
	protected void onPause() {
		System.out.println("--- MusicPlayerActivity onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		System.out.println("--- MusicPlayerActivity onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		System.out.println("--- MusicPlayerActivity onResume");
		// Refreshes the repeat and shuffle buttons from the service each time the screen comes
		// back to the front.
		bindService(SERVICE_CON_GET_REPEAT_SHUFFLE_STATE);
		super.onResume();
	}

	@Override
	protected void onStop() {
		System.out.println("--- MusicPlayerActivity onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		System.out.println("--- MusicPlayerActivity onDestroy");
		// Stops the position thread before its service connections go away.
		mUpdater.interrupt();

		// Connections were bound on the application context, so they are unbound on it too.
		for (ServiceConnection con : mServiceCons)
			getApplicationContext().unbindService(con);
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Listens for the service's broadcasts and for network connectivity changes;
	 * MusicPlayerReceiver handles both.
	 */
	private void registerReceiver() {
		mReceiver = new MusicPlayerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CyberService.CYBER_SERVICE_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);
	}

	private void setupButtons() {
		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mPlayButton = (ImageButton) findViewById(R.id.play_btn);
		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a renderer, this transport button opens the renderer picker instead of
				// sending a command.
				if (mRenderer == null) {
					mSpinner.performClick();
				} else {
					// The preparing dialog stays up until a PLAYING state arrives or the service
					// broadcasts a close.
					mDailog.show("", getString(R.string.preparing));
					// A paused track resumes where it was; otherwise the entry at mCurrent starts.
					bindService(mTransportState.equals("PAUSED_PLAYBACK") ? SERVICE_CON_BUTTON_PLAY
							: SERVICE_CON_PLAY);
				}
			}
		});
		mPauseButton = (ImageButton) findViewById(R.id.pause_btn);
		mPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike play, next and previous, pause does not check mRenderer before sending.
				bindService(SERVICE_CON_PAUSE);
			}
		});

		mNextButton = (ImageButton) findViewById(R.id.next_btn);
		mNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRenderer == null) {
					mSpinner.performClick();
				} else {
					bindService(SERVICE_CON_NEXT);
				}
			}
		});
		mPreviousButton = (ImageButton) findViewById(R.id.previous_btn);
		mPreviousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRenderer == null) {
					mSpinner.performClick();
				} else {
					bindService(SERVICE_CON_PREVIOUS);
				}
			}
		});

		mPlayerSwitchButton = (ImageButton) findViewById(R.id.switchButton);
		mPlayerSwitchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlayListActivity();
			}
		});

		mRepeatButton = (ImageView) findViewById(R.id.repeat_btn);
		mRepeatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 0, 1, 2 and back to 0; the same value sets the button image level and is
				// sent to the service.
				mRepeatState = (mRepeatState + 1) % 3;
				mRepeatButton.setImageLevel(mRepeatState);
				bindService(SERVICE_CON_REPEAT);
			}
		});

		mShuffleButton = (ImageView) findViewById(R.id.shuffle_btn);
		mShuffleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawable level mirrors mShuffleState, 1 for on and 0 for off, before the new
				// state is sent.
				if (mShuffleState) {
					mShuffleButton.getDrawable().setLevel(0);
					mShuffleState = false;
				} else {
					mShuffleButton.getDrawable().setLevel(1);
					mShuffleState = true;
				}
				bindService(SERVICE_CON_SHUFFLE);
			}
		});
		// In media server mode the playlist screen and editing controls are hidden.
		if (mMediaServerFlag) {
			mPlayerSwitchButton.setVisibility(View.GONE);
			mPlaylistSwitchButton.setVisibility(View.GONE);
			mPlaylistDoneButton.setVisibility(View.GONE);
		}
	}

	private void setupOtherView() {
		mAlbumArt = (ImageView) findViewById(R.id.albumArt);
		mDurationRight = (TextView) findViewById(R.id.duration_right);
		mDurationLeft = (TextView) findViewById(R.id.duration_left);
		mVolumeIcon = (ImageView) findViewById(R.id.volume_icon);
		mVolumeIcon
				.setImageDrawable(getResources().getDrawable(R.drawable.volume_high2));
		mSongName = (TextView) findViewById(R.id.songName);
		mArtistName = (TextView) findViewById(R.id.artistName);
	}

	private void setupSeekBar() {
		mVolumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		// The bar runs 0 to 1000 for a volume of 0 to 100, ten steps per volume point.
		mVolumeSeekBar.setMax(1000);
		mVolumeSeekBar.setProgress(mVolume * 10);
		mVolumeSeekBar.setThumb(getResources().getDrawable(R.drawable.volume_seek_thumb));
		mVolumeSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Example: progress 735 gives volume 73; the display is redrawn at once,
						// but the value goes to the service only when the finger lifts.
						mProgress = progress / 10;
						controlVolumeSeekbar(mProgress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						controlVolumeSeekbar(mProgress);
						bindService(SERVICE_CON_SET_VOLUME);
					}
				});

		mDurationSeekBar = (SeekBar) findViewById(R.id.duration_seekbar);
		mDurationSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						System.out.println("--- onStopTrackingTouch :");
						// A seek is only attempted while PLAYING and on a renderer that reports
						// itself seekable; otherwise the bar just stays where the user left it.
						if (isPlaying()) {
							if (mRenderer == null) {
								System.out
										.println("--- onStopTrackingTouch mRenderer is null");
							} else if (mRenderer.isSeekable()) {
								long max = seekBar.getMax();
								long pgr = seekBar.getProgress();
								// Maps the bar fraction onto the track length. Example: duration
								// 200000 ms and progress 50 of max 100 give 100000 ms. The shown
								// position is set to the target at once so the local clock
								// continues from there.
								long seek = mDuration * pgr / max;
								mDailog.show("", getString(R.string.preparing));
								mRenderer.seekTo(seek);
								mCurrentPosition = seek;
							}
						}
					}
				});

	}

	/**
	 * Creates the gesture detector that dispatchTouchEvent consults for every touch, and a touch
	 * listener that forwards to it.
	 */
	private void setupAnimation() {
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		};
	}

	private void setupGui() {
		System.out.println("--- MusicPlayerActivity setupGui ---");
		// The player screen is locked to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.music_controller);

		mSpinner = (Spinner) findViewById(R.id.playerSpinnner);
		// The selection listener is attached before the renderer list request, whose callback
		// fills the spinner.
		mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		bindService(SERVICE_CON_GET_RENDERER_LIST);
		
		if (mList != null) {
			unregisterForContextMenu(mList);
			getPosition(mList);
		}
		// Loads the saved playlist; this also fills mArrayListPlaylist, which the adapter built
		// next wraps.
		mPlaylist = readPlaylist();
		mPlaylistAdapter = new PlaylistAdapter(MusicPlayerActivity.this,
				R.id.pl_title, mArrayListPlaylist);
		setupButtons();
		setupAnimation();
		setupSeekBar();
		setupOtherView();
		
		// A new updater starts each time this runs; onDestroy interrupts the one held in mUpdater.
		mUpdater = new DisplayUpdater();
		System.out.println("--- mUpdater getState : "+mUpdater.getState());
		mUpdater.start();
		System.out.println("--- MusicPlayerActivity setupGui --- end ");
	}

	//
	// Handle back button
	//
	@Override
	public void onBackPressed() {
		System.out.println("--- MusicPlayerActivity onBackPressed 0");
		// In media server mode Back stops playback, asks the service to reload its own playlist
		// and closes. Otherwise a playing track keeps this activity alive and opens the main grid
		// on top with the stored device type, and only a player that is not playing closes.
		if (mMediaServerFlag) {
			System.out.println("--- MusicPlayerActivity onBackPressed 1");
			bindService(SERVICE_CON_STOP);
			bindService(SERVICE_CON_RELOAD_PLAYLIST);
			finish();
		} else {
			if (isPlaying()) {
				System.out.println("--- MusicPlayerActivity onBackPressed 2");
				Intent mainGridViewIntent = new Intent();
				mainGridViewIntent.setClass(MusicPlayerActivity.this,
						MainGridView.class);
				Bundle bundle = new Bundle();
				bundle.putString(ConnectingActivity.DEVICE_TYPE,
						mPrefs.getString("DeviceType", ""));
				mainGridViewIntent.putExtras(bundle);
				startActivity(mainGridViewIntent);
			} else {
				System.out.println("--- MusicPlayerActivity onBackPressed 3");
				finish();
			}
		}
	}

	/**
	 * Back is handled here and consumed. The volume keys copy the music stream's volume, read
	 * before the key is passed on, onto the volume bar, and the event still goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("--- onKeyDown: " + keyCode);
		int maxvol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int vol = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			System.out.println("--- keyup volume:" + vol);
			controlVolumeSeekbar(vol);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			System.out.println("--- keydonw volume:" + vol);
			controlVolumeSeekbar(vol);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	//
	// Player List View
	//
	private void setPosition(ListView list, Point position) {
		// A null position leaves the scroll as it is; x is the first visible row and y its top
		// offset in pixels.
		if (position != null) {
			list.setSelectionFromTop(position.x, position.y);
		}
	}

	/**
	 * Captures the list scroll as the first visible row and the pixel top of the first child view,
	 * or 0 when no child is shown, in the form setPosition restores.
	 */
	private Point getPosition(ListView list) {
		int x = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int y = (v == null) ? 0 : v.getTop();
		return new Point(x, y);
	}

	/**
	 * Shows a 0 to 100 volume on the bar and switches the icon to high for any positive value and
	 * to low for 0. Example: 30 sets progress 300. A 0 with no renderer selected changes nothing,
	 * so the bar keeps its initial position until a renderer is chosen.
	 */
	public void controlVolumeSeekbar(int vol) {
		System.out.println("controlVolumeSeekbar vol--> "+vol);
		if(mRenderer == null && vol ==0){
		}else{
			if (vol > 0) {
				mVolumeSeekBar.setProgress(vol*10);
				mVolumeIcon
						.setImageDrawable(getResources().getDrawable(R.drawable.volume_high2));
			} else {
				mVolumeSeekBar.setProgress(0);
				mVolumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.volue_low2));
			}
		}
	}

	/**
	 * Opens the playlist screen, flagging with fromPlayer that it was reached from the player.
	 */
	private void openPlayListActivity() {
		Intent MusicPlayListIntent = new Intent();
		MusicPlayListIntent.setClass(MusicPlayerActivity.this,
				MusicPlayList.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromPlayer", true);
		MusicPlayListIntent.putExtras(bundle);
		startActivity(MusicPlayListIntent);
	}
	
	/**
	 * Fills the renderer spinner when its connection comes up: entry 0 is the cancel text and
	 * renderer i sits at entry i + 1, which SpinnerSelectedListener undoes by subtracting one.
	 * Example: two renderers give three entries.
	 */
	private ServiceConnection getRendererList() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder binder) {
				mRendererList = ((CyberService.myBinderClass) binder)
						.getRedndererList();
				System.out.println("--- getRendererList size:"
						+ mRendererList.size());
				String[] rendererNameList = new String[mRendererList.size() + 1];
				rendererNameList[0] = getString(R.string.cancel_select);
				int baseIndex = 1;
				for (int i = 0; i < mRendererList.size(); i++) {
					rendererNameList[baseIndex] = mRendererList.get(i)
							.getDevice().getFriendlyName();
					baseIndex++;
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						MusicPlayerActivity.this, R.layout.spinner_item, rendererNameList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpinner.setAdapter(adapter);
				// With nothing playing and no renderer known, the picker opens by itself so the
				// user chooses one first.
				if (mNowPlaying) {
					System.out
							.println("--- getRendererList mNowPlaying is true 666666");
				} else if (mRenderer == null) {
					System.out
							.println("--- getRendererList mRenderer is null 7777777");
					mSpinner.performClick();
				}
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Entry 0 selects nothing. Choosing a renderer other than the current one first stops the
	 * current one, then makes the new one current and hands its UDN to the service; reselecting
	 * the same renderer does nothing.
	 */
	class SpinnerSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (pos != 0) {
				int selectedIndex = pos - 1;
				if (mRenderer != mRendererList.get(selectedIndex).getDevice()) {
					if (mRenderer != null) {
						bindService(SERVICE_CON_STOP);
					}
					mRenderer = (RendererIfc) mRendererList.get(selectedIndex).getDevice();
					mRendererSelectedUdn = mRenderer.getUDN();
					bindService(SERVICE_CON_SET_RENDERER);
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Binds outside bindService to give the service the browser item and its index in the
	 * temporary file; the connection is still recorded so onDestroy releases it.
	 */
	public void notifyOpenMediaServerMode(final MediaObject mo, final int position) {
		System.out.println("---- notifyOpenMediaServerMode mo title:" + mo.getTitle());
		System.out
				.println("---- notifyOpenMediaServerMode position:" + position);
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder binder) {
				((CyberService.myBinderClass) binder).notifyMediaServerBrowserItem(mo, position);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		Intent intent = new Intent(MusicPlayerActivity.this,CyberService.class);
		getApplicationContext().bindService(intent, mServiceCon, Context.BIND_AUTO_CREATE);
		mServiceCons.add(mServiceCon);
	}
	
	/**
	 * Uses the service's play call without a position, as for resuming a paused track.
	 */
	private ServiceConnection buttonPlay() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).musicPlay();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Reads mCurrent when the connection comes up, not when the request was made, so a position
	 * change in between decides which entry starts.
	 */
	private ServiceConnection playPosition() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).musicPlay(mCurrent);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}
	
	private ServiceConnection stop() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).stop();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	private ServiceConnection next() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).next();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	private ServiceConnection previous() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).previous();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Takes the service's playlist as mPlaylist and sets a fresh adapter, built without an item
	 * list, on the list view from the UI thread.
	 */
	private ServiceConnection getPlaylist() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder binder) {
				mPlaylist = ((CyberService.myBinderClass) binder)
						.getPlayerPlaylist();
				mPlaylistAdapter = new PlaylistAdapter(MusicPlayerActivity.this,
						R.id.pl_title);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						 mList.setAdapter(mPlaylistAdapter);
					}
				});
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Tells the service by UDN which renderer plays music, then reads that renderer's volume onto
	 * the bar; mRenderer must already be the chosen renderer when this connects.
	 */
	private ServiceConnection sendToServerRendererIndex() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder binder) {
				((CyberService.myBinderClass) binder)
						.setMusicRendererIndex(mRendererSelectedUdn);
				mProgress = mRenderer.getRemoteVolume();
				controlVolumeSeekbar(mProgress);
			}

			public void onServiceDisconnected(ComponentName className) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}

	/**
	 * Fetches the item the service is playing and shows its title, artist, art and duration; a
	 * null item leaves the screen unchanged.
	 */
	private ServiceConnection getCurrentItem() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder binder) {
				mCurrentItem = ((CyberService.myBinderClass) binder)
						.getCurrentItem();
				updateGui(mCurrentItem);
			}

			public void onServiceDisconnected(ComponentName className) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}

	/**
	 * Sends mProgress as it stands when the connection comes up.
	 */
	private ServiceConnection controlCyberVolume() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).controlVolume(mProgress);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	private ServiceConnection pause() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).pause();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * The service packs both settings in one number: repeat in the units digit and shuffle on for
	 * anything above 9. Example: 12 gives repeat 2 with shuffle on, and 1 gives repeat 1 and
	 * leaves mShuffleState as it was. The buttons are redrawn on the UI thread.
	 */
	private ServiceConnection getRepeatShuffleState() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder binder) {
				int state = ((CyberService.myBinderClass) binder)
						.getRepeatShuffleState();
				mRepeatState = state % 10;
				if (state > 9) {
					mShuffleState = true;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (mShuffleState) {
							mShuffleButton.getDrawable().setLevel(1);
						} else {
							mShuffleButton.getDrawable().setLevel(0);
						}
						mRepeatButton.setImageLevel(mRepeatState);
					}
				});
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Sends mRepeatState as it stands when the connection comes up.
	 */
	private ServiceConnection repeat() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).repeat(mRepeatState);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	private ServiceConnection shuffle() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).shuffle(mShuffleState);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	private ServiceConnection getMainRenderer() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				mRenderer = ((CyberService.myBinderClass) binder)
						.getMainRenderer();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	private ServiceConnection reloadPlaylist() {
		System.out.println("---  MusicPlayer reloadPlaylist ---");
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				((CyberService.myBinderClass) binder).reloadPlaylist();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Adopts the renderer the service last used for music and shows its volume. If a track is
	 * already playing, the renderer's transport state is copied to set the play and pause buttons;
	 * otherwise a start queued by onCreate is sent and cleared, so it runs once. With no renderer,
	 * mWaitingPlay stays set.
	 */
	private ServiceConnection getLastRenderer() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				mRenderer = ((CyberService.myBinderClass) binder)
						.getMusicRenderer();
				if(mRenderer !=null){
					System.out.println("--- getLastRenderer mRenderer name: "+mRenderer.getFriendlyName());
					mProgress = mRenderer.getRemoteVolume();
					controlVolumeSeekbar(mProgress);
					if (mNowPlaying) {
						mTransportState = mRenderer.getCyberRemoteStatus();
						updatePlayState();
					} else {
						if (mWaitingPlay) {
							mDailog.show("", getString(R.string.preparing));
							bindService(SERVICE_CON_PLAY);
							mWaitingPlay = false;
						}
					}

				}else{
					System.out.println("--- getLastRenderer mRenderer is  null");
				}
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Each request opens a fresh binding whose connection carries out one command when connected
	 * and then stays bound until onDestroy. The connection is stored in mServiceCon, which holds
	 * only the latest one, and added to mServiceCons.
	 */
	private void bindService(int type) {
		System.out.println("--- === >>> bindService  index:"+type);
		// A new intent per call; every connection goes through the application context so
		// onDestroy can unbind them all there.
		mCyberServiceIntent = new Intent(MusicPlayerActivity.this,CyberService.class);
		switch (type) {
			case SERVICE_CON_GET_RENDERER_LIST:
				getApplicationContext().bindService(mCyberServiceIntent,getRendererList(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_STOP:
				// Stopping resets the shown position to 0 before the command goes out.
				setCurrentPosition(0);
				getApplicationContext().bindService(mCyberServiceIntent,stop(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_BUTTON_PLAY:
				getApplicationContext().bindService(mCyberServiceIntent,buttonPlay(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_PLAY:
				// A known playlist position starts that entry; without one the service's plain
				// play call is used.
				if(mCurrent >= 0){
					getApplicationContext().bindService(mCyberServiceIntent,playPosition(), BIND_AUTO_CREATE);
				}else{
					getApplicationContext().bindService(mCyberServiceIntent,buttonPlay(), BIND_AUTO_CREATE);
				}
				break;
			case SERVICE_CON_NEXT:
				mDailog.show("", getString(R.string.preparing));
				// Marking FORCED_STOP while playing halts the local clock and makes
				// onRendererEvent ignore transport states until the renderer reports STOPPED, so
				// the stop caused by the change of track is not taken as a track ending by itself.
				if (isPlaying())
					mTransportState = "FORCED_STOP";
				setCurrentPosition(0);
				getApplicationContext().bindService(mCyberServiceIntent,next(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_PREVIOUS:
				mDailog.show("", getString(R.string.preparing));
				if (isPlaying())
					mTransportState = "FORCED_STOP";
				setCurrentPosition(0);
				getApplicationContext().bindService(mCyberServiceIntent,previous(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_PAUSE:
				getApplicationContext().bindService(mCyberServiceIntent,pause(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_REPEAT:
				getApplicationContext().bindService(mCyberServiceIntent, repeat(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_GET_REPEAT_SHUFFLE_STATE:
				getApplicationContext().bindService(mCyberServiceIntent, getRepeatShuffleState(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_SHUFFLE:
				getApplicationContext().bindService(mCyberServiceIntent, shuffle(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_GET_PLAYLIST:
				getApplicationContext().bindService(mCyberServiceIntent, getPlaylist(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_SET_RENDERER:
				getApplicationContext().bindService(mCyberServiceIntent,sendToServerRendererIndex(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_GET_PLAY_ITEM:
				getApplicationContext().bindService(mCyberServiceIntent,getCurrentItem(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_SET_VOLUME:
				getApplicationContext().bindService(mCyberServiceIntent,controlCyberVolume(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_GET_RENDERER:
				getApplicationContext().bindService(mCyberServiceIntent,getMainRenderer(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_RELOAD_PLAYLIST:
				getApplicationContext().bindService(mCyberServiceIntent, reloadPlaylist(), BIND_AUTO_CREATE);
				break;
			case SERVICE_CON_GET_LAST_RENDERER:
				getApplicationContext().bindService(mCyberServiceIntent, getLastRenderer(), BIND_AUTO_CREATE);
				break;
			default:
				break;
		}
		// Requests that build no connection leave mServiceCon at its previous value, so the
		// contains check keeps it from being recorded twice.
		if (mServiceCon != null && !mServiceCons.contains(mServiceCon))
			mServiceCons.add(mServiceCon);
	}
	
	/**
	 * Rebuilds mArrayListPlaylist with copies of the saved items. The list is cleared first, so it
	 * stays empty when the file is missing or unreadable, and an empty queue is returned in that
	 * case.
	 */
	public MediaQueue readPlaylist() {
		mArrayListPlaylist.clear();
		MediaQueue playlist = null;
		try {
			FileInputStream fin = openFileInput(EXT);
			playlist = XmlPlaylist.read(fin);
			fin.close();
			for (MediaObject item : playlist) {
				MediaObject obj = new MediaObject(item);
				mArrayListPlaylist.add(obj);
			}
			return playlist;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return new MediaQueue();
	}

	/**
	 * Shows pause while PLAYING and play in any other state. The preparing dialog is dismissed
	 * only on PLAYING, so after Play it stays up until the renderer reports playing or the service
	 * broadcasts a close.
	 */
	public void updatePlayState() {
		if(mTransportState.equals("PLAYING")){
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.VISIBLE);
			mDailog.dismiss();
		}else{
			mPauseButton.setVisibility(View.GONE);
			mPlayButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-reads the playlist from disk on each call, from the browser's temporary file in media
	 * server mode or the saved file otherwise, then shows the entry at index. An index outside the
	 * list, such as -1 or the list size, leaves the screen and mDuration unchanged.
	 */
	private void updateGui(int index) {
		if (mMediaServerFlag) {
			mPlaylist = readTempPlaylist();
		} else {
			mPlaylist = readPlaylist();
		}
		if (index >= 0 && index < mPlaylist.size()) {
			mCurrentItem = mPlaylist.get(index);
			if (mCurrentItem == null) {
				System.out.println("--- updateGui mCurrentItem is null");
			} else {
				// The duration comes from the item's res@duration metadata converted to
				// milliseconds, and the position restarts at 0 for the new track.
				mDuration = UpnpUtil.upnp2ms(mCurrentItem
						.getMetaData("res@duration"));
				mSongName.setText(mCurrentItem.getTitle());
				mArtistName
						.setText(trimArtist(mCurrentItem.getPerformerArtist()));
				BitmapCache.fillView(this, mAlbumArt, MediaAlbumArt
						.getAlbumArtURI(mCurrentItem, MediaAlbumArt.BIG), getResources()
						.getDrawable(R.drawable.notation_180x212), false,MediaObjectType.iconNames);
				setCurrentPosition(0);
			}
		}
	}
	/**
	 * Shows an item handed over directly, as from the service, without touching mPlaylist.
	 */
	private void updateGui(MediaObject mo) {
		if (mo == null) {
			System.out.println("--- updateGui mo is null:" + mo);
		} else {
			System.out.println("--- updateGui mo :" + mo.getTitle());
			mDuration = UpnpUtil.upnp2ms(mo.getMetaData("res@duration"));
			mSongName.setText(mo.getTitle());
			mArtistName.setText(trimArtist(mo.getPerformerArtist()));
			BitmapCache
					.fillView(this, mAlbumArt, MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.BIG), 
							  getResources().getDrawable(R.drawable.notation_180x212), false,
							  MediaObjectType.iconNames);
			setCurrentPosition(0);
		}
	}

	/**
	 * Cuts a long artist list at the first ';' found from index 40 onward and appends " ...".
	 * Example: a separator at index 45 keeps the first 45 characters; a list with no ';' past
	 * index 39 is returned whole.
	 */
	private static String trimArtist(String artist) {
		int pos = artist.indexOf(';', 40);
		return (pos > 0) ? artist.substring(0, pos) + " ..." : artist;
	}

	/**
	 * Formats milliseconds as minutes and seconds with the minutes padded to two digits. Example:
	 * 61499 ms rounds to 61 s and shows as 01:01; 605000 ms shows as 10:05.
	 */
	private String time_format(long ms) {
		String tf = null;

		// rounding to the nearest second
		int sec = (int) (ms + 500) / 1000;
		int min = sec / 60;
		sec %= 60;

		if (min < 10) {
			tf = String.format("0%d:%02d", min, sec);
		} else {
			tf = String.format("%d:%02d", min, sec);
		}
		return tf;
	}

	/**
	 * Converts a UPnP time string to milliseconds through UpnpUtil.upnp2ms before updating.
	 */
	public void setCurrentPosition(String upnp_pos) {
		if (isPlaying()) { // avoid async UI action (in stopping)
			setCurrentPosition(UpnpUtil.upnp2ms(upnp_pos));
		}
	}

	/**
	 * Stores the position at once from whatever thread calls and redraws on the UI thread.
	 * Example: pos 30000 with duration 120000 on a bar of maximum 100 gives progress 25.
	 */
	public void setCurrentPosition(final long pos) {
		mCurrentPosition = pos;
		runOnUiThread(new Runnable() {
			public void run() {
				mDurationLeft.setText(time_format(pos));
				mDurationRight.setText((mDuration > 0) ? time_format(mDuration)
						: "    ");
				if (mDuration > 0) {
					int pgr = (int) ((float) pos * mDurationSeekBar.getMax() / mDuration);
					mDurationSeekBar.setProgress(pgr);
				} else {
					mDurationSeekBar.setProgress(0);
				}
				// Reaching a known duration ends the track locally: the state becomes FORCED_STOP,
				// the duration is zeroed so later updates do not fire again, and the next track is
				// requested. Example: duration 180000 and a tick to 180000 triggers Next.
				if ((pos >= mDuration) && !mNextFlag && mDuration !=0) {
					mNextFlag = true;
					mTransportState = "FORCED_STOP";
					mDuration = 0;
					bindService(SERVICE_CON_NEXT);
				} else {
					mNextFlag = false;
				}
			}
		});
	}

	/**
	 * Only the exact state PLAYING counts; PAUSED_PLAYBACK, STOPPED, FORCED_STOP and the empty
	 * initial state do not.
	 */
	public boolean isPlaying() {
		return mTransportState.equals("PLAYING");
	}

	/**
	 * Flips edit mode: entering it makes this activity the list's drag, drop and remove listener
	 * and the button reads Done, and leaving it detaches them. The adapter is redrawn so rows show
	 * or hide their drag handles.
	 */
	public void toggleSort() {
		if (mSort) {
			mPlaylistDoneButton.setText("Edit");
			mList.setDragListener(null);
			mList.setDropListener(null);
			mList.setRemoveListener(null);
		} else {
			mPlaylistDoneButton.setText("Done");
			mList.setDragListener(this);
			mList.setDropListener(this);
			mList.setRemoveListener(this);
		}
		mSort = !mSort;
		mPlaylistAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
	}

	// Animation view
	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;

	/**
	 * Declines flings, so the detector does not report them as handled.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}

	/**
	 * Every touch is offered to the gesture detector first; an event it reports as handled stops
	 * here, and the rest go through normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mGestureDetector.onTouchEvent(event))
			return true;
		else
			return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Draws playlist rows, using the item layout for UPnP classes starting with object.item. and
	 * the container layout for the rest; only item rows carry the check box, playing marker and
	 * drag handle.
	 */
	class PlaylistAdapter extends ArrayAdapter<MediaObject> implements
			 OnClickListener {
		public PlaylistAdapter(Context context, int textViewResourceId,
				ArrayList<MediaObject> items) {
			super(context, textViewResourceId, items);
		}

		public PlaylistAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;

			final MediaObject mo = getItem(position);
			if (mo != null) {
				String upnpClass = mo.getUpnpClass();
				int layout = R.layout.media_container_playlist;
				if (upnpClass.startsWith("object.item.")) {
					layout = R.layout.media_item_playlist;
				}

				// A recycled view is reused only when its id equals the chosen layout's resource
				// id; otherwise a new row is inflated.
				if (v == null || v.getId() != layout) {
					LayoutInflater vi = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(layout, null);
				}
				TextView pt = (TextView) v.findViewById(R.id.pl_title);
				TextView pa = (TextView) v.findViewById(R.id.pl_artist);
				TextView px = (TextView) v.findViewById(R.id.pl_extra);
				ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);

				if (pt != null)
					pt.setText(mo.getTitle());

				if (pa != null) {
					String text = mo.getPerformerArtist();
					// Rows without an artist show the album instead, except for classes ending in
					// Broadcast.
					if (text.equals("") && !upnpClass.endsWith("Broadcast")) {
						text = mo.getAlbum();
					}
					pa.setText(text);
				}

				if (icon != null) {
					Drawable dflt = getResources().getDrawable(
							MediaObjectType.getDefaultIcon(mo));
					String albumArtURI = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
					BitmapCache.fillView(MusicPlayerActivity.this, icon,
							albumArtURI, dflt, true, MediaObjectType.iconNames);
				}

				if (layout == R.layout.media_item_playlist) {
					boolean playFlag = false;

					// Sequenced items are disabled and get no drag handle in edit mode.
					if (mo.getSequenced())
						v.setEnabled(false);

					// The check box carries its item as tag so onClick can write the checked state
					// back to the item's mark.
					if (mCheck > 0) {
						CheckBox b = (CheckBox) v.findViewById(R.id.pl_check);
						b.setChecked(mo.getMark());
						b.setTag(mo);
						b.setOnClickListener(this);
						b.setVisibility(View.VISIBLE);
					}
					if (playFlag) {
						((ImageView) v.findViewById(R.id.playing))
								.setVisibility(View.VISIBLE);
					} else {
						((ImageView) v.findViewById(R.id.playing))
								.setVisibility(View.GONE);
						if (px != null) {
							px.setVisibility(View.GONE);
						}
					}
					if (mSort && !mo.getSequenced()) {
						((ImageView) v.findViewById(R.id.dragger))
								.setVisibility(View.VISIBLE);
					}
				}
			}
			return v;
		}

		public void onClick(View view) {
			if (view instanceof CheckBox) {
				MediaObject mo = (MediaObject) view.getTag();
				mo.setMark(((CheckBox) view).isChecked());
			}
		}
	}

	@Override
	public void onDrag(int from, int to) {
	}

	/**
	 * Moves the dragged row by removing it and inserting it at the target in the shortened list.
	 * Example: from 1 to 3 turns A B C D E into A C D B E. Only the local adapter changes.
	 */
	@Override
	public void onDrop(int from, int to) {
		if (from != to) {
			MediaObject obj = mPlaylistAdapter.getItem(from);
			mPlaylistAdapter.remove(obj);
			mPlaylistAdapter.insert(obj, to);
		}
		mPlaylistAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks the service to drop entry which and removes the same row locally at once without
	 * waiting for the service; both sides must share row numbering for this to remove the same
	 * track.
	 */
	@Override
	public void onRemove(final int which) {
		mCyberServiceIntent = new Intent(MusicPlayerActivity.this,CyberService.class);
		getApplicationContext().bindService(mCyberServiceIntent, mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder binder) {
				((CyberService.myBinderClass) binder).removePlaylist(which);
			}
			public void onServiceDisconnected(ComponentName className) {
			}
		}, BIND_AUTO_CREATE);
		mServiceCons.add(mServiceCon);
		mPlaylistAdapter.remove(mPlaylistAdapter.getItem(which));
		mPlaylistAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap removes the row only in edit mode; otherwise taps do nothing.
		if (mSort) {
			onRemove(position);
		}
	}

	/**
	 * Builds an item from renderer DIDL metadata and makes it mCurrentItem; for an audioBroadcast
	 * class the current item becomes a copy given the parsed title and artist. The views are not
	 * redrawn on that path.
	 */
	private void mergeMetaData(String didl) {
		MediaObject obj = new MediaObject(didl);
		if (obj != null) {
			mCurrentItem = obj;
		}
		if (mCurrentItem == null) {
			mCurrentItem = obj;
			updateGui(mCurrentItem);
		} else if (obj.getUpnpClass().equals("object.item.audioItem.audioBroadcast")) {
			mCurrentItem = new MediaObject(mCurrentItem);
			String title = obj.getTitle();
			String artist = obj.getPerformerArtist();
			mCurrentItem.setTitle(title);
			mCurrentItem.setArtist(artist);
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from service callbacks or the receiver.
	 */
	public void toast(final String msg, final boolean lng) {
		runOnUiThread(new Runnable() {
			public void run() {
				Context context = getApplicationContext();
				int duration = lng ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, msg, duration);
				toast.show();
			}
		});
	}

	/**
	 * Turns broadcasts into screen updates: a lost network shows the Wi-Fi dialog, and service
	 * broadcasts are dispatched on the flag in BUNDLE_TYPE_FLAG, with a missing flag read as -1
	 * and unknown flags ignored.
	 */
	public class MusicPlayerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Mobile or Wi-Fi connected is enough; the dialog appears only when neither is.
				if ((mobNetInfo != null && mobNetInfo.isConnected())
						|| (wifiNetInfo != null && wifiNetInfo.isConnected())) {
				} else {
					System.out.println("--- CyberService no netWork ");
					mMessageDialog.showWifiLostDialog();
				}
			}
			if (intent.getAction().equals(CyberService.CYBER_SERVICE_ACTION)) {
				Bundle bundle = intent.getExtras();
				int flag = bundle.getInt(CyberService.BUNDLE_TYPE_FLAG, -1);
				switch (flag) {
				case 10: // renderer event
					bundle = intent.getExtras();
					String var = bundle.getString("RendererEventVar");
					String val = bundle.getString("RendererEventval");
					onRendererEvent(var, val);
					break;
				case 3: // current play position in the playlist
					// The service reports the new playlist position; updateGui re-reads the
					// playlist and shows that entry.
					mCurrent = bundle.getInt("mCurrent", -1);
					updateGui(mCurrent);
					break;
				case 44: // stop all activities
					// Clears both now-playing preferences so the next launch does not adopt a
					// running track, stops playback and closes; mFinishActivity halts
					// DisplayUpdater first.
					mFinishActivity = true;
					Editor editor = mPrefs.edit();
					editor.putBoolean("MusicNowPlayingFlag", false);
					editor.putBoolean("RadioNowPlayingFlag", false);
					editor.commit();
					bindService(SERVICE_CON_STOP);
					finish();
					break;
				case 45: // close dialog
					mDailog.dismiss();
					break;
				case 46: // interrupted by another controller
					mDailog.dismiss();
					Toast.makeText(MusicPlayerActivity.this,
							"DLNA connection has been interrupted.",
							Toast.LENGTH_SHORT).show();
					break;
				case 99: // reached the end of the playlist
					toast(getString(R.string.end_playlist), false);
					mDailog.dismiss();
					// Next or Previous found no track, so the renderer keeps the one it has (the
					// local clock's own end of track zeroes mDuration).
					if (mTransportState.equals("FORCED_STOP") && mDuration != 0) {
						mTransportState = mRenderer.getCyberRemoteStatus();
						updatePlayState();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies one renderer state variable on the UI thread. TransportState drives the play and
	 * pause buttons and the automatic move to the next track, RelativeTimePosition corrects the
	 * local clock, CurrentTrackDuration fills in an unknown length, and CurrentTrackMetaData
	 * replaces the current item.
	 */
	public void onRendererEvent(final String var, final String value) {
		synchronized (var) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (var.equals("RelativeTimePosition")) {
						setCurrentPosition(value);
						// While the preparing dialog is up, each position report re-reads the
						// renderer's state, which closes the dialog once it reads PLAYING.
						if(mDailog.isShow()){
							mTransportState = mRenderer.getCyberRemoteStatus();
							updatePlayState();
						}
					} else if (var.equals("PostControlFalse")) {
						toast(getString(R.string.dlna_lost), false);
						mDailog.dismiss();
						System.out.println("---  onRendererEvent POST_CONTROL_FLASE == value:"+value);
					} else if (var.equals("CurrentTrack")
							|| var.equals("Track")) {
						// track change events are ignored
					} else if (var.equals("TransportState")) {
						String val = value;
						// NO_MEDIA_PRESENT is treated as STOPPED.
						if (val.equals("NO_MEDIA_PRESENT")) {
							val = "STOPPED";
						}

						// The previous state is kept so the check below sees what the renderer was
						// doing before this event. Example: PLAYING then STOPPED requests Next;
						// PAUSED_PLAYBACK then STOPPED only updates the state.
						String state = mTransportState;
						// After a local Next, Previous or end of track, only STOPPED ends
						// FORCED_STOP and it never triggers a further Next. Example: FORCED_STOP
						// then PLAYING keeps FORCED_STOP, and a later STOPPED sets STOPPED.
						if (mTransportState.equals("FORCED_STOP")) {
							if (val.equals("STOPPED")) {
								mTransportState = val;
							}
						} else {
							mTransportState = val;
							// The renderer stopped by itself while playing: the track has ended,
							// so the next one plays as when the local clock ends it.
							if (val.equals("STOPPED")
									&& state.equals("PLAYING")) {
								mDuration = 0;
								bindService(SERVICE_CON_NEXT);
							}
						}

						updatePlayState();
					} else if (var.equals("CurrentTrackDuration")) {
						long duration = UpnpUtil.upnp2ms(value);
						// A reported length is taken only when none is known, for example after an
						// end of track zeroed mDuration; a known length from the item's metadata
						// is kept.
						if (duration > 0 && mDuration <= 0) {
							mDuration = duration;
						}
					} else if (var.equals("AVTransportURI")) {
						// Only a changed URI is recorded.
						if (!mAVTransportURI.equals(value)) {
							mAVTransportURI = value;
							value.equals("");
						}
					} else if (var.equals("CurrentTrackMetaData")) {
						mergeMetaData(value);
					}
				}
			});
		}
	}
}
