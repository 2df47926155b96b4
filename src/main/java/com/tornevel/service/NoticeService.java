/*
 * Listens for pushed notices over NSQ and turns them into status-bar notifications, in-app
 * broadcasts and a stored unread counter. onCreate reads the logged-in user code and a
 * comma-separated hotel code list from preferences. It then starts one consumer per non-empty
 * hotel code, each on its own thread, subscribed to topic TOPIC+hotelCode on channel
 * CHANNEL+userCode. Every received message is URL-decoded, may raise a notification depending on
 * the sys_config flags and whether the app is in the foreground, is rebroadcast, and bumps
 * NOTICE_COUNT. lstNSQConsumers and destroyed are shared between the starter threads and
 * onDestroy, and both are only touched while holding the list's monitor.
 */
package com.tornevel.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tornevel.aid.InitActivity;
import com.tornevel.aid.R;
import com.tornevel.broadcast.NoticeBroadcastReceiver;
import com.tornevel.db.NotifyDAOImple;
import com.tornevel.utils.Global;
import com.tornevel.utils.StringUtils;
import com.trendrr.nsq.NSQConsumer;
import com.trendrr.nsq.NSQMessage;
import com.trendrr.nsq.NSQMessageCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息提醒
 */
public class NoticeService extends Service {

	/**
	 * Default preferences: source of usercode and hotelCodeList, and home of the NOTICE_COUNT
	 * counter written by every consumer callback.
	 */
	private SharedPreferences mySharedPreferences;
	/**
	 * System settings preferences: supplies the isNotice and isFree switches, read afresh for each
	 * message so changes apply without restarting the service.
	 */
	private SharedPreferences sysConfigSharedPreferences;
	// 管理类
	private NotifyDAOImple notifyDAOImple;
	// 广播
	private NoticeBroadcastReceiver receiver;
	// 消息列表
	private List<NSQConsumer> lstNSQConsumers = null;
	// 服务已销毁，此后启动的消息监听立即关闭
	private boolean destroyed = false;
	// 订阅频道类型
	private String TOPIC = "walkin_";
	// 客户端标号
	private String CHANNEL = "app_";
	// 通知栏管理类
	private NotificationManager notifycationmanager;
	/**
	 * Rebuilt on each doNotify call; kept as a field only to hold the latest builder.
	 */
	private NotificationCompat.Builder mBuilder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 消息提示
	 * 
	 * @param notcityMsg
	 */
	private void doNotify(String notcityMsg) {
		// Everything before the first '=' is dropped; without an '=' the message is ignored. An
		// empty string from a failed decode also yields one element and shows nothing.
		String[] msgArr = notcityMsg.split("=", 2);
		if (msgArr.length > 1) {
			// Limit 3 keeps commas inside the text: "k=a,b,hi, there" gives ["a","b","hi, there"],
			// and the third part is shown.
			String[] msgBody = msgArr[1].split(",", 3);
			if (msgBody.length > 2) {
				String msg = msgBody[2];

				// 创建一个启动其他程序的intent
				Intent notificationIntent = new Intent(this,
						InitActivity.class);
				// NEW_TASK is required because the activity is started from a service context
				// rather than an activity.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// 创建一个通知
				PendingIntent contentItent = PendingIntent.getActivity(this, 0,
						notificationIntent, 0);
				notifycationmanager = (NotificationManager) this
						.getSystemService(NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(this)
						.setContentTitle("稻田移动助手")
						.setContentText(
								msg.length() > 20 ? msg.substring(0, 19) + "..."
										: msg)// 消息提示内容
						.setContentIntent(contentItent)
						.setWhen(System.currentTimeMillis()).setOngoing(false)
						.setDefaults(Notification.DEFAULT_SOUND)
						.setAutoCancel(true)
						.setSmallIcon(R.drawable.icon_daotian);
				// Fixed id 0, so each new notice replaces the previous one instead of stacking.
				notifycationmanager.notify(0, mBuilder.build());
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mySharedPreferences = getSharedPreferences(Global.SP_NAME,
				Context.MODE_PRIVATE);
		sysConfigSharedPreferences = getSharedPreferences(Global.SP_SYS_CONFIG,
				Context.MODE_PRIVATE);
		// 实例化消息数据库管理
		notifyDAOImple = new NotifyDAOImple(getApplicationContext());
		// 初始化
		lstNSQConsumers = new ArrayList<NSQConsumer>();

		// The receiver is handed the DAO and listens for the same action the consumer callbacks
		// broadcast, so each notice sent below reaches it.
		receiver = new NoticeBroadcastReceiver(notifyDAOImple);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tornevel.action.NOTICE_BROADCAST");
		registerReceiver(receiver, filter);

		Log.v("NoticeService", "start notice service");

		// 启动通知提醒线程
		String hotelCodeList = mySharedPreferences.getString("hotelCodeList",
				"");
		String userCode = mySharedPreferences.getString("usercode", "");

		// 如果登录用户不为空，并且酒店列表长度大于0，那么启动线程
		if (userCode != null && !"".equals(userCode)
				&& hotelCodeList.length() > 0) {

			// Empty segments, e.g. from "A,,B", are skipped by the check below.
			String[] hotelCodeArr = hotelCodeList.split(",");
			for (String hotelCode : hotelCodeArr) {
				if (!"".equals(hotelCode)) {

					startNSQConsumer(hotelCode, userCode);
				}
			}

		}

	}

	/**
	 * Connects on a fresh thread so onCreate does not block on the network. If start fails, the
	 * consumer is closed and never added to the list.
	 */
	private void startNSQConsumer(final String hotelCode, final String userCode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v("NoticeService", "start " + hotelCode + " consumer");
				// create a consumer with topic & channel
				NSQConsumer consumer = new NSQConsumer(TOPIC + hotelCode,
						CHANNEL + userCode, new NSQMessageCallback() {
							@Override
							public void message(NSQMessage message) {
								String msg = "";
								try {
									Log.v("NoticeService", "MSG-->"
											+ URLDecoder.decode(new String(
													message.getMessage()),
													"utf-8"));
									// If decoding throws, msg stays "", so no notification is
									// shown, but the broadcast and counter update still run.
									msg = URLDecoder.decode(new String(
											message.getMessage()), "utf-8");
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}

								boolean isNotice = sysConfigSharedPreferences
										.getBoolean("isNotice", false);
								boolean isFree = sysConfigSharedPreferences
										.getBoolean("isFree", false);
								// Both branches need notices enabled and the app in the
								// background. isFree picks which branch runs, so at most one
								// doNotify happens per message.
								if (isNotice && !isFree
										&& !isRunningForeground()) {
									doNotify(msg);
								}

								// Quiet-hours mode: notices arriving from hour 23 through hour 07
								// are not shown.
								if (isNotice && isFree
										&& !isRunningForeground()) {
									// 根据当前时间判断是否为23点到7点
									String nowStr = StringUtils.date2Str(
											new Date(), "yyyy-MM-dd HH:mm:ss");
									String[] timeArr = { "23", "00", "01",
											"02", "03", "04", "05", "06", "07" };
									// Chars 11–13 of "yyyy-MM-dd HH:mm:ss" are HH. At 07:45 the
									// hour "07" matches and is suppressed; at 08:00 it is shown.
									String nowHour = nowStr.substring(11, 13);
									System.out.println("----nowStr---->"
											+ nowStr);
									System.out.println("----time---->" + nowHour);
									boolean flag = false;
									for (int i = 0; i < timeArr.length; i++) {
										String time = timeArr[i];
										if (time.equals(nowHour)) {
											flag = true;
										}
									}
									if (!flag) {
										doNotify(msg);
									}
								}
								// 发送消息广播
								Intent intent = new Intent(
										"com.tornevel.action.NOTICE_BROADCAST");
								intent.putExtra("msg", msg);
								intent.putExtra("hotelCode", hotelCode);
								intent.putExtra("userCode", userCode);
								sendBroadcast(intent);

								// Read-then-write of the unread counter, done for every message
								// whether or not a notification was shown.
								int noticeCount = mySharedPreferences.getInt(
										"NOTICE_COUNT", 0);
								SharedPreferences.Editor editor = mySharedPreferences.edit();
								editor.putInt("NOTICE_COUNT", ++noticeCount)
										.commit();

								// Acknowledges the message to nsqd, only after the broadcast and
								// the counter update.
								message.finished();

							}

							@Override
							public void error(Exception exception) {
								Log.v("NoticeService",
										"ERROR-->" + exception.getMessage());
							}
						});

				// add nsqd addresses. As many addresses as you want.
				consumer.addAddress(Global.NOTITY_URL, Global.NOTIFY_PORT);
				// start consuming
				try {
					consumer.start();

					// Locking against onDestroy: if the service was destroyed while start() ran,
					// this consumer is closed at once instead of being tracked.
					synchronized (lstNSQConsumers) {
						if (destroyed) {
							consumer.close();
						} else {
							lstNSQConsumers.add(consumer);
						}
					}
				} catch (Exception e) {
					Log.v("NoticeService", e + "启动消息监听时错误");
					e.printStackTrace();
					consumer.close();
				}
			}
		}).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// reads preferences again and reconnects.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.v("NoticeService", "onDestroy is run");

		// Unregistered first so the receiver gets no more broadcasts once teardown starts.
		unregisterReceiver(receiver);

		// Closing is done off the main thread; setting destroyed inside the lock also makes any
		// starter thread still connecting close its consumer.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lstNSQConsumers) {
					destroyed = true;
					for (NSQConsumer consumer : lstNSQConsumers) {
						if (consumer != null) {
							consumer.close();
						}
					}
				}
			}
		}).start();

	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * 判断当前应用程序处于前台还是后台
	 * */
	public boolean isRunningForeground() {
		// True only when the top activity's class name starts with this app's package name; if no
		// task info is available, it counts as background.
		String packageName = getPackageName(getApplicationContext());
		String topActivityClassName = getTopActivityName(getApplicationContext());
		if (packageName != null && topActivityClassName != null
				&& topActivityClassName.startsWith(packageName)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 获得栈顶Activity的类名
	 * 
	 * @return 返回类名
	 * */
	public String getTopActivityName(Context context) {
		String topActivityClassName = null;
		ActivityManager activityManager = (ActivityManager) (context
				.getSystemService(android.content.Context.ACTIVITY_SERVICE));
		// Asks for just the most recent task; its top activity is the one on screen.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			topActivityClassName = topActivity.getClassName();
		}
		return topActivityClassName;
	}

	/**
	 * 获得当前运行的应用包名称
	 * 
	 * @param context
	 * @return 返回包名称
	 * */
	public String getPackageName(Context context) {
		return context.getPackageName();
	}
}
