/*
 * Turns this screen into a remote control: each of the nine direction, OK, power, back, home and
 * menu buttons sends a fixed key-code string to the connected device through SendKeyCodeRunnable
 * on its own thread. onCreate binds the views and listeners, registers the activity with
 * ExitApplication, loads the virtual keyboard off the UI thread and starts a timer that sends a
 * KeepAlive request every minute with the shared session key. onDestroy undoes those steps in
 * turn. The options menu and the hardware keys route to disconnecting, exiting the app, or
 * returning to MainGridView.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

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
 * Remote-control screen for the DSM331 layout; it is its own click listener for every device
 * button.
 */
public class Device331Activity extends Activity implements OnClickListener {

  private ImageButton device_back;
  private ImageButton device_down;
  private ImageButton device_home;
  private ImageButton device_left;
  private ImageButton device_menu;
  private ImageButton device_ok;
  private ImageButton device_power;
  private ImageButton device_right;
  private ImageButton device_up;

  /**
   * Daemon timer created in keepAlive() from onCreate; onDestroy cancels it, so keep-alive
   * requests stop when the activity goes away.
   */
  private Timer keepAliveTimer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.device331);
    initialAll();
    setAllListeners();
    Device331Activity.this.setTitle("onCreate");
    ExitApplication.getInstance().addActivity(this);
    // The keyboard loads on a worker thread, so onCreate returns before KeyboardUtil.init
    // finishes.
    initVirtualKeyboard();
    keepAlive();
  }

  @Override
  protected void onStart() {
    Device331Activity.this.setTitle("onStart");
    super.onStart();
  }

  @Override
  protected void onStop() {
    Device331Activity.this.setTitle("onStop");
    // When ExitApplication reports that the app should stop, the whole app exits here, before the
    // superclass finishes stopping this activity.
    if (ExitApplication.getInstance().testStop()) {
      ExitApplication.getInstance().exit();
    }
    super.onStop();
  }

  public void initialAll() {
    // Stored in a static field on KeyboardUtil rather than in this activity, and set before
    // initVirtualKeyboard starts its thread.
    KeyboardUtil.layout = (LinearLayout) findViewById(R.id.keyboard);
    device_back = (ImageButton) findViewById(R.id.device_back);
    device_down = (ImageButton) findViewById(R.id.device_down);
    device_home = (ImageButton) findViewById(R.id.device_home);
    device_left = (ImageButton) findViewById(R.id.device_left);
    device_menu = (ImageButton) findViewById(R.id.device_menu);
    device_ok = (ImageButton) findViewById(R.id.device_ok);
    device_power = (ImageButton) findViewById(R.id.device_power);
    device_right = (ImageButton) findViewById(R.id.device_right);
    device_up = (ImageButton) findViewById(R.id.device_up);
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
  }

  /**
   * Maps the clicked view's id to the key-code string sent to the device and sends it on a new
   * thread so the network call stays off the UI thread.
   */
  public void onClick(View v) {
    // Only the listed button ids assign a value, so any other id reaches the send call with null.
    String value = null;
    switch (v.getId()) {
      case R.id.backButton:
        System.out.println("--- Device331Activity backbutton!!!");
        // Returns early so that no key code is sent for this button beyond what onBackPressed
        // itself sends.
        Device331Activity.this.onBackPressed();
        return;
      case R.id.device_power:
        value = "59";
        break;
      case R.id.device_ok:
        value = "244";
        break;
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
    new Thread(new SendKeyCodeRunnable(Device331Activity.this, value)).start();
  }

  public void initVirtualKeyboard() {
    new Thread(new Runnable() {
      public void run() {
        KeyboardUtil.init(Device331Activity.this);
      }
    }).start();
  }

  private void keepAlive() {
    // The true argument makes this a daemon timer; the first request goes out after 60000 ms and
    // then one follows every 60000 ms.
    keepAliveTimer = new Timer(true);
    keepAliveTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        ConnectionManager.sendRequestFromHttpClient(Device331Activity.this,
            Obj2Xml.oTx(new KeepAliveRequest("KeepAlive", "dsm_remote_app", FinalStringEntity.sessionKey)));
      }
    }, 60000, 60000);
  }

  @Override
  protected void onDestroy() {
    // keepAliveTimer was set in onCreate, so it is non-null here; cancelling it first stops
    // further requests that hold a reference to this activity.
    keepAliveTimer.cancel();
    Device331Activity.this.setTitle("onDestroy");
    ExitApplication.getInstance().removeActivity(this);
    KeyboardUtil.clear();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item id 0 is the only item, and onOptionsItemSelected matches on that id.
    menu.add(0, 0, 0, "EXIT");

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 0:
        // disconnect() only starts a thread, so exit() runs at once without waiting for the
        // Disconnect request to finish.
        disconnect();
        ExitApplication.getInstance().exit();
        break;
    }
    return super.onOptionsItemSelected(item);
  }


  @Override
  public void onBackPressed() {
    // Sends the same key code as the home button, then opens MainGridView tagged as "DSM331"; the
    // superclass is not called, so this activity is not finished by the back press.
    String value = "10";
    new Thread(new SendKeyCodeRunnable(Device331Activity.this, value)).start();
    Intent mainGridViewIntent = new Intent();
    mainGridViewIntent.setClass(Device331Activity.this, com.drarano.dsmmedia.ui.MainGridView.class);

    Bundle bundle = new Bundle();
    bundle.putString(com.drarano.dsmmedia.ui.ConnectingActivity.DEVICE_TYPE, "DSM331");
    mainGridViewIntent.putExtras(bundle);

    startActivity(mainGridViewIntent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Stays false for the back and home keys, which this activity handles itself; every other key
    // is passed on to the superclass.
    boolean result = false;

    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        Device331Activity.this.onBackPressed();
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
     * Fills the virtual keyboard's text field from the KeyboardResponse in msg.obj;
     * Integer.parseInt throws NumberFormatException if max_length is not numeric.
     */
    public void handleMessage(Message msg) {
      KeyboardResponse kb = (KeyboardResponse) msg.obj;
      KeyboardUtil.showKeyboard_a_z();
      EditText textView = KeyboardUtil.textView;
      InputFilter[] inputFilter = { new InputFilter.LengthFilter(Integer.parseInt(kb.max_length)) };
      textView.setFilters(inputFilter);
      textView.setText(null);

      FinalStringEntity.kb_length = Integer.parseInt(kb.max_length);
      // A password is shown masked, one '*' for each character, so "abc" appears as "***" and
      // keeps its length; keyboard_type is set to 19 for passwords and 18 otherwise.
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
      // Puts the cursor after the last character so that typing continues at the end of the text.
      Editable etable = textView.getText();
      Selection.setSelection(etable, etable.length());

    }
  };

  private void disconnect() {
    new Thread() {
      @Override
      public void run() {
        // The nonce is a fresh random code of RANDOMLENGTH characters; the request carries it
        // together with the MD5 of the nonce followed by "DSM_Remote_App", plus the session key.
        String nonce = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);
        ConnectionManager
            .sendRequestFromHttpClient(
                Device331Activity.this,
                Obj2Xml.oTx(new DisConnectRequest("Disconnect", "dsm_remote_app", nonce, MD5HEXUtil
                    .md5(nonce + "DSM_Remote_App"), FinalStringEntity.sessionKey)));
      }
    }.start();
  }
}
