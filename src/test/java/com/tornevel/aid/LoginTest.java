/*
 * Tests the login screen end to end: good credentials, refusals, auto login and the update prompt
 * shown after login. Each test starts the backend fresh in setUp and drives LoginActivity through
 * its fields and its login button using submit. Results are checked in three places: the Intent
 * for the next started activity, the "daotian" shared preferences, and the dialogs or messages
 * that are shown. The update tests first raise the app version held by the server to 2, which
 * makes login show a prompt instead of going straight to MainActivity.
 */
package com.tornevel.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tornevel.model.HotelBean;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Login against the stand-in, its refusals, auto login, and the update offered after login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the same backend data; the version
        // changes made by the update tests do not carry over.
        Backend.start();
    }

    private LoginActivity submit(String user, String password, boolean autoLogin) {
        // Every call builds a new activity, so no field state is left over from an earlier attempt
        // in the same test.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_usercode)).setText(user);
        ((EditText) login.findViewById(R.id.et_userpwd)).setText(password);
        ((CheckBox) login.findViewById(R.id.chk_autologin)).setChecked(autoLogin);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void goodCredentialsReachDashboardWithTheUsersHotels() throws Exception {
        // Backend.login returns the Intent of the screen that login started.
        Intent main = Backend.login("manager", "dt2024");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The hotel list travels in the Intent as a Serializable extra under "hotelList", hence
        // the unchecked cast.
        List<HotelBean> hotels = (List<HotelBean>) main.getSerializableExtra("hotelList");
        assertEquals(2, hotels.size());
        assertEquals("H001", hotels.get(0).getCode());
        assertEquals("稻田酒店西湖店", hotels.get(1).getName());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("daotian", Context.MODE_PRIVATE);
        assertEquals("王经理", prefs.getString("username", ""));
        // The stored token is checked by its length only, 16 characters, because its value differs
        // on each login.
        assertEquals(16, prefs.getString("token", "").length());
        assertFalse(prefs.getString("sid", "").isEmpty());
        // With auto login unticked, the password key must not be present at all.
        assertFalse("no password saved unasked", prefs.contains("userpwd"));
    }

    @Test
    public void refusals() throws Exception {
        LoginActivity login = submit("manager", "", false);
        // An empty password is refused with a string resource, before any request is sent.
        assertEquals(login.getString(R.string.tip_userpwdcannotbenull), Backend.waitForMessage());

        // Clears Robolectric's record of the latest alert dialog, so the next message that is read
        // belongs to this attempt and not to the previous refusal.
        ShadowAlertDialog.reset();
        login = submit("manager", "wrong", false);
        assertEquals("用户名或密码错误", Backend.waitForMessage());
        // A refused login starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        ShadowAlertDialog.reset();
        login = submit("clerk", "qt2024", false);
        // This user's password is accepted, but the hotel limit still blocks entry, shown by the
        // tip_hotel_limit text.
        assertEquals(login.getString(R.string.tip_hotel_limit), Backend.waitForMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void autoLoginSignsInOnTheNextStart() throws Exception {
        LoginActivity first = submit("manager", "dt2024", true);
        Backend.waitFor(() -> shadowOf(first).getNextStartedActivity() != null);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("daotian", Context.MODE_PRIVATE);
        // The default is "dt2024", so this check fails both when nothing is stored and when the
        // password is stored as plain text.
        assertFalse(prefs.getString("userpwd", "dt2024").equals("dt2024"));
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The next LoginActivity fills the password field back in from the stored value.
        assertEquals("dt2024", ((EditText) next.findViewById(R.id.et_userpwd)).getText().toString());
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda hand back the Intent it polled for.
        Backend.waitFor(() -> (started[0] = shadowOf(next).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void otherVersionOffersUpdateAndLaterGoesToDashboard() throws Exception {
        Backend.server.data.getJSONObject("app").put("version", 2);
        LoginActivity login = submit("manager", "dt2024", false);
        AlertDialog dialog = Backend.waitForDialog();
        assertEquals("服务器发现新版本,是否需要更新?", shadowOf(dialog).getMessage().toString());
        // While the prompt is open, login has not started the dashboard.
        assertNull(shadowOf(login).getNextStartedActivity());

        // Choosing the negative button, "later", goes straight on to MainActivity.
        Backend.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateNowDownloadsButInstallsNoUnsignedFileAndGoesToDashboard() throws Exception {
        // Mounted external storage gives the download a place to write DaoTian.apk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Backend.server.data.getJSONObject("app").put("version", 2);
        LoginActivity login = submit("manager", "dt2024", false);
        Backend.click(Backend.waitForDialog(), DialogInterface.BUTTON_POSITIVE);

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        Backend.waitFor(() -> !progress.isShowing());
        // The progress dialog reaches 100 before it closes.
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        File file = new File(Environment.getExternalStorageDirectory(), "DaoTian.apk");
        // The downloaded file holds the full 20000 bytes served.
        assertEquals(20000, file.length());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Only one activity is started, the dashboard, and no second Intent follows the download.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
