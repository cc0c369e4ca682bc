/*
 * Tests the ratings tab of MainActivity: it signs in, switches tabs, waits until the summary is
 * filled, checks each figure, then clicks each row and checks which activity it starts. The class
 * also holds package-visible helpers. One overwrites the stored authToken preference. Another
 * fires a SwipeRefreshLayout's refresh listener through reflection. A third reads a view's text
 * and is imported by RatingDetailActivityTest.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.pelvedor.swiftrydedriver.activities.CancellationDetailActivity;
import com.pelvedor.swiftrydedriver.activities.ConfirmationDetailActivity;
import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.PinkSlipActivity;
import com.pelvedor.swiftrydedriver.activities.RatingDetailActivity;
import com.pelvedor.swiftrydedriver.activities.RiderComplimentsActivity;
import com.pelvedor.swiftrydedriver.activities.RiderFeedbackActivity;
import com.pelvedor.swiftrydedriver.preferences.MyPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Ratings tab of MainActivity: the rating summary and the screens its rows open. */
public class RatingFragmentTest extends AppTest {
    /** Makes the stored token one the server no longer knows (the session ended elsewhere). */
    static void expireSession() {
        new MyPreference(RuntimeEnvironment.getApplication()).saveStringInPrefrence("authToken", "ended-session");
    }

    /** What a pull on the list does: the SwipeRefreshLayout calls its refresh listener. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the support library has no mListener
        // field, and the throws clause passes that failure on to the test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is not accessible from this package, so access is opened before reading; if no
        // listener was set the field is null and the call to onRefresh throws
        // NullPointerException.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // activity has no view with that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Shared setup for the test: signs in, builds MainActivity and switches to the ratings tab
     * before any figure is read.
     */
    private static MainActivity ratingsTab() {
        signedIn("alex@swiftryde.test", "secret123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ratings_nav).performClick();
        // The fragment's views may not exist right after the click, so the null check runs before
        // text; a non-empty compliments count marks the summary as loaded.
        waitFor(() -> main.findViewById(R.id.rider_compliments_tv) != null
                && !text(main, R.id.rider_compliments_tv).isEmpty());
        return main;
    }

    @Test
    public void ratingsTabShowsTheSummaryAndOpensItsScreens() {
        MainActivity main = ratingsTab();
        // Expected summary figures: the rating count, the average, and the confirmation and
        // cancellation rates.
        assertEquals("3", text(main, R.id.rating_count_tv));
        assertEquals("4.4", text(main, R.id.rating_star_tv));
        assertEquals("88", text(main, R.id.confirm_rate_tv));
        assertEquals("14", text(main, R.id.cancel_rate_tv));
        assertEquals("3", text(main, R.id.rider_compliments_tv));

        // Pro tips opens PinkSlipActivity with the page address in its URL extra.
        main.findViewById(R.id.protips_ll).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(PinkSlipActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://driverapp.example/en/pro-tips", web.getStringExtra("URL"));

        // rows and screens are parallel arrays: the row at index i must start the activity at
        // index i, so both keep the same length and order.
        int[] rows = {R.id.rating_star_ll, R.id.rider_feedback_ll, R.id.confirmation_ll, R.id.cancellation_ll,
                R.id.rider_compliments_ll};
        Class<?>[] screens = {RatingDetailActivity.class, RiderFeedbackActivity.class, ConfirmationDetailActivity.class,
                CancellationDetailActivity.class, RiderComplimentsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(main));
        }
    }
}
