/*
 * Signs in as driver 1, waits for the loading bar to hide, then checks the rate, its description,
 * and the tracking-promotions link.
 */
package com.pelvedor.swiftrydedriver;

import android.view.View;

import com.pelvedor.swiftrydedriver.activities.CancellationDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.pelvedor.swiftrydedriver.RatingFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The cancellation rate: trips the driver cancelled out of the trips taken. */
public class CancellationDetailActivityTest extends AppTest {

    @Test
    public void showsTheRateFromTheTripsTaken() {
        signedIn("alex@swiftryde.test", "secret123");
        CancellationDetailActivity detail = Robolectric.buildActivity(CancellationDetailActivity.class).setup().get();
        waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        // 1 cancelled out of 7 accepted is 14.3%, which is shown as 14%.
        assertEquals("14%", text(detail, R.id.current_cancel_rate_tv));
        assertEquals("You cancelled 1 of the 7 trips you accepted.", text(detail, R.id.cancel_description_tv));

        detail.findViewById(R.id.tracking_promotions_ll).performClick();
        // The link passes its address to the started activity as the "URL" extra.
        assertEquals("https://driverapp.example/en/tracking-promotions",
                shadowOf(detail).getNextStartedActivity().getStringExtra("URL"));
    }
}
