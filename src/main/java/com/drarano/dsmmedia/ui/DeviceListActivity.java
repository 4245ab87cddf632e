/*
 * Shows the devices passed in the launching Intent as a single-choice list and lets the user
 * connect to one, scan again, or enter an IP address by hand. The adapter builds one row per entry
 * of deviceList and registers each row's radio button with a RadioMgr, whose checked index picks
 * the device passed to ConnectingActivity under the key "device". The manual-IP button goes
 * through DeviceListHandler, which shows the dialog, hands it that same handler, and reacts to the
 * codes sent back. Lifecycle and key callbacks call into the shared ExitApplication instance.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.keyboard.view.RadioMgr;
import com.drarano.dsmmedia.util.DialogFactory;
import com.drarano.dsmmedia.util.ExitApplication;

import java.util.ArrayList;

public class DeviceListActivity extends Activity implements View.OnClickListener {

	/**
	 * Built in initialAll; the Connect button reads the chosen row index from it.
	 */
	private MyListViewAdapter mConnDeviceAdapter;
	private ListView mListView;
	/**
	 * Set in getView to the radio button of row tempRadioBtnId; tempRadioBtnId is never reassigned
	 * in this class, so this is always row 0's button.
	 */
	private RadioButton tempRadioBtn;

	private Button connectBtn;
	private Button reScanBtn;
	private Button setManuallyBtn; // 手动指定IP

	private Bundle mBundle;

	private Dialog manuallyIpAddressDialog;
	private DialogFactory dialogFactory;
	/**
	 * Created in initialAll and handed to the manual-IP dialog, so the dialog can post results
	 * back to this activity.
	 */
	private Handler deviceListHandler;

	// 用于将设备列表传递到此界面
	public ArrayList<DiscoveryResponse> deviceList = new ArrayList<DiscoveryResponse>();

	/**
	 * 记录tempRadioBtn记录已选中tempRadioBtn位置
	 */
	private int tempRadioBtnId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);
		// initialAll must run before setAllListeners, because the listeners are attached to the
		// buttons and list it looks up.
		initialAll();
		setAllListeners();
		setTitle("onCreate");
		ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onStart() {
		setTitle("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		setTitle("onStop");
		// When testStop() returns true, exit() runs before super.onStop().
		if (ExitApplication.getInstance().testStop()) {
			ExitApplication.getInstance().exit();
		}
		super.onStop();
	}

	/*
	 * 初始化所有对象
	 */
	public void initialAll() {
		deviceListHandler = new DeviceListHandler();
		dialogFactory = new DialogFactory();
		connectBtn = (Button) findViewById(R.id.connectButton);
		reScanBtn = (Button) findViewById(R.id.reScanButton);
		setManuallyBtn = (Button) findViewById(R.id.setManuallyButton);

		// 获得从上个界面传递过来的参数
		mBundle = this.getIntent().getExtras();
		// The launching Intent must carry a serializable ArrayList under "deviceList"; if the
		// extras or the list are null, the size() call below throws.
		deviceList = (ArrayList<DiscoveryResponse>) mBundle
				.getSerializable("deviceList");
		Log.v("connect", "the deviceList size is:" + deviceList.size());

		// 初始化ListView的内容
		mListView = (ListView) findViewById(R.id.listView1);
		mConnDeviceAdapter = new MyListViewAdapter(this);
		mListView.setAdapter(mConnDeviceAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// With single-choice mode this marks row 0 as checked in the ListView itself, which is
		// separate from the RadioMgr state read by Connect.
		mListView.setItemChecked(0, true);
	}

	public void setAllListeners() {
		connectBtn.setOnClickListener(this);
		reScanBtn.setOnClickListener(this);
		setManuallyBtn.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

			}
		});
		mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.connectButton:

			Bundle bundle = new Bundle();
			bundle.putSerializable("device",
					deviceList.get(mConnDeviceAdapter.getSelectedId()));
			System.out.println("--- getSelectedId v.id :" + v.getId());
			System.out.println("--- getSelectedId :"
					+ mConnDeviceAdapter.getSelectedId());
			Intent connectingIntent = new Intent();// 建立连接界面，并且选择设备Id就是选择的点击列表ID
			connectingIntent.putExtras(bundle);
			connectingIntent.setClass(DeviceListActivity.this,
					ConnectingActivity.class);
			// finish() is called before startActivity, so this list is dropped from the back stack
			// while the connecting screen still opens.
			this.finish();
			startActivity(connectingIntent);

			break;

		case R.id.reScanButton:
			Intent reScanIntent = new Intent();
			reScanIntent.setClass(DeviceListActivity.this,
					DiscoveringActivity.class);
			// This screen is not finished here, so it stays on the back stack under the new scan
			// screen.
			startActivity(reScanIntent);

			break;

		// 如果点击手动设定IP按钮时会弹出设定IP地址选择框
		case R.id.setManuallyButton:
			Message msg = new Message();
			msg.what = 3;
			// The dialog is shown from handleMessage case 3 instead of directly, so it is created
			// when the main-thread queue reaches the message.
			deviceListHandler.sendMessage(msg);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		setTitle("onDestroy");
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		switch (keyCode) {
		// 主页
		case KeyEvent.KEYCODE_HOME:
			ExitApplication.getInstance().exit();
			// Both keys call exit() and return false, which reports the key event as not handled.
			return false;
		// 返回键
		case KeyEvent.KEYCODE_BACK:
			ExitApplication.getInstance().exit();
			return false;
		default:
			return super.onKeyDown(keyCode, e);
		}
	}

	/**
	 * Handler to handle UI
	 */
	class DeviceListHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 手动设定IP地址
			case 3:
				// The dialog is given this handler. The codes handled below are never sent from this
				// class itself.
				manuallyIpAddressDialog = dialogFactory
						.getManuallyIpAddressDialog(DeviceListActivity.this,
								deviceListHandler);
				manuallyIpAddressDialog.show();
				break;
			// 弹出手动设定IP地址失败的窗口
			case FinalStringEntity.ERROR_MSG5:
				// Sent back by the manual-IP dialog when setting the address fails.
				dialogFactory.getDialogError5(DeviceListActivity.this).show();
				break;
			// 消息处理
			case FinalStringEntity.ENTER_MAIN_SCREEN:
				Intent mainGridViewIntent = new Intent();
				mainGridViewIntent.setClass(DeviceListActivity.this,
						MainGridView.class);
				// This screen is finished before MainGridView starts, so it does not remain behind
				// it.
				DeviceListActivity.this.finish();
				startActivity(mainGridViewIntent);
				break;
			case FinalStringEntity.MANUALLY_CONNECTING:
				// The dialog's message bundle is forwarded unchanged as the ConnectingActivity
				// extras; unlike the Connect button, this screen is not finished.
				Bundle bundle = msg.getData();
				Intent connectingIntent = new Intent();
				connectingIntent.putExtras(bundle);
				connectingIntent.setClass(DeviceListActivity.this,
						ConnectingActivity.class);
				startActivity(connectingIntent);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 定义一个继承BaseAdapter的适配器作为ListView的载体
	 */
	public class MyListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		// mRadioMgr: 单选组管理其Adapter每次刷新都需重新初始化
		private RadioMgr mRadioMgr;

		public MyListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			// A new adapter starts with an empty RadioMgr, so a rebuilt adapter loses the previous
			// selection.
			this.mRadioMgr = new RadioMgr();
		}

		public int getSelectedId() {
			return mRadioMgr.getCheckId();
		}

		@Override
		public int getCount() {
			// The row count follows deviceList directly, so an empty list shows no rows and leaves
			// no valid index for Connect.
			return deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			// Always returns null, so callers must read devices from deviceList by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.devicelist_listview_item, null);
				holder.radioButton = (RadioButton) convertView
						.findViewById(R.id.devicelist_item_radiobutton);
				holder.moudle = (ImageView) convertView
						.findViewById(R.id.devicelist_item_moudle);
				// This block runs only when a new row is inflated; a recycled row keeps the image
				// and tag set for the position it was first built for.
				if (deviceList.get(position).name.indexOf("DSM260") >= 0) {
					holder.moudle
							.setBackgroundResource(R.drawable.discovery_list_device_260);
				}
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.devicelist_item_arrow);
				holder.itemText = (TextView) convertView
						.findViewById(R.id.devicelist_item_text);
				convertView.setTag(holder);
				holder.radioButton.setChecked(false);
				// The tag records the position this row was created for and is not updated when
				// the row is reused.
				holder.radioButton.setTag(position);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 记录被选中RadioButton的状态用于ListView刷新下选中项不丢失
			if (position == tempRadioBtnId) {
				tempRadioBtn = holder.radioButton;
			}
			// Guards only the text; the DSM260 check above already dereferences the entry when a
			// new row is created.
			if (deviceList.get(position) != null) {
				holder.itemText.setText(deviceList.get(position).name);
			}

			// 添加到Radio Group里做统一的管理
			mRadioMgr.addRadioButton(holder.radioButton);
			return convertView;
		}
	}

	/**
	 * ViewHolder public class: 避免重复的读取Layout对象
	 */
	public final class ViewHolder {
		public RadioButton radioButton;
		public ImageView moudle;
		public ImageView arrow;
		public TextView itemText;
	}

}
