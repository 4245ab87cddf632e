/*
 * Lets the user play one internet radio item on a DLNA renderer chosen from a spinner, and shows a
 * saved playlist in a drag-and-drop list. Every command to the renderer goes through CyberService.
 * bindService maps a request code to a fresh ServiceConnection whose onServiceConnected makes one
 * binder call, and each connection is recorded so onDestroy can unbind it. Renderer state comes
 * back as broadcasts to RadioPlayerReceiver. Those broadcasts feed onRendererEvent, which updates
 * mTransportState and swaps the play and stop buttons. Binder callbacks and broadcasts arrive on
 * the main thread after onCreate returns, so the flags set in onCreate are already in place when
 * they run.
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
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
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
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.DnDListView;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class RadioPlayer extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, DnDListView.DragListener, DnDListView.DropListener, DnDListView.RemoveListener{

	/**
	 * Private file name that readPlaylist opens with openFileInput; its contents are parsed as XML
	 * by XmlPlaylist.
	 */
	public static final String EXT = ".didlradio";

	private ImageButton mPlaylistSwitchButton, mPlayerSwitchButton;
	private ImageButton mPlayButton;

	private ImageButton mStopButton;
	private ImageButton mBackButton, mBackButton1;
	private Button mPlaylistDoneButton;
	private ProgressingDialog mDailog;
	private ImageView mVolumeIcon;
	private ImageView mAlbumArt;
	private TextView mSongName, mArtistName, mPlayerTitle;
	private MessageDialog mMessageDialog;

	private SeekBar mVolumeSeekBar;
	/**
	 * mRendererList is filled by the getRendererList connection. Spinner positions are one higher
	 * than indexes into it, because spinner entry 0 is the cancel choice.
	 */
	private MediaQueue mPlaylist, mRendererList;
	/**
	 * Backing list for mPlaylistAdapter; readPlaylist clears and refills it in place.
	 */
	private ArrayList<MediaObject> mArrayListPlaylist;
	/**
	 * Loaded from the "RadioNowPlayingFlag" preference. When true, onCreate restores the saved
	 * item, and the renderer-list callback does not pop the spinner open.
	 */
	private boolean mNowPlaying;

	/**
	 * Request codes for bindService, which handles 0, 4, 10, 12, 13, 14 and 17; any other code
	 * binds nothing.
	 */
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
	private static final int SERVICE_CON_GET_LAST_RENDERER = 17;

	private Intent mCyberServiceIntent;

	/**
	 * Volume runs from 0 to 100, and the seek bar works at ten times that resolution (0 to 1000).
	 */
	private static final int MAX_VOLUME = 100;

	/**
	 * Every connection helper below overwrites this field, so it refers only to the latest
	 * binding. Each binding is also kept in mServiceCons, and onDestroy unbinds them all.
	 */
	private ServiceConnection mServiceCon ;
	private ArrayList<ServiceConnection> mServiceCons = new ArrayList<ServiceConnection>();
	private MediaObject mCurrentItem;

	private int mRendererSelectedIndex = -1;
	/**
	 * UDN of the renderer picked in the spinner; sendToServerRendererIndex hands it to the
	 * service.
	 */
	private String mRendererSelectedUdn = "";
	private DnDListView mList;
	private PlaylistAdapter mPlaylistAdapter;
	private Animation mSlideLeftIn, mSlideLeftOut, mSlideRightIn, mSlideRightOut;
	/**
	 * While false, setupGui installs no drag, drop or remove listeners, and getView keeps the drag
	 * handles hidden.
	 */
	private boolean mSort = false;
	private boolean mNextFlag = false;
	/**
	 * Any value above zero makes getView show a mark checkbox on each item row.
	 */
	private int mCheck = 0;
	private Spinner mSpinner;

	/**
	 * Stays null until getLastRenderer finds a renderer or the user picks one; while null, the
	 * play button opens the spinner instead of playing.
	 */
	private RendererIfc mRenderer;

	private int mVolume = 50;
	/**
	 * Latest volume in the 0 to 100 range; controlCyberVolume sends this value to the service.
	 */
	private int mProgress = 50;
	private String mAVTransportURI ="";
	private RadioPlayerReceiver mReceiver;
	private SharedPreferences mPrefs;
	private long mDuration = 0;
	/**
	 * Last known transport state. "PLAYING" drives isPlaying and the button swap, and
	 * "FORCED_STOP" is held until a STOPPED report arrives.
	 */
	private String mTransportState="";

	private boolean mBrowserItemPlay = false;
	/**
	 * Set when launched with a browser item; getLastRenderer starts playback and clears it, but
	 * only once a renderer is known.
	 */
	private boolean mWaitingPlay = false;
	private boolean mFristSetRenderer = false;
	View.OnTouchListener mGestureListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_radio_player);
		
		System.out.println("--- RadioPlayer onCreate");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RadioPlayer.this);
		mArrayListPlaylist = new ArrayList< MediaObject >();
		mDailog = new ProgressingDialog(this);
		mMessageDialog = new MessageDialog(this);
		
		// The receiver is registered before any binding, so service broadcasts sent in reply are
		// not missed.
		registerReceiver();
		bindService(SERVICE_CON_GET_LAST_RENDERER);
		mNowPlaying = mPrefs.getBoolean("RadioNowPlayingFlag", false);
		// setupGui must run before updateGui, because updateGui writes to views that
		// setupOtherView looks up.
		setupGui();
		
		System.out.println("--- mNowPlaying :"+mNowPlaying);
		// The empty Bundle is replaced right away by getExtras, which is null when the intent
		// carries no extras.
		Bundle extras = new Bundle();
		Intent mIntent = getIntent();
		extras = mIntent.getExtras();
		if(extras !=null){
			mBrowserItemPlay = extras.getBoolean(RadioBrowserActivity.TAG,false);
			System.out.println("--- mBrowserItemPlay :" + mBrowserItemPlay);
			if(mBrowserItemPlay){
				mCurrentItem = readTempCurrentItem();
				if(mCurrentItem == null){
					// Returning here also skips the now-playing restore, setTitle and the
					// ExitApplication registration.
					return;
				}else{
					// Playback cannot start yet because mRenderer is only filled in the
					// getLastRenderer callback. That callback sees this flag and issues the play.
					mWaitingPlay = true;
					updateGui(mCurrentItem);
					System.out.println("--- >>> mRenderer :"+mRenderer);
				}
			}
		}
		
		// If both this and the browser flag are set, the same temp file is read a second time.
		if(mNowPlaying){
			mCurrentItem = readTempCurrentItem();
			updateGui(mCurrentItem);
		}
		
		setTitle("onCreate");
		// Registered with ExitApplication here and removed again in onDestroy.
		ExitApplication.getInstance().addActivity(this);
		
	}

	/**
	 * Reads the XML temp file and returns its first entry. It returns null when the file is
	 * missing or reading fails, and callers treat null as "nothing to show".
	 */
	public MediaObject readTempCurrentItem() {
		System.out.println("---- readTempCurrentItem");
		try {
			FileInputStream fin = openFileInput(RadioBrowserActivity.TEMP_FILE);
			MediaQueue list = XmlPlaylist.read(fin);
			fin.close();
			System.out.println("---- readTempCurrentItem size :"+list.size());
			return list.get(0);
		} catch (FileNotFoundException fnfe) {
			System.out.println("--- readPlaylist  FileNotFoundException");
		} catch (IOException e) {
			System.out.println("--- readPlaylist  IOException");
		}
		return null;

	}

	@Override
	protected void onPause() {
		System.out.println("--- RadioPlayer onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		System.out.println("--- RadioPlayer onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		System.out.println("--- RadioPlayer onResume mNowPlaying:" + mNowPlaying);
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		System.out.println("--- RadioPlayer onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		System.out.println("--- RadioPlayer onDestroy");
		ExitApplication.getInstance().removeActivity(this);
		// Unbinding goes through the application context because every binding was made on it;
		// unbinding a connection from a different context throws.
		for(ServiceConnection con : mServiceCons)
			getApplicationContext().unbindService(con);
		if(mReceiver != null)
			unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	private void registerReceiver() {
		mReceiver = new RadioPlayerReceiver();
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction(CyberService.CYBER_SERVICE_ACTION);
		// Connectivity broadcasts let the receiver warn when neither mobile nor Wi-Fi is
		// connected.
		intFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, intFilter);
	}

	private void setupButtons() {
		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				onBackPressed();
			}
		});
		mPlayButton = (ImageButton) findViewById(R.id.play_btn);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no renderer yet, the press only opens the renderer spinner; picking one
				// there does not start playback by itself.
				if(mRenderer==null){
					mSpinner.performClick();
				}else{
					// The dialog is closed by updatePlayState once the state turns PLAYING, by the
					// PostControlFalse event, by receiver flags 45 and 46, or by bindService when
					// there is no current item.
					mDailog.show("", getString(R.string.preparing));
					bindService(SERVICE_CON_BUTTON_PLAY);
				}
			}
		});
		mStopButton = (ImageButton) findViewById(R.id.stop_btn);
		mStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bindService(SERVICE_CON_STOP);
			}
		});

		mPlayerSwitchButton = (ImageButton) findViewById(R.id.switchButton);
		mPlayerSwitchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				Intent RadioPlayListIntent = new Intent();
				// Opens RadioPlayList; the bundle built above is not attached to the intent.
				RadioPlayListIntent.setClass(RadioPlayer.this,RadioPlayList.class);
				startActivity(RadioPlayListIntent);
			}
		});
	}
	
	private void setupOtherView(){
		mAlbumArt = (ImageView) findViewById(R.id.albumArt);
		mVolumeIcon = (ImageView) findViewById(R.id.volume_icon);
		mSongName= (TextView) findViewById(R.id.songName);
		mArtistName= (TextView) findViewById(R.id.artistName);
	}
	
	private void setupSeekBar(){
		mVolumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		// Example: the starting volume of 50 puts the bar at 500 of 1000.
		mVolumeSeekBar.setMax(MAX_VOLUME * 10);
		mVolumeSeekBar.setProgress(mVolume * 10);
		mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Integer division snaps the volume to whole steps. Dragging to 735 gives
				// mProgress 73, and controlVolumeSeekbar then sets the bar to 730. That fires this
				// listener once more with 730, giving 73 again; the bar is already at 730, so no
				// further change event follows.
				mProgress = progress / 10;
				controlVolumeSeekbar(mProgress);
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The volume goes to the renderer only when the drag ends, not on every step.
				controlVolumeSeekbar(mProgress);
				bindService(SERVICE_CON_SET_VOLUME);
			}
		});				
	}

	private void setupGui() {
		String STAG ="--- RadioPlayer setupGui ";
		System.out.println(STAG +"---");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mSpinner = (Spinner)findViewById(R.id.playerSpinnner);
		mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		
		// The renderer list arrives asynchronously, and its callback fills the spinner.
		bindService(SERVICE_CON_GET_RENDERER_LIST);
		Point position = null;
		// On the first call mList is null and no scroll position is saved. On a rebuild, the old
		// position is captured here and restored by setPosition.
		if (mList != null) {
			unregisterForContextMenu(mList);
			position = getPosition(mList);
		}
		
		mList = (DnDListView) findViewById(R.id.player_playlist);
		// readPlaylist fills mArrayListPlaylist before the adapter wraps it. A missing file leaves
		// the list, and so the view, empty.
		mPlaylist = readPlaylist();
		mPlaylistAdapter = new PlaylistAdapter(this, R.id.pl_title, mArrayListPlaylist);
		mList.setAdapter(mPlaylistAdapter);
		mList.setOnItemClickListener(this);
		mList.setDragId(R.id.dragger);
		mList.setRemoveMode(1);
		
		setPosition(mList, position);
		if (mSort) {
			mList.setDragListener(this);
			mList.setDropListener(this);
			mList.setRemoveListener(this);
		}

		setupButtons();
		setupSeekBar();
		setupOtherView();
	}

	public void onBackPressed() {
		System.out.println("--- onBackPressed ---");
		// While playing, Back opens MainGridView and passes the saved DeviceType, so this activity
		// keeps running; otherwise Back finishes it.
		if(isPlaying()){
			Intent menuIntent = new Intent();
			menuIntent.setClass(RadioPlayer.this, MainGridView.class);
			Bundle extras = new Bundle();
			extras.putString(ConnectingActivity.DEVICE_TYPE,mPrefs.getString("DeviceType", ""));
			menuIntent.putExtras(extras);
			startActivity(menuIntent);
		}else{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("--- onKeyDown: "+keyCode);
		
		boolean result = true;
		switch (keyCode) {
		// The Back key is consumed here after calling onBackPressed; every other key gets the
		// default handling.
		case KeyEvent.KEYCODE_BACK  :
			onBackPressed();
			break;
		default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void setPosition(ListView list, Point position) {
		if (position != null)
			list.setSelectionFromTop(position.x, position.y);
	}

	/**
	 * Captures the first visible row and the pixel offset of its top. Example: row 5 scrolled 12
	 * px up gives (5, -12), which setSelectionFromTop later restores exactly.
	 */
	private Point getPosition(ListView list) {
		int x = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int y = (v == null) ? 0 : v.getTop();
		return new Point(x, y);
	}
	
	public void onClick(View view) {
		
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
			
	}
	
	/**
	 * Takes a 0 to 100 volume. Zero or below sets the bar to 0 with the low icon; anything above
	 * sets the bar to vol * 10 with the high icon.
	 */
	public void controlVolumeSeekbar(int vol) {
		System.out.println("controlVolumeSeekbar vol--> " + vol);
		if (vol > 0) {
			mVolumeSeekBar.setProgress(vol * 10);
			mVolumeIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.volume_high2));
		} else {
			mVolumeSeekBar.setProgress(0);
			mVolumeIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.volue_low2));
		}
	}
	
	private void refreshPlaylist(){
		// The return value is ignored; only the refilled backing list matters, and a new adapter
		// is built over it.
		readPlaylist();
		mPlaylistAdapter = new PlaylistAdapter(this, R.id.pl_title, mArrayListPlaylist);
		mList.setAdapter(mPlaylistAdapter);
	}

	/**
	 * Runs on the main thread, so the spinner can be updated directly without posting.
	 */
	private ServiceConnection  getRendererList() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				mRendererList = ((CyberService.myBinderClass) service)
						.getRedndererList();
				System.out.println("--- getRendererList size:"+mRendererList.size());
				// entry 0 is the "cancel" choice, renderers follow from index 1
				String[] StringItems = new String[mRendererList.size()+1];
				// Example: two renderers give three entries [cancel, name A, name B]. Spinner
				// position 2 then maps to mRendererList index 1. Putting cancel first also means
				// the selection event a Spinner sends for its first item picks no renderer.
				StringItems[0] = getString(R.string.cancel_select);
				int n=1;
				for(int i = 0; i<mRendererList.size();i++){
					StringItems[n] = mRendererList.get(i).getDevice()
					.getFriendlyName();
					n = n+1;
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(RadioPlayer.this,
						R.layout.spinner_item, StringItems);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpinner.setAdapter(adapter);
				// The list pops open by itself only when nothing is playing and no renderer is
				// known.
				if(!mNowPlaying && mRenderer == null){
					mSpinner.performClick();
				}
			}
			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}
	
	/**
	 * Builds the names without a cancel entry, so spinner positions equal list indexes. It also
	 * posts the spinner update to the UI thread.
	 */
	private ServiceConnection oldGetRendererList() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				mRendererList = ((CyberService.myBinderClass) service)
						.getRedndererList();
				String[] StringItems = new String[mRendererList.size()];
				for(int i = 0; i<mRendererList.size();i++){
					StringItems[i] = mRendererList.get(i).getDevice()
					.getFriendlyName();
				}
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(RadioPlayer.this,
						R.layout.spinner_item, StringItems);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				runOnUiThread(new Runnable() {
		            public void run() {
		    			mSpinner.setAdapter(adapter);
		    			if(!mNowPlaying && mRenderer == null){
		    				mSpinner.performClick();
		    			}
					}
				});
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}
	
	public void notifyOpenMediaServerMode(final MediaObject mo, final int position) {
		System.out.println("---- notifyOpenMediaServerMode mo title:"+mo.getTitle());
		System.out.println("---- notifyOpenMediaServerMode position:"+position);
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				((CyberService.myBinderClass) service).notifyMediaServerBrowserItem(mo, position);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		Intent mServiceIntent = new Intent(this,
				CyberService.class);
		getApplicationContext().bindService(mServiceIntent, mServiceCon,
				Context.BIND_AUTO_CREATE);
		// This binding is made directly rather than through bindService, so it is added to
		// mServiceCons here for unbinding in onDestroy.
		mServiceCons.add(mServiceCon);
	}
	
	/**
	 * mCurrentItem is read when the connection fires, not when it is created, so the item current
	 * at that moment is the one played.
	 */
	private ServiceConnection buttonPlay() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				((CyberService.myBinderClass)service).radioPlay(mCurrentItem);
			}
			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}
	
	private ServiceConnection stop() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				((CyberService.myBinderClass)service).stop();
			}
			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	private ServiceConnection sendToServerRendererIndex() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				((CyberService.myBinderClass) service).setMusicRendererIndex(mRendererSelectedUdn);
				// Relies on mRenderer having been set by the spinner listener before this binding;
				// the volume is re-read from the renderer after the service switches to it.
				mProgress = mRenderer.getRemoteVolume();
				controlVolumeSeekbar(mProgress);
			}
			public void onServiceDisconnected(ComponentName arg0) {
				// Only the field is cleared; the connection stays in mServiceCons and is still
				// unbound in onDestroy.
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}
	
	private ServiceConnection getCurrentItem(){
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Only updates the field; nothing on screen is refreshed here.
				mCurrentItem = ((CyberService.myBinderClass) service).getCurrentItem();
			}
			public void onServiceDisconnected(ComponentName arg0) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}
	
	private ServiceConnection controlCyberVolume() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				((CyberService.myBinderClass) service).controlVolume(mProgress);
			}
			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}
	
	/**
	 * Asks the service for the renderer it last used, then restores volume and play state from it.
	 */
	private ServiceConnection getLastRenderer(){
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				mRenderer = ((CyberService.myBinderClass) service).getMusicRenderer();
				if(mRenderer != null){
					System.out.println("--- getLastRenderer : "+mRenderer.getFriendlyName());
					mProgress = mRenderer.getRemoteVolume();
					controlVolumeSeekbar(mProgress);
					mTransportState = mRenderer.getCyberRemoteStatus();
					updatePlayState();
					// Deferred play from onCreate: it shows the preparing dialog and binds a play
					// request, then clears the flag so the play is issued once.
					if(mWaitingPlay){
						mDailog.show("", getString(R.string.preparing));
						bindService(SERVICE_CON_BUTTON_PLAY);
						mWaitingPlay=false;
					}
				}else{
					System.out.println("--- getLastRenderer mRenderer is null :"+mRenderer);
				}
			}
			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Each call builds a new Intent and, through the helper, a new ServiceConnection, so every
	 * request is a separate binding to the service.
	 */
	private void bindService(int index) {
		System.out.println("--- === >>> bindService  index:"+index);
		mCyberServiceIntent = new Intent(this,
				CyberService.class);
		switch (index) {
		case SERVICE_CON_STOP:
			getApplicationContext().bindService(mCyberServiceIntent,
					stop(), Context.BIND_AUTO_CREATE);
			break;
		case SERVICE_CON_BUTTON_PLAY:
			// Without a current item nothing is bound, and the preparing dialog closes.
			if (mCurrentItem == null) {
				System.out.println("--- buttonPlay item is null == :"
						+ mCurrentItem);
				mDailog.dismiss();
				break;
			} else {
				getApplicationContext().bindService(mCyberServiceIntent,
						buttonPlay(), Context.BIND_AUTO_CREATE);
			}
			break;
		case SERVICE_CON_GET_RENDERER_LIST:
			getApplicationContext().bindService(mCyberServiceIntent,
					getRendererList(), Context.BIND_AUTO_CREATE);
			break;
		case SERVICE_CON_SET_RENDERER:
			getApplicationContext().bindService(mCyberServiceIntent,
					sendToServerRendererIndex(), Context.BIND_AUTO_CREATE);
			break;
		case SERVICE_CON_GET_PLAY_ITEM:
			getApplicationContext().bindService(mCyberServiceIntent,
					getCurrentItem(), Context.BIND_AUTO_CREATE);
			break;
		case SERVICE_CON_SET_VOLUME:
			getApplicationContext().bindService(mCyberServiceIntent,
					controlCyberVolume(), Context.BIND_AUTO_CREATE);
			break;
		case SERVICE_CON_GET_LAST_RENDERER:
			getApplicationContext().bindService(mCyberServiceIntent,
					getLastRenderer(), Context.BIND_AUTO_CREATE);
			break;
		}
		// Records the new connection for onDestroy. When the play case bails out on a null item,
		// mServiceCon still refers to an earlier connection, and the contains check stops it being
		// added twice.
		if (mServiceCon != null && !mServiceCons.contains(mServiceCon))
			mServiceCons.add(mServiceCon);
	}

	public MediaQueue readPlaylist() {
		// Clearing first keeps repeated calls, such as from refreshPlaylist, from doubling the
		// rows.
		mArrayListPlaylist.clear();
		try {
			FileInputStream fin = openFileInput(EXT);
			MediaQueue list =  XmlPlaylist.read(fin);
			fin.close();
			for(MediaObject item:list){
				// The adapter holds new MediaObject instances built from the read entries, while
				// the parsed queue itself is what gets returned.
				MediaObject obj = new MediaObject(item);
				mArrayListPlaylist.add(obj);
			}
			return list;
		} catch (FileNotFoundException fnfe) {
		} catch (IOException e) {
		}
		// A missing file or a read error lands here with the backing list left empty.
		return null;
	}
	
	class PlaylistAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener {

		public PlaylistAdapter(Context context, int textViewResourceId, ArrayList<MediaObject> items) {
			super(context, textViewResourceId, items);
		}

		public PlaylistAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MediaObject mo = getItem(position);
			if (mo != null) {

				String upnpClass = mo.getUpnpClass();
				boolean playFlag = false;

				// A UPnP class starting with "object.item." gets the item row layout; everything
				// else is shown as a container.
				int layout = R.layout.media_container_playlist;
				if (upnpClass.startsWith("object.item.")) {
					layout = R.layout.media_item_playlist;
				}
				// A recycled row is reused only when its view id equals the chosen layout resource
				// id; otherwise a fresh row is inflated.
				if (v == null || v.getId() != layout) {
					LayoutInflater vi = (LayoutInflater) RadioPlayer.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(layout, null);
				}
				TextView pt = (TextView) v.findViewById(R.id.pl_title);
				TextView pa = (TextView) v.findViewById(R.id.pl_artist);
				TextView px = (TextView) v.findViewById(R.id.pl_extra);
				ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);
				if (pt != null) {
					pt.setText(mo.getTitle());
				}
				if (pa != null) {
					String text = mo.getPerformerArtist();
					// A blank artist falls back to the album, except for classes ending in
					// "Broadcast", which keep the blank.
					if (text.equals("") && !upnpClass.endsWith("Broadcast"))
						text = mo.getAlbum();
					pa.setText(text);
				}
				if (icon != null) {
					Drawable dflt = getResources().getDrawable(MediaObjectType.getDefaultIcon(mo));
					String albumArtURI = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
					BitmapCache.fillView(RadioPlayer.this, icon, albumArtURI, dflt, true, MediaObjectType.iconNames);
				}
				if (layout == R.layout.media_item_playlist) {
					// Sequenced items are shown disabled and, further down, never get a drag
					// handle.
					if (mo.getSequenced())
						v.setEnabled(false);
					if (mCheck > 0) {
						CheckBox b = (CheckBox) v.findViewById(R.id.pl_check);
						b.setChecked(mo.getMark());
						b.setTag(mo);
						b.setOnClickListener(this);
						b.setVisibility(View.VISIBLE);
					}
					ImageView iv = (ImageView) v.findViewById(R.id.playing);
					// playFlag is set false above and never changed, so this branch always hides
					// the playing marker and the extra text.
					if (playFlag) {
						iv.setVisibility(View.VISIBLE);
					}
					else {
						iv.setVisibility(View.GONE);
						if (px != null)
							px.setVisibility(View.GONE);
					}
					if (mSort && !mo.getSequenced())
						((ImageView) v.findViewById(R.id.dragger)).setVisibility(View.VISIBLE);
				}
			}
			return v;
		}

		/**
		 * The checkbox tag holds the row's MediaObject, so toggling it writes the mark straight
		 * back onto that object.
		 */
		public void onClick(View view) {
			if (view instanceof CheckBox) {
				MediaObject mo = (MediaObject) view.getTag();
				mo.setMark(((CheckBox) view).isChecked());
			}
		}
	}

	/**
	 * "PLAYING" shows stop, hides play and closes the preparing dialog; any other state shows play
	 * and leaves the dialog as it is.
	 */
	public void updatePlayState() {
		if (mTransportState.equals("PLAYING")) {
			mPlayButton.setVisibility(View.GONE);
			mStopButton.setVisibility(View.VISIBLE);
			mDailog.dismiss();
		}else{
			mStopButton.setVisibility(View.GONE);
			mPlayButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateGui(MediaObject mo) {
		if(mo==null){
			System.out.println("--- updateGui mo is null:" + mo);
		}else{
			System.out.println("--- RadioPlayer updateGui title: " + mo.getTitle());
			mSongName.setText(mo.getTitle());
			mArtistName.setText(trimArtist(mo.getPerformerArtist()));
			BitmapCache.fillView(RadioPlayer.this, mAlbumArt, MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.BIG), getResources().getDrawable(R.drawable.notation), false, MediaObjectType.iconNames);
		}
	}
	
	/**
	 * The search for ';' starts at index 40, so only long lists are cut. Example: a 60-character
	 * artist list with ';' at index 45 becomes its first 45 characters plus " ...". Strings with
	 * no ';' from index 40 on come back whole.
	 */
	private static String trimArtist(String artist) {
		int pos = artist.indexOf(';', 40);
		return (pos > 0) ? (artist.substring(0, pos) + " ...") : artist;
	}

	/**
	 * Rounds to the nearest second before splitting. Example: 125,600 ms becomes 126 s, shown as
	 * "02:06". At ten minutes or more no zero is added, so 754,000 ms shows as "12:34".
	 */
	private String time_format(long ms) {
		int sec = (int) (ms + 500) / 1000;
		int min = sec / 60;
		sec %= 60;
		String tf = (min < 10) ? String.format("0%d:%02d", min, sec) : String
				.format("%d:%02d", min, sec);
		return tf;
	}

	public void setCurrentPosition(String upnp_pos) {

	}
	
	public void setCurrentPosition(long pos) {

	}
	
	/**
	 * Only the exact string "PLAYING" counts; PAUSED, TRANSITIONING and the rest all read as not
	 * playing.
	 */
	public boolean isPlaying() {
		if (mTransportState.equals("PLAYING"))
			return true;
		return false;
	}
	
	public void onDrag(int from, int to) {
		
	}
	/**
	 * Moves the row at from to to. Example: from 1 to 3 removes the item, which shifts the later
	 * rows up, and then inserts it at index 3. The view is refreshed even when nothing moved.
	 */
	public void onDrop(int from, int to) {
		if (from != to) {
			MediaObject obj = mPlaylistAdapter.getItem(from);
			mPlaylistAdapter.remove(obj);
			mPlaylistAdapter.insert(obj, to);
		}
		mPlaylistAdapter.notifyDataSetChanged();
	}
	public void onRemove(int which) {
		
	}
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		return false;
	}

	public void showProgress(String title, String msg){
		mDailog.show(title, msg);
	}
	
	public void dismissProgress(){
		mDailog.dismiss();
	}

	/**
	 * Work runs on the UI thread because it touches views and the dialog. Callers include the
	 * broadcast receiver, and the method can be called from any thread.
	 */
	public void onRendererEvent(final String eventVar, final String value) {
		System.out.println("--- RadioPlayer onRendererEvent >>> var:"+ eventVar);
		System.out.println("--- RadioPlayer onRendererEvent == value:"+value);
		synchronized (eventVar){
			runOnUiThread(new Runnable(){
				public void run(){
					if(eventVar.equals("RelativeTimePosition")){
						setCurrentPosition(value);
						// While the preparing dialog is up, each position tick polls the
						// renderer's status, so the dialog closes once that status reaches
						// PLAYING.
						if(mDailog.isShow()){
							mTransportState = mRenderer.getCyberRemoteStatus();
							updatePlayState();
					}
				}else if(eventVar.equals("PostControlFalse")){
					toast(getString(R.string.dlna_lost), false);
					mDailog.dismiss();
					System.out.println("---  onRendererEvent POST_CONTROL_FLASE == value:"+ value);
						}
					else if (eventVar.equals("TransportState")) {
						String val = value;
						// NO_MEDIA_PRESENT is treated as STOPPED, so it can also end a forced
						// stop.
						if(value.equals("NO_MEDIA_PRESENT"))
							val = "STOPPED";
						String oldVal = mTransportState;
						System.out.println("--- RadioPlayer onRendererEvent mTransportState:"+ value);
						// a forced stop is only left once the renderer reports STOPPED
						if (mTransportState.equals("FORCED_STOP")) {
							if (val.equals("STOPPED"))
								mTransportState = val;
						} else{
							mTransportState = val;
						}
						updatePlayState();
					} else if (eventVar.equals("AVTransportURI")) {
						// Keeps the last reported transport URI; nothing else in this class reads
						// it.
						if (!mAVTransportURI.equals(value)) {
							mAVTransportURI = value;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Posted to the UI thread so it can be called from any thread.
	 */
	public void toast(final String msg, final boolean isLong) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, isLong ? Toast.LENGTH_LONG
						: Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("--- RadioPlayer " +" onItemSelected" +" mWaitingPlay: " + mWaitingPlay);
			System.out.println("--- RadioPlayer " +" onItemSelected" +" position: " + position);
			// position 0 is the "cancel" entry
			if (position != 0) {
				// Example: spinner position 3 selects mRendererList index 2.
				int selectedIndex = position - 1;
				// Picking the renderer already in use does nothing, so the spinner's own
				// re-selection events do not restart it. The check compares object references.
				if (mRenderer == mRendererList.get(selectedIndex).getDevice())
					return;
				// The current renderer is stopped before switching; on the very first selection,
				// mFristSetRenderer is set instead.
				if (mRenderer != null){
					bindService(SERVICE_CON_STOP);
				}else{
					mFristSetRenderer = true;
				}
				mRenderer = (RendererIfc) mRendererList.get(selectedIndex)
						.getDevice();
				mRendererSelectedUdn = mRenderer.getUDN();
				System.out.println("--- RadioPlayer " +" onItemSelected" +" mRenderer: " + mRenderer.getFriendlyName());
				System.out.println("--- RadioPlayer " +" onItemSelected" +" mRendererSelectedUdn: " + mRendererSelectedUdn);
				mProgress = mRenderer.getRemoteVolume();
				controlVolumeSeekbar(mProgress);
				// The UDN is sent to the service, and that connection then reads the new
				// renderer's volume again.
				bindService(SERVICE_CON_SET_RENDERER);
			}

		}
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}
	
	/**
	 * Maps spinner positions directly to mRendererList indexes and skips a position equal to the
	 * last one chosen.
	 */
	class oldSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("--- Spinner position : "+position);
			System.out.println("--- Spinner mRendererSelectedIndex : "+mRendererSelectedIndex);
			if(mRendererSelectedIndex ==  position){
				
			}else{
				if (mRenderer == mRendererList.get(position).getDevice()){
					
				}
				else{
					if(mRenderer != null){
						if (mRendererList.get(position).getDevice() != null)
							bindService(SERVICE_CON_STOP);
					}
					mRendererSelectedUdn = mRendererList.get(position).getDevice().getUDN();
					mRenderer = (RendererIfc) mRendererList.get(position).getDevice();
					mRendererSelectedIndex = position;
					bindService(SERVICE_CON_SET_RENDERER);
				}
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	}
	
	public class RadioPlayerReceiver extends BroadcastReceiver{

		public RadioPlayerReceiver() {
			System.out.println("---- MusicPlayerReceiver onCreate");
		}
		
		@Override
		public void onReceive(Context arg0, Intent intent) {
		System.out.println("--- RadioPlayerReceiver  OnReceiver intent : "+intent.getAction());
		
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A network type the device lacks returns null and counts as disconnected; the dialog
			// shows only when both types are down.
			if ((mobNetInfo == null || !mobNetInfo.isConnected())
					&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
				System.out.println("--- CyberService no netWork ");
				mMessageDialog.showWifiLostDialog();
			}
		}
		
			if (intent.getAction().equals(CyberService.CYBER_SERVICE_ACTION)) {
				Bundle b = intent.getExtras();
				
				// Flag values come from the service's extras; a missing flag gives -1, which
				// matches no case.
				int flag = b.getInt(CyberService.BUNDLE_TYPE_FLAG, -1);
				System.out.println("--- RadioPlayerReceiver flag :"+flag);
				switch (flag){
					case 3:
						long mCurrent = b.getInt("mCurrent",-1);
						break;
					case 10:
						b = intent.getExtras();
						String var = b.getString("RendererEventVar");
						String val = b.getString("RendererEventval");
						// Renderer events arrive as a variable name and value pair and go through
						// onRendererEvent.
						onRendererEvent(var, val);
						break;
					// Both this flag and the next close the preparing dialog; this one also shows
					// a toast.
					case 46:
						mDailog.dismiss();
						Toast.makeText(RadioPlayer.this, "DLNA connection has been interrupted." , Toast.LENGTH_SHORT).show();
						break;
					case 45:
						mDailog.dismiss();
						break;
					case 98:
						Toast.makeText(getBaseContext(), "----" , Toast.LENGTH_SHORT);
						break;
					// Clears both now-playing preferences, asks the service to stop, and closes
					// this activity.
					case 44:
						System.out.println("--- RadioPlayerReceiver XX flag :"+flag);
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putBoolean("MusicNowPlayingFlag", false);
						editor.putBoolean("RadioNowPlayingFlag", false);
						// commit writes the preferences synchronously, so they are stored before
						// finish runs.
						editor.commit();
						bindService(SERVICE_CON_STOP);
	
						finish();
						break;
				}
			}
		}
	}

}
