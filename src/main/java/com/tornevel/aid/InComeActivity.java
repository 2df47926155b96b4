/*
 * Shows a hotel's income per month as a chart inside a WebView that loads a local HTML page.
 * onCreate sets a default month range and loads the page. When the page finishes loading,
 * queryIncomeDate posts an encrypted request for the range and the current hotel code. The reply's
 * JsonData keys are sorted by year and month and turned into InCome objects, and updatePieDate
 * hands the series to the page's updateData script. The date fields open a month picker, and the
 * query button checks the range before querying again; beginDt, endDt, xKeyList and incomeList
 * carry state between these steps.
 */
package com.tornevel.aid;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornevel.model.HotelBean;
import com.tornevel.model.InCome;
import com.tornevel.utils.DESHelper;
import com.tornevel.utils.DialogHelper;
import com.tornevel.utils.DtHttpUtil;
import com.tornevel.utils.Global;
import com.tornevel.utils.NetworkTool;
import com.tornevel.utils.StringUtils;
import com.tornevel.view.mDatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InComeActivity extends BaseActivity {

	private EditText et_begindt, et_enddt;
	private ImageButton ibtn_querydata;
	private WebView mWebView;
	private String DataSetType[] = {"总营收","客房","商品","开房率"};
	private String sid, token, appid;
	private Date beginDt, endDt;
	private List<String> xKeyList; // 首先把所有日期缓存起来。再排序。否则加载数据的时候是乱序的
	private List<InCome> incomeList; // 总营收收益对象
	/**
	 * A new dialog is created on each query; both response callbacks dismiss it.
	 */
	private ProgressDialog logDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_come);
		et_begindt = (EditText) findViewById(R.id.et_begindt);
		et_enddt = (EditText) findViewById(R.id.et_enddt);
		ibtn_querydata = (ImageButton) findViewById(R.id.ibtn_querydata);

		mWebView = (WebView) findViewById(R.id.bc_income);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// The WebView stays hidden until onPageFinished shows it, so the chart only appears once
		// the page is loaded.
		mWebView.setVisibility(View.GONE);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// 网页加载完毕
				mWebView.setVisibility(View.VISIBLE);
				// The first query runs only after the page has loaded, so the javascript: call in
				// updatePieDate reaches a loaded page.
				queryIncomeDate();
				super.onPageFinished(view, url);
			}
		});
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.loadUrl("file:///android_asset/income.html");
		// 给数据编辑框加入时间选择器
		et_begindt.setOnTouchListener(selectDateTouchListener);
		et_enddt.setOnTouchListener(selectDateTouchListener);
		ibtn_querydata.setOnClickListener(clickQueryData); // 查询按钮


		// Missing keys come back as empty strings. token is later the key for encrypting the
		// request, and sid is sent as it is.
		SharedPreferences mySharedPreferences = getSharedPreferences("daotian",
				MODE_PRIVATE);
		sid = mySharedPreferences.getString("sid", "");
		token = mySharedPreferences.getString("token", "");
		appid = mySharedPreferences.getString("deviceId", "");


		xKeyList = new ArrayList<String>();
		incomeList = new ArrayList<InCome>();
		endDt = new Date();
		// beginDt is derived from endDt by the offsets given to modifyDate, and setDate(1) then
		// pins it to the first day of that month. endDt stays at the current moment until the user
		// runs a query.
		beginDt = StringUtils.modifyDate(endDt, 0, -4, 0, 0, 0, 0);
		beginDt.setDate(1);
		// Only the first seven characters of each date are shown, which is the year-month part; a
		// query appends "-01" to rebuild a full date.
		et_begindt.setText(StringUtils.date2Str(beginDt).substring(0, 7));
		et_enddt.setText(StringUtils.date2Str(endDt).substring(0, 7));
	}


	/**
	 * 更新统计图数据
	 */
	public void updatePieDate(int xCount, int yCount) {
		// Each series is a "$"-joined string in xKeyList order, so the labels and the four value
		// lists line up position by position. The rate field is not sent to the page.
		StringBuffer xVals = new StringBuffer();
		for (int i = 0; i < xKeyList.size(); i++) {
			// 转义后再拼入 JavaScript 字符串
			xVals.append(xKeyList.get(i).replace("\\", "\\\\").replace("'", "\\'")).append("$");
		}
		StringBuffer sumValues = new StringBuffer();
		for (int i = 0; i < incomeList.size(); i++) {
			InCome bean = incomeList.get(i);
			// doubleValue() is appended through Java's double formatting, so a whole value such as
			// 980 prints as "980.0".
			sumValues.append(StringUtils.doubleRound(bean.getSum(), 2).doubleValue()).append("$");
		}

		StringBuffer roomValues = new StringBuffer();
		for (int i = 0; i < incomeList.size(); i++) {
			InCome bean = incomeList.get(i);
			roomValues.append(StringUtils.doubleRound(bean.getRoomamount(), 2).doubleValue()).append("$");
		}

		StringBuffer goodsValues = new StringBuffer();
		for (int i = 0; i < incomeList.size(); i++) {
			InCome bean = incomeList.get(i);
			goodsValues.append(StringUtils.doubleRound(bean.getGoodsamount(), 2).doubleValue()).append("$");
		}

		StringBuffer otherValues = new StringBuffer();
		for (int i = 0; i < incomeList.size(); i++) {
			InCome bean = incomeList.get(i);
			otherValues.append(StringUtils.doubleRound(bean.getOtheramount(), 2).doubleValue()).append("$");
		}

		// 去掉末尾的 "$"（无数据时为空）
		String jsString ="javascript:updateData('"+xVals.substring(0, Math.max(0, xVals.length()-1))+"' , '"+sumValues.substring(0, Math.max(0, sumValues.length()-1))+
				"', '"+roomValues.substring(0, Math.max(0, roomValues.length()-1))+"', '"+goodsValues.substring(0, Math.max(0, goodsValues.length()-1))+"', '"+otherValues.substring(0, Math.max(0, otherValues.length()-1))+ "' )";
		// Runs updateData in the page with five string arguments: labels, total, room, goods and
		// other. For two months with totals 1200.5 and 980, the second argument is '1200.5$980.0'.
		mWebView.loadUrl(jsString);
	}


	private View.OnClickListener clickQueryData = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both fields must be non-blank; otherwise only a toast is shown and beginDt and endDt
			// keep their old values.
			if (et_begindt.getText().toString().trim().length() == 0 || et_enddt.getText().toString().trim().length() == 0) {
				Toast.makeText(InComeActivity.this, getResources().getString(R.string.tip_time_isnull),
						Toast.LENGTH_LONG).show();
			} else
			{
				// A field holds "year-month" as written by the picker, and appending "-01" turns
				// it into the first day of that month.
				beginDt = StringUtils.str2Date(et_begindt.getText().toString() + "-01");
				endDt = StringUtils.str2Date(et_enddt.getText().toString() + "-01");

				// endDt is shifted from the first of the end month by the offsets +1 and -1 in the
				// second and third slots before the span check and the request.
				endDt = StringUtils.modifyDate(endDt, 0, 1, -1, 0, 0, 0);
				// Spans over 12 months by getMonths are refused; no check is made that beginDt
				// comes before endDt.
				if (StringUtils.getMonths(beginDt, endDt) > 12) {
					Toast.makeText(InComeActivity.this, getResources().getString(R.string.tip_time_too_long),
							Toast.LENGTH_LONG).show();
				} else {
					queryIncomeDate();
				}
			}
		}
	};

	// 查询数据
	public void queryIncomeDate(){
		// Without a network, an info dialog is shown and no request or progress dialog is created.
		if (!NetworkTool.isNetworkAvailable(this)) {
			DialogHelper.showInfoDialog(this, getString(R.string.tip_unconnecttonet));
		} else {
			logDialog = new ProgressDialog(this);
			logDialog.setMessage(getString(R.string.tip_querying));
			logDialog.show();
			Map<String, String> map = new HashMap<String, String>();
			map.put("AppID", appid);
			map.put("Timestamp", StringUtils.datetime2Str(new Date()));
			map.put("hotelcode", HotelBean.CURRENT_HOTELCODE);
			map.put("begin", StringUtils.date2Str(beginDt));
			map.put("end", StringUtils.date2Str(endDt));
			// type is always "2" in this request.
			map.put("type", "2");

			JSONObject json = new JSONObject(map);
			String paramStr = json.toString();
			// The whole parameter map is serialized to JSON and encrypted with the stored token;
			// only the ciphertext and sid go into the form.
			paramStr = DESHelper.encrypt(paramStr, token);
			RequestParams requestParams = new RequestParams();
			requestParams.add("param", paramStr);
			requestParams.add("sid", sid);

			DtHttpUtil.post(Global.INCOME_URL, requestParams,
					new AsyncHttpResponseHandler() {


						@Override
						public void onStart() {
						}

						@Override
						public void onRetry(int retryNo) {
						}
						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] response) {
							// new String(byte[]) decodes with the platform's default charset.
							String responseContent = new String(response);
							// The dialog is dismissed before parsing, so it also closes when the
							// JSON turns out to be invalid.
							logDialog.dismiss();
							JSONObject jsonLoginUser;
							try {
								jsonLoginUser = new JSONObject(responseContent);
								// A non-empty ErrorMsg takes precedence, and any data in the reply
								// is ignored.
								if(jsonLoginUser.optString("ErrorMsg", "").length()>0){
									DialogHelper.showInfoDialog(InComeActivity.this, jsonLoginUser.optString("ErrorMsg", ""));
								}else{
									final JSONObject dateObj = jsonLoginUser
											.optJSONObject("JsonData");
									// When JsonData is absent, the chart keeps its previous data.
									if (dateObj != null) {
										Iterator<String> it = dateObj.keys();
										// Fresh lists replace the old ones, so data from an
										// earlier query is not mixed into the new chart.
										xKeyList = new ArrayList<String>();
										incomeList = new ArrayList<InCome>();

										while (it.hasNext()) {
											xKeyList.add(it.next());
										}

										// 进行排序
										Collections.sort(xKeyList, new Comparator<String>() {

											@Override
											public int compare(String str1, String str2) {
												// Keys split as year and month are compared as
												// numbers, so month 9 sorts before month 10, which
												// plain string order would reverse. Keys without
												// exactly two parts compare as equal to everything.
												String[] date1 = str1.split("-");
												String[] date2 = str2.split("-");
												if (date1.length == date2.length
														&& date2.length == 2) {
													if (date1[0].equals(date2[0])) {
														return StringUtils.str2Int(date1[1])
																- StringUtils.str2Int(date2[1]);
													} else {
														return StringUtils.str2Int(date1[0])
																- StringUtils.str2Int(date2[0]);
													}
												} else
													return 0;
											}

										});
										for (String keyName : xKeyList) {
											JSONObject newObj = dateObj.optJSONObject(keyName);
											InCome income = new InCome();
											// A key whose value is not an object still gets a
											// default InCome, which keeps incomeList the same
											// length as xKeyList.
											if (newObj != null) {
												income.setRoomamount(newObj.optDouble("incomeRoom", 0.0));
												income.setGoodsamount(newObj.optDouble("incomeGoods", 0.0));
												income.setSum(newObj.optDouble("incomeAll", 0.0));
												income.setOtheramount(newObj.optDouble("incomeOther", 0.0));
												income.setRate(newObj.optDouble("rateAll", 0.0));
											}
											incomeList.add(income);
										}
										updatePieDate(10, 10);
									}
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								// On a parse error, the raw response text is put into the failure
								// message.
								DialogHelper.showInfoDialog(InComeActivity.this, String.format(getString(R.string.tip_oprate_fail), responseContent));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] errorResponse, Throwable e) {
							// errorResponse can be null here (for example when no response
							// arrived), and it is then shown as an empty string.
							logDialog.dismiss();
							DialogHelper
									.showInfoDialog(
											InComeActivity.this,
											String.format(
													getString(R.string.tip_oprate_fail),
													errorResponse == null ? "" : new String(errorResponse)));
						}
					});
		}
	}

	// 设置时间选择取值
	private View.OnTouchListener selectDateTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			// Reacting only to ACTION_UP opens one picker per tap. Returning false lets the
			// EditText handle the touch as usual.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Calendar cd = Calendar.getInstance();
				Date date = new Date();
				cd.setTime(date);
				// The picker always starts at the current year and month, not at the value already
				// in the field.
				mDatePickerDialog dp = new mDatePickerDialog(
						InComeActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
										   int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, hence the +1. The month is not zero-padded,
						// so March is written as "-3".
						if (v.getId() == R.id.et_begindt) {
							et_begindt
									.setText(year + "-" + (monthOfYear + 1));
						} else {
							et_enddt.setText(year + "-" + (monthOfYear + 1));
						}
					}

				}, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH));

				dp.show();
			}
			return false;
		}

	};


	/**
	 * The refresh and query cases call queryIncomeDate with the current beginDt and endDt, without
	 * the checks made in clickQueryData.
	 */
	public void doClick(View view){
		switch(view.getId()){
			case R.id.ibtn_goback:
				this.finish();
				break;
			case R.id.btn_refresh:
				queryIncomeDate();
				break;
			case R.id.ibtn_querydata:
				queryIncomeDate();
				break;
		}
	}

}
