/*
 * Lets the user browse the audio containers of a local media server, mark tracks and hand the
 * marked tracks to the music player. Browsing starts from the container id
 * object.container.audio.person. A stack of Parent entries records each opened container and its
 * saved scroll position, with the newest at index 0. cd pushes an entry when a container is
 * entered and pops one on back, and the activity finishes when only the root is left. Tapping a
 * track or its check box flips the mark stored on the MediaObject itself. The player button, on a
 * worker thread, appends the marked tracks of the current list to the .didl playlist file, has the
 * service reload it, broadcasts to the service and opens MusicPlayerActivity.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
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
import java.io.FileOutputStream;
import java.io.IOException;

public class TabBrowseArtistsActivity extends Activity implements AdapterView.OnItemClickListener {
	private ServiceConnection mServiceCon;
	private ListView mList;
	
	/**
	 * Adapter of the list currently shown; cd, item clicks and the playlist code all read the
	 * items of this one.
	 */
	private ServerlistAdapter mAdapter;
	/**
	 * Used as a stack of opened containers: index 0 is the current one and the last entry is the
	 * root inserted by createMainBrowserItem.
	 */
	private ArrayAdapter<Parent> mParents;

	private LocalMediaServer mLocalMediaServer;

	private ImageButton mBackButton;
	private Button mPlayerButton;

	private TextView mListTitle;

	// add for checkbox
	private int mCheck = 1; // > 0 shows the check boxes
	/**
	 * Playlist index where the appended tracks begin; addMakeItemToPlaylist sets it, and
	 * addQueuePlaylist sets it to -1 when the selection doesn't fit.
	 */
	private int mAddListIndex = -1; 

	/**
	 * UPnP class string used as the browse id of the root; cd writes it back into a serverless
	 * object before browsing the local server again.
	 */
	private String ROOT_ID = "object.container.audio.person";

	private String mMainBrowserType;

	private Context mThis;
	private ProgressingDialog mDailog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_browse);
		mThis = this;
		// Created before setupGui, because createMainBrowserItem browses this server to fill the
		// first list.
		mLocalMediaServer = new LocalMediaServer( this);		
        mDailog = new ProgressingDialog(this);
		setupGui();
		setTitle("onCreate");
		// Registered with ExitApplication here and removed again in onDestroy.
		ExitApplication.getInstance().addActivity(this);
	}
	
	/**
	* Initialize the display contents of the GUI components
	*/
	private void setupGui() {
		// Must run before mList.setAdapter below, since it creates mAdapter and seeds the parent
		// stack with the root.
		createMainBrowserItem();

		// Find the list title
		mListTitle = (TextView) findViewById(R.id.title);

		// 1: Finds the button for used to go one level upper 2: Attaches listener
		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 1: Finds the button for used to go to the player 2: Attaches listener
		mPlayerButton = (Button) findViewById(R.id.switchPlayerButton);
		mPlayerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The work runs off the UI thread because addQueuePlaylist blocks on a join and a
				// 1.5 s sleep follows.
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						mDailog.show("", getString(R.string.preparing));
						
						// Nothing is marked in the current list, so the dialog is closed (on the UI
						// thread, after show has made it there) and the activity stays open.
						if(!checkHaveMakeItem()){
							runOnUiThread(new Runnable() { public void run() { mDailog.dismiss(); } });
						}
						else{
						// Sets mAddListIndex and saves the playlist before the broadcast and the
						// player launch below.
						addMakeItemToPlaylist();

						// notify the service
						Intent intent_notice = new Intent();
						intent_notice.setAction(CyberService.CYBER_SERVICE_ACTION);
						Bundle mbundle = new Bundle();
						mbundle.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);
						intent_notice.putExtras(mbundle);
						sendBroadcast(intent_notice);
						
						try {
							// Waits 1.5 s after the broadcast before the player is started.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// start music player activity
						Intent MusicPlayerActivityIntent = new Intent();
						Bundle bundle = new Bundle();
						// The playlist size before the append, which is the index of the first
						// appended item. For example, 5 stored entries give index 5, and a missing
						// playlist file gives 0. -1 (start none) when nothing was appended.
						bundle.putInt("PlayIndex", mAddListIndex);
						MusicPlayerActivityIntent.setClass(TabBrowseArtistsActivity.this, MusicPlayerActivity.class);
						MusicPlayerActivityIntent.putExtras(bundle);
						startActivity(MusicPlayerActivityIntent);

						mDailog.dismiss();
						finish();
						}
					}
				}).start();
			}
		});

		mList = (ListView) findViewById(R.id.serverlist);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
	}
	
	private void createMainBrowserItem(){
		// Root placeholder: its id is set to ROOT_ID and the local server lists its children as
		// the first page.
		MediaObject mo = new MediaObject();
		mo.setId(ROOT_ID);
		MediaQueue mMediaQueue = mLocalMediaServer.browse(mo,false);

		mAdapter = new ServerlistAdapter(this, mMediaQueue);
		
		mParents = new ArrayAdapter<Parent>(this, R.layout.spinner_item);
		mParents.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mo.setDevice(null);
		// The root's position starts at (0,0) and is overwritten with the real scroll position
		// when a child container is opened.
		mParents.insert( new Parent(mo, new Point(0,0)), 0 );
	}


	/**
	 * Moves in the container tree: idx >= 0 opens adapter item idx as a new level, while a
	 * negative idx pops that many levels. It returns false only when there are not enough levels
	 * above the root to pop. For example, with stack [Album, Root], cd(-1) removes Album, reloads
	 * Root and restores its scroll position. A second cd(-1) finds only Root, leaves idx at -1 and
	 * returns false.
	 */
	public boolean cd(int idx) {
		boolean newLevel = idx >= 0;
		MediaObject mo = null;

		ServerlistAdapter cache = null;

		if (idx >= 0) {
			mo = mAdapter.getItem(idx);
		} else if ( idx < 0 ) {

			// get last point position
			for (int i = 0; i < mParents.getCount(); i++) {
				Point position = mParents.getItem(i).position;
			}

			// go back up
			while (idx < 0 && mParents.getCount() > 1) {
				mParents.remove(mParents.getItem(0));
				idx++;
			}

			if (idx < 0) {
				return false;
			}

			mo = mParents.getItem(0).parent;
			cache = mParents.getItem(0).adapter;
		}

		if (mo != null) {
			ServerIfc server = mo.getServer();
			// An object with no server is treated as the root and browsed again from the local
			// server.
			if (server == null) {
				MediaQueue medias = null;
				// root
				mo.setId(ROOT_ID);
				medias = mLocalMediaServer.browse(mo,false);
				// newLevel is false when going back, so nothing is pushed and the saved position
				// of the entry at index 0 is restored.
				setMediaObjectQueue(mo, medias, newLevel);
			} else {
				// restore the cached adapter if there is one
				if (cache != null) {
					mAdapter = cache;
					mList.setAdapter(cache);
					setPosition(mList, mParents.getItem(0).position);
				} else {
					// Other containers are browsed through their own server.
					MediaQueue medias = mo.getServer().browse(mo,newLevel);
					setMediaObjectQueue(mo, medias, newLevel);
				}
			}
		}
		// Also returns true when the browsed container is empty; setMediaObjectQueue then leaves
		// the list and the stack unchanged.
		return true;
	}

    /**
     * Restores a saved first-visible index and top offset; a null position leaves the list where
     * setAdapter put it.
     */
    private void setPosition(ListView list, Point position) {
        if (position != null) {
            list.setSelectionFromTop(position.x, position.y);
        }
    }

    /**
     * One stack entry: the opened container, an optional cached adapter used by cd, and the scroll
     * position saved when a deeper level was opened.
     */
    class Parent {
        MediaObject parent;
        ServerlistAdapter adapter;
        Point position;

        Parent(MediaObject m, Point p) {
            parent = m;
            position = p;
            adapter = null;
        }

        /**
         * The entry's title is what an ArrayAdapter shows for it.
         */
        public String toString() {
            return parent.getTitle();
        }
    }

    @Override
	public void onBackPressed() {
        // Pops one level; when only the root is left, cd returns false and the activity closes.
        if (!cd(-1)) {
            finish();
        }
    }

	protected void onDestroy() {
		setTitle("onDestroy");
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// Back is routed through onBackPressed and consumed, so it climbs a level instead of
		// closing the screen at once.
		case KeyEvent.KEYCODE_BACK: {
			this.onBackPressed();
			result = true;
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Rows for the current MediaQueue; each row reads the mark on its MediaObject, and the adapter
	 * also handles the check box clicks.
	 */
	class ServerlistAdapter extends ArrayAdapter<MediaObject>  implements View.OnClickListener{

		private int updateItemIndex = -1;
		
		public ServerlistAdapter(Context context) {
			super(context, 0);
		}

		public ServerlistAdapter(Context context, MediaQueue items) {
			super(context, 0, items);
		}

		public void setItemIndex(int index){
			updateItemIndex = index;
		}	
		
		public void resetItemIndex(){
			updateItemIndex = -1;
		}
		
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
			MediaObject mobj = new MediaObject();

            mobj = getItem(position);
			// Classes under object.item. are tracks and get the item layout with a check box and
			// duration; everything else is a container row.
			boolean mediaItem = mobj.getUpnpClass().startsWith("object.item.");
			int layout_id = mediaItem ? R.layout.media_item_server : R.layout.media_container_server;

			// A recycled view is reused only when its id equals the chosen layout id; otherwise a
			// new row is inflated.
			if (v == null || v.getId() != layout_id) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layout_id, null);
            }
			
            if (mobj != null) {
                TextView pt = (TextView) v.findViewById(R.id.pl_title);
                TextView pa = (TextView) v.findViewById(R.id.pl_artist);
                TextView px = (TextView) v.findViewById(R.id.pl_extra);
                ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);
                if (pt != null) {
                    pt.setText(mobj.getTitle());
                }
                if (pa != null) {
                    // Tracks show their performer, containers their album artist.
                    pa.setText(mediaItem?mobj.getPerformerArtist():mobj.getAlbumArtist());
                }
                if (mobj.getMark()) {
                	v.setBackgroundColor((getResources().getColor(R.color.listview_push)));
                }
                if (icon != null) {
                    // Fallback drawable: the folder icon, replaced by the type's default icon; if
                    // a lookup throws, d keeps the last value set.
                    Drawable d = null;
                    try {
                        d = getResources().getDrawable(R.drawable.folder);
                        if( mobj!=null ) {
                        	MediaObjectType.getDefaultIcon(mobj);
                       	    d = getResources().getDrawable( MediaObjectType.getDefaultIcon(mobj) );
                        }                     
                    }
                    catch (Exception e) {
                    }
                    
                    String iconuri = MediaAlbumArt.getAlbumArtURI(mobj, MediaAlbumArt.ICON);
                    // BitmapCache fills the icon from the album art URI, with d passed as the
                    // default drawable.
                    BitmapCache.fillView(TabBrowseArtistsActivity.this, icon, iconuri, d, false, MediaObjectType.iconNames);
                    if (layout_id == R.layout.media_item_server ) {
                        if (px != null)
                            px.setText(mobj.getDuration());
                        CheckBox b = (CheckBox)v.findViewById(R.id.pl_check);
                        if (mCheck > 0){
                        	b.setChecked(mobj.getMark());
                        	// The tag ties the check box to its MediaObject, so onClick can update
                        	// the mark without a list position.
                        	b.setTag(mobj);
                        	b.setOnClickListener(this);
                        }else {
                        	b.setVisibility(View.GONE);
                        }
                    } else {
                        if (px != null) {
                            // Child count from the container metadata, shown as e.g. (12); nothing
                            // is written when the value is empty.
                            String count = mobj.getMetaData("container@childCount");
                            if (!count.equals(""))
                                px.setText("(" + count + ")");
                        }
                    }
                }
            }
            return v;
        }

		/**
		 * Copies the check box state into the mark of the tagged object and redraws the list,
		 * which also updates the row background.
		 */
		public void onClick(View view) {
			if( view instanceof CheckBox) {
				MediaObject mobj = (MediaObject)view.getTag();
				new MediaObject(mobj);
				mobj.setMark(((CheckBox) view).isChecked());
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Toggles the mark of the item at position; out-of-range positions are ignored.
	 */
	public void changeAdapterMakeState(int position){
		if(position >= 0 && position < mAdapter.getCount()){
			MediaObject mo = mAdapter.getItem(position);
			if(mo.getMark()){
				mo.setMark(false);
			}
			else{
				mo.setMark(true);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	MediaObject mo = mAdapter.getItem(position);
    	// Tracks toggle their mark; containers are opened as a new level through cd.
    	if( mo.getUpnpClass().startsWith("object.item.")) {
    		changeAdapterMakeState(position);
    	}
    	else {
    		cd(position);
    	}

	}
	
    /**
     * Captures the first visible index and the pixel offset of the first child (0 when no child is
     * laid out), the pair setSelectionFromTop expects.
     */
    private Point getPosition(ListView list) {
        int position = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        return new Point(position,top);
    }

    /**
     * Shows items as the new list. With saveLast, the current scroll position is stored in the
     * current top entry and mobj is pushed with no position. An empty queue changes nothing, so an
     * empty container is never entered.
     */
    public void setMediaObjectQueue(MediaObject mobj, MediaQueue items, boolean saveLast) {
        if (items.size() != 0) {
            if (saveLast) {
            	mParents.getItem(0).position = getPosition(mList);
                mParents.insert(new Parent(mobj,null), 0);
            }
            setMediaObjectQueue( items );
            // After a push the new entry has a null position, so nothing is restored; when going
            // back this restores the saved position.
            setPosition(mList, mParents.getItem(0).position);
        }
    }

    private void setMediaObjectQueue( MediaQueue items ) {
        mAdapter = new ServerlistAdapter(this, items);
        mList.setAdapter( mAdapter );
	}

	public final String getResourcesString(int stringid) {
		return getResources().getString(stringid);
	}

	/**
	 * Stops at the first marked item of the current list; returns false for an empty list.
	 */
	private boolean checkHaveMakeItem(){
		boolean retStatus = false;
		for(int i=0;i<mAdapter.getCount();i++){
			MediaObject temp = mAdapter.getItem(i);
			if(temp.getMark() == true){
				retStatus = true;
				return retStatus;
			}
		}
		System.out.println("--- checkHaveMakeItem is false");
		return retStatus;
	}
	
	/**
	 * Returns the number of entries in the .didl playlist file, or -1 when the file is missing or
	 * can't be read.
	 */
	public int getPlaylistSize(){
		int size = -1;
		System.out.println("---- getPlaylistSize --- ");
		try {
			MediaObject temp;
        	FileInputStream fin = openFileInput(".didl");
			MediaQueue mediaQueuePlaylist = XmlPlaylist.read(fin);
			fin.close();
			
			for (int i = 0; i < mediaQueuePlaylist.size(); i++) {
				temp = new MediaObject(mediaQueuePlaylist.get(i));
			}
			System.out.println("--- readPlaylist size : " + mediaQueuePlaylist.size());
			size = mediaQueuePlaylist.size();
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
		
		return size;
	}
	
	public void addMakeItemToPlaylist(){
		// A missing playlist counts as empty, so the first appended track gets index 0.
		mAddListIndex = getPlaylistSize();
		if(mAddListIndex == -1){
			mAddListIndex = 0;
		}
		System.out.println("--- addMakeItemToPlaylist mAddListIndex :" + mAddListIndex);
		
		MediaQueue temp = new MediaQueue();
		// Collects marked items in list order from the current level's adapter only.
		for(int i=0;i<mAdapter.getCount();i++){
			MediaObject mo = mAdapter.getItem(i);
			if(mo.getMark() == true){
				temp.add(mo);
			}
		}
		addQueuePlaylist(temp);
	}
	
	/**
	 * Builds a connection that asks the service's binder to reload the playlist once connected; it
	 * is also kept in mServiceCon.
	 */
	private ServiceConnection reloadPlaylist() {
		System.out.println("---  TabBrowserArtistsActivity reloadPlaylist ---");
		mServiceCon = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				CyberService.myBinderClass binder = (CyberService.myBinderClass) service;
				binder.reloadPlaylist();
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		return mServiceCon;
	}

	private void bindServiceReloadPlaylist() {
		Intent cyberServiceIntent = new Intent(this, CyberService.class);
		// Bound through the application context with BIND_AUTO_CREATE, so the service is created
		// if needed and the reload runs when the connection arrives.
		getApplicationContext().bindService(cyberServiceIntent, reloadPlaylist(), Context.BIND_AUTO_CREATE);
	}
	
	private void addQueuePlaylist(MediaQueue temp) {
		System.out.println("---- addQueuePlaylist temp size:"+ temp.size());
		// An empty selection leaves the file untouched and keeps mAddListIndex as the caller set
		// it.
		if (temp.size() > 0) {
			MediaQueue mMediaQueuePlaylist = readPlaylist();
			// The whole selection is dropped when the combined size would pass 20. For example,
			// 15 stored plus 5 marked gives 20 and is saved, but 15 plus 6 gives 21 and nothing is
			// added. mAddListIndex is then -1, so the player starts no entry.
			if (mMediaQueuePlaylist.size() + temp.size() <= 20) {

				for (MediaObject obj : temp) {
					mMediaQueuePlaylist.add(obj);
				}
				
				final MediaQueue finalList = mMediaQueuePlaylist;
				// The file is written and the service told to reload on a separate thread, which
				// this method waits for, so the player opens after the save.
				Thread save = new Thread(new Runnable() {
					@Override
					public void run() {
						savePlaylist(finalList);
						bindServiceReloadPlaylist();
					}
				});
				save.start();
				try {
					// An interrupt only ends the wait; the save thread keeps running.
					save.join();
				} catch (InterruptedException e) {
				}
			} else {
				System.out.println("---- 1 addItem mMediaQueuePlaylist.size() >= 20 ");
				mAddListIndex = -1;
			}
		}
	}
	
	/**
	 * Parses the .didl playlist; the failure path returns a new empty queue instead.
	 */
	public MediaQueue readPlaylist() {
		MediaQueue mMediaQueuePlaylist;
		System.out.println("---- readPlaylist");
		try {
			FileInputStream fin = openFileInput(".didl");
			mMediaQueuePlaylist = XmlPlaylist.read(fin);
			fin.close();
			for (MediaObject item : mMediaQueuePlaylist) {
				MediaObject temp = new MediaObject(item);
				System.out.println("--- readObject title:" + temp.getTitle());
			}
			return mMediaQueuePlaylist;
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
		mMediaQueuePlaylist = new MediaQueue();
		return mMediaQueuePlaylist;
	}
	/**
	 * Rewrites the whole .didl file from list, leaving out transient objects and removing the last
	 * playback position from each kept object, which changes the caller's objects too; I/O errors
	 * are ignored.
	 */
	public void savePlaylist(MediaQueue list) {
		System.out.println("--- savePlaylist renderer :" );
		FileOutputStream fos;
		try {
			// MODE_PRIVATE replaces any existing file, so list must hold the full playlist and not
			// just the new tracks.
			fos = openFileOutput(".didl", MODE_PRIVATE);

			MediaQueue savePlaylistQueue = new MediaQueue();
			for (int i = 0; i < list.size(); i++) {
				MediaObject obj = list.get(i);
				if (!obj.getTransient()) {
					obj.removeLastPlaybackPosition();
					savePlaylistQueue.add(obj);
				}
			}

			XmlPlaylist.write(savePlaylistQueue, fos);
			fos.close();
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
	}
}
