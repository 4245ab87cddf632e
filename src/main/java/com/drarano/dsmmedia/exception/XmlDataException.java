/*
 * Checked exception without a message; the no-argument constructor prints a parse notice to
 * standard output, while the Context constructor does nothing.
 */
package com.drarano.dsmmedia.exception;

import android.content.Context;

public class XmlDataException extends Exception {

	private static final long serialVersionUID = 7798296490843015910L;
	
	
	public XmlDataException() {
        System.out.println("parse wrong.............");
	};
	
	public XmlDataException(Context context) {
	};

	

}
