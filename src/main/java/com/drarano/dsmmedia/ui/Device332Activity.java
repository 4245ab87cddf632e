/*
 * Runs a remote-control screen shared by the DSM310, DSM312 and DSM332 devices: each button sends
 * a fixed key-code string through SendKeyCodeRunnable with a new TriggerKeyboardHandler. That
 * handler can pop up the virtual keyboard filled with the device's text. While the keyboard is
 * shown, intentok rebinds five buttons so that a tap only closes it, and setAllListeners puts the
 * normal listeners back. The device type comes from the launching Intent, while the device id
 * comes from the static ConnectingActivity.currentDeviceId. Between them they decide which
 * controls are hidden, which shortcut screen the app button opens, and what back does. As in
 * onCreate, a timer sends a KeepAlive request every minute until onDestroy cancels it.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.MD5HEXUtil;
import com.drarano.dsmmedia.util.SendKeyCodeRunnable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Remote-control screen with extra playback buttons, a sliding drawer and gesture and app-shortcut
 * entry points.
 */
public class Device332Activity extends Activity implements OnClickListener {

  private ImageButton device_back;
  private ImageButton device_down;
  private ImageButton device_home;
  private ImageButton device_left;
  private ImageButton device_menu;
  private ImageButton device_ok;
  private ImageButton device_power;
  private ImageButton device_right;
  private ImageButton device_up;
  private ImageButton device_forward;
  private ImageButton device_play;
  private ImageButton device_reword;
  private RelativeLayout layoutview;
  private SlidingDrawer slidingdrawer;

  private Button gesturembutton;
  private Button appbutton;
  private ImageButton device_home_back;
  private Timer keepAliveTimer;

