// Stand-in for MPAndroidChart's AxisBase (com.github.PhilJay:MPAndroidChart), which no registry reachable here
// serves. It holds just the members this app calls: the label formatter and the step between labels.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {

    private IAxisValueFormatter valueFormatter;
    private float granularity = 1f;

    public IAxisValueFormatter getValueFormatter() {
        // Null until set here; the library's getter creates a default formatter instead.
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** The smallest step between two axis labels, in axis units. */
    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }
}
