// Stand-in for MPAndroidChart's BarChart (com.github.PhilJay:MPAndroidChart), which no registry reachable here
// serves. It holds just the members this app calls, and draws its bars plainly: each bar in its data set's
// colour, heights scaled to the largest value, the value over each bar and the x-axis labels from the axis's
// formatter. It offers no touch gestures, so the touch and scale switches are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat numberFormat = new DecimalFormat("0.##");
    private Description description = new Description();
    private BarData data;
    private boolean drawValueAboveBar = true;
    private boolean touchEnabled = true;
    private boolean scaleEnabled = true;

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    public void setDrawValueAboveBar(boolean drawValueAboveBar) {
        this.drawValueAboveBar = drawValueAboveBar;
    }

    public Description getDescription() {
        return description;
    }

    /**
     * The description is kept but never drawn by onDraw in this stub, unlike MPAndroidChart, which
     * draws the description's text in a corner of the chart.
     */
    public void setDescription(Description description) {
        this.description = description;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * This stub draws no y axes, grid lines or legend, unlike MPAndroidChart's BarChart, which
     * draws all three by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart draws its no-data text in
        // the middle of the chart.
        if (data == null) {
            return;
        }

        // The extent of the data: x from the first to the last bar, y from zero (or below) to the largest value.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0f, maxY = 0f;
        int entryCount = 0;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
                entryCount++;
            }
        }
        if (entryCount == 0) {
            return;
        }

        XAxis.XAxisPosition position = xAxis.getPosition();
        boolean labelsOnTop = position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.TOP_INSIDE
                || position == XAxis.XAxisPosition.BOTH_SIDED;
        boolean labelsAtBottom = position == XAxis.XAxisPosition.BOTTOM
                || position == XAxis.XAxisPosition.BOTTOM_INSIDE || position == XAxis.XAxisPosition.BOTH_SIDED;
        Paint.FontMetrics font = textPaint.getFontMetrics();
        float lineHeight = font.descent - font.ascent;
        float gap = lineHeight / 3f;

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + (labelsOnTop ? lineHeight + gap : 0f) + (drawValueAboveBar ? lineHeight + gap : 0f);
        float bottom = getHeight() - getPaddingBottom() - (labelsAtBottom ? lineHeight + gap : 0f);
        if (right <= left || bottom <= top) {
            return;
        }

        float halfBar = data.getBarWidth() / 2f;
        float margin = Math.max(0.5f, halfBar);
        float xFrom = minX - margin;
        float xSpan = (maxX + margin) - xFrom;
        float ySpan = maxY - minY == 0f ? 1f : maxY - minY;
        float xScale = (right - left) / xSpan;
        float yScale = (bottom - top) / ySpan;

        for (IBarDataSet set : data.getDataSets()) {
            barPaint.setColor(set.getColor());
            textPaint.setColor(set.getValueTextColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float barLeft = left + (entry.getX() - halfBar - xFrom) * xScale;
                float barRight = left + (entry.getX() + halfBar - xFrom) * xScale;
                float barTop = bottom - (Math.max(entry.getY(), 0f) - minY) * yScale;
                float barBottom = bottom - (Math.min(entry.getY(), 0f) - minY) * yScale;
                canvas.drawRect(barLeft, barTop, barRight, barBottom, barPaint);

                float valueBaseline = drawValueAboveBar ? barTop - gap - font.descent : barTop + gap - font.ascent;
                canvas.drawText(numberFormat.format(entry.getY()), (barLeft + barRight) / 2f, valueBaseline, textPaint);
            }
        }

        // Axis labels from the first bar's x onwards, one every granularity step.
        textPaint.setColor(Color.DKGRAY);
        IAxisValueFormatter formatter = xAxis.getValueFormatter();
        float step = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
        int labelCount = (int) Math.floor((maxX - minX) / step + 1e-4) + 1;
        for (int i = 0; i < labelCount; i++) {
            float value = minX + i * step;
            String label = formatter != null ? formatter.getFormattedValue(value, xAxis) : numberFormat.format(value);
            float x = left + (value - xFrom) * xScale;
            if (labelsOnTop) {
                canvas.drawText(label, x, getPaddingTop() - font.ascent, textPaint);
            }
            if (labelsAtBottom) {
                canvas.drawText(label, x, getHeight() - getPaddingBottom() - font.descent, textPaint);
            }
        }
    }
}
