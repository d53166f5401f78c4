/*
 * Lazily created singleton that finishes activities tracked in AppContext.activityList, where the
 * last-added entry counts as current. Every finish goes through the private finish, which removes
 * the entry and then finishes the activity.
 */
package com.elmelor.app.main;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Activity 管理：打开的 Activity 都在 AppContext.activityList 里，最后加入的是当前的
 */
public class AppManager {

	private static AppManager instance;

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		AppContext.activityList.add(activity);
	}

	/** 结束当前 Activity */
	public void finishActivity() {
		if (!AppContext.activityList.isEmpty()) {
			finish(AppContext.activityList.get(AppContext.activityList.size() - 1));
		}
	}

	public void finishActivity(Class<?> cls) {
		// Iterates over a copy because finish removes from the live list, and removing during a
		// loop over the list itself would throw ConcurrentModificationException.
		for (Activity activity : new ArrayList<Activity>(AppContext.activityList)) {
			if (activity.getClass().equals(cls)) {
				finish(activity);
			}
		}
	}

	public void finishAllActivity() {
		for (Activity activity : new ArrayList<Activity>(AppContext.activityList)) {
			finish(activity);
		}
	}

	private void finish(Activity activity) {
		AppContext.activityList.remove(activity);
		activity.finish();
	}
}
