// Stand-in for MPAndroidChart's IBarDataSet (com.github.PhilJay:MPAndroidChart), which no registry reachable
// here serves. It declares what the stand-in BarChart reads from a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();

    int getValueTextColor();
}
