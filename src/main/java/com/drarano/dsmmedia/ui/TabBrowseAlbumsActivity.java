/*
 * Lists album containers from a local media server, lets the user open containers and mark items,
 * and hands the marked items to a music player. Navigation keeps a stack in mParents with index 0
 * as the level on screen, and each level stores the scroll position it had when the user left it.
 * Marked items are appended to an XML playlist in the private file ".didl", which holds at most 20
 * entries; after it is saved, CyberService is bound so that it reloads the file. The player button
 * does this on a background thread, then broadcasts to the service, waits, and starts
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

public class TabBrowseAlbumsActivity extends Activity implements AdapterView.OnItemClickListener
{
	private LocalMediaServer 	mLocalMediaServer;
	private ListView  			mList;
	private TextView  			mListTitle;
	private ImageButton			mBackButton;
	private Button				mPlayerButton;
	private ProgressingDialog	mDailog;
	private ServerlistAdapter   mAdapter;
	private ArrayAdapter<Parent>mParents;
	private ServiceConnection mServiceCon;
	private String  mMainBrowserType;
	
    /**
     * When greater than zero, item rows show a checkbox bound to the item's mark; otherwise the
     * checkbox is hidden. It starts at 1 and nothing shown changes it.
     */
    private int mCheck = 1;
    /**
     * Set by addMakeItemToPlaylist and read when the player is started, so it is -1 until the
     * player button has appended something.
     */
    private int mAddListIndex = -1;
    
    /**
     * Container id browsed on create, and again whenever cd reaches an object with no server.
     */
    private String ROOT_ID = "object.container.audio.album";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.media_browse);
		// The server must exist before setupGui, because createMainBrowserItem browses it to build
		// mAdapter.
		mLocalMediaServer = new LocalMediaServer(this);
		mDailog = new ProgressingDialog(this);
		setupGui();

		setTitle("onCreate");
		ExitApplication.getInstance().addActivity(this);
	}
	
	private void setupGui()
    {
        // Builds mAdapter and the root stack entry; this has to happen before mList.setAdapter
        // below uses mAdapter.
        createMainBrowserItem();

	    mListTitle = (TextView)findViewById(R.id.title);
	    
	    mBackButton = (ImageButton)findViewById(R.id.backButton);
	    mBackButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
	    mPlayerButton = (Button)findViewById(R.id.switchPlayerButton);
	    mPlayerButton.setOnClickListener(new View.OnClickListener()
        {
	    	
            public void onClick(View v)
            {
            	// The work runs on a new thread because it reads and writes the playlist file,
            	// joins a save thread and sleeps. Only the dismiss on the no-mark path is posted
            	// to the UI thread.
            	new Thread(new Runnable() {
    				public void run() {
    					mDailog.show("",getString(R.string.preparing));
    					// If nothing on the current level is marked, neither the playlist nor the
    					// player is touched.
    					if(!checkHaveMakeItem())
    					{
    						runOnUiThread(new Runnable() { public void run() { mDailog.dismiss(); } });
    						return;
    					}
    					else
    					{
	    					// Returns only after the save thread has finished and the bind has
	    					// been requested, and it sets mAddListIndex, which the intent below
	    					// reads.
	    					addMakeItemToPlaylist();
	    					
	    					Intent intent = new Intent();
	    					intent.setAction(CyberService.CYBER_SERVICE_ACTION);
	    					Bundle bundle = new Bundle();
	    					// The broadcast carries type flag 44 under CyberService's action and
	    					// bundle key.
	    					bundle.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);
	    					intent.putExtras(bundle);
	    					sendBroadcast(intent);
	    					
	    					try {
								// Pauses 1.5 seconds between the broadcast and starting the
								// player.
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    					
	    					Intent MusicPlayerActivityIntent = new Intent();
	    					Bundle bundle2 = new Bundle();
	    					// The playlist size before appending, which is the index of the first
	    					// added item. With 5 saved items, playback starts at index 5. -1 (start
	    					// none) when the 20 limit dropped the items.
	    					bundle2.putInt("PlayIndex", mAddListIndex);
	    					MusicPlayerActivityIntent.setClass(TabBrowseAlbumsActivity.this, MusicPlayerActivity.class);
	    					MusicPlayerActivityIntent.putExtras(bundle2);
	    					startActivity(MusicPlayerActivityIntent);   					
	    					mDailog.dismiss();
	    					// Closes the browser once the player activity has been started.
	    					finish();
    					}
    				}
            	}).start();
            }
        });
	    mList= (ListView)findViewById(R.id.serverlist);
	    mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
    }
	
   private void createMainBrowserItem()
   {
		MediaObject mo = new MediaObject();
		mo.setId(ROOT_ID);
		// The root queue fills the first adapter, and the stack starts with one root entry at
		// scroll position (0,0). cd(-1) never pops that last entry.
		MediaQueue queue = mLocalMediaServer.browse(mo, false);
		mAdapter = new ServerlistAdapter(this, queue);
		mParents = new ArrayAdapter<Parent>(this, R.layout.spinner_item);
		mParents.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mo.setDevice(null);
		mParents.insert(new Parent(mo, new Point(0, 0)), 0);
   }
   
	/**
	 * Positive or zero idx opens row idx of the current adapter, and a new level is pushed if the
	 * browse returns anything. Negative idx pops -idx levels but always keeps one entry. It
	 * returns false only when a pop was asked for and fewer levels existed. Example: with 3
	 * levels, cd(-1) removes the top, idx reaches 0, and the new top is shown; with 1 level the
	 * loop does not run, idx stays -1, and the method returns false.
	 */
	public boolean cd(int idx) 
    {
		boolean browse = (idx >= 0);
        ServerlistAdapter cache = null;
		MediaObject mo;
		if (idx < 0) 
        {
			for (int i=0; i < mParents.getCount(); i++) 
            {
				Point position = mParents.getItem(i).position;
			}
			while ((idx < 0) && (mParents.getCount() > 1)) 
            {
                mParents.remove(mParents.getItem(0));
				idx++;
			}
			if (idx<0) 
            {
                return false;
			}
			mo = mParents.getItem(0).parent;
            cache = mParents.getItem(0).adapter;
		}
        else 
        {
			mo = mAdapter.getItem(idx);
		}
		if (mo != null) 
        {
			MediaQueue queue;
            ServerIfc server = mo.getServer();
			// With no server, the root id is written over the object's id and browsed locally.
			// When going back, browse is false, so no level is pushed.
			if (server == null) 
            {
				mo.setId(ROOT_ID);
				queue = mLocalMediaServer.browse(mo, false);
				setMediaObjectQueue(mo, queue, browse);
            }
            else 
            {
				// A cached adapter on the top entry is shown again with its saved scroll, without
				// browsing again.
				if (cache != null)
				{
                    // 選択したアルバムリストを表示する
                    mAdapter = cache;
                    mList.setAdapter(cache);
                    setPosition(mList, mParents.getItem(0).position);
                }
				else 
                {

                    // The browse flag is passed through, so opening and returning both go to the
                    // object's own server.
                    queue = mo.getServer().browse(mo, browse);	
					setMediaObjectQueue(mo, queue, browse);
				}
			}
		}
		return true;
	}
    
    /**
     * x is the adapter index of the first visible row and y is its top offset in pixels. A null
     * position, which newly pushed entries have, leaves the scroll as it is.
     */
    private void setPosition(ListView list,Point position)
	{
    	if(position != null)
    		list.setSelectionFromTop(position.x, position.y);
	}
   
    public void onBackPressed() 
	{
		// Back pops one level and finishes the activity only when already at the root.
		if (!cd(-1)) finish();
	}
    protected void onDestroy()
    {
    	setTitle("onDestroy");
    	ExitApplication.getInstance().removeActivity(this);  
        super.onDestroy();
    }
    
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) 
	{
		switch (keycode) 
        {
		// The hardware back key goes through the same navigation and is always consumed.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keycode, event);
	}
	/**
	 * Toggles the mark of one row; out-of-range positions are ignored. notifyDataSetChanged
	 * redraws the rows so the background and checkbox follow the new mark.
	 */
	public void changeAdapterMakeState(int position)
	{
	   if((position < 0) || (position >= mAdapter.getCount()))
		   return;
	   MediaObject mo = mAdapter.getItem(position);
	   if(mo.getMark())
		   mo.setMark(false);
	   else
		   mo.setMark(true);
	   mAdapter.notifyDataSetChanged();
	}
    public void onItemClick(AdapterView<?> parent, View view, int position,long id)
    {
    	 MediaObject mo = mAdapter.getItem(position); 
    	 // Rows whose UPnP class starts with "object.item." are toggled for the playlist;
    	 // containers are opened with cd.
    	 if(mo.getUpnpClass().startsWith("object.item."))
    	       changeAdapterMakeState(position); 
    	 else
    	  cd(position);
    }

	/**
	 * Captures the first visible adapter position and the top pixel of the first child view. For
	 * example, row 12 scrolled 30 px above the top gives (12, -30). An empty list gives y 0.
	 */
	private Point getPosition(ListView list) 
    {
		
		int x = list.getFirstVisiblePosition();

		View v = list.getChildAt(0);
		int y = 0;
        if (v != null) 
        {
            y = v.getTop();
        }
		return new Point(x,y);
    }
  
    /**
     * An empty queue changes nothing and the current level stays on screen. When browsing, the
     * current scroll is saved into the present top entry before the new entry is pushed, so going
     * back restores it.
     */
    public void setMediaObjectQueue(MediaObject mo, MediaQueue queue,boolean browse)
	{
    	 if(queue.size() != 0)
    	 {
    	 if (browse) 
         {
    		mParents.getItem(0).position = getPosition(mList);
    		mParents.insert(new Parent(mo, null), 0);
    	}
    	setMediaObjectQueue(queue);
    	// After a push the new top has a null position, so the scroll is left alone. Without a
    	// push, the top entry's saved position is applied.
    	setPosition(mList, mParents.getItem(0).position);
    	 }
	}

	private void setMediaObjectQueue(MediaQueue queue)
	{
		
		    mAdapter = new ServerlistAdapter(this, queue);
	    	mList.setAdapter(mAdapter);
	}
	
	/**
	 * One navigation level: the container object, the scroll position saved when leaving it, and
	 * an optional adapter to reuse. toString supplies the title that ArrayAdapter displays.
	 */
	class Parent 
    {

	   MediaObject  parent;
	   Point        position;
	   ServerlistAdapter adapter;
	   
	   Parent(MediaObject parent, Point position) 
       {
	      this.parent=parent;
	      this.position=position;
		  adapter = null;
	   }
	   
	   @Override
	   public String toString() 
       {
		   return parent.getTitle();
	   }
   }
   
	/**
	 * Renders MediaObject rows with an item layout or a container layout, and acts as the click
	 * listener for the item checkboxes.
	 */
	class ServerlistAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener
	{
		private int updateItemIndex = -1;
		
      	public ServerlistAdapter(Context context, MediaQueue items)
      	{
      	    super(context, 0, items);
      	}
      	
      	public ServerlistAdapter(Context context) {
      	    super(context, 0);
      	}
      	
      	public void setItemIndex(int index){
      		updateItemIndex = index;
      	}
      	
      	public void resetItemIndex(){
      		updateItemIndex = -1;
      	}
      	
      	@Override
      	 public View getView(int position, View convertView, ViewGroup parent) {
      	        View v = convertView;
      	        
      	        MediaObject mo = new MediaObject();
      	        mo = getItem(position);
                boolean isitem = mo.getUpnpClass().startsWith("object.item.");
      	        final int layout = isitem ? R.layout.media_item_server : R.layout.media_container_server;

      	        // A recycled view is reused only when its id equals the chosen layout resource id;
      	        // otherwise a fresh row is inflated.
      	        if (v == null || v.getId() != layout) {
      	            LayoutInflater vi = 
                                (LayoutInflater)TabBrowseAlbumsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      	            v = vi.inflate(layout, null);
      	        }
      	        
      	        if (mo != null) {
      	            TextView pt = (TextView)v.findViewById(R.id.pl_title);
      	            TextView pa = (TextView)v.findViewById(R.id.pl_artist);
      	            TextView px = (TextView)v.findViewById(R.id.pl_extra);
      	            ImageView icon = (ImageView)v.findViewById(R.id.pl_icon);
      	            
      	            if (pt != null) {
      	                pt.setText(mo.getTitle());
      	            }
      	            
      	            if (pa != null) {
      	                // Items show the performer artist and containers show the album artist.
      	                pa.setText((isitem ? mo.getPerformerArtist() : mo.getAlbumArtist()));
      	            }
      	            // Marked rows get the listview_push background color.
      	            if(mo.getMark())
      	            {
      	              v.setBackgroundColor(TabBrowseAlbumsActivity.this.getResources().getColor(R.color.listview_push));
      	            }
      	            
      	            if (icon != null) 
                    {
      	                // The default icon starts as the folder drawable and is replaced by the
      	                // type's icon. If the lookup throws, the earlier value is kept.
      	                Drawable dflt = null;
      	                try 
                      	{
      	                    dflt = TabBrowseAlbumsActivity.this.getResources().getDrawable(R.drawable.folder);     
      	                    MediaObjectType.getDefaultIcon(mo);
      	                    dflt = TabBrowseAlbumsActivity.this.getResources().getDrawable(MediaObjectType.getDefaultIcon(mo));     
      	                } catch (Exception e) {}

                        String albumArtURI = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
                        // The icon is filled from the album art URI, with the type's default
                        // drawable passed as the fallback.
                        BitmapCache.fillView(TabBrowseAlbumsActivity.this, icon, albumArtURI, dflt, false, MediaObjectType.iconNames);
      	                
      	                if (layout == R.layout.media_item_server) 
                        {
                          if (px != null) px.setText(mo.getDuration());
                          CheckBox b = (CheckBox)v.findViewById(R.id.pl_check);
                          if(TabBrowseAlbumsActivity.this.mCheck > 0)
                          {              	  
                 	         b.setChecked(mo.getMark());
                 	         // The tag carries the row's object, so onClick can update it without
                 	         // knowing the position.
                 	         b.setTag(mo);
                 	         b.setOnClickListener(this);
                          }
                          else
                          {
                    	       b.setVisibility(View.GONE);
                          }
                        }
        	            
                        else 
                        {
                            if (px != null) {
                                // The child count is shown in parentheses, e.g. "(12)"; an empty
                                // metadata value leaves the extra text unchanged.
                                String childCount = mo.getMetaData("container@childCount");
                                if (!childCount.equals("")) {
                                    px.setText("("+childCount+")");
                                }
                            }
                        }
                        
                    }
                }
                
      	        return v;
      	    }

      	@Override
      	public void onClick(View view) {
      		// Copies the checkbox state into the tagged object's mark, then refreshes through the
      		// activity's current adapter.
      		if(view instanceof CheckBox)
            {
            	MediaObject mo = (MediaObject)view.getTag();
      			new MediaObject(mo);
      			mo.setMark(((CheckBox)view).isChecked());
      			mAdapter.notifyDataSetChanged();
            }
          }
	}	
	
	public final String getResourcesString(int id) {
        return getResources().getString(id);
    }
	
	/**
	 * Stops at the first marked row of the current level; an empty adapter gives false.
	 */
	private boolean checkHaveMakeItem()
	{
		boolean ret = false;
    	for(int i = 0;i < mAdapter.getCount();i++)
    	{
	         MediaObject mo = mAdapter.getItem(i);
	         if(mo.getMark()){
	        	 ret = true;
	        	 break;}
        }
    	return ret;
	}
	/**
	 * Returns the number of entries parsed from ".didl", or -1 when the file is missing or reading
	 * fails.
	 */
	public int getPlaylistSize()
	{
		System.out.println("---- getPlaylistSize --- ");
	 // read the playlist	
	  try 
	  {
		    FileInputStream fin = openFileInput(".didl");
	        MediaQueue list = XmlPlaylist.read(fin);
	        fin.close();
	        for (MediaObject o : list) 
	        {
	        	MediaObject obj = new MediaObject(o); 
	        }
	        System.out.println("--- readPlaylist size : "+list.size());
	        return list.size();
	  }
	  catch (FileNotFoundException e) {} 
	  catch (IOException e) {}
	  return -1;
	}
	public void addMakeItemToPlaylist()
	{
		// The playlist size becomes the first new index, and -1 is mapped to 0 so that a missing
		// playlist starts at index 0.
		mAddListIndex = getPlaylistSize();
    	if(mAddListIndex == -1)
			mAddListIndex = 0;
    	System.out.println("--- addMakeItemToPlaylist mAddListIndex :"+mAddListIndex);
    	MediaQueue temp = new MediaQueue();
    	// Only marked rows of the level on screen are collected, in list order.
    	for(int i = 0;i < mAdapter.getCount();i++)
    	{
	         MediaObject mo = mAdapter.getItem(i);
	         if(mo.getMark())
	         {
	        	 temp.add(mo);
	         }
    	}
    	addQueuePlaylist(temp);
	}
	
	/**
	 * The connection calls reloadPlaylist on the binder once connected. It is kept in mServiceCon,
	 * and onServiceDisconnected does nothing.
	 */
	private ServiceConnection reloadPlaylist()
	{
		System.out.println("---  TabBrowserArtistsActivity reloadPlaylist ---");
		mServiceCon = new ServiceConnection() 
		{
			public void onServiceConnected(ComponentName name, IBinder service) {
	
			      ((CyberService.myBinderClass) service).reloadPlaylist();
			}
	
			public void onServiceDisconnected(ComponentName name) {
				
			}
		};

		return mServiceCon;
	}
	private void bindServiceReloadPlaylist()
	{
	    Intent cyberServiceIntent = new Intent(
				TabBrowseAlbumsActivity.this, CyberService.class);
		// Binding through the application context with BIND_AUTO_CREATE creates the service if it
		// is not running.
		getApplicationContext().bindService(
					cyberServiceIntent, reloadPlaylist(),Context.BIND_AUTO_CREATE);
	}
	
	private void addQueuePlaylist(MediaQueue temp)
	{
		System.out.println("---- addQueuePlaylist temp size:"+temp.size());
		if(temp.size() > 0)
        {
			// readPlaylist gives an empty queue when the file is missing, so the size check below
			// still works.
			final MediaQueue playlist = readPlaylist();
    		// The combined size must stay at most 20, and the whole batch is dropped otherwise. With
    		// 15 saved and 6 marked, nothing is added.
    		if(playlist.size() + temp.size() <= 20)
    		{
    			Iterator iterator = temp.iterator(); 
            	 while (iterator.hasNext()) 
            	 {
                    MediaObject  obj = (MediaObject) iterator.next();
                    playlist.add(obj); 
            	 }
	             // The save finishes before the bind, so the service reloads the file that was
	             // just written; the caller waits for both before it opens the player.
	             Thread save = new Thread(new Runnable()
	             { 
					public void run() 
					{
						savePlaylist(playlist);
						bindServiceReloadPlaylist();
					}});
	             save.start();
	             try {
					save.join();
				} catch (InterruptedException e) {
				}
            }
    		else
    		{
            	System.out.println("---- 1 addItem mMediaQueuePlaylist.size() >= 20 ");
            	// nothing was added, so the player is told no entry to start
            	mAddListIndex = -1;
            }
	     }
	}
	
	/**
	 * Parses ".didl" into a queue. A missing or unreadable file yields a new empty queue rather
	 * than null.
	 */
	public MediaQueue readPlaylist() 
	{
		System.out.println("---- readPlaylist");
	 // read the playlist
	  MediaQueue ret;
	  try
	  {
		    FileInputStream fin = openFileInput(".didl");
	        ret = XmlPlaylist.read(fin);
	        fin.close();
	        for (MediaObject o : ret) 
	        {
	        	MediaObject obj = new MediaObject(o); 
	        	System.out.println("--- readObject title:"+obj.getTitle());
	        }
	        return ret;
	  }catch (FileNotFoundException e) {} catch (IOException e)  {}
	  ret = new MediaQueue();
	  return ret;
	}
	
	/**
	 * Appends a copy of one item when fewer than 20 entries are saved, and saves on a background
	 * thread without waiting. Null items and full playlists change nothing. Example: 19 saved
	 * entries become 20, while 20 stay 20.
	 */
	public void addItem(final MediaObject item) 
	{
		    if(item != null)
		    {
			    System.out.println("---- 1 addItem getFriendlyName:"+item.getTitle());
		    	final MediaQueue playlist = readPlaylist();
		    	if(playlist.size() >= 20)
	            {
	            	System.out.println("---- 1 addItem mMediaQueuePlaylist.size() >= 20 ");
	            	return;
	            }
			    	MediaObject obj = new MediaObject(item);
			    	playlist.add(obj);
		    	new Thread(new Runnable() { 
				        	            public void run() {
				        	            	savePlaylist(playlist);
				        	            }}).start();
		    }
	}
	
	/**
	 * Overwrites ".didl" in MODE_PRIVATE with the filtered queue. I/O exceptions are caught here
	 * and nothing is returned, so the caller cannot tell whether the write succeeded.
	 */
	public void savePlaylist(MediaQueue temp) 
	{
		 System.out.println("--- savePlaylist renderer :");
		
		  try {
		        FileOutputStream fos = openFileOutput(".didl",  MODE_PRIVATE);
		        MediaQueue playlist = new MediaQueue();
		        // keep non-transient items with their last playback position cleared
		        for (int i=0; i<temp.size(); i++) 
		        {
	                MediaObject obj = temp.get(i);
		        	// removeLastPlaybackPosition is called on the caller's own objects as they are
		        	// copied into the new queue.
		        	if (!obj.getTransient()) 
		        	{
		                obj.removeLastPlaybackPosition();
	                    playlist.add(obj);
		            }
		        }
		        XmlPlaylist.write(playlist, fos);
		        fos.close();
		    } catch (FileNotFoundException e) {
		    } catch (IOException e) {
		    }
		
	}
}
