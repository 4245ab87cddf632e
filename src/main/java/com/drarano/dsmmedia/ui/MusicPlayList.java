/*
 * Shows the playlist saved in the app's private file as a list, and lets the user play a row or,
 * in edit mode, reorder and remove rows. Tapping a row outside edit mode broadcasts a command to
 * CyberService, waits on a worker thread, then has PlayListHandler open MusicPlayerActivity at
 * that index. A drop writes the new order back to the file and binds to CyberService to reload it,
 * while a tap in edit mode binds and tells the service which index to remove. mArrayListPlaylist
 * is the adapter's backing list and is shared by all of these steps, and mServiceCon keeps the
 * latest connection so onDestroy can unbind it.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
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

public class MusicPlayList extends Activity implements View.OnClickListener , AdapterView.OnItemLongClickListener , AdapterView.OnItemClickListener , DnDListView.DragListener , DnDListView.DropListener , DnDListView.RemoveListener {

	/**
	 * Used as the whole file name in private storage: readPlaylist reads it and onDrop rewrites
	 * it.
	 */
	public static final String EXT = ".didl";
	/**
	 * Ids that bindService switches on to choose which connection to bind.
	 */
	private static final int SERVICE_CON_GET_PLAYLIST = 0;
	private static final int SERVICE_CON_RELOAD_PLAYLIST = 1;

	private DnDListView mList;
	private PlaylistAdapter mPlaylistAdapter;
	/**
	 * Set to the queue parsed by readPlaylist (null when the file is missing or unreadable), or to
	 * the service's queue once getPlaylist connects.
	 */
	private MediaQueue mPlaylist;
	private ProgressingDialog mDailog;
	/**
	 * True in edit mode: rows can be dragged, a tap removes the row instead of playing it, and
	 * getView shows the drag handle.
	 */
	private boolean mSort = false;
	private int mCheck = 0;
	/**
	 * Written by playPosition and read later by the worker thread and by PlayListHandler; it stays
	 * -1 until a row is played.
	 */
	private int mPlayPosition = -1;
	
	/**
	 * The same list object is given to PlaylistAdapter, and ArrayAdapter edits the list it wraps.
	 * After an adapter remove or insert, this list matches the order on screen.
	 */
	private ArrayList<MediaObject> mArrayListPlaylist;
	private Intent mCyberServiceIntent;
	/**
	 * Replaced by each of getPlaylist, reloadPlaylist and notifyOpenMediaServerMode; onDestroy
	 * unbinds only the one stored last.
	 */
	private ServiceConnection mServiceCon;
	private ImageButton mBackButton1;
	private Button mPlaylistDoneButton;
	/**
	 * Built in onCreate on the UI thread, so its messages are handled there even when sent from
	 * playPosition's worker thread.
	 */
	private PlayListHandler mPlayListHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArrayListPlaylist = new ArrayList<MediaObject>();
		mDailog = new ProgressingDialog(this);
		mPlayListHandler = new PlayListHandler();
		// The list, dialog and handler must exist first: readPlaylist fills the list and later
		// steps use the dialog and handler.
		setupGui();
		setTitle("onCreate");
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
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		ExitApplication.getInstance().removeActivity(this);
		if(mServiceCon != null){
			// Any bind in this class goes through the application context, so the unbind must use
			// the same context.
			getApplicationContext().unbindService(mServiceCon);
		}
		// Drops the icons that getView loaded through BitmapCache.fillView.
		BitmapCache.clear();
		super.onDestroy();
	}
	
	private void setupButtons() {
		mBackButton1 = (ImageButton)findViewById(R.id.playlistBackButton);
		mBackButton1.setOnClickListener(new View.OnClickListener(){  
			public void onClick(View v) {  
				onBackPressed();
			}  
		}); 

		mPlaylistDoneButton = (Button) findViewById(R.id.playlistDoneButton);
		mPlaylistDoneButton.setOnClickListener(new View.OnClickListener(){  
			public void onClick(View v) {  
				toggleSort();
			}  
		}); 
	}

	private void setupGui() {
		System.out.println( "--- MusicPlayList setupGui ---");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The layout must be set before any findViewById below, or they find nothing.
		setContentView(R.layout.player_list);
		
		Point position = null;
		// On the first call mList is still null, so position stays null and setPosition leaves the
		// scroll alone. On a later call the old scroll is saved and then restored on the new list.
		if(mList != null) {
			unregisterForContextMenu(mList);
			position = getPosition(mList);
		}
		mList = (DnDListView) findViewById(R.id.player_playlist);
		// Must run before the adapter is built, because it refills mArrayListPlaylist, which the
		// adapter wraps.
		mPlaylist = readPlaylist();
		mPlaylistAdapter = new PlaylistAdapter(this, R.id.pl_title, mArrayListPlaylist);
		mList.setAdapter(mPlaylistAdapter);
		mList.setOnItemClickListener(this);
		mList.setDragId(R.id.dragger);
		mList.setRemoveMode(1);
		setPosition(mList, position);
		// Outside edit mode no drag, drop or remove listeners are attached; toggleSort attaches
		// and detaches them later.
		if(mSort) {
			mList.setDragListener(this);
			mList.setDropListener(this);
			mList.setRemoveListener(this);
		}
		setupButtons();
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println( "--- onKeyDown: " + keyCode);
		boolean result = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed here and finishes the activity instead of going to the default
			// handling.
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	private void setPosition(ListView list, Point position) {
		if(position != null) 
			list.setSelectionFromTop(position.x, position.y);
	}

	/**
	 * Returns the index of the first visible row as x and its top offset in pixels as y. For
	 * example, row 12 scrolled 30 px up gives (12, -30), which setSelectionFromTop restores
	 * exactly.
	 */
	private Point getPosition(ListView list) {
		int position = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int top = 0;
		if(v != null) {
			top = v.getTop();
		}
		return new Point(position, top);
	}

	/**
	 * Builds one row per MediaObject from mArrayListPlaylist; getView picks the layout and fills
	 * title, artist, icon and edit-mode controls.
	 */
	class PlaylistAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener {

		public PlaylistAdapter(Context context, int textViewResourceId, ArrayList<MediaObject> items) {
			super(context, textViewResourceId, items);
		} 
		
		public PlaylistAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		} 

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			MediaObject mo = getItem(position);
			if (mo != null) {
				String upnpClass = mo.getUpnpClass();
				// A class such as "object.item.audioItem.musicTrack" gets the item layout; any
				// class not starting with "object.item." gets the container layout.
				int layout = R.layout.media_container_playlist;
				if(upnpClass.startsWith("object.item."))
					layout = R.layout.media_item_playlist;

				boolean reuse = true;
				// A recycled view is kept only when its id equals the chosen layout id; otherwise,
				// or with no view to recycle, a new one is inflated.
				if(v != null) {
					if(v.getId() != layout) {
						reuse = false;
					}
				}
				if(v == null || !reuse) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
					// With an empty artist the album is shown instead, except for classes ending
					// in "Broadcast", which keep the empty text.
					if(text.equals("")) {
						if(!upnpClass.endsWith("Broadcast")) {
							text = mo.getAlbum();
						}
					}
					pa.setText(text);
				}

				if (icon != null) 
				{
					Resources res = getResources();
					Drawable dflt = res.getDrawable(MediaObjectType.getDefaultIcon(mo));
					String albumArtURI = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
					// dflt is the type's default icon, handed to BitmapCache.fillView along with
					// the album-art URI for this row.
					BitmapCache.fillView(MusicPlayList.this, icon, albumArtURI, dflt,true, MediaObjectType.iconNames);
				}
				// Checkbox, playing icon, extra text and drag handle exist only in the item
				// layout.
				if(layout == R.layout.media_item_playlist) {
					if(mo.getSequenced()) {
						// A sequenced item is drawn disabled and, below, gets no drag handle even
						// in edit mode.
						v.setEnabled(false);
					}
					// The checkbox carries its MediaObject as a tag, so onClick can store the
					// checked state back on that object.
					if(mCheck > 0) {
						CheckBox b = (CheckBox)v.findViewById(R.id.pl_check);
						b.setChecked(mo.getMark());
						b.setTag(mo);
						b.setOnClickListener(this);
						b.setVisibility(View.VISIBLE);
					}
					boolean playing = false;
					if(playing) 
					{
						ImageView iconPlaying = (ImageView) v.findViewById(R.id.playing);
						iconPlaying.setVisibility(View.VISIBLE);
					} else {
						ImageView iconPlaying = (ImageView) v.findViewById(R.id.playing);
						iconPlaying.setVisibility(View.GONE);

						if(px != null)
							px.setVisibility(View.GONE);
					}
					// The drag handle uses R.id.dragger, the id that setupGui passed to
					// mList.setDragId.
					if(mSort && !mo.getSequenced()) {
						ImageView iconDragger = (ImageView) v.findViewById(R.id.dragger);
						iconDragger.setVisibility(View.VISIBLE);
					}
				}
			}
			return v;
		}
		@Override
		public void onClick(View view) {
			// Only checkbox clicks are handled; the mark is written straight onto the tagged
			// MediaObject.
			if(view instanceof CheckBox) {
				MediaObject mo = (MediaObject) view.getTag();
				mo.setMark(((CheckBox)view).isChecked());
			}
		}
	}

	private void refreshPlaylist() {
		readPlaylist();
		mPlaylistAdapter = new PlaylistAdapter(this, R.id.pl_title, mArrayListPlaylist);
		mList.setAdapter(mPlaylistAdapter);
	}

	/**
	 * Stores the index for PlayListHandler, shows the dialog, broadcasts the play command, waits
	 * 1500 ms, then queues message 0. The broadcast and the wait run on a thread of their own, so
	 * the UI thread draws the dialog meanwhile.
	 */
	private void playPosition(final int position) {
		System.out.println( "--- MusicPlayList 0 playPosition :" +position);
		mPlayPosition = position;
		
		mDailog.show("", getString(R.string.preparing));
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				System.out.println( "--- MusicPlayList 1 playPosition :" +mPlayPosition);
				Intent in = new Intent();  
				in.setAction(CyberService.CYBER_SERVICE_ACTION);  
				Bundle b = new Bundle();  
				b.putInt(CyberService.BUNDLE_TYPE_FLAG, 44); 						// command code for CyberService
				in.putExtras(b); 
				sendBroadcast(in);  
				System.out.println( "--- MusicPlayList 2 playPosition :" +mPlayPosition);
				try {
				 Thread.sleep(1500);
				} catch (InterruptedException e) {
				        e.printStackTrace();
				}
				// PlayListHandler starts MusicPlayerActivity on the UI thread.
				mPlayListHandler.sendEmptyMessage(0);
				mDailog.dismiss(); // dismiss progress dialog
			}	
		}).start();
	}
	

	/**
	 * The connection is bound at once and hands the object and position to the service only after
	 * onServiceConnected runs.
	 */
	public void notifyOpenMediaServerMode(final MediaObject mo, final int position) {
		mServiceCon = new ServiceConnection(){   
			@Override  
			public void onServiceConnected(ComponentName name, IBinder service) {  
				((CyberService.myBinderClass)service).notifyMediaServerBrowserItem(mo, position); 
			}  

			@Override  
			public void onServiceDisconnected(ComponentName name) {  
			}  
		};   
		Intent intent = new Intent(this,CyberService.class);  
		getApplicationContext().bindService(intent,mServiceCon,Context.BIND_AUTO_CREATE);
	}

	/**
	 * Once connected, it stores the service's queue in mPlaylist and puts a new empty adapter on
	 * the list. The setAdapter call is posted to the UI thread.
	 */
	private ServiceConnection getPlaylist(){
		mServiceCon = new ServiceConnection(){   
			@Override  
			public void onServiceConnected(ComponentName name, IBinder service) {  
				mPlaylist = ((CyberService.myBinderClass)service).getPlayerPlaylist(); 
				mPlaylistAdapter = new PlaylistAdapter(MusicPlayList.this, R.id.pl_title);
				runOnUiThread(new Runnable() {
					public void run() {
						mList.setAdapter(mPlaylistAdapter);
					} 
				});
			}  

			@Override  
			public void onServiceDisconnected(ComponentName name) {  
			}
		};
		return mServiceCon;
	}
	
	/**
	 * Returns a connection that tells the service to reload its playlist as soon as it connects;
	 * onDrop uses it after writing the file.
	 */
	private ServiceConnection reloadPlaylist(){
		System.out.println( "---  MusicPlayer reloadPlaylist ---");
		mServiceCon = new ServiceConnection(){   
			@Override  
			public void onServiceConnected(ComponentName name, IBinder service) {  
				((CyberService.myBinderClass)service).reloadPlaylist(); 
			}  

			@Override  
			public void onServiceDisconnected(ComponentName name) {  
			}  
		};
		return mServiceCon;
	}

	/**
	 * Each call builds a new intent and a new connection, and that connection replaces the one
	 * held in mServiceCon.
	 */
	private void bindService(int id) {
		mCyberServiceIntent = new Intent(this, CyberService.class);
		switch(id) {
		case SERVICE_CON_GET_PLAYLIST:
			getApplicationContext().bindService(mCyberServiceIntent, getPlaylist(), Context.BIND_AUTO_CREATE);
			break;
		case SERVICE_CON_RELOAD_PLAYLIST:
			getApplicationContext().bindService(mCyberServiceIntent, reloadPlaylist(), Context.BIND_AUTO_CREATE);
			break;
		default:
		}
	}

	/**
	 * Clears mArrayListPlaylist, parses the private file and adds a copy of each item. It returns
	 * the parsed queue, or null on a missing file or read error, leaving the list empty.
	 */
	public MediaQueue readPlaylist() {
		mArrayListPlaylist.clear();
		try {  
			FileInputStream fin = openFileInput(EXT);  
			MediaQueue mq = XmlPlaylist.read(fin);
			fin.close();
			for (MediaObject item : mq) 
			{
				MediaObject obj = new MediaObject(item);
				mArrayListPlaylist.add(obj);
			}
			return mq;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return null;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		System.out.println( "--- onItemClick positon:" +position);
		System.out.println( "--- onItemClick mSort:" +mSort);
		// In edit mode a tap removes the row; otherwise it starts playback at that index.
		if(mSort) {
			onRemove(position);
		} else {
			playPosition(position);
		}
	}

	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id){
		return false;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	}

	/**
	 * Flips edit mode: the button reads "Done" while editing and "Edit" otherwise, and the
	 * DnDListView listeners are attached only while editing.
	 */
	public void toggleSort() {
		if(mSort) {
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
		// Redraws the rows so getView shows or hides the drag handles for the new mode.
		mPlaylistAdapter.notifyDataSetChanged();
	}

	public void showProgress(String title, String msg) {
		mDailog.show(title, msg);
	}

	public void dismissProgress() {
		mDailog.dismiss();
	}

	public void onDrag(int from, int to) {
	}

	/**
	 * Moves the row from one index to the other. For example, in [A, B, C] a drop from 0 to 2
	 * removes A, giving [B, C], then inserts it at 2, giving [B, C, A]. When from equals to,
	 * nothing moves and the list is only redrawn.
	 */
	public void onDrop(int from, int to) {
		if(from != to){
			MediaObject obj = mPlaylistAdapter.getItem(from);
			mPlaylistAdapter.remove(obj);
			mPlaylistAdapter.insert(obj, to);
			// The playlist file and the service's queue take the order on screen, so a tap plays,
			// and a remove deletes, the row that is shown.
			MediaQueue order = new MediaQueue();
			order.addAll(mArrayListPlaylist);
			try {
				FileOutputStream fos = openFileOutput(EXT, MODE_PRIVATE);
				XmlPlaylist.write(order, fos);
				fos.close();
			} catch (IOException e) {
			}
			// Binds with the reload connection so the service picks up the file just written.
			bindService(SERVICE_CON_RELOAD_PLAYLIST);
		}
		mPlaylistAdapter.notifyDataSetChanged();
	}

	public void onRemove(final int which) {
		mCyberServiceIntent = new Intent(this, CyberService.class);
		// Each removal binds a fresh connection that is not kept in mServiceCon. The service is
		// told the index once connected, and the connection is then unbound.
		getApplicationContext().bindService(mCyberServiceIntent, new ServiceConnection() {
						
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				((CyberService.myBinderClass)service).removePlaylist(which);				
				getApplicationContext().unbindService(this);
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The row leaves the screen and mArrayListPlaylist at once, without waiting for the
		// service to connect.
		mPlaylistAdapter.remove(mPlaylistAdapter.getItem(which));
		mPlaylistAdapter.notifyDataSetChanged();
	}
	/**
	 * Message 0 is the only one acted on; any other what value is ignored.
	 */
	public class PlayListHandler extends Handler {
		
		public PlayListHandler() {
			super();
		}

		public PlayListHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			System.out.println( "--- PlayListHandler  handleMessage msg.what: "+msg.what);
			switch (msg.what) {
			case 0:
				Intent MusicPlayerActivityIntent = new Intent();
				MusicPlayerActivityIntent.setClass(MusicPlayList.this, MusicPlayerActivity.class); 
				Bundle bundle = new Bundle();
				// The row index chosen in playPosition; MusicPlayerActivity reads it under the key
				// "PlayIndex".
				bundle.putInt("PlayIndex", mPlayPosition);
				MusicPlayerActivityIntent.putExtras(bundle);
				System.out.println( "--- handleMessage mPlayPosition :"+mPlayPosition);
				startActivity(MusicPlayerActivityIntent);
				// MusicPlayList finish
				finish();

				break;

			default:
				break;
			}

		}

	};
}
