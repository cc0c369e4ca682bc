/*
 * Tests the Earnings tab of the main screen and the quest detail screen against the seeded week's
 * data. earningsTab builds a main screen, switches the bottom navigation and waits for the tab's
 * numbers. The static helpers row, text and nextIntent wait for content that arrives after setup.
 * They return views or intents for the assertions. Quest 1 has a note and two payment tiers, while
 * quest 2 has no note.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvedor.swiftrydedriver.activities.BalanceActivity;
import com.pelvedor.swiftrydedriver.activities.InvitationsActivity;
import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.PastWeeksActivity;
import com.pelvedor.swiftrydedriver.activities.PromotionDetailActivity;
import com.pelvedor.swiftrydedriver.activities.PromotionsActivity;
import com.pelvedor.swiftrydedriver.activities.TripHistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EarningFragmentTest extends AppTest {
    /** The next intent this activity started, once it has started one. */
    static Intent nextIntent(Activity activity) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is
        // stored in the array. That is needed because the lambda can only capture an effectively
        // final reference.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the list holds count rows, then scrolls to the row at position and gives it. */
    static View row(RecyclerView list, int count, int position) {
        // The adapter count must match exactly before scrolling, so a list that is still filling
        // is not read too early.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        list.scrollToPosition(position);
        // A view holder exists only after layout binds the scrolled-to row, so it is null until
        // then.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the Earnings tab of a fresh main screen (the tab is one instance for the process). */
    private static MainActivity earningsTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.earning_nav);
        // trips_tv is null until the fragment is attached and empty until its data arrives, so
        // both are checked before reading.
        waitFor(() -> main.findViewById(R.id.trips_tv) != null && !text(main, R.id.trips_tv).isEmpty());
        return main;
    }

    @Test
    public void earningsTabShowsThisWeekAndOpensItsScreens() throws Exception {
        signedIn("alex@swiftryde.test", "secret123");
        MainActivity main = earningsTab();
        assertEquals("3", text(main, R.id.trips_tv));
        assertEquals("$44.20", text(main, R.id.earning_tv));
        assertEquals("$15.50", text(main, R.id.balance_tv));
        assertEquals("Earn $50.00 for each friend who completes 20 trips (2 invited)", text(main, R.id.invitations_tv));
        // The loading bar must be hidden once the week's data has been shown.
        assertEquals(View.GONE, main.findViewById(R.id.loading_bar).getVisibility());

        // The quest list holds one row; position 0 is the "Weekday warrior" quest.
        View quest = row((RecyclerView) main.findViewById(R.id.quest_rv), 1, 0);
        assertEquals("Weekday warrior", text(quest, R.id.title_tv));
        assertEquals("Mon May 13, 00:00 - Fri May 17, 23:59", text(quest, R.id.time_tv));

        // The two arrays are read in parallel: clicking rows[i] must start screens[i], so they
        // must keep the same length and order.
        int[] rows = {R.id.next_rl, R.id.trips_rl, R.id.balance_rl, R.id.invitations_ll, R.id.promotions_ll};
        Class<?>[] screens = {PastWeeksActivity.class, TripHistoryActivity.class, BalanceActivity.class,
                InvitationsActivity.class, PromotionsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(main));
        }
        quest.performClick();
        // The full intent is needed here to read its extra. getIntExtra returns 0 when "questId"
        // is missing, which would fail the check against 1.
        Intent detail = nextIntent(main);
        assertEquals(PromotionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("questId", 0));
    }

    @Test
    public void questDetailShowsProgressAndTiers() {
        signedIn("alex@swiftryde.test", "secret123");
        PromotionDetailActivity detail = Robolectric.buildActivity(PromotionDetailActivity.class,
                new Intent().putExtra("questId", 1)).setup().get();
        // The tier list holds 2 rows; position 1 is the second tier, checked below as "20" trips
        // for "$40.00".
        View tier = row((RecyclerView) detail.findViewById(R.id.extra_payments_rv), 2, 1);
        assertEquals("Weekday warrior", text(detail, R.id.quest_title_tv));
        // The expected start date begins with a space, exactly as the screen sets the text.
        assertEquals(" Mon May 13, 00:00", text(detail, R.id.start_date_tv));
        assertEquals("Complete trips Monday to Friday to earn extra.", text(detail, R.id.quest_desc_tv));
        assertEquals("Cancelled trips do not count.", text(detail, R.id.quest_note_tv));
        assertEquals("3 trips", text(detail, R.id.completed_trips_tv));
        ProgressBar progress = detail.findViewById(R.id.trips_pb);
        // The bar's maximum of 20 equals the trip count of the second tier. Its progress is the 3
        // completed trips shown above.
        assertEquals(20, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertEquals("20", text(tier, R.id.title));
        assertEquals("$40.00", text(tier, R.id.cost));
    }

    @Test
    public void questWithoutNoteHidesIt() {
        signedIn("alex@swiftryde.test", "secret123");
        PromotionDetailActivity detail = Robolectric.buildActivity(PromotionDetailActivity.class,
                new Intent().putExtra("questId", 2)).setup().get();
        // This quest has no tier list to wait on, so the hidden loading bar marks that its data
        // has been shown.
        waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertEquals("Weekend rush", text(detail, R.id.quest_title_tv));
        assertEquals(View.GONE, detail.findViewById(R.id.quest_note_tv).getVisibility());
    }
}
