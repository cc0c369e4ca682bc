/*
 * Taps two figures on the daily-payments screen, each of which opens an info dialog explaining it,
 * and then checks that pressing back finishes the screen.
 */
package com.pelvedor.swiftrydedriver;

import com.pelvedor.swiftrydedriver.activities.DailyPaymentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DailyPaymentsActivityTest extends AppTest {

    @Test
    public void dailyPaymentsExplainTheirFigures() {
        DailyPaymentsActivity payments = Robolectric.buildActivity(DailyPaymentsActivity.class).setup().get();
        payments.findViewById(R.id.time_online_ll).performClick();
        assertEquals(payments.getString(R.string.time_reflect), dialogText(R.id.info_tv));
        assertEquals(payments.getString(R.string.time_online), dialogText(R.id.tvAlertHeader));
        // The second tap opens a new dialog, and dialogText reads it as the latest one.
        payments.findViewById(R.id.trips_rl).performClick();
        assertEquals(payments.getString(R.string.number_of_all_trips), dialogText(R.id.info_tv));
        payments.onBackPressed();
        assertTrue(payments.isFinishing());
    }
}
