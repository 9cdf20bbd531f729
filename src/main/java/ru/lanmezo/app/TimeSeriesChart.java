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

import com.androidplot.ui.s_2;
import com.androidplot.ui.t_2;
import com.androidplot.xy.a_2;
import com.androidplot.xy.b_2;
import com.androidplot.xy.d_2;
import com.androidplot.xy.j_2;
import com.androidplot.xy.m_2;
import com.androidplot.xy.p_2;
import com.androidplot.xy.r_2;
import com.androidplot.xy.w_2;

import java.io.Serializable;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * TimeSeriesChart can be used to plot numeric data over time.
 */
public class TimeSeriesChart extends p_2 implements View.OnTouchListener {


    /**
     * PointHolder is used to hold data points.
     */
    static class PointHolder implements Serializable {
        DataPoint[] res;
    }

    /**
     *  Data point.
     */
    static class DataPoint implements Serializable {
        long t; //milliseconds
        double v;
    }

    /**
     * DataSeries is used to plot data points on TimeSeriesChart.
     */
    static class DataSeries implements r_2 {

        DataPoint[] points;

        // encapsulate an array of DataPoints and return them on request by calling a() and b()
        DataSeries(DataPoint[] pt) {
            points = pt;
        }

        public int size() {
            return points.length;
        }

        public Number a(int index) {
            return points[index].t / 1000L;
        }

        public Number b(int index) {
            return points[index].v;
        }

