/*
 * Checks the income chart, the room pane, the room-status report and the room grid by reading what
 * each screen renders. The two chart screens load a page into a WebView and then pass their data
 * in through a "javascript:updateData(...)" URL. chartCall replays the page-finished callback and
 * splits that URL's single-quoted arguments, and total sums the "$"-separated values inside one
 * argument. The room-status list and the grid are read row by row through their adapters,
 * comparing text and background colour.
 */
package com.tornevel.aid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Income chart, room pane, room-status report and room list against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomsAndIncomeTest {

    /** Plays the page load the WebView host reports, then waits for the app's updateData call. */
    private static String[] chartCall(WebView web) throws InterruptedException {
        String page = shadowOf(web).getLastLoadedUrl();
        // Robolectric's WebView loads nothing by itself, so the test calls onPageFinished on the
        // app's own client with the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        Backend.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:updateData("));
        String call = shadowOf(web).getLastLoadedUrl();
        List<String> args = new ArrayList<>();
        // Splitting on "'" turns "javascript:updateData('a$b' , '1$2' )" into
        // "javascript:updateData(", "a$b", " , ", "1$2", " )". The filter then keeps only "a$b"
        // and "1$2".
        for (String part : call.split("'")) {
            if (!part.trim().isEmpty() && !part.contains("updateData") && !part.trim().equals(",") && !part.trim().equals(")")) {
                args.add(part);
            }
        }
        return args.toArray(new String[0]);
    }

    private static double total(String joined) {
        double sum = 0;
        // Each argument joins its values with "$"; "1.5$2" sums to 3.5.
        for (String v : joined.split("\\$")) {
            sum += Double.parseDouble(v);
        }
        return sum;
    }

    @Test
    public void incomeChartCarriesTheMonthsInOrderWithTheirSums() throws Exception {
        InComeActivity income = Backend.open(InComeActivity.class).get();
        String[] args = chartCall((WebView) income.findViewById(R.id.bc_income));
        Calendar month = Calendar.getInstance();
        // The chart covers the five months ending with the current one, so the first label is four
        // months back.
        month.add(Calendar.MONTH, -4);
        StringBuilder months = new StringBuilder();
        for (int i = 0; i < 5; i++, month.add(Calendar.MONTH, 1)) {
            months.append(i > 0 ? "$" : "").append(StringUtils.date2Str(month.getTime(), "yyyy-MM"));
        }
        // The labels are "yyyy-MM" strings joined by "$", oldest first.
        assertEquals(months.toString(), args[0]);
        // every stay and posting of H001 lies in the last five months
        assertEquals(3439.5, total(args[1]), 0.001);
        assertEquals(3314, total(args[2]), 0.001);
        assertEquals(85.5, total(args[3]), 0.001);
        assertEquals(40, total(args[4]), 0.001);
    }

    @Test
    public void incomeRangeRules() throws Exception {
        InComeActivity income = Backend.open(InComeActivity.class).get();
        EditText begin = income.findViewById(R.id.et_begindt);
        EditText end = income.findViewById(R.id.et_enddt);
        begin.setText("");
        income.findViewById(R.id.ibtn_querydata).performClick();
        // An empty begin month is refused with tip_time_isnull.
        assertEquals(income.getString(R.string.tip_time_isnull), ShadowToast.getTextOfLatestToast());
        begin.setText("2025-01");
        end.setText("2026-01");
        income.findViewById(R.id.ibtn_querydata).performClick();
        // A span from 2025-01 to 2026-01 is refused as too long.
        assertEquals(income.getString(R.string.tip_time_too_long), ShadowToast.getTextOfLatestToast());
        // an end before the begin has no months: the chart is emptied
        begin.setText("2026-06");
        end.setText("2026-01");
        WebView web = income.findViewById(R.id.bc_income);
        income.findViewById(R.id.ibtn_querydata).performClick();
        // With no months, all five arguments are empty strings.
        Backend.waitFor(() -> "javascript:updateData('' , '', '', '', '' )".equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void paneOpensBothReports() throws Exception {
        RoomPaneActivity pane = Backend.open(RoomPaneActivity.class).get();
        pane.findViewById(R.id.btnGather).performClick();
        // getNextStartedActivity removes each Intent as it reads it, so the second click is
        // checked on its own.
        assertEquals(RoomStateActivity.class.getName(), shadowOf(pane).getNextStartedActivity().getComponent().getClassName());
        pane.findViewById(R.id.btnDetail).performClick();
        assertEquals(RoomListActivity.class.getName(), shadowOf(pane).getNextStartedActivity().getComponent().getClassName());
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row shows a room type name and its count text.
            rows.append(((TextView) row.findViewById(R.id.tv_rtname)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_rtcount)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void roomStatusListsEachTypeAndTheSumAndNextDayRequeries() throws Exception {
        RoomStateActivity state = Backend.open(RoomStateActivity.class).get();
        WebView chart = state.findViewById(R.id.wvChart);
        String[] args = chartCall(chart);
        // The first argument holds the six status labels, and the second holds their counts in the
        // same order.
        assertEquals("在住$可售$维修$预订$预离$钟点房", args[0]);
        assertEquals("3$3$1$1$2$1", args[1]);
        ListView list = state.findViewById(R.id.lv_roomtypes);
        // The sum row adds each column: 3 + 3 + 1 = 7 and 1 + 1 + 1 = 3.
        assertEquals("大床房 ( 3 | 1 );双床房 ( 3 | 1 );套房 ( 1 | 1 );合计 ( 7 | 3 );", rows(list));

        state.findViewById(R.id.ibtn_gonextday).performClick();
        // The list is refilled asynchronously, so the test waits for the sum row of the next day.
        Backend.waitFor(() -> rows(list).endsWith("合计 ( 7 | 5 );"));
        assertEquals("大床房 ( 3 | 2 );双床房 ( 3 | 2 );套房 ( 1 | 1 );合计 ( 7 | 5 );", rows(list));
        Date tomorrow = StringUtils.modifyDate(new Date(), 0, 0, 1, 0, 0, 0);
        // The +1 in the day slot of modifyDate gives tomorrow, which the day label must now show.
        assertEquals(StringUtils.date2Str(tomorrow), ((TextView) state.findViewById(R.id.tv_current_day)).getText().toString());
    }

    @Test
    public void roomGridColoursEachRoomByState() throws Exception {
        RoomListActivity rooms = Backend.open(RoomListActivity.class).get();
        GridView grid = rooms.findViewById(R.id.gvRoom);
        // Seven rooms, matched one for one by the seven colours below.
        Backend.waitFor(() -> grid.getAdapter().getCount() == 7);
        int[] expected = {R.color.k_color_leaveroom, R.color.k_color_liveroom, R.color.k_color_cleanroom,
                R.color.k_color_leaveroom, R.color.k_color_repairroom, R.color.k_color_dirtyroom, R.color.k_color_cleanroom};
        for (int i = 0; i < expected.length; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // Each cell's background is a ColorDrawable whose colour must match the resource for
            // that room's state.
            assertEquals("room " + i, rooms.getResources().getColor(expected[i]),
                    ((ColorDrawable) cell.findViewById(R.id.rlyt_room).getBackground()).getColor());
        }
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("101", ((TextView) first.findViewById(R.id.tv_roomno)).getText().toString());
        assertEquals("张三", ((TextView) first.findViewById(R.id.tv_guestname)).getText().toString());
        // The second room shows the dirty icon, and the third shows the status icon.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_dirty).getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_roomstatus).getVisibility());
    }
}
