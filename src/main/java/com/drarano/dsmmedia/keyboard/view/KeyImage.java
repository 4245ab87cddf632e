/*
 * Image key button whose click either acts on the keyboard at once or sends its code on a
 * background thread. Shift and hide codes switch or empty the keyboard and return. Cursor, space,
 * delete and enter codes go to SendKeyCodeRunnable with a FlushTextViewHandler, which applies
 * msg.arg1 to KeyboardUtil.textView.
 */
package com.drarano.dsmmedia.keyboard.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.drarano.dsmmedia.keyboard.util.KeyboardUtil;
import com.drarano.dsmmedia.util.ComplexUtil;
import com.drarano.dsmmedia.util.SendKeyCodeRunnable;

public class KeyImage extends ImageButton {

	/**
	 * Set from the code attribute by KeyboardUtil after construction; read on each click.
	 */
	public int keyCode;

	public static final int KEYIMAGE = 2;

	/** 切换a-z的逻辑键 */
	public static final int SHIFT_a = 3;
	/** 切换A-Z的逻辑键 */
	public static final int SHIFT_A = 4;

	/** 隐藏键的逻辑键 */
	public static final int HIDDEN = 6;
	/** 左移动键的逻辑键 */
	public static final int CURSOR_LEFT = 150;
	/** 右移动键的逻辑键 */
	public static final int CURSOR_RIGHT = 151;
	/** 回车键的逻辑键 */
	public static final int ENTER = 152;
	/** 删除键的逻辑键 */
	public static final int DELETE = 179;
	/** 空格键的逻辑键 */
	public static final int SPACE = 178;

	/**
	 * Registers no click listener, so keys built this way ignore presses.
	 */
	public KeyImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}

	public KeyImage(final Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				KeyImage kImage = (KeyImage) v;
				
				System.out.println(kImage.keyCode);

				// A code not listed leaves rkey at 0, and "0" is still sent.
				int rkey = 0;
				switch (kImage.keyCode) {
				case CURSOR_LEFT:
					rkey = CURSOR_LEFT;
					break; // 左移
				case CURSOR_RIGHT:
					rkey = CURSOR_RIGHT;// 右移
					break;
				case SPACE:
					rkey = SPACE;
					break; // 空格
				case DELETE:
					rkey = DELETE;
					break; // 删除
				case ENTER:
					rkey = ENTER;
					break;// 回车
				case SHIFT_a:
					KeyboardUtil.showKeyboard_a_z();
					return;
				case SHIFT_A:
					KeyboardUtil.showKeyboard_A_Z();
					return;
				case HIDDEN:
					KeyboardUtil.removeAllViews();
					return;
				}
				// The Handler is created on the click's thread, the UI thread, so handleMessage
				// runs there and may edit the EditText.
				new Thread(new SendKeyCodeRunnable(context, rkey + "",
						KEYIMAGE, rkey, new FlushTextViewHandler())).start();

			}
		});

	}

	/**
	 * Codes other than the five cases are ignored.
	 */
	class FlushTextViewHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			String strText = KeyboardUtil.textView.getText().toString();
			EditText textView = KeyboardUtil.textView;
			int text_length = 0;
			int selectionStart = 0;
			Editable etext = null;

			switch (msg.arg1) {
			case CURSOR_LEFT: // 左
				text_length = strText.length();
				selectionStart = textView.getSelectionStart();
				if (text_length > 0 && selectionStart > 0) {
					etext = textView.getText();
					Selection.setSelection(etext, selectionStart - 1);
				}
				break;
			case CURSOR_RIGHT: // 右
				text_length = strText.length();
				selectionStart = textView.getSelectionStart();
				// Tests the selection end but moves from the start, so a selection collapses to
				// start + 1.
				if (text_length > 0 && textView.getSelectionEnd() < text_length) {
					etext = textView.getText();
					Selection.setSelection(etext, selectionStart + 1);
				}
				break;
			case ENTER:// 清除
				KeyboardUtil.removeAllViews();
				break;
			case DELETE:// 后移
				// Deletes the character before the caret: "abc" with the caret at 2 becomes "ac"
				// with the caret at 1. At or past the end, the last character goes. With the caret
				// at 0, the same text is set again and the caret stays at 0.
				if (strText.length() > 0) {
					selectionStart = textView.getSelectionStart();
					if (selectionStart > 0) {
						if (selectionStart >= strText.length()) {

							strText = strText.substring(0, strText.length() - 1);
						} else {
							strText = strText.substring(0, selectionStart - 1)
									+ strText.substring(selectionStart,
											strText.length());
						}
					}
					textView.setText(strText);
					etext = textView.getText();
					int currentIndex = selectionStart;
					if (currentIndex != 0) {
						currentIndex = currentIndex - 1;
					}
					Selection.setSelection(etext, currentIndex);
				}
				break;

			case SPACE: // 空格 178

				selectionStart = textView.getSelectionStart();
				etext = textView.getText();
				// The payload is replaced by a single space before ComplexUtil.flushTextView gets
				// the caret and text.
				msg.obj = " ";

				ComplexUtil.flushTextView(selectionStart, etext, msg);
				break;
			}

		}

	}

}
