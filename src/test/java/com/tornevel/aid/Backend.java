package com.tornevel.aid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.tornevel.utils.Global;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HotelServer;
import standin.Nsqd;

/** Test helper: the stand-in back-end on 127.0.0.1, a bounded wait for answers, a real login. */
final class Backend {

    static HotelServer server;
    static Nsqd nsqd;

    /** Starts the stand-ins once and points the app's addresses at them. */
    static HotelServer start() throws Exception {
        if (server == null) {
            server = new HotelServer(0);
            nsqd = new Nsqd(0, 1000);
        }
        Global.APP_SERVER = server.baseUrl() + "mgrapp/";
        Global.CHECK_UPDATE_URL = server.baseUrl() + "static/download/appVersion.xml";
        Global.NOTITY_URL = "127.0.0.1";
        Global.NOTIFY_PORT = nsqd.getPort();
        server.data.getJSONObject("app").put("version", 1);
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 10 s (real time). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 500 && !done; i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            done = condition.getAsBoolean();
        }
        assertTrue("timed out", done);
    }

    /** Waits for a shown alert dialog that is not a progress dialog. */
    static AlertDialog waitForDialog() throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the next dialog. */
    static String waitForMessage() throws InterruptedException {
        return shadowOf(waitForDialog()).getMessage().toString();
    }

    /** Clicks a dialog's button and runs what it posts. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through LoginActivity and returns the intent it starts MainActivity with. */
    static Intent login(String user, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.et_usercode)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.et_userpwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in as the manager and opens the given screen of the dashboard's hotel. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        start();
        Intent main = login("manager", "dt2024");
        Robolectric.buildActivity(MainActivity.class, main).setup();
        return Robolectric.buildActivity(screen).setup();
    }
}
