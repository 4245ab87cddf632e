package com.drarano.dsmmedia.util;

import java.security.SecureRandom;

import android.os.Message;
import android.text.Editable;
import android.text.Selection;

/**
 * Random codes for the box protocol and the text insertion of the soft keyboard.
 * Reads nothing of FinalStringEntity: that class calls randomCode in its static initializer.
 */
public class ComplexUtil {

	//letters and digits only: the codes go unescaped into XML attributes
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A new random string of the given length (letters and digits). */
	public static String randomCode(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/** A new random session id of the given length (letters and digits). */
	public static String randomSessionCode(int length) {
		return randomCode(length);
	}

	/**
	 * Inserts (CharSequence) msg.obj into text at position and puts the cursor after it.
	 * Returns a new Message (the incoming one is recycled when its handler returns) with
	 * obj = text and arg1 = the index of the inserted character.
	 */
	public static Message flushTextView(int position, Editable text, Message msg) {
		CharSequence s = msg.obj == null ? "" : (CharSequence) msg.obj;
		if (position < 0 || position > text.length()) {
			position = text.length();
		}
		text.insert(position, s);
		Selection.setSelection(text, position + s.length());
		Message message = Message.obtain();
		message.obj = text;
		message.arg1 = position;
		return message;
	}
}
