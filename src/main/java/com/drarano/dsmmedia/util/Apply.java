package com.drarano.dsmmedia.util;

import java.lang.reflect.Method;

public class Apply {

	/***
	 * call a method without params
	 * 
	 * @param o
	 *            the current object
	 * @param action
	 *            exp:"setHealthMode"
	 */
	public static Object apply(Object o, String action) {
		// Returns null when o is null, the method isn't public or doesn't exist, or the call
		// throws; a void method also yields null.
		Object val = null;
		if (o != null) {
			Class<?> selfclass = o.getClass();
			try {
				Method return_method = selfclass.getMethod(action);
				val = return_method.invoke(o);
			} catch (Exception e) {
			}
		}
		return val;
	}

	/***
	 * call a method with one param
	 * 
	 * @param o
	 *            the current object
	 * @param action
	 *            exp:"setHealthMode"
	 * @param args
	 *            exp:"YES"
	 */
	public static Object apply(Object o, String action, Object args) {
		Object val = null;
		if (o != null) {
			Class<?> selfclass = o.getClass();
			try {
				// Matches on the argument's exact runtime class, so a parameter declared as a
				// supertype or primitive isn't found.
				Method return_method = selfclass.getMethod(action, args.getClass());
				val = return_method.invoke(o, args);
			} catch (Exception e) {
			}
		}
		return val;
	}
}
