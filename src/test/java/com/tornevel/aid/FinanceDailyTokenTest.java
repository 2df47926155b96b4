/*
 * Drives three report screens through their UI with Robolectric and checks the exact text they
 * render: the finance summary over a date range, the daily business report for one date, and the
 * six-digit dynamic password with its countdown. Each test opens its screen with Backend.open,
 * waits on a condition over the rendered views, then asserts whole strings. Any change to number
 * formatting, row order or labels therefore breaks these tests. TODAY and YESTERDAY are formatted
 * once, when the class loads, and are typed into the date fields as they are.
 */
package com.tornevel.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.utils.StringUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Finance summary, business daily report and dynamic password against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FinanceDailyTokenTest {

    private static final String TODAY = StringUtils.date2Str(new Date());
    /**
     * The -1 sits in the day slot of modifyDate, so this is the day before today in the same
     * date2Str format.
     */
    private static final String YESTERDAY = StringUtils.date2Str(StringUtils.modifyDate(new Date(), 0, 0, -1, 0, 0, 0));

    /**
     * Looks the id up under the given parent, so it works for rows built by an adapter as well as
     * for a whole window.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The finance lines as shown: name, quantity and amount of each row under the header. */
    private static String lines(ListView list) {
        StringBuilder lines = new StringBuilder();
        // The loop starts at the header count, so the ListView's header rows are left out; the
        // adapter's count includes those headers.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for each position, so
            // rows that are off screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            // Total rows leave the quantity empty, which is why the expected strings show two
            // spaces before their amount, as in "收款合计  556.00".
            lines.append(text(row, R.id.tv_itemname)).append(' ').append(text(row, R.id.tv_qty)).append(' ')
                    .append(text(row, R.id.tv_creOrDeb)).append(';');
        }
        return lines.toString();
    }

    @Test
    public void financeListsCreditAndDebitLinesWithTotalsForEachRange() throws Exception {
        FinanceActivity finance = Backend.open(FinanceActivity.class).get();
        ListView list = finance.findViewById(R.id.lv_content);
        // The consumption total is the last row, so its presence shows that the first query has
        // finished.
        Backend.waitFor(() -> lines(list).contains("消费合计"));
        // The begin field defaults to the first of the current month: the first eight characters
        // of a "yyyy-MM-dd" string, "yyyy-MM-", followed by "01".
        assertEquals(StringUtils.date2Str(new Date()).substring(0, 8) + "01", ((EditText) finance.findViewById(R.id.et_begin)).getText().toString());

        finance.findViewById(R.id.tv_curday).performClick();
        // The test waits on the first rows because the list is refilled asynchronously after the
        // click.
        Backend.waitFor(() -> lines(list).startsWith("刷卡 1 300.00;现金 1 188.00;"));
        // Collected: 300.00 + 188.00 + 68.00 = 556.00. Spent: 454.00 + 25.50 = 479.50.
        assertEquals("刷卡 1 300.00;现金 1 188.00;支付宝 1 68.00;收款合计  556.00;房费 3 454.00;小商品 3 25.50;消费合计  479.50;", lines(list));

        ((EditText) finance.findViewById(R.id.et_begin)).setText(YESTERDAY);
        ((EditText) finance.findViewById(R.id.et_end)).setText(TODAY);
        finance.findViewById(R.id.ibtn_querydata).performClick();
        // A range of yesterday to today adds yesterday's postings, so cash becomes 2 entries.
        Backend.waitFor(() -> lines(list).startsWith("刷卡 1 300.00;现金 2 316.00;"));
        // Collected: 300.00 + 316.00 + 68.00 = 684.00. Spent: 780.00 + 25.50 + 40.00 = 845.50.
        assertEquals("刷卡 1 300.00;现金 2 316.00;支付宝 1 68.00;收款合计  684.00;房费 5 780.00;小商品 3 25.50;洗衣 2 40.00;消费合计  845.50;", lines(list));
    }

    @Test
    public void financeRangeRules() throws Exception {
        FinanceActivity finance = Backend.open(FinanceActivity.class).get();
        ((EditText) finance.findViewById(R.id.et_begin)).setText("");
        finance.findViewById(R.id.ibtn_querydata).performClick();
        // An empty begin date is refused before any query is sent.
        assertEquals("查询日期不能为空!", Backend.waitForMessage());
        ((EditText) finance.findViewById(R.id.et_begin)).setText(TODAY);
        ((EditText) finance.findViewById(R.id.et_end)).setText(YESTERDAY);
        finance.findViewById(R.id.ibtn_querydata).performClick();
        // With the begin and end dates swapped, the query is refused with a different message.
        assertEquals("结束日期不能早于开始日期!", Backend.waitForMessage());
    }

    @Test
    public void dailyReportShowsYesterdayByDefaultThenTheTypedDate() throws Exception {
        AccDailyActivity daily = Backend.open(AccDailyActivity.class).get();
        ListView list = daily.findViewById(R.id.lv_content);
        View header = list.getAdapter().getView(0, null, list);
        // The header row is built once and then read repeatedly, so the wait ends when its income
        // total reaches the loaded value.
        Backend.waitFor(() -> "326.00".equals(text(header, R.id.tv_total_incomeamount)));
        assertEquals(YESTERDAY, ((EditText) daily.findViewById(R.id.et_accdt)).getText().toString());
        assertEquals("7", text(header, R.id.tv_total_totleroomcount));
        assertEquals("2", text(header, R.id.tv_total_chkinrmcount));
        assertEquals("128.00", text(header, R.id.tv_total_incomedayamount));
        // Average rate = income / occupied rooms: 326.00 / 2 = 163.00.
        assertEquals("163.00", text(header, R.id.tv_total_rmrateavg));
        // Occupancy = 2 / 7 = 28.57%.
        assertEquals("28.57%", text(header, R.id.tv_total_rateavg));
        // RevPAR = income / all rooms: 326.00 / 7 = 46.57.
        assertEquals("46.57", text(header, R.id.tv_total_revpar));
        // One header row plus three room-type rows.
        assertEquals(4, list.getAdapter().getCount());
        View bigBed = list.getAdapter().getView(1, null, list);
        assertEquals("大床房", text(bigBed, R.id.tv_roomtype));
        assertEquals("198.00", text(bigBed, R.id.tv_incomenightamount));
        assertEquals("33.33%", text(bigBed, R.id.tv_rateavg));

        ((EditText) daily.findViewById(R.id.et_accdt)).setText(TODAY);
        daily.findViewById(R.id.ibtn_querydata).performClick();
        Backend.waitFor(() -> "454.00".equals(text(header, R.id.tv_total_incomeamount)));
        assertEquals("1", text(header, R.id.tv_total_chkintimecount));

        ((EditText) daily.findViewById(R.id.et_accdt)).setText("");
        daily.findViewById(R.id.ibtn_querydata).performClick();
        // This refusal appears as a toast, unlike the finance refusals that are read through
        // Backend.waitForMessage.
        assertEquals("营业日期不能为空!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dynamicPasswordShowsSixDigitsCountsDownAndQueriesAgain() throws Exception {
        ActivityController<QueryTokenActivity> controller = Backend.open(QueryTokenActivity.class);
        QueryTokenActivity token = controller.get();
        View screen = token.getWindow().getDecorView();
        // The display reads "29 s" once the password has arrived.
        Backend.waitFor(() -> "29 s".equals(text(screen, R.id.tv_time)));
        StringBuilder code = new StringBuilder();
        for (int id : new int[] {R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6}) {
            code.append(text(screen, id));
        }
        // The code itself is passed as the failure message, so a bad value shows up in the test
        // report.
        assertTrue(code.toString(), code.toString().matches("\\d{6}"));
        // Waits for the display to tick down one second, which shows the countdown is running.
        Backend.waitFor(() -> "28 s".equals(text(screen, R.id.tv_time)));
        token.handler.sendEmptyMessage(-1); // the countdown ran out
        // After the -1 message the password is queried again and the countdown starts over at 29.
        Backend.waitFor(() -> "29 s".equals(text(screen, R.id.tv_time)));

        controller.pause().stop().destroy();
        // The sleep is longer than one tick, and the idle runs any queued handler messages, so a
        // countdown still alive would have changed the text.
        TimeUnit.MILLISECONDS.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the countdown stops with the screen", "29 s", text(screen, R.id.tv_time));

        // left while the next password was on its way: no countdown starts
        QueryTokenActivity left = Robolectric.buildActivity(QueryTokenActivity.class).setup().get();
        View leftScreen = left.getWindow().getDecorView();
        // The second screen is set up the same way, but it is finished right after asking for a
        // new password.
        Backend.waitFor(() -> "29 s".equals(text(leftScreen, R.id.tv_time)));
        left.handler.sendEmptyMessage(-1);
        left.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // The query's dialog closing shows that the new password's response has come back.
        Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        TimeUnit.MILLISECONDS.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The text stays at "29 s", so no countdown restarted for the finished screen.
        assertEquals("29 s", text(leftScreen, R.id.tv_time));
    }
}
