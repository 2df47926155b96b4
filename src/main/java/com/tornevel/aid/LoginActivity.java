/*
 * Logs a user in, then checks for an app update before opening the main screen. onCreate restores
 * saved credentials from the "daotian" preferences and calls login at once when auto-login was
 * saved. login posts an encrypted JSON payload; when the reply carries a non-empty hotel list, it
 * stores session data and calls checkUpdate. checkUpdate either offers an update or calls
 * gotoMain, and the update path downloads the APK on a worker thread and installs it only when its
 * signatures match this app. hotelList and userCode are filled by login and read later by
 * gotoMain.
 */
package com.tornevel.aid;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornevel.db.NotifyDAOImple;
import com.tornevel.model.HotelBean;
import com.tornevel.model.UserBean;
import com.tornevel.service.NoticeService;
import com.tornevel.utils.DESHelper;
import com.tornevel.utils.DialogHelper;
import com.tornevel.utils.DtHttpUtil;
import com.tornevel.utils.Global;
import com.tornevel.utils.NetworkTool;
import com.tornevel.utils.StringUtils;
import com.tornevel.utils.VersionManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private EditText et_usercode, et_userpwd;
	private CheckBox chk_savepwd, chk_autologin;
	private SharedPreferences mySharedPreferences;

	private String deviceId;
	private String userCode;
	private String userPwd;
	/**
	 * User code saved by the previous successful login. gotoMain compares it with the newly
	 * entered code to decide whether to stop the notice service and clear its stored notices.
	 */
	private String oldUsercode;

	/**
	 * Starts empty and is replaced by the list parsed from the login reply. It is passed to
	 * MainActivity as a Serializable extra.
	 */
	private List<HotelBean> hotelList;
	/**
	 * Progress dialog shared by login and checkUpdate; each network callback dismisses it before
	 * acting on the result.
	 */
	private ProgressDialog logDialog;
	private Intent newIntent;
	/**
	 * Defaults set in onCreate. checkUpdate overwrites them with the name and url from the
	 * server's update data before any download starts.
	 */
	private String DOWNURL;
	private String APP_NAME;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		et_usercode = (EditText) findViewById(R.id.et_usercode);
		et_userpwd = (EditText) findViewById(R.id.et_userpwd);
		chk_savepwd = (CheckBox) findViewById(R.id.chk_savepwd);
		chk_autologin = (CheckBox) findViewById(R.id.chk_autologin);
		
		DOWNURL = "http://downloads.example/static/download/DaoTian.apk";
		APP_NAME = "DaoTian.apk";
		
		hotelList = new ArrayList<HotelBean>();

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// Sent as AppID in every login payload and stored in preferences after a successful login.
		deviceId = tm.getDeviceId();

		mySharedPreferences = getSharedPreferences("daotian", MODE_PRIVATE); // 实例化SharedPreferences对象

		// Flags are stored as the strings "1" or "0"; a missing key reads as "".
		String savepwd_sign = mySharedPreferences.getString("savepwd", "");
		String autologin_sign = mySharedPreferences.getString("autologin", "");
		String yhm_sign = mySharedPreferences.getString("usercode", "");
		this.oldUsercode = yhm_sign;
		String pwd_sign = mySharedPreferences.getString("userpwd", "");

		chk_autologin.setChecked(StringUtils.null2Str(autologin_sign).equals(
				"1"));
		chk_savepwd.setChecked(StringUtils.null2Str(savepwd_sign).equals("1"));
		// Fields are refilled only when a password is stored and the save flag is "1". The stored
		// password is DES-encrypted, so it is decrypted with the same key used when saving it.
		if (StringUtils.null2Str(pwd_sign).length() > 0
				&& savepwd_sign.equals("1")) {
			et_usercode.setText(yhm_sign);
			et_userpwd.setText(DESHelper.decrypt(pwd_sign, "changeme"));
		}
		// Auto-login uses the fields just restored. If nothing was restored they are empty, and
		// login stops at the empty-input dialog.
		if (chk_autologin.isChecked()) {
			login();
		}
	}

	public void doClick(View v) {
		login();
	}

	private void login() {
		userCode = et_usercode.getText().toString().trim();
		userPwd = et_userpwd.getText().toString().trim();
		// Values are trimmed, so whitespace-only input counts as empty.
		if (userCode.length() == 0 || userPwd.length() == 0) {
			DialogHelper.showInfoDialog(LoginActivity.this,
					getString(R.string.tip_userpwdcannotbenull));
			return;
		}
		if (!NetworkTool.isNetworkAvailable(this)) {
			DialogHelper.showInfoDialog(LoginActivity.this,
					getString(R.string.tip_unconnecttonet));
			return;
		}

		logDialog = new ProgressDialog(LoginActivity.this);
		logDialog.setMessage(getString(R.string.tip_logining));
		logDialog.show();

		// The payload holds the device id, the current timestamp, the code and the plain password.
		// The whole JSON text is DES-encrypted and sent as the single form field "param".
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("AppID", deviceId);
		map.put("Timestamp", StringUtils.datetime2Str(new Date()));
		map.put("UserCode", userCode);
		map.put("Pwd", userPwd);
		JSONObject jo = new JSONObject(map);
		String paramStr = DESHelper.encrypt(jo.toString(), "changeme");

		RequestParams params = new RequestParams();
		params.add("param", paramStr);
		DtHttpUtil.post(Global.LOGIN_URL, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String responseContent = new String(response);
						logDialog.dismiss();
						try {
							JSONObject jsonLoginUser = new JSONObject(
									responseContent);
							// Any non-empty ErrorMsg is treated as failure, whatever else the
							// reply holds. If JsonData or UserInfo is missing, nothing further
							// happens once the dialog is dismissed.
							if (jsonLoginUser.optString("ErrorMsg","").length()>0) {
								DialogHelper.showInfoDialog(LoginActivity.this,
										jsonLoginUser.optString("ErrorMsg",""));
							}else{
								JSONObject newObj = jsonLoginUser.optJSONObject("JsonData");
								if(newObj!=null){
									// The token arrives encrypted and is stored decrypted; Sid is
									// stored as received.
									String tokenStr = DESHelper.decrypt(newObj.optString("Token",""), "changeme");
									String sidStr =  newObj.optString("Sid","");
									JSONObject userObj = newObj.optJSONObject("UserInfo");
									if (userObj != null) {
										final UserBean ub = new UserBean();
										ub.setUsercode(userObj.optString("usercode"));
										ub.setUsername(userObj.optString("username"));
										
										JSONArray hotelArr = userObj.optJSONArray("hotel_list");
										// A user with no hotels is refused with tip_hotel_limit,
										// and no preference is written.
										if (hotelArr != null && hotelArr.length() != 0) {
											hotelList = new ArrayList<HotelBean>();
											for (int i = 0; i < hotelArr.length(); i++) {
												HotelBean hotel = new HotelBean();
												JSONObject hh = hotelArr.getJSONObject(i);
												hotel.setCode(hh.optString("code", ""));
												hotel.setName(hh.optString("name", ""));
												hotelList.add(hotel);
											}
											SharedPreferences.Editor myEditor = mySharedPreferences
													.edit();
											// The raw text of the field is saved, not the trimmed
											// userCode.
											myEditor.putString("usercode",
													et_usercode.getText()
															.toString());
											myEditor.putString(
													"userpwd",
													DESHelper
															.encrypt(et_userpwd
																	.getText()
																	.toString(),
																	"changeme"));
											myEditor.putString("username",
													ub.getUsername());
											myEditor.putString("sid",
													StringUtils.null2Str(sidStr));
											myEditor.putString("token",
													StringUtils.null2Str(tokenStr));
											myEditor.putString(
													"deviceId",
													StringUtils
															.null2Str(LoginActivity.this.deviceId));
											// Checking only auto-login still writes savepwd "1",
											// because auto-login needs the stored password. Save
											// only gives savepwd "1" and autologin "0". Neither
											// checked gives both "0" and removes the stored
											// password.
											if (chk_savepwd.isChecked()
													|| chk_autologin
															.isChecked()) {
												myEditor.putString("savepwd",
														"1");
												myEditor.putString(
														"autologin",
														chk_autologin
																.isChecked() ? "1"
																: "0");
											} else {
												myEditor.putString("savepwd",
														"0");
												myEditor.putString("autologin",
														"0");
												myEditor.remove("userpwd");
											}
											// commit writes synchronously, so the session values
											// are on disk before checkUpdate runs and MainActivity
											// starts.
											myEditor.commit();
											checkUpdate();
										} else {
											DialogHelper
													.showInfoDialog(
															LoginActivity.this,
															getString(R.string.tip_hotel_limit));
										}
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							DialogHelper.showInfoDialog(LoginActivity.this,
									String.format(getString(R.string.tip_oprate_fail), responseContent));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						logDialog.dismiss();
						DialogHelper.showInfoDialog(LoginActivity.this,
								String.format(
										getString(R.string.tip_oprate_fail),
										(errorResponse == null ? "" : new String(errorResponse))));
					}

					@Override
					public void onRetry(int retryNo) {

					}

				});
	}

	private void checkUpdate() {
		// login always assigns logDialog before this call, so here it is normally reused with a
		// new message.
		if (logDialog == null) {
			logDialog = new ProgressDialog(this);
		}
		logDialog.setMessage(getString(R.string.tip_querying));
		logDialog.show();

		DtHttpUtil.geturl(Global.CHECK_UPDATE_URL,new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
				// A failed update check does not block the user; it goes straight to the main
				// screen.
				logDialog.dismiss();
				gotoMain();			
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				logDialog.dismiss();
				InputStream in = new ByteArrayInputStream(response);
				Map<String, String> map = VersionManager.parseMap(in);

				int oldVersion = getAppLocaVersion();
				// With no update info, newVersion equals oldVersion and gotoMain runs. Any
				// difference triggers the dialog, including an older server version: local 5 and
				// server 4 still prompts an update.
				int newVersion = map == null || map.isEmpty() ? oldVersion // 未找到更新信息
						: Integer.parseInt(map.get("version"));
				if (newVersion != oldVersion) {
					APP_NAME = map.get("name");
					DOWNURL = map.get("url");
					showUpdateDialog();
				} else {
					gotoMain();
				}
		
			}});
		
	}
	
	/*
	 * 弹出对话框通知用户更新程序
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this).setTitle("提示")
				.setMessage("服务器发现新版本,是否需要更新?").setPositiveButton("立刻更新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
					
				}).setNegativeButton("下次提醒",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						gotoMain();
					}
				});
		builder.create().show();
	}
	
	private void gotoMain(){		
		// Cleanup applies only when a different user logs in after an earlier one. A first login,
		// where oldUsercode is "", or the same user skips it.
		if(!oldUsercode.equals("") && !oldUsercode.equals(userCode)){
        	//判断服务是否正在运行
    		boolean flag = false;
    		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    		for (ActivityManager.RunningServiceInfo service : 
    			manager.getRunningServices(Integer.MAX_VALUE)){		
    			if (NoticeService.class.getName().equals(service.service.getClassName())){
        		flag = true;
        		break;
    			} 
    		}
    		
        	// The notice count and the stored notices are cleared only if the service was found
        	// running.
        	if(flag){
        		stopService(new Intent(LoginActivity.this, NoticeService.class));
        		mySharedPreferences.edit()
					.putInt("NOTICE_COUNT", 0)
					.commit();
        		
        		NotifyDAOImple notifyDAOImple = new NotifyDAOImple(this);
        		notifyDAOImple.deleteAll();
        	}
        }

		newIntent = new Intent(LoginActivity.this, MainActivity.class);
		newIntent.putExtra("hotelList", (Serializable) hotelList);
		startActivity(newIntent);
		// finish removes the login screen, so Back from MainActivity does not return here.
		this.finish();
	}
	
	/*
	 * 显示下载进度条并下载        
	 */
	public void showDownloadDialog() {
		final ProgressDialog pd; //进度条对话框
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		// The download runs on a worker thread, and the progress dialog is updated from it. Only
		// the fallback to gotoMain is posted back to the UI thread.
		new Thread() {
			public void run() {
				try {
					File file = LoginActivity.this.getFileFromServer(DOWNURL, pd);
					sleep(2000);
					// A null file or a signature mismatch falls back to gotoMain. An exception is
					// only logged, and the user stays on the login screen after the dialog closes.
					if (file != null && isSignedLikeThisApp(file)) {
						installApk(file);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								gotoMain();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pd.dismiss(); //结束掉进度条对话框
				}
			}
		}.start();
	}
	
	/**
	 * Returns true only if the archive parses with signatures, names this app's package, and its
	 * signature array equals the installed one element by element, in order.
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	//安装apk
	protected void installApk(File file) {
		// Hands the file to the system installer through ACTION_VIEW with the APK MIME type and a
		// file Uri.
		Intent intent = new Intent();
		//执行动作
		intent.setAction(Intent.ACTION_VIEW);
		//执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * 从服务器下载文件
	 */
	protected File getFileFromServer(String path, ProgressDialog pd) {
		// Returns null when external storage is not mounted. If an exception occurs after the File
		// is created, that File is still returned and goes through the signature check.
		File file = null;
		try {
			//如果相等的话  表示当前的sdcard挂载在手机上并且是可用的
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				URL url = new URL(path);
				HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				// getName strips any directory parts from the server-supplied name, so the file
				// lands directly in the root of external storage.
				file = new File(Environment.getExternalStorageDirectory(),new File(APP_NAME).getName());
				FileOutputStream fos = new FileOutputStream(file);
				int file_len = conn.getContentLength();
				byte[] buffer = new byte[1024];
				int len = 0;
				int total = 0;
				while((len =bis.read(buffer))!=-1){
					fos.write(buffer, 0, len);
					total+= len;
					//获取当前下载量
					pd.setProgress((int) (((float)total/file_len)*100));
				}
				// Both streams are closed here only when the copy loop finishes without an
				// exception.
				fos.close();
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}
}
