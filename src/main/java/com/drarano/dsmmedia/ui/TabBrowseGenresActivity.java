/*
 * Shows a list of genre containers from the local media server that the user can open level by
 * level, lets the user mark items, and passes the marked items to the music player through a saved
 * playlist. A click on a container calls cd, which browses one level down and pushes a Parent
 * entry onto mParents, whose index 0 is the level on screen. Back pops entries and restores the
 * scroll position saved for that level. A click on an item, or on its row checkbox, only flips the
 * mark flag on its MediaObject. The player button appends the marked items of the current level to
 * the private ".didl" playlist file, asks CyberService to reload it, then starts
 * MusicPlayerActivity at the first appended index.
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
import java.util.Iterator;

public class TabBrowseGenresActivity extends Activity implements AdapterView.OnItemClickListener {
   
    /**
     * Set each time reloadPlaylist builds a connection; only the latest one is held here.
     */
    private ServiceConnection mServiceCon;
    private ListView mList;
    private ImageButton mBackButton;
    private Button mPlayerButton;
    private TextView mListTitle;
    private ProgressingDialog mDailog;
    /**
     * Rows show their checkbox only while this is above zero; it starts at 1 and nothing in this
     * class changes it.
     */
    private int mCheck = 1;
    private String mMainBrowserType;
    private LocalMediaServer mLocalMediaServer;
    /**
     * Navigation stack kept in an adapter: index 0 is the level on screen and the last entry is
     * the genre root, which cd never removes.
     */
    private ArrayAdapter<Parent> mParents;
    private ServerlistAdapter mAdapter;
    /**
     * Playlist index where the last marked selection was appended, sent to the player as
     * PlayIndex; -1 means the selection was not added.
     */
    private int mAddListIndex = -1;
    /**
     * Container id browsed for the first level, and for any object that has no server when it is
     * entered.
     */
    private String ROOT_ID = "object.container.audio.genre";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_browse);
        // Created before setupGui, since createMainBrowserItem browses it to fill the first list.
        mLocalMediaServer = new LocalMediaServer(this);
        mDailog = new ProgressingDialog(this);
        setupGui();
        setTitle("onCreate");
        // Registered with ExitApplication here and removed in onDestroy, so the two calls stay
        // paired.
        ExitApplication.getInstance().addActivity(this);
    }
    
    private void setupGui() {
    	// Must run first because it builds mAdapter and mParents, which the list setup below
    	// relies on.
    	createMainBrowserItem();

        mListTitle = (TextView) findViewById(R.id.title);
        mBackButton = (ImageButton)findViewById(R.id.backButton);
        mBackButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
        	
        });
        mPlayerButton = (Button)findViewById(R.id.switchPlayerButton);
        mPlayerButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				
				// The work runs on a new thread because addQueuePlaylist waits for a save thread
				// and the code below sleeps 1.5 seconds; the dialog dismissal in the
				// nothing-marked branch is posted back to the UI thread.
				new Thread(new Runnable() {
					public void run() {
						
			            	mDailog.show("", getString(R.string.preparing));
	                    
						  // Only rows of the current adapter are checked, so marks on other levels
						  // do not count.
						  if (!checkHaveMakeItem()) {
							  runOnUiThread(new Runnable() { public void run() { mDailog.dismiss(); } });
		                   } else {
	                   	  
	                   	       // Sets mAddListIndex and writes the playlist before the broadcast
	                   	       // and the player start that follow.
	                   	       addMakeItemToPlaylist();
						  Intent intent = new Intent();
		                  intent.setAction(CyberService.CYBER_SERVICE_ACTION);
		                  Bundle bundle = new Bundle();
		                  bundle.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);
		                  intent.putExtras(bundle);
		                  sendBroadcast(intent);
		                  try {
				              // addQueuePlaylist has waited for the save and asked the service to
				              // reload; this pause gives the service time for the broadcast.
				              Thread.sleep(1500);
				          } catch (InterruptedException e) {
				              e.printStackTrace();
				          }
	                   	Intent MusicPlayerActivityIntent = new Intent();
		                Bundle b = new Bundle();
		                // This is the index of the first appended entry. For example, with 3 saved
		                // entries and 2 marked, PlayIndex is 3 and the list becomes 5. If the 20
		                // limit drops the selection, -1 is sent and the player starts none.
		                b.putInt("PlayIndex", mAddListIndex);
		                MusicPlayerActivityIntent.setClass(TabBrowseGenresActivity.this, MusicPlayerActivity.class);
		                MusicPlayerActivityIntent.putExtras(b);
		                TabBrowseGenresActivity.this.startActivity(MusicPlayerActivityIntent);
			            mDailog.dismiss();
			            // The browser closes once the player has been started.
			            finish();
	            	  }
						
					}
				}).start();
			}
        	
        });
        
        mList = (ListView)findViewById(R.id.serverlist);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
    }

    /**
     * Browses ROOT_ID on the local server for the first list and puts a root Parent on the stack
     * with an empty Point, so until the user leaves the root its saved scroll is row 0 at offset
     * 0.
     */
    private void createMainBrowserItem() {
    	   MediaObject mo = new MediaObject();
           mo.setId(ROOT_ID);
           MediaQueue queue = mLocalMediaServer.browse(mo, false);
	 
           mAdapter = new ServerlistAdapter(this, queue);
	       mParents = new ArrayAdapter<TabBrowseGenresActivity.Parent>(this,R.layout.spinner_item);
	       mParents.setDropDownViewResource(R.layout.spinner_dropdown_item);
	       mo.setDevice(null);
	       mParents.insert(new Parent(mo,new Point()), 0);
    }
    
    /**
     * A negative idx moves back that many levels; a zero or positive idx enters the row at that
     * index in the current adapter. Example: with the stack [album, genre, root], cd(-1) removes
     * album, leaves genre on top and browses it again with newLevel false, so nothing is pushed
     * and genre's saved scroll comes back. It returns false when there are too few entries above
     * the root, after popping the ones there are.
     */
    public boolean cd(int idx) 
    {
        boolean newLevel;
        if (idx < 0) {
            newLevel = false;
        }
        else {
            newLevel = true;
        }
        ServerlistAdapter cache = null;
        MediaObject mo = null;
        if (idx < 0) {
            
            for (int i=0; i<mParents.getCount(); i++) {
                Point p = mParents.getItem(i).position;
            }
            // Pops one entry per step of idx but never the last one; if idx is still negative
            // afterwards the stack is left at the root and false is returned.
            while (idx < 0 && mParents.getCount() > 1) {
                mParents.remove(mParents.getItem(0));
                idx++;
            }
            if (idx < 0) {
                return false;
            }
            Parent top = mParents.getItem(0);
            mo = top.parent;
            cache = top.adapter;
        }
        else {
            // On a forward move the clicked row itself is the object to browse.
            mo = mAdapter.getItem(idx);
        }
        if (mo != null) {
            ServerIfc srv = mo.getServer();
            // Objects without a server are browsed on the local server under ROOT_ID, and the
            // object's id is overwritten with ROOT_ID.
            if (srv == null) {
                mo.setId(ROOT_ID);
                MediaQueue q =  mLocalMediaServer.browse(mo, false);
                setMediaObjectQueue(mo, q, newLevel);
            }
            else {
                // A cached adapter is put back without browsing again, along with the top entry's
                // saved scroll.
                if (cache != null) {
                    mAdapter = cache;
                    mList.setAdapter(cache);
                    setPosition(mList, mParents.getItem(0).position);
                }
                else {
                    // The server's browse gets newLevel, the same flag that decides whether
                    // setMediaObjectQueue pushes a level.
                    MediaQueue q = mo.getServer().browse(mo, newLevel);
                    setMediaObjectQueue(mo, q, newLevel);
                }
            }
        }
        
        return true;
    }

     /**
      * Point.x is the adapter position and Point.y the pixel offset of that row from the list top,
      * as stored by getPosition; a null Point, which a newly pushed level has, leaves the scroll
      * as is.
      */
     private void setPosition(ListView list, Point p) {
            if (p != null)
                list.setSelectionFromTop(p.x, p.y);
        }
    

        @Override
        public void onBackPressed() {
            // At the root cd returns false and the activity closes; on any deeper level back moves
            // up one level.
            if (!cd(-1))
                finish();
        }

    @Override
    protected void onDestroy() {
        setTitle("onDestroy");
        ExitApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is consumed here so it walks up the stack instead of closing the
                // activity directly.
                onBackPressed();
                return true;
                	
        }
        return super.onKeyDown(keyCode, event);
    }

   
    public void changeAdapterMakeState(int position){

		// Out-of-range positions are ignored; notifyDataSetChanged redraws the row background and
		// checkbox.
		if (position>=0 && position < mAdapter.getCount()) {
			MediaObject mo = mAdapter.getItem(position);
			if (mo.getMark()) {
				mo.setMark(false);
			} else {
				mo.setMark(true);
			}
			mAdapter.notifyDataSetChanged();
		}
   }

    
    @Override
    public void onItemClick(AdapterView<?> v, View view, int position, long id) {
    
        MediaObject mo = mAdapter.getItem(position);
        // Classes starting with "object.item." are items and get marked on click; every other
        // class is treated as a container and entered.
        if(mo.getUpnpClass().startsWith("object.item.")) {
        	changeAdapterMakeState(position);
        } else {
        	cd(position);
        }
    }

    /**
     * Records the first visible row and its top offset in pixels, which is negative when that row
     * is partly scrolled out of view.
     */
    private Point getPosition(ListView list) {
            int idx = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            int top = 0;
            if (v != null) {
                top = v.getTop();
            }
            return new Point(idx, top);
        }


    /**
     * An empty result changes nothing, and no level is pushed. When newLevel is true, the current
     * scroll is saved into the current top entry before the new level goes on top.
     */
    public void setMediaObjectQueue(MediaObject mo, MediaQueue queue, boolean newLevel) {
        if (queue.size() != 0) {
            if (newLevel) {
                mParents.getItem(0).position = getPosition(mList);
                mParents.insert(new Parent(mo, null), 0);
            }
            setMediaObjectQueue(queue);
            // After a push the top position is null, so the new list is not scrolled; after a back
            // move it is the Point saved when that level was left.
            setPosition(mList, mParents.getItem(0).position);
        }
    }
    
    private void setMediaObjectQueue(MediaQueue queue) {
        
        // mAdapter is replaced, so item clicks and the player button then work on this new list.
        mAdapter = new ServerlistAdapter(this, queue);
        mList.setAdapter(mAdapter);
    }

   
    final public String getResourcesString(int id) {
        return getResources().getString(id);
    }

    /**
     * One stack level: the container object, the scroll position saved when the user moved below
     * it, and a slot for a cached list adapter.
     */
    class Parent {

        @Override
        public String toString() {
            return parent.getTitle();
        }

        MediaObject parent;
        Point position;
        ServerlistAdapter adapter;
       

        Parent(MediaObject mo, Point p) {
            parent = mo;
            position = p;
            adapter = null;
        }
    }
      
    
    /**
     * Stops at the first marked row; an empty list gives false, and the player button then only
     * closes the dialog.
     */
    private boolean checkHaveMakeItem() {
		
		for(int i = 0; i < mAdapter.getCount(); i++) {
			MediaObject mo = mAdapter.getItem(i);
			if (mo.getMark()) {
				return true;
			}
		}
		
		return false;
	}
    
    /**
     * Counts the entries in the saved ".didl" playlist; a missing file or an I/O error returns -1,
     * which addMakeItemToPlaylist treats as 0.
     */
    public int getPlaylistSize() {
		System.out.println("---- getPlaylistSize --- ");

		try {
			FileInputStream fin = this.openFileInput(".didl");
			MediaQueue rlist = XmlPlaylist.read(fin);
			fin.close();
            
			for (MediaObject data : rlist) {
				@SuppressWarnings("unused")
				MediaObject objptr = new MediaObject(data);
				
			}

			System.out.println("--- readPlaylist size : " + rlist.size());

			return rlist.size();
		} catch (FileNotFoundException e) {

		} catch (IOException ex) {
		}

		return -1;
	};
    

	/**
	 * Example: with 4 saved entries and rows 1 and 5 of the current list marked, mAddListIndex
	 * becomes 4 and the two items go to addQueuePlaylist in list order.
	 */
	public void addMakeItemToPlaylist() {
		mAddListIndex = getPlaylistSize();
		if (mAddListIndex == -1) {
			mAddListIndex = 0;
		}
		System.out.println("--- addMakeItemToPlaylist mAddListIndex :" + mAddListIndex);
		
		MediaQueue mediaQueuePlaylistTemp = new MediaQueue();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			MediaObject mo = mAdapter.getItem(i);
			if (mo.getMark()) {
				mediaQueuePlaylistTemp.add(mo);
			}
		}
		
		addQueuePlaylist(mediaQueuePlaylistTemp);
	}

	/*
     * --- connection that asks the Cyber service to reload its playlist ---
     */
	private ServiceConnection reloadPlaylist() {
		System.out.println("---  TabBrowserGenresActivity reloadPlaylist ---");
		// Each call builds a new connection and stores it in mServiceCon; once bound,
		// onServiceConnected casts the binder to CyberService.myBinderClass and calls
		// reloadPlaylist, so the reload happens in the connect callback, not here.
		mServiceCon = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder binder) {

				// Called when the connection with the service is
				// established.
				((CyberService.myBinderClass) binder).reloadPlaylist();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
			    
				// Called when the connection with the service
				// disconnects unexpectedly.
			}
		};
		return mServiceCon;
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the binding is made on the
	 * application context rather than on this activity.
	 */
	private void bindServiceReloadPlaylist() {
		Intent cyberServiceIntent = new Intent(TabBrowseGenresActivity.this, CyberService.class);
		getApplicationContext().bindService(cyberServiceIntent,
				reloadPlaylist(), BIND_AUTO_CREATE);
	}
	
	private void addQueuePlaylist(MediaQueue mediaQueuePlaylistTemp) {
		System.out.println("---- addQueuePlaylist temp size:" + mediaQueuePlaylistTemp.size());
		
		// An empty queue returns without saving and without touching mAddListIndex.
		if (mediaQueuePlaylistTemp.size() > 0) {
			
		    // readPlaylist gives a new empty queue when the file is missing or unreadable, so the
		    // old list then starts empty.
		    MediaQueue mediaQueuePlaylist = readPlaylist(); //read old playlist
		    // The combined size must stay at most 20, or the whole selection is dropped. For
		    // example, 15 saved plus 6 marked gives 21, so nothing is added.
		    if (mediaQueuePlaylist.size() + mediaQueuePlaylistTemp.size() <= 20) {
		    	
		    	Iterator<MediaObject> it = mediaQueuePlaylistTemp.iterator();
		    	while(it.hasNext()) {
		    		MediaObject obj = it.next();
		    		mediaQueuePlaylist.add(obj);
		    	}
		    	     
		    	final MediaQueue finalList = mediaQueuePlaylist;
				// Saving and binding share one thread, so the reload happens only after the file
				// is written. This method waits for that thread.
				Thread save = new Thread(new Runnable() {
					public void run() {
						savePlaylist(finalList);
						bindServiceReloadPlaylist();
					}
				});
				save.start();
				try {
					save.join();
				} catch (InterruptedException e) {
				}
				return;
			}

		    System.out.println("---- 1 addItem mMediaQueuePlaylist.size() >= 20 ");
		    mAddListIndex = -1;
		}
	}

    /**
     * Loads the saved ".didl" playlist and prints each title; a missing file or an I/O error
     * yields a new empty queue.
     */
    public MediaQueue readPlaylist() {
    	System.out.println("---- readPlaylist");
    	MediaQueue rlist = null;
		try {
			FileInputStream fin = this.openFileInput(".didl");
			rlist = XmlPlaylist.read(fin);
			fin.close();
            
			for (MediaObject data : rlist) {
			    MediaObject objptr = new MediaObject(data);
				System.out.println("--- readObject title:" + objptr.getTitle());
			}

			return rlist;
		} catch (FileNotFoundException e) {

		} catch (IOException ex) {
		}

		return new MediaQueue();
	};
	
    /**
     * Stores a copy of the item. A playlist already at 20 or more is left as is, so, like
     * addQueuePlaylist, this path can reach 20 entries.
     */
    public void addItem(MediaObject item) {
    	// A null item is ignored.
    	if (item != null) {
    	    System.out.println("---- 1 addItem getFriendlyName:"+item.getTitle());
    	    
    		MediaQueue mediaQueuePlaylist = readPlaylist(); //read old playlist
    		
    	   if (mediaQueuePlaylist.size() >= 20) {
    		   System.out.println("---- 1 addItem mMediaQueuePlaylist.size() >= 20 ");
    		   return;
    	   }
    	   
    	   // The copy is what gets saved, not the object passed in.
    	   MediaObject newObj =  new MediaObject(item);
    	   mediaQueuePlaylist.add(newObj);
    	   
    	   final MediaQueue temp = mediaQueuePlaylist;
   		 // The save is started and not waited for, unlike in addQueuePlaylist.
   		 new Thread(new Runnable() {
             public void run() {
                     savePlaylist(temp);
             }
     }).start();
    	}
    }
    
    
    /**
     * Overwrites ".didl" in the app's private storage with each entry that is not transient; every
     * kept entry first has its last playback position removed, which changes the passed objects.
     * Errors while opening or writing are caught and not reported.
     */
    public void savePlaylist(MediaQueue temp) {
		System.out.println("--- savePlaylist renderer :");
        try{
            FileOutputStream fos = this.openFileOutput(".didl", Context.MODE_PRIVATE);
            
            MediaQueue pl = new MediaQueue();
            for(int i=0; i<temp.size(); i++) {
                MediaObject item = temp.get(i);
                if (!item.getTransient()){
                    item.removeLastPlaybackPosition();
                    pl.add(item);
                }
               
            }
            
            XmlPlaylist.write(pl, fos);
            fos.close();
        }
        catch (FileNotFoundException e) { }
        catch (IOException ex) { }
	};



      
    /**
     * Row adapter for the current level; it draws containers and items with different layouts and
     * writes checkbox clicks back into each MediaObject's mark.
     */
    class ServerlistAdapter 
    extends ArrayAdapter<MediaObject> implements View.OnClickListener
    {

        public ServerlistAdapter(Context context) {
            super(context, 0);
        }
        
        public ServerlistAdapter(Context context, MediaQueue items) {
            super(context, 0, items);
            
        }
     
        private int updateItemIndex = -1;
        
        public void setItemIndex(int index){
            updateItemIndex = index;
        }
        
        public void resetItemIndex(){
            updateItemIndex = -1;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            MediaObject mo = new MediaObject();
            mo = getItem(position);
            boolean isNavigator = true;
            // The same "object.item." test as in onItemClick picks the row layout, so a row's look
            // matches what a click on it does.
            if (mo.getUpnpClass().startsWith("object.item.")) {
                    isNavigator = false;
            }
            int layout =  R.layout.media_container_server;;
            if (!isNavigator) {
                layout =  R.layout.media_item_server;
            }
    
            // A recycled view is reused only when its id equals the chosen layout resource id;
            // otherwise a new row is inflated.
            if (v == null || v.getId() != layout) {
                LayoutInflater vi = (LayoutInflater)TabBrowseGenresActivity.this.getSystemService(
                      Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layout, null);
            }
    
            if (mo !=null) {
                    TextView pt = (TextView) v.findViewById(R.id.pl_title);
                    TextView pa = (TextView) v.findViewById(R.id.pl_artist);
                    TextView px = (TextView) v.findViewById(R.id.pl_extra);
                    ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);
              
                    if (pt != null) pt.setText(mo.getTitle());
                    if (pa != null) pa.setText((isNavigator) ? mo.getAlbumArtist() : mo.getPerformerArtist());
                    // Marked rows get the listview_push background color.
                    if (mo.getMark() == true) {
                        v.setBackgroundColor(getResources().getColor(R.color.listview_push));
                    }
                    if (icon != null) {
                            Drawable def = null;
                            // The folder drawable stays as the fallback if looking up the type's
                            // default icon throws; BitmapCache.fillView then gets the album art
                            // URI with that drawable as default.
                            try {
                                    def = getResources().getDrawable(R.drawable.folder);
                                    MediaObjectType.getDefaultIcon(mo);
                                    def = getResources().getDrawable(MediaObjectType.getDefaultIcon(mo));
                                    
                            }
                            catch (Exception ex) {}
                            String nURL = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
                            BitmapCache.fillView(TabBrowseGenresActivity.this, icon, nURL, def, false, MediaObjectType.iconNames); 
          
                            if (layout == R.layout.media_item_server) {
                               if (px != null) px.setText(mo.getDuration());
                               CheckBox b = (CheckBox)v.findViewById(R.id.pl_check);
                               // With mCheck at 1 the checkbox is shown and carries its
                               // MediaObject as tag for onClick.
                               if (mCheck > 0) {
                                    b.setChecked(mo.getMark());
                                    b.setTag(mo);
                                    b.setOnClickListener(this);
                               } else {
                                    b.setVisibility(View.GONE);
                               }
                            } else { 
                                    if (px != null) {
                                            // Containers show their child count in parentheses,
                                            // taken from the "container@childCount" metadata; an
                                            // empty value shows nothing.
                                            String count = mo.getMetaData("container@childCount");
                                            if (!count.equals("")) {
                                                    px.setText("("+count+")");
                                            }
                                    }
                            }
                    }
            }
  
            return v;
        }

        
        @Override
        public void onClick(View v) {
            // The tag set in getView is the row's MediaObject, so its mark follows the checkbox;
            // mAdapter is then refreshed to repaint the row.
            if (v instanceof CheckBox) {
                MediaObject mo = (MediaObject)(v.getTag());
                MediaObject dest = new MediaObject(mo);
                mo.setMark(((CheckBox)v).isChecked());
            	mAdapter.notifyDataSetChanged();
            }
        }
    }

}
