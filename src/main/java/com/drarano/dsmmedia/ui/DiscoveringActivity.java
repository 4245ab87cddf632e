/*
 * Shows a pulsing five-image animation while a worker thread searches for devices over UDP through
 * PhoneUdp. When the search ends, the screen either opens DeviceListActivity with the
 * de-duplicated device list or shows an error dialog. A second worker thread only queues delayed
 * SEND_ANIMATION_IMAGE messages, and DiscoveringHandler runs every view and dialog change on the
 * UI thread. The turnNewActivity flag is cleared from the UI thread (onStop and several handler
 * cases) and is read again and again by the search thread, so a stopped screen does nothing more.
 * initialAll must run before setAllListeners, and only then are the threads started.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.dlna.UpnpCtrlPointIfc;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.udp.PhoneUdp;
import com.drarano.dsmmedia.util.DialogFactory;
import com.drarano.dsmmedia.util.ExitApplication;

import java.util.ArrayList;

/**
 * 程序自动搜索设备
 */
public class DiscoveringActivity extends Activity implements View.OnClickListener {
    /**** 全局变量 ****/
    private Boolean findDevice = true;
    /**
     * Loop flag for the animation thread, read once per loop pass. beganAnimationThread sets it to
     * true and stopAnimation sets it to false.
     */
    public Boolean animaBoolean = true;
    // the latest animation thread; an earlier one still in its sleep ends at its next check
    private volatile Thread animaThread;
    /**
     * True while a finished search may still open a screen or post a dialog. discovering() sets it
     * to true and falseTurnNewActivity clears it.
     */
    public Boolean turnNewActivity = true;
    /**
     * After a search this points at the same list object as phoneUdp.deviceList, so
     * removeEqualDevice edits that list in place.
     */
    public ArrayList<DiscoveryResponse> mDeviceList = new ArrayList<DiscoveryResponse>();

    private ImageView tweenImageView1;
    private ImageView tweenImageView2;
    private ImageView tweenImageView3;
    private ImageView tweenImageView4;
    private ImageView tweenImageView5;

    /**
     * Built with the no-argument constructor in initialAll on the UI thread, so messages sent from
     * worker threads are handled on the UI thread.
     */
    public Handler discoveringHandler;
    private DialogFactory dialogFactory;
    public PhoneUdp phoneUdp;
    public UpnpCtrlPointIfc mCtrlPoint;

    private Animation discoverAnimation1;
    private Animation discoverAnimation2;
    private Animation discoverAnimation3;
    private Animation discoverAnimation4;
    private Animation discoverAnimation5;

    /**
     * The stagger unit in milliseconds. With 500 the five images start 500 to 2500 ms after each
     * burst.
     */
    private int animStartDurationTime;

    // 声明错误消息对话框
    private Dialog errorMsgDialog2;
    /**
     * Built when message code 3 arrives. onKeyDown checks it to choose how BACK is handled.
     */
    private Dialog manuallyIpAddressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialAll, because findViewById returns views only from
        // the current content view.
        setContentView(R.layout.discovering);

        // initialAll loads the five animations that setAllListeners attaches to. In the reverse
        // order setAllListeners would dereference null fields.
        initialAll();
        setAllListeners();

        setTitle("onCreate");

        // Registers the screen so that ExitApplication.exit() can close it together with the app's
        // other screens.
        ExitApplication.getInstance().addActivity(this);

