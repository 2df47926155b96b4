/*
 * Shows a hotel's daily income figures and room-status totals for a chosen business date, and lets
 * the user switch hotels, pick a date, open other screens or log out. Each query is a JSON map of
 * fields, DES-encrypted with the stored token and posted with the plain session id. The income
 * response, when it carries JsonData, triggers the room-status query, and a successful hotel
 * change triggers the income query, so one user action refreshes the whole dashboard. Requests and
 * screens share the static HotelBean current code and name, currentDt and one progress dialog. A
 * timer re-reads a notice count from shared preferences every two seconds and passes it to a
 * main-thread handler that updates two badges.
 */
package com.tornevel.aid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornevel.db.NotifyDAOImple;
import com.tornevel.model.HotelBean;
import com.tornevel.model.SlidingMenu;
import com.tornevel.service.NoticeService;
import com.tornevel.utils.DESHelper;
import com.tornevel.utils.DialogHelper;
import com.tornevel.utils.DtHttpUtil;
import com.tornevel.utils.Global;
import com.tornevel.utils.NetworkTool;
import com.tornevel.utils.StringUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity{

	/**
	 * Created in doNotifyTask and cancelled in onDestroy; its thread posts the notice count to
	 * handler.
	 */
	private Timer timer;

	private TextView hotelname, /* 酒店名称 */
	tv_businessmonth, /* 营业月份 */
	tv_businessday, /* 营业日 */
	tv_rate, /* 入住率 */
	tv_card, /* 刷卡金额 */
	tv_cash, /* 现金 */
	tv_otherincome, /* 其它 */
	tv_validroom, /* 已分配 */
	tv_checkinroom, /* 已入住 */
	tv_departroom, /* 已离店 */
	tv_bookingroom, /* 预订预留 */
	tv_stoproom; /* 维修房 */

	private TextView tv_left_hotelName/* 酒店名称 */, tv_left_account/* 员工工号 */,
			tv_left_username;/* 用户名 */

	private Bundle bundle;

	/**
	 * Message code that handler answers by showing or hiding both notice badges.
	 */
	private static final int UPDATE_NOTIFY = 1;

	private BadgeView badge, badge2;

	private TextView menu_notify;

	private RelativeLayout btn_notity;

	private static final int ITEM1 = 1;

	/**
	 * Message code that handler answers by putting the bitmap field into the left-menu logo view.
	 */
	private static final int UPDATE_IMG = 2;

	private SlidingMenu mLeftMenu;

	private ImageView imgv_left_hotelLogo;

	private Intent newIntent;

	private SharedPreferences mySharedPreferences;

	private Handler handler;

	/**
	 * One progress dialog shared by the three requests; every success and failure callback
	 * dismisses it.
	 */
	private ProgressDialog logDialog;

	private List<HotelBean> hotelList;

	private HotelBean currentHotel;

	/**
	 * Business date being queried; sent as both begin and end of the income query and as begin of
	 * the room-status query, and replaced by the date picker.
	 */
	private Date currentDt;

	/**
	 * tempHotelCode is the code chosen in the hotel dialog and is sent by changeHotel; token is
	 * the DES key for every request body, and sid goes unencrypted beside it.
	 */
	private String tempHotelCode, sid, token, appid; /* 选择的酒店code */

	private Calendar c = null;

	/* 以下为房态 */
	private int allValidCount = 0, allStopCount = 0, allCheckinCount = 0,
			allBookingCount = 0, allDepartCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		hotelname = (TextView) findViewById(R.id.hotelname);
		tv_businessmonth = (TextView) findViewById(R.id.tv_businessmonth);
		tv_businessday = (TextView) findViewById(R.id.tv_businessday);
		tv_rate = (TextView) findViewById(R.id.tv_rate);
		tv_card = (TextView) findViewById(R.id.tv_card);
		tv_cash = (TextView) findViewById(R.id.tv_cash);
		tv_otherincome = (TextView) findViewById(R.id.tv_otherincome);

		tv_validroom = (TextView) findViewById(R.id.tv_validroom);
		tv_checkinroom = (TextView) findViewById(R.id.tv_checkinroom);
		tv_departroom = (TextView) findViewById(R.id.tv_departroom);
		tv_bookingroom = (TextView) findViewById(R.id.tv_bookingroom);
		tv_stoproom = (TextView) findViewById(R.id.tv_stoproom);

		mySharedPreferences = getSharedPreferences("daotian",
				Activity.MODE_PRIVATE);

		// Credentials are read once here, and every later request in this activity uses these
		// copies.
		sid = mySharedPreferences.getString("sid", "");
		token = mySharedPreferences.getString("token", "");
		appid = mySharedPreferences.getString("deviceId", "");

		Intent intent = this.getIntent();
		bundle = intent.getExtras();
		// The launching intent must carry extras with a non-null hotelList, since the list is
		// iterated below without a null check.
		hotelList = (List<HotelBean>) bundle.get("hotelList");

		// The first hotel is the default; its code and name go into the static HotelBean fields
		// that the queries read.
		if (hotelList != null && hotelList.size() > 0) {
			currentHotel = hotelList.get(0);
			HotelBean.CURRENT_HOTELCODE = currentHotel.getCode();
			HotelBean.CURRENT_HOTELNAME = currentHotel.getName();
			hotelname.setText(HotelBean.CURRENT_HOTELNAME);
		}

		currentDt = new Date();
		String currentDtStr = StringUtils.date2Str(currentDt);
		// Characters 8 and 9 give the day and the first seven characters give year and month with
		// the dash turned into a dot, which relies on the string being four-digit year, two-digit
		// month and two-digit day separated by dashes.
		tv_businessday.setText(currentDtStr.substring(8, 10));
		tv_businessmonth.setText(currentDtStr.substring(0, 7).replace("-", "."));
		queryIncomeDate();

		// Joins every hotel code with a trailing comma, so codes A and B give "A,B,", and saves
		// the result before the notice service is started.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hotelList.size(); i++) {
			sb.append(hotelList.get(i).getCode()).append(",");
		}
		mySharedPreferences.edit().putString("hotelCodeList", sb.toString())
				.commit();
		// The service is started only when no running service has its class name, so recreating
		// the activity does not start it twice.
		if (!isServiceRunning(NoticeService.class.getName())) {
			startService(new Intent(MainActivity.this, NoticeService.class));
		}
		mLeftMenu = (SlidingMenu) findViewById(R.id.id_menu);
		tv_left_hotelName = (TextView) mLeftMenu
				.findViewById(R.id.id_title_name);
		tv_left_account = (TextView) mLeftMenu
				.findViewById(R.id.id_myinfo_account);
		tv_left_username = (TextView) mLeftMenu
				.findViewById(R.id.id_myinfo_username);

		menu_notify = (TextView) findViewById(R.id.id_menu_notify);
		btn_notity = (RelativeLayout) findViewById(R.id.id_notify);

		tv_left_hotelName.setText(HotelBean.CURRENT_HOTELNAME);
		tv_left_account.setText(mySharedPreferences.getString("usercode",
				""));
		tv_left_username.setText(mySharedPreferences.getString("username",
				""));

		// Both badges always show the same count: a small one on the menu's notify entry and a
		// larger top-right one on the notify button.
		badge = new BadgeView(this, menu_notify);
		badge.setTextSize(9);
		badge.setBadgeMargin(0, 0);

		badge2 = new BadgeView(this, btn_notity);
		badge2.setTextSize(13);
		badge2.setBadgeMargin(20, 20);
		badge2.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

		// Built on the main thread, so handleMessage runs there and may touch views; it must exist
		// before doNotifyTask, whose first run has no delay.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_NOTIFY:
					Bundle b = msg.getData();
					int noticeCount = b.getInt("NOTICE_COUNT");

					// A count of zero or less hides both badges instead of showing "0".
					if (noticeCount <= 0) {
						badge.hide();
						badge2.hide();
					} else {
						badge.setText(noticeCount + "");
						badge2.setText(noticeCount + "");
						badge.show();
						badge2.show();
					}
					break;
				case UPDATE_IMG:
					imgv_left_hotelLogo.setImageBitmap(bitmap);
					break;
				}
			}
		};
		doNotifyTask();
	}

	/**
	 * Walks every running service, since the limit is Integer.MAX_VALUE, and compares fully
	 * qualified class names.
	 */
	private boolean isServiceRunning(String className) {

		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			String serviceName = serviceInfo.service.getClassName();
			if (className.equals(serviceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The task starts at once and repeats every 2000 ms on the timer thread; it reads NOTICE_COUNT
	 * with a default of 0 and hands it to handler, because views may only be changed on the main
	 * thread.
	 */
	public void doNotifyTask() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int noticeCount = mySharedPreferences.getInt("NOTICE_COUNT", 0);
				Message message = new Message();
				message.what = UPDATE_NOTIFY;
				Bundle b = new Bundle();
				b.putInt("NOTICE_COUNT", noticeCount);
				message.setData(b);
				handler.sendMessage(message);
			}
		}, 0, 2000);
	}

	private Bitmap bitmap;

	/**
	 * Blocking network call with a 6000 ms connect timeout; any exception is printed and null is
	 * returned, so callers must handle a null bitmap, and it cannot run on the main thread.
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileURL;
		Bitmap bitmap = null;
		try {
			myFileURL = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			// 设置超时时间为6000毫秒
			conn.setConnectTimeout(6000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			// 不使用缓存
			conn.setUseCaches(false);
			// 得到数据流
			InputStream is = conn.getInputStream();
			// 解析得到图片
			bitmap = BitmapFactory.decodeStream(is);
			// 关闭数据流
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * 点击事件
	 * 
	 * @param view
	 */
	public void doClick(View view) {
		// The side menu is closed before any button's action runs.
		mLeftMenu.closeMenu();
		switch (view.getId()) {
		case R.id.ibtn_menu: /* 左侧菜单切换 */
			mLeftMenu.toggle();
			break;
		case R.id.btn_selectedhotel: /* 选择酒店 */
			// Names are filled in list order, so the index the dialog returns maps straight back
			// to hotelList.
			String[] hotelNames = new String[hotelList.size()];
			int idx = 0;
			for (HotelBean hotel : hotelList) {
				hotelNames[idx] = hotel.getName();
				idx++;
			}
			new AlertDialog.Builder(this)
					.setTitle("选择酒店").setItems(hotelNames,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int idx) {
									// Only currentHotel and tempHotelCode change here; the static
									// current code and name change after the server accepts the
									// switch in changeHotel.
									currentHotel = hotelList.get(idx);
									tempHotelCode = currentHotel.getCode();
									changeHotel();
								}
							}).show();
			break;
		case R.id.ibtn_querydate:/* 选择查询日期 */
			// Date.getYear counts from 1900, hence the +1900, while getMonth is already zero-based
			// like Calendar.MONTH.
			c = Calendar.getInstance();
			c.set(currentDt.getYear() + 1900, currentDt.getMonth(),
					currentDt.getDate());
			DatePickerDialog dialog1 = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker dp, int year,
								int month, int dayOfMonth) {
							tv_businessday.setText(year
									+ "-"
									+ (month + 1)
									+ "-"
									+ dayOfMonth
									+ " 营业收入");
							tv_businessday.setText(StringUtils
									.int2Str(dayOfMonth));
							// The picker's month is zero-based, hence +1, and it is not
							// zero-padded, so March shows as the year followed by ".3".
							tv_businessmonth.setText(year + "."
									+ (month + 1));
							// The new date drives the next income and room-status queries.
							currentDt = StringUtils.str2Date(year + "-"
									+ (month + 1) + "-" + dayOfMonth);
							// The query starts only when no progress dialog is showing, so picking
							// a date while a request is in flight sends nothing.
							if (logDialog == null || !logDialog.isShowing())
								queryIncomeDate();
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			dialog1.show();
			break;
		case R.id.btn_by_month:/* 营收日报 */
			newIntent = new Intent(MainActivity.this, InComeActivity.class);
			startActivity(newIntent);
			break;

		case R.id.rlyt_fun0: /* 客房管理 */
			newIntent = new Intent(MainActivity.this, RoomPaneActivity.class);
			startActivity(newIntent);
			break;
		case R.id.rlyt_fun1: /* 财务管理 */
			newIntent = new Intent(MainActivity.this, FinanceActivity.class);
			startActivity(newIntent);
			break;
		case R.id.rlyt_fun2:/* 营收日报 */
			newIntent = new Intent(MainActivity.this, AccDailyActivity.class);
			startActivity(newIntent);
			break;
		case R.id.rlyt_fun3: /* 会员查询 */
			newIntent = new Intent(MainActivity.this, QueryTokenActivity.class);
			startActivity(newIntent);
			break;
		case R.id.id_notify:
			newIntent = new Intent(MainActivity.this, NotityListActivity.class);
			startActivity(newIntent);
			break;
		case R.id.id_setting: /* 设置 */
			newIntent = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(newIntent);
			break;
		case R.id.id_logoff: /* 登出 */
			doLogout();
			break;
		case R.id.id_logout:
			/* 退出程序 */
			DialogHelper.exitAlertDialog(MainActivity.this, app, 0, null);

			break;
		default:
			break;
		}

	}

	/**
	 * 查询营收信息
	 */
	public void queryIncomeDate() {

		// Without a network connection only an info dialog appears; no request is made and no
		// progress dialog is shown.
		if (!NetworkTool.isNetworkAvailable(this)) {
			DialogHelper
					.showInfoDialog(this, getString(R.string.tip_unconnecttonet));
			return;
		}

		if (logDialog == null) {
			logDialog = new ProgressDialog(this);
		}
		logDialog.setMessage(getString(R.string.tip_querying));
		logDialog.show();

		// Begin and end are both the business date, so the income figures cover exactly one day.
		Map<String, String> map = new HashMap<String, String>();
		map.put("AppID", appid);
		map.put("Timestamp", StringUtils.datetime2Str(new java.util.Date()));
		map.put("hotelcode", HotelBean.CURRENT_HOTELCODE);
		map.put("begin", StringUtils.date2Str(currentDt));
		map.put("end", StringUtils.date2Str(currentDt));
		map.put("type", "1");

		String paramStr = new JSONObject(map).toString();
		paramStr = DESHelper.encrypt(paramStr, token);

		RequestParams params = new RequestParams();
		params.add("param", paramStr);
		params.add("sid", sid);

		DtHttpUtil.post(Global.INCOME_URL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						// The tip string is formatted with the server's error body, or with an
						// empty string when there is none.
						logDialog.dismiss();
						DialogHelper.showInfoDialog(MainActivity.this,
								String.format(
										getString(R.string.tip_oprate_fail),
										errorResponse != null ? new String(errorResponse) : ""));
					}

					@Override
					public void onRetry(int retryNo) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String responseContent = new String(response);

						System.out.println(responseContent);

						// The dialog is dismissed before parsing, so it closes even when the JSON
						// cannot be read.
						logDialog.dismiss();
						try {
							JSONObject jsonLoginUser = new JSONObject(
									responseContent);
							String errorMsg = jsonLoginUser.optString(
									"ErrorMsg", "");
							// A non-empty ErrorMsg is shown and JsonData is then ignored.
							if (errorMsg.length() > 0) {
								DialogHelper.showInfoDialog(MainActivity.this,
										jsonLoginUser.optString("ErrorMsg", ""));
							} else {
								JSONObject newObj = jsonLoginUser
										.optJSONObject("JsonData");
								if (newObj != null) {
									JSONObject dataObj = newObj
											.optJSONObject("days");
									// 入住率
									double rateAll = dataObj.optDouble(
											"rateAll", 0.00);
									// 刷卡数值
									double cardIncome = dataObj.optDouble(
											"card", 0.00);
									// 现金
									double cashIncome = dataObj.optDouble(
											"cash", 0.00);
									// 其它
									double otherIncome = dataObj.optDouble(
											"creditOther", 0.00);

									// Every figure is shown with two decimals, and only the
									// occupancy rate gets a percent sign; missing fields show as
									// 0.
									tv_rate.setText(StringUtils.double2Str(
											rateAll, 2) + "%");
									tv_card.setText(StringUtils.double2Str(
											cardIncome, 2));
									tv_cash.setText(StringUtils.double2Str(
											cashIncome, 2));
									tv_otherincome.setText(StringUtils
											.double2Str(otherIncome, 2));
									
									// Room status is fetched only after a successful income
									// response with JsonData, so an income error leaves the room
									// counts from the previous query on screen.
									queryRsDate();
								}
							}
						} catch (JSONException e) {
							DialogHelper.showInfoDialog(MainActivity.this,
									responseContent);
						}
					}
				});

	}

	/**
	 * 房态
	 */
	public void queryRsDate() {
		if (!NetworkTool.isNetworkAvailable(this)) {
			DialogHelper
					.showInfoDialog(this, getString(R.string.tip_unconnecttonet));
			return;
		}
		// Zeroing the totals keeps them from adding onto the previous query's numbers.
		allValidCount = 0;
		allStopCount = 0;
		allCheckinCount = 0;
		allBookingCount = 0;
		allDepartCount = 0;
		// A new dialog replaces the shared reference; the income callback has already dismissed
		// the one it showed.
		logDialog = new ProgressDialog(this);
		logDialog.setMessage(getString(R.string.tip_querying));
		logDialog.show();
		Map<String, String> map = new HashMap<String, String>();
		map.put("AppID", appid);
		map.put("Timestamp", StringUtils.datetime2Str(new Date()));
		map.put("hotelcode", HotelBean.CURRENT_HOTELCODE);
		map.put("begin", StringUtils.date2Str(currentDt));

		String paramStr = new JSONObject(map).toString();
		System.out.println("param str:" + paramStr);

		paramStr = DESHelper.encrypt(paramStr, token);
		RequestParams params = new RequestParams();
		params.add("param", paramStr);
		params.add("sid", sid);

		DtHttpUtil.post(Global.ROOM_STATUS_URL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						logDialog.dismiss();
						DialogHelper.showInfoDialog(MainActivity.this,
								String.format(
										getString(R.string.tip_oprate_fail),
										errorResponse != null ? new String(errorResponse) : ""));
					}

					@Override
					public void onRetry(int retryNo) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String responseContent = new String(response);

						logDialog.dismiss();
						try {
							JSONObject jsonLoginUser = new JSONObject(
									responseContent);
							String errorMsg = jsonLoginUser.optString(
									"ErrorMsg", "");
							if (errorMsg.length() > 0) {
								DialogHelper.showInfoDialog(MainActivity.this,
										jsonLoginUser.optString("ErrorMsg", ""));
							} else {
								JSONObject newObj = jsonLoginUser
										.optJSONObject("JsonData");
								if (newObj != null) {
									JSONObject dataObj = newObj.optJSONObject("data");
									if (dataObj != null) {
										// Each key of "data" is one entry; object values are
										// summed field by field, values that are not objects are
										// skipped and missing fields add 0, so entries with valid
										// 10 and 5 give a valid total of 15.
										Iterator<String> it = dataObj.keys();
										while(it.hasNext()) {
											String key = it.next();
											JSONObject countObj = dataObj.optJSONObject(key);

											if (countObj != null) {
												allValidCount += countObj.optInt(
														"valid", 0);
												allStopCount += countObj.optInt(
														"stop", 0);
												allCheckinCount += countObj
														.optInt("checkin", 0);
												allBookingCount += countObj
														.optInt("booking", 0);
												allDepartCount += countObj
														.optInt("depart", 0);
											}

										}
										
										// Totals are written only when "data" is present;
										// otherwise the views keep their earlier text.
										tv_validroom.setText(StringUtils
												.int2Str(allValidCount,true));
										tv_checkinroom.setText(StringUtils
												.int2Str(allCheckinCount,true));
										tv_departroom.setText(StringUtils
												.int2Str(allDepartCount,true));
										tv_bookingroom.setText(StringUtils
												.int2Str(allBookingCount,true));
										tv_stoproom.setText(StringUtils
												.int2Str(allStopCount,true));
										
									}
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
							DialogHelper.showInfoDialog(MainActivity.this,
									responseContent);
						}
					}
				});

	}

	/**
	 * 切换酒店
	 */
	public void changeHotel() {
		// Same network check, progress dialog and encrypted request layout as the queries, but
		// only the chosen hotel code is sent.
		if (!NetworkTool.isNetworkAvailable(this)) {
			DialogHelper
					.showInfoDialog(this, getString(R.string.tip_unconnecttonet));
			return;
		}

		if (logDialog == null) {
			logDialog = new ProgressDialog(this);
		}
		logDialog.setMessage(getString(R.string.tip_querying));
		logDialog.show();

		Map<String, String> map = new HashMap<String, String>();
		map.put("AppID", appid);
		map.put("Timestamp", StringUtils.datetime2Str(new java.util.Date()));
		map.put("HotelCode", tempHotelCode);

		String paramStr = new JSONObject(map).toString();
		paramStr = DESHelper.encrypt(paramStr, token);

		RequestParams params = new RequestParams();
		params.add("param", paramStr);
		params.add("sid", sid);

		DtHttpUtil.post(Global.CHANGE_HOTEL_URL, params, new AsyncHttpResponseHandler() {

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure(int statusCode,
						org.apache.http.Header[] headers, byte[] errorResponse,
						Throwable e) {
					logDialog.dismiss();
					DialogHelper.showInfoDialog(MainActivity.this,
							String.format(
									getString(R.string.tip_oprate_fail),
									errorResponse != null ? new String(errorResponse) : ""));
				}

				@Override
				public void onRetry(int retryNo) {

				}

				@Override
				public void onSuccess(int responseCode,
						org.apache.http.Header[] headers,
						byte[] responseContent) {

					String responseStr = new String(responseContent);
					logDialog.dismiss();
					try {
						JSONObject jsonLoginUser = new JSONObject(responseStr);
						String errorMsg = jsonLoginUser.optString("ErrorMsg",
								"");
						if (errorMsg.length() > 0) {
							DialogHelper.showInfoDialog(MainActivity.this,
									jsonLoginUser.optString("ErrorMsg", ""));
						} else {
							// The static current code and name switch only after the server
							// accepts, and the income query then reruns for the new hotel, which
							// in turn refreshes room status.
							HotelBean.CURRENT_HOTELCODE = currentHotel
									.getCode();
							HotelBean.CURRENT_HOTELNAME = currentHotel
									.getName();
							hotelname.setText(HotelBean.CURRENT_HOTELNAME);
							queryIncomeDate();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DialogHelper.showInfoDialog(MainActivity.this, responseStr);
					}
				}
			});
	}

	/**
	 * 用户登出
	 * 
	 */
	public void doLogout() {
		// Asks for confirmation; only the positive button logs out, and the negative button just
		// closes the dialog.
		AlertDialog.Builder quitBuilder = new AlertDialog.Builder(MainActivity.this);
		quitBuilder.setMessage(getResources().getString(R.string.tip_sure_logout));
		quitBuilder.setTitle(getResources().getString(R.string.info));
		quitBuilder.setPositiveButton(
				getResources().getString(R.string.positive),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog,
							int which) {
						dialog.dismiss();

						// 清除缓存信息
						SharedPreferences mySharedPreferences = getSharedPreferences(
								"daotian", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = mySharedPreferences.edit();
						// Clears every key in the preferences file, including sid, token, the
						// notice count and the saved hotel code list.
						editor.clear();
						editor.commit();

						// 清空通知列表
						NotifyDAOImple notifyDAOImple = new NotifyDAOImple(
								MainActivity.this);
						// Stored notifications are deleted and the notice service is stopped
						// before the login screen opens and this activity finishes.
						notifyDAOImple.deleteAll();

						MainActivity.this.stopService(new Intent(
								MainActivity.this, NoticeService.class));

						newIntent = new Intent(MainActivity.this, LoginActivity.class);
						startActivity(newIntent);
						MainActivity.this.finish();
					}
				});
		quitBuilder.setNegativeButton(
				getResources().getString(R.string.negative),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		quitBuilder.create().show();
	}

	/**
	 * 按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is passed to exitAlertDialog from BaseActivity, and its result says
		// whether the event was consumed.
		return exitAlertDialog(MainActivity.this, keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops the polling from posting to handler after the activity is
		// gone; the notice service stops along with it.
		timer.cancel();
		stopService(new Intent(MainActivity.this, NoticeService.class));
	}

}
