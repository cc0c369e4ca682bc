/*
 * Tests the boost calendar. It opens on the day passed in the "DATA" extra at the row given by
 * "INDEX", keeps its day tabs and the list positions in step, and opens BoostDetailActivity from a
 * row. No sign-in is done here: the screen gets its day from the extras. Selecting a tab moves the
 * list, and scrolling the list moves the tab selection. The adapter's header ids are tested
 * directly, without a screen.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvedor.swiftrydedriver.activities.BoostCalenderActivity;
import com.pelvedor.swiftrydedriver.activities.BoostDetailActivity;
import com.pelvedor.swiftrydedriver.adapter.BoostCalenderAdapter;
import com.pelvedor.swiftrydedriver.models.BoostCalenderModel;
import com.pelvedor.swiftrydedriver.models.BoostModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static com.pelvedor.swiftrydedriver.EarningFragmentTest.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class BoostCalenderActivityTest extends AppTest {

    @Test
    public void calendarOpensOnTheDayGivenAndItsRowsOpenTheDetail() {
        BoostModel day = new BoostModel();
        day.setDay("3 DEC");
        day.setBoost("1.2x");
        // Opened on "3 DEC" with INDEX 10, the screen shows 19 tabs with tab 2 selected and a
        // 20-row list. Row 10 is waited for because a row has no view holder until layout has
        // bound it.
        BoostCalenderActivity calendar = Robolectric.buildActivity(BoostCalenderActivity.class,
                new Intent().putExtra("DATA", day).putExtra("INDEX", 10)).setup().get();
        TabLayout tabs = calendar.findViewById(R.id.tabs);
        assertEquals(19, tabs.getTabCount());
        assertEquals(2, tabs.getSelectedTabPosition());
        RecyclerView list = calendar.findViewById(R.id.boost_rv);
        waitFor(() -> list.findViewHolderForAdapterPosition(10) != null);
        assertEquals(20, list.getAdapter().getItemCount());

        // Selecting tab 3 moves the list so that row 15 gets bound, and clicking that row opens
        // the detail screen.
        tabs.getTabAt(3).select();
        waitFor(() -> list.findViewHolderForAdapterPosition(15) != null);
        list.findViewHolderForAdapterPosition(15).itemView.performClick();
        assertEquals(BoostDetailActivity.class.getName(), nextIntent(calendar).getComponent().getClassName());
    }

    /** Scrolling up into the day before selects that day's tab and leaves the list where it is. */
    @Test
    public void scrollingUpIntoTheDayBeforeKeepsThePlace() {
        BoostModel day = new BoostModel();
        day.setDay("3 DEC");
        BoostCalenderActivity calendar = Robolectric.buildActivity(BoostCalenderActivity.class,
                new Intent().putExtra("DATA", day).putExtra("INDEX", 10)).setup().get();
        RecyclerView list = calendar.findViewById(R.id.boost_rv);
        waitFor(() -> list.findViewHolderForAdapterPosition(10) != null);
        // Scrolls up by exactly one row's height from row 10, so row 9 becomes the first fully
        // visible row.
        list.scrollBy(0, -list.findViewHolderForAdapterPosition(10).itemView.getHeight());
        // A condition that is already true makes waitFor idle the main looper once for 20 ms,
        // letting the scroll listener update the selected tab.
        waitFor(() -> true);
        assertEquals(1, ((TabLayout) calendar.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(9, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void daysSharingAFirstCharacterGetHeadersOfTheirOwn() {
        ArrayList<BoostCalenderModel> rows = new ArrayList<>();
        // "1 DEC" and "12 DEC" both start with '1', so a header id taken from the first character
        // alone would give both days one header.
        for (String name : new String[]{"1 DEC", "12 DEC"}) {
            BoostCalenderModel row = new BoostCalenderModel();
            row.setDay(name);
            rows.add(row);
        }
        // The adapter is built directly with a click listener that does nothing, since only its
        // header ids are needed.
        BoostCalenderAdapter adapter = new BoostCalenderAdapter(RuntimeEnvironment.getApplication(), rows, position -> { });
        assertNotEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
    }

    @Test
    public void boostDetailOpensExpanded() {
        // The bottom sheet is already expanded right after setup, with no extras and no sign-in.
        BoostDetailActivity detail = Robolectric.buildActivity(BoostDetailActivity.class).setup().get();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(detail.findViewById(R.id.bottom_layout_boost_detail));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
    }
}
