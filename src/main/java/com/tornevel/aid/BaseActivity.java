/*
 * Base screen for the app's activities: onCreate caches the DtApplication and the screen width in
 * pixels for subclasses, and exitAlertDialog turns the back key into an exit confirmation.
 */
package com.tornevel.aid;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tornevel.utils.DialogHelper;
import com.tornevel.utils.Global;

/**
 * 界面基类
 */
public class BaseActivity extends Activity {

	protected DtApplication app;

	/**
	 * 屏幕宽度（像素）
	 */
	protected int displayWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DtApplication) getApplication();
		displayWidth = getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 返回键弹出退出确认框
	 */
	public boolean exitAlertDialog(Activity activity, int keyCode, KeyEvent event) {
		// Back is consumed here by returning true, so the activity does not close before the user
		// confirms; any other key gets Activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogHelper.exitAlertDialog(activity, app, keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 本地版本号
	 */
	public int getAppLocaVersion() {
		return Global.getVerCode(this);
	}
}
