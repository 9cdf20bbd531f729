/*
 * Android XYPlot view that draws one time-stamped numeric series as a gradient-filled line, with
 * drag-to-pan and pinch-to-zoom along the time axis and a tooltip for the data point nearest the
 * finger. setPoints takes raw points timed in milliseconds and smooths runs of close values with a
 * B-spline through resampleSegment. It wraps the result in DataSeries, which reports time in
 * seconds, and sets the first 24-hour window, the tick steps and the value range. panDomain and
 * zoomDomain move the shared window fields domainMin and domainMax inside the data limits, and
 * updateDomainTicks picks hour steps aligned to local midnight. onTouch routes gestures,
 * showNearestPoint adds a ToolTipMarker, and onDraw draws each marker because the widget's own
 * marker drawing is off; setPoints must run first, since the limits and dataPoints come from it.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.Plot;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.ui.YPositionMetric;
import com.androidplot.util.FontUtils;
import com.androidplot.util.Mapping;
import com.androidplot.util.PixelUtils;
import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import com.graphbuilder.curve.BSpline;
import com.graphbuilder.curve.ControlPath;
import com.graphbuilder.curve.GroupIterator;
import com.graphbuilder.curve.MultiPath;
import com.graphbuilder.curve.Point;

import java.io.Serializable;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * TimeSeriesChart can be used to plot numeric data over time.
 */
public class TimeSeriesChart extends XYPlot implements View.OnTouchListener {


    /**
     * PointHolder is used to hold data points.
     */
    static class PointHolder implements Serializable {
        /**
         * Array of points carried as one Serializable value; nothing in this class reads it.
         */
        DataPoint[] res;
    }

    /**
     *  Data point.
     */
    static class DataPoint implements Serializable {
        /**
         * t is an epoch time in milliseconds; DataSeries divides it by 1000, so the plot's x axis
         * is in seconds.
         */
        long t; //milliseconds
        double v;
    }

    /**
     * DataSeries is used to plot data points on TimeSeriesChart.
     */
    static class DataSeries implements XYSeries {

        /**
         * Stored as given, not copied; size, getX and getY index straight into it.
         */
        DataPoint[] points;

        // encapsulate an array of DataPoints and return them on request by calling getX() and getY()
        DataSeries(DataPoint[] pt) {
            points = pt;
        }

        public int size() {
            return points.length;
        }

        public Number getX(int index) {
            // Integer division drops the milliseconds, so 1500 ms plots at x = 1 s.
            return points[index].t / 1000L;
        }

        public Number getY(int index) {
            return points[index].v;
        }

        public String getTitle() {
            return "";
        }

        /**
         * Returns 0.0 for an empty array, so an empty series reads as a flat range at zero.
         */
        double maxValue() {
            if (points.length == 0)
                return 0.0;
            double max = points[0].v;
            for (int i = 0; i < points.length; i++) {
                if (points[i].v > max)
                    max = points[i].v;
            }
            return max;
        }

        double minValue() {
            if (points.length == 0)
                return 0.0;
            double min = points[0].v;
            for (int i = 0; i < points.length; i++) {
                if (points[i].v < min)
                    min = points[i].v;
            }
            return min;
        }
    }


    /**
     * Used to format range values for display.
     */
    class RangeFormat extends Format {

        /**
         * The number of decimals follows rangeExponent, which setPoints sets from the tick step.
         * For example, rangeExponent -2 builds the pattern "%1$,.2f" and 3.14159 prints as "3.14",
         * while any exponent of 0 or more truncates to an int with grouping, so 1234.7 prints as
         * "1,234"; the unit is appended with no space.
         */
        public StringBuffer format(Object object, StringBuffer buffer,
                                   FieldPosition field) {
            double d = (Double) object;
            if (rangeExponent >= 0)
                buffer.append(String.format("%,d", (int) d));
            else
                buffer.append(String.format("%1$,." + -rangeExponent + "f", d));
            buffer.append(rangeUnit);
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Labels are only formatted, never parsed back, so this returns null.
            return null;
        }
    }

    /**
     * Used to format domain values for display
     */
    class DomainFormat extends Format {

