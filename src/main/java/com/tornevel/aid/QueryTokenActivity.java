/*
 * Fetches a dynamic code from a token server, shows its first six characters in six text views,
 * and re-fetches after a 29-second countdown. onCreate reads sid, token, device id and user code
 * once from the "daotian" preferences, sets up the handler, then calls queryToken. queryToken
 * sends AppID, Timestamp and UserCode as JSON, DES-encrypted with the stored token, posted
 * together with sid. On a valid reply playTimer starts a Timer that counts down on a background
 * thread and passes each value to the handler on the main thread. The handler updates the label,
 * and once the count goes negative it cancels the timer and queries again. onDestroy stops the
 * timer and drops queued messages.
 */
package com.tornevel.aid;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornevel.utils.DESHelper;
import com.tornevel.utils.DialogHelper;
import com.tornevel.utils.DtHttpUtil;
import com.tornevel.utils.Global;
import com.tornevel.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询Token
 * 
 * 
 */
public class QueryTokenActivity extends BaseActivity {
	private ProgressDialog logDialog;
	private String sid, token, appid, usercode;
	private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv_time;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_token);
		tv1 = (TextView) findViewById(R.id.tv_1);
		tv2 = (TextView) findViewById(R.id.tv_2);
		tv3 = (TextView) findViewById(R.id.tv_3);
		tv4 = (TextView) findViewById(R.id.tv_4);
		tv5 = (TextView) findViewById(R.id.tv_5);
		tv6 = (TextView) findViewById(R.id.tv_6);
		tv_time = (TextView) findViewById(R.id.tv_time);
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"daotian", MODE_PRIVATE);
		sid = mySharedPreferences.getString("sid", "");
		token = mySharedPreferences.getString("token", "");
		appid = mySharedPreferences.getString("deviceId", "");
		usercode = mySharedPreferences.getString("usercode", "");

		// Created before the first query so that countdown messages always have a receiver.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// a negative count means the countdown has run out
				if (msg.what < 0) {
					timer.cancel();
					queryToken();
				} else {
					// Count trace for playTimer(29): the label starts at "29 s", shows 28 after
					// one second down to "0 s" after 29 seconds, and -1 at 30 seconds triggers the
					// re-query.
					tv_time.setText(msg.what + " s");
				}
			}
		};
		queryToken();

	}

	Handler handler;

	public void queryToken() {
		if (logDialog == null)
			logDialog = new ProgressDialog(this);
		logDialog.setMessage(getString(R.string.tip_querying));
		logDialog.show();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("AppID", appid);
		map.put("Timestamp", StringUtils.datetime2Str(new Date()));
		map.put("UserCode", usercode);
		JSONObject obj = new JSONObject(map);
		String paramStr = obj.toString();
		// The stored token is the encryption key, so the request depends on the token saved in
		// preferences.
		paramStr = DESHelper.encrypt(paramStr, token);
		RequestParams params = new RequestParams();
		params.add("param", paramStr);
		params.add("sid", sid);
		DtHttpUtil.post(Global.ASYNC_TOKEN_URL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] binaryData) {
						// Decoded with the platform default charset.
						String rsatr = new String(binaryData);
						logDialog.dismiss();
						try {
							JSONObject jsonObj = new JSONObject(rsatr);
							// A non-empty ErrorMsg only shows a dialog; no timer starts, so the
							// code is not fetched again on its own.
							if (jsonObj.optString("ErrorMsg", "").length() > 0) {
								DialogHelper.showInfoDialog(
										QueryTokenActivity.this,
										jsonObj.optString("ErrorMsg", ""));
							} else {
								String dynamicpwd = jsonObj
										.optString("TextData");
								// A missing code or one shorter than six characters leaves the
								// fields unchanged and starts no countdown.
								if (!StringUtils.isNull(dynamicpwd)
										&& dynamicpwd.length() >= 6) {
									tv1.setText(dynamicpwd.substring(0, 1));
									tv2.setText(dynamicpwd.substring(1, 2));
									tv3.setText(dynamicpwd.substring(2, 3));
									tv4.setText(dynamicpwd.substring(3, 4));
									tv5.setText(dynamicpwd.substring(4, 5));
									// Takes everything from index 5 on, so "12345678" puts "678"
									// into the sixth field.
									tv6.setText(dynamicpwd.substring(5));
									playTimer(29);
									tv_time.setText("29 s");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// An unparsable reply is shown as the raw body inside the failure
							// message.
							DialogHelper.showInfoDialog(QueryTokenActivity.this,
									String.format(getString(R.string.tip_oprate_fail), rsatr));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binaryData, Throwable error) {
						logDialog.dismiss();
						DialogHelper.showInfoDialog(QueryTokenActivity.this,
								String.format(
										getString(R.string.tip_oprate_fail),
										binaryData == null ? "" : new String(binaryData)));
					}

					@Override
					public void onRetry(int retryNo) {
					}
				});
	}

	private Timer timer;
	private int recLen = 0;

	private void playTimer(int steptime) {
		// Prevents a countdown from starting after the user has left the page while a request was
		// in flight.
		if (isFinishing()) // 已离开本页，不再倒计时
			return;
		recLen = steptime;
		// A new Timer is made on each call; the handler cancels the previous one before
		// re-querying.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The count changes on the timer thread, and msg.what carries a copy of it to the
				// main thread.
				recLen--;
				Message msg = new Message();
				msg.what = recLen;
				handler.sendMessage(msg);
			}
		}, 1000, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
		// Removes queued countdown messages so that a pending -1 cannot start a new query after
		// the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	public void doClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_goback:
			finish();
			break;
		}
	}
}
