/*
 * Shows a hotel's room-status report for one chosen day: a list of room types with total and valid
 * counts, plus a pie chart drawn by a local HTML page in a WebView. The first query starts only
 * after that page has loaded. Later queries come from the date controls and the refresh button,
 * and all of them go through queryDate. queryDate posts an encrypted request, turns the JSON reply
 * into RoomTypeBean objects and sums their counts into the all* fields. It then pushes six of
 * those sums to the page through updatePieDate and refreshes the list with a summary row added
 * last.
 */
package com.tornevel.aid;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornevel.model.HotelBean;
import com.tornevel.model.RoomTypeBean;
import com.tornevel.utils.DESHelper;
import com.tornevel.utils.DialogHelper;
import com.tornevel.utils.DtHttpUtil;
import com.tornevel.utils.Global;
import com.tornevel.utils.NetworkTool;
import com.tornevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房态报表
 *
 */
@SuppressLint("JavascriptInterface")
public class RoomStateActivity extends BaseActivity {
	private static final String TAG = "RoomStateActivity";
	private ListView lv_roomtypes;
	private TextView tv_current_day;
	/**
	 * Day being reported; it is sent as "begin" and moved by the date controls in doClick.
	 */
	private Date currentDt;
	
	private RoomStateAdapter mMyAdapter;
	/**
	 * The adapter was built on this list, so it is changed in place with clear, addAll and add,
	 * never replaced; a new list object would not reach the adapter.
	 */
	private List<RoomTypeBean> rtList;
	private String sid; 
	private String token;
	private String appid;
	private ProgressDialog logDialog;
	
