/*
 * Tests InitActivity's start-up path: it reads the version file from the server, then either
 * starts LoginActivity or shows an update prompt. startedFrom waits until one of those two things
 * happens and returns the started Intent, or null when the prompt came instead. Tests change the
 * server's app version, the external storage state or Global.CHECK_UPDATE_URL before building
 * InitActivity, so each change is in place when it starts.
 */
package com.tornevel.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.tornevel.utils.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** InitActivity reads the version file and goes on to the login screen or offers the update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Starts the backend fresh before each test.
        Backend.start();
    }

    private Intent startedFrom(InitActivity init) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The wait ends on either outcome, and the Intent is captured through the one-element
        // array.
        Backend.waitFor(() -> (next[0] = shadowOf(init).getNextStartedActivity()) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return next[0];
    }

    @Test
    public void sameVersionGoesToLogin() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), startedFrom(init).getComponent().getClassName());
        // InitActivity finishes itself after handing over to the login screen.
        assertTrue(init.isFinishing());
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        Backend.server.data.getJSONObject("app").put("version", 2);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // A null result means the update prompt appeared and no activity was started.
        assertNull(startedFrom(init));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("服务器发现新版本,是否需要更新?", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void failedDownloadClosesItsDialogAndGoesToLogin() throws Exception {
        // With external storage unmounted, the download has nowhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Backend.server.data.getJSONObject("app").put("version", 2);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Backend.click(Backend.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes when the download fails, and start-up then goes on to the
        // login screen.
        Backend.waitFor(() -> !progress.isShowing());
        assertEquals(LoginActivity.class.getName(), startedFrom(init).getComponent().getClassName());
    }

    @Test
    public void missingVersionFileToastsAndGoesToLogin() throws Exception {
        // Global.CHECK_UPDATE_URL is a static field, so pointing it at a file the server lacks
        // affects the InitActivity built next.
        Global.CHECK_UPDATE_URL = Backend.server.baseUrl() + "static/download/none.xml";
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), startedFrom(init).getComponent().getClassName());
        // The missing file is reported in a toast, and start-up still reaches the login screen.
        assertEquals("未找到更新文件！", ShadowToast.getTextOfLatestToast());
    }
}
