/*
 * Checked exception carrying no message; both constructors do nothing and ignore any Context
 * passed.
 */
package com.drarano.dsmmedia.exception;

import android.content.Context;

public class UnknowException extends Exception {

    private static final long serialVersionUID = 7621075040316398177L;


    public UnknowException() {
    }

    public UnknowException(Context context) {

    }


}
