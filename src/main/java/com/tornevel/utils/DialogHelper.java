/*
 * Static helpers that build and show the app's alert dialogs, plus one shared progress dialog. The
 * exit dialog's confirm button shuts the app down. showProgressDialog and dismissProgressDialog
 * work together through mProgressDialog, so at most one progress dialog is tracked at a time.
 */
package com.tornevel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.tornevel.aid.DtApplication;
import com.tornevel.aid.R;

/**
 * 对话框
 * 
 * @packname com.tornevel.utils
 * @filename DialogHelper.java
 */
public class DialogHelper {
	
	/**
	 * The only progress dialog tracked; showing a new one dismisses the old one first.
	 */
	private static Dialog mProgressDialog;
	/**
	 * 退出AlertDialog
	 * 
	 * @param mActivity
	 * @param app
	 * @param keyCode
	 * @param event
	 */
	public static void exitAlertDialog(final Activity mActivity,
			final DtApplication app, int keyCode, KeyEvent event) {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.confirm_exit_app)
				.setPositiveButton(R.string.positive,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Application-level exit runs first, then System.exit(0) ends the
								// whole process; the negative button only closes the dialog.
								app.exitApp();
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.negative,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	
	/**
	 * 显示AlertDialog
	 * 
	 * @param activity
	 * @param id
	 */
	public static void showInfoDialog(Activity activity, int id) {
		// Resolves the string resource and delegates to the String overload.
		String message = activity.getResources().getString(id);
		showInfoDialog(activity, message);
	}
	
	public static void showInfoDialog(Activity activity, String message) {
		   new AlertDialog.Builder(activity)
		   .setTitle(R.string.info)
		   .setMessage(message)
		   .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    
		    }
		   })
		   .show();
	 }
	 
	
	public static void dismissProgressDialog() {
		// Any exception from isShowing or dismiss is printed, not thrown, so callers can call this
		// at any time, even with nothing shown.
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void showProgressDialog(Activity activity, int nResID,
			boolean bCancelable) {
		// 避免被Activity Group盖住
		if (activity.getParent() != null) {
			// An activity embedded in an activity group shows the dialog through its parent
			// window.
			activity = activity.getParent();
		}
		dismissProgressDialog();
		// Indeterminate spinner with an empty title; bCancelable decides whether back can cancel
		// it.
		mProgressDialog = ProgressDialog.show(activity, "", activity
				.getResources().getString(nResID), true, bCancelable);
		// 取消时记录取消状态
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling sets the global flag to true; this method never clears it.
				Global.PROGRESS_DIALOG_CANCLED = true;
			}
		});
	}
}
