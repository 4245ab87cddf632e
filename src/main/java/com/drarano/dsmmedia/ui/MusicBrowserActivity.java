/*
 * Browses media containers from a local media server or a remote server interface and shows the
 * entries of the current container in a list. Tapping a container opens it and pushes it onto a
 * stack of Parent entries, where entry 0 is always the level on screen and the last entry is the
 * root. Back pops that stack until only the root remains, then closes the activity. Tapping an
 * item starts the video player in video mode, and otherwise toggles a mark on it. Marked items can
 * later be handed to the bound CyberService playlist.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.drarano.dsmmedia.dlna.LocalMediaServer;
import com.drarano.dsmmedia.dlna.MediaAlbumArt;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaObjectType;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.dlna.ServerIfc;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MusicBrowserActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Adapter for the level on screen; navigation replaces it, and clicks, marking and playlist
	 * adding all read from it.
	 */
	private ServerlistAdapter mAdapter;
	private ServiceConnection mServiceCon;

	/**
	 * When above zero, item rows show a checkbox that reflects and sets the mark; otherwise the
	 * checkbox is hidden. Nothing here changes it from 1.
	 */
	private int mCheck = 1; 
	/**
	 * Playlist size read just before marked items are added; -1 if the playlist file could not be
	 * read.
	 */
	private int mAddListIndex = -1;

	private ListView mList;
	/**
	 * Stack of visited containers: index 0 is the current level, and the root added by
	 * createMainBrowserItem stays at the bottom.
	 */
	private ArrayAdapter<Parent> mParents;
	private SharedPreferences mPrefs;
	private ImageButton mBackButton;
	private Button mPlayerButton;
	private TextView mListTitle;
	/**
	 * True only when the intent asks for the video root; it switches item clicks from marking to
	 * playback and hides checkboxes.
	 */
	private boolean mViedoMode;
	private LocalMediaServer mLocalMediaServer;
	private String mMainBrowserType;
	private ProgressingDialog mDailog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_browse);
		// Must exist before setupGui, because createMainBrowserItem browses it.
		mLocalMediaServer = new LocalMediaServer(this);
		mDailog = new ProgressingDialog(this);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		setupGui();
		setTitle("onCreate");	
		ExitApplication.getInstance().addActivity(this);
	}

	private void setupGui() {

		// Runs first because it sets mAdapter and mMainBrowserType, which the lines below use.
		createMainBrowserItem();
		
		mListTitle = (TextView) findViewById(R.id.title);
		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mPlayerButton = (Button) findViewById(R.id.switchPlayerButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		if("object.container.video".equals(mMainBrowserType)){
			mViedoMode = true;			
			mPlayerButton.setVisibility(View.GONE);
			mListTitle.setText("Videos");
		}
		
		mList = (ListView) findViewById(R.id.serverlist);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
	}
	
	/**
	 * Builds the root object from the "BrowserMediaType" extra, or the audio root when there are
	 * no extras. If extras exist without that key, the id is null. The root is browsed for the
	 * first adapter and pushed as the only stack entry.
	 */
	private void createMainBrowserItem() {
		Bundle returnBundle = new Bundle();
		Bundle bundle = getIntent().getExtras();
		
		MediaObject mo = new MediaObject();
		if (bundle != null) {
			mMainBrowserType = bundle.getString("BrowserMediaType");
			System.out.println("--- mMainBrowserItemId :"+mMainBrowserType);
			mo.setId(mMainBrowserType);
		} else {
			mo.setId("object.container.audio");
		}
		
		MediaQueue queue = mLocalMediaServer.browse(mo, false);			
		mAdapter = new ServerlistAdapter(this, queue);
		mParents = new ArrayAdapter<Parent>(this, R.layout.spinner_item);
		mParents.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mo.setDevice(null);
		// The root keeps position (0,0), so coming back to the top scrolls to the start.
		mParents.insert(new Parent(mo, new Point(0, 0)), 0);
	}

	/**
	 * One stack entry: the container, its saved scroll point (first visible row, top offset in
	 * pixels) and an optional cached adapter. The constructor starts the adapter as null; when one
	 * is set, going back reuses it instead of browsing again.
	 */
	class Parent {
		Parent(MediaObject m, Point p) {
			parent = m;
			position = p;
			adapter = null;
		}

		@Override
		public String toString() {
			return parent.getTitle();
		}

		MediaObject parent;
		Point position;
		ServerlistAdapter adapter;
	}

	/**
	 * A non-negative idx opens the child at that row; a negative idx pops that many levels.
	 * Example: stack [B, A, root] and cd(-1) removes B, so idx becomes 0 and A is browsed again
	 * with newLevel false, so nothing is pushed. With only the root left, nothing is removed and
	 * false is returned.
	 */
	public boolean cd(int idx) {
		final boolean newLevel = idx >= 0;
		MediaObject mo;
		ServerlistAdapter cache = null;
	 
		if (idx < 0) {
			for (int i = 0; i < mParents.getCount(); i++) {
				Point position = mParents.getItem(i).position;
			}
			// trim upper levels
			while (idx < 0 && mParents.getCount() > 1) {
				mParents.remove(mParents.getItem(0));
				idx += 1;
			}
			// top level
			if (idx < 0)
				return false; 
			
			mo = mParents.getItem(0).parent;
			cache = mParents.getItem(0).adapter;
		} else {
			mo = mAdapter.getItem(idx);
		}

		// A null child makes no change but still returns true.
		if (mo != null) {
			MediaQueue q = null;
			ServerIfc server = mo.getServer();
			// Objects without a server are browsed on the local media server from the audio root
			// (the video root in video mode), and this path always reports success.
			if (server == null) { 
				
				mo.setId(mViedoMode ? "object.container.video" : "object.container.audio");
				MediaQueue queue = mLocalMediaServer.browse(mo, false);			
				setMediaObjectQueue(mo,queue,newLevel);					
				return true;
			} else if (cache != null) {
				mAdapter = cache;
				mList.setAdapter(cache);
				setPosition(mList, mParents.getItem(0).position);
			} else {
				// Remote browse; newLevel is passed on as the second argument.
				q = mo.getServer().browse(mo, newLevel);				
				setMediaObjectQueue(mo,q,newLevel);				
				
			}

		}
		return true;
	}

	/**
	 * A null point, which every newly pushed level has, leaves the list's scroll as it is.
	 */
	private void setPosition(ListView list, Point p) {
		if (p != null)
			list.setSelectionFromTop(p.x, p.y);
	}

	@Override
	public void onBackPressed() {
		// cd(-1) returns false only when the root is already the current level.
		if (!cd(-1)) {
			finish();
		}
	}
	

	@Override
	protected void onDestroy() {
		setTitle("onDestroy");
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
	
	/**
	 * Flips the mark of the object at that row and redraws the list; an index out of range is
	 * ignored.
	 */
	public void changeAdapterMakeState(int position){
		if (position >= 0 && position < mAdapter.getCount()) {
			MediaObject mo = mAdapter.getItem(position);					
			if (mo.getMark()) mo.setMark(false);
			else mo.setMark(true);					
			mAdapter.notifyDataSetChanged();					
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final MediaObject mo = mAdapter.getItem(position);
		// The UPnP class prefix separates playable items from containers; containers are opened
		// with cd.
		if (mo.getUpnpClass().startsWith("object.item.")) {
			
			System.out.println("--- onItemClick play mo :"+mo.getTitle());			
			if (mViedoMode){
				
				// Runs off the UI thread because it waits 1500 ms after broadcasting type flag 44
				// to CyberService before starting the player.
				new Thread(new Runnable() {
					@Override
					public void run() {
						mDailog.show("",getString(R.string.preparing));
						
						final String metaData;
						Intent cyber = new Intent();
						cyber.setAction(CyberService.CYBER_SERVICE_ACTION);
						Bundle bundle1 = new Bundle();
						bundle1.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);
						cyber.putExtras(bundle1);
						sendBroadcast(cyber);
						System.out
								.println("--- MusicBrowserActivity playPosition :"
										+ position);

						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// The item's metadata string reaches VideoPlayer as the "VideoMetaData"
						// extra.
						metaData = mo.getMetaDataString();						
						Bundle bundle = new Bundle();	
						bundle.putString("VideoMetaData", metaData);
						Intent VideoPlayerIntent = new Intent();
						VideoPlayerIntent.setClass(MusicBrowserActivity.this, VideoPlayer.class);
						VideoPlayerIntent.putExtras(bundle);							
						startActivity(VideoPlayerIntent);					
				        mDailog.dismiss();
					}
				}).start();
			}else{					
				changeAdapterMakeState(position);
			}
					
														
		} else {					 			
			cd(position);
		}
	}

	/**
	 * Returns the first visible row and its child's top offset, or 0 when no child exists. For
	 * example, row 12 scrolled 30 px up gives (12, -30).
	 */
	private Point getPosition(ListView list) {
		int position = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		return new Point(position, top);
	}

	/**
	 * An empty queue changes nothing: the list and the stack stay as they are. For a new level,
	 * the scroll of the current top is saved before the child is pushed with a null position. When
	 * going back, newLevel is false, so the top entry's saved position is restored after the new
	 * adapter is set.
	 */
	public void setMediaObjectQueue(MediaObject mo,MediaQueue queue, boolean newLevel){
		if (queue.size() != 0) {
			if (newLevel) {
				// save current position
				mParents.getItem(0).position = getPosition(mList);
				mParents.insert(new Parent(mo, null), 0);
			}

			setMediaObjectQueue(queue);

			// apply saved position
			setPosition(mList, mParents.getItem(0).position);
		}
	}
	
	/**
	 * A fresh adapter is bound to the list each time, so the old level's adapter and its marks are
	 * dropped.
	 */
	private void setMediaObjectQueue(MediaQueue queue) {

		mAdapter = new ServerlistAdapter(this, queue);
		mList.setAdapter(mAdapter);

	}

	public final String getResourcesString(int id) {
		return getResources().getString(id);
	}
	
	/**
	 * Reads the private file ".didl" through XmlPlaylist and returns its entry count, or -1 when
	 * the file is missing or reading fails.
	 */
	public int getPlaylistSize(){
		System.out.println("---- getPlaylistSize --- ");		
		try {
			FileInputStream fin = openFileInput(".didl");
			MediaQueue list = XmlPlaylist.read(fin);
			fin.close();
			for (MediaObject item : list) {
				new MediaObject(item);
			}			
			System.out.println("--- readPlaylist size : "+list.size());
			return list.size();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {			
			return -1;
		}
	}

	/**
	 * Records the playlist size, then hands every marked object in the current adapter to
	 * addPlaylist, one bind per object.
	 */
	public void addMakeItemToPlaylist() {
		// add mark item
		mAddListIndex = getPlaylistSize();
		System.out.println("--- addMakeItemToPlaylist mAddListIndex :"+mAddListIndex);
		for (int i = 0; i < mAdapter.getCount(); i++) {					
			MediaObject mo = mAdapter.getItem(i);
			
			System.out.println("--- mo Title"+mo.getTitle()+", Make:"+mo.getMark());
			
			if (mo.getMark()) {
				addPlaylist(mo);
			}
		}
	}

	/**
	 * List adapter for MediaObjects; it also listens for checkbox clicks on item rows.
	 */
	class ServerlistAdapter extends ArrayAdapter<MediaObject> implements
			View.OnClickListener {

		/**
		 * -1 means no index is set.
		 */
		private int updateItemIndex = -1;

		public ServerlistAdapter(Context context) {
			super(context, 0);
		}

		public ServerlistAdapter(Context context, MediaQueue items) {
			super(context, 0, items);
		}

		public void setItemIndex(int index) {
			updateItemIndex = index;
		}

		public void resetItemIndex() {
			updateItemIndex = -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MediaObject mediaObject = new MediaObject();
			
			mediaObject = getItem(position);

			int layout;
			// The layout is chosen by class prefix. convertView is reused only when its view id
			// equals the layout resource id; otherwise a new row is inflated.
			if (mediaObject.getUpnpClass().startsWith("object.item.")) {
				layout = R.layout.media_item_server;
				if ((v == null) || (v.getId() != R.layout.media_item_server)) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.media_item_server, null);
				}
			} else {
				layout = R.layout.media_container_server;
				if ((v == null)
						|| (v.getId() != R.layout.media_container_server)) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.media_container_server, null);
				}
			}

			if (mediaObject != null) {

				TextView title = (TextView) v.findViewById(R.id.pl_title);
				TextView artist = (TextView) v.findViewById(R.id.pl_artist);
				TextView extra = (TextView) v.findViewById(R.id.pl_extra);
				ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);

				if (title != null) {
					title.setText(mediaObject.getTitle());
				}

				if (artist != null) {
					boolean isItem = mediaObject.getUpnpClass().startsWith(
							"object.item.");
					artist.setText(isItem ? mediaObject.getPerformerArtist()
							: mediaObject.getAlbumArtist());
				}
				// Marked rows get the listview_push background color.
				if (mediaObject.getMark())
					v.setBackgroundColor(getResources().getColor(
							R.color.listview_push));
				
				if (icon != null) {
					// default icon for the object type, folder as fallback
					Drawable defaultIcon = null;
					// The folder drawable stays as the fallback if the type-specific icon lookup
					// throws.
					try {
						defaultIcon = getResources().getDrawable(R.drawable.folder);
						MediaObjectType.getDefaultIcon(mediaObject);
						defaultIcon = getResources().getDrawable(
								MediaObjectType.getDefaultIcon(mediaObject));
					} catch (Exception e) {
					}

					String remote = MediaAlbumArt.getAlbumArtURI(mediaObject, MediaAlbumArt.ICON);
					// Loads the album-art icon URI into the view, with defaultIcon as the
					// fallback.
					BitmapCache.fillView(MusicBrowserActivity.this, icon, remote, defaultIcon,
							false, MediaObjectType.iconNames);

					if (layout == R.layout.media_item_server) {
						String duration = mediaObject.getDuration();
						if (extra != null){
							extra.setText(duration);
						}
						CheckBox check = (CheckBox) v.findViewById(R.id.pl_check);
					       // The checkbox is tagged with its object so that onClick can update
					       // that object's mark.
					       if (mCheck > 0) {
					            check.setChecked(mediaObject.getMark());
					            check.setTag(mediaObject);
					            check.setOnClickListener(this);
					       } else { 
					    	   check.setVisibility(View.GONE);
					       }	
					       // In video mode the checkbox is hidden but keeps its space in the row.
					       if (mViedoMode) check.setVisibility(View.INVISIBLE);

					} else if (extra != null) {
						// A container's child count is shown in parentheses, so "12" becomes
						// "(12)". An empty count leaves the extra text unchanged.
						String count = mediaObject.getMetaData("container@childCount");
						if (!count.equals("")) {
							extra.setText("(" + count + ")");
						}
					}
				}
			}
			return v;
		}
		
		@Override
		public void onClick(View v) {
			System.out.println("---------- MediaBrowser onclick :"+v.getId());
			// Copies the checkbox state into the tagged object's mark, then redraws the current
			// list.
			if (v instanceof CheckBox) {
				MediaObject mo = (MediaObject) v.getTag();
				System.out.println("---------- MediaBrowser onclick mo:"+mo.getTitle());
				new MediaObject(mo);				
				mo.setMark(((CheckBox) v).isChecked());
				System.out.println("---------- MediaBrowser onclick mo getMark :"+mo.getMark());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each call creates and binds its own ServiceConnection, and the object is added to the
	 * service playlist once the connection is made. mServiceCon holds only the latest connection.
	 */
	public void addPlaylist(MediaObject mo) {
		System.out.println("---- addPlaylist mo title:"+mo.getTitle());

		mServiceCon = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				((CyberService.myBinderClass) service).addPlaylist(mo);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(MusicBrowserActivity.this,
				CyberService.class);
		bindService(intent, mServiceCon, BIND_AUTO_CREATE);
	}

}
