/*
 * Debounces clicks through one static timestamp that every caller shares.
 */
package com.drarano.dsmmedia.util;

public class CheckButtonLastOnClick {
	private static long mLastClickTime;

	public static boolean isFastDoubleClick() {

		boolean isFastDoubleClick = false;
		long time = System.currentTimeMillis();
		long timeD = time - mLastClickTime;
		// Only accepted clicks move the timestamp, so clicks at 0, 400 and 600 ms return false,
		// true and false.
		if (timeD < 500) {
			isFastDoubleClick = true;
		} else {
			mLastClickTime = time;
			isFastDoubleClick = false;
		}
		return isFastDoubleClick;
	}

}
