/*
 * Shows the radio playlist saved in the app-private file named by EXT as a draggable list, and
 * lets the user play or edit it. setupGui reads that file: the parsed MediaQueue goes to
 * mPlaylist, and copies of its items fill mArrayListPlaylist, which backs the adapter. Outside
 * edit mode, a tap writes the chosen item alone to TEMP_FILE and broadcasts to CyberService. After
 * a pause, the handler closes this screen and opens RadioPlayer. In edit mode, taps and the list's
 * remove callback delete rows and drops reorder them; every change is made to both the adapter and
 * mPlaylist, then the file is rewritten.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.dlna.BitmapCache;
import com.drarano.dsmmedia.dlna.MediaAlbumArt;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaObjectType;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.DnDListView;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RadioPlayList extends Activity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		DnDListView.DragListener, DnDListView.DropListener, DnDListView.RemoveListener {
	private ImageButton mBackButton1;
	private DnDListView mList;
	/**
	 * Holds the queue returned by readPlaylist, or null when the file could not be opened or read.
	 * savePlaylist writes from it, and onDrop and removeTempRadioItem change it by the same index
	 * as the adapter.
	 */
	private MediaQueue mPlaylist;
	private PlaylistAdapter mPlaylistAdapter;
	private Button mPlaylistDoneButton;
	private Intent mCyberServiceIntent;
	/**
	 * The only value bindService(int) acts on.
	 */
	private static final int SERVICE_CON_RELOAD_PLAYLIST = 1;
	/**
	 * The last connection built by notifyOpenMediaServerMode, getPlaylist or reloadPlaylist; each
	 * call replaces the one before, and onDestroy unbinds whichever is stored.
	 */
	private ServiceConnection mServiceCon;

	private boolean mSort = false; // edit mode: drag, drop and remove items
	/**
	 * When above zero, getView shows a check box on item rows, bound to the item's mark.
	 */
	private int mCheck = 0;

	/**
	 * Used whole as the name of the saved playlist file, read by readPlaylist and written by
	 * savePlaylist.
	 */
	public static final String EXT = ".didlradio";

	/**
	 * Set by playPosition on the UI thread and read later by its background thread.
	 */
	private int mPlayPosition = -1;
	private RadioPlayListHandler mRadioPlayListHandler;
	private ProgressingDialog mDailog;

	/**
	 * Backing list of the adapter, so adapter remove and insert calls change this list; mPlaylist
	 * has to be changed separately to stay in step.
	 */
	private ArrayList<MediaObject> mArrayListPlaylist;

	/**
	 * File holding just the item chosen for play; each saveTempRadioItem deletes and rewrites it.
	 */
	public static String TEMP_FILE = ".didlradiotemp";

	
	/**
	 * Message 0 closes this screen and opens RadioPlayer with RadioBrowserActivity.TAG set true.
	 * The no-argument constructor binds to the looper of the thread that creates it.
	 */
	public class RadioPlayListHandler extends Handler
	{
		public RadioPlayListHandler(){}
		public RadioPlayListHandler(Looper looper)
		{
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) 
		{
			System.out.println("--- RadioPlayListHandler  handleMessage msg.what: "+msg.what);
			switch(msg.what)
			{
			case 0:
				// finish only marks the activity to close, so startActivity below still runs from
				// it.
				finish();
				System.out.println("--- RadioPlayListHandler  handleMessage 00000");
				Bundle bundle = new Bundle();
				bundle.putBoolean(RadioBrowserActivity.TAG, true);
				Intent RadioPlayerIntent = new Intent();
				RadioPlayerIntent.setClass(RadioPlayList.this, RadioPlayer.class);
				RadioPlayerIntent.putExtras(bundle);
				startActivity(RadioPlayerIntent);
				System.out.println("--- RadioPlayListHandler  handleMessage 11111");
				break;
			}
		}
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before setupGui, because readPlaylist clears and fills this list.
		mArrayListPlaylist = new ArrayList<MediaObject>();		
		mDailog = new ProgressingDialog(this);
		// Created here on the UI thread, so messages sent from playPosition's worker thread are
		// handled on the UI thread.
		mRadioPlayListHandler = new RadioPlayListHandler();
		setupGui();
		setTitle("onCreate");

		// Registered with ExitApplication here and removed again in onDestroy.
		ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		System.out.println("--- RadioPlayList onStop finish");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mServiceCon != null) {
			// Unbound through the application context, the same context every bind in this class
			// uses.
			getApplicationContext().unbindService(mServiceCon);
		}
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private void setupButtons() {
		mBackButton1 = (ImageButton) findViewById(R.id.playlistBackButton);
		mBackButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mPlaylistDoneButton = (Button) findViewById(R.id.playlistDoneButton);
		mPlaylistDoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSort();
			}
		});
	}

	private void setupGui() {
		System.out.println("--- RadioPlayList setupGui ---");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.player_list);

		// On a first call mList is still null, so position stays null and no scroll position is
		// restored.
		Point position = null;
		if (mList != null) {
			unregisterForContextMenu(mList);
			position = getPosition(mList);
		}

		mList = (DnDListView) findViewById(R.id.player_playlist);
		// Must run before the adapter is built, since it fills mArrayListPlaylist.
		mPlaylist = readPlaylist();
		mPlaylistAdapter = new PlaylistAdapter(this, R.id.pl_title, mArrayListPlaylist);
		mList.setAdapter(mPlaylistAdapter);
		mList.setOnItemClickListener(this);
		mList.setDragId(R.id.dragger);
		mList.setRemoveMode(1);
		
		setPosition(mList, position);
		// The drag, drop and remove listeners are attached only in edit mode; toggleSort attaches
		// and detaches them later.
		if (mSort) {
			mList.setDragListener(this);
			mList.setDropListener(this);
			mList.setRemoveListener(this);
		}

		setupButtons();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("--- onKeyDown: "+keyCode);
		boolean ret = true;
		switch(keyCode){
		// Returns true for the back key so the default back handling does not also run.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	private void setPosition(ListView list, Point position) {
		// A null position means there was no earlier list to restore.
		if (position != null) {
			list.setSelectionFromTop(position.x, position.y);
		}
	}

	/**
	 * x is the index of the first visible row and y is that row's top offset in pixels, or 0 when
	 * no row is shown. Example: row 5 at the top, scrolled 30 px out of view, gives (5, -30).
	 */
	private Point getPosition(ListView list) {
		int x = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int y = (v != null) ? v.getTop() : 0;
		return new Point(x, y);
	}

	/**
	 * Returns null and leaves mArrayListPlaylist empty when the file is missing or reading fails.
	 * Each item is copied into a new MediaObject, so the adapter and mPlaylist hold separate
	 * objects.
	 */
	public MediaQueue readPlaylist() {

		mArrayListPlaylist.clear();
		try {
			FileInputStream fin = openFileInput(EXT);
			MediaQueue playlist = XmlPlaylist.read(fin);
			fin.close();

			for (MediaObject mo : playlist) {
				MediaObject mo2 = new MediaObject(mo);
				mArrayListPlaylist.add(mo2);				
			}
			return playlist;
		} catch (FileNotFoundException e) {
			/* Ignore */
		} catch (IOException e) {
			/* Ignore */
		}
		return null;
	}

	/**
	 * Takes the item from the adapter, not from mPlaylist, and strips its playback position on
	 * that adapter object itself. Errors are swallowed, which can leave the temp file absent.
	 */
	public void saveTempRadioItem(int idx) {
		System.out.println("--- saveTempRadioItem :"+TEMP_FILE);
		try {
			deleteFile(TEMP_FILE);
			FileOutputStream fos = openFileOutput(TEMP_FILE,
					MODE_PRIVATE);
			MediaQueue playlist = new MediaQueue();
			MediaObject mo = mPlaylistAdapter.getItem(idx);
			System.out.println("--- saveTempRadioItem obj title :"+mo.getTitle());
			mo.removeLastPlaybackPosition();
			playlist.add(mo);
			XmlPlaylist.write(playlist, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			/* Ignore */
		} catch (IOException e) {
			/* Ignore */
		}
	}
	

	/**
	 * Rewrites the whole file from mPlaylist, leaving out transient items. The playback position
	 * is stripped from each saved object itself, not from a copy. Saves run one at a time, each
	 * from a copy of the list taken at once, so a removal cannot come between.
	 */
	public synchronized void savePlaylist() {
		System.out.println("--- savePlaylist renderer :");
		try {
			FileOutputStream fos = openFileOutput(EXT,
					MODE_PRIVATE);
			MediaQueue playlist = new MediaQueue();
			MediaObject[] items = mPlaylist.toArray(new MediaObject[0]);
			for (int i = 0; i < items.length; i++) {
				MediaObject mo = items[i];
				if (!mo.getTransient()) {
					mo.removeLastPlaybackPosition();
					playlist.add(mo);
				}
			}
			XmlPlaylist.write(playlist, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			/* Ignore */
		} catch (IOException e) {
			/* Ignore */
		}
	}

	/**
	 * Out-of-range indexes are ignored. The save runs on a new thread, from a copy of mPlaylist
	 * taken at once.
	 */
	public void removeTempRadioItem(int idx) {
		System.out.println("==== removeTempRadioItem idx :"+idx);
		System.out.println("==== removeTempRadioItem 1 count :"+mPlaylist.size());
		if(idx >=0 && idx < mPlaylist.size()){
			// Only mPlaylist changes here; onRemove then drops the matching adapter row.
			mPlaylist.remove(idx);
			
			new Thread(
				new Runnable(){
					@Override
					public void run() {
						savePlaylist();
					}
				}
			).start();
		}
		
	}

	/**
	 * The temp file is written before the broadcast is sent. Everything here, including the 1500
	 * ms sleep, runs on a thread of its own, so the UI thread draws the dialog meanwhile.
	 */
	private void playPosition(final int position) 
	{
		System.out.println("--- RadioPlaylist 0 playPosition :"+position);
		// Kept in a field so the worker thread can read it; a later tap overwrites it.
		mPlayPosition = position;
		new Thread(
				new Runnable(){
	
					@Override
					public void run() 
					{
						mDailog.show("",getString(R.string.preparing));
						System.out.println("--- RadioPlaylist 1 playPosition :"+mPlayPosition);					
						saveTempRadioItem(mPlayPosition);
						
						Intent intent = new Intent();
						intent.setAction(CyberService.CYBER_SERVICE_ACTION);
						Bundle bundle = new Bundle();	
						bundle.putInt(
								CyberService.BUNDLE_TYPE_FLAG,
								44);
						
						intent.putExtras(bundle);
						sendBroadcast(intent);
				
						try {
							// Gives the service 1500 ms before the screen switch.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
						
						System.out.println("--- RadioPlaylist 2 playPosition :"+mPlayPosition);
						// The handler was created on the UI thread, so message 0 is handled there.
						mRadioPlayListHandler.sendEmptyMessage(0);
						// Dismissed only after message 0 has been queued.
						mDailog.dismiss();
					}				
				}
		).start();
	}
	
	/**
	 * Runs on the calling thread and sends the broadcast before the temp file is written. It
	 * blocks for 20 sleeps of 100 ms, 2000 ms in all, then opens RadioPlayer without finishing
	 * this screen.
	 */
	private void oldPlayPosition(int position) {
		System.out.println("--- RadioPlayList playPosition :"+position);
		
		Intent intent = new Intent();
		intent.setAction(CyberService.CYBER_SERVICE_ACTION);
		Bundle bundle = new Bundle();	
		bundle.putInt(
				CyberService.BUNDLE_TYPE_FLAG,
				44);
		intent.putExtras(bundle);
		sendBroadcast(intent);
		
		saveTempRadioItem(position);
		
		for (int n = 20; n >0 ; n--) {
			try {
				SystemClock.sleep(100);
			} catch (Exception e) {}
		}	
		Intent RadioPlayerIntent = new Intent();			
		RadioPlayerIntent.setClass(this, RadioPlayer.class);
		Bundle b = new Bundle();
		b.putBoolean(RadioBrowserActivity.TAG, true);	
		RadioPlayerIntent.putExtras(b);
		
		startActivity(RadioPlayerIntent);
	}
	
	/**
	 * Binds CyberService through the application context; once connected, it hands mo and position
	 * to the binder. It replaces any connection already held in mServiceCon.
	 */
	public void notifyOpenMediaServerMode(final MediaObject mo, final int position) {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				CyberService.myBinderClass binder = (CyberService.myBinderClass) service;
				
				binder.notifyMediaServerBrowserItem(mo,position);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		Intent intent = new Intent(RadioPlayList.this, CyberService.class);
		getApplicationContext().bindService(intent, mServiceCon,
				BIND_AUTO_CREATE);
	}

	
	/**
	 * Only builds the connection; the caller must bind with it. On connect, it replaces mPlaylist
	 * with the service's queue and sets a new adapter built without a list, so it starts empty;
	 * setAdapter is posted to the UI thread.
	 */
	private ServiceConnection getPlaylist() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				CyberService.myBinderClass binder = (CyberService.myBinderClass) service;
				mPlaylist = binder.getPlayerPlaylist();
				mPlaylistAdapter = new PlaylistAdapter(RadioPlayList.this, R.id.pl_title);

				runOnUiThread(new Runnable() {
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
	 * Connection that asks the service to reload its playlist as soon as binding completes; it
	 * also replaces mServiceCon.
	 */
	private ServiceConnection reloadPlaylist() {
		System.out.println("---  MusicPlayer reloadPlaylist ---");
		
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				CyberService.myBinderClass binder = (CyberService.myBinderClass) service;
				binder.reloadPlaylist();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
		return mServiceCon;
	}

	/**
	 * Values other than SERVICE_CON_RELOAD_PLAYLIST bind nothing, though the intent is still
	 * stored.
	 */
	private void bindService(int service) {
		mCyberServiceIntent = new Intent(this, CyberService.class);
		switch (service) {
		case SERVICE_CON_RELOAD_PLAYLIST:
			getApplicationContext().bindService(mCyberServiceIntent,
					reloadPlaylist(), BIND_AUTO_CREATE);
			break;
		}
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Returns false so a fling is not consumed.
			return false;
		}

	}

	class PlaylistAdapter extends ArrayAdapter<MediaObject> implements
			View.OnClickListener {

		public PlaylistAdapter(Context context, int textViewResourceId,
				ArrayList<MediaObject> items) {
			super(context, textViewResourceId, items);
		}

		public PlaylistAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		/**
		 * Classes starting with "object.item." use the item layout, and any other class the
		 * container layout. A recycled view is reused only when its id equals that layout's
		 * resource id; otherwise a new row is inflated. A null item returns convertView unchanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			MediaObject mo = getItem(position);
			if (mo != null) {
				String upnpClass = mo.getUpnpClass();
				int layout = R.layout.media_container_playlist;
				if (upnpClass.startsWith("object.item.")) {
					layout = R.layout.media_item_playlist;
				}

				if ((v == null) || (v.getId() != layout)) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(layout, null);
				}

				TextView pt = (TextView) v.findViewById(R.id.pl_title);
				TextView pa = (TextView) v.findViewById(R.id.pl_artist);
				TextView px = (TextView) v.findViewById(R.id.pl_extra);
				ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);

				// Get the title
				if (pt != null) {
					pt.setText(mo.getTitle());
				}

				// Get the artist, or the album for non-broadcast items
				if (pa != null) {

					String text = mo.getPerformerArtist();
					// Falls back to the album only when the artist is empty and the class does not
					// end in "Broadcast". For example, an empty artist on
					// "object.item.audioItem.audioBroadcast" stays empty, while on a music track
					// it becomes the album name.
					if ((text.equals("")) && (!upnpClass.endsWith("Broadcast"))) {
						text = mo.getAlbum();
					}

					pa.setText(text);
				}
				// Get the icon
				if (icon != null) {

					// The type's default drawable is passed along with the album-art URI so that
					// fillView has an image to use for the icon.
					Drawable dflt = getResources().getDrawable(
							MediaObjectType.getDefaultIcon(mo));
					String albumArtURI = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
					BitmapCache.fillView(RadioPlayList.this, icon, albumArtURI, dflt, true,
							MediaObjectType.iconNames);
				}

				if (layout == R.layout.media_item_playlist) {
					boolean playFlag = false;
					// Sequenced items are shown disabled, and the check at the end gives them no
					// drag handle.
					if (mo.getSequenced()) {
						v.setEnabled(false);
					}
					if (mCheck > 0) {
						CheckBox b = (CheckBox) v.findViewById(R.id.pl_check);
						// The check box carries its MediaObject as tag so the adapter's onClick
						// can store the mark on it.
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

					// The drag handle is made visible only in edit mode and only for items that
					// are not sequenced.
					if (mSort && !mo.getSequenced()) {
						((ImageView) v.findViewById(R.id.dragger))
								.setVisibility(View.VISIBLE);
					}
				}
			}
			return v;
		}

		public void onClick(View view) {
			// Copies the box's checked state into the mark of the item stored in its tag.
			if (view instanceof CheckBox) {
				MediaObject mo = (MediaObject) view.getTag();
				mo.setMark(((CheckBox) view).isChecked());
			}
		}
	}

	/**
	 * The button shows the next action: "Done" while editing and "Edit" otherwise.
	 * notifyDataSetChanged redraws the rows so the drag handles follow the new mode.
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

	public void showProgress(String title, String msg) {
		mDailog.show(title, msg);
	}
	public void dismissProgress() {
		mDailog.dismiss();
	}
	
	public void onClick(View v) {
	}

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches that no view handled unconsumed.
		return false;
	}
	
	/*
	 * The Listview DragListener, DropListener and RemoveListener
	 */
	@Override
	public void onDrag(int from, int to) 
	{
	}

	/**
	 * Moves the item in the adapter and in mPlaylist alike, and saves the new order. When from
	 * equals to, the list is just redrawn.
	 */
	@Override
	public void onDrop(int from, int to) 
	{
		if (from!=to) {
			MediaObject mo = mPlaylistAdapter.getItem(from);
			mPlaylistAdapter.remove(mo);
			mPlaylistAdapter.insert(mo, to);
			// Matches the adapter's remove-then-insert. From 1 to 3 in [A,B,C,D,E]: removing B
			// gives [A,C,D,E], and inserting at 3 gives [A,C,D,B,E].
			mPlaylist.add(to, mPlaylist.remove(from));
			// Saves on the calling thread, whereas removals save on a new thread.
			savePlaylist();
		}
		mPlaylistAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onRemove(int which) 
	{
		// mPlaylist loses index `which` first, then the adapter loses its row at the same index.
		// The two lists must stay aligned by index for this to remove the same item.
		removeTempRadioItem(which);
		mPlaylistAdapter.remove(mPlaylistAdapter.getItem(which));
		mPlaylistAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		System.out.println("--- onItemClick positon:"+position);
		System.out.println("--- onItemClick mSort:"+mSort);
		// In edit mode a tap removes the row instead of playing it.
		if (mSort) {
			onRemove(position);
		} else {
			playPosition(position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// Returns false, so a long press is not consumed.
		return false;
	}
}
