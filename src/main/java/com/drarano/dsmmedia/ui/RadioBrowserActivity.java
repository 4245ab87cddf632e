/*
 * Lets the user browse a tree of radio stations from a ShoutCastServer, mark stations as favorites
 * and start playback. Browsing goes through cd, which either opens a container or walks back up
 * mParents. mParents is a stack whose index 0 is the level on screen and whose last entry is the
 * root. setMediaObjectQueue takes a fetched queue, pushes a level when asked, swaps the list
 * adapter and restores a saved scroll point. Picking a station writes it to a private temp
 * playlist file and broadcasts to CyberService; RadioBrowserHandler, on the UI thread, then opens
 * RadioPlayer and closes this screen. Favorites live in the private file .didlradio, which is read
 * and rewritten whole on each addition.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.dlna.BitmapCache;
import com.drarano.dsmmedia.dlna.MediaAlbumArt;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaObjectType;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.dlna.ServerIfc;
import com.drarano.dsmmedia.dlna.ShoutCastServer;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RadioBrowserActivity extends Activity implements AdapterView.OnItemClickListener{
    private String mMainBrowserType;
    private ListView mList;
    /**
     * Stack of visited levels built on a spinner layout. The root entry made in
     * createMainBrowserItem always stays last, because cd never removes the final entry.
     */
    private ArrayAdapter<Parent> mParents;
    private TextView mListTitle;
    private ImageButton mBackButton;
    private ShoutCastServer mShoutCast;
    private ServerlistAdapter mAdapter;
    private int mCheck = 1;
    /**
     * Set to the most recently created instance in onCreate, giving other code static access to
     * it.
     */
    public static RadioBrowserActivity app = null;
    public static String TAG = "RadioBrowserActivity";
    private RadioBrowserHandler mRadioBrowserHandler;
    /**
     * Private file that holds only the station about to be played.
     */
    public static String TEMP_FILE = ".didlradiotemp";
    /**
     * Only read by the log line in playPosition's worker thread.
     */
    private int mPlayPosition = -1;
    private ProgressingDialog mDailog;
    
    /**
     * mShoutCast, mDailog and mRadioBrowserHandler must exist before setupGui, which browses the
     * top level through mShoutCast. The handler is built here on the UI thread so its messages are
     * handled there.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = RadioBrowserActivity.this;
        setContentView(R.layout.radio_browse);
        mShoutCast = new ShoutCastServer(this);
        mDailog = new ProgressingDialog(this);
        mRadioBrowserHandler = new RadioBrowserHandler();
        setupGui();
        setTitle("onCreate");
        ExitApplication.getInstance().addActivity(this);
    }

    private void setupGui() {
        // Runs first so that mAdapter exists when it is attached to mList below.
        createMainBrowserItem();
        mListTitle = (TextView) findViewById(R.id.title);
        mBackButton = (ImageButton) findViewById(R.id.backButton);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mList = (ListView) findViewById(R.id.serverlist);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
    }
    
    private void createMainBrowserItem(){
        MediaQueue list = mShoutCast.toplevelBrowse();
        mAdapter = new ServerlistAdapter(this, list);
        mParents = new ArrayAdapter<Parent>(this, R.layout.spinner_item);
        mParents.setDropDownViewResource(R.layout.spinner_dropdown_item);
        MediaObject mo = new MediaObject();
        mo.setDevice(null);
        // Seeds the stack with a root entry whose object has no device. Its point (0,0) is
        // overwritten with the real scroll state when a deeper level is entered.
        mParents.insert(new Parent(mo, new Point(0, 0)), 0);
    }
    
    // A negative idx steps back up the parent stack; otherwise opens the item at idx.
    public boolean cd(int idx) {
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            MediaObject mo = mAdapter.getItem(i);
        }
        for (int i = 0; i < mParents.getCount(); ++i) {
            Parent p = mParents.getItem(i);
        }
        // Only a forward step asks browse to push a new level; a step back reuses the entry now at
        // the top.
        boolean newLevel = (idx >= 0);
        MediaObject mo = null;
        ServerlistAdapter adapter = null;
        if (idx < 0) {
            for (int i = 0; i < mParents.getCount(); ++i) {
                Parent p = mParents.getItem(i);

            }
            // Pops one entry per unit of idx but never the last one. With three entries and idx
            // -1, one is removed and idx reaches 0. With only the root left, the loop does not
            // run, idx stays -1 and cd returns false.
            while (idx < 0 && mParents.getCount() > 1) {
                mParents.remove(mParents.getItem(0));
                ++idx;
            }
            if (idx < 0) {
                return false;
            }

            mo = mParents.getItem(0).parent;
            adapter = mParents.getItem(0).adapter;
        }
        else {
            mo = mAdapter.getItem(idx);
            adapter = null;
        }
        if (mo != null) {
            ServerIfc server = mo.getServer();
            // Objects with no server are browsed without pushing a level.
            if (server == null) {
                mShoutCast.browse(mo, false);
            } else {
                // A cached adapter on the entry is put back directly, with its saved scroll point,
                // instead of browsing again.
                if (adapter != null) {
                    mAdapter = adapter;
                    mList.setAdapter(adapter);
                    setPosition(mList, mParents.getItem(0).position);
                } else {
                    mShoutCast.browse(mo, newLevel);
                }
            }
        }
        return true;
    }
    
    private void setPosition(ListView list, Point p) {
        // p.x is the adapter position to show first and p.y its pixel offset from the list top. A
        // null point, as on a freshly pushed level, leaves the list where it is.
        if (p != null) {
            list.setSelectionFromTop(p.x, p.y);
        }
    }
    
    @Override
    public void onBackPressed() {
        // cd(-1) fails only when the root is the sole entry, so pressing back at the top level
        // closes the activity.
        if (!cd(-1))
            finish();     
    }
    
    public void toast(final String s, final boolean lng) {
        // Posted to the UI thread so worker threads such as playPosition's can call it; lng picks
        // the long duration.
        runOnUiThread(new Runnable() {
            public void run() {
                Context context = getApplicationContext();
                int duration = lng ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, s, duration);
                toast.show();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        setTitle("onDestroy");
        // Unregisters from ExitApplication, matching the add in onCreate.
        ExitApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        switch (keyCode) {
            // Back is routed to onBackPressed and the event is reported as handled; other keys get
            // the default handling.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default:
                b = super.onKeyDown(keyCode, event);
                break;
        }
        return b;
    }
    
    public void saveTempRadioItem(int position){
        System.out.println("--- saveTempRadioItem :"+ position);
        try {
            // The file is deleted and rewritten so it holds only the station at position. That
            // station's last playback position is cleared on the adapter's own object.
            deleteFile(TEMP_FILE);
            FileOutputStream fos;
            fos = openFileOutput(TEMP_FILE, Context.MODE_PRIVATE);
            MediaQueue playlist = new MediaQueue();
            MediaObject obj = mAdapter.getItem(position);
            obj.removeLastPlaybackPosition();
            playlist.add(obj);
            XmlPlaylist.write(playlist, fos);            
            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }
    
    /**
     * Hands playback off the UI thread in order: show the preparing dialog, write the temp
     * playlist, broadcast to CyberService, wait, then let the handler open RadioPlayer.
     */
    private void playPosition(final int position){
        System.out.println("--- RadioBrowser 0 playPosition :"+ position);
        mPlayPosition = position;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDailog.show("", getString(R.string.preparing));
                System.out.println("--- RadioBrowser 1 playPosition :"+ mPlayPosition);
                // The file is written before the broadcast, so it exists by the time the broadcast
                // goes out.
                saveTempRadioItem(position);
                Intent intent = new Intent();
                intent.setAction(CyberService.CYBER_SERVICE_ACTION);
                Bundle it = new Bundle();
                it.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);
                intent.putExtras(it);
                sendBroadcast(intent);             
                try {
                    // Waits 1500 ms after the broadcast before the player is launched. This runs
                    // on the thread started here, so the UI thread draws the dialog meanwhile.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("--- RadioBrowser 2 playPosition :"+ mPlayPosition);
                // Message 0 is handled on the UI thread, which starts RadioPlayer and finishes
                // this activity. The dialog is dismissed after the message is posted.
                mRadioBrowserHandler.sendEmptyMessage(0);
                mDailog.dismiss();
            }
        }).start();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        System.out.println("--- RadioBrowser onItemClick position :"+ position);
        MediaObject mo = mAdapter.getItem(position);
        System.out.println("--- RadioBrowser onItemClick mo title :"+ mo.getTitle());
        String uppnpClass = mo.getUpnpClass();
        // A UPnP class under object.item. marks a playable station. Anything else, such as a
        // container, is opened as a new level with cd.
        if(uppnpClass.startsWith("object.item.")){
            playPosition(position);
        } else {
            cd(position);
        }
    }
    
    /**
     * Captures the scroll state as (first visible position, top pixel of its view). The top is
     * negative when that row is partly scrolled off: row 12 shown 30 px above the edge gives (12,
     * -30). An empty list gives y 0.
     */
    private Point getPosition(ListView list) {
        int position = list.getFirstVisiblePosition();
        View view = list.getChildAt(0);
        int y = (view != null) ? view.getTop() : 0;
        return new Point(position, y);
    }    
    
    public void setMediaObjectQueue(MediaObject mo, MediaQueue mq, boolean level) {
        // An empty result changes nothing: no level is pushed and the current list stays.
        if (mq.size() != 0) {
            if (level) {
                // Before pushing, the scroll state of the level being left is saved on its entry,
                // so a later cd(-1) can return to it. The new entry starts with a null point.
                mParents.getItem(0).position = getPosition(mList);
                mParents.insert(new Parent(mo, null), 0);
            }
            setMediaObjectQueue(mq);
            // Restores the top entry's point: null after a push, the saved point after a step
            // back.
            setPosition(mList, mParents.getItem(0).position);
        }
    }    
    
    /**
     * mAdapter is replaced at once on the calling thread, while the list swap and dismissing the
     * progress dialog are posted to the UI thread. Later getItem calls in cd and onItemClick
     * therefore read the new items.
     */
    private void setMediaObjectQueue(MediaQueue mq){
        mAdapter = new ServerlistAdapter(this, mq);
        runOnUiThread(new Runnable() {
            public void run() {
                mList.setAdapter(mAdapter);
                dismissProgress();
            }
        });
    }
    
    public final String getResourcesString(int i) {
        return getResources().getString(i);
    }
    
    /**
     * Loads the favorites from the private file .didlradio. If the file is missing or cannot be
     * read, a new empty queue is returned, so addMyFavorite still has a queue to append to.
     */
    public MediaQueue readPlaylist() {
        System.out.println("---- readPlaylist");
        try {
            FileInputStream fin;
            fin = openFileInput(".didlradio");
            MediaQueue mq = XmlPlaylist.read(fin);
            fin.close();
            return mq;
        } catch (FileNotFoundException e) {
            System.out.println("--- readPlaylist  FileNotFoundException");
        } catch (IOException e) {
            System.out.println("--- readPlaylist  IOException");
        }
        return new MediaQueue();
    }
    
    public void savePlaylist(MediaQueue tempList) {
        try {
            FileOutputStream fos;
            // Opening the file in private mode replaces its contents, so tempList must be the
            // complete favorites list.
            fos = openFileOutput(".didlradio", Context.MODE_PRIVATE);
            MediaQueue playlist = new MediaQueue();
            for (int i = 0; i < tempList.size(); ++i) {
                MediaObject o = tempList.get(i);
                // Transient objects are left out of the file. Kept objects have their last
                // playback position cleared, which changes the objects passed in.
                if (o.getTransient() == false) {
                    o.removeLastPlaybackPosition();
                    playlist.add(o);
                }
            }
            XmlPlaylist.write(playlist, fos);
            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }
    
    /**
     * Reads the whole list on the calling thread and appends mo with no duplicate check, so adding
     * a station twice stores it twice. The result is written from a new thread.
     */
    public void addMyFavorite(MediaObject mo) {
        System.out.println("---- addPlaylist mo title:"+ mo.getTitle());
        MediaQueue reloadList = readPlaylist();
        reloadList.add(mo);
        final MediaQueue temp = reloadList;
        new Thread(new Runnable() {
            public void run() {
                savePlaylist(temp);

            }
        }).start();
    }
    
    public void showProgress(final String title, final String msg) {
        mDailog.show(title,msg);
    }
    
    public void dismissProgress() {
        mDailog.dismiss();
    }
    
    /**
     * Callers subclass this and override run. The OK button fills mDialog and mEditValue just
     * before calling run, so run can read the entered text and the dialog.
     */
    public static class EditCallback implements Runnable {
        DialogInterface mDialog;
        protected String mEditValue;
        public void run() {
        }
    }
    
    /**
     * Resource-id form: looks up both strings and delegates to the String form.
     */
    public void edit(int title, int text, String value, EditCallback cb) {
        edit(getString(title), getString(text), value, cb);
    }
    
    public void edit(String title, String text, String value, final EditCallback cb) {
        LayoutInflater factory = LayoutInflater.from(RadioBrowserActivity.this);
        View editView = factory.inflate(R.layout.text_edit, null);
        TextView editTitle = (TextView)editView.findViewById(R.id.textEditTitle);
        final EditText editText = (EditText)editView.findViewById(R.id.textEditEdit);
        editTitle.setText(text);
        editText.setText(value);
        // The whole prefilled value is selected so typing replaces it; value must not be null.
        editText.setSelection(0, value.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(RadioBrowserActivity.this);
        builder.setTitle(title);
        builder.setIcon(R.drawable.icon);
        builder.setView(editView);
        // Cancel only closes the dialog; cb is not run.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                cb.mDialog = dialog;
                cb.mEditValue = editText.getText().toString();
                cb.run();
            }
        });
        final AlertDialog alert = builder.create();
        // When the field gains focus, the dialog window is told to keep the soft keyboard visible.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
             }
         });
        alert.show();
    }
    
    /**
     * Opens the RadioPlayList screen; this activity stays on the back stack.
     */
    public void openMyFavorite(){
        Bundle it = new Bundle();
        Intent RadioPlayListIntent= new Intent();
        RadioPlayListIntent.setClass(RadioBrowserActivity.this,RadioPlayList.class);
        startActivity(RadioPlayListIntent);
    }

    /**
     * Shows one row per MediaObject. The resource id 0 given to ArrayAdapter is never used,
     * because getView inflates its own layouts. Clicks on a row's check button come back to
     * onClick.
     */
    class ServerlistAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener {
        public ServerlistAdapter(Context context, MediaQueue items) {
            super(context, 0, items);
        }
        
        public ServerlistAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MediaObject mo = new MediaObject();
            mo = getItem(position);
            boolean isLeaf = mo.getUpnpClass().startsWith("object.item.");
            // Stations use the radio row layout with a check button and duration; containers use
            // the container layout with a child count.
            int layout = isLeaf ? R.layout.radio_item_server : R.layout.media_container_server;
            if (v == null || v.getId() != layout) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layout, null);
            }
            if (mo != null) {
                TextView pt = (TextView) v.findViewById(R.id.pl_title);
                TextView pa = (TextView) v.findViewById(R.id.pl_artist);
                TextView px = (TextView) v.findViewById(R.id.pl_extra);
                ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);
                if (pt != null)
                    pt.setText(mo.getTitle());
                
                if (pa != null) {
                    // Stations show the performer, containers the album artist.
                    String t = isLeaf ? mo.getPerformerArtist() : mo.getAlbumArtist();
                    pa.setText(t);
                }
                
                if (icon != null){
                    Drawable r;
                    // A failed default icon lookup leaves r null instead of aborting the row.
                    try {
                        r = getResources().getDrawable(MediaObjectType.getDefaultIcon(mo));
                    } catch (Exception e) {
                        r = null;
                    }
                    String albumArtURI = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
                    // BitmapCache receives the album art URI together with the default drawable r.
                    BitmapCache.fillView(RadioBrowserActivity.this, icon, albumArtURI, r, false, MediaObjectType.iconNames);
                    if(layout == R.layout.radio_item_server){
                        if (px != null) {
                            String d = mo.getDuration();
                            px.setText(d);
                        }
                        ImageButton b = (ImageButton)v.findViewById(R.id.pl_check);
                        // The button is made unfocusable so the row itself still receives item
                        // clicks. It carries its MediaObject as a tag for onClick.
                        b.setFocusable(false);
                        b.setOnClickListener(this);
                        b.setTag(mo);
                    } else if (px != null) {                    
                        String childCount = mo.getMetaData("container@childCount");
                        // An empty childCount value leaves the extra text as it was.
                        if (!childCount.equals("")) {
                            px.setText("(" + childCount + ")");
                        }
                    }
                }
            }
            return v;
        }
        
        @Override
        public void onClick(View view) {
            System.out.println("---------- MediaBrowser onclick :"+ view.getId());
            if(view instanceof ImageButton){
                System.out.println("---------- MediaBrowser onclick ImageButton:"+ view.getId());
                MediaObject mo = (MediaObject)view.getTag();
                MediaObject obj = new MediaObject(mo);
                toast("Add "+mo.getTitle()+" to My Faovrite.",false);
                addMyFavorite(obj);
            }
            
        }
    }
    
    /**
     * One level on the mParents stack: the object browsed, the scroll point saved when a deeper
     * level was entered, and an adapter that cd puts back if it is set. toString supplies the
     * title the ArrayAdapter displays.
     */
    class Parent {
        MediaObject parent;
        Point position;
        ServerlistAdapter adapter;
        Parent(MediaObject m, Point p) {
            parent = m;
            position = p;
            adapter = null;
        }
        
        public String toString() {
            return parent.getTitle();
        }
    }
    
    /**
     * The no-argument constructor binds to the creating thread's looper, which is the UI thread
     * for the instance built in onCreate.
     */
    public class RadioBrowserHandler extends Handler {
        public RadioBrowserHandler() {
        }

        public RadioBrowserHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println("--- RadioBrowserHandler  handleMessage msg.what: "+msg.what);
           switch(msg.what){
           // Opens RadioPlayer with a true flag under the key TAG, then finishes this activity;
           // other message codes are ignored.
           case 0:
                Bundle it = new Bundle();
                it.putBoolean(TAG,true);
                Intent RadioPlayerIntent= new Intent();
                RadioPlayerIntent.setClass(RadioBrowserActivity.this,RadioPlayer.class);
                RadioPlayerIntent.putExtras(it);
                startActivity(RadioPlayerIntent);
                finish();
                break;
           }
        }
    }    
}