        /**
         * The value is the x axis in seconds and is turned back into milliseconds for Date. A tick
         * at local hour 0 shows the day and month, as "05.03", and any other tick shows the
         * locale's short time.
         */
        public StringBuffer format(Object object, StringBuffer buffer,
                                   FieldPosition field) {
            Double n = (Double) object;
            Date date = new Date((long) (n.doubleValue() * 1000));

            if (date.getHours() == 0)
                buffer.append(String.format("%02d.%02d", date.getDate(), date.getMonth() + 1));
            else
                buffer.append(timeFormat.format(date));

            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    }

    /**
     * timeFormat is the locale time format, used by both the axis labels and the tooltip.
     */
    java.text.DateFormat timeFormat;
    java.text.DateFormat dateFormat;

    /**
     * rangeExponent is the power of ten of the current range step, written by setPoints and read
     * by RangeFormat; rangeUnit is appended after every value label and tooltip value.
     */
    int rangeExponent;
    String rangeUnit;
    /**
     * Set by zoomDomain and cleared on ACTION_DOWN, so ACTION_UP recomputes domain ticks only
     * after a zoom.
     */
    boolean domainChanged;

    LineAndPointFormatter seriesFormatter;
    /**
     * touchMode is 0 before any touch, 1 while one finger pans and 2 once a pinch starts.
     */
    PointF lastTouch;
    float panDelta;
    float lastPinchDistance;
    int touchMode = 0;
    float zoomFactor;

    /**
     * Limits are the first and last x of the smoothed series, in seconds; domainMin and domainMax
     * are the visible window, kept inside them by pan and zoom.
     */
    long domainLowerLimit;
    long domainUpperLimit;
    long domainMax;
    long domainMin;
    Paint markerPaint;
    Paint markerStrokePaint;
    Paint labelPaint;
    /**
     * Raw points as passed to setPoints, before smoothing; the tooltip searches these so it shows
     * real readings.
     */
    DataPoint[] dataPoints;

    /**
     * Sets up label sizes and formats, theme-based paints, the gradient-filled series formatter
     * and the touch listener; no data is plotted until setPoints runs.
     */
    public TimeSeriesChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);

        // Fonts
        getGraphWidget().getRangeLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        // All four axis label paints are sized here, though several are replaced by new paints
        // further down.
        getGraphWidget().getRangeOriginLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        getGraphWidget().getDomainOriginLabelPaint().setTextSize(PixelUtils.dpToPix(12));

        // Formats
        setDomainValueFormat(new DomainFormat());
        setRangeValueFormat(new RangeFormat());

        // Grid
        getLegendWidget().setVisible(false);
        getGraphWidget().setMargins(0, 0, 0, 0);
        getGraphWidget().setMarginBottom(PixelUtils.dpToPix(16));
        getGraphWidget().setMarginLeft(PixelUtils.dpToPix(1));
        // 0.6.1's AxisValueLabelFormatter has no per-value paint: midnight labels get labelPaint through the label paint map
        getGraphWidget().setDomainLabelPaintMap(
                new Mapping<Paint, Number>() {
                    // The name labelPaint here is the field, because the local of the same name is
                    // declared later; the field is read at each call, so it picks up the centered
                    // 14 dp paint assigned below.
                    public Paint get(Number d) {
                        return new Date(d.longValue() * 1000).getHours() == 0 ? labelPaint : null;
                    }
                });

        markerPaint = new Paint();
        markerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(getResources().getColor(R.color.colorPoint));
        markerPaint.setStyle(Paint.Style.STROKE);

        markerStrokePaint = new Paint();
        markerStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        markerStrokePaint.setColor(getResources().getColor(R.color.colorPoint));
        markerStrokePaint.setStyle(Paint.Style.STROKE);
        markerStrokePaint.setStrokeWidth(3);

        // The same background paint is set on the plot, the graph widget and the grid, so the view
        // shows one uniform theme color.
        int backColor = Utils.getThemeColor(context, android.R.attr.colorBackground, android.R.color.white);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(backColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        setBackgroundPaint(backgroundPaint);
        XYGraphWidget graphWidget = getGraphWidget();
        graphWidget.setBackgroundPaint(backgroundPaint);
        graphWidget.setGridBackgroundPaint(backgroundPaint);

        int textColor = Utils.getThemeColor(context, android.R.attr.textColorPrimary, android.R.color.black);

        Paint gridPaint = new Paint();
        gridPaint.setColor(context.getResources().getColor(android.R.color.darker_gray));
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);

