/*
 * Checks a remote XML descriptor for a newer build, prompts the user, downloads the APK to
 * external storage and opens the installer. checkUpdae fetches and parses on a worker thread,
 * compares with the installed versionCode, then posts a result code to the handler. The handler
 * either goes to login (2), shows the update prompt (3), or toasts and goes to login (4).
 * Confirming the prompt posts DO_UPDATE, which starts the download. APP_NAME and DOWNLOAD_URL are
 * set only when the check returns code 3, so the download depends on that earlier check.
 */
package com.tornevel.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tornevel.aid.LoginActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 版本更新
 * @packname com.tornevel.utils   
 * @filename VersionManager.java
 */
public class VersionManager {

	/**
	 * Result code chosen by the check thread and sent as msg.what: 2 is up to date, 3 is newer
	 * available, 4 is no info or an error.
	 */
	private int HANDLER_MSG;
	private String DOWNLOAD_URL; //apk下载地址
	private String APP_NAME; //安装应用名称
	private boolean AUTO_UPDATE; //是否自动检测版本更新
	private Activity activity;
	
	/**
	 * What code for starting the download; the other cases use literal codes 2, 3 and 4.
	 */
	private final int DO_UPDATE=1;
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case DO_UPDATE:
				showDownloadDialog();
				break;
				//直接去登录
			case 2:
				gotoLogin();
				break;
				//更新
			case 3:
				showUpdateDialog();
				break;
				//未找到更新文件
			case 4:
				Toast.makeText(activity, "未找到更新文件！", Toast.LENGTH_SHORT).show();
				gotoLogin();
				break;
			}
		}
	};
	/**
	 * @param activity
	 */
	public VersionManager(Activity activity) {
		this.activity=activity;
	}
    
	public void checkUpdae(final String url, boolean autoUpdate){
		
		this.AUTO_UPDATE=autoUpdate;
		new Thread(){
			public void run(){
				try {
					Map<String, String> map=getDataFormService(url);
					// A null map from a failed fetch throws here; the catch below then reports
					// code 4.
					Log.i("MAIN", "===version_info==>"+map.toString());
					int oldVersion=getAppLocaVersion(); //获取本地版本号
					if(map.isEmpty()){//未找到更新信息
						HANDLER_MSG=4;
					}else{
					   int newVersion=Integer.parseInt(map.get("version")); 
					   
					   // Integer compare of versionCode: remote "6" against local 5 gives 3
					   // (update); "5" gives 2. A non-numeric version throws and becomes 4.
					   if(newVersion<=oldVersion){
						   HANDLER_MSG=2;
					   }else {
						   HANDLER_MSG=3;
						   APP_NAME=map.get("name");
						   DOWNLOAD_URL=map.get("url");
					   }
					}
				} catch (Exception e) {
					e.printStackTrace();
					HANDLER_MSG=4;
					
				}
				Message msg=new Message();
				msg.what=HANDLER_MSG;
				handler.sendMessage(msg);
			};
		}.start();
		
	}
	
	public int getAppLocaVersion(){
		// -1 when the package lookup fails, which any remote version exceeds.
		int versioncode=-1;
		PackageManager pm=activity.getPackageManager();
		try {
			PackageInfo info=pm.getPackageInfo(activity.getPackageName(),0);
			versioncode=info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
		return versioncode;
	}
	
	public String getAppLocaPackageName(){
		PackageManager pm=activity.getPackageManager();
		// Empty string when the lookup fails.
		String packageName = "";
		try {
			PackageInfo info=pm.getPackageInfo(activity.getPackageName(),0);
			packageName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageName;
	}
   
	public  void showUpdateDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(activity).
				setTitle("提示").
				setMessage("服务器发现新版本,是否需要更新?").
				setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//下载更新
						Message msg=new Message();
						// Sent through the handler instead of calling showDownloadDialog directly.
						msg.what=DO_UPDATE;
						handler.sendMessage(msg);
					}
				}).
				setNegativeButton("下次提醒", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						gotoLogin();
					}
				});
		builder.create().show();
		
	}
	
	/**
	 * 转跳到登陆界面
	 */
	private void gotoLogin(){
		Intent newIntent=new Intent(activity,LoginActivity.class);
		activity.startActivity(newIntent);
		// Finishes the hosting activity so back does not return to it.
		activity.finish();
	}

	public  void showDownloadDialog(){
		final ProgressDialog pd=new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread(){
			@Override
			public void run() {
				try {
					// Runs on a worker thread; a null file means the storage was unavailable or
					// the download failed, which sends code 2 to go to login.
					File file=getFileFromServer(DOWNLOAD_URL, pd);
					sleep(2000);
					if (file != null) {
						installApk(file);
					} else {
						handler.sendEmptyMessage(2); // 下载失败，去登录
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// In finally, so the progress dialog closes whether the install launched or
					// the download failed.
					pd.dismiss();
				}
			};
		}.start();
		
	}
    /**
     *  跳出安装
     * @param file  void
     */
	protected void installApk(File file) {
		Intent intent=new Intent();
		intent.setAction("android.intent.action.VIEW");
		// VIEW with the APK MIME type and a file URI opens the system package installer.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		activity.startActivity(intent);
	}
    /**
     * 
     * @param downloadUrl
     * @param pd
     * @return  File  
     *         判断SD卡是否存在
     */
	protected File getFileFromServer(String downloadUrl, ProgressDialog pd) {
		File file = null;
		try {
			// Downloads only when external storage is mounted; otherwise returns null without a
			// network call.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// 判读SD卡是否存在并且可读
				// Named by the server-supplied APP_NAME, checked so it stays inside the storage
				// root.
				File target = resolveInDirectory(
						Environment.getExternalStorageDirectory(), APP_NAME);
				URL url = new URL(downloadUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				file = target;
				FileOutputStream fos = new FileOutputStream(file);
				int file_len = conn.getContentLength();
				int len = 0;
				byte[] buffer = new byte[1024];
				int total = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// Percent of the reported content length: 524288 of 2097152 bytes gives 25.
					pd.setProgress((int) (((float) total / file_len) * 100));
				}
				fos.close();
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure discards the reference so callers treat it as not downloaded.
			file = null; // 下载未完成
		}
		return file;
	}
	private static File resolveInDirectory(File baseDir, String name)
			throws IOException {
		File target = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Canonical paths remove "..": base /sd with name "../x.apk" resolves to /x.apk, which
		// lacks the "/sd/" prefix and is rejected. The added separator stops a sibling such as
		// /sd2 from matching.
		if (!targetPath.startsWith(basePath.endsWith(File.separator)
				? basePath : basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	/**
	 * 从服务器端获取Map的数据
	 * @param url
	 * @return  Map<String,String>  
	 */
	public static Map<String,String> getDataFormService(String url) throws Exception{
		// Stays null when the status is not 200 or any exception is caught, so callers must handle
		// null despite the throws clause.
		Map<String,String> map=null;
		try {
			HttpClient httpClient=new DefaultHttpClient();
			HttpGet httpGet=new HttpGet(url);
			HttpResponse response=httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();
				map=parseMap(is);
				is.close();
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();

		}
		
		
		return map;
	}
	private static byte[] read(InputStream in) throws IOException {
		// Reads the stream to its end in 1 KiB chunks and returns all bytes.
		byte[] buff = new byte[1024];
		int len = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}

		return out.toByteArray();
	}
	/**
	 * 解析xml内容
	 * @param is
	 * @return
	 */
	
	public static Map<String,String> parseMap(InputStream is) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			try {
				// Turns off resolving external general and parameter entities; if the parser
				// rejects a feature, the error is printed and parsing continues.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			Document document = reader.read(is);
			// Selects the app element whose packageName attribute matches this app. If none
			// matches, the map stays empty and the caller reports code 4.
			Element element = (Element) document.selectSingleNode("//app[@packageName=\"com.tornevel.aid\"]");
			if (element != null) {
				String name = element.element("name").getText();
				String version = element.element("version").getText();
				String url = element.element("url").getText();
				map.put("name", name);
				map.put("version", version);
				map.put("url", url);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			// null marks unparseable XML, unlike the empty map for a missing entry.
			map = null;
		}

		return map;
	}
	
	
}
