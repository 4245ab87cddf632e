/*
 * Remote-control screen for a DSM260 device. Each button sends a key code on a new thread through
 * SendKeyCodeRunnable; when that runnable reports that the device wants text,
 * TriggerKeyboardHandler shows the on-screen keyboard and intentok rebinds the direction and OK
 * buttons to close it. A daemon timer sends KeepAlive every 60 seconds, and onDestroy sends
 * Disconnect, both with the session key ConnectingActivity stored in FinalStringEntity. A
 * broadcast receiver watches connectivity and shows a lost-connection dialog when neither mobile
 * nor Wi-Fi is connected. KeyboardUtil holds the keyboard state in static fields, set up in
 * initialAll and cleared in onDestroy.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.comm.ConnectionManager;
import com.drarano.dsmmedia.comm.Obj2Xml;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.request.DisConnectRequest;
import com.drarano.dsmmedia.entity.request.KeepAliveRequest;
import com.drarano.dsmmedia.entity.response.KeyboardResponse;
import com.drarano.dsmmedia.keyboard.util.KeyboardUtil;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.ComplexUtil;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.MD5HEXUtil;
import com.drarano.dsmmedia.util.SendKeyCodeRunnable;

import java.util.Timer;
import java.util.TimerTask;

public class DSM260Activity extends Activity implements View.OnClickListener {
	
	/**
	 * Created as a daemon so it does not keep the process alive; cancelled in onDestroy.
	 */
	private Timer keepAliveTimer;

	private MessageDialog mMessageDialog;// 异常显示对话框
	private DSM260Receiver mReceiver;

	private ImageButton device_left;
	private ImageButton device_up;
	private ImageButton device_right;
	private ImageButton device_down;
	private ImageButton device_ok;
	private ImageButton device_back;
	private ImageButton device_home;
	private ImageButton device_menu;
	private ImageButton device_power;
	private ImageButton device_home_back;
	private TextView device_title;
	private RelativeLayout layoutview;
	private SlidingDrawer slidingdrawer;
	private Button gesturembutton;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initialAll looks up its views.
		this.setContentView(R.layout.device260);
		System.out.println("--- DSM260Activity onCreate ");

		// 弹出对话框
		mMessageDialog = new MessageDialog(this);

		// 注册广播接收
		registerReceiver();
		
		initialAll();
		setAllListeners();
		setTitle("onCreate");
		
		//加入ExitApplication 的管理
		ExitApplication.getInstance().addActivity(this);
		
		//虚拟键盘
		initVirtualKeyboard();
		
		//轻量级实时连接
		keepAlive();
	}

	@Override
	protected void onResume() {
		System.out.println("--- DSM260Activity onResume ---");
		super.onResume();
	}

	// 注册广播接收
	private void registerReceiver() {
		// Listens for the service action and connectivity changes; unregistered in onDestroy.
		mReceiver = new DSM260Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CyberService.CYBER_SERVICE_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onStart() {
		setTitle("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		setTitle("onStop");
		//ExitApplication 中是否退出 radio 播放器
		if (ExitApplication.getInstance().testStop()) {
			ExitApplication.getInstance().exit();
		}
		super.onStop();
	}

	public void initialAll() {
		// 设置点击空白键盘消失信息
		KeyboardUtil.layout = (LinearLayout) this.findViewById(R.id.keyboard);
		layoutview = (RelativeLayout) this.findViewById(R.id.alllayout);

		// A tap on the background closes the keyboard and restores the key-sending listeners that
		// intentok replaced.
		layoutview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 移除键盘并清空内容
				KeyboardUtil.removeAllViews();
				setAllListeners();
			}
		});
		// 将十多个切换按钮一一对应在布局文件里各个空间相对应--------------------------
		device_back = (ImageButton) this.findViewById(R.id.device_back);
		device_down = (ImageButton) this.findViewById(R.id.device_down);
		device_home = (ImageButton) this.findViewById(R.id.device_home);
		device_left = (ImageButton) this.findViewById(R.id.device_left);
		device_menu = (ImageButton) this.findViewById(R.id.device_menu);
		device_ok = (ImageButton) this.findViewById(R.id.device_ok);
		device_power = (ImageButton) this.findViewById(R.id.device_power);
		device_right = (ImageButton) this.findViewById(R.id.device_right);
		device_up = (ImageButton) this.findViewById(R.id.device_up);
		device_home_back = (ImageButton) this.findViewById(R.id.backButton);
		
		//增加自定义手势的抽屉
		slidingdrawer=(SlidingDrawer)this.findViewById(R.id.slidingdrawer);
		// Reads the static field ConnectingActivity sets; only "DSM332" hides the drawer.
		String deviceID = ConnectingActivity.currentDeviceId;
		if ("DSM332".equals(deviceID)) {
			slidingdrawer.setVisibility(View.GONE);
		}
		gesturembutton=(Button)this.findViewById(R.id.gesturembutton);
		gesturembutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//跳转到手势设置界面
				Intent intent = new Intent(DSM260Activity.this, GestureModeActivity.class);// 每个设备播放页面分别指向此播放actvity
				Bundle bundle = new Bundle();
				
				// The device type is fixed to "DSM260" here rather than read from the intent.
				bundle.putString(ConnectingActivity.DEVICE_TYPE, "DSM260");
				intent.putExtras(bundle);// 将Bundle添加到Intent里
				startActivity(intent);
			}
		});
	}

	/**
	 * Makes this activity the listener for every button; called again after the keyboard closes to
	 * undo intentok.
	 */
	public void setAllListeners() {
		device_ok.setOnClickListener(this);
		device_up.setOnClickListener(this);
		device_down.setOnClickListener(this);
		device_left.setOnClickListener(this);
		device_right.setOnClickListener(this);
		device_power.setOnClickListener(this);
		device_back.setOnClickListener(this);
		device_home.setOnClickListener(this);
		device_menu.setOnClickListener(this);
		device_home_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String value = null;
		switch (v.getId()) {
		// Sends nothing itself; onBackPressed sends its own code.
		case R.id.backButton:
			onBackPressed();
			return;
		case R.id.device_power:
			// Power first runs onBackPressed, which sends "10" and opens MainGridView, then breaks
			// so "59" is also sent below.
			value = "59";
			onBackPressed();
			break;
		case R.id.device_ok:
			// OK sends on its own thread and returns, the same send as the shared one at the end.
			value = "244";
			new Thread(new SendKeyCodeRunnable(this, value, new TriggerKeyboardHandler())).start();
			return;
		case R.id.device_right:
			value = "87";
			
			break;
		case R.id.device_left:
			value = "86";
			
			break;
		case R.id.device_down:
			value = "88";
			
			break;
		case R.id.device_up:
			value = "89";
			
			break;
		case R.id.device_back:
			value = "39";
			
			break;
		case R.id.device_home:
			value = "10";
			
			break;
		case R.id.device_menu:
			value = "61";
			
			break;
		}
		
		// Each click starts a new thread; the TriggerKeyboardHandler is created here on the UI
		// thread, so its messages are handled there.
		new Thread(new SendKeyCodeRunnable(this, value, new TriggerKeyboardHandler())).start();
		
	}

	// 初始化虚拟键盘
	public void initVirtualKeyboard() {
		// 获取键盘资源
		new Thread(new Runnable() {
			@Override
			public void run() {

				System.out.println("--- DSM260 initVirtualKeyboard ---");
				// Keyboard resources are loaded off the UI thread.
				KeyboardUtil.init(DSM260Activity.this);
			}
		}).start();
	}
	
	/** 
	 * 每隔60秒发送一次保活请求
	 */
	private void keepAlive() {
		// First run after 60000 ms, then every 60000 ms; sessionKey is read on each run.
		keepAliveTimer = new Timer(true);
		keepAliveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				KeepAliveRequest requestBean = new KeepAliveRequest("KeepAlive", 
						"dsm_remote_app", FinalStringEntity.sessionKey);
				
				ConnectionManager.sendRequestFromHttpClient(DSM260Activity.this, Obj2Xml.oTx(requestBean));
				
			}
		}, 60000, 60000);
	}

	@Override
	protected void onDestroy() {
		System.out.println("--- DSM260 onDestroy ---");
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		this.setAllListeners();
		// Disconnect runs on its own thread, so the timer is cancelled without waiting for it.
		disconnect();
		keepAliveTimer.cancel();
		setTitle("onDestroy");
		//移除ExitApplication是否退出Radio播放器的测试
		ExitApplication.getInstance().removeActivity(this);
		KeyboardUtil.clear();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Sends "10" without a handler, then opens MainGridView; this activity is not finished.
		new Thread(new SendKeyCodeRunnable(this, "10")).start();	

		Intent connectIntent = new Intent();
		connectIntent.setClass(DSM260Activity.this, MainGridView.class);
		Bundle bundle = new Bundle();
		bundle.putString(ConnectingActivity.DEVICE_TYPE, "DSM260");
		connectIntent.putExtras(bundle);// 将Bundle添加到Intent里
		startActivity(connectIntent);
		// 关闭键盘
		KeyboardUtil.removeAllViews();
		this.setAllListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		// Back goes through onBackPressed and reports the key as not handled; Home exits the
		// application.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		case KeyEvent.KEYCODE_HOME:
			ExitApplication.getInstance().exit();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	private void disconnect() {

		System.out.println("--- DSM260 disconnect");
		new Thread() {
			@Override
			public void run() {
				// Same signature scheme as the Connect request: md5 of a fresh random code plus
				// fixed text, sent with the stored session key.
				String randomCode = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);
				String csignature = (MD5HEXUtil.md5(randomCode + "DSM_Remote_App"));
				
				System.out.println("--- DSM260 disconnect run 1");
				
				DisConnectRequest requestBean = new DisConnectRequest("Disconnect", 
								"dsm_remote_app", randomCode, csignature, FinalStringEntity.sessionKey);
				
				ConnectionManager.sendRequestFromHttpClient(DSM260Activity.this, Obj2Xml.oTx(requestBean));
				
				System.out.println("--- DSM260 disconnect run 2");
			}
		}.start();
	}

	/**
	 * Replaces the listeners of five buttons (OK, up, power, left, right) with ones that close the
	 * keyboard and restore setAllListeners; the other buttons keep sending keys.
	 */
	private void intentok() {
		device_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 移除键盘并清空内容
				KeyboardUtil.removeAllViews();
				setAllListeners();
			}
		});
		device_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 移除键盘并清空内容
				KeyboardUtil.removeAllViews();
				setAllListeners();
			}
		});
		device_power.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 移除键盘并清空内容
				KeyboardUtil.removeAllViews();
				setAllListeners();
			}
		});
		device_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 移除键盘并清空内容
				KeyboardUtil.removeAllViews();
				setAllListeners();
			}
		});
		device_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 移除键盘并清空内容
				KeyboardUtil.removeAllViews();
				setAllListeners();
			}
		});
	}

	class TriggerKeyboardHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("--- DSM260 TriggerKeyboardHandler msg: "	+ msg);
			// 显示键盘
			KeyboardResponse kb = (KeyboardResponse) msg.obj;
			KeyboardUtil.showKeyboard_a_z();
			EditText textView = KeyboardUtil.textView;

			// 方向键改为关闭键盘
			DSM260Activity.this.intentok();

			// max_length is parsed to cap the field's length and is also stored in kb_length.
			int lengthLimit = Integer.parseInt(kb.max_length);
			InputFilter[] filters = { new InputFilter.LengthFilter(lengthLimit) };
			textView.setFilters(filters);
			textView.setText(null);
			FinalStringEntity.kb_length = Integer.parseInt(kb.max_length);
			// A password is shown masked with one '*' per character, so "abc" appears as "***";
			// keyboard_type becomes 19, otherwise 18 with the text shown as is.
			if (kb.keyboard_type.equals("password")) {
				FinalStringEntity.keyboard_type = 19;
				char[] psw = kb.string.toCharArray();
				for (int i = 0; i < psw.length; i++) {
					psw[i] = '*';
				}
				textView.setText(new String(psw, 0, psw.length));

			} else {
				textView.setText(kb.string);
				FinalStringEntity.keyboard_type = 18;
			}
			// 获取文本
			Editable spannable = textView.getText();
			
			// 设置光标在末尾
			Selection.setSelection(spannable, spannable.length());
		}
	}

	public class DSM260Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("--- DSM260Receiver  OnReceiver intent : "	+ intent.getAction());
			// Only connectivity changes are acted on; the service action is just logged.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				ConnectivityManager connectMgr = (ConnectivityManager) DSM260Activity.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// 网络不可用时提示
				if ((mobNetInfo == null || !mobNetInfo.isConnected())
						&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
					// A missing NetworkInfo counts as disconnected, so the dialog shows when
					// neither type reports a connection.
					System.out.println("--- DSM260Receiver no netWork ");
					mMessageDialog.showWifiLostDialog();
				}
			}
		}

	}
	
}
