/*
 * Small replacement for MPAndroidChart's CombinedChart, written from this app's calls
 * (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Draws bar and line data in one plotting area: the x axis with its labels and limit lines
 * below, a y axis on each side (each data set is scaled to the one it depends on), optional
 * horizontal grid lines and a legend. Nothing is drawn until data is set.
 * <p>
 * Highlighting and zooming by touch do not exist in this replacement; their settings are only
 * kept.
 */
public class CombinedChart extends View {

    /**
     * Only BAR and LINE exist in this stub; MPAndroidChart's DrawOrder also has BUBBLE, CANDLE and
     * SCATTER.
     */
    public enum DrawOrder {
        BAR,
        LINE
    }

    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final int GRID_LINE_COLOR = Color.rgb(220, 220, 220);
    private static final int BAR_SHADOW_COLOR = Color.rgb(215, 215, 215);
    private static final int LEGEND_TEXT_COLOR = Color.BLACK;
    private static final float TEXT_SIZE_SP = 10f;
    private static final int MAX_Y_LABELS = 6;
    private static final int MAX_LABELS = 200;
    // Room left above and below the data when an axis end follows the data.
    private static final float AUTO_SPACE = 0.1f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private CombinedData data;
    private DrawOrder[] drawOrder = new DrawOrder[]{DrawOrder.BAR, DrawOrder.LINE};
    /**
     * The grid background is on by default in this stub, unlike MPAndroidChart, where it is off
     * until setDrawGridBackground(true).
     */
    private boolean drawGridBackground = true;
    private boolean drawBarShadow;
    private boolean highlightFullBarEnabled;
    private boolean highlightPerDragEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private float maxHighlightDistance = 500f;
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * onDraw never draws the description in this stub; MPAndroidChart draws an enabled
     * description's text in the bottom right corner of the chart.
     */
    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    public CombinedData getData() {
        return data;
    }

    /**
     * Kinds drawn later lie on top of those drawn earlier; a kind left out is not drawn.
     */
    public void setDrawOrder(DrawOrder[] order) {
        // In this stub a null order becomes an empty order, so nothing is drawn. MPAndroidChart
        // ignores a null or empty order and keeps the previous one.
        this.drawOrder = order != null ? order.clone() : new DrawOrder[0];
        invalidate();
    }

