/*
 * Screen of application shortcut buttons for a connected device. Each of the seven shortcut
 * buttons sends its own fixed key code from a background thread, then opens Device332Activity and
 * finishes; two other buttons switch screens without sending anything. A heartbeat timer starts in
 * onCreate and is cancelled in onDestroy, and the activity registers with ExitApplication while it
 * lives. Back sends a disconnect request before finishing. TriggerKeyboardHandler fills the shared
 * keyboard text field from a KeyboardResponse.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.comm.ConnectionManager;
import com.drarano.dsmmedia.comm.Obj2Xml;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.request.DisConnectRequest;
import com.drarano.dsmmedia.entity.request.KeepAliveRequest;
import com.drarano.dsmmedia.entity.response.KeyboardResponse;
import com.drarano.dsmmedia.keyboard.util.KeyboardUtil;
import com.drarano.dsmmedia.util.ComplexUtil;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.MD5HEXUtil;
import com.drarano.dsmmedia.util.SendKeyCodeRunnable;

import java.util.Timer;
import java.util.TimerTask;

public class AppShortCut310ModeActivity extends Activity implements View.OnClickListener{
    private Button mydlinkbutton,picasabutton,youtubebutton,pandorabutton,vudubuttton,neflixbutton,settingbutton;
    private Button button,gesturembutton;
    private Timer keepAliveTimer;
    public Handler launchingHandler;
    /**
     * Holds the key code chosen by the last shortcut click.
     */
    String value = null;    

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appshortcut_310mode);
        initView();
        this.setTitle("onCreate");
        // Registered so that ExitApplication can finish it together with the app's other screens;
        // onDestroy removes it again.
        ExitApplication.getInstance().addActivity(this);
        // Must run after setContentView, and the timer it creates is cancelled in onDestroy.
        keepAlive();
    }
    private void initView(){
    	mydlinkbutton = (Button)findViewById(R.id.mydlinkbutton);
    	picasabutton = (Button)findViewById(R.id.picasabutton);
    	youtubebutton =(Button)findViewById(R.id.youtubebutton);
    	pandorabutton =(Button)findViewById(R.id.pandorabutton);
    	vudubuttton =(Button)findViewById(R.id.vudubuttton);
    	neflixbutton =(Button)findViewById(R.id.neflixbutton);
    	settingbutton =(Button)findViewById(R.id.settingbutton);
    	
    	gesturembutton=(Button)findViewById(R.id.gesturembutton);
    	button = (Button)findViewById(R.id.button);
    	
    	mydlinkbutton.setOnClickListener(this);
    	picasabutton.setOnClickListener(this);
    	youtubebutton.setOnClickListener(this);
    	pandorabutton.setOnClickListener(this);
    	vudubuttton.setOnClickListener(this);
    	neflixbutton.setOnClickListener(this);
    	settingbutton.setOnClickListener(this);
    	// These two buttons only switch screens and send no key code.
    	button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent buttonIntent = new Intent( AppShortCut310ModeActivity.this,Device332Activity.class);
				 startActivity(buttonIntent);				 
				 finish();	
			}
		});
    	gesturembutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( AppShortCut310ModeActivity.this,GestureModeActivity.class);
				 startActivity(intent);				 
				 finish();	
			}
		});
    }

    @Override
    protected void onStart() {
        this.setTitle("onStart");
        super.onStart();
    }

	@Override
	public void onClick(View v){
		// Only the seven shortcut buttons use this listener, and each has a case, so value is
		// always set before the send.
		switch(v.getId()){
		case R.id.mydlinkbutton:
			value="601";
			break;
		case R.id.vudubuttton:
			value="611";
			break;
		case R.id.neflixbutton:
			value="610";
			break;
		case R.id.youtubebutton:
			value="614";
			break;
		case R.id.pandorabutton:
			value="613";
			break;
		case R.id.picasabutton:
			value="615";
			break;
		case R.id.settingbutton:
			value="600";
			break;
		default:
			break;
		}
		// The send runs on its own thread because it is network work and must stay off the UI
		// thread.
		new Thread(new SendKeyCodeRunnable(this,value)).start();	
		
		// Navigation does not wait for the send to finish.
		Intent intent = new Intent( AppShortCut310ModeActivity.this,Device332Activity.class);
		startActivity(intent);
		finish();
	}
    @Override
    protected void onStop() {
        this.setTitle("onStop");
    	if(ExitApplication.getInstance().testStop()){
    		ExitApplication.getInstance().exit();
    		}
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    // The timer was created in onCreate, so it is non-null here; cancelling it stops the
    // heartbeat.
    keepAliveTimer.cancel();
        this.setTitle("onDestroy");
        ExitApplication.getInstance().removeActivity(this);
        KeyboardUtil.clear();
        
        super.onDestroy();
    }
    
    
