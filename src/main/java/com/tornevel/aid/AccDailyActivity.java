/*
 * Shows a per-room-type daily business report for the current hotel and one chosen business date,
 * with hotel-wide totals in a list header. onCreate wires the views, reads the session values from
 * preferences and runs the first query for the default date. queryDate posts an encrypted request
 * and, on success, fills the header totals and replaces the contents of rtList, which
 * AccDailyAdapter shares and renders row by row. The date field only changes the text; currentDt,
 * which every query uses, changes only when the query button is handled in doClick.
 */
package com.tornevel.aid;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornevel.model.AccDailyBean;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营业日报：按房型显示入住与收入统计
 */
public class AccDailyActivity extends BaseActivity {
	private EditText et_accdt;
	private ListView lv_content;
	private ProgressDialog logDialog;
	private TextView tv_total_totleroomcount;
	private TextView tv_total_incomeamount,tv_total_incomenightamount,tv_total_incomedayamount,tv_total_chkintimeamount,tv_total_chkinrmcount,tv_total_chkinnightcount,tv_total_chkindaycount,tv_total_chkintimecount,tv_total_rmrateavg,tv_total_rateavg,tv_total_revpar;
	private String sid;
	private String token;
	private String appid; 
	/**
	 * Business date sent with every request; set in onCreate and replaced only by the query
	 * button.
	 */
	private Date currentDt;
	private AccDailyAdapter mMyAdapter;
    /**
     * rtList is the list the adapter was built on; addRtList holds a response while it is parsed
     * so rtList changes only once parsing is done.
     */
    private List<AccDailyBean> rtList,addRtList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acc_daily);
		
		et_accdt=(EditText)findViewById(R.id.et_accdt);
		lv_content=(ListView)findViewById(R.id.lv_content);
		et_accdt.setOnTouchListener(selectDateTouchListener);
		
		// The default date is today's date shifted by -1 in the third offset argument of
		// StringUtils.modifyDate.
		currentDt=StringUtils.modifyDate(new Date(),0,0,-1,0,0,0);
		et_accdt.setText(StringUtils.date2Str(currentDt));
		
		View header=LayoutInflater.from(this).inflate(R.layout.accdailyheader, null);
		
		tv_total_totleroomcount=(TextView)header.findViewById(R.id.tv_total_totleroomcount);
		tv_total_incomeamount=(TextView)header.findViewById(R.id.tv_total_incomeamount);
		tv_total_incomenightamount=(TextView)header.findViewById(R.id.tv_total_incomenightamount);
		tv_total_incomedayamount=(TextView)header.findViewById(R.id.tv_total_incomedayamount);
		tv_total_chkintimeamount=(TextView)header.findViewById(R.id.tv_total_chkintimeamount);
		tv_total_chkinrmcount=(TextView)header.findViewById(R.id.tv_total_chkinrmcount);
		tv_total_chkinnightcount=(TextView)header.findViewById(R.id.tv_total_chkinnightcount);
		tv_total_chkindaycount=(TextView)header.findViewById(R.id.tv_total_chkindaycount);
		tv_total_chkintimecount=(TextView)header.findViewById(R.id.tv_total_chkintimecount);
		tv_total_rmrateavg=(TextView)header.findViewById(R.id.tv_total_rmrateavg);
		tv_total_rateavg=(TextView)header.findViewById(R.id.tv_total_rateavg);
		tv_total_revpar=(TextView)header.findViewById(R.id.tv_total_revpar);
		
		// The header is added before setAdapter; older platform versions reject addHeaderView once
		// an adapter is set.
		lv_content.addHeaderView(header);

		SharedPreferences mySharedPreferences = getSharedPreferences("daotian",
				Context.MODE_PRIVATE);
		
		// Missing keys give empty strings, and those are sent as-is; nothing here checks for a
		// logged-in session.
		this.sid = mySharedPreferences.getString("sid", "");
		this.token = mySharedPreferences.getString("token", "");
		this.appid = mySharedPreferences.getString("deviceId", "");
		
		rtList=new ArrayList<AccDailyBean>(); 
        // The adapter keeps this same list, so the response handler can clear and refill rtList,
        // then notify, without building a new adapter.
        mMyAdapter=new AccDailyAdapter(this,rtList);
        lv_content.setAdapter(mMyAdapter);
        queryDate();
	}

	/**
	 * Opens a date picker when a touch on the date field ends. It only rewrites the field text;
	 * currentDt is untouched until the query button is pressed.
	 */
	private View.OnTouchListener selectDateTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
            	// The picker always starts at today's date, not at the date already in the field.
            	Calendar cd = Calendar.getInstance();
        		Date date = new Date();
        		cd.setTime(date);
        		
        		DatePickerDialog dp = new DatePickerDialog(AccDailyActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view,int year, int monthOfYear, int dayOfMonth) {
						 // The month from the picker is zero-based, so 0 becomes "1"; parts are
						 // not zero-padded.
						 et_accdt.setText(new StringBuilder().append(year).append("-")
			                        .append((monthOfYear + 1)).append("-").append((dayOfMonth)));
					}
				}, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH),cd.get(Calendar.DATE));
        		dp.show();
            }
            // Returning false lets the EditText still handle the touch itself, for example taking
            // focus.
            return false;
        }
	};
	/**
	 * Does nothing but show a dialog when there is no network. Otherwise it shows a progress
	 * dialog, which both onSuccess and onFailure dismiss. It then posts the hotel code and
	 * currentDt as JSON, encrypted by DESHelper with the session token, alongside the plain sid.
	 */
	public void queryDate(){
		if(!NetworkTool.isNetworkAvailable(this)){
			DialogHelper.showInfoDialog(this,getString(R.string.tip_unconnecttonet));
		}else{
			logDialog = new ProgressDialog(this);
			logDialog.setMessage(getString(R.string.tip_querying));
			logDialog.show();
			 
			Map<String, String> map = new HashMap<String, String>();
	        map.put("AppID",appid);    
	        map.put("Timestamp", StringUtils.datetime2Str(new Date()));
	        map.put("hotelcode", HotelBean.CURRENT_HOTELCODE);
	        map.put("begin", StringUtils.date2Str(currentDt));
			String paramStr=new JSONObject(map).toString();
			paramStr = DESHelper.encrypt(paramStr, token);

			RequestParams requestParams = new RequestParams();
			requestParams.add("param", paramStr);
			requestParams.add("sid", sid);

			DtHttpUtil.post(Global.ACCDAILY_URL, requestParams,	new AsyncHttpResponseHandler() {
				@Override   
				public void onStart() {  
				}  
				@Override 
				public void onSuccess(int statusCode, Header[] headers,  
						byte[] response) {
					
					// Decodes the body with the platform default charset.
					String responseContent =new String (response);    
					
					logDialog.dismiss();
					try {  
						JSONObject jsonLoginUser = new JSONObject(responseContent);
						// A non-empty ErrorMsg wins: totals and list are left as they were.
						if(jsonLoginUser.optString("ErrorMsg","").length()>0){
							DialogHelper.showInfoDialog(AccDailyActivity.this,jsonLoginUser.optString("ErrorMsg", ""));
						}else{
							 JSONObject newObj = jsonLoginUser.optJSONObject("JsonData");
							 // With no JsonData object, the screen keeps the previous results and
							 // shows no message.
							 if(newObj!=null){
								JSONObject sumObj = newObj.optJSONObject("sum");
								if(sumObj!=null){
									tv_total_totleroomcount.setText(StringUtils.int2Str(sumObj.optInt("rmTotalCount",0),true));
									tv_total_incomeamount.setText(StringUtils.double2Str(sumObj.optDouble("inComeAmount",0),2));
									tv_total_incomenightamount.setText(StringUtils.double2Str(sumObj.optDouble("inComeNightAmount",0),2));
									tv_total_incomedayamount.setText(StringUtils.double2Str(sumObj.optDouble("inComeDayAmount",0),2));
									tv_total_chkinrmcount.setText(StringUtils.int2Str(sumObj.optInt("chkinRmCount",0),true));
									tv_total_chkinnightcount.setText(StringUtils.int2Str(sumObj.optInt("chkinNightCount",0),true));
									tv_total_chkindaycount.setText(StringUtils.int2Str(sumObj.optInt("chkinDayCount",0),true));
									tv_total_chkintimecount.setText(StringUtils.int2Str(sumObj.optInt("chkinTimeCount",0),true));
									tv_total_rmrateavg.setText(StringUtils.double2Str(sumObj.optDouble("rmRateAvg",0),2));
									// rateAvg arrives as a fraction and is scaled to a percentage,
									// so 0.856 is formatted from 85.6 to two places with "%"
									// appended.
									tv_total_rateavg.setText(StringUtils.double2Str(sumObj.optDouble("rateAvg",0)*100,2).concat("%"));
									tv_total_revpar.setText(StringUtils.double2Str(sumObj.optDouble("revpar",0),2));
									// The header view for time-based income is filled from the
									// inComeTimeAmount key.
									tv_total_chkintimeamount.setText(StringUtils.double2Str(sumObj.optDouble("inComeTimeAmount",0),2));
								}
								
								addRtList=new ArrayList<AccDailyBean>();
								JSONArray rtArr = newObj.optJSONArray("list");
								AccDailyBean rtb;
								// A missing "list" array leaves the loop with nothing to add, so
								// the list below ends up empty.
								for (int idx = 0; rtArr != null && idx < rtArr.length(); idx++) { 
									rtb=new AccDailyBean();
									// getJSONObject throws if an entry is not an object. The catch
									// then shows the raw response and rtList keeps its old rows,
									// though the totals above may already be updated.
									JSONObject hh= rtArr.getJSONObject(idx);
									
									rtb.setRmTotalCount(hh.optInt("rmTotalCount",0));
									rtb.setRevpar(hh.optDouble("revpar",0));
									rtb.setChkinTimeCount(hh.optInt("chkinTimeCount",0));
									rtb.setRoomTypeName(hh.optString("roomTypeName",""));
									rtb.setInComeAmount(hh.optDouble("inComeAmount",0));
									rtb.setInComeNightAmount(hh.optDouble("inComeNightAmount",0));
									rtb.setRoomTypeCode(hh.optString("roomTypeCode",""));
									rtb.setChkinNightCount(hh.optInt("chkinNightCount",0));
									rtb.setRmRateAvg(hh.optDouble("rmRateAvg",0));
									rtb.setChkinRmCount(hh.optInt("chkinRmCount",0));
									rtb.setRateAvg(hh.optDouble("rateAvg",0));
									rtb.setInComeDayAmount(hh.optDouble("inComeDayAmount",0));
									rtb.setChkinDayCount(hh.optInt("chkinDayCount",0));
									// The bean's chkinTimeAmount is filled from the
									// inComeTimeAmount key, matching the header total.
									rtb.setChkinTimeAmount(hh.optDouble("inComeTimeAmount",0));
									
									addRtList.add(rtb);
								}  
								// The list is replaced only after every entry parsed, so a failure
								// midway never shows partial rows.
								rtList.clear();
								rtList.addAll(addRtList);
								addRtList=null;
								mMyAdapter.notifyDataSetChanged();
							 }   
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DialogHelper.showInfoDialog(AccDailyActivity.this, String.format(getString(R.string.tip_oprate_fail), responseContent));
					}
				}
				 
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					logDialog.dismiss();
					// errorResponse is null when no response arrived (e.g. timeout)
					String errorText = errorResponse == null ? "" : new String(errorResponse);
					DialogHelper.showInfoDialog(AccDailyActivity.this, String.format(getString(R.string.tip_oprate_fail), errorText)); 
				}

				@Override
				public void onRetry(int retryNo) {
				}

			});
		}
	}
	
	/**
	 * The refresh button re-sends currentDt as it is; an edited but unsubmitted date in the field
	 * is ignored. The query button rejects a blank field, parses the text into currentDt, then
	 * queries.
	 */
	public void doClick(View view){
		switch (view.getId()) {
		case R.id.ibtn_goback:
			finish();
			break;
		case R.id.btn_refresh:  
			queryDate();
			break;
		case R.id.ibtn_querydata:
			if(et_accdt.getText().toString().trim().length()==0){
				Toast.makeText(this, "营业日期不能为空!", Toast.LENGTH_LONG).show();
				return;
			}
			currentDt=StringUtils.str2Date(et_accdt.getText().toString());
			queryDate();
			break;
		}
	}
	
	/**
	 * Renders one AccDailyBean per row in the accdailyitem layout, using the same formatting as
	 * the header totals. Positions it receives count data rows only, because ListView wraps it to
	 * account for the header.
	 */
	public class AccDailyAdapter extends ArrayAdapter<AccDailyBean> {
	        private final LayoutInflater mInflater;

	        public AccDailyAdapter(Context context, List<AccDailyBean> objects) {
	            // Resource id 0 is passed because getView inflates its own row layout instead of
	            // relying on the default text view.
	            super(context, 0, objects);
	            mInflater = LayoutInflater.from(context);
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	ViewHolder holder;
				// New rows look up their TextViews once and store them in the tag; recycled rows
				// reuse the stored holder.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.accdailyitem, null);
					holder.tv_roomtype = (TextView) convertView.findViewById(R.id.tv_roomtype);
					holder.tv_totleroomcount = (TextView) convertView.findViewById(R.id.tv_totleroomcount);
					holder.tv_incomeamount = (TextView) convertView.findViewById(R.id.tv_incomeamount);
					holder.tv_incomenightamount = (TextView) convertView.findViewById(R.id.tv_incomenightamount);
					holder.tv_incomedayamount = (TextView) convertView.findViewById(R.id.tv_incomedayamount);
					holder.tv_chkintimeamount = (TextView) convertView.findViewById(R.id.tv_chkintimeamount);
					holder.tv_chkinrmcount = (TextView) convertView.findViewById(R.id.tv_chkinrmcount);
					holder.tv_chkinnightcount = (TextView) convertView.findViewById(R.id.tv_chkinnightcount);
					holder.tv_chkindaycount = (TextView) convertView.findViewById(R.id.tv_chkindaycount);
					holder.tv_chkintimecount = (TextView) convertView.findViewById(R.id.tv_chkintimecount);
					holder.tv_rmrateavg = (TextView) convertView.findViewById(R.id.tv_rmrateavg);
					holder.tv_rateavg = (TextView) convertView.findViewById(R.id.tv_rateavg);
					holder.tv_revpar = (TextView) convertView.findViewById(R.id.tv_revpar);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				AccDailyBean item=getItem(position);
				
				holder.tv_roomtype.setText(item.getRoomTypeName());
				holder.tv_totleroomcount.setText(StringUtils.int2Str(item.getRmTotalCount(),true));
				holder.tv_incomeamount.setText(StringUtils.double2Str(item.getInComeAmount(),2));
				holder.tv_incomenightamount.setText(StringUtils.double2Str(item.getInComeNightAmount(),2));
				holder.tv_incomedayamount.setText(StringUtils.double2Str(item.getInComeDayAmount(),2));
				holder.tv_chkintimeamount.setText(StringUtils.double2Str(item.getChkinTimeAmount(),2));
				holder.tv_chkinrmcount.setText(StringUtils.int2Str(item.getChkinRmCount(),true));
				holder.tv_chkinnightcount.setText(StringUtils.int2Str(item.getChkinNightCount(),true));
				holder.tv_chkindaycount.setText(StringUtils.int2Str(item.getChkinDayCount(),true));
				holder.tv_chkintimecount.setText(StringUtils.int2Str(item.getChkinTimeCount(),true));
				holder.tv_rmrateavg.setText(StringUtils.double2Str(item.getRmRateAvg(),2));
				// Same scaling as the header total: the fraction is multiplied by 100 before
				// formatting and "%" is appended.
				holder.tv_rateavg.setText(StringUtils.double2Str(item.getRateAvg()*100,2).concat("%"));
				holder.tv_revpar.setText(StringUtils.double2Str(item.getRevpar(),2));
				return convertView;
			}
		 
	 }  
	/**
	 * Holds the TextViews of one inflated row so recycled rows skip repeated findViewById calls.
	 */
	public final class ViewHolder {
		public TextView tv_roomtype;
		public TextView tv_totleroomcount;
		public TextView tv_incomeamount,tv_incomenightamount,tv_incomedayamount,tv_chkintimeamount,tv_chkinrmcount,tv_chkinnightcount,tv_chkindaycount,tv_chkintimecount,tv_rmrateavg,tv_rateavg,tv_revpar;
	}
}
