/*
 * Lets the user browse media servers and their containers through a bound CyberService, and hands
 * a clicked media item to a player activity. On creation it binds the service to fetch the server
 * list. Clicking a container calls cd, which asks that object's server to browse. The service
 * answers with a broadcast, which BrowserReceiver turns into a fresh bind that reads the browse
 * queue and shows it. mParents is a stack with the current container at index 0, and each entry
 * remembers the scroll position to restore on the way back. Clicking an item writes the listing as
 * a playlist file, waits, then starts the music, video or photo activity with the row turned into
 * a playlist index.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.comm.Person;
import com.drarano.dsmmedia.dlna.BitmapCache;
import com.drarano.dsmmedia.dlna.MediaAlbumArt;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaObjectType;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.dlna.ServerIfc;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaServerBrowserActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * TAG is also used as a boolean extra key set to true for the video and photo activities.
	 * TEMP_FILE names the app-private file that savePlaylist rewrites on each item click.
	 */
	public static String TAG = "MediaServerBrowserActivity",
			TEMP_FILE = ".didltemp";

	private Button mPlayerButton;
	private ProgressingDialog mDailog;
	private ServerlistAdapter mAdapter;
	/**
	 * Navigation stack: index 0 is the container now shown, and the last entry is the root made in
	 * createMainBrowserItem.
	 */
	private ArrayAdapter<Parent> mParents;
	/**
	 * mServerList is the server list read from the service; mTempBrowserQueue holds the latest
	 * browse result once its trailing parent entry has been taken off.
	 */
	private MediaQueue mServerList, mTempBrowserQueue;
	private TextView mListTitle;
	private ImageButton mBackButton;
	private ListView mList;
	/**
	 * Only one connection is kept here: getCyberBrowserQueue unbinds the previous one before
	 * replacing it, and onDestroy unbinds whichever is current.
	 */
	private ServiceConnection mConnection;
	private BrowserReceiver mReceiver;
	private Person mTempPerson;
    /**
     * Number of container rows before the first playable item, set by savePlaylist and subtracted
     * from the clicked row to get the playlist index.
     */
    private int mItemOffsetValue = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.media_browse);
		mDailog = new ProgressingDialog(this);
		registerReceiver();
		setupGui();
		
		/* call cyberService to get Server List */
		getCyberServerList();
		setTitle("onCreate");
		
		ExitApplication.getInstance().addActivity(this);// add activity
	}

	private void setupGui() {
		createMainBrowserItem();
		mListTitle = (TextView) findViewById(R.id.title);
		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mListTitle.setText("Media Server");
		mPlayerButton = (Button) findViewById(R.id.switchPlayerButton);
		mPlayerButton.setVisibility(View.GONE);
		mList = (ListView) findViewById(R.id.serverlist);
	}

	/**
	 * The root entry, built with setDevice(null), sits at the bottom of the stack, and cd never
	 * pops the last entry.
	 */
	private void createMainBrowserItem() {
		mParents = new ArrayAdapter<Parent>(this, R.layout.spinner_item);
		mParents.setDropDownViewResource(R.layout.spinner_dropdown_item);
		MediaObject root = new MediaObject();
		root.setDevice(null);
		mParents.insert(new Parent(root, new Point(0, 0)), 0);
	}

	/**
	 * A negative index pops that many entries but always leaves one, and returns false when it
	 * cannot pop them all, which makes onBackPressed finish the activity. For example, with only
	 * the root left, cd(-1) skips the loop and returns false. A non-negative index opens the row
	 * at that position of the current adapter. A browse is asynchronous: its result reaches
	 * setMediaObjectQueue through BrowserReceiver, with isChild deciding whether a new stack entry
	 * is pushed.
	 */
	public boolean cd(int index) {
		boolean isChild = index >= 0;
		Point position = null;
		MediaObject obj = null;
		ServerlistAdapter adapter = null;

		/* go back to parent */
		if (index < 0) {
			for (int i = 0; i < mParents.getCount(); i++) {
				position = mParents.getItem(i).position;
			}
			while (index < 0 && (mParents.getCount() > 1)) {
				mParents.remove(mParents.getItem(0));
				index++;
			}
			if (index < 0) {
				return false;
			}
			obj = mParents.getItem(0).parent;
			adapter = mParents.getItem(0).adapter;
		} else {
			obj = mAdapter.getItem(index);
		}
		if (obj != null) {
			ServerIfc device = obj.getServer();
			if (device == null) {
				// With no server, the cached server list is shown directly and no browse is sent.
				setMediaObjectQueue(mServerList);
			} else if (adapter != null) {
				mAdapter = adapter;
				mList.setAdapter(adapter);
				// Reached only when the stack entry carries an adapter; Parent starts with adapter
				// null.
				setPosition(mList, mParents.getItem(0).position);
			} else {
				// This dialog is dismissed once getCyberBrowserQueue has shown the browse result.
				mDailog.show("", getString(R.string.preparing));
				obj.getServer().browse(obj, isChild);
			}
		}
		return true;
	}

	/**
	 * A null position, as on freshly pushed entries, leaves the list where the new adapter puts
	 * it.
	 */
	private void setPosition(ListView list, Point position) {
		if (position != null) {
			list.setSelectionFromTop(position.x, position.y);
		}
	}

	// ----------------------------------------------------------------
	// Back and exit
	// ----------------------------------------------------------------
	@Override
	public void onBackPressed() {
		if (cd(-1) == false) {
			finish();
		}
	}

	/**
	 * Writes the non-transient "object.item." rows of the current listing to TEMP_FILE as an XML
	 * playlist. Containers are left out of the playlist; those before its first item are counted in
	 * mItemOffsetValue. Open and write failures are swallowed.
	 */
	public void savePlaylist() {
		// Reset on every call so the offset only reflects the listing being saved.
		mItemOffsetValue = 0;
		try {
			deleteFile(TEMP_FILE);
			FileOutputStream fos = openFileOutput(TEMP_FILE, Context.MODE_PRIVATE);
			MediaQueue mq = new MediaQueue();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				MediaObject mediaObject = mAdapter.getItem(i);
				if (!mediaObject.getTransient()) {	
					// Rows without the "object.item." prefix are containers. They add to the
					// offset only while no item has been queued. For example, rows [folder, song,
					// song] give offset 1 and a two-entry playlist. Transient rows are neither
					// written nor counted.
					if (!mediaObject.getUpnpClass().startsWith("object.item.")) {
						System.out.println("--- MediaServerBrowser savePlaylist obj is item : " + mediaObject.getTitle());
						if (mq.isEmpty())
							mItemOffsetValue += 1;
					} else {
						// Each queued item first has removeLastPlaybackPosition called on it.
						mediaObject.removeLastPlaybackPosition();
						mq.add(mediaObject);
					}
				}
			}
			System.out.println("--- MediaServerBrowser savePlaylist 2 mItemOffsetValue : " + mItemOffsetValue);
			XmlPlaylist.write(mq, fos);
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Releases the service binding and the receiver before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {

		if (mConnection != null) {
			getApplicationContext().unbindService(mConnection);
		}

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		
		setTitle("onDestroy");
		
		ExitApplication.getInstance().removeActivity(this);//remove activity

		super.onDestroy();
	}

	/**
	 * Back is routed through onBackPressed and consumed; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			ret = true;
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	// ----------------------------------------------------------------
	// ListView
	// ----------------------------------------------------------------
	public void onItemClick(AdapterView<?> a, View v, final int index,
			final long id) {
		// Items go to a worker thread that launches a player; any other row is a container and is
		// opened through cd.
		final MediaObject obj = mAdapter.getItem(index);
    // The row count is captured at click time and picks how long the worker thread sleeps.
    final int adapterSizem = mAdapter.getCount();
		
		if (obj.getUpnpClass().startsWith("object.item.")) {
			System.out.println("--- MediaServerBrowserActivity mo Res : "
					+ obj.getRes());

			new Thread(new Runnable() {
				@Override
				public void run() {
					mDailog.show("", getString(R.string.preparing));

					Intent cyber = new Intent();
					cyber.setAction(CyberService.CYBER_SERVICE_ACTION);
					Bundle b = new Bundle();
					// MessageDialog's Exit button sends this same broadcast, with flag 44.
					b.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);
					cyber.putExtras(b);
					sendBroadcast(cyber);
					// Runs on this worker thread and sets mItemOffsetValue, which is read below
					// once the sleep ends.
					savePlaylist();
					try {
						// The wait grows with the listing size: 5 rows sleep 1 s, 30 sleep 2 s, 80
						// sleep 3 s, and 100 or more sleep 6 s.
						if (adapterSizem < 10) {
							Thread.sleep(1000);
						} else if (adapterSizem < 50){
							Thread.sleep(2000);
						} else if (adapterSizem < 100) {
							Thread.sleep(3000);
						} else {
							Thread.sleep(6000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Converts the listing row to a playlist index. With one container before
					// the items, clicking row 5 sends BrowserIndex 4.
					int i = index - mItemOffsetValue;
					/* Send index to launch player */
					if (obj.isAudio()) {
						// The music player gets BrowserItemRes and BrowserIndex only; the video
						// and photo branches also set the TAG flag.
						Intent launchMusicPlayerMainActivityIntent = new Intent();
						launchMusicPlayerMainActivityIntent.setClass(MediaServerBrowserActivity.this,
								MusicPlayerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("BrowserItemRes", obj.getRes());
						bundle.putInt("BrowserIndex", i);
						launchMusicPlayerMainActivityIntent.putExtras(bundle);
						startActivity(launchMusicPlayerMainActivityIntent);
						
					} else if (obj.isVideo()) {
						Bundle bundle = new Bundle();
						bundle.putBoolean(TAG, true);
						bundle.putString("BrowserItemRes", obj.getRes());
						bundle.putInt("BrowserIndex", i);
						Intent intent = new Intent();
						intent.setClass(MediaServerBrowserActivity.this,
								VideoPlayer.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else if (obj.isImage()) {
						Intent intent = new Intent();
						intent.setClass(MediaServerBrowserActivity.this,
							PhotoViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean(TAG, true);
						bundle.putString("BrowserItemRes", obj.getRes());
						bundle.putInt("BrowserIndex", i);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					// Reached even when the object is not audio, video or image, in which case no
					// activity is started.
					mDailog.dismiss();
				}
			}).start();
		} else {
			cd(index);
		}
	}

	/**
	 * Stack entry for mParents. It holds the container object, the scroll position saved when a
	 * child was opened from it, and an optional adapter that cd reuses. toString supplies the
	 * title that the ArrayAdapter displays.
	 */
	class Parent {
		Parent(MediaObject object, Point p) {
			parent = object;
			position = p;
			adapter = null;
		}

		public String toString() {
			return parent.getTitle();
		}

		MediaObject parent;
		Point position;
		ServerlistAdapter adapter;
	}

	/**
	 * Shows MediaObject rows, using one layout for items (upnp class starting with "object.item.")
	 * and another for containers.
	 */
	class ServerlistAdapter extends ArrayAdapter<MediaObject> implements
			View.OnClickListener {

		public ServerlistAdapter(Context context, MediaQueue list) {
			super(context, 0, list);
		}

		public ServerlistAdapter(Context context) {
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MediaObject mo = new MediaObject();
			mo = getItem(position);
			boolean isItem = mo.getUpnpClass().startsWith("object.item.");
			int resId = isItem ? R.layout.media_browser_item_server
					: R.layout.media_container_server;

			// first time (or a new view type)
			if (v == null || v.getId() != resId) {
				// A new row view is inflated when there is no recycled view or when its id differs
				// from the chosen layout's resource id.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resId, null);
			}

			if (mo != null) {
				TextView pt = (TextView) v.findViewById(R.id.pl_title);
				TextView pa = (TextView) v.findViewById(R.id.pl_artist);
				TextView px = (TextView) v.findViewById(R.id.pl_extra);
				ImageView icon = (ImageView) v.findViewById(R.id.pl_icon);
				if (pt != null) {
					pt.setText(mo.getTitle());
				}
				if (pa != null) {
					// Items show the performer artist, containers the album artist.
					pa.setText(isItem ? mo.getPerformerArtist() : mo
							.getAlbumArtist());
				}
				if (icon != null) {
					Drawable dflt = null;
					try {
						// The folder drawable is the fallback. If looking up the type's default
						// icon throws, dflt stays the folder and the exception is dropped.
						dflt = getResources().getDrawable(R.drawable.folder);
						MediaObjectType.getDefaultIcon(mo);
						dflt = getResources().getDrawable(
								MediaObjectType.getDefaultIcon(mo));

					} catch (Exception e) {
					}
					// The album-art URI and the fallback drawable are passed to
					// BitmapCache.fillView, which fills the icon.
					String query = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
					BitmapCache.fillView(MediaServerBrowserActivity.this, icon, query,
							dflt, false, MediaObjectType.iconNames);
					// Only item rows get a duration and have their pl_check button hidden.
					if (resId == R.layout.media_browser_item_server) {
						if (px != null) {
							px.setText(mo.getDuration());
						}
						ImageButton pc = (ImageButton) v
								.findViewById(R.id.pl_check);
						pc.setVisibility(View.GONE);
					}
				} else {
					// Reached only when the row has no pl_icon view. A child count of "12" shows
					// as "(12)", and an empty count leaves the text unchanged.
					if (px != null) {
						String count = mo
								.getMetaData("container@childCount");
						if (!count.equals("")) {
							count = '(' + count + ')';
							px.setText(count);
						}
					}
				}
			}
			return v;
		}

		public void onClick(View view) {
			if (view instanceof ImageButton) {

			}
		}

	}
	
	/**
	 * Captures the first visible row and the top offset of its view in pixels, using 0 when the
	 * list has no children. For example, row 7 scrolled 20 px above the top gives (7, -20), which
	 * setSelectionFromTop restores.
	 */
	private Point getPosition(ListView list) {
		int position = list.getFirstVisiblePosition();
		View view = list.getChildAt(0);
		int offset = view != null ? view.getTop() : 0;
		return new Point(position, offset);
	}
	
	/**
	 * An empty result changes neither the list nor the stack. When isChild is true, the current
	 * scroll is saved into the top entry and the new container is pushed with a null position. The
	 * position restored afterwards is therefore null for a new child and the saved one when going
	 * back.
	 */
	public void setMediaObjectQueue(MediaObject parentObject,
			MediaQueue objects, boolean isChild) {
		if (objects.size() == 0) {
		} else {
			if (isChild) {
				mParents.getItem(0).position = getPosition(mList);
				mParents.insert(new Parent(parentObject, null), 0);
			}
			setMediaObjectQueue(objects);
			setPosition(mList, mParents.getItem(0).position);
		}
	}
	
	/**
	 * Each listing gets a new adapter over the given queue, which also replaces mAdapter used by
	 * clicks and savePlaylist.
	 */
	private void setMediaObjectQueue(final MediaQueue results) {
		mAdapter = new ServerlistAdapter(this, results);
		mList.setAdapter(mAdapter);
	}

	public final String getResourcesString(int resId) {
		Resources res = this.getResources();
		return res.getString(resId);
	}

	/**
	 * Binds CyberService and, once connected, hands mo to the binder's addPlaylist. This
	 * connection is not stored in mConnection.
	 */
	public void addPlaylist(final MediaObject mo) {
		ServiceConnection srviceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName arg0, IBinder binder) {
				((CyberService.myBinderClass) binder).addPlaylist(mo);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent it = new Intent(this, CyberService.class);
		this.getApplicationContext().bindService(it, srviceCon,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does the same as addPlaylist: binds and passes mo to the binder's addPlaylist.
	 */
	public void getBrowserItme(final MediaObject mo) {
		ServiceConnection srviceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName arg0, IBinder binder) {
				((CyberService.myBinderClass) binder).addPlaylist(mo);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
			
		};
		Intent it = new Intent(this, CyberService.class);
		this.getApplicationContext().bindService(it, srviceCon,
				Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Only MEDIA_SERVICE_ACTION broadcasts reach BrowserReceiver. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private void registerReceiver() {
		mReceiver = new BrowserReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CyberService.MEDIA_SERVICE_ACTION);
		this.registerReceiver(mReceiver, filter);
	}
	
	public class BrowserReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The Person extra carries the parent object and a level flag, and the flag becomes
			// isChild for setMediaObjectQueue. A broadcast without the extra is ignored.
			mTempPerson = (Person) intent
					.getSerializableExtra(CyberService.MEDIA_SERVICE_ACTION);

			if (mTempPerson != null) {
				getCyberBrowserQueue(new MediaObject(mTempPerson.getObj()),
						mTempPerson.getLevel());
			}
		}
	}
	
	/**
	 * Releases the binding in mConnection, replaces it with a new one and reads the latest browse
	 * queue from the service.
	 */
	private void getCyberBrowserQueue(final MediaObject obj, final boolean level) {
		Intent it = new Intent(this, CyberService.class);
		if (mConnection != null) {
			getApplicationContext().unbindService(mConnection);
		}
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder binder) {
				mTempBrowserQueue = ((CyberService.myBinderClass) binder)
						.getBrowserQueue();
				/*
				 * The last entry of the queue is the parent object; take it
				 * out of the list and use it as the parent.
				 */
				final int lastIndex = mTempBrowserQueue.size() - 1;
				final MediaObject obj = mTempBrowserQueue.get(lastIndex);
				// After removal the queue holds only the listing: a queue of 4 shows 3 rows, and
				// the 4th is used as the parent.
				mTempBrowserQueue.remove(lastIndex);

				MediaServerBrowserActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						setMediaObjectQueue(obj, mTempBrowserQueue, level);

						mDailog.dismiss();
					}

				});

			}

			public void onServiceDisconnected(ComponentName name) { }
		};
		getApplicationContext().bindService(it, mConnection,
				Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * The item-click listener is attached only here, after the server list arrives, so row clicks
	 * are not handled before that.
	 */
	private void getCyberServerList() {
		mDailog.show("", getString(R.string.preparing));
		Intent it = new Intent(this, CyberService.class);
		mConnection = new ServiceConnection() {			
			public void onServiceConnected(ComponentName className, IBinder binder) {
				mServerList = ((CyberService.myBinderClass) binder).getServerList();
								
				MediaServerBrowserActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						mAdapter = new ServerlistAdapter(MediaServerBrowserActivity.this, mServerList);
						// mList is looked up again from the layout before the adapter is set.
						mList = (ListView) MediaServerBrowserActivity.this.findViewById(R.id.serverlist);
						mList.setAdapter(mAdapter);
						mList.setOnItemClickListener(MediaServerBrowserActivity.this);
						
						mDailog.dismiss();
					}
				});

			}

			public void onServiceDisconnected(ComponentName name) { }
		};
		getApplicationContext().bindService(it, mConnection, Context.BIND_AUTO_CREATE);
	}

}
