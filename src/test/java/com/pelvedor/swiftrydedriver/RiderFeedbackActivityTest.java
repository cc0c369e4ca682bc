/*
 * Checks the rider-feedback list through Robolectric. feedback() signs in a given driver and
 * returns the screen once its loading bar is hidden. The tests then read rows, scroll, pull to
 * refresh, or look at the empty view. Two drivers are used: one with four commented ratings and
 * one with none.
 */
package com.pelvedor.swiftrydedriver;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.pelvedor.swiftrydedriver.activities.RiderFeedbackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rider feedback: the ratings that carry a comment, newest first, paged by 50. */
public class RiderFeedbackActivityTest extends AppTest {

    private static RiderFeedbackActivity feedback(String email, String password) {
        signedIn(email, password);
        RiderFeedbackActivity activity = Robolectric.buildActivity(RiderFeedbackActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Indexes attached row views, so it is only used on the unscrolled list.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedbackNewestFirst() {
        RiderFeedbackActivity activity = feedback("alex@swiftryde.test", "secret123");
        RecyclerView list = activity.findViewById(R.id.feedback_rv);
        waitFor(() -> list.getChildCount() > 0);
        // The adapter holds all 4 commented ratings. Row 0 is the newest, dated as weekday, month,
        // day and 24-hour time.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Daniel Kim", rowText(list, 0, R.id.name_tv));
        assertEquals("Car was clean.", rowText(list, 0, R.id.comment_tv));
        assertEquals("Tue May 14, 18:20", rowText(list, 0, R.id.date_tv));
        // Compared with a delta of 0, so the bar must show exactly 4 stars.
        assertEquals(4f, ((RatingBar) list.getChildAt(0).findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals("Great driver, very smooth ride.", rowText(list, 1, R.id.comment_tv));
    }

    /** A page shorter than 50 is the last: scrolling to its end asks for no more. */
    @Test
    @Config(qualifiers = "h240dp")
    public void theLastPageEndsPaging() {
        // The 240dp height lets the list scroll, and the scroll lands on position 3, the fourth
        // and last item. No page request follows, so the progress bar stays gone and the count
        // stays at 4.
        RiderFeedbackActivity activity = feedback("alex@swiftryde.test", "secret123");
        RecyclerView list = activity.findViewById(R.id.feedback_rv);
        waitFor(() -> list.getChildCount() > 0);
        list.scrollBy(0, 2000);
        assertTrue(list.computeVerticalScrollOffset() > 0);
        assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** A pull brings the first page back into the list shown, and paging starts again from it. */
    @Test
    public void aRefreshStartsThePagesAgain() throws Exception {
        // Fifty extra commented ratings with ids 100 to 149 make 54 with the 4 already there. The
        // first page is therefore full at 50, and scrolling to the end loads the last 4.
        for (int i = 0; i < 50; i++) {
            backend.insert("ratings", new JsonParser().parse("{\"id\": " + (100 + i) + ", \"booking_id\": 0, \"driver_id\": 1,"
                    + " \"rider_id\": 2, \"stars\": 5, \"comment\": \"Smooth ride " + i + "\", \"date\": \"2024-05-16 10:00:00\"}").getAsJsonObject());
        }
        RiderFeedbackActivity activity = feedback("alex@swiftryde.test", "secret123");
        RecyclerView list = activity.findViewById(R.id.feedback_rv);
        waitFor(() -> list.getAdapter().getItemCount() == 50);
        list.scrollBy(0, 1000000);
        waitFor(() -> list.getAdapter().getItemCount() == 54);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
        RatingFragmentTest.pullToRefresh(refresh);
        waitFor(() -> !refresh.isRefreshing());
        // The refresh leaves only the first page (50 items). The next scroll to the end loads the
        // same last 4 again, bringing the list back to 54.
        assertEquals(50, list.getAdapter().getItemCount());
        scrollToTheEndAgain(list);
        waitFor(() -> list.getAdapter().getItemCount() == 54);
    }

    @Test
    public void noFeedbackYetShowsTheEmptyView() {
        RiderFeedbackActivity activity = feedback("jo@swiftryde.test", "newdriver1");
        // A driver with no feedback sees the empty view in place of the refreshable list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_refresh).getVisibility());
    }
}
