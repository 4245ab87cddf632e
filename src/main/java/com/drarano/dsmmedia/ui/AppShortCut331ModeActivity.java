/*
 * Offers a smaller set of shortcut buttons whose taps send a key code on a background thread, then
 * hand over to Device332Activity and finish this screen. onCreate registers the activity with
 * ExitApplication and starts a daemon Timer that posts a KeepAliveRequest every minute. onDestroy
 * cancels the timer, unregisters the activity and calls KeyboardUtil.clear. Back sends a
 * DisConnectRequest on its own thread and finishes at once, while Home calls ExitApplication.exit.
 * The inner handler loads a KeyboardResponse into KeyboardUtil.textView and records its limit and
 * type in FinalStringEntity.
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

public class AppShortCut331ModeActivity extends Activity implements View.OnClickListener{
    
    private Button mydlinkbutton = null;
    private Button neflixbutton = null;
    private Button accuweatherbutton = null;
    private Button picasabutton = null;
    private Button youtubebutton = null;
    private Button settingbutton = null;
    public Handler launchingHandler;
    private Button button;
    private Button gesturembutton = null;
    private Timer keepAliveTimer;
    
    /**
     * Holds the last key code chosen. The default case in onClick leaves it untouched, so a view
     * without a case resends the previous code, or null before any shortcut was pressed.
     */
    String value = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appshortcut_331mode);
        
        initView();
        setTitle("onCreate");
        
        ExitApplication.getInstance().addActivity(this);
        keepAlive();
    }

    private void initView(){
        mydlinkbutton = (Button)findViewById(R.id.mydlinkbutton);
        picasabutton = (Button)findViewById(R.id.picasabutton);
        youtubebutton = (Button)findViewById(R.id.youtubebutton);
        accuweatherbutton = (Button)findViewById(R.id.accuweatherbutton);
        neflixbutton = (Button)findViewById(R.id.neflixbutton);
        settingbutton = (Button)findViewById(R.id.settingbutton);
        // gesturembutton and button get their own listeners below and are not registered with this
        // activity, so neither reaches onClick(View) or sends a key code.
        gesturembutton = (Button)findViewById(R.id.gesturembutton);
        button = (Button)findViewById(R.id.button);
        mydlinkbutton.setOnClickListener(this);
        picasabutton.setOnClickListener(this);
        youtubebutton.setOnClickListener(this);
        accuweatherbutton.setOnClickListener(this);
        neflixbutton.setOnClickListener(this);
        settingbutton.setOnClickListener(this);
        
        
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent buttonIntent = new Intent(AppShortCut331ModeActivity.this, Device332Activity.class);
                startActivity(buttonIntent);
                AppShortCut331ModeActivity.this.finish();
            }
        });
        
        gesturembutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppShortCut331ModeActivity.this, GestureModeActivity.class);
                startActivity(intent);
                AppShortCut331ModeActivity.this.finish();
            }
            
        });
    }
    
    @Override
    protected void onStart() {
        setTitle("onStart");
        super.onStart();
    }
    
    @Override
    public void onClick(View v) {
        // Each listed button id maps to a fixed code string; for example, neflixbutton gives "610"
        // and settingbutton gives "600".
        switch (v.getId()) {
        case R.id.mydlinkbutton:
            value = "601";
            break;
        case R.id.neflixbutton:
            value = "610";
            break;
        case R.id.youtubebutton:
            value = "614";
            break;
        case R.id.picasabutton:
            value = "615";
            break;
        case R.id.settingbutton:
            value = "600";
            break;
        case R.id.accuweatherbutton:
            value = "617";
            break;
        default:
            break;
        }

        // Sending runs on a fresh thread and is not awaited. The activity switches to
        // Device332Activity right away and may be destroyed before the send finishes.
        new Thread(new SendKeyCodeRunnable(AppShortCut331ModeActivity.this, value)).start();
        
		Intent intent = new Intent(AppShortCut331ModeActivity.this, Device332Activity.class);
		startActivity(intent);
		finish();
    }
    
	@Override
	protected void onStop() {
		setTitle("onStop");
		// testStop decides whether stopping this screen should end the app. Here the check and any
		// exit call run before super.onStop.
		if (ExitApplication.getInstance().testStop()) {
			ExitApplication.getInstance().exit();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// onCreate always assigns keepAliveTimer, so it is non-null here. Cancelling stops the
		// periodic task from outliving the activity.
		keepAliveTimer.cancel();
		setTitle("onDestroy");
		ExitApplication.getInstance().removeActivity(this);
		KeyboardUtil.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Remains false when Home or Back is handled, so those keys are reported as unconsumed.
		// All other keys defer to Activity.onKeyDown.
		boolean result = false;
		switch (keyCode) {
		// 点击属性键Home
		case KeyEvent.KEYCODE_HOME:
			ExitApplication.getInstance().exit();
			break;
		case KeyEvent.KEYCODE_BACK:
			disconnect();
			// 跳转到上一个界面，即退出当前应用
			finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 断开链接的请求
	 */
	private void disconnect() {
		new Thread() {
			@Override
			public void run() {
				// The random value and the MD5 hex of it joined with a fixed suffix travel
				// together with sessionKey. Each call draws a new random value, so no two
				// disconnect requests need share a pair.
				String random = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);
				DisConnectRequest disConnectRequest = new DisConnectRequest(
						"Disconnect",
						"dsm_remote_app",
						random,
						MD5HEXUtil.md5(random
								+ "DSM_Remote_App"),
						FinalStringEntity.sessionKey);
				ConnectionManager.sendRequestFromHttpClient(
						AppShortCut331ModeActivity.this,
						Obj2Xml.oTx(disConnectRequest));
			}
		}.start();

	}
	
    /**
     * 为维持会话，定时进行keep alive的包发送
     */
    private void keepAlive() {
        // Daemon timer: it will not hold the process open. Its task first fires 60000 ms after
        // onCreate and then every 60000 ms, reading the current static sessionKey each time.
        keepAliveTimer = new Timer(true);
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                KeepAliveRequest keepAliveRequest = new KeepAliveRequest("KeepAlive", "dsm_remote_app", FinalStringEntity.sessionKey);
                ConnectionManager.sendRequestFromHttpClient(AppShortCut331ModeActivity.this, Obj2Xml.oTx(keepAliveRequest));
            }
        }, 60000L, 60000L);
    }

 /**
  * Bound to the Looper of the thread that creates it. It handles only messages whose obj is a
  * KeyboardResponse with a numeric max_length; anything else throws from the cast or from
  * parseInt.
  */
 class TriggerKeyboardHandler extends Handler {
		public void handleMessage(Message msg) {
			KeyboardResponse kb = ((KeyboardResponse) msg.obj);

			KeyboardUtil.showKeyboard_a_z();
			EditText textView = KeyboardUtil.textView;

			// max_length is parsed twice, once for the LengthFilter and once for
			// FinalStringEntity.kb_length. With "16", the field accepts at most 16 characters, and
			// text set afterwards is cut to that length by the filter.
			InputFilter[] filters = { new InputFilter.LengthFilter(
					Integer.parseInt(kb.max_length)) };
			textView.setFilters(filters);
			textView.setText(null);
			FinalStringEntity.kb_length = Integer.parseInt(kb.max_length);

			if (kb.keyboard_type.equals("password")) {
				FinalStringEntity.keyboard_type = 19;
				// For password fields the real text is never displayed: each character is replaced
				// by '*', so "pw1" becomes "***" with the same length.
				char[] password = kb.string.toCharArray();
				for (int index = 0; index < password.length; index++) {
					password[index] = '*';
				}

				textView.setText(new String(password, 0, password.length));
			} else {
				textView.setText(kb.string);
				FinalStringEntity.keyboard_type = 18;
			}
			Editable etext = textView.getText();
			// Puts the cursor after the last character, so with "***" the selection sits at index
			// 3 and new input is appended.
			Selection.setSelection(etext, etext.length());
		}
	}
}