        // This local paint serves the range labels, right-aligned so values line up against the
        // grid; the field of the same name is a separate paint.
        Paint labelPaint = new Paint();
        labelPaint.setColor(textColor);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(PixelUtils.dpToPix(13));
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        Paint domainLabelPaint = new Paint();
        domainLabelPaint.setColor(context.getResources().getColor(android.R.color.darker_gray));
        domainLabelPaint.setAntiAlias(true);
        domainLabelPaint.setTextSize(PixelUtils.dpToPix(12));
        domainLabelPaint.setTextAlign(Paint.Align.CENTER);

        // Centered and a little larger than the other labels, this paint marks the midnight ticks
        // that the mapping above returns it for.
        this.labelPaint = new Paint();
        this.labelPaint.setColor(textColor);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextSize(PixelUtils.dpToPix(14));
        this.labelPaint.setTextAlign(Paint.Align.CENTER);

        graphWidget.setRangeGridLinePaint(gridPaint);
        graphWidget.setDomainGridLinePaint(gridPaint);
        graphWidget.setRangeSubGridLinePaint(gridPaint);
        graphWidget.setDomainOriginLinePaint(gridPaint);
        graphWidget.setRangeOriginLinePaint(gridPaint);

        // Calls after the grid line setters override them, so the domain origin line ends up drawn
        // with the domain label paint.
        graphWidget.setDomainOriginLinePaint(domainLabelPaint);
        graphWidget.setRangeOriginLinePaint(gridPaint);
        graphWidget.setDomainOriginLabelPaint(domainLabelPaint);

        graphWidget.setRangeOriginLabelPaint(labelPaint);
        graphWidget.setDomainLabelPaint(domainLabelPaint);
        graphWidget.setRangeLabelPaint(labelPaint);