    /**
     * Fills the plotting area with light grey.
     */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    /**
     * Draws a grey column behind each bar, over the whole height.
     */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
        invalidate();
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        this.highlightFullBarEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public void setMaxHighlightDistance(float distDp) {
        this.maxHighlightDistance = distDp;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    /*** drawing ***/

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // With no data this stub draws nothing. MPAndroidChart instead draws its no-data text, "No
        // chart data available." by default.
        if (data == null || width <= 0 || height <= 0) {
            return;
        }
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, getResources().getDisplayMetrics()));
        textPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float gap = dp(4);
        float margin = dp(8);

        List<LegendItem> legendItems = legend.isEnabled() ? legendItems(width * 0.5f) : Collections.<LegendItem>emptyList();
        float legendHeight = legendHeight(legendItems, textHeight);

        float top = getPaddingTop() + margin;
        if (!legendItems.isEmpty() && !legend.isDrawInsideEnabled()) {
            top += legendHeight + gap;
        }
        float bottom = height - getPaddingBottom() - margin;
        // In this stub the x labels always sit below the plotting area. MPAndroidChart places them
        // by the x axis' position setting, which is TOP by default.
        if (xAxis.isDrawLabelsEnabled()) {
            bottom -= textHeight + gap;
        }

        float[] leftRange = yRange(axisLeft, YAxis.AxisDependency.LEFT);
        float[] rightRange = yRange(axisRight, YAxis.AxisDependency.RIGHT);
        int maxYLabels = Math.max(2, Math.min(MAX_Y_LABELS, (int) ((bottom - top) / (textHeight * 2f))));
        float leftStep = labelStep(leftRange[1] - leftRange[0], maxYLabels, axisLeft.getGranularity());
        float rightStep = labelStep(rightRange[1] - rightRange[0], maxYLabels, axisRight.getGranularity());
        List<Float> leftValues = labelValues(leftRange, leftStep);
        List<Float> rightValues = labelValues(rightRange, rightStep);
        List<String> leftLabels = formatLabels(axisLeft, leftValues, leftStep);
        List<String> rightLabels = formatLabels(axisRight, rightValues, rightStep);

        float left = getPaddingLeft() + margin;
        if (axisLeft.isDrawLabelsEnabled()) {
            left += widest(leftLabels) + gap;
        }
        float right = width - getPaddingRight() - margin;
        if (axisRight.isDrawLabelsEnabled()) {
            right -= widest(rightLabels) + gap;
        }
        RectF content = new RectF(left, top, right, bottom);
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        // X labels: the smallest step whose labels fit side by side in the plotting width.
        float[] xRange = xRange();
        List<Float> xValues;
        List<String> xLabels;
        float xStep;
        int maxXLabels = Math.max(1, Math.min(MAX_LABELS, (int) (content.width() / dp(16))));
        while (true) {
            xStep = labelStep(xRange[1] - xRange[0], maxXLabels, xAxis.getGranularity());
            xValues = labelValues(xRange, xStep);
            xLabels = formatLabels(xAxis, xValues, xStep);
            if (maxXLabels <= 1 || xValues.size() * (widest(xLabels) + gap) <= content.width()) {
                break;
            }
            maxXLabels = Math.min(maxXLabels - 1, xValues.size() - 1);
        }

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(content, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(GRID_LINE_COLOR);
        paint.setPathEffect(null);
        if (axisLeft.isDrawGridLinesEnabled()) {
            for (float value : leftValues) {
                float y = toY(value, leftRange, content);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        if (axisRight.isDrawGridLinesEnabled()) {
            for (float value : rightValues) {
                float y = toY(value, rightRange, content);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        if (xAxis.isDrawGridLinesEnabled()) {
            for (float value : xValues) {
                float x = toX(value, xRange, content);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }

        // This stub draws limit lines before the data, so they lie under it, and never draws their
        // labels. MPAndroidChart draws limit lines over the data by default, together with their
        // label text.
        drawLimitLines(canvas, xRange, content);

        canvas.save();
        canvas.clipRect(content);
        for (DrawOrder order : drawOrder) {
            if (order == DrawOrder.BAR) {
                drawBars(canvas, xRange, leftRange, rightRange, content);
            } else if (order == DrawOrder.LINE) {
                drawLines(canvas, xRange, leftRange, rightRange, content);
            }
        }
        canvas.restore();

        // Axis lines.
        paint.setStyle(Paint.Style.STROKE);
        // This stub always draws all three axis lines. MPAndroidChart draws each one only while
        // that axis has its draw-axis-line setting on.
        paint.setStrokeWidth(dp(1));
        paint.setPathEffect(null);
        paint.setColor(xAxis.getAxisLineColor());
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        paint.setColor(axisLeft.getAxisLineColor());
        canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        paint.setColor(axisRight.getAxisLineColor());
        canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);

        // Axis labels.
        if (xAxis.isDrawLabelsEnabled()) {
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = content.bottom + gap - fm.ascent;
            for (int i = 0; i < xValues.size(); i++) {
                canvas.drawText(xLabels.get(i), toX(xValues.get(i), xRange, content), baseline, textPaint);
            }
        }
        float centreToBaseline = -(fm.ascent + fm.descent) / 2f;
        if (axisLeft.isDrawLabelsEnabled()) {
            textPaint.setColor(axisLeft.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < leftValues.size(); i++) {
                canvas.drawText(leftLabels.get(i), content.left - gap, toY(leftValues.get(i), leftRange, content) + centreToBaseline, textPaint);
            }
        }
        if (axisRight.isDrawLabelsEnabled()) {
            textPaint.setColor(axisRight.getTextColor());
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < rightValues.size(); i++) {
                canvas.drawText(rightLabels.get(i), content.right + gap, toY(rightValues.get(i), rightRange, content) + centreToBaseline, textPaint);
            }
        }

        // In this stub the legend is always placed at the top right. MPAndroidChart places it by
        // the legend's alignment and orientation settings, which default to a horizontal row at
        // the bottom left.
        if (!legendItems.isEmpty()) {
            // Top right: inside the plotting area, or above it when drawn outside.
            float legendRight = legend.isDrawInsideEnabled() ? content.right - gap : width - getPaddingRight() - margin;
            float legendTop = legend.isDrawInsideEnabled() ? content.top + gap : getPaddingTop() + margin;
            drawLegend(canvas, legendItems, legendRight, legendTop, textHeight, fm);
        }
    }

    private void drawLimitLines(Canvas canvas, float[] xRange, RectF content) {
        paint.setStyle(Paint.Style.STROKE);
        for (LimitLine limitLine : xAxis.getLimitLines()) {
            float x = toX(limitLine.getLimit(), xRange, content);
            if (x < content.left || x > content.right) {
                continue;
            }
            paint.setColor(limitLine.getLineColor());
            paint.setStrokeWidth(dp(limitLine.getLineWidth()));
            paint.setPathEffect(limitLine.isDashedLineEnabled()
                    ? new DashPathEffect(new float[]{dp(limitLine.getDashLineLength()), dp(limitLine.getDashSpaceLength())}, dp(limitLine.getDashPhase()))
                    : null);
            path.reset();
            path.moveTo(x, content.top);
            path.lineTo(x, content.bottom);
            canvas.drawPath(path, paint);
        }
        paint.setPathEffect(null);
    }

    private void drawBars(Canvas canvas, float[] xRange, float[] leftRange, float[] rightRange, RectF content) {
        BarData barData = data.getBarData();
        if (barData == null) {
            return;
        }
        float halfWidth = barData.getBarWidth() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        if (drawBarShadow) {
            paint.setColor(BAR_SHADOW_COLOR);
            for (BarDataSet set : barData.getDataSets()) {
                for (BarEntry entry : set.getEntries()) {
                    canvas.drawRect(toX(entry.getX() - halfWidth, xRange, content), content.top,
                            toX(entry.getX() + halfWidth, xRange, content), content.bottom, paint);
                }
            }
        }
        for (BarDataSet set : barData.getDataSets()) {
            float[] yRange = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            List<Integer> colors = set.getColors();
            for (BarEntry entry : set.getEntries()) {
                float barLeft = toX(entry.getX() - halfWidth, xRange, content);
                float barRight = toX(entry.getX() + halfWidth, xRange, content);
                float[] vals = entry.getYVals();
                // Positive values stack upwards from 0, negative ones downwards.
                float positive = 0;
                float negative = 0;
                for (int i = 0; i < vals.length; i++) {
                    float from;
                    float to;
                    if (vals[i] >= 0) {
                        from = positive;
                        to = positive + vals[i];
                        positive = to;
                    } else {
                        from = negative;
                        to = negative + vals[i];
                        negative = to;
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colors.get(i % colors.size()));
                    canvas.drawRect(barLeft, toY(Math.max(from, to), yRange, content), barRight, toY(Math.min(from, to), yRange, content), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, entry.getY(), (barLeft + barRight) / 2f, toY(positive, yRange, content) - dp(2));
                }
            }
        }
    }

    private void drawLines(Canvas canvas, float[] xRange, float[] leftRange, float[] rightRange, RectF content) {
        LineData lineData = data.getLineData();
        if (lineData == null) {
            return;
        }
        for (LineDataSet set : lineData.getDataSets()) {
            float[] yRange = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            List<Entry> entries = new ArrayList<>(set.getEntries());
            Collections.sort(entries, (a, b) -> Float.compare(a.getX(), b.getX()));
            if (entries.isEmpty()) {
                continue;
            }
            // LINEAR, the only mode: straight segments from point to point.
            path.reset();
            for (int i = 0; i < entries.size(); i++) {
                float x = toX(entries.get(i).getX(), xRange, content);
                float y = toY(entries.get(i).getY(), yRange, content);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(null);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColors().get(0));
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            float radius = dp(set.getCircleRadius());
            for (Entry entry : entries) {
                float x = toX(entry.getX(), xRange, content);
                float y = toY(entry.getY(), yRange, content);
                if (radius > 0) {
                    canvas.drawCircle(x, y, radius, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, entry.getY(), x, y - radius - dp(2));
                }
            }
        }
    }

    private void drawValue(Canvas canvas, float value, float x, float baseline) {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(value == Math.rint(value) ? String.format(Locale.getDefault(), "%.0f", value) : String.format(Locale.getDefault(), "%.1f", value), x, baseline, textPaint);
    }

    /*** legend ***/

    private static class LegendItem {
        final List<Integer> colors;
        final List<String> lines;

        LegendItem(List<Integer> colors, List<String> lines) {
            this.colors = colors;
            this.lines = lines;
        }
    }

    private List<LegendItem> legendItems(float maxLabelWidth) {
        List<LegendItem> items = new ArrayList<>();
        for (DrawOrder order : drawOrder) {
            List<? extends DataSet<?>> sets = null;
            if (order == DrawOrder.BAR && data.getBarData() != null) {
                sets = data.getBarData().getDataSets();
            } else if (order == DrawOrder.LINE && data.getLineData() != null) {
                sets = data.getLineData().getDataSets();
            }
            if (sets == null) {
                continue;
            }
            for (DataSet<?> set : sets) {
                String label = set.getLabel() != null ? set.getLabel() : "";
                items.add(new LegendItem(set.getColors(), legend.isWordWrapEnabled() ? wrap(label, maxLabelWidth) : Collections.singletonList(label)));
            }
        }
        return items;
    }

    private List<String> wrap(String text, float maxWidth) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && textPaint.measureText(candidate) > maxWidth) {
                lines.add(line);
                line = word;
            } else {
                line = candidate;
            }
        }
        lines.add(line);
        return lines;
    }

    private float legendHeight(List<LegendItem> items, float textHeight) {
        float height = 0;
        for (LegendItem item : items) {
            height += item.lines.size() * textHeight + dp(2);
        }
        return height;
    }

    private void drawLegend(Canvas canvas, List<LegendItem> items, float right, float top, float textHeight, Paint.FontMetrics fm) {
        float formSize = dp(8);
        float formSpace = dp(2);
        float formToText = dp(4);
        // One row per data set, all rows right-aligned to the same edge.
        float blockWidth = 0;
        for (LegendItem item : items) {
            float textWidth = widest(item.lines);
            blockWidth = Math.max(blockWidth, item.colors.size() * (formSize + formSpace) + formToText + textWidth);
        }
        float left = right - blockWidth;
        float y = top;
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        textPaint.setColor(LEGEND_TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (LegendItem item : items) {
            float x = left;
            float formTop = y + (textHeight - formSize) / 2f;
            for (int color : item.colors) {
                paint.setColor(color);
                canvas.drawRect(x, formTop, x + formSize, formTop + formSize, paint);
                x += formSize + formSpace;
            }
            x += formToText;
            for (String line : item.lines) {
                canvas.drawText(line, x, y - fm.ascent, textPaint);
                y += textHeight;
            }
            y += dp(2);
        }
    }

    /*** scaling ***/

    private float[] xRange() {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        BarData barData = data.getBarData();
        if (barData != null) {
            float halfWidth = barData.getBarWidth() / 2f;
            for (BarDataSet set : barData.getDataSets()) {
                for (BarEntry entry : set.getEntries()) {
                    min = Math.min(min, entry.getX() - halfWidth);
                    max = Math.max(max, entry.getX() + halfWidth);
                }
            }
        }
        LineData lineData = data.getLineData();
        if (lineData != null) {
            for (LineDataSet set : lineData.getDataSets()) {
                for (Entry entry : set.getEntries()) {
                    min = Math.min(min, entry.getX());
                    max = Math.max(max, entry.getX());
                }
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        return finishRange(xAxis, min, max, 0);
    }

    private float[] yRange(YAxis axis, YAxis.AxisDependency dependency) {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        BarData barData = data.getBarData();
        if (barData != null) {
            for (BarDataSet set : barData.getDataSets()) {
                if (set.getAxisDependency() != dependency) {
                    continue;
                }
                for (BarEntry entry : set.getEntries()) {
                    // Bars stand on 0.
                    float positive = 0;
                    float negative = 0;
                    for (float val : entry.getYVals()) {
                        if (val >= 0) {
                            positive += val;
                        } else {
                            negative += val;
                        }
                    }
                    min = Math.min(min, negative);
                    max = Math.max(max, positive);
                }
            }
        }
        LineData lineData = data.getLineData();
        if (lineData != null) {
            for (LineDataSet set : lineData.getDataSets()) {
                if (set.getAxisDependency() != dependency) {
                    continue;
                }
                for (Entry entry : set.getEntries()) {
                    min = Math.min(min, entry.getY());
                    max = Math.max(max, entry.getY());
                }
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        return finishRange(axis, min, max, AUTO_SPACE);
    }

    /**
     * Applies the axis' fixed ends; an end that follows the data gets space * range of room
     * (never crossing 0 when the data does not). The result always spans more than nothing.
     */
    private static float[] finishRange(AxisBase axis, float dataMin, float dataMax, float space) {
        float room = (dataMax - dataMin) * space;
        if (room == 0) {
            room = Math.abs(dataMax) * space;
        }
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin - room;
        if (!axis.isAxisMinCustom() && dataMin >= 0 && min < 0) {
            min = 0;
        }
        float max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : dataMax + room;
        if (!axis.isAxisMaxCustom() && dataMax <= 0 && max > 0) {
            max = 0;
        }
        if (max <= min) {
            if (axis.isAxisMaxCustom() && !axis.isAxisMinCustom()) {
                min = max - 1;
            } else {
                max = min + 1;
            }
        }
        return new float[]{min, max};
    }

    private static float toX(float value, float[] range, RectF content) {
        return content.left + (value - range[0]) / (range[1] - range[0]) * content.width();
    }

    private static float toY(float value, float[] range, RectF content) {
        return content.bottom - (value - range[0]) / (range[1] - range[0]) * content.height();
    }

    /*** labels ***/

    /**
     * A round step (1, 2 or 5 times a power of ten) giving at most about maxCount labels, and no
     * smaller than the granularity.
     */
    private static float labelStep(float range, int maxCount, float granularity) {
        double raw = range / Math.max(1, maxCount);
        double step = 1;
        if (raw > 0 && !Double.isInfinite(raw) && !Double.isNaN(raw)) {
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double normal = raw / magnitude;
            step = (normal <= 1 ? 1 : normal <= 2 ? 2 : normal <= 5 ? 5 : 10) * magnitude;
        }
        if (granularity > 0 && step < granularity) {
            step = granularity;
        }
        return (float) step;
    }

    private static List<Float> labelValues(float[] range, float step) {
        List<Float> values = new ArrayList<>();
        double epsilon = step * 1e-4;
        double first = Math.ceil((range[0] - epsilon) / step) * step;
        for (int i = 0; i < MAX_LABELS; i++) {
            double value = first + i * step;
            if (value > range[1] + epsilon) {
                break;
            }
            values.add((float) value);
        }
        return values;
    }

    private static List<String> formatLabels(AxisBase axis, List<Float> values, float step) {
        ValueFormatter formatter = axis.getValueFormatter();
        int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step));
        String format = "%." + decimals + "f";
        List<String> labels = new ArrayList<>(values.size());
        for (float value : values) {
            String label = formatter != null ? formatter.getFormattedValue(value) : String.format(Locale.getDefault(), format, value);
            labels.add(label != null ? label : "");
        }
        return labels;
    }

    private float widest(List<String> texts) {
        float widest = 0;
        for (String text : texts) {
            widest = Math.max(widest, textPaint.measureText(text));
        }
        return widest;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
