package com.drarano.dsmmedia.util;


import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.udp.PhoneUdp;

/**
 * The error dialogs and the manual IP dialog. Dialogs that get a Handler post their caller's
 * handler codes (FinalStringEntity names them); the others dismiss (error 5: go back to the no-box
 * dialog) or exit.
 */
public class DialogFactory {

	//the time DiscoveringActivity waits for the answers of a broadcast discovery
	private static final int REPLY_TIME = 2000;

	//the no-box dialog this factory made last, which the invalid-IP error leads back to
	private Dialog noBox;

	/** No network: OK dismisses, Exit closes the application. */
	public Dialog getDialogError1(Context context) {
		return plainDialog(context, R.string.errorMsg1_title, R.string.errorMsg1_msg,
				R.string.errorMsg1_positive_btg, R.string.errorMsg1_negative_btg, null);
	}

	/**
	 * No box found: Rescan posts 4, Exit posts 6, Set IP manually posts 3 and Enter main grid
	 * posts 18. Back posts 6 (DiscoveringActivity exits on Back while this dialog shows).
	 */
	public Dialog getDialogError2(Context context, final Handler handler) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.errorMsg2_title)
				.setMessage(R.string.errorMsg2_msg)
				.setPositiveButton(R.string.errorMsg2_positive_btg, post(handler, FinalStringEntity.DISCOVERING_MSG))
				.setNeutralButton(R.string.setManually, post(handler, 3))
				.setNegativeButton(R.string.errorMsg2_negative_btg, post(handler, FinalStringEntity.FINISH))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						handler.sendEmptyMessage(FinalStringEntity.FINISH);
					}
				})
				.create();
		//the fourth choice does not fit the three dialog buttons
		Button enterMainGrid = new Button(context);
		enterMainGrid.setText(R.string.enter_main_grid);
		enterMainGrid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				handler.sendEmptyMessage(FinalStringEntity.ENTER_MAIN_SCREEN);
			}
		});
		dialog.setView(enterMainGrid);
		noBox = dialog;
		return dialog;
	}

	/** Connection failed: Reconnect posts 8, Exit posts 6. */
	public Dialog getDialogError3(Context context, Handler handler) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.errorMsg3_title)
				.setMessage(R.string.errorMsg3_msg)
				.setPositiveButton(R.string.errorMsg3_positive_btg, post(handler, FinalStringEntity.CONNECTING_AGAIN))
				.setNegativeButton(R.string.errorMsg3_negative_btg, post(handler, FinalStringEntity.FINISH))
				.setCancelable(false)
				.create();
	}

	/**
	 * Refused by the box. Shown on the HTTP thread inside Looper.loop: the buttons never quit that
	 * Looper (the thread would then run Looper.prepare a second time and throw).
	 */
	public Dialog getDialogError4(Context context) {
		return plainDialog(context, R.string.errorMsg4_title, R.string.errorMsg4_msg,
				R.string.errorMsg4_positive_btg, R.string.errorMsg4_negative_btg, null);
	}

	/**
	 * Invalid IP address: OK leads back to the no-box dialog, where there is one (from the device
	 * list, back to the list); Exit closes the application.
	 */
	public Dialog getDialogError5(Context context) {
		return plainDialog(context, R.string.errorMsg5_title, R.string.errorMsg5_msg,
				R.string.errorMsg5_positive_btg, R.string.errorMsg5_negative_btg, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (noBox != null)
							noBox.show();
					}
				});
	}

	/** The text is at its maximum length. */
	public Dialog getDialogError7(Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.errorMsg7_title)
				.setMessage(R.string.errorMsg7_msg)
				.setPositiveButton(R.string.errorMsg7_positive_btg, null)
				.create();
	}

	/**
	 * IP entry. An address that FinalStringEntity.IP_CHECK refuses posts 5. Otherwise a discovery
	 * request of udp/PhoneUdp is sent to that address alone, off the UI thread, for its httpPort,
	 * and 7 is posted with data {"device": DiscoveryResponse} (ip = the typed address; httpPort
	 * stays null if the box does not answer within 2 s, and the connection then fails).
	 * Back posts 6.
	 */
	public Dialog getManuallyIpAddressDialog(final Context context, final Handler handler) {
		View view = LayoutInflater.from(context).inflate(R.layout.setmanually, null);
		final EditText editText = (EditText) view.findViewById(R.id.manuallyEditView);
		return new AlertDialog.Builder(context)
				.setTitle(R.string.ipTitle)
				.setView(view)
				.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String ip = editText.getText().toString().trim();
						if (!ip.matches(FinalStringEntity.IP_CHECK)) {
							handler.sendEmptyMessage(FinalStringEntity.ERROR_MSG5);
							return;
						}
						new Thread(new Runnable() {
							public void run() {
								DiscoveryResponse device = discover(context, ip);
								Bundle bundle = new Bundle();
								bundle.putSerializable("device", device);
								Message msg = handler.obtainMessage(FinalStringEntity.MANUALLY_CONNECTING);
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						}).start();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						handler.sendEmptyMessage(FinalStringEntity.FINISH);
					}
				})
				.create();
	}

	/** udp/PhoneUdp's discovery sent to one address: the answer gives name, model and httpPort. */
	private static DiscoveryResponse discover(Context context, String ip) {
		PhoneUdp phoneUdp = new PhoneUdp();
		phoneUdp.address = ip;
		phoneUdp.discovering(context);
		try {
			Thread.sleep(REPLY_TIME);
		} catch (InterruptedException e) {
		}
		phoneUdp.threadRun = false;
		if (phoneUdp.receiveSocket != null) {
			phoneUdp.receiveSocket.close();
		}
		for (DiscoveryResponse device : phoneUdp.deviceList) {
			if (ip.equals(device.ip)) {
				return device;
			}
		}
		DiscoveryResponse device = new DiscoveryResponse();
		device.ip = ip;
		return device;
	}

	/** OK dismisses, after its action if it has one; Exit closes the application. */
	private static Dialog plainDialog(Context context, int title, int message, int ok, int exit,
			DialogInterface.OnClickListener okAction) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok, okAction)
				.setNegativeButton(exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ExitApplication.getInstance().exit();
					}
				})
				.create();
	}

	private static DialogInterface.OnClickListener post(final Handler handler, final int what) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(what);
			}
		};
	}
}
