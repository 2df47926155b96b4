/*
 * Start screen: it shows its layout and hands the update check for Global.CHECK_UPDATE_URL to
 * VersionManager, which decides what happens next.
 */
package com.tornevel.aid;

import android.os.Bundle;

import com.tornevel.utils.Global;
import com.tornevel.utils.VersionManager;

/**
 * 启动界面：检查版本后进入登录
 */
public class InitActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		new VersionManager(this).checkUpdae(Global.CHECK_UPDATE_URL, true);
	}
}
