/*
 * Covers the notice pipeline from end to end: messages published to the "walkin_" topic of each
 * hotel are received by NoticeService, stored through NotifyDAOImple, counted in the NOTICE_COUNT
 * preference and shown in NotityListActivity. Other tests cover row deletion, the settings
 * switches with their clear-all action, and the boot broadcast that starts the service. State
 * shared between the service, the list and the settings screen is held in the "daotian" and
 * "sys_config" shared preferences, which the tests write and read directly. Most tests wait for
 * the notice count to change, then run the main looper so that work posted back to the UI thread
 * finishes before the assertions.
 */
package com.tornevel.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.db.NotifyDAOImple;
import com.tornevel.model.NotifyBean;
import com.tornevel.service.NoticeService;
import com.tornevel.utils.StringUtils;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Notices from the stand-in nsqd, the notices list, settings and boot. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // The "daotian" preferences hold the user code, the hotel list and the notice count that
        // the service and the screens read.
        prefs = app.getSharedPreferences("daotian", Context.MODE_PRIVATE);
    }

    /** Starts the service for the manager and the given hotels (each test its own topics). */
    private ServiceController<NoticeService> service(String hotels) {
        // commit() writes synchronously, so the service created on the next line already sees this
        // user and these hotels.
        prefs.edit().putString("usercode", "manager").putString("hotelCodeList", hotels).commit();
        return Robolectric.buildService(NoticeService.class).create();
    }

    private static void publish(String hotel, String text) throws Exception {
        // The text is URL-encoded as UTF-8 before sending, so Chinese text and commas arrive
        // intact inside the message body.
        Backend.nsqd.publish("walkin_" + hotel, URLEncoder.encode(text, "utf-8").getBytes("utf-8"));
    }

    private void waitForCount(int count) throws InterruptedException {
        Backend.waitFor(() -> prefs.getInt("NOTICE_COUNT", 0) == count);
        // Running the main looper after the count changes lets any work the service posted to the
        // UI thread finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<NotifyBean> stored() {
        // Reads every stored notice, newest first, through the same DAO the app uses.
        return new NotifyDAOImple(app).find(null, null, null, null, null, "time desc", null);
    }

    private static NotifyBean notice(String title, String time) {
        NotifyBean bean = new NotifyBean();
        bean.setUserCode("manager");
        bean.setTitle(title);
        bean.setMsg(title + "的内容");
        // The message body is derived from the title, so each test notice has a distinct,
        // non-empty body.
        bean.setTime(StringUtils.str2Date(time, "yyyy-MM-dd HH:mm:ss"));
        return bean;
    }

    @Test
    public void publishedMessageBecomesAStoredNoticeInTheList() throws Exception {
        // Setting up MainActivity with the login Intent signs the manager in, so the service below
        // needs no preferences from the helper.
        Robolectric.buildActivity(MainActivity.class, Backend.login("manager", "dt2024")).setup();
        ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class).create();
        // The body follows "x=title,time,content". The content "房间101,102…" contains a comma and
        // still arrives whole, so splitting stops after the time field.
        publish("H001", "x=新订单,2026-12-01 09:30:00,房间101,102已预订，请安排清扫");
        waitForCount(1);
        // The service is stopped before the list opens, so no new message can change the count
        // while the list is being read.
        service.destroy();

        NotityListActivity list = Robolectric.buildActivity(NotityListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.id_lv_notify);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("新订单", ((TextView) row.findViewById(R.id.tv_context_titile)).getText().toString());
        assertEquals("2026-12-01 09:30:00", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("房间101,102已预订，请安排清扫", ((TextView) row.findViewById(R.id.tv_context)).getText().toString());
        // Opening the list resets the unread count to 0.
        assertEquals(0, prefs.getInt("NOTICE_COUNT", -1));
    }

    @Test
    public void messageRules() throws Exception {
        // The hotel list here carries a trailing comma, "H003,".
        ServiceController<NoticeService> service = service("H003,");
        publish("H003", "x=只有标题,没有内容");
        // A message with only two fields still raises the count to 1, but it is not stored.
        waitForCount(1);
        assertTrue(stored().isEmpty());

        // notices on, not quiet hours only, app in the background: a notification shows
        prefs.edit().putInt("NOTICE_COUNT", 0).commit();
        app.getSharedPreferences("sys_config", Context.MODE_PRIVATE).edit().putBoolean("isNotice", true).commit();
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
        // Making the launcher the top task means the app is not in the foreground when the notice
        // arrives.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        publish("H003", "x=退房提醒,2026-12-02 12:00:00,房间201今日退房");
        waitForCount(1);
        assertEquals(1, stored().size());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text is the message's content field.
        assertEquals("房间201今日退房", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

        // after onDestroy its consumers are closed: nothing more is received
        service.destroy();
        // The pause gives the service's consumers time to close before the next publish.
        TimeUnit.MILLISECONDS.sleep(300);
        publish("H003", "x=标题,2026-12-03 12:00:00,内容");
        TimeUnit.MILLISECONDS.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is still 1, so the message published after onDestroy was never counted.
        assertEquals(1, prefs.getInt("NOTICE_COUNT", 0));
    }

    @Test
    public void swipingARowAndTouchingDeleteRemovesOnlyThatNotice() throws Exception {
        // The list shows only this user's notices, so the user code must be set before the notices
        // are inserted.
        prefs.edit().putString("usercode", "manager").commit();
        NotifyDAOImple dao = new NotifyDAOImple(app);
        NotifyBean old = notice("旧消息", "2026-12-01 08:00:00");
        // Five joined lines make this body long enough to be collapsed in the list.
        old.setMsg(String.join("\n", Collections.nCopies(5, "房间201今日退房，请安排查房。")));
        dao.insert(old);
        dao.insert(notice("新消息", "2026-12-02 08:00:00"));
        NotityListActivity list = Robolectric.buildActivity(NotityListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.id_lv_notify);
        // Running the looper lets the ListView lay out its children, so getChildAt(0) returns the
        // top row, the newer notice.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = (ViewGroup) lv.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The swipe starts 10 pixels from the right edge and moves left past the middle, with a
        // small time offset per event.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, lv.getWidth() - 10, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, lv.getWidth() / 2f, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
        // A positive scroll offset shows that the row slid left to reveal its hidden buttons.
        assertTrue(row.getScrollX() > 0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();

        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(1, stored().size());
        assertEquals("旧消息", stored().get(0).getTitle());
        // the long notice now shown in the short one's row is collapsed and can be spread
        shadowOf(Looper.getMainLooper()).idle();
        // The row is fetched again because the adapter has now rebound that position to the
        // remaining notice.
        row = (ViewGroup) lv.getChildAt(0);
        // The long notice is clamped to two lines, and its spread button is visible.
        assertEquals(2, ((TextView) row.findViewById(R.id.tv_context)).getMaxLines());
        assertEquals(View.VISIBLE, row.findViewById(R.id.bt_spread).getVisibility());
    }

    @Test
    public void settingsPersistAndClearAllEmptiesTheNotices() throws Exception {
        new NotifyDAOImple(app).insert(notice("消息", "2026-12-01 08:00:00"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences config = app.getSharedPreferences("sys_config", Context.MODE_PRIVATE);
        CheckBox notices = settings.findViewById(R.id.mCheckSwithcButton);
        CheckBox quiet = settings.findViewById(R.id.mEnableCheckSwithcButton);
        notices.performClick();
        // Each switch writes its state to "sys_config" as soon as it is clicked.
        assertTrue(config.getBoolean("isNotice", false));
        quiet.performClick();
        assertTrue(config.getBoolean("isFree", false));
        notices.performClick();
        assertFalse(config.getBoolean("isNotice", true));
        // Turning notices off also clears the quiet-hours flag and disables that switch.
        assertFalse(config.getBoolean("isFree", true));
        assertFalse(quiet.isEnabled());

        settings.findViewById(R.id.id_clearAllMsg).performClick();
        // Clearing all notices asks for confirmation first; the positive button deletes every
        // stored notice.
        Backend.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(stored().isEmpty());
        assertEquals("清空成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsTheNoticeService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NoticeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