        int lineColor = Utils.getThemeColor(context, R.attr.colorAccent, R.color.colorAccent);
        // The fill is the accent color at alpha 192; fillColor2 is fully transparent white, the
        // far end of the gradient.
        int fillColor = Color.argb(192, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));
        int fillColor2 = Color.argb(0, 255, 255, 255);
        // 0.6.1's formatter has no fill-path hook: the gradient is set where its renderer draws the path
        class GradientRenderer extends LineAndPointRenderer<LineAndPointFormatter> {
            GradientRenderer(XYPlot plot) {
                super(plot);
            }

            @Override
            protected void renderPath(Canvas canvas, RectF plotArea, Path path, PointF firstPoint, PointF lastPoint, LineAndPointFormatter formatter) {
                // Bounds come from the path clipped to the view size, so the gradient starts at
                // the highest filled point and fades to transparent at the plot's bottom edge. A
                // new shader is built on every draw, because the path's top moves as the window
                // pans or the data changes.
                Region clip = new Region(0, 0, getWidth(), getHeight());
                Region dest = new Region();
                dest.setPath(path, clip);
                Rect rect = dest.getBounds();
                LinearGradient shader = new LinearGradient(rect.left, rect.top, rect.left, plotArea.bottom, fillColor, fillColor2, Shader.TileMode.MIRROR);
                seriesFormatter.getFillPaint().setShader(shader);
                super.renderPath(canvas, plotArea, path, firstPoint, lastPoint, formatter);
            }
        }
        // Both overrides are needed: the plot groups series under the renderer class and then
        // creates an instance, and each must point at GradientRenderer for the gradient to be
        // applied.
        seriesFormatter = new LineAndPointFormatter(lineColor, null, fillColor, null) {
            // the plot hands a renderer the series registered under this class: the renderer's own
            @Override
            public Class<? extends SeriesRenderer> getRendererClass() {
                return GradientRenderer.class;
            }

            @Override
            public SeriesRenderer getRendererInstance(XYPlot plot) {
                return new GradientRenderer(plot);
            }
        };

        // Margins are set again after the earlier grid setup; these later values are the ones that
        // hold.
        setPlotMargins(0, 0, 0, 0);
        getGraphWidget().setMargins(0, 0, 0, 0);
        getGraphWidget().setMarginLeft(0);
        getGraphWidget().setMarginRight(PixelUtils.dpToPix(2));
        setBorderStyle(Plot.BorderStyle.NONE, null, null);
        getGraphWidget().setDrawMarkersEnabled(false); // onDraw draws the tooltip marker
        setOnTouchListener(this);
    }

    /**
     * Turns a pixel drag into seconds using the current window. With a span of 86400 s, a width of
     * 1080 px and delta 10, d = 800 s, so the window moves 800 s later. Each end is clamped so the
     * window stays inside the data limits, and no redraw happens when the clamp leaves d at zero.
     */
    private void panDomain(float delta) {

        long d = (long) ((float) (domainMax - domainMin) / (float) (getWidth()) * delta);
        if (domainMax + d > domainUpperLimit)
            d = domainUpperLimit - domainMax;
        if (domainMin + d < domainLowerLimit)
            d = domainLowerLimit - domainMin;
        if (d == 0)
            return;

        domainMin += d;
        domainMax += d;

        setDomainBoundaries(domainMin, domainMax, BoundaryMode.FIXED);
        postInvalidate();
    }

    /**
     * Euclidean distance between the first two pointers; callers check that at least two are down.
     */
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * factor is the current span in days, and k the new span in days, scaled by delta and clamped
     * to between 0.05 and 30 days and then to the whole data span. For example, spreading two
     * fingers from 100 to 200 px gives delta 0.5, so a one-day window becomes 12 hours about the
     * same center. A window pushed past a limit is shifted back whole rather than cut.
     */
    private void zoomDomain(float delta) {
        long size = domainMax - domainMin;
        double factor = (double) size / (24 * 3600);
        double k = factor * (double) delta;
        if (k > 30)
            k = 30;
        if (k < 0.05)
            k = 0.05;
        if (k > (double) (domainUpperLimit - domainLowerLimit) / (24 * 3600))
            k = (double) (domainUpperLimit - domainLowerLimit) / (24 * 3600);
        if (k == factor)
            return;
        long center = (domainMax + domainMin) / 2;
        // newSize is half the span: 12 h times k on each side of center gives a full width of k
        // days.
        long newSize = (long) (12 * 3600 * k);
        domainMin = center - newSize;
        domainMax = center + newSize;
        if (domainMin < domainLowerLimit) {
            domainMax += (domainLowerLimit - domainMin);
            domainMin = domainLowerLimit;
        }
        if (domainMax > domainUpperLimit) {
            domainMin -= (domainMax - domainUpperLimit);
            domainMax = domainUpperLimit;
        }

        setDomainBoundaries(domainMin, domainMax, BoundaryMode.FIXED);
        postInvalidate();
        domainChanged = true;
    }

    /**
     * Finds the raw point whose time is nearest the touch and shows it as a tooltip marker.
     */
    protected void showNearestPoint(float touchX) {
        try {
            // ACTION_DOWN sets touchDownX to Integer.MAX_VALUE, so delta is far above 5 for any
            // real touch and the tooltip is built on every down and move.
            float delta = touchX - touchDownX;
            if (delta < 0)
                delta = -delta;
            if (delta < 5)
                return;
            // getXVal gives seconds, so the result is scaled to milliseconds to compare with
            // DataPoint.t.
            double time = getGraphWidget().getXVal(touchX) * 1000;
            DataPoint dataPoint = null;
            double distance = Double.MAX_VALUE;
            // Linear scan; on a tie the earlier point is kept. A null or empty dataPoints leaves
            // no point to use, and the exception is caught below, so nothing is shown.
            for (DataPoint pt : dataPoints) {
                double d = Math.abs((double) pt.t - time);
                if (d < distance) {
                    dataPoint = pt;
                    distance = d;
                }
            }
            Date date = new Date(dataPoint.t);
            String toolTip = timeFormat.format(date) + " ";
            toolTip += String.format("%.2f", dataPoint.v);
            toolTip += rangeUnit;

            // Values are flipped so that larger values sit higher; the pixel is measured from the
            // grid's top, which matches YLayoutStyle.ABSOLUTE_FROM_TOP.
            float y = ValPixConverter.valToPix(dataPoint.v, getCalculatedMinY().doubleValue(), getCalculatedMaxY().doubleValue(), getGraphWidget().getGridRect().height(), true);
            // Removing the old markers first keeps only one tooltip on screen.
            removeXMarkers();
            addMarker(new ToolTipMarker(dataPoint.t / 1000L, toolTip, new YPositionMetric(y, YLayoutStyle.ABSOLUTE_FROM_TOP), markerPaint, markerStrokePaint) {
                @Override
                public void drawMarkerText(Canvas canvas, String text, float x, RectF rectF) {
                    // Draws a hollow circle on the point and then a rounded white box holding the
                    // text; rectF is the grid rectangle passed in by onDraw.
                    float y = rectF.top + getTextPosition().getPixelValue(rectF.height());
                    Paint paint = getGraphWidget().getDomainLabelPaint();
                    canvas.drawCircle(x, y, PixelUtils.dpToPix(4), getBackgroundPaint());
                    canvas.drawCircle(x, y, PixelUtils.dpToPix(4), markerStrokePaint);
                    RectF frame = new RectF(FontUtils.getStringDimensions(text, paint));
                    float padding = PixelUtils.dpToPix(4);
                    float height = frame.height() + 2 * padding;
                    float width = frame.width() + 2 * padding;
                    float shiftY = PixelUtils.dpToPix(10);
                    // the tooltip goes above the point, or below it if there is no room
                    float top = y - height - shiftY;
                    if (top < rectF.top + padding)
                        top = (int) y + shiftY;
                    // The box is centered on x, then kept at least 2 px inside the left and right
                    // grid edges.
                    x -= width / 2;
                    if (x < rectF.left + 2)
                        x = rectF.left + 2;
                    if (x + width > rectF.right - 2)
                        x = rectF.right - width - 2;
                    RectF rect = new RectF(x, top, x + width, top + height);
                    float radius = PixelUtils.dpToPix(2);
                    Paint boxPaint = new Paint();
                    boxPaint.setColor(Color.WHITE);
                    boxPaint.setShadowLayer(10, 5, 5, Color.BLACK);
                    // Drawing with a shadow layer on anything other than text needs software
                    // rendering, so the whole view is switched to a software layer.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, boxPaint);
                    Path path = new Path();
                    path.addRoundRect(rect, radius, radius, Path.Direction.CW);
                    canvas.drawPath(path, boxPaint);
                    // The domain label paint is center-aligned, so centerX centers the text;
                    // adding padding to centerY sets the baseline.
                    canvas.drawText(text, rect.centerX(), rect.centerY() + padding, paint);
                }
            });
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pt must be non-empty, because the window limits read the first and last series entries. Runs
     * are smoothed one at a time: with gap 1.0 and values 10, 10.5, 10.2, 12, the run starting at
     * index 0 takes 10.5 and 10.2, and 12 ends it, so the first three are resampled and 12 follows
     * unchanged.
     */
    void setPoints(DataPoint[] pt, float gap) {

        dataPoints = pt;

        // runs of values that stay within gap of the run's first point are smoothed
        List<DataPoint> list = new ArrayList();
        DataPoint prev = null;
        Integer start = null;
        // prev moves only when a run ends, so each new value is compared with the run's first
        // point, not with its neighbor.
        for (DataPoint p : pt) {
            if (prev == null) {
                list.add(p);
                prev = p;
                continue;
            }
            if (Math.abs(p.v - prev.v) < gap) {
                // start marks the run's first point, which is already in list; a run always holds
                // at least two points once start is set.
                if (start == null)
                    start = list.size() - 1;
                list.add(p);
                continue;
            } else {
                if (start != null) {
                    // The returned list is a view holding the kept prefix plus the new points;
                    // later adds go through it into the backing list.
                    list = resampleSegment(list, start);
                    start = null;
                }
                list.add(p);
            }
            prev = p;
        }
        if (start != null)
            list = resampleSegment(list, start);

        // Existing series are removed so the plot only ever shows the latest data.
        for (XYSeries series : getSeriesSet())
            removeSeries(series);

        DataSeries series = new DataSeries(list.toArray(new DataPoint[list.size()]));
        domainUpperLimit = series.getX(series.size() - 1).longValue();
        domainLowerLimit = series.getX(0).longValue();
        domainMax = domainUpperLimit;
        domainMin = domainLowerLimit;
        // The first window is the last 24 hours of data, or all of it if it is shorter.
        if (domainMin < domainMax - 24 * 3600)
            domainMin = domainMax - 24 * 3600;

        // Padding is a quarter of the value range, with a 0.1 floor on the range. Values 20 to 30
        // give minRange 17.5 and maxRange 32.5; the lower bound stops at 0 when no value is
        // negative.
        double minValue = series.minValue();
        double maxValue = series.maxValue();
        double range = maxValue - minValue;
        if (range < 0.1)
            range = 0.1;
        double border = range / 4;
        double minRange = minValue - border;
        if (minRange < 0 && minValue >= 0)
            minRange = 0;
        double maxRange = maxValue + border;

        addSeries(series, seriesFormatter);

        //보기 바른 눈금
        updateDomainTicks();

        setDomainBoundaries(domainMin, domainMax, BoundaryMode.FIXED);

        //범위 눈금
        double delta = (maxRange - minRange) / 2.2;
        if (delta < 0.01)
            delta = 0.01;
        rangeExponent = (int) Math.floor(Math.log10(delta));
        double step = Math.pow(10, rangeExponent);

        setRangeStep(XYStepMode.INCREMENT_BY_VAL, step);

        double originRange = Math.ceil(minRange / step) * step;
        setUserRangeOrigin(originRange);

        // Every label that will show is formatted and measured, so the label column fits the
        // widest one plus 3 dp.
        Format format = getRangeValueFormat();
        Rect rc = new Rect();
        int paddingLeft = 0;
        for (double r = originRange; r <= maxRange; r += step) {
            String rs = format.format(r);
            getGraphWidget().getRangeLabelPaint().getTextBounds(rs, 0, rs.length(), rc);
            if (rc.width() > paddingLeft)
                paddingLeft = rc.width();
        }
        getGraphWidget().setRangeLabelWidth(paddingLeft + PixelUtils.dpToPix(3));
        setRangeBoundaries(minRange, maxRange, BoundaryMode.FIXED);
        redraw();
    }

    /**
     * rows is the span in five-hour units, rounded up, held to between 1 and 24 and moved to 6, 8
     * or 12 so that steps divide a day. A one-day span gives 4.8, then 5, then 6, for a 6 h step;
     * three days give 15, which falls outside every case, so the step is a full day.
     */
    void updateDomainTicks() {

        int rows = (int) Math.ceil((double) (domainMax - domainMin) / 3600.0 / 5.0);
        if (rows < 1)
            rows = 1;
        if (rows > 24)
            rows = 24;

        switch (rows) {
            case 5: rows = 6; break;
            case 7: rows = 8; break;
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
                rows = 12; break;
        }

        long arrStep;
        if (rows <= 12 || rows >= 24)
            arrStep = rows * 3600;
        else
            arrStep = 24 * 3600;

        setDomainStep(XYStepMode.INCREMENT_BY_VAL, arrStep);

        // The origin is the first step at or after domainMin, moved back to local hour 0 of its
        // day, so ticks fall on midnight and on whole steps after it.
        long arrOrigin = (long) Math.ceil((double) domainMin / (double) arrStep) * arrStep;
        Date originDate = new Date(arrOrigin * 1000);
        originDate.setHours(0);
        setUserDomainOrigin(originDate.getTime() / 1000);
    }

    // Replaces the points from index on with a spline through them,
    // or with their first and last times at the minimum value if they cannot be normalized.
    List resampleSegment(List list, int index) {
        // Both sublists are views of list. result is returned, so adding to it inserts into the
        // backing list just before the old segment, and the view then holds the prefix plus the
        // new points only.
        List segment = list.subList(index, list.size());
        List result = list.subList(0, index);
        List resampled = new ArrayList<>();

        double timestamp1 = ((DataPoint) segment.get(0)).t;
        double timestamp2 = ((DataPoint) segment.get(segment.size() - 1)).t;

        // Seeds use the first two points, which always exist here since a run has at least two;
        // the loop then covers every point.
        double min = ((DataPoint) segment.get(0)).v;
        double max = ((DataPoint) segment.get(1)).v;

        for (Object o : segment) {
            DataPoint dp = (DataPoint) o;
            if (dp.v < min)
                min = dp.v;
            if (dp.v > max)
                max = dp.v;
        }
        // A run with no time span or no value change cannot be scaled to 0..1, so it becomes one
        // or two points at its value.
        if (timestamp2 == timestamp1 || max == min) {
            DataPoint pt = new DataPoint();
            pt.t = (long) timestamp1;
            pt.v = min;
            result.add(pt);
            if (timestamp2 != timestamp1) {
                pt = new DataPoint();
                pt.t = (long) timestamp2;
                pt.v = min;
                result.add(pt);
            }
            return result;
        }

        ControlPath pgraph = new ControlPath();
        for (Object o : segment) {
            DataPoint dp = (DataPoint) o;
            // Times and values are scaled to 0..1, so the spline works on a unit square whatever
            // the units; for example, the middle point of a run from t = 0 to t = 10 gets x = 0.5.
            double x = (dp.t - timestamp1) / (timestamp2 - timestamp1);
            double y = (dp.v - min) / (max - min);
            pgraph.addPoint(new SamplePoint(x, y));
        }

        // The group "0:n-1" takes all control points, from first to last, as one B-spline.
        BSpline pfunc = new BSpline(pgraph, new GroupIterator("0:n-1", pgraph.numPoints()));
        pgraph.addCurve(pfunc);

        MultiPath flc = new MultiPath(2);
        // Flatness scales inversely with the run's length in milliseconds: a one-hour run gives
        // 60000 / 3600000, about 0.0167, in the unit square.
        flc.setFlatness(60000.0 / (timestamp2 - timestamp1));
        for (int i = 0; i < pgraph.numCurves(); ++i) {
            pgraph.getCurve(i).appendTo(flc);
        }

        for (int i = 0; i < flc.getNumPoints(); ++i) {
            double location[] = flc.get(i);
            DataPoint p = new DataPoint();
            // Spline points are mapped back from the unit square to milliseconds and real values.
            p.t = (long) (timestamp1 + location[0] * (timestamp2 - timestamp1));
            p.v = min + location[1] * (max - min);
            resampled.add(p);
        }
        result.addAll(resampled);

        return result;
    }

    /**
     * Two-value point handed to the spline library; setLocation keeps the given array rather than
     * copying it.
     */
    static class SamplePoint implements Point {
        double[] values;

        public SamplePoint(double x, double y) {
            values = new double[2];
            values[0] = x;
            values[1] = y;
        }

        public double[] getLocation() {
            return values;
        }

        public void setLocation(double[] location) {
            values = location;
        }
    }

    // 0.6.1 draws marker text in a private method: onDraw draws the markers, each its own text
    abstract static class ToolTipMarker extends XValueMarker {
        /**
         * The hook that onDraw calls to draw the marker's text; showNearestPoint supplies the only
         * one, which draws the tooltip.
         */
        ToolTipMarker(Number value, String text, YPositionMetric textPosition, Paint linePaint, Paint textPaint) {
            super(value, text, textPosition, linePaint, textPaint);
        }

        abstract void drawMarkerText(Canvas canvas, String text, float x, RectF rectF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rectF = getGraphWidget().getGridRect();
        for (XValueMarker marker : getXValueMarkers()) {
            // The marker's x, in seconds, maps to pixels across the grid width from its left edge,
            // without a flip.
            float x = rectF.left + ValPixConverter.valToPix(marker.getValue().doubleValue(), getCalculatedMinX().doubleValue(), getCalculatedMaxX().doubleValue(), rectF.width(), false);
            canvas.drawLine(x, rectF.top, x, rectF.bottom, marker.getLinePaint());
            ((ToolTipMarker) marker).drawMarkerText(canvas, marker.getText(), x, rectF);
        }
    }

    float touchDownX;

    /**
     * Consumes every event by returning true. One finger pans, a second finger more than 5 px away
     * starts a pinch, and lifting or cancelling clears the tooltip.
     */
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = new PointF(event.getX(), event.getY());
                touchMode = 1;
                domainChanged = false;
                touchDownX = Integer.MAX_VALUE;
                showNearestPoint(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                showNearestPoint(event.getX());
                if (touchMode == 1) {
                    PointF prevTouch = lastTouch;
                    lastTouch = new PointF(event.getX(), event.getY());
                    // Moving the finger left gives a positive delta, which shifts the window
                    // toward later times.
                    panDelta = prevTouch.x - lastTouch.x;
                    panDomain(panDelta);
                } else if (touchMode == 2) {
                    if (event.getPointerCount() > 1) {
                        float dist = pinchDistance(event);
                        // The ratio of the old distance to the new one: spreading the fingers
                        // gives less than 1, which shrinks the span and zooms in.
                        zoomFactor = lastPinchDistance / dist;
                        lastPinchDistance = dist;
                        zoomDomain(zoomFactor);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    lastPinchDistance = pinchDistance(event);
                    if (lastPinchDistance > 5) {
                        touchMode = 2;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only a zoom changes the span and so the tick step; a pan keeps the same step, so
                // its ticks are left as they are.
                if (domainChanged)
                    updateDomainTicks();
                removeXMarkers();
                postInvalidate();
                break;
        }
        return true;
    }
}
