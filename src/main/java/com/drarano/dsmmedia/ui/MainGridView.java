/*
 * The app's main menu, a three-column icon grid whose entries depend on a device type taken from
 * the launching intent. onCreate builds the grid from two parallel drawable arrays, and a click on
 * a grid position opens a browser, a dialog, a settings screen or a key-code send. onResume binds
 * to CyberService, and the connection callback stores the playing state in preferences and shows
 * or hides the now-playing button through handler. onStop unbinds that connection. A connectivity
 * receiver shows a Wi-Fi-lost dialog when neither mobile nor Wi-Fi is connected. Back broadcasts
 * to CyberService, clears preferences and finishes, and onDestroy then exits the whole app.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.SendKeyCodeRunnable;

import java.util.ArrayList;
import java.util.HashMap;

public class MainGridView extends Activity  implements View.OnClickListener {
    
    public Handler launchingHandler;
    private DisplayMetrics mMetrics;
    private Button    mNowPlayingButton;    
    private TextView mTitle;    
    private final int mPhotoIndex          = 0;
    private final int mMusicIndex          = 1;
    private final int mVideoIndex          = 2;
    private final int mMediaServerIndex    = 3;
    private final int mRadioIndex          = 4;
    private final int mSettingIndex        = 5;
    private final int mMiracastIndex       = 6;    
    
    private SharedPreferences               mPrefs;
    private MessageDialog                   mMessageDialog;
    /**
     * This holds the last mode reported by CyberService in onServiceConnected. The now-playing
     * button uses it to pick which player to open.
     */
    private int nowPlayingMode              = 0;
    private ServiceConnection               mServiceCon;
    /**
     * Only the onBackPressed thread sets this to true, so only a back-press exit makes onDestroy
     * call ExitApplication.exit().
     */
    private boolean                         mAppFinish = false;
    
    private String mDeviceType              = "";
    private MainGridVieweReceiver           mReceiver;
 
    //可供切換的圖檔
    private  int[] mMainFunctionIcon = new int[]{
    	R.drawable.photos, 
    	R.drawable.music,     
        R.drawable.video,
        R.drawable.media_server,
        R.drawable.iradio,
        R.drawable.setting,
        R.drawable.dlna_switch
    };
    
    //可供切換的圖檔
    private  int[] mMainFunctionButton = new int[]{
    	R.drawable.photos_btn, 
    	R.drawable.music_btn,     
        R.drawable.video_btn,
        R.drawable.media_server_btn,
        R.drawable.iradio_btn,
        R.drawable.btn_control,
        R.drawable.btn_switch
    };     
    /** Called when the activity is first created. */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {            
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_grid_view);        
        
        GridView gridView = (GridView) findViewById(R.id.gridImageView);        
        // With three columns, the full seven icons take three rows.
        gridView.setNumColumns(3);
        
        registerReceiver();
        mNowPlayingButton = (Button) findViewById(R.id.nowPlayingButton); 
        mMetrics = new DisplayMetrics();    
        mTitle  = (TextView)findViewById(R.id.titil); 
        mTitle.setText("Multimedia");
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);         
        mPrefs  = PreferenceManager.getDefaultSharedPreferences(MainGridView.this);
        mMessageDialog = new MessageDialog(this);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras(); 
        if(bundle!=null){
            mDeviceType = bundle.getString(ConnectingActivity.DEVICE_TYPE);                
            // When extras are present, the title shows the device type in place of "Multimedia".
            mTitle.setText(mDeviceType);
            
            SharedPreferences.Editor editor = mPrefs.edit();
            // The type is saved under "DeviceType", but onBackPressed later clears every default
            // preference, this key included.
            editor.putString("DeviceType", mDeviceType);
            editor.commit();                           
        } 
        //Start : 根據設備型號顯示 不同Icon
        ArrayList<HashMap<String, Object>> gridItems  = new ArrayList<HashMap<String, Object>>();   
        HashMap<String, Object> map ;
        for (int i=0;i<mMainFunctionIcon.length;i++){
            map = new HashMap<String, Object>();  
            // && binds tighter than ||, so there are two separate skip rules: the setting icon is
            // dropped when no device type came in, and the switch icon is dropped unless the type
            // is DSM260. For example, an empty type drops both and leaves 5 items, DSM331 drops
            // only the switch and leaves 6, and DSM260 keeps all 7.
            if(mDeviceType.equals("") && mMainFunctionIcon[i]==R.drawable.setting
               ||!mDeviceType.equals("DSM260") && mMainFunctionIcon[i]==R.drawable.dlna_switch){
                continue;
            }
            // These keys must match the from-array given to SimpleAdapter below, and index i of
            // both arrays describes the same entry.
            map.put("ItemImage", mMainFunctionIcon[i]);
            map.put("ItemButton", mMainFunctionButton[i]);
            gridItems.add(map);
        
        } 
        // SimpleAdapter binds each key to the view id at the same index, so ItemImage goes to
        // gridItemImage and ItemButton goes to gridItemButton.
        SimpleAdapter iconItems = new SimpleAdapter(this,gridItems,R.layout.grid_item,
                                                    new String[]{"ItemImage","ItemButton"}  ,
                                                    new int[]{R.id.gridItemImage,R.id.gridItemButton});
         //End : 根據設備型號顯示 不同Icon
        gridView.setAdapter(iconItems);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
                // position is an index into gridItems, not into the icon arrays. The skip rules
                // only ever drop trailing entries (index 5, or 5 and 6), so positions still equal
                // array indices. For example, for DSM331 there are 6 items and position 5 is the
                // device setting.
                switch (position){
                    
                    case 0: //Photos                    
                        Intent photoGridViewIntent = new Intent();
                        photoGridViewIntent.setClass(MainGridView.this,PhotoGridView.class);
                        startActivity(photoGridViewIntent);    
                        break;                    
                        
                    case 1: //Music
                        libnraryDialog();
                        break;
                        
                   // Video reuses MusicBrowserActivity and only changes the UPnP class string
                   // passed as BrowserMediaType.
                   case 2: //Movies
                        Intent MusicBrowserIntent = new Intent();
                        MusicBrowserIntent.setClass(MainGridView.this,MusicBrowserActivity.class);                        
                        Bundle bundle = new Bundle();  
                        bundle.putString("BrowserMediaType","object.container.video");                        
                        MusicBrowserIntent.putExtras(bundle);                       
                        startActivity(MusicBrowserIntent);    
                        break;
                        
                    case 3: //Media Server
                        Intent MediaServerBrowserIntent = new Intent();
                        MediaServerBrowserIntent.setClass(MainGridView.this,MediaServerBrowserActivity.class);                        
                        startActivity(MediaServerBrowserIntent);    
                        break;
                    
                    case 4: //Radio
                        Intent RadioBrowserIntent = new Intent();
                        RadioBrowserIntent.setClass(MainGridView.this,RadioBrowserActivity.class);                        
                        startActivity(RadioBrowserIntent);    
                        break;
                        
                    case 5: //Device Setting
                        // Any type not matched in deviceSetting opens nothing.
                        deviceSetting(mDeviceType);
                        
                        break;
                    case 6 :
                    	// The key code is sent on a new thread so that the send stays off the main
                    	// thread.
                    	String command = "604";
                    	new Thread(new SendKeyCodeRunnable(MainGridView.this,command)).start();
                    	break;                                            
                }
            }
        });
         
         mNowPlayingButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View vw) {
                 System.out.println("--- nowPlayingButton :" + nowPlayingMode);
                // Clicks in any other mode, STANDBY included, do nothing. In STANDBY the button is
                // also hidden through handler.
                if (nowPlayingMode==CyberService.MUSIC_PLAYING){
                    Intent MusicPlayerActivityIntent = new Intent();
                    MusicPlayerActivityIntent.setClass(MainGridView.this,MusicPlayerActivity.class);
                    startActivity(MusicPlayerActivityIntent);
                } else if(nowPlayingMode==CyberService.IRADIO_PLAYING){
                    Intent RadioPlayerIntent = new Intent();
                    RadioPlayerIntent.setClass(MainGridView.this,RadioPlayer.class);
                    startActivity(RadioPlayerIntent);
                }
             }
         });
        
        
        setTitle("onCreate");				
       
        ExitApplication.getInstance().addActivity(this);
    }
    
	/**
	 * The receiver is registered in onCreate and unregistered in onDestroy, so it lives as long as
	 * the activity does.
	 */
	private void registerReceiver(){
        mReceiver = new MainGridVieweReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);        
        registerReceiver(mReceiver, filter);	
	}
    
    private void deviceSetting(String deviceID){        
        // The literal sits on the left of equals, so a null id falls through every branch without
        // a call on null. The four DSM33x/31x types all share Device332Activity, and only DSM260
        // has its own screen.
        if ("DSM331".equals(deviceID)) {
            Intent intent331 = new Intent();
            intent331.setClass(this, Device332Activity.class);
            startActivity(intent331);            
        } else if ("DSM332".equals(deviceID)) {
            Intent intent332 = new Intent();
            intent332.setClass(this, Device332Activity.class);
            startActivity(intent332);            
        } else if ("DSM310".equals(deviceID)) {
            Intent intent310 = new Intent();
            intent310.setClass(this, Device332Activity.class);
            startActivity(intent310);            
        } else if ("DSM312".equals(deviceID)) {    
            Intent intent332 = new Intent();
            intent332.setClass(this, Device332Activity.class);
            startActivity(intent332);        
        } else if ("DSM260".equals(deviceID)) {            
            Intent intent260 = new Intent();
            intent260.setClass(this, DSM260Activity.class);
            startActivity(intent260);    
        }

        
    }
    
    @Override
    public void onClick(View v) {}
    
    /**
     * A new connection object is built on each onResume and kept in mServiceCon. onStop passes
     * that same object to unbindService, so binds and unbinds pair up one to one.
     */
    private ServiceConnection isRendererPlaying() {
        mServiceCon = new ServiceConnection() { 
            public void onServiceConnected(ComponentName className, IBinder service) {                
                // A mode other than the three checked below leaves both the preferences and the
                // button unchanged.
                nowPlayingMode = ((CyberService.myBinderClass) service).typeIsPlaying();                
                if (nowPlayingMode==CyberService.STANDBY){
                    System.out.println("--- MainGridView isRendererPlaying --- STANDBY");                    
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // STANDBY clears both flags. Each playing branch sets only its own flag to
                    // true and leaves the other one as it was.
                    editor.putBoolean("MusicNowPlayingFlag", false);
                    editor.putBoolean("RadioNowPlayingFlag", false);
                    editor.commit();   
                    handler.sendEmptyMessage(0);                     
                } else if (nowPlayingMode==CyberService.MUSIC_PLAYING){
                    System.out.println("--- MainGridView isRendererPlaying --- MUSIC_PLAYING");                  
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("MusicNowPlayingFlag", true);                
                    editor.commit(); 
                    handler.sendEmptyMessage(1); 
                } else if (nowPlayingMode==CyberService.IRADIO_PLAYING){        
                    System.out.println("--- MainGridView isRendererPlaying --- IRADIO_PLAYING");
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("RadioNowPlayingFlag", true);                
                    editor.commit(); 
                     handler.sendEmptyMessage(1); 
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                mServiceCon = null;
            } 
        };
        return mServiceCon;
    }
    
    /**
     * The handler is created as a field initializer, on the thread that builds the activity, and
     * its messages run on that thread's Looper. Message 0 hides the button but keeps its layout
     * space, 1 shows it, and any other value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println(""+msg.what);
            switch (msg.what) {
                case 0:                    
                    mNowPlayingButton.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    mNowPlayingButton.setVisibility(View.VISIBLE);
                    break;               
            }
        }
    };
    
    @Override
    protected void onDestroy() {
        System.out.println("--- MainGridView onDestroy mAppFinish: " + mAppFinish);        
        setTitle("onDestroy");
        
        ExitApplication.getInstance().removeActivity(this);
        // This matches the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        if(mAppFinish){
            ExitApplication.getInstance().exit();
        }
        
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        unbindService(mServiceCon);
        super.onStop();
    }
    
    @Override
    protected void onResume() { 
        System.out.println("--- MainGridView onResume ---");  
        Intent mCyberServiceIntent = new Intent(this, com.drarano.dsmmedia.service.CyberService.class);       
        // The bind uses BIND_AUTO_CREATE, so CyberService is created if it is not already running.
        bindService(mCyberServiceIntent, isRendererPlaying() , BIND_AUTO_CREATE);  
        
        super.onResume(); 
        System.gc();
        
    }
    
    
    @Override
    public void onBackPressed() {
        // The broadcast, the preference clearing and finish() all run on a new thread. mAppFinish
        // is set before finish(), so onDestroy sees true and exits the whole app.
        new Thread() {
            public void run() {
                Intent i = new Intent();
                i.setAction(CyberService.CYBER_SERVICE_ACTION);
                Bundle b = new Bundle();  
                // The value 44 is sent under CyberService.BUNDLE_TYPE_FLAG to whatever listens for
                // CYBER_SERVICE_ACTION.
                b.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);        
                i.putExtras(b);               
                sendBroadcast(i);                       
                mAppFinish = true;      
                                 
                SharedPreferences.Editor editor =mPrefs.edit();
                // clear() wipes all default preferences, including DeviceType and both now-playing
                // flags.
                editor.clear();
                editor.commit();
                MainGridView.this.finish();               
            }
        }.start();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed here and routed through onBackPressed, and all other keys get the
        // default handling.
        boolean result = true;
        switch (keyCode) {
          case (KeyEvent.KEYCODE_BACK):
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
     * The dialog offers two choices. Item 0 opens the playlist, and any other item opens
     * TabMusicBrowseActivity filtered to the audio UPnP class. Cancel, or a tap outside, just
     * closes the dialog.
     */
    protected void libnraryDialog(){        
        
        final CharSequence[] items = { "My Playlist","From music Library" };
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainGridView.this);
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", null);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                System.out.println("--- nowPlayingMode : " + nowPlayingMode);
                if(item==0){                                        
                    Intent MusicPlayListIntent = new Intent();
                    MusicPlayListIntent.setClass(MainGridView.this,MusicPlayList.class);
                    startActivity(MusicPlayListIntent);   
                }else{
                    Intent MusicBrowserIntent = new Intent();
                    MusicBrowserIntent.setClass(MainGridView.this,TabMusicBrowseActivity.class);                        
                    Bundle bundle = new Bundle();  
                    bundle.putString("BrowserMediaType","object.container.audio");                        
                    MusicBrowserIntent.putExtras(bundle);                       
                    startActivity(MusicBrowserIntent);       
                }
                // The dialog is closed after either choice.
                dialog.cancel();
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    
    /**
     * The receiver is an inner class, so it reaches the activity's getSystemService and
     * mMessageDialog directly.
     */
    public class MainGridVieweReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("--- MainGridVieweReceiver  OnReceiver intent : " + intent.getAction());
            
            // Only CONNECTIVITY_ACTION is registered, but the action is still checked before any
            // lookup.
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // a device without that radio reports no NetworkInfo for it
                boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
                boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
                
                System.out.println("--- CyberService mobNetInfo :" +   mobConnected);
                System.out.println("--- CyberService wifiNetInfo :" + wifiConnected);
                                
                // The dialog appears only when both mobile and Wi-Fi are disconnected. A device on
                // another network type alone, such as ethernet, also gets the dialog.
                if (!mobConnected && !wifiConnected)
                {
                        System.out.println("--- CyberService no netWork ");
                        mMessageDialog.showWifiLostDialog();
                }
            }
            
            
        }
    
}
}
