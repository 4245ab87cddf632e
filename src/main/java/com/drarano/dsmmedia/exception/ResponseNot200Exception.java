/*
 * Checked exception with no message or cause; its Context constructor ignores the context and
 * writes a fixed line to standard output.
 */
package com.drarano.dsmmedia.exception;

import android.content.Context;

public class ResponseNot200Exception extends Exception {

	private static final long serialVersionUID = 2994593072399200659L;

	public ResponseNot200Exception() {}

	public ResponseNot200Exception(Context context) {
		// only logs, no dialog is shown here
		System.out.println("--- sendRequestFromHttpClient ResponseNot200Exception");
	}

	
}
