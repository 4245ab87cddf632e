/*
 * Text key button whose click switches to the punctuation or a-z set, or sends its code and label
 * on a background thread. The handler then writes into the shared edit field. Insertion is capped
 * by FinalStringEntity.kb_length, and for keyboard_type 19 a PasswordRunnable masks the character
 * with "*" two seconds later.
 */
package com.drarano.dsmmedia.keyboard.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.keyboard.util.KeyboardUtil;
import com.drarano.dsmmedia.util.ComplexUtil;
import com.drarano.dsmmedia.util.DialogFactory;
import com.drarano.dsmmedia.util.SendKeyCodeRunnable;

public class KeyNormal extends Button {

	public String keyLabel;

	public int keyCode;

	/**
	 * Passed as the key type to SendKeyCodeRunnable; it shares the value 1 with NUMBER_SYMBOLS,
	 * but the two are compared in different places.
	 */
	public static final int KEYNORMAL = 1;

	/** 12#的逻辑键 */
	public static final int NUMBER_SYMBOLS = 1;
	/** abc的逻辑键 */
	public static final int ABC = 2;

	/** 清除键的逻辑键 */
	public static final int CLEAR = 6;

	public KeyNormal(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}

	public KeyNormal(Context context) {
		super(context);
		final Context thisC=context;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				KeyNormal kNormal = (KeyNormal) v;
				System.out.println(kNormal.keyCode);
				switch (kNormal.keyCode) {
				case NUMBER_SYMBOLS:
					KeyboardUtil.showKeyboard_punctuation();
					break;
				case ABC:
					KeyboardUtil.showKeyboard_a_z();
					break;
				default:

					new Thread(new SendKeyCodeRunnable(
							thisC,
							kNormal.keyCode + "", KEYNORMAL, kNormal.keyLabel,
							new FlushTextViewHandler(thisC))).start();
					break;
				}

			}
		});
	}

	class FlushTextViewHandler extends Handler {
		Context context;
		public FlushTextViewHandler(Context context) {
			this.context=context;
		}

		@Override
		public void handleMessage(Message msg) {


			EditText textView = KeyboardUtil.textView;

			// With kb_length 0 nothing is inserted; at or above the limit an error dialog shows
			// instead.
			if(FinalStringEntity.kb_length!=0){
				if(textView.getText().length()>=FinalStringEntity.kb_length){
					new DialogFactory().getDialogError7(context).show();
				}else{
					int position = textView.getSelectionStart();
					Editable etext = textView.getText();
					Message message=ComplexUtil.flushTextView(position, etext, msg);
					if (FinalStringEntity.keyboard_type == 19) {
						new Handler().postDelayed(new PasswordRunnable(message),
								2000);
					}
				}
			}
			
			

		}

	}
	public class PasswordRunnable implements Runnable{
		Message msg;
		PasswordRunnable(Message msg){
			this.msg=msg;
		}
		@Override
		public void run() {

			try {
				// Expects msg.obj to be the Editable and arg1 the index to mask. Any failure, such
				// as an index past the end after the text shrank, is printed and ignored.
				Editable text = (Editable) msg.obj;
				int index = msg.arg1;
				text.replace(index, index + 1, "*");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