/**
 * 按键监听
 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                ExitApplication.getInstance().exit();
                break;
            case KeyEvent.KEYCODE_BACK:
                //退出
                disconnect();
                // The disconnect runs on its own thread, so the activity can finish before the
                // request completes.
                finish();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
    
    
    /**
     * 断开与服务器连接
     */
    private void disconnect(){
        // Network requests run on a worker thread because Android forbids them on the UI thread.
        new Thread(){
            public void run() {
                // A fresh random code and its digest, built with the same fixed suffix as in
                // discovery, sign the disconnect together with the current session key.
                String randomCode = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);
                ConnectionManager.sendRequestFromHttpClient(AppShortCut310ModeActivity.this, Obj2Xml.oTx(new DisConnectRequest("Disconnect", "dsm_remote_app", randomCode, MD5HEXUtil.md5(randomCode + "DSM_Remote_App"), FinalStringEntity.sessionKey)));
            };
        }.start();
    }
    private void keepAlive(){
    // A daemon timer, so its thread does not keep the process alive on its own.
    keepAliveTimer=new Timer(true);
    // The first heartbeat goes out after 60 000 ms and then every 60 000 ms, with the session key
    // current at each send.
    keepAliveTimer.schedule(new TimerTask(){

    @Override
    public void run() {
    //每分钟发送一次心跳
        ConnectionManager.sendRequestFromHttpClient(AppShortCut310ModeActivity.this, Obj2Xml.oTx(new KeepAliveRequest("KeepAlive", "dsm_remote_app", FinalStringEntity.sessionKey)));
    }
    
    }, 60*1000, 60*1000);
}
    
    /**
     * Must be given a message whose obj is a KeyboardResponse with a numeric max_length.
     */
    class TriggerKeyboardHandler extends Handler{
        //产生键盘的Handler
        @Override
        public void handleMessage(Message msg) {
            KeyboardResponse kb = (KeyboardResponse)msg.obj;
            KeyboardUtil.showKeyboard_a_z();//产生键盘被点击输入键监听
            //得到键盘输入的TextView组件result
            EditText textView = KeyboardUtil.textView;
            // The filter is installed before any text is set, so text longer than the limit is
            // cut. For example, max_length "4" and string "hello" show "hell".
            InputFilter[] filters = { new InputFilter.LengthFilter(Integer.parseInt(kb.max_length)) };
            textView.setFilters(filters);//设置输入长度
            //先清除输入框输入
            textView.setText(null);
            
            // Stored globally so that other keyboard code can read the same limit.
            FinalStringEntity.kb_length = Integer.parseInt(kb.max_length);
            //初始化值
            if(kb.keyboard_type.equals("password")){
                FinalStringEntity.keyboard_type = 19;
                char[] chars = kb.string.toCharArray();
                for(int i=0;i<chars.length;i++){
                    chars[i] = '*';
                }
                textView.setText(new String(chars,0,chars.length));
            }else{
                textView.setText(kb.string);
                FinalStringEntity.keyboard_type = 18;
            }
            Editable textBale = textView.getText();
            // Moves the cursor to the end so that typing appends to the preset text.
            Selection.setSelection(textBale, textBale.length());//设置光标在最后  

        }
        
    }
}
