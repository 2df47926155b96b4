/*
 * Sends requests through one shared AsyncHttpClient; post prefixes Global.APP_SERVER, read at each
 * call, so its urls are relative, while geturl takes a full address.
 */
package com.tornevel.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * HTTP请求
 */
public class DtHttpUtil {

	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * POST到应用服务器的相对地址
	 */
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(Global.APP_SERVER + url, params, handler);
	}

	/**
	 * GET绝对地址
	 */
	public static void geturl(String url, AsyncHttpResponseHandler handler) {
		client.get(url, handler);
	}
}
