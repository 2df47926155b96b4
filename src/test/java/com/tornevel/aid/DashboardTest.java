/*
 * Robolectric tests of MainActivity against the back-end that Backend.start sets up. Each test
 * starts from a fresh login as manager, waits on the main looper for the query results, then
 * drives the menu, date picker, hotel list, notice badge, logout or exit path. They check texts,
 * dialogs, preferences, started or stopped services and finishing. The expected figures are the
 * first hotel's for today unless a test changes the date or the hotel.
 */
package com.tornevel.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornevel.service.NoticeService;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard shows the stand-in's figures and does what its menu, date, hotel, badges and keys say. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // The login step supplies the intent MainActivity is started with, so the screen runs as
        // it does after a real login.
        controller = Robolectric.buildActivity(MainActivity.class, Backend.login("manager", "dt2024")).setup();
        main = controller.get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Waits for the room counts, the last figures a query fills in. */
    private void waitForFigures(String stopRooms) throws InterruptedException {
        // The stop-room count is the last figure filled in, and the latest dialog, the progress
        // one, must also be gone before any text is read.
        Backend.waitFor(() -> stopRooms.equals(text(R.id.tv_stoproom)) && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsTodaysFiguresOfTheFirstHotel() throws Exception {
        waitForFigures("1");
        assertEquals("稻田酒店东站店", text(R.id.hotelname));
        assertEquals("42.86%", text(R.id.tv_rate));
        assertEquals("300.00", text(R.id.tv_card));
        assertEquals("188.00", text(R.id.tv_cash));
        assertEquals("68.00", text(R.id.tv_otherincome));
        assertEquals("3", text(R.id.tv_validroom));
        assertEquals("3", text(R.id.tv_checkinroom));
        assertEquals("2", text(R.id.tv_departroom));
        assertEquals("1", text(R.id.tv_bookingroom));
        View menu = main.findViewById(R.id.id_menu);
        // A closed menu is scrolled right by the menu width, so a positive offset means closed and
        // 0 means open.
        assertTrue("menu starts closed", menu.getScrollX() > 0);
        main.findViewById(R.id.ibtn_menu).performClick();
        Backend.waitFor(() -> menu.getScrollX() == 0);
        assertEquals("manager", ((TextView) main.findViewById(R.id.id_myinfo_account)).getText().toString());
        assertEquals("王经理", ((TextView) main.findViewById(R.id.id_myinfo_username)).getText().toString());
        // Opening the dashboard also starts NoticeService.
        assertEquals(NoticeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anotherDateRequeries() throws Exception {
        waitForFigures("1");
        main.findViewById(R.id.ibtn_querydate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Only the date changes here; the expected figures are those for yesterday.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        Backend.click(picker, DialogInterface.BUTTON_POSITIVE);
        Backend.waitFor(() -> "28.57%".equals(text(R.id.tv_rate)) && "4".equals(text(R.id.tv_validroom)));
        // The business-day field shows only the day of the month.
        assertEquals(String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH)), text(R.id.tv_businessday));
        assertEquals("128.00", text(R.id.tv_cash));
        assertEquals("2", text(R.id.tv_checkinroom));
        assertEquals("1", text(R.id.tv_departroom));
        assertEquals("0", text(R.id.tv_bookingroom));
    }

    @Test
    public void aDateCanBePickedAfterAStartWithoutNetwork() throws Exception {
        waitForFigures("1");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the rebuilt screen shows the not-connected tip instead of
        // querying.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        assertEquals(main.getString(R.string.tip_unconnecttonet), Backend.waitForMessage());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, confirming the picker's preset date must still run the query.
        main.findViewById(R.id.ibtn_querydate).performClick();
        Backend.click((DatePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForFigures("1");
        assertEquals("42.86%", text(R.id.tv_rate));
    }

    @Test
    public void anotherHotelChangesAndRequeries() throws Exception {
        waitForFigures("1");
        main.findViewById(R.id.btn_selectedhotel).performClick();
        // Item 1 is the second hotel in the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Backend.waitFor(() -> "稻田酒店西湖店".equals(text(R.id.hotelname)));
        waitForFigures("0");
        assertEquals("33.33%", text(R.id.tv_rate));
        assertEquals("516.00", text(R.id.tv_card));
        assertEquals("1", text(R.id.tv_bookingroom));
    }

    @Test
    public void badgeShowsTheNoticeCountAndHidesAtZero() throws Exception {
        // The badge is the sibling placed after the notify menu item in its parent.
        View badge = ((ViewGroup) main.findViewById(R.id.id_menu_notify).getParent()).getChildAt(1);
        SharedPreferences prefs = main.getSharedPreferences("daotian", Context.MODE_PRIVATE);
        // The screen follows NOTICE_COUNT in the daotian preferences: 3 shows the badge with that
        // number and 0 hides it.
        prefs.edit().putInt("NOTICE_COUNT", 3).commit();
        Backend.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", ((TextView) badge).getText().toString());
        prefs.edit().putInt("NOTICE_COUNT", 0).commit();
        Backend.waitFor(() -> badge.getVisibility() == View.GONE);

        controller.pause().stop().destroy();
        prefs.edit().putInt("NOTICE_COUNT", 2).commit();
        // After destroy, 2.5 s of waiting and a looper idle must not bring the badge back for the
        // new count of 2, so updates stop with the screen.
        TimeUnit.MILLISECONDS.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no updates once closed", View.GONE, badge.getVisibility());
    }

    @Test
    public void logoutClearsPrefsStopsTheServiceAndReturnsToLogin() throws Exception {
        waitForFigures("1");
        main.findViewById(R.id.id_logoff).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.tip_sure_logout), shadowOf(confirm).getMessage().toString());
        // Confirming logout clears the stored sid, stops NoticeService, starts LoginActivity and
        // finishes the dashboard.
        Backend.click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", main.getSharedPreferences("daotian", Context.MODE_PRIVATE).getString("sid", ""));
        assertEquals(NoticeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitItemAndBackKeyAskToExit() throws Exception {
        waitForFigures("1");
        main.findViewById(R.id.id_logout).performClick();
        assertEquals(main.getString(R.string.confirm_exit_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clearing the shadow's record makes the next check see only the dialog the back key
        // opens.
        ShadowAlertDialog.reset();
        // The back key must be consumed (true) rather than closing the screen directly.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(main.getString(R.string.confirm_exit_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((DtApplication) main.getApplication()).exitApp();
        // The exitApp call above must have finished the dashboard, which DtApplication tracks from
        // its creation.
        assertTrue(main.isFinishing());
    }
}
