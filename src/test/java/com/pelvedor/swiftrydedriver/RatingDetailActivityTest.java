/*
 * Opens the rating detail screen, waits for its loading bar to go away, then checks the average,
 * the two lifetime counts and the count shown for each star.
 */
package com.pelvedor.swiftrydedriver;

import android.view.View;

import com.pelvedor.swiftrydedriver.activities.RatingDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.pelvedor.swiftrydedriver.RatingFragmentTest.text;
import static org.junit.Assert.assertEquals;

/** The rating detail: lifetime counts, the average and the number of ratings per star. */
public class RatingDetailActivityTest extends AppTest {

    @Test
    public void showsTheCountPerStar() {
        signedIn("alex@swiftryde.test", "secret123");
        RatingDetailActivity detail = Robolectric.buildActivity(RatingDetailActivity.class).setup().get();
        // The figures arrive asynchronously, so a hidden loading bar marks when they are on
        // screen.
        waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertEquals("4.40", text(detail, R.id.current_star_rating_tv));
        assertEquals("5", text(detail, R.id.lifetime_rated_trips_tv));
        assertEquals("5", text(detail, R.id.lifetime_trips_tv));
        // Index i holds the (i + 1)-star view: one 3-star, one 4-star and three 5-star ratings
        // make 5 rated trips, averaging (3 + 4 + 15) / 5 = 4.40.
        int[] counts = {R.id.tv_1_star, R.id.tv_2_star, R.id.tv_3_star, R.id.tv_4_star, R.id.tv_5_star};
        String[] expected = {"0", "0", "1", "1", "3"};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(expected[i], text(detail, counts[i]));
        }
    }
}
