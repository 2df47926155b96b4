/*
 * Holds app-wide constants and mutable static settings: preference file names, server host and
 * request paths, the NSQ host and port, a page size, and a progress-cancel flag. Also reads the
 * installed version code. NoticeService, DialogHelper and the update code read these values
 * directly.
 */
package com.tornevel.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 全局变量常量类
 * 
 * @packname com.tornevel.utils
 * @filename Global.java
 */
public class Global {

	/**
	 * 本地SharedPerferences 名称
	 */
	public static final String SP_NAME = "daotian";
	
	
	/**
	 * Preference file holding the isNotice and isFree switches that NoticeService reads for each
	 * message.
	 */
	public static final String SP_SYS_CONFIG = "sys_config";
	
	/**
	 * 获取版本编号
	 */
	public static final String GET_VERSION_URL = "ver.json";
	
	/**
	 * 更新安装包名称
	 */
	public static final String UPDATE_APKNAME = "daotian.apk";
	
	/**
	 * HTTP_RESPONSE
	 */
	public static final String HTTP_RESPONSE = "HTTP_RESPONSE";
	
	/**
	 * 分页大小
	 */
	public static final Integer PAGE_SIZE = 20;
	
	/**
	 * 消息信息地址
	 */
	public static String NOTITY_URL = "app.example";
	/**
	 * Paired with NOTITY_URL as the nsqd address every NoticeService consumer connects to.
	 */
	public static int NOTIFY_PORT = 4150;
	
	/**
	 * LEUS登陆地址
	 */
	public static String APP_SERVER = "http://app.example/mgrapp/";
	
	/**
	 * APP版本地址
	 */
	public static String CHECK_UPDATE_URL = "http://pms.example/static/download/appVersion.xml";

	/**
	 * 登陆地址 
	 */
	public static String LOGIN_URL = "auth/act_login";
	
	/**
	 * 房态
	 */
	public static String ROOM_STATUS_URL = "roomstatus/get_roomstatus";
	
	/**
	 * 营业收入
	 */
	public static String INCOME_URL = "report/get_rpt_fin_income";
	
	/**
	 * 经营概况
	 */
	public static String ACCDAILY_URL = "report/get_rpt_man_sum";
	
	/**
	 * 切换酒店
	 */
	public static String CHANGE_HOTEL_URL = "auth/act_chg_hotel";
	
	
	/**
	 * 获取房态详细
	 */
	public static String ROOMSTATUS_DETAIL_URL = "roomstatus/get_roomstatus_detail";

	/**
	 * 营业状况
	 */
	public static String RPT_FIN_SUM_URL = "report/get_rpt_fin_sum";
	
	/**
	 * 本地加密DES KEY
	 */
	public static final String LOCAL_DES_KEY = "CHANGEME";
	

	public static final boolean DEBUG = false;
	
	/**
	 * 异步执行获取Token
	 */
	public static String ASYNC_TOKEN_URL = "auth/get_async_token";

	/**
	 * Written as true by DialogHelper when the shared progress dialog is cancelled.
	 */
	public static boolean PROGRESS_DIALOG_CANCLED = false;
	
	/**
	 * Looks up the hard-coded package, not the caller's, and returns -1 when the package manager
	 * cannot find it.
	 */
	public static int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					"com.tornevel.aid", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getVerCode", e.getMessage());
		}
		return verCode;
	}

}
