/*
 * Keeps a list of the process's activities through lifecycle callbacks registered in onCreate,
 * adding each one when it is created and removing it when it is destroyed, so exitApp can finish
 * all open screens at once.
 */
package com.tornevel.aid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序：记录打开的界面，退出时全部关闭
 */
public class DtApplication extends Application {

	private final List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activityList.add(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				activityList.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/**
	 * 关闭所有界面
	 */
	public void exitApp() {
		// The loop runs over a copy so that removals made by onActivityDestroyed while screens
		// close cannot disturb it.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
	}
}
