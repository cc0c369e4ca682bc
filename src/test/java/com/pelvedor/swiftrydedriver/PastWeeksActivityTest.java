/*
 * Tests the past-weeks list and the weekly summary it opens: the list rows, the summary totals,
 * the per-day bar chart and trip rows, and the screens those lead to. Further tests cover a page
 * requested while offline, a summary reply that arrives while the screen is paused, and a driver
 * with no completed trips. Extra trips are added through TripHistoryActivityTest.insertTrip before
 * signing in, so the list loads with them.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.pelvedor.swiftrydedriver.activities.BalanceActivity;
import com.pelvedor.swiftrydedriver.activities.PastWeeksActivity;
import com.pelvedor.swiftrydedriver.activities.TripDetailActivity;
import com.pelvedor.swiftrydedriver.activities.WeeklySummaryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;

import static com.pelvedor.swiftrydedriver.EarningFragmentTest.nextIntent;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.row;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PastWeeksActivityTest extends AppTest {

    @Test
    public void pastWeekOpensItsSummary() {
        signedIn("alex@swiftryde.test", "secret123");
        ActivityController<PastWeeksActivity> weeks = Robolectric.buildActivity(PastWeeksActivity.class).setup();
        RecyclerView list = weeks.get().findViewById(R.id.past_weeks_rv);
        View thisWeek = row(list, 2, 0);
        assertEquals("May 13, 2024", text(thisWeek, R.id.start_date_tv));
        assertEquals("$44.20", text(thisWeek, R.id.payment_tv));
        View lastWeek = row(list, 2, 1);
        assertEquals("May 12, 2024", text(lastWeek, R.id.end_date_tv));
        lastWeek.performClick();
        Intent opened = nextIntent(weeks.get());
        assertEquals(WeeklySummaryActivity.class.getName(), opened.getComponent().getClassName());
        // The list is paused and stopped, as it would be once the summary covers it.
        weeks.pause().stop();

        WeeklySummaryActivity summary = Robolectric.buildActivity(WeeklySummaryActivity.class, opened).setup().get();
        waitFor(() -> !text(summary, R.id.trips_tv).isEmpty());
        assertEquals("2024-05-06 - 2024-05-12", text(summary, R.id.date_tv));
        assertEquals("$ 36.96", text(summary, R.id.earning_tv));
        // Payout is earnings less cash collected: 36.96 − 15.00 = 21.96. All of it goes by direct
        // deposit, leaving 0.00 to roll over.
        assertEquals("$ 21.96", text(summary, R.id.payout_tv));
        assertEquals("$ 15.00", text(summary, R.id.cash_collected_tv));
        assertEquals("$ 21.96", text(summary, R.id.direct_deposit_tv));
        assertEquals("$ 0.00", text(summary, R.id.rollover_tv));
        assertEquals("54 min", text(summary, R.id.online_time_tv));
        assertEquals("2", text(summary, R.id.trips_tv));
        BarDataSet bars = (BarDataSet) ((BarChart) summary.findViewById(R.id.bar_chart)).getData().getDataSets().get(0);
        // There is one bar for each day of the week.
        assertEquals(7, bars.getEntryCount());
        // The fourth bar holds 24.96, the same amount as the Thursday trip row checked below.
        assertEquals(24.96f, bars.getEntryForIndex(3).getY(), 0.001f);
        assertEquals("Thu", ((BarChart) summary.findViewById(R.id.bar_chart)).getXAxis().getValueFormatter()
                .getFormattedValue(4f, null));

        View day = row((RecyclerView) summary.findViewById(R.id.trips_rv), 2, 1);
        assertEquals("Thu May 9", text(day, R.id.date_tv));
        assertEquals("$ 24.96", text(day, R.id.earning_tv));
        // Tapping a day opens the daily trip details for that day, with getDaily set and the date
        // given as year-month-day.
        day.performClick();
        Intent daily = nextIntent(summary);
        assertEquals(TripDetailActivity.class.getName(), daily.getComponent().getClassName());
        assertTrue(daily.getBooleanExtra("getDaily", false));
        assertEquals("2024-05-09", daily.getStringExtra("date"));

        summary.findViewById(R.id.transaction_card).performClick();
        Intent balance = nextIntent(summary);
        assertEquals(BalanceActivity.class.getName(), balance.getComponent().getClassName());
        assertTrue(balance.getBooleanExtra("from", false));
    }

    @Test
    public void aPageAskedForOfflineLoadsOnceOnline() {
        for (int i = 0; i < 100; i++) {
            // Each trip falls one week after the last, so the 100 trips land in 100 separate
            // weeks, with the same time used for start and end.
            String day = LocalDate.of(2022, 1, 3).plusWeeks(i) + " 10:20:00";
            // The trip ids run from 1000 to 1099.
            TripHistoryActivityTest.insertTrip(1000 + i, day, day);
        }
        signedIn("alex@swiftryde.test", "secret123");
        PastWeeksActivity weeks = Robolectric.buildActivity(PastWeeksActivity.class).setup().get();
        RecyclerView list = weeks.findViewById(R.id.past_weeks_rv);
        row(list, 100, 0);
        scrollToTheEndOffline(weeks, list);
        scrollToTheEndAgain(list);
        waitFor(() -> list.getAdapter().getItemCount() == 102);
    }

    @Test
    public void aSummaryAnsweredInTheBackgroundShowsOnReturn() {
        signedIn("alex@swiftryde.test", "secret123");
        // The week is passed as a JSON string in the "object" extra, holding only the start and
        // end dates.
        Intent week = new Intent().putExtra("object", "{\"week_start_date\": \"2024-05-06\", \"week_end_date\": \"2024-05-12\"}");
        ActivityController<WeeklySummaryActivity> summary = pausedBeforeTheReply(WeeklySummaryActivity.class, week);
        // Loading finishes while the activity is still paused, and the trip count is read only
        // after resume.
        waitFor(() -> summary.get().findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        summary.resume();
        assertEquals("2", text(summary.get(), R.id.trips_tv));
    }

    @Test
    public void noCompletedTripsShowsNoWeeks() {
        // A second account, which is expected to have no completed trips.
        signedIn("jo@swiftryde.test", "newdriver1");
        PastWeeksActivity weeks = Robolectric.buildActivity(PastWeeksActivity.class).setup().get();
        waitFor(() -> weeks.findViewById(R.id.no_data_rl).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, weeks.findViewById(R.id.past_weeks_rv).getVisibility());
    }
}
