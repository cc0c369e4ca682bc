package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvedor.swiftrydedriver.activities.BoostCalenderActivity;
import com.pelvedor.swiftrydedriver.activities.BoostDetailActivity;
import com.pelvedor.swiftrydedriver.models.BoostModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.pelvedor.swiftrydedriver.EarningFragmentTest.nextIntent;
import static org.junit.Assert.assertEquals;

public class BoostCalenderActivityTest extends AppTest {

    @Test
    public void calendarOpensOnTheDayGivenAndItsRowsOpenTheDetail() {
        BoostModel day = new BoostModel();
        day.setDay("3 DEC");
        day.setBoost("1.2x");
        BoostCalenderActivity calendar = Robolectric.buildActivity(BoostCalenderActivity.class,
                new Intent().putExtra("DATA", day).putExtra("INDEX", 10)).setup().get();
        TabLayout tabs = calendar.findViewById(R.id.tabs);
        assertEquals(19, tabs.getTabCount());
        assertEquals(2, tabs.getSelectedTabPosition());
        RecyclerView list = calendar.findViewById(R.id.boost_rv);
        waitFor(() -> list.findViewHolderForAdapterPosition(10) != null);
        assertEquals(20, list.getAdapter().getItemCount());

        tabs.getTabAt(3).select();
        waitFor(() -> list.findViewHolderForAdapterPosition(15) != null);
        list.findViewHolderForAdapterPosition(15).itemView.performClick();
        assertEquals(BoostDetailActivity.class.getName(), nextIntent(calendar).getComponent().getClassName());
    }

    @Test
    public void boostDetailOpensExpanded() {
        BoostDetailActivity detail = Robolectric.buildActivity(BoostDetailActivity.class).setup().get();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(detail.findViewById(R.id.bottom_layout_boost_detail));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
    }
}
