/*
 * Tests the trip history list and the trip detail screen against the test backend. Each test signs
 * a driver in, builds the activity and reads rows through the row and text helpers, then checks
 * the intents that clicks start. The detail screen has two modes chosen by its extras: one trip by
 * its id, or one day's earnings with getDaily and a date. In the daily mode the route block is
 * hidden and the day's trips are listed. insertTrip adds bookings so that paging can be driven
 * past what the list shows at first.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonParser;
import com.pelvedor.swiftrydedriver.activities.TripDetailActivity;
import com.pelvedor.swiftrydedriver.activities.TripHistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.pelvedor.swiftrydedriver.EarningFragmentTest.nextIntent;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.row;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.text;
import static org.junit.Assert.assertEquals;

public class TripHistoryActivityTest extends AppTest {

    @Test
    public void tripHistoryOpensTheTripsDetail() {
        signedIn("alex@swiftryde.test", "secret123");
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.trip_history_rv);
        // The list holds eight trips, and rows 0, 2 and 4 carry a completed, a cancelled and a
        // rejected trip.
        View latest = row(list, 8, 0);
        assertEquals("Wed May 15, 09:00", text(latest, R.id.date_time_tv));
        assertEquals("SwiftRyde X", text(latest, R.id.vehicle_name_tv));
        assertEquals("$12.75", text(latest, R.id.cost_tv));
        assertEquals("Completed", text(latest, R.id.status_tv));
        assertEquals("Cancelled", text(row(list, 8, 2), R.id.status_tv));
        assertEquals("Rejected", text(row(list, 8, 4), R.id.status_tv));
        // Clicking row 1 must start TripDetailActivity with that trip's booking id, 102, in the id
        // extra.
        row(list, 8, 1).performClick();
        Intent detail = nextIntent(history);
        assertEquals(TripDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(102, detail.getIntExtra("id", 0));
    }

    @Test
    public void tripDetailShowsTheFareBreakdown() {
        signedIn("alex@swiftryde.test", "secret123");
        // With only an id extra the screen loads that single trip, so the test waits for the
        // loading bar to go before reading fields.
        TripDetailActivity trip = Robolectric.buildActivity(TripDetailActivity.class,
                new Intent().putExtra("id", 101)).setup().get();
        waitFor(() -> trip.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        // The expected figures agree with each other. 18.50 less the 3.70 fee is the 14.80
        // payment, and 13% of 18.50 is 2.405, shown as $2.41.
        assertEquals("$ 18.50", text(trip, R.id.total_fare_tv));
        assertEquals("$ 3.70", text(trip, R.id.fee_tv));
        assertEquals("$ 14.80", text(trip, R.id.your_payment_tv));
        assertEquals("$ 18.50", text(trip, R.id.cash_collected_tv));
        assertEquals("Union Station", text(trip, R.id.start_trip_tv));
        assertEquals("Distillery District", text(trip, R.id.end_trip_tv));
        assertEquals("22 min", text(trip, R.id.time_tv));
        assertEquals("3.1 km", text(trip, R.id.distance_tv));
        assertEquals("$2.41", text(trip, R.id.hst_tax_tv));
        assertEquals("HST 13%", text(trip, R.id.hst_tax_title_tv));
        // In single-trip mode the payment list stays hidden; only the daily mode fills it.
        assertEquals(View.GONE, trip.findViewById(R.id.payment_rv).getVisibility());
    }

    @Test
    public void dailyEarningListsTheDaysTrips() {
        signedIn("alex@swiftryde.test", "secret123");
        // getDaily with a date switches the screen to one day's totals. The date shows where a
        // time would, and the start and end block is hidden.
        TripDetailActivity day = Robolectric.buildActivity(TripDetailActivity.class,
                new Intent().putExtra("getDaily", true).putExtra("date", "2024-05-06")).setup().get();
        View trip = row((RecyclerView) day.findViewById(R.id.payment_rv), 1, 0);
        assertEquals("$ 12.00", text(day, R.id.total_fare_tv));
        assertEquals("$ 15.00", text(day, R.id.cash_collected_tv));
        assertEquals("19 min", text(day, R.id.time_tv));
        // In daily mode the distance field holds 1 with no unit, and the list below it holds one
        // trip.
        assertEquals("1", text(day, R.id.distance_tv));
        assertEquals("2024-05-06", text(day, R.id.date_time_tv));
        assertEquals(View.GONE, day.findViewById(R.id.start_trip_ll).getVisibility());
        assertEquals("Mon May 6, 10:19", text(trip, R.id.date_tv));
        trip.performClick();
        // A day's trip row opens that trip's own detail by its id, here 108.
        assertEquals(108, nextIntent(day).getIntExtra("id", 0));
    }

    /** Adds a completed trip of Alex's to the backend, requested and completed at the times given. */
    static void insertTrip(int id, String requestedAt, String completedAt) {
        // The JSON is built by joining strings, so requestedAt and completedAt must not contain
        // quotes. Every trip added belongs to driver 1, rider 1 and car 1, with fare 10, fee 2 and
        // tax 1.
        backend.insert("bookings", new JsonParser().parse("{\"id\": " + id + ", \"booking_no\": \"SR" + id
                + "\", \"driver_id\": 1, \"rider_id\": 1, \"car_id\": 1, \"status\": \"completed\", \"payment_mode\": 1,"
                + " \"pickup\": {\"title\": \"A\"}, \"destination\": {\"title\": \"B\"}, \"fare\": 10, \"fee\": 2, \"tax\": 1,"
                + " \"requested_at\": \"" + requestedAt + "\", \"completed_at\": \"" + completedAt + "\"}").getAsJsonObject());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLast() {
        // Ids 1000 to 1099, added to the driver's eight existing trips, make 108 in all. The list
        // shows 100 of them at first.
        for (int i = 0; i < 100; i++) {
            insertTrip(1000 + i, "2024-04-01 10:00:00", "2024-04-01 10:20:00");
        }
        signedIn("alex@swiftryde.test", "secret123");
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.trip_history_rv);
        row(list, 100, 0);
        // Both scroll helpers run before the progress bar is expected. After the second one the
        // next page is loading, and the count reaching 108 shows it arrived and the bar hid again.
        scrollToTheEndOffline(history, list);
        scrollToTheEndAgain(list);
        assertEquals(View.VISIBLE, history.findViewById(R.id.progress_bar).getVisibility());
        waitFor(() -> list.getAdapter().getItemCount() == 108);
        assertEquals(View.GONE, history.findViewById(R.id.progress_bar).getVisibility());

        // Once all 108 are in, scrolling far past the end must not start another load, because the
        // last page has been reached.
        list.scrollBy(0, 1000000);
        assertEquals(View.GONE, history.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void noTripsShowsNoData() {
        // This account has no trips, so the empty-state layout shows in place of the list.
        signedIn("jo@swiftryde.test", "newdriver1");
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        waitFor(() -> history.findViewById(R.id.no_data_rl).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.trip_history_rv).getVisibility());
    }
}