        // 开动画线程执行搜索
        beganAnimationThread();
        discovering();
    }

    @Override
    protected void onStart() {
        setTitle("onStart");
        super.onStart();
    }

    /**
     * 初始化变量
     */
    public void initialAll() {
        // Example: the delays are 1 to 5 times 500 ms, and the loop sleeps 6 × 500 − 100 = 2900 ms
        // between bursts.
        animStartDurationTime = 500;
        discoveringHandler = new DiscoveringHandler();
        dialogFactory = new DialogFactory();
        phoneUdp = new PhoneUdp();

        tweenImageView1 = (ImageView) findViewById(R.id.discovering_image_anim1);
        tweenImageView2 = (ImageView) findViewById(R.id.discovering_image_anim2);
        tweenImageView3 = (ImageView) findViewById(R.id.discovering_image_anim3);
        tweenImageView4 = (ImageView) findViewById(R.id.discovering_image_anim4);
        tweenImageView5 = (ImageView) findViewById(R.id.discovering_image_anim5);

        // Each view gets its own Animation instance from the same resource, so each one can carry
        // a listener that hides only its own view.
        discoverAnimation1 = AnimationUtils.loadAnimation(this, R.anim.discovering_image_anim);
        discoverAnimation2 = AnimationUtils.loadAnimation(this, R.anim.discovering_image_anim);
        discoverAnimation3 = AnimationUtils.loadAnimation(this, R.anim.discovering_image_anim);
        discoverAnimation4 = AnimationUtils.loadAnimation(this, R.anim.discovering_image_anim);
        discoverAnimation5 = AnimationUtils.loadAnimation(this, R.anim.discovering_image_anim);

        // The images stay hidden until their first SEND_ANIMATION_IMAGE message makes them
        // visible.
        tweenImageView1.setVisibility(View.INVISIBLE);
        tweenImageView2.setVisibility(View.INVISIBLE);
        tweenImageView3.setVisibility(View.INVISIBLE);
        tweenImageView4.setVisibility(View.INVISIBLE);
        tweenImageView5.setVisibility(View.INVISIBLE);
    }

    /**
     * 动画的监视器
     */
    public void setAllListeners() {
        // Hiding the view when its animation ends keeps the image off screen until the next burst
        // shows it again.
        discoverAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tweenImageView1.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        discoverAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tweenImageView2.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        discoverAnimation3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tweenImageView3.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        discoverAnimation4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tweenImageView4.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        discoverAnimation5.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tweenImageView5.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 处理手机的home键和返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnStatus;

        // HOME and BACK both call ExitApplication.exit(). BACK with no dialog showing returns
        // false instead of running the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME: // HOME
                ExitApplication.getInstance().exit();
                returnStatus = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_BACK: // BACK
                if (errorMsgDialog2 != null && errorMsgDialog2.isShowing()) {
                    ExitApplication.getInstance().exit();
                    returnStatus = super.onKeyDown(keyCode, event);
                } else if (manuallyIpAddressDialog != null && manuallyIpAddressDialog.isShowing()) {
                    ExitApplication.getInstance().exit();
                    returnStatus = super.onKeyDown(keyCode, event);
                } else {
                    ExitApplication.getInstance().exit();
                    returnStatus = false;
                }
                break;
            default:
                returnStatus = super.onKeyDown(keyCode, event);
        }
        return returnStatus;
    }

    /**
     * 标记不再跳转到新界面
     */
    public void falseTurnNewActivity() {
        // A marker line on standard output, used to trace when the flag is cleared.
        System.out.println("OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
        turnNewActivity = false;
    }

    /**
     * 不再跳转新界面时停止动画
     */
    public void stopThread() {
        // Acts only after the flag has been cleared, so a search that may still open a screen
        // keeps its animation running.
        if (turnNewActivity == false) {
            System.out.println("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
            stopAnimation();
        }
    }

    /**
     * 停止搜索和动画，然后退出程序或结束本界面
     */
    @Override
    protected void onStop() {
        // Clearing the flag first means the search thread, at its next check, opens no screen and
        // posts no dialog.
        falseTurnNewActivity();
        stopAnimation();
        setTitle("onStop");

        // If ExitApplication.testStop() reports true, every registered screen is closed. Otherwise
        // only this screen finishes, so leaving it for another screen also ends it.
        if (ExitApplication.getInstance().testStop()) {
            falseTurnNewActivity();
            System.out.println("HHHHHHHHHHHHHHHHHJJJJJJJJJJJJJJJJJJJJJJJHHHHHHHHHHHHHHHHHH");
            System.out.println(ExitApplication.getInstance().getSize());
            ExitApplication.getInstance().exit();
        } else {
            finish();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        setTitle("onDestroy");

        // Removes this screen so later exit() calls no longer reach it.
        ExitApplication.getInstance().removeActivity(this);

        super.onDestroy();
    }

    /**
     * 开启动画线程
     */
    public void beganAnimationThread() {
        // Set before the thread starts so that a restart through DISCOVERING_MSG loops again
        // after an earlier stop.
        animaBoolean = true;
        // The field is assigned before start(), so the new thread passes its identity check. Any
        // older thread fails that check after its sleep and ends.
        animaThread = new Thread(animationRunnable);
        animaThread.start();
    }

    /**
     * 开启搜索设备的子线程
     */
    public void discovering() {
        // The flag is set to true before the thread starts, so a false value left by an earlier
        // stop cannot end the new search at its first check.
        Thread discoveringThread = new Thread(discoveringRunnable);
        turnNewActivity = true;
        discoveringThread.start();
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        // Clearing the flag ends the animation loop, and removing pending SEND_ANIMATION_IMAGE
        // messages stops views from starting after this call.
        animaBoolean = false;
        // Only messages that are still pending are removed. An image already animating runs to its
        // end, and its listener then hides it.
        discoveringHandler.removeMessages(FinalStringEntity.SEND_ANIMATION_IMAGE);
    }

    /**
     * delete the devices without IP and the devices which have the same IP in the list
     */
    public void removeEqualDevice() {
        // Collects the indexes of entries whose IP appears again later in the list.
        ArrayList<Integer> tempDeviceListId = new ArrayList<Integer>();
        // First pass: removes entries with a null IP. m-- steps back so the element that moved
        // into slot m is checked too.
        for (int m = 0; m < mDeviceList.size(); m++) {
            if (mDeviceList.get(m).ip == null) {
                mDeviceList.remove(m);
                m--;
            }
        }
        // Each index is recorded once, at its first later match. Only the last occurrence of each
        // IP survives. Example: IPs [A,B,A,A] record indexes 0 and 2, leaving [B,A].
        for (int i = 0; i < mDeviceList.size() - 1; i++) {
            for (int j = i + 1; j < mDeviceList.size(); j++) {
                if (mDeviceList.get(i).ip.equals(mDeviceList.get(j).ip)) {
                    tempDeviceListId.add(i);
                    break;
                }
            }
        }
        if (tempDeviceListId.size() != 0) {
            // Removing from the highest recorded index down keeps the lower indexes valid, because
            // they were recorded in ascending order.
            for (int i = tempDeviceListId.size() - 1; i >= 0; i--) {
                // intValue() selects remove(int), removing by position. Passing the Integer would
                // call remove(Object) and look for an equal element instead.
                mDeviceList.remove(tempDeviceListId.get(i).intValue());
            }
            tempDeviceListId.clear();
        }
    }


    /**
     * 启动搜索设备的子线程
     */
    Runnable discoveringRunnable = new Runnable() {
        // turnNewActivity is cleared from the UI thread (onStop, DISCOVERING_MSG, FINISH) while this
        // thread runs. It is re-checked before every step so a stopped screen neither opens a new
        // screen nor posts a dialog.
        public void run() {
            // Runs on this worker thread. Its result must be true, along with a non-empty list,
            // for the search to count as successful.
            boolean clientSent = phoneUdp.discovering(DiscoveringActivity.this);
            if (turnNewActivity == false) {
                System.out.println("--- DiscoveringActivity !turnNewActivity 111");
                // To abort, the search stops its receive loop flag and closes the receive socket
                // when one exists.
                phoneUdp.threadRun = false;
                if (phoneUdp.receiveSocket != null) phoneUdp.receiveSocket.close();
                stopAnimation();
            } else {
                try {
                    // Waits 2 seconds after discovering() returns before shutting down the receive
                    // side and reading the list.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (turnNewActivity == false) {
                    System.out.println("--- DiscoveringActivity !turnNewActivity 222");
                    phoneUdp.threadRun = false;
                    if (phoneUdp.receiveSocket != null) phoneUdp.receiveSocket.close();
                    stopAnimation();
                } else {
                    phoneUdp.threadRun = false;

                    try {
                        // If the socket is null or closing fails, control lands in this catch,
                        // which only logs.
                        if (!phoneUdp.receiveSocket.isClosed()) {
                            phoneUdp.receiveSocket.close();
                        }
                    } catch (Exception e) {
                        Log.i("UDP", "discover is over.....");
                    }
                    if (turnNewActivity == false) {
                        System.out.println("--- DiscoveringActivity !turnNewActivity 333");
                        stopAnimation();
                    } else {
                        // Takes the list gathered by PhoneUdp, by reference.
                        mDeviceList = phoneUdp.deviceList;
                        if (turnNewActivity == false) {
                            System.out.println("--- DiscoveringActivity !turnNewActivity 444");
                            stopAnimation();
                        } else {
                            // 校验是否搜索到设备
                            if (clientSent && (mDeviceList != null && mDeviceList.size() != 0)) {
                                findDevice = true;
                                // delete the device which have the same IP in ArrayList
                                removeEqualDevice();
                            } else {
                                findDevice = false;
                            }
                            if (turnNewActivity == false) {
                                System.out.println("--- DiscoveringActivity !turnNewActivity 555");
                                stopAnimation();
                            } else {
                                // The animation is stopped before either outcome: opening the
                                // device list or showing the error dialog.
                                stopAnimation();
                                if (turnNewActivity == false) {
                                    System.out.println("--- DiscoveringActivity !turnNewActivity 666");
                                    stopAnimation();
                                } else {
                                    // Devices found while the screen is paused do not open the
                                    // list; that path posts ERROR_MSG2 instead.
                                    if (findDevice && !DiscoveringActivity.this.isPause) {
                                        Bundle bundle = new Bundle();
                                        // ArrayList implements Serializable, so the whole list
                                        // travels in the intent extras.
                                        bundle.putSerializable("deviceList", mDeviceList);
                                        Intent intent = new Intent();
                                        intent.setClass(DiscoveringActivity.this, DeviceListActivity.class);
                                        intent.putExtras(bundle);
                                        DiscoveringActivity.this.finish();
                                        if (turnNewActivity == false) {
                                            System.out.println("--- DiscoveringActivity !turnNewActivity 777");
                                            stopAnimation();
                                        } else {
                                            startActivity(intent);
                                        }
                                    } else {
                                        // The dialog is posted through the handler, so it is built
                                        // on the UI thread rather than on this worker thread.
                                        Message msg = new Message();
                                        msg.what = FinalStringEntity.ERROR_MSG2;
                                        if (turnNewActivity == false) {
                                            System.out.println("--- DiscoveringActivity !turnNewActivity 888");
                                            stopAnimation();
                                        } else {
                                            discoveringHandler.sendMessage(msg);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    };

    /**
     * 启动UI动画的子线程
     */
    Runnable animationRunnable = new Runnable() {
        public void run() {
            // Stops when the flag is cleared or when a newer thread has replaced this one in
            // animaThread.
            while (animaBoolean && animaThread == Thread.currentThread()) {
                // All five messages are queued at once, each with its own delay. The views
                // therefore start in order 1 to 5 at 500 ms steps, whatever order they are sent
                // in.
                configAnimationMessage(1, animStartDurationTime * 1);
                configAnimationMessage(2, animStartDurationTime * 2);
                configAnimationMessage(5, animStartDurationTime * 5);
                configAnimationMessage(4, animStartDurationTime * 4);
                configAnimationMessage(3, animStartDurationTime * 3);
                try {
                    // 2900 ms passes before the next burst is queued, so image 1 of the next burst
                    // starts 900 ms after image 5 of this one.
                    Thread.sleep(animStartDurationTime * 6 - 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 配置动画消息的handler
     */
    public void configAnimationMessage(int imageViewNumber, int startTime) {
        // Each call queues a separate message. arg1 carries the view number that handleMessage
        // switches on.
        Message msg_anim = new Message();
        msg_anim.what = FinalStringEntity.SEND_ANIMATION_IMAGE;
        msg_anim.arg1 = imageViewNumber;
        // The delay counts from the moment of this call, not from the previous message.
        discoveringHandler.sendMessageDelayed(msg_anim, startTime);
    }

    /**
     * 处理对话框、动画和界面跳转的消息
     */
    class DiscoveringHandler extends Handler {
        /**
         * Binds to the looper of the thread that creates the handler. initialAll creates it on the
         * UI thread.
         */
        public DiscoveringHandler() {
        }

        public DiscoveringHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FinalStringEntity.ERROR_MSG2:
                    // The dialog receives this handler, so it can post messages back into this
                    // switch.
                    errorMsgDialog2 = dialogFactory.getDialogError2(DiscoveringActivity.this, discoveringHandler);
                    errorMsgDialog2.show();
                    break;
                // Falls through into DISCOVERING_MSG, so the category screen opens and a new search
                // starts right after.
                case FinalStringEntity.ENTER_MAIN_SCREEN:
                    // 开启分类界面，关闭本界面，然后继续执行重新搜索
                    Intent mainGridViewIntent = new Intent();
                    mainGridViewIntent.setClass(DiscoveringActivity.this, MainGridView.class);
                    DiscoveringActivity.this.finish();
                    startActivity(mainGridViewIntent);
                // Also reached by falling through from ENTER_MAIN_SCREEN. falseTurnNewActivity
                // clears the flag, then discovering() sets it back to true before the new search
                // thread starts.
                case FinalStringEntity.DISCOVERING_MSG:
                    beganAnimationThread();
                    falseTurnNewActivity();
                    discovering();
                    break;
                // Clears the flag so a running search does nothing more, then closes all
                // registered screens.
                case FinalStringEntity.FINISH:
                    falseTurnNewActivity();
                    ExitApplication.getInstance().exit();
                    break;
                // The literal 3 selects the manual IP dialog. Java rejects the switch at compile
                // time if any FinalStringEntity constant used here also equals 3.
                case 3:
                    manuallyIpAddressDialog = dialogFactory.getManuallyIpAddressDialog(DiscoveringActivity.this, discoveringHandler);
                    manuallyIpAddressDialog.show();
                    break;
                case FinalStringEntity.ERROR_MSG5:
                    Dialog dialog5 = dialogFactory.getDialogError5(DiscoveringActivity.this);
                    dialog5.show();
                    break;
                case FinalStringEntity.MANUALLY_CONNECTING:
                    // The bundle the sender attached to the message is passed unchanged into
                    // ConnectingActivity's extras.
                    Bundle bundle = msg.getData();
                    Intent connectingIntent = new Intent();
                    connectingIntent.putExtras(bundle);
                    connectingIntent.setClass(DiscoveringActivity.this, ConnectingActivity.class);
                    startActivity(connectingIntent);
                    break;
                case FinalStringEntity.SEND_ANIMATION_IMAGE:
                    // arg1 picks which of the five views to show and animate. Any other value is
                    // ignored.
                    switch (msg.arg1) {
                        case 1:
                            tweenImageView1.setVisibility(View.VISIBLE);
                            tweenImageView1.startAnimation(discoverAnimation1);
                            break;
                        case 2:
                            tweenImageView2.setVisibility(View.VISIBLE);
                            tweenImageView2.startAnimation(discoverAnimation2);
                            break;
                        case 3:
                            tweenImageView3.setVisibility(View.VISIBLE);
                            tweenImageView3.startAnimation(discoverAnimation3);
                            break;
                        case 4:
                            tweenImageView4.setVisibility(View.VISIBLE);
                            tweenImageView4.startAnimation(discoverAnimation4);
                            break;
                        case 5:
                            tweenImageView5.setVisibility(View.VISIBLE);
                            tweenImageView5.startAnimation(discoverAnimation5);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }
    /**
     * Written in onPause and onResume on the UI thread, and read by the search thread to decide
     * between opening the list and showing the error dialog.
     */
    private boolean isPause = false;
    @Override
    protected void onPause() {
        isPause = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPause = false;
        super.onResume();
    }

}
