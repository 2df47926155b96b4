/*
 * Shows a financial summary for the current hotel over a chosen date range, as a list of credit
 * and debit rows. onCreate sets the start of the range the same way the month tab does and runs
 * the first query; doClick changes the range, either from the preset tabs or from the two date
 * fields, and queries again. queryDate encrypts the request with the stored token and posts it.
 * The response handler rebuilds sourceList, the list FinanceAdapter renders. startDt and endDt are
 * the state every query reads, so they must be set before queryDate runs.
 */
package com.tornevel.aid;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornevel.model.FinanceBean;
import com.tornevel.model.HotelBean;
import com.tornevel.utils.DESHelper;
import com.tornevel.utils.DialogHelper;
import com.tornevel.utils.DtHttpUtil;
import com.tornevel.utils.Global;
import com.tornevel.utils.NetworkTool;
import com.tornevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinanceActivity extends BaseActivity {

	/**
	 * The header row added in onCreate sits at list position 0, so list positions run one ahead of
	 * adapter positions.
	 */
	private ListView lv_content;
	private EditText et_begin,et_end;
	private TextView tv_curday,tv_curweek,tv_curmonth,tv_curyear;
	/**
	 * sourceList is the list the adapter holds and must only be changed in place; tempList is
	 * built fresh for each response and then copied into it.
	 */
	private List<FinanceBean> sourceList,tempList;
	private FinanceAdapter mMyAdapter;
	private ProgressDialog logDialog;
	/**
	 * Read once in onCreate from the "daotian" preferences, with an empty string when missing;
	 * token is also the key queryDate encrypts with.
	 */
	private String sid,token,appid;
	/**
	 * The range sent by queryDate; the date fields only change these when the query button is
	 * pressed.
	 */
	private Date startDt,endDt;
	/**
	 * Reused by the two date-field cases to seed the picker; the week case declares its own local
	 * c that hides this field from that point in the switch.
	 */
	private Calendar c = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finance);
		lv_content = (ListView) findViewById(R.id.lv_content);
		et_begin = (EditText) findViewById(R.id.et_begin);
		et_end = (EditText) findViewById(R.id.et_end);
		tv_curday = (TextView) findViewById(R.id.tv_curday);
		tv_curweek = (TextView) findViewById(R.id.tv_curweek);
		tv_curmonth = (TextView) findViewById(R.id.tv_curmonth);
		tv_curyear = (TextView) findViewById(R.id.tv_curyear);
		// Month is highlighted first because the start date below is computed exactly as in the
		// tv_curmonth case.
		tv_curmonth.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_selected2));
		
		View header = LayoutInflater.from(this).inflate(R.layout.financeheader, null);
		TextView tv_itemnametitle = (TextView) header.findViewById(R.id.tv_itemnametitle);
		TextView tv_qtytitle = (TextView) header.findViewById(R.id.tv_qtytitle);
		TextView tv_creOrDebtitle = (TextView) header.findViewById(R.id.tv_creOrDebtitle);
		android.view.ViewGroup.LayoutParams itemTitlePara = tv_itemnametitle.getLayoutParams();
		// The three columns take 1/2, 1/6 and 1/3 of the width; integer division can drop a pixel
		// or two, e.g. 1000 gives 500+166+333=999. The rows in getView use the same split, so
		// header and rows line up.
		itemTitlePara.width = displayWidth / 2;
		tv_itemnametitle.setLayoutParams(itemTitlePara);
		android.view.ViewGroup.LayoutParams qtyTitlePara = tv_qtytitle.getLayoutParams();
		qtyTitlePara.width = displayWidth / 6;
		tv_qtytitle.setLayoutParams(qtyTitlePara);
		android.view.ViewGroup.LayoutParams creOrDebTitlePara = tv_creOrDebtitle.getLayoutParams();
		creOrDebTitlePara.width = displayWidth / 3;
		tv_creOrDebtitle.setLayoutParams(creOrDebTitlePara);
		
		lv_content.addHeaderView(header);
		
		SharedPreferences mySharedPreferences = getSharedPreferences("daotian", MODE_PRIVATE);
		sid = mySharedPreferences.getString("sid", "");
		token = mySharedPreferences.getString("token", "");
		appid = mySharedPreferences.getString("deviceId", "");
		
		endDt = new Date();
		// Start is the date getDateByDefine returns for this key, passed through modifyDate with
		// the offsets shown; end is now.
		startDt = StringUtils.modifyDate(StringUtils.getDateByDefine("LAST_MONTHN_LAST_DATE"), 0, 0, 1, 0, 0, 0);
		
		et_begin.setText(StringUtils.date2Str(startDt));
		et_end.setText(StringUtils.date2Str(endDt));
		
		// The adapter keeps this same list object, which is why the response handler clears and
		// refills it instead of assigning a new list.
		sourceList = new ArrayList<FinanceBean>();
		mMyAdapter = new FinanceAdapter(this, sourceList);
		lv_content.setAdapter(mMyAdapter);
		
		queryDate();
	}

	/**
	 * Posts one summary request for startDt..endDt and fills the list when the reply arrives; with
	 * no network it only shows a message and leaves the list unchanged.
	 */
	public void queryDate(){
		if (!NetworkTool.isNetworkAvailable(this))
			DialogHelper.showInfoDialog(this, getString(R.string.tip_unconnecttonet));
		else{
			// The dialog is created once and reused on later queries; both callbacks dismiss it.
			if (logDialog == null )
				logDialog = new ProgressDialog(this);
			logDialog.setMessage(getString(R.string.tip_querying));
			logDialog.show();
			Map<String,String> map = new HashMap<String,String>();
			map.put("AppID", appid);
			map.put("Timestamp", StringUtils.datetime2Str(new Date()));
			map.put("hotelcode", HotelBean.CURRENT_HOTELCODE);
			map.put("begin",StringUtils.date2Str(startDt));
			map.put("end", StringUtils.date2Str(endDt));
			
			// The field map is turned into JSON and encrypted with the token as key; only sid goes
			// in plain form next to it.
			String paramStr = new JSONObject(map).toString();
			paramStr = DESHelper.encrypt(paramStr, token);
			RequestParams params = new RequestParams();
			params.add("param", paramStr);
			params.add("sid",sid);
			DtHttpUtil.post(Global.RPT_FIN_SUM_URL, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] response) {
					String responseContent = new String(response);
					System.out.println(responseContent);
					// Dismissed before parsing, so the dialog closes on every success path,
					// including the error-message and JSON-failure paths.
					logDialog.dismiss();
					try {
						JSONObject jsonFinance = new JSONObject(responseContent);
						// A non-empty ErrorMsg is shown as-is and the list keeps its previous
						// rows.
						if (jsonFinance.optString("ErrorMsg", "").length() > 0)
							DialogHelper.showInfoDialog(FinanceActivity.this, jsonFinance.optString("ErrorMsg", ""));
						else{
							// Rows are ordered: each credit item, then a credit total, then each
							// debit item, then a debit total. The totals come from the "sum"
							// object, or stay 0 if it is missing.
							tempList = new ArrayList<FinanceBean>();
							double curDebit = 0,curCredit = 0;
							JSONObject allObj = jsonFinance.optJSONObject("JsonData");
							if (allObj != null){
									JSONObject sumObj = allObj.optJSONObject("sum");
									if (sumObj != null) {
										curDebit = sumObj.optDouble("CurDebit", 0);
										curCredit = sumObj.optDouble("CurCredit", 0);
									}
									JSONArray creditArray = allObj.optJSONArray("credit");
									for (int i = 0; creditArray != null && i < creditArray.length(); i++) {
										JSONObject tempObj = creditArray.optJSONObject(i);
										FinanceBean fb = new FinanceBean();
										fb.setAccItemName(tempObj.optString("AccItemName", ""));
										// Missing CreOrDeb defaults to 1 here and to 2 in the
										// debit loop, which keeps each row in the colour of its
										// section.
										fb.setCreOrDeb(tempObj.optInt("CreOrDeb", 1));
										fb.setCredit(tempObj.optDouble("Credit", 0));
										fb.setQty(tempObj.optInt("Qty", 0));
										tempList.add(fb);
									}
									FinanceBean fb = new FinanceBean();
									fb.setAccItemName(getResources().getString(R.string.tip_curcredit));
									fb.setCreOrDeb(1);
									fb.setCredit(curCredit);
									// Qty -1 marks a total row; the adapter tests for a negative
									// qty to bold the name and blank the quantity.
									fb.setQty(-1);
									tempList.add(fb);
									JSONArray debitArray = allObj.optJSONArray("debit");
									for (int i = 0; debitArray != null && i < debitArray.length(); i++) {
										JSONObject tempObj = debitArray.optJSONObject(i);
										FinanceBean fb1 = new FinanceBean();
										fb1.setAccItemName(tempObj.optString("AccItemName", ""));
										fb1.setCreOrDeb(tempObj.optInt("CreOrDeb", 2));
										fb1.setDebit(tempObj.optDouble("Debit", 0));
										fb1.setQty(tempObj.optInt("Qty", 0));
										tempList.add(fb1);
									}
									fb = new FinanceBean();
									fb.setAccItemName(getResources().getString(R.string.tip_curdebit));
									fb.setCreOrDeb(2);
									fb.setDebit(curDebit);
									fb.setQty(-1);
									tempList.add(fb);
							}
							// If JsonData is absent tempList is empty, so the list is cleared
							// rather than left showing the previous range.
							sourceList.clear();
							sourceList.addAll(tempList);
							mMyAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Unparsable replies are shown to the user raw inside the failure message.
						DialogHelper.showInfoDialog(FinanceActivity.this, String.format(getString(R.string.tip_oprate_fail), responseContent));
					}
				}
				
				@Override
				public void onRetry(int retryNo) {
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
					logDialog.dismiss();
					// errorResponse is null when no response arrived (e.g. timeout)
					DialogHelper.showInfoDialog(
							FinanceActivity.this,
							String.format(getString(R.string.tip_oprate_fail),
									errorResponse == null ? "" : new String(errorResponse)));
				}
			});	
		}
	}
	
	/**
	 * Dispatches on the clicked view's id. The preset tabs set both dates themselves and query at
	 * once; the date fields only open pickers.
	 */
	public void doClick(View v){
		switch (v.getId()) {
		case R.id.ibtn_goback:
			finish();
			break;
		case R.id.ibtn_querydata:
			// A custom range drops the tab highlight, since it may match none of the presets.
			clearBg();
			String startDtStr = et_begin.getText().toString();
			String endDtStr = et_end.getText().toString();
			if (StringUtils.isNull(startDtStr) || StringUtils.isNull(endDtStr))
				DialogHelper.showInfoDialog(this, "查询日期不能为空!");
			else if (StringUtils.str2Date(startDtStr).after(StringUtils.str2Date(endDtStr)))
				DialogHelper.showInfoDialog(this, "结束日期不能早于开始日期!");
			else{
				startDt = StringUtils.str2Date(startDtStr);
				endDt = StringUtils.str2Date(endDtStr);
				queryDate();
			}
			break;
		case R.id.ibtn_refresh:
			// Re-runs the last range from startDt/endDt; dates picked but not yet confirmed with
			// the query button are ignored.
			queryDate();
			break;
		case R.id.et_begin:
			c = Calendar.getInstance();
			// Date.getYear counts from 1900 and getMonth is zero-based, matching Calendar.set, so
			// the picker opens on the current startDt.
			c.set(startDt.getYear()+1900, startDt.getMonth(), startDt.getDate());
			DatePickerDialog dialog = new DatePickerDialog(this,  
				            new DatePickerDialog.OnDateSetListener() {  
				                  
				                @Override  
				                public void onDateSet(DatePicker dp, int year,  
				                        int month, int dayOfMonth) {  
				                	// The picker's month is zero-based, so month index 2 is
				                	// written as 3; parts are not zero-padded, and str2Date must
				                	// read this form when the query button parses it.
				                	et_begin.setText(new StringBuilder().append(year).append("-").append((month + 1)).append("-").append((dayOfMonth)));  
				                }  
				            }, c  
				                    .get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));  
				    dialog.show();
			break;
		case R.id.et_end:
			c = Calendar.getInstance();
			c.set(endDt.getYear()+1900, endDt.getMonth(), endDt.getDate());
			DatePickerDialog dialog1 = new DatePickerDialog(this,  
			            new DatePickerDialog.OnDateSetListener() {  
			                  
			                @Override  
			                public void onDateSet(DatePicker dp, int year,  
			                        int month, int dayOfMonth) {  
			                	et_end.setText(new StringBuilder().append(year).append("-").append((month + 1)).append("-").append((dayOfMonth)));  
			                }  
			            }, c  
			                    .get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));  
			    dialog1.show();
			break;
		case R.id.tv_curday:
			clearBg();
			tv_curday.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_selected2));
			startDt = new Date();
			// Both fields refer to the same Date object; later cases assign new objects instead of
			// changing it, so the sharing is harmless.
			endDt = startDt;
			et_begin.setText(StringUtils.date2Str(startDt));
			et_end.setText(StringUtils.date2Str(endDt));
			queryDate();
			break;
		case R.id.tv_curweek:
			clearBg();
			tv_curweek.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_selected2));
			endDt = new Date();
			Calendar c = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
			c.setTime(endDt);
			// DAY_OF_WEEK runs 1..7 starting on Sunday; on a Wednesday it is 4, so the offset
			// passed is 1-4 = -3.
			startDt = StringUtils.modifyDate(endDt, 0, 0, 1 - c.get(Calendar.DAY_OF_WEEK), 0, 0, 0);
			et_begin.setText(StringUtils.date2Str(startDt));
			et_end.setText(StringUtils.date2Str(endDt));
			
			queryDate();
			break;
		case R.id.tv_curmonth:
			clearBg();
			tv_curmonth.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_selected2));
			endDt = new Date();
			startDt = StringUtils.modifyDate(StringUtils.getDateByDefine("LAST_MONTHN_LAST_DATE"), 0, 0, 1, 0, 0, 0);
			
			et_begin.setText(StringUtils.date2Str(startDt));
			et_end.setText(StringUtils.date2Str(endDt));
			queryDate();
			break;
		case R.id.tv_curyear:
			clearBg();
			tv_curyear.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_selected2));
			endDt = new Date();
			Calendar cy = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
			cy.setTime(endDt);
			// Same idea per year: on day 40 of the year the offset is 1-40 = -39.
			startDt = StringUtils.modifyDate(endDt, 0, 0, 1 - cy.get(Calendar.DAY_OF_YEAR), 0, 0, 0);
			et_begin.setText(StringUtils.date2Str(startDt));
			et_end.setText(StringUtils.date2Str(endDt));
			queryDate();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Resets all four tabs so that only the one highlighted after this call appears selected.
	 */
	public void clearBg(){
		tv_curday.setBackgroundColor(getResources().getColor(R.color.white));
		tv_curweek.setBackgroundColor(getResources().getColor(R.color.white));
		tv_curmonth.setBackgroundColor(getResources().getColor(R.color.white));
		tv_curyear.setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder{
		public LinearLayout llytfinance;
		public TextView tv_itemname;
		public TextView tv_qty;
		public TextView tv_creOrDeb;
	}
	
	public  class FinanceAdapter extends ArrayAdapter<FinanceBean>{
		private final LayoutInflater mInflater;
		 public FinanceAdapter(Context context,List<FinanceBean> objects){
			 // Resource id 0 is never used because getView inflates financeitem itself.
			 super(context, 0, objects);
			 mInflater = LayoutInflater.from(context);
		 }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Widths are set only when a row is first inflated; recycled rows keep them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.financeitem, null);
				holder.llytfinance = (LinearLayout) convertView.findViewById(R.id.llytfinance);
				holder.tv_itemname = (TextView) convertView.findViewById(R.id.tv_itemname);
				holder.tv_qty = (TextView) convertView.findViewById(R.id.tv_qty);
				holder.tv_creOrDeb = (TextView) convertView.findViewById(R.id.tv_creOrDeb);
				
				android.view.ViewGroup.LayoutParams itemPara = holder.tv_itemname.getLayoutParams();
				itemPara.width = displayWidth / 2;
				holder.tv_itemname.setLayoutParams(itemPara);
				android.view.ViewGroup.LayoutParams qtyPara = holder.tv_qty.getLayoutParams();
				qtyPara.width = displayWidth / 6;
				holder.tv_qty.setLayoutParams(qtyPara);
				android.view.ViewGroup.LayoutParams creOrDebPara = holder.tv_creOrDeb.getLayoutParams();
				creOrDebPara.width = displayWidth / 3;
				holder.tv_creOrDeb.setLayoutParams(creOrDebPara);
				
				convertView.setTag(holder);
			}else
				holder = (ViewHolder) convertView.getTag();
			
			FinanceBean item = getItem(position);
			holder.tv_itemname.setText(item.getAccItemName());
			// The quantity is set first and then blanked below for total rows.
			holder.tv_qty.setText(StringUtils.int2Str(item.getQty(), true));
			
			// summary rows carry a negative qty: bold name, no qty shown
			if (item.getQty() < 0) {
				// Every branch sets typeface, text, colour and background, because a recycled row
				// would otherwise keep the look of the total or normal row it showed before.
				holder.tv_itemname.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				holder.tv_qty.setText("");
			}else
				holder.tv_itemname.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			
			// Only 1 counts as credit; any other value, including 2, shows the debit amount in
			// blue.
			if (item.getCreOrDeb() == 1) {
				holder.tv_creOrDeb.setText(StringUtils.double2Str(item.getCredit(), 2));
				holder.tv_creOrDeb.setTextColor(getResources().getColor(R.color.green));
				holder.llytfinance.setBackgroundColor(getResources().getColor(R.color.k_color_credit));
			}else{
				holder.tv_creOrDeb.setText(StringUtils.double2Str(item.getDebit(), 2));
				holder.tv_creOrDeb.setTextColor(getResources().getColor(R.color.blue));
				holder.llytfinance.setBackgroundColor(getResources().getColor(R.color.k_color_debit));
			}
			return convertView;	
		}
		 
	}
}
