/*
 * Turns touch gestures on a full-screen panel into remote key values sent to a connected device,
 * and shows an on-screen keyboard when a send reports keyboard details. onCreate works out the
 * cursor's rest point, reads the device type from the launching intent or preferences, wires the
 * views, starts the virtual keyboard on a worker thread and schedules a keep-alive request every
 * minute. The panel's touch listener moves a cursor image under the finger, sends one key per 50
 * px of drag in the dominant direction, sends a tap key on a near-still release, and recentres the
 * cursor on release. Each key send runs on a new thread through SendKeyCodeRunnable; tap and drag
 * sends carry a TriggerKeyboardHandler, which fills KeyboardUtil's shared text field and disables
 * the panel until the keyboard is dismissed. Back navigation and the app button pick the next
 * activity from the device type string.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.comm.ConnectionManager;
import com.drarano.dsmmedia.comm.Obj2Xml;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.request.DisConnectRequest;
import com.drarano.dsmmedia.entity.request.KeepAliveRequest;
import com.drarano.dsmmedia.entity.response.KeyboardResponse;
import com.drarano.dsmmedia.keyboard.util.KeyboardUtil;
import com.drarano.dsmmedia.util.ComplexUtil;
import com.drarano.dsmmedia.util.DialogFactory;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.MD5HEXUtil;
import com.drarano.dsmmedia.util.SendKeyCodeRunnable;

import java.util.Timer;
import java.util.TimerTask;

public class GestureModeActivity extends Activity implements View.OnClickListener{
	private ImageView panel;
	private Button homebutton,backbutton,optionbutton,button,appbutton;
	private RelativeLayout alllayout;
	private SlidingDrawer slidingdrawer;
	/**
	 * Key value most recently chosen by a click or gesture handler; each send reads it when its
	 * runnable is built, and onClick's default branch reuses whatever was stored last.
	 */
	String value=null;
	/**
	 * Tap tolerance in pixels: a release within this distance of the press on both axes counts as
	 * a tap.
	 */
	private static final float touchdistance = 10;
	/**
	 * Drag step in pixels, measured from the last point that produced a send, not from the
	 * previous move event.
	 */
	private static final float Distance = 50F;
	/**
	 * Press point and drag anchor in raw screen coordinates; lastX and lastY advance only when a
	 * step is sent.
	 */
	protected float downX,lastX;
	protected float downY,lastY;
	private SharedPreferences mPrefs;
	private ImageButton cursor;	
	/**
	 * Cursor rest position used by handleFingerUp, computed once in onCreate.
	 */
	private int midWidth,midHeight;
	/**
	 * An empty string means no type was supplied, which falls through to the default branches of
	 * every device routing below.
	 */
	private String mDeviceType = "";
	private Timer keepAliveTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_mode);
		
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		midWidth = width/2;
		
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        String scale = dm.widthPixels+"x"+dm.heightPixels;  
		// The vertical offset is chosen by the exact width x height string, and any other size
		// uses 348. For 480x800 with a height of 800, midHeight = (800 - 188)/2 = 306.
		if(scale.equals("480x854")) 
		{
			midHeight = (height - 192)/2;
		}
		else if(scale.equals("480x800")) 
		{
			midHeight = (height - 188)/2;
		}
		else if(scale.equals("240x320")) 
		{
			midHeight = (height - 89)/2;
		}
		else if(scale.equals("320x480")) 
		{
			midHeight = (height - 140)/2;
		}
		else if(scale.equals("600x1024")) 
		{
			midHeight = (height - 303)/2;
		}		
		else 
		{
			midHeight = (height - 348)/2;
		}

		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(GestureModeActivity.this);
		
		// The intent extra wins; when it is absent or empty, the type saved under DeviceType in
		// the default preferences is used, otherwise it stays empty.
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if(extras != null){	
			mDeviceType = extras.getString(ConnectingActivity.DEVICE_TYPE, "");
			System.out.println("--- GestureModeActivity mDeviceType: " + mDeviceType );		
		}
		if(mDeviceType.length() < 1)
		{
			mDeviceType = mPrefs.getString("DeviceType","");
		}
		

		// initView must run before initListener, because the touch listener uses panel, cursor and
		// slidingdrawer. keepAlive creates keepAliveTimer, which onDestroy cancels.
		initView();
		initListener();
		setTitle("onCreate");
		ExitApplication.getInstance().addActivity(this);
		initVirtualKeyboard();
		keepAlive();
	}
	
	@Override
	protected void onStart() {
		setTitle("onStart");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		setTitle("onStop");
		// When ExitApplication's testStop returns true, exit is called before the stop completes.
		if(ExitApplication.getInstance().testStop()){
	    ExitApplication.getInstance().exit();
		}			
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		// keepAliveTimer is assigned in onCreate; cancelling it stops further keep-alive requests.
		keepAliveTimer.cancel();
		setTitle("onDestroy");
		ExitApplication.getInstance().removeActivity(this);
		KeyboardUtil.clear();
		super.onDestroy();
	}
	private void keepAlive(){		
		// Daemon timer, so its thread does not keep the process alive; the first request goes out
		// after 60 s and then every 60 s, on the timer thread rather than the UI thread.
		keepAliveTimer = new Timer(true);
		
		keepAliveTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				// The session key is read at each run, so a changed FinalStringEntity.sessionKey
				// is picked up by the next request.
				ConnectionManager.sendRequestFromHttpClient(GestureModeActivity.this, Obj2Xml.oTx(new KeepAliveRequest("KeepAlive","dsm_remote_app",FinalStringEntity.sessionKey)));
				
			}		
		}, 60000, 60000);
	}

	private void initView() {
		// KeyboardUtil.layout is static; onKeyDown reads its child count to decide whether a
		// keyboard is showing.
		KeyboardUtil.layout = (LinearLayout) findViewById(R.id.keyboard);
		alllayout = (RelativeLayout)findViewById(R.id.alllayout);
		cursor = (ImageButton) findViewById(R.id.cursor);
		panel = (ImageView) findViewById(R.id.panel);
		
		homebutton = (Button) findViewById(R.id.homebutton);		 
		backbutton = (Button) findViewById(R.id.backbutton); 
		optionbutton = (Button) findViewById(R.id.optionbutton); 
		button = (Button)findViewById(R.id.button);
		appbutton = (Button)findViewById(R.id.appbutton);
		slidingdrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);

		homebutton.setOnClickListener(this);
		backbutton.setOnClickListener(this);
		optionbutton.setOnClickListener(this);
		// Tapping outside the panel dismisses the keyboard and re-enables the panel that
		// TriggerKeyboardHandler disabled.
		alllayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				panel.setEnabled(true);
				KeyboardUtil.removeAllViews();
			}
		});
		
		appbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("--- GestureModeActivity  appbutton onClick" );			
				// Each branch finishes this activity before starting the shortcut screen;
				// unrecognised types, including empty, go to AppShortCut331ModeActivity.
				if("DSM310".equals(mDeviceType))
				{
					GestureModeActivity.this.finish();	
					Intent mainIntent = new Intent();
					mainIntent.setClass(GestureModeActivity.this, AppShortCut310ModeActivity.class);
					startActivity(mainIntent);	
				}
				else if("DSM312".equals(mDeviceType))
				{
					GestureModeActivity.this.finish();	
					Intent mainIntent = new Intent();
					mainIntent.setClass(GestureModeActivity.this, AppShortCut312ModeActivity.class);
					startActivity(mainIntent);	
				}
				else
				{
					GestureModeActivity.this.finish();	
					Intent mainIntent = new Intent();
					mainIntent.setClass(GestureModeActivity.this, AppShortCut331ModeActivity.class);
					startActivity(mainIntent);	
				}

			}			
		});		
		
		//DSM260 does not have appbutton
		System.out.println("--- GestureModeActivity mDeviceType: " + mDeviceType );
		if("DSM260".equals(mDeviceType))
		{
			appbutton.setVisibility(View.GONE);
		}

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("--- GestureModeActivity  button onClick" );							
				// Routes through onBackPressed so this button and back share the device-type
				// navigation.
				GestureModeActivity.this.onBackPressed();
			}			
		});				

	}

	private void initListener() {
		panel.setOnTouchListener(new View.OnTouchListener() { 	 
	
					@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returns true for every action so the panel keeps receiving the MOVE and UP
					// events of the gesture.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							 Log.d("aaa", "ACTION_DOWN");					 
							downX = event.getRawX();
							downY = event.getRawY();
							// Seeding the anchor with the press point makes the first drag step
							// count from where the finger landed.
							lastX = downX;
							lastY = downY;

							cursor.setBackgroundResource(R.drawable.controller_round_active);	
							slidingdrawer.close();
							break;
							
						case MotionEvent.ACTION_UP:				
							Log.d("aaa", "ACTION_UP");
		
							float upX = event.getRawX();
							float upY = event.getRawY();
							float touchdistanceX = Math.abs(upX-downX);
							float touchdistanceY = Math.abs(upY-downY);
						
							// Both axis deltas must be at most 10 px. Example: press (200,300),
							// release (207,295) gives 7 and 5, a tap; release (215,300) gives 15,
							// so no tap key is sent.
							if((downX==upX && downY==upY)
								||(touchdistanceX<=touchdistance && touchdistanceY<=touchdistance))
							{
								handleFingerclick();
							}
							
							cursor.setBackgroundResource(R.drawable.controller_round);				
							// The next ACTION_DOWN reseeds the anchor, so these zeros are never
							// used as a drag origin.
							lastX=0;lastY=0;
							GestureModeActivity.this.handleFingerUp();
							break;
							
						case MotionEvent.ACTION_MOVE:	
							Log.d("aaa", "ACTION_MOVE");			 	
							handleFingerMove(event);
							break;
						}
						return true;
					}
																
				private void handleFingerclick() {
					// The tap sends 244 with a TriggerKeyboardHandler, whose handleMessage casts
					// msg.obj to KeyboardResponse to build the keyboard.
					value="244";
					new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
				}
				
				private void handleFingerMove(MotionEvent event) {
						
							float  currentX = event.getRawX();
							float  currentY = event.getRawY();
							Log.d("aaa", "currentX = "+currentX);
							Log.d("aaa", "currentY = "+currentY);
							int cursorHeight = cursor.getMeasuredHeight();
							int cursorWidth  = cursor.getMeasuredWidth();
							System.out.println("cursorHeight = "+cursorHeight);
							System.out.println("cursorWidth = "+cursorWidth);
							
							// Centres the cursor horizontally on the finger with its bottom edge
							// at the finger's y, using raw screen coordinates as layout bounds.
							int left	= (int) (currentX - cursorWidth/2);
							int right   = (int) (currentX + cursorWidth/2);
							int top    = (int) (currentY - cursorHeight);
							int bottom 	= (int) (currentY);
							cursor.layout(left, top, right, bottom);
							cursor.setBackgroundResource(R.drawable.controller_round_active);
	
				 // Deltas are last minus current, so x > 0 means the finger moved left and y > 0
				 // means it moved up, since screen y grows downward.
				 float x  = (lastX - currentX);
				 float y  = (lastY - currentY);
				 float distanceToLast  = (float) Math.sqrt((lastX - currentX)*(lastX - currentX) + (lastY - currentY)*(lastY - currentY));
				 System.out.println("distanceToLast = "+distanceToLast);
				 
				 // movements shorter than Distance are ignored; each full Distance sends one key
				 if(distanceToLast < Distance){
					 return;
				 }
				 // Each whole Distance sends one key. For example, a 130 px jump from the last
				 // point gives stepCount = 2, so two keys are sent; 49 px sends nothing.
				 int stepCount = (int) (distanceToLast/Distance);
				 // In each diagonal quadrant, |dy|/distance below 0.5 (under 30 degrees from
				 // horizontal) picks the horizontal key, otherwise the vertical one: left 86,
				 // right 87, up 89, down 88. Example: last (100,100), current (40,80) gives x 60,
				 // y 20, distance about 63.2, ratio 0.32, so one 86.
				 if(x>0 && y>0){
						 if((double) Math.abs(lastY-currentY)/distanceToLast <0.5){
								 value="86";
								 for(int i=0; i<stepCount; i++){
									 // One thread per step; the threads are not joined, so the
									 // order in which they finish is left to the scheduler.
									 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
								 }
						 }else{
							 	value="89"; 
								for(int i=0; i<stepCount; i++){
									 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
								 }
						 }
	
				 }else if(x<0 && y>0){
					            if((double) Math.abs(lastY-currentY)/distanceToLast <0.5){
					            	value="87";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									 }
								}else{
									value="89";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									 }
								 }
				 }else if(x>0  && y<0){
					            if((double) Math.abs(lastY-currentY)/distanceToLast <0.5){
									value="86";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									 }
								}else{
									value="88";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									 }
								 }
				 }else if(x<0 && y<0){
					            if((double) Math.abs(lastY-currentY)/distanceToLast <0.5){
					            	value="87";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									 }
								}else{
									value="88";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									 }
								 }
				 }else if(x==0  && y>0){
					            value="89";
								for(int i=0; i<stepCount; i++){
									 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
								 }
				 }else if(x==0  && y<0){
					 			value="88";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									 }
				 }else if(y==0  && x>0){
					            value="86";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									}
				 }else if(y==0  && x<0){
					            value="87";
									for(int i=0; i<stepCount; i++){
										 new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value,new TriggerKeyboardHandler())).start();
									}
				 }
				 
				 // Since the early return skips this, slow drags of a few pixels per event add up
				 // until they pass Distance from the last anchor.
				 lastX = currentX;			 
				 lastY = currentY;
	
				}	 
			});

	}
	
	private void handleFingerUp() {
			int cursorHeight = cursor.getMeasuredHeight();
			int cursorWidth  = cursor.getMeasuredWidth();
			System.out.println("cursorHeight = "+cursorHeight);
			System.out.println("cursorWidth = "+cursorWidth);
			
			int left	= midWidth - cursorWidth/2;
			int right   = midWidth + cursorWidth/2;
			int top    = midHeight - cursorHeight/2;
			int bottom 	= midHeight + cursorHeight/2;
			cursor.layout(left, top, right, bottom);
	}


	//buttons in the slidingdrawer
	@Override
	public void onClick(View v) {
		System.out.println("--- GestureModeActivity  view onClick: " + v.getId() );			
		
		// The three drawer buttons map to 10, 39 and 61; any other view leaves value as the last
		// key chosen anywhere in the activity.
		switch (v.getId()) {
		case R.id.homebutton:
			value="10";			
			break;
			
		case R.id.backbutton:
			value="39";	
			break;
			
		case R.id.optionbutton:
			value="61";	
			break;
			
		default:
			break;
		}

        // Uses the SendKeyCodeRunnable constructor without a handler, unlike the tap and drag
        // sends.
        new Thread(new SendKeyCodeRunnable(GestureModeActivity.this,value)).start();
        
        slidingdrawer.close();		
	}
	
	public void initVirtualKeyboard() {
		// KeyboardUtil.init runs on a fresh thread, so onCreate returns without waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				KeyboardUtil.init(GestureModeActivity.this);
			}
		}).start();
	}
	
	@Override
	public void onBackPressed(){
		KeyboardUtil.removeAllViews();   
		System.out.println("--- GestureModeActivity  onBackPressed mDeviceType: " + mDeviceType );	
		// Starts the activity for the device type and then finishes this one; DSM260Activity for
		// one type, Device332Activity for every other value, including empty.
		if("DSM260".equals(mDeviceType))
		{    		
    		System.out.println("--- GestureModeActivity  onBackPressed DSM260 " );	
    		Intent mainIntent = new Intent();
    		mainIntent.setClass(GestureModeActivity.this, DSM260Activity.class);
    		startActivity(mainIntent);    			
		}
		else if("DSM310".equals(mDeviceType))
		{    		
    		System.out.println("--- GestureModeActivity  onBackPressed DSM310 " );	
    		Intent mainIntent = new Intent();
    		mainIntent.setClass(GestureModeActivity.this, Device332Activity.class);
    		startActivity(mainIntent);    			
		}
		else if("DSM312".equals(mDeviceType))
		{    		
    		System.out.println("--- GestureModeActivity  onBackPressed DSM312 " );	
    		Intent mainIntent = new Intent();
    		mainIntent.setClass(GestureModeActivity.this, Device332Activity.class);
    		startActivity(mainIntent);    			
		}
		else
		{
			System.out.println("--- GestureModeActivity  onBackPressed !?!? " );	
			
			Intent mainIntent = new Intent();
    		mainIntent.setClass(GestureModeActivity.this, Device332Activity.class);
    		startActivity(mainIntent);    				
		}
		GestureModeActivity.this.finish();		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		switch (keyCode) {
		// With no keyboard views this calls finish directly, without the routing in onBackPressed;
		// with a keyboard shown it only dismisses it and re-enables the panel.
		case KeyEvent.KEYCODE_BACK:
			 
			 if(KeyboardUtil.layout.getChildCount()==0){ 					 
			     GestureModeActivity.this.finish();	
				}else{				
					 KeyboardUtil.removeAllViews();
					 panel.setEnabled(true);
				 }
			break;

		case KeyEvent.KEYCODE_HOME:
			 ExitApplication.getInstance().exit();
			break;
		
		default:
			return super.onKeyDown(keyCode, event);
		}
		// Back and home return false after handling; every other key goes to the default handling.
		return false;
	}
	
	/**
	 * Enforces the maximum length from the last keyboard response before inserting text through
	 * ComplexUtil.flushTextView; while kb_length is 0 no limit has been set and the message is
	 * ignored.
	 */
	class TriggerKeyboardremoteHandler extends Handler{
		Context context;
		@Override
		public void handleMessage(Message msg){					
			EditText textView = KeyboardUtil.textView;
	
	    	if(FinalStringEntity.kb_length!=0){
				// At or past the limit an error dialog is shown and nothing is inserted.
				if(textView.getText().length()>=FinalStringEntity.kb_length){
					DialogFactory dialogFactory = new DialogFactory();
					dialogFactory.getDialogError7(context).show();
					
				}else{
					// get the number of cursor
					int cursornumber = textView.getSelectionStart() ;
					//get the content of EditText and add a string into it
					Editable et = textView.getText();  
										
					msg = ComplexUtil.flushTextView(cursornumber, et,msg);							
					
		            // Type 19 marks a password field: PasswordRunnable masks the inserted
		            // character with * two seconds later, using the Message returned by
		            // flushTextView.
		            if(FinalStringEntity.keyboard_type == 19){
		            	new Handler().postDelayed(new PasswordRunnable(msg), 2*1000); 		            	
		            } 		      
				}					  
			}
		}   
	}
	
	/**
	 * Handles keyboard details from a send: shows the letter keyboard, locks the panel, caps the
	 * shared text field at max_length and fills it.
	 */
	class TriggerKeyboardHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			KeyboardResponse kb = (KeyboardResponse) msg.obj;
			KeyboardUtil.showKeyboard_a_z();
			EditText textView = KeyboardUtil.textView;
			panel.setEnabled(false);
			cursor.setBackgroundResource(R.drawable.controller_round);	
			
			// max_length must be a decimal integer string or parseInt throws
			// NumberFormatException; the same number goes into kb_length for
			// TriggerKeyboardremoteHandler.
			InputFilter[] filters = { new InputFilter.LengthFilter(Integer.parseInt(kb.max_length)) };  
	    	textView.setFilters(filters);		  	
	    	textView.setText(null);	
	    	
	    	FinalStringEntity.kb_length = Integer.parseInt(kb.max_length);
	    
	    	// A password field shows one * per character of the current string, so a 4-character
	    	// value shows ****; keyboard_type 19 or 18 tells the remote handler whether to mask
	    	// new input.
	    	if(kb.keyboard_type.equals("password")){
				FinalStringEntity.keyboard_type = 19;
				char[] password = kb.string.toCharArray();
				for(int j=0;j<password.length;j++){
					password[j]='*';
				}
				textView.setText(new String(password,0,password.length));
			}else{
				textView.setText(kb.string);
				FinalStringEntity.keyboard_type = 18;
			}
	    	
			Editable et = textView.getText(); 
			// Puts the caret at the end so typed text appends.
			Selection.setSelection(et, et.length());
			
		}
		

	}
	
	/**
	 * Masks one character by replacing the range [arg1, arg1+1) of the Editable in msg.obj with *;
	 * any exception, such as an out-of-range index, is printed and ignored.
	 */
	public class PasswordRunnable implements Runnable{
		Message msg;
		PasswordRunnable(Message msg){
			this.msg = msg;
		}


		@Override  
        public void run() {  
			try{	 						            	
	        	 Editable et = (Editable) msg.obj;
	        	 int cursornumber = msg.arg1;
	        	 et.replace(cursornumber, cursornumber + 1,"*");
			}catch(Exception e){
			   e.printStackTrace();
		  }
		}
		
	}
	/**
	 * Builds a random identifier of RANDOMLENGTH characters, hashes it with a fixed suffix into an
	 * MD5 hex authcode, and sends both with the session key on a new thread.
	 */
	private void disconnect() {
		new Thread() {
			public void run() {				
				String device_identification = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);				
				String encode = device_identification+"DSM_Remote_App";
				String authcode = MD5HEXUtil.md5(encode);
				ConnectionManager.sendRequestFromHttpClient(GestureModeActivity.this, Obj2Xml.oTx(new DisConnectRequest("Disconnect","dsm_remote_app",device_identification,authcode,FinalStringEntity.sessionKey)));
			}
		}.start();

	}
}
