/*
 * Shows photos full screen and pushes the current one to a chosen DLNA renderer through
 * CyberService. The photo list comes either from the playlist temp file written for the media
 * server browser or from the local image paths. A ViewFlipper holds a small decoded window around
 * mPhotoIndex, which each fling rebuilds before streaming the new photo. Every service operation
 * binds a fresh ServiceConnection whose onServiceConnected does the work. A broadcast receiver,
 * the renderer spinner and a polling thread share mRenderer and the progress dialog, which they
 * show and dismiss.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.dlna.BitmapCache;
import com.drarano.dsmmedia.dlna.LocalMediaServer;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.dlna.RendererIfc;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class PhotoViewActivity extends Activity implements OnClickListener {

	private GestureDetector mGestureDetector;
	private ViewFlipper mViewFlipper;
	private Animation mSlideLeftIn;
	private Animation mSlideLeftOut;
	private Animation mSlideRightIn;
	private Animation mSlideRightOut;
	private Spinner mSpinner;
	/**
	 * Renderer chosen in the spinner or restored by getLastRenderer; while it is null nothing is
	 * streamed and DisplayUpdater does not count dialog time.
	 */
	private RendererIfc mRenderer;
	/**
	 * Filled by the renderer-list connection; the spinner position minus one indexes it, because
	 * entry 0 of the spinner is the cancel item.
	 */
	private MediaQueue mRendererList;
	/**
	 * Screen size in pixels, read in onCreate before any bitmap is decoded; minZoom and center
	 * divide by and compare against it.
	 */
	private DisplayMetrics mDisplayMetrice;
	private Intent mCyberServiceIntent;
	private ImageButton mBackButton;
	private RelativeLayout mTopLayout;
	private MessageDialog mMessageDialog;
	private ProgressingDialog mDailog;
	private DisplayUpdater mUpdater;
	private PhotoReceiver mReceiver;
	public LocalMediaServer mLocalMediaServer;
	/**
	 * Connection most recently built by one of the connection factories; bindService(int) reads it
	 * right after the factory call to record that connection.
	 */
	private ServiceConnection mServiceCon;
	/**
	 * Every connection bound, each unbound in onDestroy.
	 */
	private ArrayList<ServiceConnection> mServiceCons = new ArrayList<ServiceConnection>();
	/**
	 * Local image paths; used only when mMediaServerFlag is false.
	 */
	private String[] mImgaePathList;// LocalMedia
	/**
	 * Last bitmap decoded by getViewFlipperIndexImage; each loop pass overwrites it, so onStop
	 * recycles only that one and onResume checks it to detect the stop.
	 */
	private Bitmap mBitmap;
	/**
	 * Playlist read from the temp file; used only when mMediaServerFlag is true.
	 */
	private MediaQueue mMediaList;

	/**
	 * A fling counts as a page turn only if it moves more than 120 px horizontally, drifts at most
	 * 250 px vertically and exceeds 200 px per second horizontally.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Operation codes for bindService(int), each selecting which connection factory builds the
	 * binding.
	 */
	private static final int GET_SERVER_RENDERER_LIST = 0;
	private static final int SEND_TO_RENDERER_INDEX = 1;
	private static final int PLAY_PHOTO_TO_RENDERER = 2;
	private static final int STOP_PLAY_PHOTO_TO_RENDERER = 3;
	private static final int GET_LAST_RENDERER = 4;
	private static final int PLAY_MEDIA_PHOTO_TO_RENDERER = 5;

	/**
	 * Zero-based index into mRendererList, already shifted past the spinner's leading cancel
	 * entry.
	 */
	private int mRendererSelectedIndex = 0;
	/**
	 * UDN of the selected renderer, passed to the service to identify the device rather than a
	 * list position.
	 */
	private String mRendererSelectedUdn = "";
	/**
	 * Position of the shown photo in whichever list is active.
	 */
	private int mPhotoIndex;

	private int mLoadImageMax = 3;// viewImageSum = loadImageMax+1
	
	/**
	 * Last transport state reported by the renderer; "FORCED_STOP" is kept until a STOPPED event
	 * arrives, and updatePlayState dismisses the dialog on "PLAYING".
	 */
	private String mTransportState = "";
	
	private boolean mMediaServerFlag = false;
	/**
	 * Set by readTempPlaylist to the position of the opened item, or to the playlist size when
	 * nothing matches.
	 */
	private int mMediaServerIndex = -1;
	
	/**
	 * Transform shared by minZoom, CheckView and center, then applied to every ImageView added to
	 * the flipper.
	 */
	private Matrix matrix = new Matrix();
	private boolean mSpinnerFlag = false;
	private String mMediaServerItemRes = "";
	/**
	 * Never changed after construction, so it stays the identity; CheckView resets matrix to it
	 * when the scale exceeds MAX_SCALE.
	 */
	private Matrix savedMatrix = new Matrix();
	private float minScaleR;
	static final float MAX_SCALE = 1.0f;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message what 0 dismisses the progress dialog and 1 shows it with the loading text;
			// other codes are ignored.
			switch (msg.what) {
			case 0:
				mDailog.dismiss();
				break;
			case 1:
				mDailog.show(getResources().getString(R.string.loading), "");
				break;
			default:
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_view);

		Intent intent = this.getIntent();
		Bundle BundleData = intent.getExtras();

		mDailog = new ProgressingDialog(this);
		mMessageDialog = new MessageDialog(this);

		readTempPathList();// get every item path
		
		// The receiver is registered before the broadcast below is sent, so this activity also
		// receives that broadcast.
		registerReceiver();
		// The connection callback arrives on the main thread after onCreate returns, so the list
		// and index set below are ready when it streams a restored renderer.
		bindService(GET_LAST_RENDERER);// bind DLNA service
		
		// Without extras the flag stays false and mPhotoIndex stays 0, so the local list opens at
		// its first image.
		if (BundleData != null) {
			mMediaServerFlag = BundleData.getBoolean(
					MediaServerBrowserActivity.TAG, false);
			mMediaServerItemRes = BundleData.getString("BrowserItemRes");
			System.out.println("--- PhotoViewActivity mMediaServerItemRes : " + mMediaServerItemRes);
			mMediaServerIndex = BundleData.getInt("BrowserIndex", -1);
			mPhotoIndex = BundleData.getInt("photoIndex");
		}
		mLocalMediaServer = new LocalMediaServer(this);
		// For media server items the index found by matching BrowserItemRes in readTempPlaylist
		// replaces the BrowserIndex extra.
		if (mMediaServerFlag) {
			mMediaList = readTempPlaylist();
			mPhotoIndex = mMediaServerIndex;
			System.out.println("--- mMediaServerFlag mMediaList mPhotoIndex: " + mPhotoIndex);
		} else {
			mImgaePathList = mLocalMediaServer.getAllImagePath();
		}
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		mGestureListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		};
		mSpinner = (Spinner) this.findViewById(R.id.spinnner);
		mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		
		mBackButton = (ImageButton) this.findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mSlideLeftIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		mSlideLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		mSlideRightIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		mSlideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);

		// Must run before getViewFlipperIndexImage, because minZoom divides the screen size by
		// each bitmap's size.
		mDisplayMetrice = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrice);

		getViewFlipperIndexImage();
		// Fills the renderer spinner; if no renderer was restored, the callback opens the spinner
		// dropdown.
		bindService(GET_SERVER_RENDERER_LIST);// via service to get Renderer list(include main device).

		// Broadcasts the service action with type flag 44 from a worker thread; this activity's
		// own receiver gets it too, but no case there handles 44.
		new Thread(new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.setAction(CyberService.CYBER_SERVICE_ACTION);
				Bundle data = new Bundle();
				data.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);

				intent.putExtras(data);
				sendBroadcast(intent);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		// Runs until onDestroy interrupts it.
		mUpdater = new DisplayUpdater();
		mUpdater.start();
		setTitle("onCreate");
		ExitApplication.getInstance().addActivity(this);
	}

	private void initProperty() {
	}

	/**
	 * Reads the playlist XML from app-private storage and counts entries until one whose res
	 * equals mMediaServerItemRes. With items A, B, C and a target of B the index is 1; with no
	 * match it is 3, the size. A missing or unreadable file yields an empty queue, with the index
	 * left at 0.
	 */
	public MediaQueue readTempPlaylist() {
		mMediaServerIndex = 0;
		MediaQueue mQueue = null;
		try {
			FileInputStream fin = this
					.openFileInput(MediaServerBrowserActivity.TEMP_FILE);
			mQueue = XmlPlaylist.read(fin);
			fin.close();
			for(MediaObject obj : mQueue){
				if(obj.getRes().equals(mMediaServerItemRes)){
					System.out.println("--- PhotoViewActivity obj:" + obj.getRes());
					break;
				}
				mMediaServerIndex +=1;
			}
			System.out.println("--- PhotoViewActivity mMediaServerIndex:" + mMediaServerIndex);
			return mQueue;
		} catch (FileNotFoundException ex) {
			System.out.println("--- readPlaylist  FileNotFoundException : " + ex);
		} catch (IOException ex) {
			System.out.println("--- readPlaylist  IOException : " + ex);
		}
		mQueue = new MediaQueue();
		return mQueue;
	}

	/**
	 * Returns the res string of every playlist entry in order, or null when the temp file is
	 * missing or cannot be read.
	 */
	public String[] readTempPathList() {
		Vector<String> tmp = new Vector<String>();
		try {
			FileInputStream fin = this
					.openFileInput(MediaServerBrowserActivity.TEMP_FILE);
			MediaQueue list = XmlPlaylist.read(fin);
			fin.close();
			for (Iterator<MediaObject> i = list.iterator(); i.hasNext();) {
				MediaObject item = i.next();
				tmp.add(item.getRes());
			}
			return tmp.toArray(new String[0]);

		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
			// ignore
		}
		return null;
	}
	
	/**
	 * Rebuilds all flipper children from mPhotoIndex. At index 0 it decodes up to four items from
	 * the start; at the last index it decodes the previous and last items and shows the second.
	 * Otherwise it decodes from the current item onward and shows the first. The first == 0 test
	 * comes before the last-index test, so a one-item list never reads index -1.
	 */
	private void getViewFlipperIndexImage() {
		// Requests a collection before decoding a new batch of bitmaps.
		System.gc();
		int first = mPhotoIndex;
		if (mMediaServerFlag) {
			if (mMediaList != null) {
				int count = mMediaList.size();
				System.out.println("--- getViewFlipperIndexImage 1 first:" + first + ", count: " + count);
				mViewFlipper.removeAllViews();
				if (first == 0) {
					// With 10 items this decodes items 0 to 3: the break fires after i reaches
					// mLoadImageMax (3), giving four views.
					for (int i = 0; i < count; i++) {
						ImageView iv = new ImageView(this);
						MediaObject mo = mMediaList.get(first + i);
						String path = mo.getRes();
						mBitmap = BitmapCache.getImageBitmap(path, false, false);
						// minZoom scales matrix for this bitmap, then CheckView clamps the scale
						// and centres it before the matrix is applied to the view.
						minZoom();
						CheckView();

						iv.setImageMatrix(matrix);
						iv.setImageBitmap(mBitmap);
						mViewFlipper.addView(iv);

						if(i >= mLoadImageMax){
							break;
						}
					}
					mViewFlipper.setDisplayedChild(0);
				} else if (first == count - 1) {
					// Step back one so that the loop below loads exactly items count-2 and
					// count-1.
					first = first - 1;
					for (int i = 0; i < 2; i++) {
						ImageView iv = new ImageView(this);
						MediaObject mo = mMediaList.get(first + i);
						String path = mo.getRes();
						mBitmap = BitmapCache.getImageBitmap(path, false, false);
						minZoom();
						CheckView();

						iv.setImageMatrix(matrix);
						iv.setImageBitmap(mBitmap);
						mViewFlipper.addView(iv);
					}
					mViewFlipper.setDisplayedChild(1);
				} else {
					// With 10 items and first at 7, the count bound stops this loop after items 7,
					// 8 and 9.
					for (int i = 0; first + i < count; i++) {
						ImageView iv = new ImageView(this);
						MediaObject mo = mMediaList.get(first + i);
						String path = mo.getRes();
						mBitmap = BitmapCache.getImageBitmap(path, false, false);
						minZoom();
						CheckView();

						iv.setImageMatrix(matrix);
						iv.setImageBitmap(mBitmap);
						mViewFlipper.addView(iv);

						if(i >= mLoadImageMax){
							break;
						}
					}
					mViewFlipper.setDisplayedChild(0);
				}
			} else {
				System.out.println("--- 1 mMediaList is null!!!!!!");
			}
		} else {
			if (mImgaePathList != null) {
				int count = mImgaePathList.length;
				System.out.println("--- getViewFlipperIndexImage 2 first:" + first + ", count: " + count);
				mViewFlipper.removeAllViews();
				if (first == 0) {
					for (int i = 0; i < count; i++) {
						ImageView iv = new ImageView(this);
						String path = mImgaePathList[first + i];
						mBitmap = BitmapCache.getImageBitmap(path, false, false);
						minZoom();
						CheckView();

						iv.setImageMatrix(matrix);
						iv.setImageBitmap(mBitmap);
						mViewFlipper.addView(iv);
						
						if(i >= mLoadImageMax){
							break;
						}
					}
					mViewFlipper.setDisplayedChild(0);
				} else if (first == count - 1) {
					first = first - 1;
					for (int i = 0; i < 2; i++) {
						ImageView iv = new ImageView(this);
						String path = mImgaePathList[first + i];
						mBitmap = BitmapCache.getImageBitmap(path, false, false);
						minZoom();
						CheckView();

						iv.setImageMatrix(matrix);
						iv.setImageBitmap(mBitmap);
						mViewFlipper.addView(iv);

					}
					mViewFlipper.setDisplayedChild(1);
				} else {
					// The break below fires before loading index count-1, so with 10 paths and
					// first at 7 only paths 7 and 8 are decoded.
					for (int i = 0; i < count; i++) {
						ImageView iv = new ImageView(this);
						if((first+i >= count-1)){
							break;
						}
						String path = mImgaePathList[first + i];
						mBitmap = BitmapCache.getImageBitmap(path, false, false);
						minZoom();
						CheckView();

						iv.setImageMatrix(matrix);
						iv.setImageBitmap(mBitmap);
						mViewFlipper.addView(iv);

						if(i >= mLoadImageMax){
							break;
						}
					}
					mViewFlipper.setDisplayedChild(0);
				}
			} else {
				System.out.println("--- 2 mImgaePathList is null!!!!!!");
			}
		}	
	}
	
	/**
	 * Builds the spinner entries from the service's renderer list with a cancel item prepended, so
	 * spinner position p means renderer p-1. When no renderer is set yet, performClick opens the
	 * dropdown so the user is prompted to pick one.
	 */
	private ServiceConnection getRendererList() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName componentName,
					IBinder iBinder) {
				mRendererList = ((CyberService.myBinderClass) iBinder)
						.getRedndererList();
				System.out.println("--- getRendererList size:"
						+ mRendererList.size());
				
				String[] rendererNameList = new String[mRendererList.size()+1];
				rendererNameList[0] = getString(R.string.cancel_select);
				
				int baseIndex = 1;
				for (int i = 0; i < mRendererList.size(); i++) {
					rendererNameList[baseIndex] = mRendererList.get(i)
							.getDevice().getFriendlyName();
					baseIndex++;
				}
						
				ArrayAdapter<String> adapter = 
					new ArrayAdapter<String>(PhotoViewActivity.this,
							R.layout.spinner_item, rendererNameList);
				
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpinner.setAdapter(adapter);				
				
				if(mRenderer == null){
					System.out.println("--- getRendererList mRenderer is null ");
					mSpinner.performClick();
				}
			}

			public void onServiceDisconnected(ComponentName componentName) {
			}
		};
		return mServiceCon;
	}
	
	private ServiceConnection getServerRendererList(){
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				mRendererList = ((CyberService.myBinderClass) iBinder).getRedndererList();
				String[] rendererNameList = new String[mRendererList.size()];
				for(int i = 0; i < mRendererList.size(); i++){
					rendererNameList[i] = mRendererList.get(i).getDevice().getFriendlyName();
				}
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(PhotoViewActivity.this, R.layout.spinner_item, rendererNameList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpinner.setAdapter(adapter);
				
				mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
				
				if(mRenderer == null){
					System.out.println("--- getServerRendererList 7777777");
					mSpinner.performClick();
				}
			}

			public void onServiceDisconnected(ComponentName componentName) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}
	/**
	 * Hands the selected UDN to the service, then streams the current photo to that renderer once
	 * the binding is live.
	 */
	private ServiceConnection sendToServerRendererIndex(){
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName serviceCon,
					IBinder iBinder) {
				((CyberService.myBinderClass) iBinder).setImageRendererIndex(mRendererSelectedUdn);
				streamPhotoToRenderer();
			}
			public void onServiceDisconnected(ComponentName serviceName) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}
	
	/**
	 * Sends the local list position; used when photos come from the local image paths.
	 */
	private ServiceConnection playPhotoToRenderer() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName componentName,
					IBinder iBinder) {
				((CyberService.myBinderClass) iBinder)
					.playMainRendererPhoto(mPhotoIndex);
				System.out.println("--- playPhotoToRenderer mPhotoIndex: "+mPhotoIndex);
			}

			public void onServiceDisconnected(ComponentName componentName) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}
	
	/**
	 * Sends the MediaObject itself from mMediaList, read at mPhotoIndex when the service connects.
	 */
	private ServiceConnection playMediaServerPhotoToRenderer() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				System.out.println("--- playMediaServerPhotoToRenderer mPhotoIndex: "+mPhotoIndex);
				MediaObject mo = mMediaList.get(mPhotoIndex);
				System.out.println("--- playMediaServerPhotoToRenderer mo: "+mo.getTitle());
				((CyberService.myBinderClass) iBinder).playMainRendererPhoto(mo);
			}

			public void onServiceDisconnected(ComponentName componentName) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}
	
	/**
	 * Stops the photo shown on the main renderer; bound when switching renderers and when leaving.
	 */
	private ServiceConnection stopPlayPhotoToRenderer() {
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName componentName,
					IBinder iBinder) {
					((CyberService.myBinderClass) iBinder)
						.stopMainRendererPhoto();
			}

			public void onServiceDisconnected(ComponentName componentName) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}
	
	/**
	 * Asks the service for the image renderer it already holds; when one exists, the current photo
	 * is streamed to it at once.
	 */
	private ServiceConnection getLastRenderer(){
		mServiceCon = new ServiceConnection() {
			public void onServiceConnected(ComponentName serviceCon,IBinder iBinder) {
				mRenderer = ((CyberService.myBinderClass) iBinder).getImageRenderer();
				if(mRenderer != null){
					System.out.println("--- getLastRenderer mRenderer name: "+mRenderer.getFriendlyName());
					streamPhotoToRenderer();
				}				
			}

			public void onServiceDisconnected(ComponentName serviceName) {
				mServiceCon = null;
			}
		};
		return mServiceCon;
	}

	/**
	 * Each call creates a new connection and stores it in mServiceCon, replacing the previous
	 * reference, and keeps it in mServiceCons. BIND_AUTO_CREATE starts CyberService if needed.
	 * Unknown types do nothing.
	 */
	private void bindService(int type) {
		mCyberServiceIntent = new Intent(this, CyberService.class);
		switch (type) {
		case GET_SERVER_RENDERER_LIST:
			bindService(mCyberServiceIntent, getRendererList(),
					BIND_AUTO_CREATE);
			break;
		case SEND_TO_RENDERER_INDEX:
			bindService(mCyberServiceIntent, sendToServerRendererIndex(), BIND_AUTO_CREATE);
			break;
		case PLAY_PHOTO_TO_RENDERER:
			bindService(mCyberServiceIntent, playPhotoToRenderer(),
					BIND_AUTO_CREATE);
			break;
		case STOP_PLAY_PHOTO_TO_RENDERER:
			bindService(mCyberServiceIntent, stopPlayPhotoToRenderer(),
					BIND_AUTO_CREATE);
			break;
		case GET_LAST_RENDERER:
			bindService(mCyberServiceIntent, getLastRenderer(), BIND_AUTO_CREATE);
			break;
		case PLAY_MEDIA_PHOTO_TO_RENDERER:
			bindService(mCyberServiceIntent, playMediaServerPhotoToRenderer(), BIND_AUTO_CREATE);
			break;
		default:
			break;
		}
		// mServiceCon is the connection the factory just assigned; an unknown type leaves the
		// previous one, which contains() keeps from being added twice.
		if (mServiceCon != null && !mServiceCons.contains(mServiceCon))
			mServiceCons.add(mServiceCon);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		switch (keyCode) {
		// The back key is consumed and routed through onBackPressed so that the renderer stop is
		// requested first.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			res = true;
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		return res;
	}
	
	private void minZoom() {
		  // Fit-to-screen factor: a 480x800 screen and a 960x1280 bitmap give min(0.5, 0.625) =
		  // 0.5, so the bitmap is halved; ratios of 1 or more leave it unscaled.
		  minScaleR = Math.min((float) mDisplayMetrice.widthPixels / (float)
		mBitmap.getWidth(), (float) mDisplayMetrice.heightPixels /  (float)
		mBitmap.getHeight());
		  if (minScaleR < 1.0) {
		   matrix.postScale(minScaleR, minScaleR);
		  }
	}
	
	private void CheckView() {
		  // p[0] is the x scale; both checks use the value read before setScale, and setScale also
		  // drops any translation.
		  float[] p = new float[9];
		  matrix.getValues(p);
		  if (p[0] < minScaleR) {
		   matrix.setScale(minScaleR, minScaleR);
		  }
		  if (p[0] > MAX_SCALE) {
		   matrix.set(savedMatrix);
		  }
		  // Always re-centres after clamping.
		  center();
	}
	private void center() {
		 center(true, true);
	}
	/**
	 * Maps the bitmap bounds through a copy of matrix and post-translates matrix so the image sits
	 * centred in the screen area. It uses the display height minus 60 for the vertical extent.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		 
		  Matrix m = new Matrix();
		  m.set(matrix);
		  RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		  m.mapRect(rect);
		 
		  float height = rect.height();
		  float width = rect.width();
		 
		  float deltaX = 0, deltaY = 0;
		 
		  if (vertical) {
			  int screenHeight = mDisplayMetrice.heightPixels - 60;
		   System.out.println("--- center screenHeight :" + screenHeight);
		   if (height < screenHeight) {
		    // Example: an available height of 740, a scaled height of 640 and a top of 0 give
		    // deltaY = (740 - 640) / 2 - 0 = 50.
		    deltaY = (screenHeight - height) / 2 - rect.top;
		   } else if (rect.top > 0) {
		    deltaY = -rect.top;
		   } else if (rect.bottom < screenHeight) {
		    deltaY = mBitmap.getHeight() - rect.bottom;
		   }
		  }
		 
		  if (horizontal) {
		   int screenWidth = mDisplayMetrice.widthPixels;
		   // A bitmap narrower than the screen is centred; a wider one is only pulled in so that
		   // no gap is left at either edge.
		   if (width < screenWidth) {
		    deltaX = (screenWidth - width) / 2 - rect.left;
		   } else if (rect.left > 0) {
		    deltaX = -rect.left;
		   } else if (rect.right < screenWidth) {
		    deltaX = screenWidth - rect.right;
		   }
		  }
		  System.out.println("--- deltaX:"+deltaX+", deltaY:"+deltaY);
		  matrix.postTranslate(deltaX, deltaY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from onStop, whose recycled bitmap a flipper view still shows: the window is
		// decoded again.
		if (mBitmap != null && mBitmap.isRecycled()) {
			getViewFlipperIndexImage();
		}
		System.gc();
	}
	
    @Override
    protected void onStop() {
    	// Only the last decoded bitmap is recycled here and the cache is emptied; onResume sees
    	// the recycled bitmap and decodes the window again.
    	if(mBitmap != null){
    		mBitmap.recycle();
    	}
    	BitmapCache.clear();
    	super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		System.out.println("--- PhotoViewActivity onDestroy");
		// Stops the dialog-timeout thread, then releases every recorded binding and the receiver.
		mUpdater.interrupt();
		for (ServiceConnection con : mServiceCons) {
			unbindService(con);
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}	
		// onStop has usually recycled it already, hence the check.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		System.gc();
		BitmapCache.clear();
		
		ExitApplication.getInstance().removeActivity(this);
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// stop the photo on the renderer, then finish after a short delay
		System.out.println("--- PhotoViewActivity onBackPressed");
		// The stop request is made from a worker thread and finish follows 1.5 s later. The stop
		// callback can then arrive before onDestroy unbinds every recorded connection.
		new Thread(new Runnable() {
			public void run() {
				bindService(STOP_PLAY_PHOTO_TO_RENDERER);
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
			}
		}).start();
	}
	
	/**
	 * Streams only to a renderer that is not the local "My Device" one, showing the preparing
	 * dialog first. That dialog is dismissed by a PLAYING state, service flag 45 or 46, a
	 * PostControlFalse event or DisplayUpdater's timeout.
	 */
	private void streamPhotoToRenderer() {
		if (mRenderer == null) {
			System.out.println("--- renderer is null, stop stream photo");
		} else if (mMediaServerFlag && mPhotoIndex >= mMediaList.size()) {
			// The opened item is not in the temporary playlist, so no photo is shown or streamed.
			System.out.println("--- no photo at mPhotoIndex, stop stream photo");
		} else {
			if(mRenderer.getFriendlyName().equals("My Device")) {
				//is local renderer
				System.out.println("--- local renderer! no need stream photo.");
			}else{
				System.out.println("--- cyberRenderer streamPhotoToRenderer");
				mDailog.show("", getString(R.string.preparing));
				if(mMediaServerFlag){
					// The media server list sends the MediaObject, while the local list sends only
					// its position.
					bindService(PLAY_MEDIA_PHOTO_TO_RENDERER);
				}else{
					bindService(PLAY_PHOTO_TO_RENDERER);
				}			
			}
		}
	}
	/**
	 * Steps back one photo, wrapping an index below zero to the last entry, then rebuilds the
	 * window and streams the new photo.
	 */
	private void previousPhotoImage() {
		mPhotoIndex--;
		if(mMediaServerFlag){
			if (mPhotoIndex < 0) {
				mPhotoIndex = mMediaList.size() - 1;
			}
		}else{
			if (mPhotoIndex < 0) {
				mPhotoIndex = mImgaePathList.length - 1;
			}
		}
		getViewFlipperIndexImage();
		streamPhotoToRenderer();
	}
	/**
	 * Steps forward one photo, holding the index at the last entry, then rebuilds the window and
	 * streams the new photo.
	 */
	private void nextPhotoImage() {
		mPhotoIndex++;
		if(mMediaServerFlag){
			if (mPhotoIndex >= mMediaList.size()) {
				mPhotoIndex = mMediaList.size() - 1;
			}
		}else{
			if (mPhotoIndex >= mImgaePathList.length) {
				mPhotoIndex = mImgaePathList.length - 1;
			}
		}
		
		getViewFlipperIndexImage();
		streamPhotoToRenderer();
	}

	private void setupOnTouchListeners(View rootView) {
		mGestureDetector = new GestureDetector(this, new MyGestureDetector());
		OnTouchListener rootListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		};
		rootView.setOnTouchListener(rootListener);
	}

	public void onClick(View v) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before any child view, so flings over the image
		// views are seen; if the detector reports the event handled, children do not receive it.
		if (mGestureDetector.onTouchEvent(ev))
			return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return mGestureDetector.onTouchEvent(me);
	}
	OnTouchListener mGestureListener;
	
	class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Example: a swipe from x 400 to x 200 with 30 px vertical drift passes this
				// check, and its 200 px travel exceeds SWIPE_MIN_DISTANCE, so it turns to the next
				// photo if fast enough.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				System.out.println("--- GestureListener PhotoIndex: " + mPhotoIndex);
				// right to left
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// At the last photo a toast is shown instead and the index is unchanged.
					if(mMediaServerFlag){
						if (mPhotoIndex == mMediaList.size() - 1) {
							Toast.makeText(PhotoViewActivity.this, "No next.",
									Toast.LENGTH_SHORT).show();
							return false;
						}
					}else{
						if (mPhotoIndex == mImgaePathList.length - 1) {
							Toast.makeText(PhotoViewActivity.this, "No next.",
									Toast.LENGTH_SHORT).show();
							return false;
						}
					}				
					mViewFlipper.setInAnimation(mSlideLeftIn);
					mViewFlipper.setOutAnimation(mSlideLeftOut);
					// showNext animates the old window; nextPhotoImage then rebuilds the flipper
					// around the new index.
					mViewFlipper.showNext();

					nextPhotoImage();
					// left to right
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Unlike the forward case, this guard does not depend on which list is active.
					if (mPhotoIndex == 0) {
						Toast.makeText(PhotoViewActivity.this,
								"No previous.", Toast.LENGTH_SHORT).show();
					} else {
						mViewFlipper.setInAnimation(mSlideRightIn);
						mViewFlipper.setOutAnimation(mSlideRightOut);
						mViewFlipper.showPrevious();
						previousPhotoImage();
					}
				}
			} catch (Exception e) {
				// nothing
			}
			// Any exception from a turn, such as a null start event, is swallowed, and false is
			// always returned.
			return false;
		}
	}
	
	/**
	 * Listens for this app's service broadcasts and for connectivity changes.
	 */
	private void registerReceiver()
	{
		mReceiver = new PhotoReceiver();
	    IntentFilter filter = new IntentFilter();
		filter.addAction(CyberService.CYBER_SERVICE_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    registerReceiver(mReceiver, filter);
	}

	public class PhotoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// The wifi-lost dialog is shown only when neither mobile nor wifi is connected.
				// A device without a mobile or wifi radio has no info for it.
				if ((mobNetInfo == null || !mobNetInfo.isConnected())
						&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
					mMessageDialog.showWifiLostDialog();
				}
			}
			// Both action checks run on every broadcast; only one can match a given intent.
			if (intent.getAction().equals(CyberService.CYBER_SERVICE_ACTION)) {
				Bundle bundle = intent.getExtras();
				int flag = bundle.getInt(CyberService.BUNDLE_TYPE_FLAG, -1);
				switch (flag) {
				case 46://lost renderer
					mDailog.dismiss();
					Toast.makeText(PhotoViewActivity.this, "DLNA connection has been interrupted.", Toast.LENGTH_SHORT).show();
					break;
				// Renderer state change: the variable name and value travel as extras and are
				// handled on the UI thread by onRendererEvent.
				case 10:
					Bundle bundle1 = intent.getExtras();
					String var = bundle1.getString("RendererEventVar");
					String val = bundle1.getString("RendererEventval");
					onRendererEvent(var, val);
					break;
				// Service flag 45 only dismisses the progress dialog.
				case 45:
					mDailog.dismiss();
					break;
				}
			}
		}
	}	
	
	/**
	 * Switches renderers when the user picks a different device.
	 */
	class SpinnerSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			System.out.println("--- PhotoViewActivity Spinner position : " + position);
			System.out.println("--- PhotoViewActivity Spinner mRendererSelectedIndex : " + mRendererSelectedIndex);
			// Position 0 is the cancel entry and is ignored, so picking it keeps the current
			// renderer. This also absorbs the initial selection the spinner reports after
			// setAdapter.
			if(position != 0){
				position = position-1;
				//set is if change a renderer device, close last renderer's device stream.
				if(mRenderer != mRendererList.get(position).getDevice()){
					if(mRenderer != null){//firs time is null
						bindService(STOP_PLAY_PHOTO_TO_RENDERER);
					}			
					
					mRenderer = (RendererIfc)mRendererList.get(position).getDevice();
					mRendererSelectedUdn = mRenderer.getUDN();//use index can't get the same object, use UDN instead
					mRendererSelectedIndex = position;
					bindService(SEND_TO_RENDERER_INDEX);		
				}
			}	
		}
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	}
	
	/**
	 * Dismisses the progress dialog once the renderer reports PLAYING; any other state leaves it
	 * showing.
	 */
	public void updatePlayState() {
		if (mTransportState.equals("PLAYING")) {
			mDailog.dismiss();
		} 
	}
	
	/**
	 * Runs on the UI thread. RelativeTimePosition polls the renderer status only while the dialog
	 * shows. TransportState treats NO_MEDIA_PRESENT as STOPPED and never leaves FORCED_STOP for
	 * anything but STOPPED. PostControlFalse reports the lost connection and dismisses the dialog.
	 */
	public void onRendererEvent(final String var, final String value) {
		System.out.println("--- PhotoView onRendererEvent >>> var:" + var);
		System.out.println("--- PhotoView onRendererEvent == value:" + value);
		synchronized (var) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					if (var.equals("RelativeTimePosition")) {
						if (mDailog.isShow()) {
							mTransportState = mRenderer.getCyberRemoteStatus();
							updatePlayState();
						}
					}

					if (var.equals("TransportState")) {
						String val;
						if (value.equals("NO_MEDIA_PRESENT")) {
							val = "STOPPED";
						} else {
							val = value;
						}
						String state;
						state = mTransportState;
						if (mTransportState.equals("FORCED_STOP")) {
							if (val.equals("STOPPED")) {
								mTransportState = val;
							}
						} else {
							mTransportState = val;
							if (val.equals("STOPPED")) {
								if (state.equals("UNDEFINED")) {
								} else {
								}
							}
						}
						updatePlayState();
					}else if(var.equals("PostControlFalse")){
						toast(getString(R.string.dlna_lost), false);
						mDailog.dismiss();
						System.out.println("---  onRendererEvent POST_CONTROL_FLASE == value:" + value);
					}
				}
			});
		}
	}
	
	/**
	 * Posts to the UI thread, so DisplayUpdater and other worker threads can call it; lng selects
	 * the long duration.
	 */
	public void toast(final String msg, final boolean lng) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), msg,
						lng == true ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	/**
	 * Times out the progress dialog: each pass sleeps UPDATER_INTERVAL*2 = 4000 ms. The counter
	 * rises only while a renderer is set and the dialog shows, and resets as soon as it is hidden.
	 * On the sixth consecutive pass, about 20 s after the dialog is first seen, it toasts and
	 * dismisses.
	 */
	class DisplayUpdater extends Thread {
		private static final int UPDATER_INTERVAL = 2000;// Millisecond
		long mLastUpdateTime = 0;
		long mMapLastUpdateTime = 0;
		int mDailogWaitingIndex = 0;
		boolean mFlag = false;
		@Override
		public void run() {
			while (!Thread.interrupted()) {
				if (mRenderer != null && mDailog.isShow()) {
					mDailogWaitingIndex++;
					System.out.println("--- mDailogWaitingIndex :" + mDailogWaitingIndex);
					if (mDailogWaitingIndex > 5) {
						toast("Dailog is time out." , false);
						mDailog.dismiss();
						mDailogWaitingIndex = 0;
					}
				}else if(mRenderer != null && !mDailog.isShow()){
					mDailogWaitingIndex = 0;
				}
				
				try {
					Thread.sleep(UPDATER_INTERVAL*2);
				} catch (InterruptedException e) {
					// An interrupt during the sleep, as sent by onDestroy, ends the loop.
					break;
				}
			}
		}
	}

}
