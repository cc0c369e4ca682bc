/*
 * Robolectric tests of the promotions screen and its history: each test signs a driver in, builds
 * the activity, reads rows out of its RecyclerView and checks their text, the progress bar and the
 * intents that clicks start. The row, text and nextIntent helpers come from EarningFragmentTest,
 * while signedIn, waitFor, backend and the scrolling and pausing helpers are inherited from
 * AppTest. One test adds a hundred ended quests to the backend before signing in, to reach a
 * second history page. Another signs in a driver with no ended quest, to reach the empty state.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.JsonParser;
import com.pelvedor.swiftrydedriver.activities.PromotionDetailActivity;
import com.pelvedor.swiftrydedriver.activities.PromotionHistoryActivity;
import com.pelvedor.swiftrydedriver.activities.PromotionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;

import static com.pelvedor.swiftrydedriver.EarningFragmentTest.nextIntent;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.row;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.text;
import static org.junit.Assert.assertEquals;

public class PromotionsActivityTest extends AppTest {

    @Test
    public void promotionsShowProgressAndOpenTheirDetail() {
        signedIn("alex@swiftryde.test", "secret123");
        PromotionsActivity promotions = Robolectric.buildActivity(PromotionsActivity.class).setup().get();
        // Expected figures for the running quest: its target is 20 trips and 3 are done, so the
        // remaining text reads 20 − 3 = 17 and the progress bar holds the raw count 3, not a share
        // of 20.
        View running = row((RecyclerView) promotions.findViewById(R.id.promotion_quest_rv), 2, 0);
        assertEquals("Mon May 13, 00:00 - Fri May 17, 23:59", text(running, R.id.time_tv));
        assertEquals("$0.00", text(running, R.id.cost_tv));
        assertEquals("17 trips left out of 20", text(running, R.id.remaining_tv));
        assertEquals("Completed trips 3", text(running, R.id.current_tv));
        assertEquals(3, ((ProgressBar) running.findViewById(R.id.trips_pb)).getProgress());
        // Clicking the row starts the detail screen with the quest's id in the questId extra; the
        // default 0 makes a missing extra fail the check against 1.
        running.performClick();
        Intent detail = nextIntent(promotions);
        assertEquals(PromotionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("questId", 0));

        // The previous-quests row opens the history screen.
        promotions.findViewById(R.id.previous_quest_ll).performClick();
        assertEquals(PromotionHistoryActivity.class.getName(), EarningFragmentTest.nextIntent(promotions).getComponent().getClassName());
    }

    /** The promotions, and the history's first page, still land while their screen is in the background. */
    @Test
    public void answersThatLandInTheBackgroundShowOnReturn() {
        signedIn("alex@swiftryde.test", "secret123");
        // The loading bar is awaited before resume, so the list is filled while the activity is
        // not resumed; after resume the adapter must hold both promotions.
        ActivityController<PromotionsActivity> promotions = pausedBeforeTheReply(PromotionsActivity.class, null);
        waitFor(() -> promotions.get().findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        promotions.resume();
        assertEquals(2, ((RecyclerView) promotions.get().findViewById(R.id.promotion_quest_rv)).getAdapter().getItemCount());
        // The promotions screen is paused and stopped before the history is built, as leaving it
        // would.
        promotions.pause().stop();

        // The same check for the history's first page, which holds two ended quests.
        ActivityController<PromotionHistoryActivity> history = pausedBeforeTheReply(PromotionHistoryActivity.class, null);
        waitFor(() -> history.get().findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        history.resume();
        assertEquals(2, ((RecyclerView) history.get().findViewById(R.id.promotion_history_rv)).getAdapter().getItemCount());
    }

    @Test
    public void aHistoryPageAskedForOfflineLoadsOnceOnline() {
        // Adds 100 ended quests with ids 100 to 199, one per consecutive day, each starting at
        // midnight of its end day and carrying one target of 5 trips for 10.00.
        for (int i = 0; i < 100; i++) {
            // LocalDate prints as yyyy-MM-dd, so substring(0, 10) is the day alone and gives the
            // start at 00:00:00 of the same day.
            String end = LocalDate.of(2023, 3, 1).plusDays(i) + " 23:59:59";
            backend.insert("quests", new JsonParser().parse("{\"id\": " + (100 + i) + ", \"title\": \"Day " + i + "\", \"description\": \"\","
                    + " \"note\": \"\", \"start_date\": \"" + end.substring(0, 10) + " 00:00:00\", \"end_date\": \"" + end + "\","
                    + " \"targets\": [{\"trip_limit\": 5, \"price\": \"10.00\"}]}").getAsJsonObject());
        }
        // The quests go in before sign-in and before the screen opens, so the first page request
        // already sees them.
        signedIn("alex@swiftryde.test", "secret123");
        PromotionHistoryActivity history = Robolectric.buildActivity(PromotionHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.promotion_history_rv);
        row(list, 100, 0);
        // The end of the list is reached first with no connection and then again; the wait passes
        // only once the adapter holds 102 rows, the 100 added here plus the 2 seen in the other
        // history test.
        scrollToTheEndOffline(history, list);
        scrollToTheEndAgain(list);
        waitFor(() -> list.getAdapter().getItemCount() == 102);
    }

    @Test
    public void historyListsEndedQuestsLatestFirst() {
        signedIn("alex@swiftryde.test", "secret123");
        PromotionHistoryActivity history = Robolectric.buildActivity(PromotionHistoryActivity.class).setup().get();
        // The first row is the quest that ended latest, and its click passes questId 2.
        View latest = row((RecyclerView) history.findViewById(R.id.promotion_history_rv), 2, 0);
        assertEquals("Weekend rush", text(latest, R.id.title_tv));
        assertEquals("Sat May 4, 00:00 - Sun May 5, 23:59", text(latest, R.id.time_tv));
        assertEquals("Potential extra earning $10.00", text(latest, R.id.detail_tv));
        // With rows present, the no-data panel stays hidden.
        assertEquals(View.GONE, history.findViewById(R.id.no_data_rl).getVisibility());
        latest.performClick();
        assertEquals(2, nextIntent(history).getIntExtra("questId", 0));
    }

    @Test
    public void noEndedQuestSinceJoiningShowsNoData() {
        // This driver has no ended quest since joining, so the panel appears once the reply
        // arrives, and both the list and the loading bar end up hidden.
        signedIn("jo@swiftryde.test", "newdriver1");
        PromotionHistoryActivity history = Robolectric.buildActivity(PromotionHistoryActivity.class).setup().get();
        waitFor(() -> history.findViewById(R.id.no_data_rl).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.promotion_history_rv).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.loading_bar).getVisibility());
    }
}
