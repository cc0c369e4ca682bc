/*
 * Drives the rider-compliments screen through Robolectric against the test backend. Each test
 * except the failed load starts from compliments(), which signs the test driver in and returns the
 * activity once its loading bar is hidden. shownList and rowText then read rows straight from the
 * list's laid-out child views. The tests cover the two pager tabs, a pull-to-refresh on each,
 * paging in the notes tab with and without a connection, rebuilding the notes fragment's view, and
 * a session that has expired before the screen opens.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvedor.swiftrydedriver.activities.ComplimentDetailActivity;
import com.google.gson.JsonParser;
import com.pelvedor.swiftrydedriver.activities.RiderComplimentsActivity;
import com.pelvedor.swiftrydedriver.fragment.NoteFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static com.pelvedor.swiftrydedriver.RatingFragmentTest.expireSession;
import static com.pelvedor.swiftrydedriver.RatingFragmentTest.pullToRefresh;
import static com.pelvedor.swiftrydedriver.RatingFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rider compliments: the compliments load, then the first notes page (posted as text), then the
 * badges and notes tabs are built; a pull on either tab reloads it (posted as a list).
 */
public class RiderComplimentsActivityTest extends AppTest {

    /**
     * The loading bar hides only after the screen's first load ends, so callers that read the
     * pager or its lists must come through here. setup() has already run create, start and resume.
     */
    private static RiderComplimentsActivity compliments() {
        signedIn("alex@swiftryde.test", "secret123");
        RiderComplimentsActivity activity = Robolectric.buildActivity(RiderComplimentsActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Waits on getChildCount, which counts the row views attached to the list and not the
     * adapter's items, so rows must equal the number of rows that fit and are bound on screen.
     */
    private static RecyclerView shownList(RiderComplimentsActivity activity, int id, int rows) {
        RecyclerView list = activity.findViewById(id);
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    /**
     * position indexes the attached child views, which matches the adapter position only while the
     * list has not been scrolled.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void badgesTabCountsEachComplimentAndOpensItsDetail() throws Exception {
        RiderComplimentsActivity activity = compliments();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Badges", pager.getAdapter().getPageTitle(0));
        assertEquals("Notes", pager.getAdapter().getPageTitle(1));
        RecyclerView badges = shownList(activity, R.id.badges_rv, 4);
        assertEquals("Excellent service", rowText(badges, 1, R.id.title_tv));
        assertEquals("2", rowText(badges, 1, R.id.count_tv));
        // The first badge shows no count at all: its count view is gone rather than blank, while
        // row 1 shows 2.
        assertEquals(View.GONE, badges.getChildAt(0).findViewById(R.id.count_tv).getVisibility());

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) badges.getParent();
        // A refresh must replace the badge rows rather than add to them: afterwards the adapter
        // still holds 4 items, not 8.
        pullToRefresh(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(4, badges.getAdapter().getItemCount());

        // Clicking row 1 starts ComplimentDetailActivity, which is built from that same intent so
        // it gets whatever extras the row put on it. It must show the row's title and count plus
        // the description.
        badges.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComplimentDetailActivity.class.getName(), intent.getComponent().getClassName());
        ComplimentDetailActivity detail = Robolectric.buildActivity(ComplimentDetailActivity.class, intent).setup().get();
        assertEquals("Excellent service", text(detail, R.id.detail_title_tv));
        assertEquals("2", text(detail, R.id.received_tv));
        assertEquals("Riders loved the service.", text(detail, R.id.detail_tv));
        // With a received count of 2, the not-yet message stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.not_yet_tv).getVisibility());
    }

    /**
     * The h240dp qualifier makes the screen 240dp tall, short enough that the two note rows
     * overflow it and the list can scroll.
     */
    @Test
    @Config(qualifiers = "h240dp")
    public void notesTabReloadsAndStopsAtTheLastPage() throws Exception {
        RiderComplimentsActivity activity = compliments();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView notes = shownList(activity, R.id.note_rv, 2);
        assertEquals(2, notes.getAdapter().getItemCount());
        assertEquals("Thanks for helping with my bags!", rowText(notes, 0, R.id.title_tv));
        assertEquals("Mon May 13, 08:41", rowText(notes, 0, R.id.date_tv));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) notes.getParent();
        pullToRefresh(refresh);
        waitFor(() -> !refresh.isRefreshing());
        // The refresh reloads the first page in place, leaving 2 notes, not 4.
        assertEquals(2, notes.getAdapter().getItemCount());

        // Scrolling far past the end reaches item 1, the last of two. That page held fewer than 50
        // notes, so no further page is asked for, and the paging progress bar, a sibling of the
        // refresh layout, stays gone.
        notes.scrollBy(0, 2000);
        assertTrue(notes.computeVerticalScrollOffset() > 0);
        assertEquals(1, ((LinearLayoutManager) notes.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals(View.GONE, ((View) refresh.getParent()).findViewById(R.id.progress_bar).getVisibility());
    }

    /** Notes page by 50: a scroll made offline asks again once online, and a pull starts the pages again. */
    @Test
    public void notesPageAgainAfterAnOfflineScrollAndARefresh() throws Exception {
        // Fifty extra notes with ids 100 to 149 join the driver's 2 notes. The first page
        // therefore comes back full at 50, and the screen must ask for a second page holding the
        // remaining 2.
        for (int i = 0; i < 50; i++) {
            backend.insert("notes", new JsonParser().parse("{\"id\": " + (100 + i) + ", \"driver_id\": 1, \"rider_id\": 2,"
                    + " \"booking_id\": 0, \"note\": \"Nice chat " + i + "\", \"date\": \"2024-05-16 10:00:00\"}").getAsJsonObject());
        }
        RiderComplimentsActivity activity = compliments();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView notes = activity.findViewById(R.id.note_rv);
        waitFor(() -> notes.getAdapter().getItemCount() == 50);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) notes.getParent();
        // Scrolling to the end while offline must not leave the paging bar showing. Scrolling
        // again once online fetches the second page, bringing the list to 52.
        scrollToTheEndOffline(activity, notes);
        assertEquals(View.GONE, ((View) refresh.getParent()).findViewById(R.id.progress_bar).getVisibility());
        scrollToTheEndAgain(notes);
        waitFor(() -> notes.getAdapter().getItemCount() == 52);

        // A pull goes back to the first page alone (50 items), and paging must restart from it:
        // the next scroll to the end yields 52 again, not a third page.
        pullToRefresh(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(50, notes.getAdapter().getItemCount());
        scrollToTheEndAgain(notes);
        waitFor(() -> notes.getAdapter().getItemCount() == 52);
    }

    @Test
    public void theNotesTabBuildsItsViewAgain() {
        RiderComplimentsActivity activity = compliments();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment notes = null;
        // Keeps the last NoteFragment found among the activity's fragments.
        for (Fragment fragment : fragments.getFragments()) {
            notes = fragment instanceof NoteFragment ? fragment : notes;
        }
        // commitNow runs each transaction at once. Detach destroys the fragment's view and attach
        // builds it again, so the new note_rv must be filled again with the same 2 notes before
        // the wait ends.
        fragments.beginTransaction().detach(notes).commitNow();
        fragments.beginTransaction().attach(notes).commitNow();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.note_rv)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void aFailedLoadShowsTheMessageAndBuildsNoTabs() {
        signedIn("alex@swiftryde.test", "secret123");
        // The session is expired before the activity is built, so its first load is refused. The
        // assertions run straight after setup, with no wait.
        expireSession();
        RiderComplimentsActivity activity = Robolectric.buildActivity(RiderComplimentsActivity.class).setup().get();
        assertEquals("Your session is not valid. Please sign in again.", dialogText(R.id.info_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_bar).getVisibility());
        // A null pager adapter shows the tabs were never built after the failure.
        assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
    }
}