  /**
   * Starts as "" and is replaced only when the launching Intent has extras; it picks how back
   * behaves and whether the home-back button is shown.
   */
  private String mDeviceType = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.device332);

    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      // Uses the same key that ConnectingActivity.DEVICE_TYPE names when MainGridView is launched
      // from onBackPressed.
      mDeviceType = bundle.getString(ConnectingActivity.DEVICE_TYPE);
      System.out.println("--- Device332Activity mDeviceType: " + mDeviceType);
    }

    initialAll();
    setAllListeners();


    Device332Activity.this.setTitle("onCreate");
    ExitApplication.getInstance().addActivity(this);
    initVirtualKeyboard();
    keepAlive();
  }

  @Override
  protected void onStart() {
    Device332Activity.this.setTitle("onStart");
    super.onStart();
  }

  @Override
  protected void onStop() {
    Device332Activity.this.setTitle("onStop");
    if (ExitApplication.getInstance().testStop()) {
      ExitApplication.getInstance().exit();
    }
    super.onStop();
  }

  public void initialAll() {
    KeyboardUtil.layout = (LinearLayout) findViewById(R.id.keyboard);
    layoutview = (RelativeLayout) findViewById(R.id.alllayout);
    // Tapping the background undoes intentok: the drawer closes, the keyboard views are removed
    // and the normal button listeners come back.
    layoutview.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        slidingdrawer.close();
        KeyboardUtil.removeAllViews();
        setAllListeners();
      }
    });

    device_back = (ImageButton) findViewById(R.id.device_back);
    device_down = (ImageButton) findViewById(R.id.device_down);
    device_home = (ImageButton) findViewById(R.id.device_home);
    device_left = (ImageButton) findViewById(R.id.device_left);
    device_menu = (ImageButton) findViewById(R.id.device_menu);
    device_ok = (ImageButton) findViewById(R.id.device_ok);
    device_power = (ImageButton) findViewById(R.id.device_power);
    device_right = (ImageButton) findViewById(R.id.device_right);
    device_up = (ImageButton) findViewById(R.id.device_up);
    device_forward = (ImageButton) findViewById(R.id.device_forward);
    device_play = (ImageButton) findViewById(R.id.device_play);
    device_reword = (ImageButton) findViewById(R.id.device_reword);
    device_home_back = (ImageButton) findViewById(R.id.backButton);
    slidingdrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);


    // Read from a static field set elsewhere, not from this Intent, so it can differ from
    // mDeviceType.
    String deviceID = ConnectingActivity.currentDeviceId;
    // The DSM332 gets no sliding drawer, which also hides the app and gesture buttons if they sit
    // inside it.
    if ("DSM332".equals(deviceID)) {
      slidingdrawer.setVisibility(View.GONE);
    }


    System.out.println("--- Device332Activity initialAll 1 :" + mDeviceType);
    System.out.println("--- Device332Activity initialAll 2 :" + mDeviceType.equals("DSM310"));


    // For DSM310 the home-back button is hidden, but it stays laid out and keeps its listener.
    if ("DSM310".equals(mDeviceType)) {
      device_home_back.setVisibility(View.INVISIBLE);
    }



    gesturembutton = (Button) findViewById(R.id.gesturembutton);
    appbutton = (Button) findViewById(R.id.appbutton);
    appbutton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Picks the shortcut screen from deviceID: DSM310 and DSM312 get their own screens, and
        // any other id, null included, opens the 331 screen. Each branch finishes this activity
        // before starting the new one.
        if ("DSM310".equals(deviceID)) {

          Device332Activity.this.finish();

          Intent intent310 = new Intent();
          intent310.setClass(Device332Activity.this, AppShortCut310ModeActivity.class);
          Device332Activity.this.startActivity(intent310);

        } else if ("DSM312".equals(deviceID)) {

          Device332Activity.this.finish();

          Intent intent312 = new Intent();
          intent312.setClass(Device332Activity.this, AppShortCut312ModeActivity.class);
          Device332Activity.this.startActivity(intent312);
        } else {

          Device332Activity.this.finish();

          Intent intent331 = new Intent();
          intent331.setClass(Device332Activity.this, AppShortCut331ModeActivity.class);
          Device332Activity.this.startActivity(intent331);
        }

      }
    });
    gesturembutton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(Device332Activity.this, GestureModeActivity.class);
        Device332Activity.this.startActivity(intent);
        Device332Activity.this.finish();
      }
    });

  }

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
    device_forward.setOnClickListener(this);
    device_play.setOnClickListener(this);
    device_reword.setOnClickListener(this);
    // The back button reuses onClick, whose backButton case sends no key code of its own.
    device_home_back.setOnClickListener(this);
  }

  /**
   * Every button that sends a key code passes a new TriggerKeyboardHandler. It is built here on
   * the UI thread, so it binds to the main Looper and handleMessage can touch views.
   */
  public void onClick(View v) {
    String value = null;

    System.out.println("--- Device332Activity onClick v.getId :" + v.getId());

    switch (v.getId()) {
      case R.id.backButton:
        Device332Activity.this.onBackPressed();
        return;
      case R.id.device_power:
        value = "59";
        // Finishing does not stop the power code from being sent, because control falls through to
        // the shared send below.
        Device332Activity.this.finish();
        break;
      case R.id.device_ok:
        value = "244";
        // This case repeats the shared send and drawer close below and returns early.
        new Thread(new SendKeyCodeRunnable(Device332Activity.this, value, new TriggerKeyboardHandler()))
            .start();
        slidingdrawer.close();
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
      case R.id.device_reword:
        value = "29";
        break;
      case R.id.device_play:
        value = "21";
        break;
      case R.id.device_forward:
        value = "28";
        break;
    }
    new Thread(new SendKeyCodeRunnable(Device332Activity.this, value, new TriggerKeyboardHandler()))
        .start();
    slidingdrawer.close();
  }

  public void initVirtualKeyboard() {
    new Thread(new Runnable() {
      public void run() {
        KeyboardUtil.init(Device332Activity.this);
      }
    }).start();
  }

  private void keepAlive() {
    // Daemon timer: the first request goes out after 60000 ms and then one follows every 60000 ms.
    keepAliveTimer = new Timer(true);
    keepAliveTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        ConnectionManager.sendRequestFromHttpClient(Device332Activity.this,
            Obj2Xml.oTx(new KeepAliveRequest("KeepAlive", "dsm_remote_app", FinalStringEntity.sessionKey)));
      }
    }, 60000, 60000);
  }

  @Override
  protected void onDestroy() {
    // Puts the normal listeners back on the buttons before teardown, replacing any set by
    // intentok.
    this.setAllListeners();
    // keepAliveTimer is always created in onCreate, so this cancel stops the periodic requests.
    keepAliveTimer.cancel();
    Device332Activity.this.setTitle("onDestroy");
    ExitApplication.getInstance().removeActivity(this);
    KeyboardUtil.clear();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // A DSM310 session ends here: a Disconnect request is sent on a background thread and the
    // activity finishes. Other devices send the home key code and return to MainGridView, with the
    // type taken from the "DeviceType" default preference, or "" if it is unset.
    if ("DSM310".equals(mDeviceType)) {
      disconnect();
      Device332Activity.this.finish();
    } else {
      String value = "10";
      new Thread(new SendKeyCodeRunnable(Device332Activity.this, value)).start();
      Intent mainGridViewIntent = new Intent();
      mainGridViewIntent.setClass(Device332Activity.this, com.drarano.dsmmedia.ui.MainGridView.class);

      Bundle bundle = new Bundle();
      bundle.putString(com.drarano.dsmmedia.ui.ConnectingActivity.DEVICE_TYPE,
          android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("DeviceType", ""));
      mainGridViewIntent.putExtras(bundle);

      startActivity(mainGridViewIntent);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Stays false for the back and home keys, which are handled here; any other key goes to the
    // superclass.
    boolean result = false;

    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        Device332Activity.this.onBackPressed();
        break;
      case KeyEvent.KEYCODE_HOME:
        ExitApplication.getInstance().exit();
        break;
      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }
    return result;
  }

  class TriggerKeyboardHandler extends Handler {
    /**
     * Runs on the main thread with a KeyboardResponse in msg.obj. It shows the letter keyboard,
     * calls intentok so the five arrow, OK and power buttons close the keyboard instead of sending
     * codes, and then loads the text field.
     */
    public void handleMessage(Message msg) {
      KeyboardResponse kb = (KeyboardResponse) msg.obj;
      KeyboardUtil.showKeyboard_a_z();
      EditText textView = KeyboardUtil.textView;
      Device332Activity.this.intentok();
      // max_length is parsed twice, once for the input limit and once for
      // FinalStringEntity.kb_length; a non-numeric value throws NumberFormatException before the
      // text is set.
      InputFilter[] inputFilter = { new InputFilter.LengthFilter(Integer.parseInt(kb.max_length)) };
      textView.setFilters(inputFilter);
      textView.setText(null);

      FinalStringEntity.kb_length = Integer.parseInt(kb.max_length);
      // A password is shown masked, one '*' per character, so "abcd" appears as "****";
      // keyboard_type becomes 19 for passwords and 18 otherwise.
      if (kb.keyboard_type.equals("password")) {
        FinalStringEntity.keyboard_type = 19;
        char[] passWord = kb.string.toCharArray();
        for (int i = 0; i < passWord.length; i++) {
          passWord[i] = '*';
        }
        textView.setText(new String(passWord, 0, passWord.length));
      } else {
        textView.setText(kb.string);
        FinalStringEntity.keyboard_type = 18;
      }
      // Moves the cursor to the end of the loaded text.
      Editable etable = textView.getText();
      Selection.setSelection(etable, etable.length());

    }
  };

  // While the virtual keyboard is shown, these buttons only close it and restore the normal listeners.
  private void intentok() {
    // Only OK, up, power, left and right are rebound here; down, back, home, menu and the playback
    // buttons keep sending key codes while the keyboard is shown.
    device_ok.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        KeyboardUtil.removeAllViews();
        setAllListeners();
      }
    });
    device_up.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        KeyboardUtil.removeAllViews();
        setAllListeners();
      }
    });
    device_power.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        KeyboardUtil.removeAllViews();
        setAllListeners();
      }
    });
    device_left.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        KeyboardUtil.removeAllViews();
        setAllListeners();
      }
    });
    device_right.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        KeyboardUtil.removeAllViews();
        setAllListeners();
      }
    });
  }

  private void disconnect() {
    new Thread() {
      @Override
      public void run() {
        // The nonce is a fresh random code of RANDOMLENGTH characters; the MD5 of the nonce
        // followed by "DSM_Remote_App" is sent with it and the session key.
        String nonce = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);
        ConnectionManager
            .sendRequestFromHttpClient(
                Device332Activity.this,
                Obj2Xml.oTx(new DisConnectRequest("Disconnect", "dsm_remote_app", nonce, MD5HEXUtil.md5(nonce
                    + "DSM_Remote_App"), FinalStringEntity.sessionKey)));
      }
    }.start();
  }
}
