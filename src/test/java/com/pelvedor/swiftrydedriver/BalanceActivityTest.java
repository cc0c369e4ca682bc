/*
 * Tests the balance screen and the transaction detail it leads to, signing in through AppTest and
 * reading figures from the backend's seed data. openTransaction is the shared path: it checks the
 * balance header, taps one part of a row, and returns the resulting Intent, which each test then
 * uses to build TransactionDetailActivity. The row, text and nextIntent helpers come from
 * EarningFragmentTest, while network switching and the end-of-list scrolls come from AppTest. The
 * paging test inserts rows into the backend before signing in, so they are already there when the
 * screen loads.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonParser;
import com.pelvedor.swiftrydedriver.activities.BalanceActivity;
import com.pelvedor.swiftrydedriver.activities.TransactionDetailActivity;
import com.pelvedor.swiftrydedriver.activities.TripDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.pelvedor.swiftrydedriver.EarningFragmentTest.nextIntent;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.row;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.text;
import static org.junit.Assert.assertEquals;

public class BalanceActivityTest extends AppTest {

    /** Opens the balance and taps one part (cash_ll or go_ll) of the transaction at position. */
    private static Intent openTransaction(int position, int part) {
        signedIn("alex@swiftryde.test", "secret123");
        ActivityController<BalanceActivity> balance = Robolectric.buildActivity(BalanceActivity.class).setup();
        View row = row((RecyclerView) balance.get().findViewById(R.id.balance_rv), 5, position);
        assertEquals("$15.50", text(balance.get(), R.id.balance_tv));
        // Both go_ll and cash_ll lead to TransactionDetailActivity, as the assertion below
        // requires.
        row.findViewById(part).performClick();
        Intent opened = nextIntent(balance.get());
        assertEquals(TransactionDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The balance screen is paused and stopped before the detail screen is built, in the same
        // way signedIn treats the sign-in screen.
        balance.pause().stop();
        return opened;
    }

    @Test
    public void transactionOpensItsTrip() {
        // Transaction 0 is tied to a trip. Its detail shows the trip request time, and tapping
        // trip details passes that trip's id (102) as the "id" extra.
        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class,
                openTransaction(0, R.id.go_ll)).setup().get();
        assertEquals("Go", text(detail, R.id.cash_tv));
        assertEquals("$19.20", text(detail, R.id.amount_tv));
        assertEquals("Posted", text(detail, R.id.status_tv));
        assertEquals("Tue May 14, 19:00", text(detail, R.id.date_tv));
        assertEquals("Tue May 14, 18:12", text(detail, R.id.trip_request_tv));
        detail.findViewById(R.id.trip_details_ll).performClick();
        Intent trip = nextIntent(detail);
        assertEquals(TripDetailActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(102, trip.getIntExtra("id", 0));
    }

    @Test
    public void payoutHasNoTripToShow() {
        // Transaction 2 is a payout, so the trip row is hidden. The trip details row still opens
        // TripDetailActivity, with id 0, whose reply arrives as the error dialog checked below,
        // after which the loading bar is hidden.
        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class,
                openTransaction(2, R.id.cash_ll)).setup().get();
        assertEquals("Cash collected", text(detail, R.id.cash_tv));
        assertEquals("$0.00", text(detail, R.id.amount_tv));
        assertEquals(View.GONE, detail.findViewById(R.id.trip_ll).getVisibility());
        detail.findViewById(R.id.trip_details_ll).performClick();
        TripDetailActivity trip = Robolectric.buildActivity(TripDetailActivity.class, nextIntent(detail)).setup().get();
        assertEquals("You have no trip numbered 0.", dialogText(R.id.info_tv));
        assertEquals(View.GONE, trip.findViewById(R.id.loading_bar).getVisibility());
    }

    @Test
    public void fromTheWeeklySummaryOnlyTheListShows() {
        signedIn("alex@swiftryde.test", "secret123");
        // Setting the "from" extra to true hides the balance header (balance_ll). The rows still
        // show each transaction's amount and its discount.
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class,
                new Intent().putExtra("from", true)).setup().get();
        View latest = row((RecyclerView) balance.findViewById(R.id.balance_rv), 5, 0);
        assertEquals(View.GONE, balance.findViewById(R.id.balance_ll).getVisibility());
        assertEquals("$19.20", text(latest, R.id.go_cash_tv));
        assertEquals("$-3.70", text(latest, R.id.go_discount_tv));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnceOnline() {
        // Adds 100 payouts for driver 1, with ids 100 to 199. The final wait for 105 rows can only
        // pass once a further page has been requested after the network returns.
        for (int i = 0; i < 100; i++) {
            backend.insert("transactions", new JsonParser().parse("{\"id\": " + (100 + i) + ", \"driver_id\": 1, \"booking_id\": 0,"
                    + " \"type\": \"payout\", \"amount\": -1.00, \"cash_collected\": 0, \"status\": \"posted\","
                    + " \"requested_date\": \"2024-05-16 06:00:00\", \"posted_date\": \"2024-05-16 06:00:00\"}").getAsJsonObject());
        }
        signedIn("alex@swiftryde.test", "secret123");
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        RecyclerView list = balance.findViewById(R.id.balance_rv);
        row(list, 100, 0);
        // The offline scroll must come first: with no network it only shows the connection error
        // and asks for nothing. scrollToTheEndAgain then repeats the downward scroll that triggers
        // the load.
        scrollToTheEndOffline(balance, list);
        scrollToTheEndAgain(list);
        waitFor(() -> list.getAdapter().getItemCount() == 105);
    }

    @Test
    public void noTransactionsShowsNoData() {
        // This driver has no transactions, so the screen shows the no-data layout, hides the list,
        // and reports a $0.00 balance.
        signedIn("jo@swiftryde.test", "newdriver1");
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        waitFor(() -> balance.findViewById(R.id.no_data_rl).getVisibility() == View.VISIBLE);
        assertEquals("$0.00", text(balance, R.id.balance_tv));
        assertEquals(View.GONE, balance.findViewById(R.id.balance_rv).getVisibility());
    }
}
