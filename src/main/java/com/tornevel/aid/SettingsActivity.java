/*
 * Settings screen with two switches saved in the "sys_config" preferences, plus a button that
 * deletes all stored notifications after a confirmation. The switches store inverted flags: the
 * first switch checked means isNotice is false, and the second checked means isFree is false.
 * While the first switch is checked, the second is held checked and disabled.
 */
package com.tornevel.aid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.tornevel.db.NotifyDAOImple;
import com.tornevel.view.CheckSwitchButton;

public class SettingsActivity extends Activity{
	private CheckSwitchButton mCheckSwithcButton;
	private CheckSwitchButton mEnableCheckSwithcButton;
	private SharedPreferences sysConfigSharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mCheckSwithcButton = (CheckSwitchButton) findViewById(R.id.mCheckSwithcButton);
		mEnableCheckSwithcButton = (CheckSwitchButton) findViewById(R.id.mEnableCheckSwithcButton);
		
		sysConfigSharedPreferences = getSharedPreferences("sys_config", Activity.MODE_PRIVATE);
		// Both flags default to false when absent, which shows both switches checked, with the
		// second one locked.
		boolean isNotice = sysConfigSharedPreferences.getBoolean("isNotice", false);
		boolean isFree = sysConfigSharedPreferences.getBoolean("isFree", false);
		// Switch states are set before the listeners are attached, so restoring them writes
		// nothing back to the preferences.
		if(isNotice){
			mCheckSwithcButton.setChecked(false);
			if(isFree){
				mEnableCheckSwithcButton.setChecked(false);
			}else{
				mEnableCheckSwithcButton.setChecked(true);
			}
		}else{
			mCheckSwithcButton.setChecked(true);
			mEnableCheckSwithcButton.setChecked(true);
			mEnableCheckSwithcButton.setEnabled(false);
		}
		mCheckSwithcButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Checking the main switch resets isFree to false and locks the second switch
				// checked. Unchecking it only unlocks the second switch and leaves isFree as it
				// was.
				if(isChecked){
					mEnableCheckSwithcButton.setChecked(true);
					mEnableCheckSwithcButton.setEnabled(false);
					sysConfigSharedPreferences.edit().putBoolean("isNotice", false).commit();
					sysConfigSharedPreferences.edit().putBoolean("isFree", false).commit();
				}else{
					mEnableCheckSwithcButton.setEnabled(true);
					sysConfigSharedPreferences.edit().putBoolean("isNotice", true).commit();
				}
			}
		});
		mEnableCheckSwithcButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Only reachable while the main switch is unchecked, because the switch is
				// disabled otherwise.
				if(isChecked){
					sysConfigSharedPreferences.edit().putBoolean("isFree", false).commit();
				}else{
					sysConfigSharedPreferences.edit().putBoolean("isFree", true).commit();
				}
			}
		});
	}
	public void doClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_goback:{
			finish();
		}break;
		// Deletion runs only from the positive button; the negative button just closes the dialog.
		case R.id.id_clearAllMsg:{
			AlertDialog.Builder quitBuilder = new AlertDialog.Builder(SettingsActivity.this);
			quitBuilder.setMessage(getResources().getString(R.string.tip_sure_clear_msg));
			quitBuilder.setTitle(getResources().getString(R.string.info));
			quitBuilder.setPositiveButton(getResources().getString(R.string.positive), 
		            new android.content.DialogInterface.OnClickListener(){
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        	NotifyDAOImple notifyDAOImple = new NotifyDAOImple(SettingsActivity.this);
		        	notifyDAOImple.deleteAll();
		        	Toast.makeText(SettingsActivity.this, "清空成功", Toast.LENGTH_SHORT).show();
		        }
		    });
			quitBuilder.setNegativeButton(getResources().getString(R.string.negative), 
		            new android.content.DialogInterface.OnClickListener(){
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        }
		    });
			quitBuilder.create().show();
		}break;
		}
	}
}
