/*
 * Shows a grid of shortcut buttons and turns a tap into a key code. The key code is sent on a
 * worker thread, and then the activity opens Device332Activity and finishes itself. While alive,
 * the activity is registered with ExitApplication, and a daemon Timer sends a KeepAliveRequest
 * carrying FinalStringEntity.sessionKey once a minute. onDestroy cancels that timer and
 * unregisters the activity. The Back key sends a signed DisConnectRequest on another thread and
 * finishes without waiting for it. The nested handler fills KeyboardUtil.textView from a
 * KeyboardResponse and writes its length limit and type into static fields of FinalStringEntity.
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

public class AppShortCut312ModeActivity extends Activity implements
		View.OnClickListener {

	private Button button;
	private Button mydlinkbutton;
	private Button neflixbutton;
	private Button movienitebutton;
	private Button accuweatherbutton;
	private Button cinemanowbutton;
	private Button hulubutton;
	private Button picasabutton;
	private Button youtubebutton;
	private Button pandorabutton;
	private Button vudubuttton;
	private Button rhapsodybutton;
	private Button vtunerbutton;
	private Button terratvbutton;
	private Button vuduappsbutton;
	private Button settingbutton;
	private Button gesturembutton;

	private Timer keepAliveTimer;
	
	/**
	 * Key code of the last shortcut pressed. It is a field, not a local, so a click that matches
	 * no case reuses the previous code, or sends null if no code was set yet.
	 */
	String value = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appshortcut_312mode);

		initView();
		setTitle("onCreate");

		ExitApplication.getInstance().addActivity(this);
		keepAlive();
	}

	/**
	 * 为维持会话，定时进行keep alive的包发送
	 */
	private void keepAlive() {
		// The timer thread is a daemon, so it does not keep the process alive. The first request
		// goes out 60000 ms after creation and then every 60000 ms, and each run reads the static
		// sessionKey anew.
		keepAliveTimer = new Timer(true);
		keepAliveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				KeepAliveRequest keepAliveRequest = new KeepAliveRequest(
						"KeepAlive",
						"dsm_remote_app",
						FinalStringEntity.sessionKey);
				// The request is serialized to XML by Obj2Xml.oTx and sent from the timer's
				// thread, not the UI thread.
				ConnectionManager.sendRequestFromHttpClient(
						AppShortCut312ModeActivity.this,
						Obj2Xml.oTx(keepAliveRequest));
			}
		}, 60000L, 60000L);
	}

	private void initView() {
		mydlinkbutton = (Button) findViewById(R.id.mydlinkbutton);
		picasabutton = (Button) findViewById(R.id.picasabutton);
		youtubebutton = (Button) findViewById(R.id.youtubebutton);
		pandorabutton = (Button) findViewById(R.id.pandorabutton);
		vudubuttton = (Button) findViewById(R.id.vudubuttton);
		neflixbutton = (Button) findViewById(R.id.neflixbutton);
		movienitebutton = (Button) findViewById(R.id.movienitebutton);
		accuweatherbutton = (Button) findViewById(R.id.accuweatherbutton);
		hulubutton = (Button) findViewById(R.id.hulubutton);
		cinemanowbutton = (Button) findViewById(R.id.cinemanowbutton);
		rhapsodybutton = (Button) findViewById(R.id.rhapsodybutton);
		vtunerbutton = (Button) findViewById(R.id.vtunerbutton);
		settingbutton = (Button) findViewById(R.id.settingbutton);

		terratvbutton = (Button) findViewById(R.id.terratvbutton);
		vuduappsbutton = (Button) findViewById(R.id.vuduappsbutton);
		gesturembutton = (Button) findViewById(R.id.gesturembutton);
		button = (Button) findViewById(R.id.button);

		mydlinkbutton.setOnClickListener(this);
		picasabutton.setOnClickListener(this);
		youtubebutton.setOnClickListener(this);
		pandorabutton.setOnClickListener(this);
		vudubuttton.setOnClickListener(this);
		neflixbutton.setOnClickListener(this);
		movienitebutton.setOnClickListener(this);
		accuweatherbutton.setOnClickListener(this);
		hulubutton.setOnClickListener(this);
		cinemanowbutton.setOnClickListener(this);
		rhapsodybutton.setOnClickListener(this);
		vtunerbutton.setOnClickListener(this);
		settingbutton.setOnClickListener(this);
		terratvbutton.setOnClickListener(this);
		vuduappsbutton.setOnClickListener(this);
		gesturembutton.setOnClickListener(this);

		// button is not registered with this activity, so it opens Device332Activity directly
		// without sending any key code.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent buttonIntent = new Intent(
						AppShortCut312ModeActivity.this,
						Device332Activity.class);
				startActivity(buttonIntent);
				AppShortCut312ModeActivity.this.finish();
			}
		});

		// This replaces the listener set above, because a View keeps only one click listener.
		// Gesture clicks therefore open GestureModeActivity and never reach onClick(View).
		gesturembutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppShortCut312ModeActivity.this,
						GestureModeActivity.class);
				startActivity(intent);
				AppShortCut312ModeActivity.this.finish();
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
		// Maps each shortcut button id to a fixed key-code string; for example, a tap on
		// youtubebutton sets value to "614".
		switch (v.getId()) {
		case R.id.mydlinkbutton:
			value = "601";
			break;
		case R.id.vudubuttton:
			value = "611";
			break;
		case R.id.neflixbutton:
			value = "610";
			break;
		case R.id.youtubebutton:
			value = "614";
			break;
		case R.id.pandorabutton:
			value = "613";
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
		case R.id.vuduappsbutton:
			value = "612";
			break;
		case R.id.movienitebutton:
			value = "616";
			break;
		case R.id.cinemanowbutton:
			value = "619";
			break;
		case R.id.rhapsodybutton:
			value = "621";
			break;
		case R.id.vtunerbutton:
			value = "622";
			break;
		case R.id.hulubutton:
			value = "618";
			break;
		case R.id.terratvbutton:
			value = "623";
			break;
		default:
			break;
		}

		// The key code is sent on a new thread so the network call stays off the UI thread.
		// Navigation below does not wait for it, so the activity may finish before the send
		// completes.
		new Thread(new SendKeyCodeRunnable(this, value)).start();

		Intent intent = new Intent(AppShortCut312ModeActivity.this,
				Device332Activity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		setTitle("onStop");
		// ExitApplication.testStop decides whether stopping this screen ends the app. If it does,
		// exit is called after super.onStop has already run.
		if (ExitApplication.getInstance().testStop()) {
			ExitApplication.getInstance().exit();
		}
	}

	@Override
	protected void onDestroy() {
		// keepAliveTimer is always assigned in onCreate, so it is non-null here.
		keepAliveTimer.cancel();
		setTitle("onDestroy");
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays false for Home and Back, so those two keys are reported as not consumed. Any other
		// key goes to the default Activity handling, and its result is returned.
		boolean result = false;
		switch (keyCode) {
		// 点击属性键Home
		case KeyEvent.KEYCODE_HOME:
			ExitApplication.getInstance().exit();
			break;
		case KeyEvent.KEYCODE_BACK:
			// disconnect only starts a thread, so finish runs at once and the request may still be
			// in flight after the activity is gone.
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
				// Draws a fresh random code of length RANDOMLENGTH and pairs it with the MD5 hex
				// of that code plus a fixed suffix. Each disconnect therefore carries a new
				// random/digest pair together with the session key.
				String random = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);
				DisConnectRequest disConnectRequest = new DisConnectRequest(
						"Disconnect",
						"dsm_remote_app",
						random,
						MD5HEXUtil.md5(random
								+ "DSM_Remote_App"),
						FinalStringEntity.sessionKey);
				ConnectionManager.sendRequestFromHttpClient(
						AppShortCut312ModeActivity.this,
						Obj2Xml.oTx(disConnectRequest));
			}
		}.start();

	}

	/**
	 * Runs on the thread whose Looper it was created on. It expects msg.obj to be a
	 * KeyboardResponse and max_length to parse as an int; otherwise the cast or Integer.parseInt
	 * throws.
	 */
	class TriggerKeyboardHandler extends Handler {
		public void handleMessage(Message msg) {
			KeyboardResponse kb = ((KeyboardResponse) msg.obj);

			KeyboardUtil.showKeyboard_a_z();
			EditText textView = KeyboardUtil.textView;

			// The parsed max_length both caps input through a LengthFilter and is stored in
			// FinalStringEntity.kb_length. For example, "8" lets the field hold at most 8
			// characters.
			InputFilter[] filters = { new InputFilter.LengthFilter(
					Integer.parseInt(kb.max_length)) };
			textView.setFilters(filters);
			textView.setText(null);
			FinalStringEntity.kb_length = Integer.parseInt(kb.max_length);

			if (kb.keyboard_type.equals("password")) {
				FinalStringEntity.keyboard_type = 19;
				// A password is shown masked: every character becomes '*', so "abc" displays as
				// "***" and only its length is kept.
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
			// Moves the cursor to the end of the shown text, e.g. index 3 after "***", so typing
			// continues after the existing content.
			Selection.setSelection(etext, etext.length());
		}
	}
}
