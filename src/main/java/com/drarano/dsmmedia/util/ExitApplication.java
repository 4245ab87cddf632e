/*
 * Keeps one registry of open activities behind a lazily created singleton, so that they can be
 * looked up, checked or finished together. Callers register and remove activities themselves. exit
 * finishes each registered activity and then ends the whole process.
 */
package com.drarano.dsmmedia.util;

import android.app.Activity;
import android.app.Application;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExitApplication extends Application {

	private List<Activity> activityList = new LinkedList<Activity>();
	private static ExitApplication instance;

	private ExitApplication() {
	}

	// 利用Singleton推迟单例建立
	public static ExitApplication getInstance() {
		// The instance is created here on the first call, and every later call returns that same
		// object.
		if (null == instance) {
			instance = new ExitApplication();
		}
		return instance;
	}

	// 添加Activity
	public void addActivity(Activity activity) {
		synchronized (activityList) {
			activityList.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		synchronized (activityList) {
			activityList.remove(activity);
		}
	}

	public void stopActivity(Activity activity) {
		synchronized (activityList) {
			activityList.remove(activity);
			activity.finish();
		}
	}

	// 返回Activity
	public Activity getActivity(Activity a) {
		synchronized (activityList) {
			Iterator<Activity> iter = activityList.iterator();
			while (iter.hasNext()) {
				Activity ac = iter.next();
				System.out.println("--- getActivity a :" + ac.getTitle());
				// Compares by identity, so the result is the argument itself when it is registered
				// and null otherwise; it prints each title it walks past.
				if (a == ac)
					return ac;
			}
			return null;
		}
	}

	// 关闭每一个list内的activity
	public void exit() {
		synchronized (activityList) {
			for (Activity activity : activityList) {
				activity.finish();
			}
		}
		// Runs after the lock is released and ends the process with status 0.
		System.exit(0);
	}

	public boolean testStop() {
		boolean ifHomeState = true;
		synchronized (activityList) {
			for (Activity activity : activityList) {
				// Gives true only when every registered title is exactly "onStop"; an empty list
				// also gives true.
				if (!"onStop".equals(activity.getTitle())) {
					ifHomeState = false;
					break;
				}
			}
			return ifHomeState;
		}
	}

	public int getSize() {
		return activityList.size();
	}
}