        public String getTitle() {
            return "";
        }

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
            return null;
        }
    }

    /**
     * Used to format domain values for display
     */
    class DomainFormat extends Format {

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

    java.text.DateFormat timeFormat;
    java.text.DateFormat dateFormat;

    int rangeExponent;
    String rangeUnit;
    boolean domainChanged;

    d_2 seriesFormatter;
    PointF lastTouch;
    float panDelta;
    float lastPinchDistance;
    int touchMode = 0;
    float zoomFactor;

    long domainLowerLimit;
    long domainUpperLimit;
    long domainMax;
    long domainMin;
    Paint markerPaint;
    Paint markerStrokePaint;
    Paint labelPaint;
    DataPoint[] dataPoints;

    public TimeSeriesChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);

        // Fonts
        getGraphWidget().d0().setTextSize(g0.e_2.b(12));
        getGraphWidget().e0().setTextSize(g0.e_2.b(12));
        getGraphWidget().S().setTextSize(g0.e_2.b(12));
        getGraphWidget().T().setTextSize(g0.e_2.b(12));

        // Formats
        setDomainValueFormat(new DomainFormat());
        setRangeValueFormat(new RangeFormat());

        // Grid
        getLegendWidget().D(false);
        getGraphWidget().A(0, 0, 0, 0);
        getGraphWidget().w(g0.e_2.b(16));
        getGraphWidget().x(g0.e_2.b(1));
        getGraphWidget().F(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                new a_2() {
                    public Paint a(double d) {
                        return b(d) ? labelPaint : null;
                    }

                    public boolean b(double d) {
                        return new Date((long) d * 1000).getHours() == 0;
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

        int backColor = Utils.getThemeColor(context, android.R.attr.colorBackground, android.R.color.white);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(backColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        setBackgroundPaint(backgroundPaint);
        m_2 graphWidget = getGraphWidget();
        graphWidget.v(backgroundPaint);
        graphWidget.u0(backgroundPaint);

        int textColor = Utils.getThemeColor(context, android.R.attr.textColorPrimary, android.R.color.black);

        Paint gridPaint = new Paint();
        gridPaint.setColor(context.getResources().getColor(android.R.color.darker_gray));
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);

        Paint labelPaint = new Paint();
        labelPaint.setColor(textColor);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(g0.e_2.b(13));
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        Paint domainLabelPaint = new Paint();
        domainLabelPaint.setColor(context.getResources().getColor(android.R.color.darker_gray));
        domainLabelPaint.setAntiAlias(true);
        domainLabelPaint.setTextSize(g0.e_2.b(12));
        domainLabelPaint.setTextAlign(Paint.Align.CENTER);

        this.labelPaint = new Paint();
        this.labelPaint.setColor(textColor);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextSize(g0.e_2.b(14));
        this.labelPaint.setTextAlign(Paint.Align.CENTER);

        graphWidget.w0(gridPaint);
        graphWidget.p0(gridPaint);
        graphWidget.B0(gridPaint);
        graphWidget.s0(gridPaint);
        graphWidget.A0(gridPaint);

        graphWidget.s0(domainLabelPaint);
        graphWidget.A0(gridPaint);
        graphWidget.r0(domainLabelPaint);

        graphWidget.z0(labelPaint);
        graphWidget.q0(domainLabelPaint);
        graphWidget.x0(labelPaint);

        int lineColor = Utils.getThemeColor(context, R.attr.colorAccent, R.color.colorAccent);
        int fillColor = Color.argb(192, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));
        int fillColor2 = Color.argb(0, 255, 255, 255);
        seriesFormatter = new d_2(lineColor, null, fillColor, null) {
            @Override
            public void e(Canvas canvas, Path path) {
                Region clip = new Region(0, 0, getWidth(), getHeight());
                Region dest = new Region();
                dest.setPath(path, clip);
                Rect rect = dest.getBounds();
                LinearGradient shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, fillColor, fillColor2, Shader.TileMode.MIRROR);
                seriesFormatter.g().setShader(shader);
                super.e(canvas, path);
            }
        };

        A(0, 0, 0, 0);
        getGraphWidget().A(0, 0, 0, 0);
        getGraphWidget().x(0);
        getGraphWidget().y(g0.e_2.b(2));
        z(e0.b_2.c_2.NONE, null, null);
        setOnTouchListener(this);
    }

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

        J(domainMin, domainMax, b_2.FIXED);
        postInvalidate();
    }

    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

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

        J(domainMin, domainMax, b_2.FIXED);
        postInvalidate();
        domainChanged = true;
    }

    protected void showNearestPoint(float touchX) {
        try {
            float delta = touchX - touchDownX;
            if (delta < 0)
                delta = -delta;
            if (delta < 5)
                return;
            double time = (double) getGraphWidget().i0(touchX) * 1000;
            DataPoint dataPoint = null;
            double distance = Double.MAX_VALUE;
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

            float y = getGraphWidget().j0((float) dataPoint.v);
            H();
            C(new j_2(dataPoint.t / 1000L, toolTip, new t_2(y, s_2.ABSOLUTE_FROM_TOP), markerPaint, markerStrokePaint) {
                @Override
                public void a(Canvas canvas, String text, float x, RectF rectF) {
                    float y = rectF.top + ((t_2) d()).h(rectF.height());
                    Paint paint = getGraphWidget().S();
                    canvas.drawCircle(x, y, g0.e_2.b(4), getBackgroundPaint());
                    canvas.drawCircle(x, y, g0.e_2.b(4), markerStrokePaint);
                    RectF frame = new RectF(g0.c_2.c(text, paint));
                    float padding = g0.e_2.b(4);
                    float height = frame.height() + 2 * padding;
                    float width = frame.width() + 2 * padding;
                    float shiftY = g0.e_2.b(10);
                    // the tooltip goes above the point, or below it if there is no room
                    float top = y - height - shiftY;
                    if (top < rectF.top + padding)
                        top = (int) y + shiftY;
                    x -= width / 2;
                    if (x < rectF.left + 2)
                        x = rectF.left + 2;
                    if (x + width > rectF.right - 2)
                        x = rectF.right - width - 2;
                    RectF rect = new RectF(x, top, x + width, top + height);
                    float r2 = g0.e_2.b(2);
                    Paint paint2 = new Paint();
                    paint2.setColor(Color.WHITE);
                    paint2.setShadowLayer(10, 5, 5, Color.BLACK);
                    setLayerType(View.LAYER_TYPE_SOFTWARE, paint2);
                    Path path = new Path();
                    path.addRoundRect(rect, r2, r2, Path.Direction.CW);
                    canvas.drawPath(path, paint2);
                    canvas.drawText(text, rect.centerX(), rect.centerY() + padding, paint);
                }
            });
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setPoints(DataPoint[] pt, float gap) {

        dataPoints = pt;

        // runs of values that stay within gap of the run's first point are smoothed
        List<DataPoint> list = new ArrayList();
        DataPoint prev = null;
        Integer start = null;
        for (DataPoint p : pt) {
            if (prev == null) {
                list.add(p);
                prev = p;
                continue;
            }
            if (Math.abs(p.v - prev.v) < gap) {
                if (start == null)
                    start = list.size() - 1;
                list.add(p);
                continue;
            } else {
                if (start != null) {
                    list = resampleSegment(list, start);
                    start = null;
                }
                list.add(p);
            }
            prev = p;
        }
        if (start != null)
            list = resampleSegment(list, start);

        for (r_2 series : (Set<r_2>) (Set) getSeriesSet())
            x(series);

        DataSeries series = new DataSeries((DataPoint[]) list.toArray(new DataPoint[list.size()]));
        domainUpperLimit = series.a(series.size() - 1).longValue();
        domainLowerLimit = series.a(0).longValue();
        domainMax = domainUpperLimit;
        domainMin = domainLowerLimit;
        if (domainMin < domainMax - 24 * 3600)
            domainMin = domainMax - 24 * 3600;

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

        f(series, seriesFormatter);

        //보기 바른 눈금
        updateDomainTicks();

        J(domainMin, domainMax, b_2.FIXED);

        //범위 눈금
        double delta = (maxRange - minRange) / 2.2;
        if (delta < 0.01)
            delta = 0.01;
        rangeExponent = (int) Math.floor(Math.log10(delta));
        double step = Math.pow(10, rangeExponent);

        Q(w_2.INCREMENT_BY_VAL, step);

        double originRange = Math.ceil(minRange / step) * step;
        setUserRangeOrigin(originRange);

        Format format = getRangeValueFormat();
        Rect rc = new Rect();
        int paddingLeft = 0;
        for (double r = originRange; r <= maxRange; r += step) {
            String rs = format.format(r);
            getGraphWidget().d0().getTextBounds(rs, 0, rs.length(), rc);
            if (rc.width() > paddingLeft)
                paddingLeft = rc.width();
        }
        getGraphWidget().y0(paddingLeft + g0.e_2.b(3));
        O(minRange, maxRange, b_2.FIXED);
        w();
    }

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

        L(w_2.INCREMENT_BY_VAL, arrStep);

        long arrOrigin = (long) Math.ceil((double) domainMin / (double) arrStep) * arrStep;
        Date originDate = new Date(arrOrigin * 1000);
        originDate.setHours(0);
        setUserDomainOrigin(originDate.getTime() / 1000);
    }

    // Replaces the points from index on with a spline through them,
    // or with their first and last times at the minimum value if they cannot be normalized.
    List resampleSegment(List list, int index) {
        List l1 = list.subList(index, list.size());
        List l2 = list.subList(0, index);
        List l3 = new ArrayList<>();

        double timestamp1 = ((DataPoint) l1.get(0)).t;
        double timestamp2 = ((DataPoint) l1.get(l1.size() - 1)).t;

        double min = ((DataPoint) l1.get(0)).v;
        double max = ((DataPoint) l1.get(1)).v;

        for (Object o : l1) {
            DataPoint dp = (DataPoint) o;
            if (dp.v < min)
                min = dp.v;
            if (dp.v > max)
                max = dp.v;
        }
        if (timestamp2 == timestamp1 || max == min) {
            DataPoint pt = new DataPoint();
            pt.t = (long) timestamp1;
            pt.v = min;
            l2.add(pt);
            if (timestamp2 != timestamp1) {
                pt = new DataPoint();
                pt.t = (long) timestamp2;
                pt.v = min;
                l2.add(pt);
            }
            return l2;
        }

        R1.c_2 pgraph = new R1.c_2();
        for (Object o : l1) {
            DataPoint p1 = (DataPoint) o;
            double x2 = (p1.t - timestamp1) / (timestamp2 - timestamp1);
            double y2 = (p1.v - min) / (max - min);
            pgraph.b(new SamplePoint(x2, y2));
        }

        R1.a_2 pfunc = new R1.a_2(pgraph, new R1.e_2("0:n-1", pgraph.f()));
        pgraph.a(pfunc);

        R1.f_2 flc = new R1.f_2(2);
        flc.i(60000.0 / (timestamp2 - timestamp1));
        for (int i = 0; i < pgraph.e(); ++i) {
            pgraph.c(i).a(flc);
        }

        for (int i = 0; i < flc.f(); ++i) {
            double x3[] = flc.c(i);
            DataPoint p = new DataPoint();
            p.t = (long) (timestamp1 + x3[0] * (timestamp2 - timestamp1));
            p.v = min + x3[1] * (max - min);
            l3.add(p);
        }
        l2.addAll(l3);

        return l2;
    }

    static class SamplePoint implements R1.h_2 {
        double[] values;

        public SamplePoint(double x, double y) {
            values = new double[2];
            values[0] = x;
            values[1] = y;
        }

        public double[] a() {
            return values;
        }
    }

    float touchDownX;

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
                    panDelta = prevTouch.x - lastTouch.x;
                    panDomain(panDelta);
                } else if (touchMode == 2) {
                    if (event.getPointerCount() > 1) {
                        float dist = pinchDistance(event);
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
                if (domainChanged)
                    updateDomainTicks();
                H();
                postInvalidate();
                break;
        }
        return true;
    }
}