	private WebView mWebView;
	/**
	 * Scratch list for one response; it is rebuilt at the start of each parse and set to null once
	 * copied into rtList.
	 */
	private List<RoomTypeBean> addRtList;
	/**
	 * Sums over all room types of the last response, reset at the start of each query; read by
	 * updatePieDate and by the summary row.
	 */
	private int allTotalCount = 0;
	private int allValidCount = 0;
	private int allDirtyCount = 0;
	private int allClearCount = 0;
	private int allStopCount = 0;
	private int allCheckinCount = 0;
	private int allBookingCount = 0;
	private int allDepartCount=0;//预离
	private int allTimerommCount=0;//钟点
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_state);
        
        tv_current_day = (TextView) findViewById(R.id.tv_current_day);
        lv_roomtypes = (ListView) findViewById(R.id.lv_roomtypes);

        mWebView = (WebView) findViewById(R.id.wvChart);
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript must be on because updatePieDate drives the chart by loading a javascript:
		// URL.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		// Kept hidden until the page finishes loading, so an empty chart is never shown.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				mWebView.setVisibility(View.VISIBLE);
				// The first query waits for the page, so updatePieDate only runs once the page
				// script can take data. This callback runs after onCreate returns, so sid, token
				// and appid below are already read.
				queryDate();
				
				super.onPageFinished(view, url);
			}
			
		});
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.loadUrl("file:///android_asset/roomstatus.html");
		
        // Session values stored under "daotian"; a missing key becomes an empty string and is sent
        // as is.
        SharedPreferences mySharedPreferences = getSharedPreferences("daotian", Context.MODE_PRIVATE);
		sid = mySharedPreferences.getString("sid", "");
		token = mySharedPreferences.getString("token", "");
		appid = mySharedPreferences.getString("deviceId", "");
		
		currentDt = new Date();
		tv_current_day.setText(StringUtils.date2Str(currentDt));
		
		addRtList = new ArrayList<RoomTypeBean>();
		rtList = new ArrayList<RoomTypeBean>();
		mMyAdapter = new RoomStateAdapter(this , rtList);
		lv_roomtypes.setAdapter(mMyAdapter);
    }
	
	/**
	 * With no network it only shows a dialog. Otherwise it zeroes the sums and shows a progress
	 * dialog. It then sends hotel code, day and a timestamp as a JSON object encrypted with the
	 * token as key, with sid sent alongside unencrypted. The reply is handled asynchronously in
	 * the handler below.
	 */
	public void queryDate() {
        if( !NetworkTool.isNetworkAvailable( RoomStateActivity.this)){
        	DialogHelper.showInfoDialog(RoomStateActivity.this , getString(R.string.tip_unconnecttonet));
        }else{
        	// Zeroing here keeps a repeated refresh from adding onto the previous totals.
        	allTotalCount = 0;
			allValidCount = 0;
			allDirtyCount = 0;
			allClearCount = 0;
			allStopCount = 0;
			allCheckinCount = 0;
			allBookingCount = 0;
			allDepartCount=0;
			allTimerommCount=0;
        	logDialog = new ProgressDialog( this);
    		logDialog.setMessage(getString(R.string.tip_querying));
    		logDialog.show();

    		Map<String, String> map = new HashMap<String, String>();
    		map.put("AppID",appid);
    		map.put("Timestamp",StringUtils.datetime2Str(new Date()));
    		map.put("hotelcode", HotelBean.CURRENT_HOTELCODE);
    		map.put("begin", StringUtils.date2Str(currentDt));
    		
    		String paramStr = new JSONObject(map).toString();
    		paramStr = DESHelper.encrypt(paramStr, token);
    		
    		RequestParams requestParams=new RequestParams();
    		requestParams.add("param", paramStr);
    		requestParams.add("sid", sid);
    		
    		DtHttpUtil.post(Global.ROOM_STATUS_URL, requestParams, new AsyncHttpResponseHandler() {
    			@Override
    			public void onStart() {

    			}

    			public void onSuccess(int statusCode, Header[] headers,
    					byte[] response) {
    				String responseContent = new String(response);
    				// Dismissed first, so every outcome, including a parse failure, closes the
    				// progress dialog.
    				logDialog.dismiss();
    				try {
    					// A non-empty ErrorMsg is shown as the failure text. Otherwise the payload
    					// is read from JsonData; if that is missing, the list and chart stay as
    					// they were.
    					JSONObject jsonLoginUser = new JSONObject(responseContent);
    					// 失败
    					if (jsonLoginUser.optString("ErrorMsg", "").length() > 0) {
    						DialogHelper.showInfoDialog(RoomStateActivity.this,jsonLoginUser.optString("ErrorMsg", ""));
    					}else{
    						JSONObject newObj = jsonLoginUser.optJSONObject("JsonData");
                       	 	if (newObj != null) { 
                       	 		
                       	 		//初始化装载统计数据的容器
                       	 		addRtList = new ArrayList<RoomTypeBean>();
                       	 		
                       	 		// Each room type becomes a bean with code and name. A missing
                       	 		// array leaves the list empty, and a non-object element throws
                       	 		// JSONException into the catch below.
                       	 		JSONArray rtArr = newObj.optJSONArray("roomtypes");
                       	 		for(int idx = 0 ; rtArr != null && idx < rtArr.length() ; idx ++){
                       	 			RoomTypeBean rtb = new RoomTypeBean();
                       	 			JSONObject hh = rtArr.getJSONObject(idx);
                       	 			rtb.setTypeCode(hh.optString("rmtypecode", ""));
                       	 			rtb.setTypeName(hh.optString("rmtype", ""));
                       	 			addRtList.add(rtb);
								}
                       	 		
                       	 		// If data is missing, nothing below runs, so neither list nor
                       	 		// chart changes even though types were read.
                       	 		JSONObject dataObj = newObj.optJSONObject("data");
                       	 		if (dataObj != null) {
                       	 			// data maps a room-type code to its counts. Each key fills the
                       	 			// first bean with that code and stops. Keys with no matching
                       	 			// type are skipped, and types with no key keep the counts a
                       	 			// new RoomTypeBean starts with. Absent count fields become 0.
                       	 			Iterator<String> it = dataObj.keys();
                       	 			while(it.hasNext()){
                       	 				String key = it.next();
                           	 			JSONObject countObj = dataObj.optJSONObject(key);
                           	 			if(countObj != null){
                           	 				for(RoomTypeBean bean : addRtList){
                           	 					if(bean.getTypeCode().equals(key)){
                           	 						bean.setTotalCount(countObj.optInt("total", 0));
                           	 						bean.setValidCount(countObj.optInt("valid", 0));
                           	 						bean.setDirtyCount(countObj.optInt("dirty", 0));
                           	 						bean.setClearCount(countObj.optInt("clear", 0));
                           	 						bean.setStopCount(countObj.optInt("stop", 0));
                           	 						bean.setCheckinCount(countObj.optInt("checkin", 0));
                           	 						bean.setBookingCount(countObj.optInt("booking", 0));
                           	 						bean.setDepart(countObj.optInt("depart", 0));
                           	 						bean.setTimeroom(countObj.optInt("timeroom", 0));
                           	 						break;
                           	 					}
                           	 				}
                           	 			}
                       	 			}
                       	 			// Example: two types with totals 10 and 5 and valid counts 4
                       	 			// and 2 give allTotalCount 15 and allValidCount 6.
                       	 			for(RoomTypeBean bean : addRtList){
                   	 					allTotalCount += bean.getTotalCount();
                   	 					allValidCount += bean.getValidCount();
                   	 					allDirtyCount += bean.getDirtyCount();
                   	 					allClearCount += bean.getClearCount();
                   	 					allStopCount += bean.getStopCount();
                   	 					allCheckinCount += bean.getCheckinCount();
                   	 					allBookingCount += bean.getBookingCount();
                   	 					allDepartCount +=bean.getDepart();
                   	 					allTimerommCount +=bean.getTimeroom();
                   	 				}
                       	 			// The chart is updated from the sums just computed, before the
                       	 			// list is rebuilt.
                       	 			updatePieDate();
                       	 			rtList.clear();
                       	 			rtList.addAll(addRtList);
                       	 			
                       	 			//最后一行显示 。。合计总房数和可售房数
                       	 			RoomTypeBean rtb = new RoomTypeBean();
                       	 			// Summary row: only name, total and valid are set, so the
                       	 			// example above shows "( 15 | 6 )". It must stay last because
                       	 			// the adapter styles the last position as the summary.
                       	 			rtb.setTypeName(getResources().getString(R.string.tip_sum));
                       	 			rtb.setTotalCount(allTotalCount);
                       	 			rtb.setValidCount(allValidCount);
                       	 			rtList.add(rtb);
                       	 			addRtList = null;
                       	 			//刷新数据
                       	 			mMyAdapter.notifyDataSetChanged();
								}
							}
                       	}
    				} catch (JSONException e) {
    					e.printStackTrace();
    					// A malformed reply or a bad element ends here, and the raw response text
    					// is put into the failure message.
    					DialogHelper.showInfoDialog(RoomStateActivity.this, String.format(getString(R.string.tip_oprate_fail), responseContent));
    				}
    			}

    			@Override
    			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
    				logDialog.dismiss();
    				// errorResponse can be null, so an empty string is used in that case.
    				DialogHelper.showInfoDialog(RoomStateActivity.this,String.format(getString(R.string.tip_oprate_fail), errorResponse == null ? "" : new String(errorResponse)));
    			}

    			@Override
    			public void onRetry(int retryNo) {

    			}
    		});

        }
	}
	/**
	 * Chosen by view id. Every date change first updates currentDt and its label, then queries
	 * again.
	 */
	public void doClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_goback: {
			finish();
		}
			break;
		case R.id.btn_refresh:
        	queryDate();
			break;
        case R.id.ibtn_golastday:
        	// Shifts currentDt by -1 in modifyDate's third offset, then shows and queries the new
        	// day.
        	currentDt = StringUtils.modifyDate(currentDt, 0, 0, -1,0, 0, 0);
			tv_current_day.setText(StringUtils.date2Str(currentDt));
			queryDate();
			break;
        case R.id.tv_current_day:
        	Calendar c = Calendar.getInstance();
        	// Date.getYear counts from 1900, hence the +1900; getMonth is zero-based like
        	// Calendar.MONTH, so the picker opens on currentDt.
        	c.set(currentDt.getYear()+1900, currentDt.getMonth(), currentDt.getDate());
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					// The picker's month is zero-based, hence the +1. Parts are not zero-padded,
					// and the same string is both shown and parsed by str2Date.
					String date = new StringBuilder().append(year).append("-")
					.append((month + 1)).append("-").append(dayOfMonth)
					.toString();
					tv_current_day.setText(date);
					currentDt = StringUtils.str2Date(date);
					queryDate();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			dialog.show();
        	break;
        case R.id.ibtn_gonextday:
        	currentDt = StringUtils.modifyDate(currentDt, 0, 0, 1, 0, 0, 0);
			tv_current_day.setText(StringUtils.date2Str(currentDt));
			queryDate();
        	break;
		}
	}

	/**
	 * Holds the two text views of a row in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView tv_rtname;
		public TextView tv_rtcount;
	}

	public class RoomStateAdapter extends ArrayAdapter<RoomTypeBean> {

		private final LayoutInflater mInflater;

		public RoomStateAdapter(Context context, List<RoomTypeBean> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.roomtypeitem, null);
				holder.tv_rtname = (TextView) convertView.findViewById(R.id.tv_rtname);
				holder.tv_rtcount = (TextView) convertView.findViewById(R.id.tv_rtcount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Colours are set in both branches because a recycled row may still carry the other
			// style. The last position is the summary row.
			if(position == rtList.size() - 1){
				holder.tv_rtname.setTextColor((getResources().getColor(R.color.blue)));
				holder.tv_rtcount.setTextColor((getResources().getColor(R.color.blue)));
			}else{
				holder.tv_rtname.setTextColor((getResources().getColor(R.color.black)));
				holder.tv_rtcount.setTextColor((getResources().getColor(R.color.green)));
			}
				
			RoomTypeBean item = getItem(position);
			holder.tv_rtname.setText(item.getTypeName());
			// Shows total then valid count, e.g. "( 10 | 4 )".
			holder.tv_rtcount.setText("( "+item.getTotalCount()+" | "+item.getValidCount()+" )");
			return convertView;
		}
	}
	
	/**
	 * Builds two "$"-joined strings, six labels and six counts in matching order, and passes them
	 * to the page's updateData by loading a javascript: URL. Dirty and clear counts are not
	 * charted. Example: counts 3, 4, 1, 0, 2, 0 give '3$4$1$0$2$0'.
	 */
	public void updatePieDate() {
		ArrayList<Integer> yVals1 = new ArrayList<Integer>();
		yVals1.add(allCheckinCount);
		yVals1.add(allValidCount);
		yVals1.add(allStopCount);
		yVals1.add(allBookingCount);
		yVals1.add(allDepartCount);
		yVals1.add(allTimerommCount);

		
		ArrayList<String> xVals = new ArrayList<String>();
		xVals.add("在住");
		xVals.add("可售");
		xVals.add("维修"); 
		xVals.add("预订");
		xVals.add("预离");
		xVals.add("钟点房");
		
		
		StringBuffer xValBuffer = new StringBuffer();
		for(String key : xVals)
			xValBuffer.append(key).append("$");
		
		StringBuffer yxValBuffer = new StringBuffer();
		for(Integer key : yVals1)
			yxValBuffer.append(key).append("$");
		
		// substring drops the trailing "$". Both lists always hold six entries, so neither buffer
		// is empty here.
		String jsString="javascript:updateData('"+xValBuffer.substring(0,xValBuffer.length()-1)+"' , '"+yxValBuffer.substring(0,yxValBuffer.length()-1)+"')";
		mWebView.loadUrl(jsString);
	}
}
