/*
 * Shows a connecting animation while a worker thread performs a Connect handshake with the device
 * passed in the intent, then opens the screen for that device's model. onCreate reads the device,
 * creates the UI-thread handler and calls connecting(), whose thread posts BEGAN_ANIMATION and
 * runs connectDevice. connectDevice sets the shared request path and session key, posts a delayed
 * BEGAN_CONNECTING as a timeout, sends the request, and on an OK reply stores it in results and
 * swaps the delayed message for an immediate one. The handler reads results: OK routes by model,
 * anything else posts ERROR_MSG3 for an error dialog. stopAllThread, set by the back key and
 * onStop, makes the worker stop the animation instead of posting further messages.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.comm.ConnectionManager;
import com.drarano.dsmmedia.comm.Obj2Xml;
import com.drarano.dsmmedia.comm.Xml2Obj;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.request.ConnectRequest;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.util.ComplexUtil;
import com.drarano.dsmmedia.util.DialogFactory;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.MD5HEXUtil;

public class ConnectingActivity extends Activity implements View.OnClickListener {

	public static String DEVICE_TYPE = "DEVICE_TYPE";// 	传递的值
	/**
	 * Static, so other screens can read it; DSM260Activity hides its gesture drawer when it equals
	 * "DSM332". Set only for DSM331, DSM332, DSM310 and DSM312 after an OK reply.
	 */
	public static String currentDeviceId=null;// 当前设备，在播放页面再次调用connect时
	
	private AnimationDrawable animationManager;// 动画是通过该类的start()和stop()控制的。
	private ImageView animationView;
	private DiscoveryResponse device; // 设备实体
	private DialogFactory dialogFactory;	// 提示窗口工厂
	private Handler connectHandler; // UI 线程控制轻量级实时连接及网络状态
	/**
	 * Reply split on "@@": index 0 is device XML or the text "null", index 1 the status. Written
	 * by the worker thread, read and then cleared by the handler on the UI thread.
	 */
	private String[] results;
	public String result = null; //标记是否连接成功,可用于控制轻量级实时连接

	private Dialog errorMsgDialog3;		//保障连接错误
	
	/**
	 * Starts as the model from the intent's device and is replaced by the model parsed from an OK
	 * reply that carries device XML.
	 */
	public String deviceID;//设备类型

	/**
	 * Checked by connectDevice between its steps; set by the back key, onStop and stopThread,
	 * cleared only by connecting().
	 */
	private boolean stopAllThread = false;

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// 开始动画
				Message animationMsg = new Message();
				// The animation is started through the handler because the worker thread must not
				// touch the view.
				animationMsg.what = FinalStringEntity.BEGAN_ANIMATION;
				connectHandler.sendMessage(animationMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			connectDevice();
		}
	};

	// 启动连接设备
	public void connecting() {
		Thread thread = new Thread(runnable);
		// Cleared before the thread starts so a retry after the screen was left is not cancelled
		// at once.
		stopAllThread = false;
		thread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("--- ConnectingActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connecting);
		initialAll(); // 初始化实例对象
		setAllListeners();
		connecting(); // 线程方式连接设备
		setTitle("onCreate");
		
		//加入ExitApplication 的管理
		ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onStart() {
		setTitle("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		falseStopAllThread();
		setTitle("onStop");
		
		//ExitApplication 中是否退出 radio 播放器
		if (ExitApplication.getInstance().testStop()) {
			ExitApplication.getInstance().exit();
		}
		super.onStop();
	}

	public void initialAll() {
		// 对设备的引用进行传递
		device = (DiscoveryResponse) this.getIntent().getExtras()
				.getSerializable("device");
		
		// 全局设备id初始化
		deviceID=device.model;
		
		// Created on the UI thread in onCreate, so every message, including those the worker
		// sends, is handled on the main thread.
		connectHandler = new ConnectingHandler();
		dialogFactory = new DialogFactory();
		

		// 动画启动：
		animationView = (ImageView) this.findViewById(R.id.connecting_animation);
		animationView.setBackgroundResource(R.anim.connecting_anima); // 为该ImageView选择动画connecting_anima。
		// The background must be an AnimationDrawable; it is only started later, by
		// BEGAN_ANIMATION.
		animationManager = (AnimationDrawable) animationView.getBackground();
	}

	public void setAllListeners() {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		// Back stops the worker and then takes the default action; Home exits the application and
		// reports the key as not handled.
		case KeyEvent.KEYCODE_BACK:
			falseStopAllThread();
			flag = super.onKeyDown(keyCode, event);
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

	public void falseStopAllThread() {
		stopAllThread = true;
	}

	/**
	 * Besides setting the flag, drops a pending timeout message so no result or error screen
	 * follows.
	 */
	public void stopThread() {
		stopAllThread = true;
		connectHandler.removeMessages(FinalStringEntity.BEGAN_CONNECTING);
	}

	/**
	 * 处理连接设备的时候的界面Handle
	 * 
	 */
	class ConnectingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Arrives either at once after an OK reply or after CONNECTIONG_TIME as the timeout;
			// at a timeout with no reply, results is null and the error branch runs.
			case FinalStringEntity.BEGAN_CONNECTING:
				animationManager.stop();
				// 判断是否连接成功,成功则会写数据,重新封装connectDevice()方法
				if (results != null && "OK".equalsIgnoreCase(results[1])) {
					System.out.println("---- ConnectingActivity deviceID :"+deviceID);
					
					// the screens that follow read the model from here (the grid writes it too)
					android.preference.PreferenceManager.getDefaultSharedPreferences(ConnectingActivity.this).edit().putString("DeviceType", deviceID).commit();
					// DSM331设备直接启动332设备控制器
					if ("DSM331".equals(deviceID)) {
						// DSM331 goes straight to Device332Activity; the break leaves the switch
						// before results is cleared.
						currentDeviceId=deviceID;
						
						Intent connectIntent3 = new Intent();
						connectIntent3.setClass(ConnectingActivity.this,
								Device332Activity.class);
						
						Bundle bundle = new Bundle();
						bundle.putString(DEVICE_TYPE, deviceID);
						connectIntent3.putExtras(bundle);// 将Bundle添加到Intent里   
						// finish() before startActivity takes this screen off the back stack, so
						// Back from the next screen does not return here.
						finish();
						startActivity(connectIntent3);
						break;
					}
					// DSM332 and DSM312 only record currentDeviceId and fall through to
					// MainGridView; DSM260 and any other model go there without setting it.
					if ("DSM332".equals(deviceID)) {
						currentDeviceId=deviceID;
					}else if ("DSM310".equals(deviceID)) {
						
						// DSM310 takes the same path as DSM331, to Device332Activity.
						Intent connectIntent3 = new Intent();
						currentDeviceId=deviceID;
						connectIntent3.setClass(ConnectingActivity.this,
								Device332Activity.class);
						Bundle bundle = new Bundle();
						bundle.putString(DEVICE_TYPE, deviceID);
						connectIntent3.putExtras(bundle);// 将Bundle添加到Intent里   
						finish();
						startActivity(connectIntent3);
						break;
						
					}else if ("DSM312".equals(deviceID)) {
						currentDeviceId=deviceID;
					}else if ("DSM260".equals(deviceID)) {
						
					}
					
					// 其余设备进入主界面
					Intent connectIntent = new Intent();
					connectIntent.setClass(ConnectingActivity.this,
							MainGridView.class);
					
					Bundle bundle = new Bundle();
					bundle.putString(DEVICE_TYPE, deviceID);
					connectIntent.putExtras(bundle);// 将Bundle添加到Intent里   
					finish();
					startActivity(connectIntent);
				} else {
					// 连接错误
					Message errorMsg = new Message();
					// The failure is posted as a message rather than shown here, so the dialog is
					// built in the ERROR_MSG3 branch.
					errorMsg.what = FinalStringEntity.ERROR_MSG3;
					connectHandler.sendMessage(errorMsg);
				}
				// Cleared so a later timeout message for this attempt does not reuse an old OK
				// reply.
				results = null;
				break;
			case FinalStringEntity.BEGAN_ANIMATION:// 开始动画

				animationManager.start();

				break;
			case FinalStringEntity.CONNECTING_AGAIN:// 重新连接
				// Starts a new worker with stopAllThread cleared.
				connecting();
				break;
			case FinalStringEntity.FINISH:// 释放连接
				ExitApplication.getInstance().exit();
				break;
			case FinalStringEntity.ERROR_MSG3:// 提示错误信息

				errorMsgDialog3 = dialogFactory.getDialogError3(
						ConnectingActivity.this, connectHandler);

				// 关闭动画
				animationManager.stop();

				// The dialog is shown only while the screen is not finishing and has window focus.
				if ((!isFinishing()) && hasWindowFocus()) {
					errorMsgDialog3.show();
				}

				break;

			}
		}

	}

	@Override
	protected void onDestroy() {
		System.out.println("--- ConnectingActivity onDestroy");

		setTitle("onDestroy");
		//移除ExitApplication是否退出Radio播放器的测试
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 启动或关闭轻量级连接动画
	 */
	public void controlAnima() {
		// Stops a running animation first so start() replays it from the first frame.
		if (animationManager.isRunning()) {
			animationManager.stop();
		}
		animationManager.start();
	}

	/**
	 * 启动连接设备
	 */
	public void connectDevice() {
		// 连接地址
		ConnectionManager.REQUESTPATH = "http://" + device.ip + ":"	+ device.httpPort + "/";

		// csignature = md5(random code + fixed text); the session key is md5(csignature + session
		// id) and is stored in FinalStringEntity, where later keep-alive and disconnect requests
		// read it.
		String randomCode = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);
		String csignature = MD5HEXUtil.md5(randomCode + "DSM_Remote_App");
		// 发送sessionID
		String sessionId = ComplexUtil.randomSessionCode(FinalStringEntity.SESSIONIDLENGTH);
		// 生成会话密钥
		FinalStringEntity.sessionKey = MD5HEXUtil.md5(csignature+ sessionId);
		
		System.out.println("--- ConnectingActivity sessionKey set");
		
		// 将请求信息封装
		ConnectRequest connectRequest = new ConnectRequest("Connect",
				"dsm_remote_app", randomCode, csignature,
				sessionId);

		// The flag is checked again before each step, since the back key or onStop may set it
		// while this thread runs.
		if (stopAllThread) {
			animationManager.stop();
		} else {

			// 设超时为10s 此Message作为超时时候处理
			Message delayDeviceMsg = new Message();
			delayDeviceMsg.what = FinalStringEntity.BEGAN_CONNECTING;

			// Timeout: if no OK reply cancels it, this message reaches the handler with results
			// still null.
			connectHandler.sendMessageDelayed(delayDeviceMsg, FinalStringEntity.CONNECTIONG_TIME);
			
			if (stopAllThread) {
				animationManager.stop();
			} else {
				// Blocks this worker thread until the HTTP call returns.
				result = ConnectionManager.sendRequestFromHttpClient(ConnectingActivity.this, Obj2Xml.oTx(connectRequest));

				if (result != null) {
					results = result.split("@@");
					
					System.out.println(results[1]);
					
					// 判断是否连接成功,成功则会写数据
					if ("OK".equalsIgnoreCase(results[1])) {
						
						// 连接成功后,设置全局设备id
						if (!"null".equalsIgnoreCase(results[0])) {
							// Reads the model from the device XML in the reply.
							DiscoveryResponse discoveryResponse = (DiscoveryResponse) Xml2Obj.parse(results[0],
																		DiscoveryResponse.class.getName());
							deviceID = discoveryResponse.model;
						}
						
						// 成功则直接返回handleMessage()
						// A screen that is away but not closing keeps its timeout message, which
						// then brings this result.
						if (!stopAllThread || isFinishing())
							connectHandler.removeMessages(FinalStringEntity.BEGAN_CONNECTING);
						
						
						// Immediate BEGAN_CONNECTING, so the handler routes without waiting for
						// the timeout.
						Message justDeviceMsg = new Message();
						justDeviceMsg.what = FinalStringEntity.BEGAN_CONNECTING;
						
						if (stopAllThread) {
							animationManager.stop();
						} else {
							connectHandler.sendMessage(justDeviceMsg);
						}
					}
				}
			}
		}
	}

}
