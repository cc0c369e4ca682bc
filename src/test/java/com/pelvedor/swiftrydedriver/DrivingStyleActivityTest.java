/*
 * Opens the driving style screen and checks both pages of its pager. On the summary page, the
 * Braking row opens a dialog that its close control dismisses, and "learn more" starts
 * PinkSlipActivity. On the second page, the recent trips list loads and shows its first trip.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelvedor.swiftrydedriver.activities.DrivingStyleActivity;
import com.pelvedor.swiftrydedriver.activities.PinkSlipActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Driving style, opened by an intent: the summary page and the recent trips page. */
public class DrivingStyleActivityTest extends AppTest {

    @Test
    public void summaryAndRecentTripsPages() {
        // The intent targets the screen class through the application context, as an intent from
        // elsewhere in the app would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrivingStyleActivity.class);
        DrivingStyleActivity activity = Robolectric.buildActivity(DrivingStyleActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Summary", pager.getAdapter().getPageTitle(0));
        assertEquals("Recent Trips", pager.getAdapter().getPageTitle(1));

        activity.findViewById(R.id.braking_ll).performClick();
        assertEquals("Braking", dialogText(R.id.title_tv));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_tv).performClick();
        // getLatestDialog still returns the dialog after it has closed, so isShowing being false
        // proves the close control dismissed it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.learn_more_tv).performClick();
        assertEquals(PinkSlipActivity.class.getName(), nextStarted(activity));

        // Moving to page 1 brings in the recent trips page, whose list loads afterwards.
        pager.setCurrentItem(1);
        RecyclerView trips = activity.findViewById(R.id.recent_trips_rv);
        // The trips arrive after the page is shown, so the test waits for the first laid-out row
        // before reading it.
        waitFor(() -> trips.getChildCount() > 0);
        // The adapter count is checked separately from the visible children: all 20 trips must be
        // loaded, not only the rows on screen.
        assertEquals(20, trips.getAdapter().getItemCount());
        assertEquals("Great ride", ((TextView) trips.getChildAt(0).findViewById(R.id.title_tv)).getText().toString());
    }
}
