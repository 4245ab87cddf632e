/*
 * Lets the user play, pause, stop, seek and set the volume of one video on a networked renderer,
 * with every command carried out by a bound CyberService. Each command goes through bindService
 * with an action code. That builds a fresh ServiceConnection whose onServiceConnected calls the
 * binder, and every such connection is kept until onDestroy unbinds it. The service answers with
 * broadcasts, which ViedoPlayerReceiver and onRendererEvent turn into the transport state,
 * position and duration fields that updateButtonState and setCurrentPosition show. A
 * DisplayUpdater thread moves the shown position forward once a second while playing. The item to
 * play comes either from DIDL metadata in the intent or from a temporary playlist file matched by
 * resource.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.dlna.MediaObject;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.dlna.RendererIfc;
import com.drarano.dsmmedia.dlna.UpnpUtil;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.service.CyberService.myBinderClass;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.XmlPlaylist;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class VideoPlayer extends Activity
{
 /**
  * Null until the service or the spinner supplies a renderer; while null, the play button opens
  * the spinner instead of playing.
  */
 private RendererIfc mRenderer;
 /**
  * Filled from the service; spinner position p maps to entry p - 1 here, because spinner entry 0
  * is the cancel item.
  */
 private MediaQueue mRendererList;
 private Spinner mSpinner;
 private int mRendererSelectedIndex = -1;
 /**
  * UDN of the renderer picked in the spinner, sent to the service by the SET_RENDERER binding.
  */
 private String mRendererSelectedUdn = "";
 private TextView mDurationLeft, mDurationRight, mSongName;
 private SeekBar mDurationSeekBar;
 private ImageView mAlbumArt;
 private ImageView mVolumeIcon;
 private MediaObject mCurrentItem;
 private int mCheck = 0;
 /**
  * Starting volume on a 0–100 scale; the volume bar works in tenths, so 50 shows as 500 of 1000.
  */
 private int mVolume = 50;
 /**
  * Current volume on the 0–100 scale, taken from the volume bar or from the renderer;
  * controlCyberVolume sends this value.
  */
 private int mProgress = 50;
 /**
  * Last AVTransportURI value received in a renderer event.
  */
 private String mAVTransportURI = "";
 private int mCurrent = -1;
 private int mNext = -1;
 private int mTrack = 0;

 private ViedoPlayerReceiver mReceiver;
 private Intent mCyberServiceIntent;
 /**
  * Most recent connection built by a factory method; bindService reads it after binding to record
  * it in mServiceCons.
  */
 private ServiceConnection mServiceCon;
 // every connection bound, each unbound in onDestroy
 private ArrayList<ServiceConnection> mServiceCons = new ArrayList<ServiceConnection>();
 private MessageDialog mMessageDialog;
 private ProgressingDialog mDailog;
 private SeekBar mVolumeSeekBar;
 /**
  * Shown playback position in milliseconds, written by events, seeks, stop and the updater thread;
  * pause sends it cut to an int.
  */
 private long mCurrentPosition = 0;
 /**
  * Track length in milliseconds; zero or less means unknown, which blanks the right label and pins
  * the position bar at 0.
  */
 private long mDuration = 0;
 /**
  * UPnP transport state text such as PLAYING, STOPPED, PAUSED_PLAYBACK or FORCED_STOP; the empty
  * start value counts as not playing.
  */
 private String mTransportState = "";
 private DisplayUpdater mUpdater = null;
 private String mVideoMetaData = "";
 /**
  * True when the intent's extras mark a launch from the media server browser; it selects the
  * playlist-file lookup and the fixed artwork.
  */
 private boolean mMediaServerFlag = false;
 /**
  * Index handed to the service by tempVideoPlay; -1 when the extra is absent.
  */
 private int mMediaServerIndex = -1;
 public static final String EXT = ".didl";
 private boolean mUpdaterStopFlag = false;
 /**
  * Resource string used to find the matching entry in the temporary playlist file.
  */
 private String mMediaServerItemRes = "";
 private ImageButton mStopButton, mPauseButton, mPlayButton, mBackButton;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
   super.onCreate(savedInstanceState);
   setContentView(R.layout.video_controller);
   // The player screen is locked to portrait.
   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   System.out.println("--- VideoPlayer onCreate!!");
   // Registered before any binding; onDestroy unregisters it.
   registerReceiver();
   mDailog = new ProgressingDialog(this);
   mMessageDialog = new MessageDialog(this);
   // The callback runs only after onCreate returns, so mCurrentItem, set below, is in place before
   // getLastRenderer can start playback.
   bindService(SERVICE_CON_GET_LAST_RENDERER);
   setupGui();
   Bundle bundle = new Bundle();
   Intent intent = getIntent();
   // The empty Bundle is replaced at once by the intent extras, which may be null; then nothing is
   // loaded and the screen stays blank.
   bundle = intent.getExtras();
   if (bundle != null) 
   {
    mMediaServerFlag = bundle.getBoolean(MediaServerBrowserActivity.TAG , false);
    System.out.println("--- mMediaServerFlag :"+mMediaServerFlag);
    mMediaServerItemRes = bundle.getString("BrowserItemRes");
    System.out.println("--- VideoPlayer mMediaServerItemRes : "+mMediaServerItemRes);
    mMediaServerIndex = bundle.getInt("BrowserIndex" , -1);
    // Outside the browser the item is parsed from the DIDL string passed in the "VideoMetaData"
    // extra.
    if (!mMediaServerFlag)
    {
     mVideoMetaData = bundle.getString("VideoMetaData");
     System.out.println("--- mVideoMetaData :"+mVideoMetaData);
     mergeMetaData(mVideoMetaData);
    }
    else
    {
     // From the browser the item is looked up by resource in the saved playlist, and may come back
     // null.
     mCurrentItem = readTempPlaylist();
     updateGui(mCurrentItem);
    }
   }
   setTitle("onCreate");
   ExitApplication.getInstance().addActivity(this);
  }
  
  /**
   * Reads the playlist XML saved in the app's private file TEMP_FILE and returns the first entry
   * whose resource equals mMediaServerItemRes. It returns null when the file is missing, a read
   * fails, or no entry matches, and also when mMediaServerItemRes is null, since equals(null) is
   * false.
   */
  public MediaObject readTempPlaylist()
  {
    try 
    {
     FileInputStream fin = openFileInput(MediaServerBrowserActivity.TEMP_FILE);
     MediaQueue list = XmlPlaylist.read(fin);
     fin.close();
     for (MediaObject obj : list) 
     {
      if (obj.getRes().equals(mMediaServerItemRes))
       return obj;
     }
    }
    catch (FileNotFoundException e) 
    {
    } catch (IOException e)
    {
    }
    return null;
  }
  
  @Override
  protected void onDestroy()
  {
   if (mReceiver != null) 
   {
    unregisterReceiver(mReceiver);
   }
   // Ends the updater loop, either at its interrupted() check or by breaking sleep with
   // InterruptedException.
   mUpdater.interrupt();
   // Unbinds on the application context, the same context every bindService call used.
   for (ServiceConnection con : mServiceCons)
    getApplicationContext().unbindService(con);
   ExitApplication.getInstance().removeActivity(this);
   super.onDestroy();
  }

 /**
  * Action codes for bindService; each one picks which ServiceConnection factory gets bound.
  */
 private static final int SERVICE_CON_STOP = 0;
 private static final int SERVICE_CON_PLAY = 1;
 private static final int SERVICE_SP_CON_BUTTON_PLAY = 2;
 private static final int SERVICE_CON_PAUSE = 5;
 private static final int SERVICE_CON_GET_RENDERER_LIST = 10;
 private static final int SERVICE_CON_GET_PLAYLIST = 11;
 private static final int SERVICE_CON_SET_RENDERER = 12;
 private static final int SERVICE_CON_GET_PLAY_ITEM = 13;
 private static final int SERVICE_CON_SET_VOLUME = 14;
 private static final int SERVICE_CON_GET_RENDERER = 15;
 private static final int SERVICE_CON_GET_LAST_RENDERER = 16;

 /**
  * Takes no arguments, so it does not replace Activity.registerReceiver; it listens for both
  * service broadcasts and connectivity changes.
  */
 private void registerReceiver()
 {
  mReceiver = new ViedoPlayerReceiver();
  IntentFilter filter = new IntentFilter();
  filter.addAction(CyberService.CYBER_SERVICE_ACTION);
  filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
  registerReceiver(mReceiver, filter);
 }

 private void setupButtons()
 {
  mBackButton = (ImageButton) findViewById(R.id.backButton);
  mBackButton.setOnClickListener(new View.OnClickListener()
  {
   public void onClick(View v)
   {
    onBackPressed();
   }
  });
  mPlayButton = (ImageButton) findViewById(R.id.play_btn);
  mPlayButton.setOnClickListener(new View.OnClickListener()
  {
   public void onClick(View v)
   {
    // With no renderer yet the spinner opens; choosing one sends SET_RENDERER but does not start
    // playback.
    if (mRenderer == null)
     mSpinner.performClick();
    else
    {
     // The preparing dialog stays up until PLAYING is seen, the service sends flag 45 or 46,
     // PostControlFalse arrives, or videoPlay finds no item.
     mDailog.show("", getString(R.string.preparing));
     bindService(SERVICE_CON_PLAY);
    }
   }
  });
  mStopButton = (ImageButton) findViewById(R.id.stop_btn);
  mStopButton.setOnClickListener(new View.OnClickListener()
  {
   public void onClick(View v)
   {
    // The STOP code sets the state to STOPPED and the position to 0 at once, before the service
    // acts.
    bindService(SERVICE_CON_STOP);
   }
  });
  mPauseButton = (ImageButton) findViewById(R.id.pause_btn);
  mPauseButton.setOnClickListener(new View.OnClickListener()
  {
   public void onClick(View v)
   {
    bindService(SERVICE_CON_PAUSE);
   }
  });
 }

 private void setupOtherView()
 {
  mAlbumArt = (ImageView) findViewById(R.id.videoAlbumArt);
  mDurationRight = (TextView) findViewById(R.id.duration_right);
  mDurationLeft = (TextView) findViewById(R.id.duration_left);
  mVolumeIcon = (ImageView) findViewById(R.id.volume_icon);
  mVolumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.volume_high2));
  mSongName = (TextView) findViewById(R.id.songName);
 }

 private void setupSeekBar()
 {
  mVolumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
  // Range of 1000 gives ten steps per volume unit, so volume 50 becomes progress 500.
  mVolumeSeekBar.setMax(1000);
  mVolumeSeekBar.setProgress(mVolume * 10);

  mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
  {
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
   {
    // Integer division drops the tenths: progress 537 becomes volume 53, and controlVolumeSeekbar
    // then snaps the bar to 530.
    mProgress = progress / 10;
    controlVolumeSeekbar(mProgress);
   }
   public void onStartTrackingTouch(SeekBar seekBar)
   {
   }
   public void onStopTrackingTouch(SeekBar seekBar)
   {
    // Volume reaches the service only when the finger lifts, not on every move.
    controlVolumeSeekbar(mProgress);
    bindService(SERVICE_CON_SET_VOLUME);
   }
  });
 

 mDurationSeekBar = (SeekBar) findViewById(R.id.duration_seekbar);
 mDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
 {
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
   // Seeks are acted on only while PLAYING; a release in any other state is ignored.
   if (isPlaying()) 
   {
    if (mRenderer.isSeekable() == false) 
    {
     Toast.makeText(VideoPlayer.this.getBaseContext(), "" + mRenderer.isSeekable(), Toast.LENGTH_SHORT);
    } 
    else 
    {
     long max = seekBar.getMax();
     long pos = seekBar.getProgress();
     // Maps bar progress to milliseconds; with duration 600000, max 100 and progress 25 this gives
     // 150000.
     long seek_to = mDuration * pos / max;
     mRenderer.seekTo(seek_to);
     // Sets the local position right away so the updater thread keeps counting from the seek
     // point.
     mCurrentPosition = seek_to;
    }
   }
  }
 });
 }

 private void setupGui()
 {
  mSpinner = (Spinner) findViewById(R.id.playerSpinnner);
  mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
  // The item listener is set before the list is loaded, so selections made after the adapter
  // arrives are handled.
  bindService(SERVICE_CON_GET_RENDERER_LIST);
  setupButtons();
  setupSeekBar();
  setupOtherView();
  // Started once per activity; it runs until onDestroy interrupts it.
  mUpdater = new DisplayUpdater();
  mUpdater.start();
  if (mRenderer != null)
  {
   mTransportState = mRenderer.getCyberRemoteStatus();
   System.out.println("--- setupGui mTransportState: "+mTransportState);
  }
 }

 /**
  * Leaving the player always asks the service to stop playback first.
  */
 @Override
 public void onBackPressed()
 {
  bindService(SERVICE_CON_STOP);
  finish();
 }

 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event)
 {
  // Only the back key is handled here, so it also sends stop; other keys fall through to the
  // default handling.
  boolean handled = false;
  switch (keyCode) 
  {
  case KeyEvent.KEYCODE_BACK:
   onBackPressed();
   handled = true;
   break;
  }

  if (!handled)
   handled = super.onKeyDown(keyCode, event);
  return handled;
 }

 /**
  * Returns the first visible row index as x and that row's top pixel offset as y, with 0 when the
  * list has no children.
  */
 @SuppressWarnings("unused")
 private Point getPosition(ListView list)
 {
  int i = list.getFirstVisiblePosition();
  View v = list.getChildAt(0);
  int top = (v == null) ? 0 : v.getTop();
  return new Point(i, top);
 }

 /**
  * Takes volume on the 0–100 scale; zero or negative shows the low icon with an empty bar,
  * otherwise the bar is set to vol * 10.
  */
 public void controlVolumeSeekbar(int vol)
 {
  System.out.println("controlVolumeSeekbar vol-->" + " " + vol);
  if (vol > 0)
  {
   mVolumeSeekBar.setProgress(vol * 10);
   mVolumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.volume_high2));
  }
  else
  {
   mVolumeSeekBar.setProgress(0);
   mVolumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.volue_low2));
  }
 }

 private ServiceConnection getRendererList()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    mRendererList = ((myBinderClass) service).getCyberRendererList();
    System.out.println("--- getRendererList size:" + mRendererList.size());
    // One extra slot holds the cancel entry at index 0; friendly names follow in list order.
    String[] array = new String[mRendererList.size() + 1];
    int position = 0;
    array[position++] = getString(R.string.cancel_select);
    for (int i = 0; i < mRendererList.size(); i++)
    {
     array[position++] = mRendererList.get(i).getDevice().getFriendlyName();
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(VideoPlayer.this, R.layout.spinner_item, array);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinner.setAdapter(adapter);
    // The spinner opens by itself when no renderer is known. The listener ignores position 0, so
    // the default selection made after setAdapter changes nothing.
    if (mRenderer == null)
    {
     System.out.println("--- getRendererList mRenderer is null 7777777");
     mSpinner.performClick();
    }
   }

   public void onServiceDisconnected(ComponentName name)
   {
   }
  };
  return mServiceCon;
 }

 /**
  * Only asks for play again through a new service binding.
  */
 private void deletePosition()
 {
  bindService(SERVICE_CON_PLAY);
 }

 /**
  * Hands the whole current item to the service to play.
  */
 private ServiceConnection videoPlay()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    // Without an item there is nothing to play, and the preparing dialog closes.
    if (mCurrentItem == null)
    {
     mDailog.dismiss();
     return;
    }
    System.out.println("--- videoPlay :"+mCurrentItem.getRes());
    ((myBinderClass) service).videoPlay(mCurrentItem);
   }
   public void onServiceDisconnected(ComponentName name)
   {
   }
  };
  return mServiceCon;
 }

 /**
  * Plays by mMediaServerIndex in the service's list instead of by item; mCurrentItem is used only
  * for the log line.
  */
 private ServiceConnection tempVideoPlay()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    System.out.println("--- videoPlay :"+mCurrentItem.getRes());
    ((myBinderClass) service).mediaServerVideoPlay(mMediaServerIndex);
   }
   public void onServiceDisconnected(ComponentName name)
   {
   }
  };
  return mServiceCon;
 }

 /**
  * Builds a connection that tells the service to stop playback.
  */
 private ServiceConnection stop()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    ((myBinderClass) service).stop();
   }
   public void onServiceDisconnected(ComponentName name)
   {
   }
  };
  return mServiceCon;
 }

 /**
  * Tells the service the chosen renderer by UDN, then reads that renderer's volume into the bar.
  */
 private ServiceConnection sendToServerRendererIndex()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    ((myBinderClass) service).setVideoRendererIndex(mRendererSelectedUdn);
    mProgress = mRenderer.getRemoteVolume();
    controlVolumeSeekbar(mProgress);
   }
   public void onServiceDisconnected(ComponentName name)
   {
    mServiceCon = null;
   }
  };
  return mServiceCon;
 }

 /**
  * Stores the service's current item without refreshing the screen.
  */
 private ServiceConnection getCurrentItem()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    mCurrentItem = ((myBinderClass) service).getCurrentItem();

   }
   public void onServiceDisconnected(ComponentName name)
   {
    mServiceCon = null;
   }
  };
  return mServiceCon;
 }

 private ServiceConnection controlCyberVolume()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    ((myBinderClass) service).controlVolume(mProgress);
   }
   public void onServiceDisconnected(ComponentName name)
   {
   }
  };
  return mServiceCon;
 }

 /**
  * Sends the shown position cut to an int of milliseconds, for example 90500.
  */
 private ServiceConnection pause()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    ((myBinderClass) service).pause((int)mCurrentPosition);
   }
   public void onServiceDisconnected(ComponentName name)
   {
   }
  };
  return mServiceCon;
 }

 /**
  * Builds a connection that takes the service's main renderer as the current renderer.
  */
 private ServiceConnection getMainRenderer()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    mRenderer = ((myBinderClass) service).getMainRenderer();
   }
   public void onServiceDisconnected(ComponentName name)
   {
   }
  };
  return mServiceCon;
 }

 /**
  * Reuses the service's last video renderer. If there is one, it shows the preparing dialog, syncs
  * the volume bar and sends a second binding, PLAY, from inside this callback.
  */
 private ServiceConnection getLastRenderer()
 {
  mServiceCon = new ServiceConnection()
  {
   public void onServiceConnected(ComponentName name, IBinder service)
   {
    mRenderer = ((myBinderClass) service).getVideoRenderer();
    if (mRenderer != null)
    {
     System.out.println("--- getLastRenderer mRenderer name: "+mRenderer.getFriendlyName());
     mDailog.show("", getString(R.string.preparing));
     mProgress = mRenderer.getRemoteVolume();
     controlVolumeSeekbar(mProgress);
     bindService(SERVICE_CON_PLAY);
    }
   }
   public void onServiceDisconnected(ComponentName name)
   {
   }
  };
  return mServiceCon;
 }

 /**
  * Every call creates a fresh ServiceConnection and binds through the application context.
  * mServiceCon only holds the latest one; mServiceCons keeps them all for onDestroy. The requested action runs later, in onServiceConnected,
  * not before this method returns.
  */
 private void bindService(int index)
 {
  // A new intent is built for every call, all aimed at CyberService.
  mCyberServiceIntent = new Intent(this, com.drarano.dsmmedia.service.CyberService.class);
  switch (index)
  {
  case SERVICE_CON_GET_RENDERER_LIST:
   getApplicationContext().bindService(mCyberServiceIntent, getRendererList(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_CON_PLAY:
   getApplicationContext().bindService(mCyberServiceIntent, videoPlay(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_SP_CON_BUTTON_PLAY:
   getApplicationContext().bindService(mCyberServiceIntent, tempVideoPlay(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_CON_STOP:
   // Stopping resets the state and position before the binding, so isPlaying turns false and the
   // updater stops advancing at once.
   mTransportState = "STOPPED";
   setCurrentPosition(0);
   getApplicationContext().bindService(mCyberServiceIntent, stop(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_CON_PAUSE:
   getApplicationContext().bindService(mCyberServiceIntent, pause(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_CON_GET_PLAY_ITEM:
   getApplicationContext().bindService(mCyberServiceIntent, getCurrentItem(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_CON_SET_RENDERER:
   getApplicationContext().bindService(mCyberServiceIntent, sendToServerRendererIndex(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_CON_SET_VOLUME:
   getApplicationContext().bindService(mCyberServiceIntent, controlCyberVolume(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_CON_GET_RENDERER:
   getApplicationContext().bindService(mCyberServiceIntent, getMainRenderer(), Context.BIND_AUTO_CREATE);
   break;
  case SERVICE_CON_GET_LAST_RENDERER:
   getApplicationContext().bindService(mCyberServiceIntent, getLastRenderer(), Context.BIND_AUTO_CREATE);
   break;
  }
  // An unknown code binds nothing and leaves mServiceCon as the previous connection, which the
  // contains check keeps from being added twice.
  if (mServiceCon != null && !mServiceCons.contains(mServiceCon))
   mServiceCons.add(mServiceCon);
 }

 /**
  * Enables the buttons that fit the current transport state: PLAYING blocks Play, STOPPED allows
  * only Play, PAUSED_PLAYBACK blocks Pause, and any other state enables all three.
  */
 public void updateButtonState()
 {
  System.out.println("--- updateButtonState mTransportState: "+mTransportState);
  if (mTransportState.equals("PLAYING")) 
  {
   mPlayButton.setClickable(false);
   mPauseButton.setClickable(true);
   mStopButton.setClickable(true);
   // Reaching PLAYING is what normally closes the preparing dialog opened by Play or
   // getLastRenderer.
   mDailog.dismiss();
  } 
  else if (mTransportState.equals("STOPPED")) 
  {
   mPlayButton.setClickable(true);
   mPauseButton.setClickable(false);
   mStopButton.setClickable(false);
  } 
  else if (mTransportState.equals("PAUSED_PLAYBACK"))
  {
   mPlayButton.setClickable(true);
   mPauseButton.setClickable(false);
   mStopButton.setClickable(true);
  } 
  else
  {
   mPlayButton.setClickable(true);
   mPauseButton.setClickable(true);
   mStopButton.setClickable(true);
  }
 }

 /**
  * A null item only logs. Otherwise it sets the duration from the res@duration metadata, the title
  * and the artwork, then resets the position display to 0.
  */
 private void updateGui(MediaObject mo) 
 {
  if (mo == null)
  {
   System.out.println("--- updateGui mo is null:"+mo);
  }
  else
  {
   mDuration = UpnpUtil.upnp2ms(mo.getMetaData("res@duration"));
   mSongName.setText(mo.getTitle());
   if (mMediaServerFlag)
    mAlbumArt.setImageResource(R.drawable.videostreaming_180x212);
   else
   {
    // Items not from the browser have their resource read as a local path after its first seven
    // characters; when no thumbnail can be made, the fixed image is used.
    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mo.getRes().substring(7),MediaStore.Images.Thumbnails.MINI_KIND);
    if ( bitmap == null)
     mAlbumArt.setImageResource(R.drawable.videostreaming_180x212);
    else
     mAlbumArt.setImageBitmap(bitmap);
   }
   setCurrentPosition(0);
  }
 }

 /**
  * Cuts the text at the first ';' at or after index 40 and adds " ...". With ';' at 45 the first
  * 45 characters are kept; shorter text is returned unchanged.
  */
 private static String trimArtist(String artist)
 {
  int n = artist.indexOf(';', 40);
  if (n > 0)
  {
   artist = artist.substring(0, n) + " ...";
  }
  return artist;
 }

 private String time_format(long ms)
 {
  String tf = null;
  // Rounds to the nearest second: 61499 ms becomes 61999, then 61 s, shown as "01:01".
  int sec = (int) (ms + 500) / 1000;
  int min = sec / 60;
  sec -= 60 * min;
  // Minutes below ten get a leading zero, and there is no hours field, so 3725000 ms shows as
  // "62:05".
  if (min < 10)
  {
   tf = String.format("0%d:%02d", min, sec);
  }
  else
  {
   tf = String.format("%d:%02d", min, sec);
  }
  return tf;
 }

 /**
  * Turns a UPnP time string into milliseconds with UpnpUtil.upnp2ms before storing it.
  */
 public void setCurrentPosition(String upnp_pos)
 {
  setCurrentPosition(UpnpUtil.upnp2ms(upnp_pos));
 }

 public void setCurrentPosition(long pos)
 {
  // The field is written on the calling thread, which may be the updater thread; only the view
  // updates are posted to the UI thread.
  mCurrentPosition = pos;
  final long fpos = pos;
  runOnUiThread(new Runnable()
  {
   public void run()
   {
    mDurationLeft.setText(time_format(fpos));
    mDurationRight.setText((mDuration > 0) ? time_format(mDuration) : "    ");
    if (mDuration > 0)
    {
     // Scales the position to the bar's range: 150000 ms of 600000 with max 100 gives 25.
     int pos = (int) (((float) fpos) * (float) mDurationSeekBar.getMax() / mDuration);
     mDurationSeekBar.setProgress(pos);
    }
    else
    {
     mDurationSeekBar.setProgress(0);
    }
   }
  });
 }

 public boolean isPlaying()
 {
  return mTransportState.equals("PLAYING");
 }

 /**
  * Parses the DIDL text into a MediaObject and shows it as the current item.
  */
 private void mergeMetaData(String didl)
 {
  MediaObject obj = new MediaObject(didl);
  if (obj != null)
  {
   mCurrentItem = obj;
   updateGui(mCurrentItem);
  }
 }

 public void toast(final String msg, final boolean lng)
 {
  runOnUiThread(new Runnable()
  {
   public void run()
   {
    Toast toast = Toast.makeText(getApplicationContext(), msg, (lng ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
    toast.show();
   }
  });
 }

 public class ViedoPlayerReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   System.out.println("--- ViedoPlayerReceiver  OnReceiver intent : " + intent.getAction());
   // The wifi-lost dialog opens only when neither the mobile nor the wifi network is connected.
   if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
   {
    ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    // a device may lack a mobile or wifi interface, in which case its info is null
    if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected()))
    {
     System.out.println("--- CyberService no netWork ");
     mMessageDialog.showWifiLostDialog();
    }
   }
   if (intent.getAction().equals(CyberService.CYBER_SERVICE_ACTION))
   {
    Bundle bundle = intent.getExtras();
    // A broadcast without the flag gets -1, which matches no case.
    int flag = bundle.getInt(CyberService.BUNDLE_TYPE_FLAG, -1);
    System.out.println("--- ViedoPlayerReceiver flag :" + flag);
    switch (flag)
    {
    case 98:
     Toast.makeText(getBaseContext(), "----", Toast.LENGTH_SHORT);
     break;
    case 3:
     bundle.getInt("mCurrent", -1);
     break;
    // Flag 10 carries a renderer variable name and value, passed on to onRendererEvent.
    case 10:
     bundle = intent.getExtras();
     final String var = bundle.getString("RendererEventVar");
     final String val = bundle.getString("RendererEventval");
     onRendererEvent(var, val);
     break;
    // Flag 0 closes the player; 45 and 46 end the preparing wait, and 46 also reports the lost
    // connection.
    case 0:
     finish();
     break;
    case 45:
     mDailog.dismiss();
     break;
    case 46:
     mDailog.dismiss();
     Toast.makeText(VideoPlayer.this, "DLNA connection has been interrupted.", Toast.LENGTH_SHORT).show();
     break;
    }
   }
  }
 }
 
 /**
  * Handles one renderer variable change on the UI thread: position, lost control, transport state,
  * duration or transport URI. Other names are ignored.
  */
 public void onRendererEvent(final String var, final String val)
 {
  System.out.println("--- VideoPlayer onRendererEvent >>> var:"+var);
  System.out.println("--- VideoPlayer onRendererEvent == value:"+val);
  synchronized (var)
  {
   runOnUiThread(new Runnable()
   {
    public void run()
    {
     if (var.equals("RelativeTimePosition"))
     {
      setCurrentPosition(val);
      // While the preparing dialog is showing, each position event also reads the renderer's
      // state, so the dialog closes as soon as PLAYING is seen.
      if (mDailog.isShow())
      {
       mTransportState = mRenderer.getCyberRemoteStatus();
       updateButtonState();         
      }
     } 
     else if (var.equals("PostControlFalse"))
     {
      toast(getString(R.string.dlna_lost), false);
      mDailog.dismiss();
      System.out.println("---  onRendererEvent POST_CONTROL_FLASE == value:"+val);
     } 
     else if (var.equals("TransportState")) 
     {
      String value = val;
      // NO_MEDIA_PRESENT is handled as STOPPED.
      if (value.equals("NO_MEDIA_PRESENT"))
       value = "STOPPED";
      String state = mTransportState;
      boolean call_next = false;
      // After FORCED_STOP only a STOPPED report replaces the state, and it does not trigger a stop
      // request.
      if (mTransportState.equals("FORCED_STOP"))
      {
       if (value.equals("STOPPED"))
       {
        mTransportState = value;
        System.out.println("--- onRendererEvent mTransportState: "+mTransportState);
       }
      }
      else
      {
       mTransportState = value;
       // A STOPPED report after any state except UNDEFINED sends stop. PLAYING to STOPPED sends
       // it, and so does the empty start state; UNDEFINED to STOPPED does not.
       if ((value.equals("STOPPED")) && !state.equals("UNDEFINED")) 
        call_next = true;
      }
      if (call_next)
      {
       bindService(SERVICE_CON_STOP);
      }
      updateButtonState();
     }
     else if (var.equals("CurrentTrackDuration"))
     {
      long duration = UpnpUtil.upnp2ms(val);
      // The renderer's duration is used only when none is known yet, so the metadata duration
      // wins.
      if ((duration > 0) && (mDuration <= 0))
      {
       mDuration = duration;
      }
     } 
     else if (var.equals("AVTransportURI"))
     {
      System.out.println("--- mAVTransportURI : "+mAVTransportURI);
      System.out.println("--- value : "+val);
      // A new URI is recorded; a repeated one changes nothing.
      if (!mAVTransportURI.equals(val))
      {
       mAVTransportURI = val;
       val.equals("");
      }
     }
    }
   });
  }
 }

 /**
  * Once a second while PLAYING, adds 1000 ms to the shown position and asks the renderer for its
  * real position every five seconds. Once the position passes a known duration, it asks the
  * renderer every second, with true, and stops adding time.
  */
 class DisplayUpdater extends Thread
 {
  private static final int UPDATER_INTERVAL = 5 * 1000;
  /**
   * Starts at 0, so the first playing tick already passes the five-second check and polls the
   * renderer.
   */
  long mLastUpdateTime = 0;
  long mMapLastUpdateTime = 0;
  boolean mFlag = false;

  @Override
  public void run()
  {
   while (true)
   {
    // interrupted() also clears the flag; the loop exits either here or when sleep is interrupted.
    if (interrupted())
     break;
    long current = System.currentTimeMillis();
    if (isPlaying())
    {
     System.out.println("--- VideoPlayer isPlaying");
     if ((mDuration > 0) && (mCurrentPosition > mDuration)) {
      System.out.println("--- VideoPlayer getCurrentPosition 11");
      mRenderer.getCurrentPosition(true);
      mLastUpdateTime = current;
     } 
     else 
     {
      // Estimated advance between renderer reports; the next RelativeTimePosition event corrects
      // it.
      setCurrentPosition(mCurrentPosition + 1000);

      if (current >= (mLastUpdateTime + UPDATER_INTERVAL)) {
       System.out.println("--- VideoPlayer getCurrentPosition 22");
       mRenderer.getCurrentPosition(false);
       mLastUpdateTime = current;
      }
     }
    }
    try {
     Thread.sleep(1000);
    } catch (InterruptedException e) {
     break;
    }
   }
  }
 }

 /**
  * Position 0, the cancel entry, does nothing; any other position selects renderer position - 1
  * from mRendererList.
  */
 class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
 {
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
   System.out.println("--- VideoPlayer Spinner position : "+position);
   System.out.println("--- VideoPlayer Spinner mRendererSelectedIndex : "+mRendererSelectedIndex);
   if (position != 0)
   {
    int mapIndex = position - 1;
    // Compares by reference, so picking the renderer already in use sends nothing.
    if (mRenderer != mRendererList.get(mapIndex).getDevice())
    {
     if (mRenderer != null)
     {
      // A renderer that was already chosen is told to stop before the new one is set.
      bindService(SERVICE_CON_STOP);
     }
     mRenderer = ((RendererIfc) mRendererList.get(mapIndex).getDevice());
     // The UDN is saved before binding because sendToServerRendererIndex reads it when the
     // connection completes.
     mRendererSelectedUdn = mRenderer.getUDN();
     bindService(SERVICE_CON_SET_RENDERER);
    }
   }
  }

  public void onNothingSelected(AdapterView<?> parent)
  {
  }
 }
}
