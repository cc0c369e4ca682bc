/*
 * Signs in as driver 1 and waits for the loading bar to hide. It then checks the confirmation
 * figures and that the link opens PinkSlipActivity with a web address.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.view.View;

import com.pelvedor.swiftrydedriver.activities.ConfirmationDetailActivity;
import com.pelvedor.swiftrydedriver.activities.PinkSlipActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.pelvedor.swiftrydedriver.RatingFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The confirmation rate: requests taken out of requests answered or missed. */
public class ConfirmationDetailActivityTest extends AppTest {

    @Test
    public void showsTheRateFromTheRequestsAndOpensTrackingPromotions() {
        signedIn("alex@swiftryde.test", "secret123");
        ConfirmationDetailActivity detail = Robolectric.buildActivity(ConfirmationDetailActivity.class).setup().get();
        waitFor(() -> detail.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        // 7 out of 8 is 87.5%, which is shown as 88%. The rate is therefore rounded to a whole
        // percent rather than truncated, which would give 87%.
        assertEquals("88%", text(detail, R.id.current_confirmation_rate_tv));
        assertEquals("7", text(detail, R.id.confirmed_trips_tv));
        assertEquals("8", text(detail, R.id.trips_request_tv));
        assertEquals("You accepted 7 of the 8 trip requests sent to you.", text(detail, R.id.confirm_description_tv));

        detail.findViewById(R.id.tracking_promotions_ll).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(PinkSlipActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://driverapp.example/en/tracking-promotions", web.getStringExtra("URL"));
    }
}
