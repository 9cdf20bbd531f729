/*
 * Draws map markers and tracks on an osmdroid map and opens an info balloon when the user
 * long-presses a marker or a speed-colored track. setMarkers projects markers into map pixels,
 * merges nearby clusterable ones, and swaps the list only when it changed. setTracks projects
 * track points, and buildTrackPaths turns them into simplified pixel paths that are valid only for
 * the zoom saved in cachedZoom. draw first paints translucent score circles, then visible track
 * runs as smoothed, color-blended curves, then marker icons with labels and counters. onLongPress
 * hit-tests markers first, then the nearest track segment, using the same pixel frame as draw.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * The marker and track lists, the curve buffer and the clip rectangle are instance state that draw
 * and onLongPress read after setMarkers and setTracks fill them; nothing here guards against
 * concurrent use.
 */
public class MarkerTrackOverlay extends OverlayWithIW {

    /**
     * Reusable Point instances for projection output, so projecting each marker or track point
     * does not allocate.
     */
    final private Point scratchPoint = new Point();
    final private Point projectedPoint = new Point();
    final private Point sourcePoint = new Point();
    final private Point screenPoint = new Point();

    /**
     * Fill and outline paint for the score circles; draw sets its alpha each time, so the alpha of
     * 0 set in the constructor never shows.
     */
    private Paint fillPaint = new Paint();
    private Paint textPaint = new Paint();
    private int textColor;
    private int selectedTextColor;

    /**
     * MarkerItem list in map pixels; setMarkers replaces it as a whole instead of editing it in
     * place.
     */
    private Vector markers = new Vector();
    /**
     * Fraction of the drawn icon height, measured from its top, where the cluster counter text is
     * vertically centered.
     */
    private final static float textOffsetFactor = 0.35f;
    private int iconWidth;
    private int iconHeight;
    /**
     * Touch and drawing tolerance of 16dp in pixels; it is also the simplification tolerance,
     * twice the stroke width, the clip margin and the straight-versus-curved threshold in
     * drawCurve.
     */
    private int hitRadius;
    private final static int labelMinGap = 15;
    /**
     * Markers that are not highlighted are drawn and hit-tested at 1.6 times their intrinsic size;
     * highlighted ones at 1.0.
     */
    private final static float unselectedScale = 1.6f;
    /**
     * Static cache of rotated-marker bitmaps, shared by every instance, indexed by highlighted
     * (+1) and alternateIcon (+2); each slot is filled once at the scale used on first draw.
     */
    private static Bitmap[] markerBitmaps = new Bitmap[4];

    /**
     * Tracks as set by setTracks, with points kept in projected pixels so buildTrackPaths can
     * re-project them after a zoom change.
     */
    private Vector tracks = new Vector();
    /**
     * Simplified tracks in pixels with the scroll offset added back, valid only while the zoom
     * equals cachedZoom.
     */
    private Vector trackPaths = new Vector();
    private int cachedZoom;
    /**
     * Canvas clip rectangle refreshed in draw before intersectsVisibleArea reads it.
     */
    private Rect visibleBounds = new Rect();

    /**
     * Seven speed colors, one more than speedThresholds, so getTrackColor's index of 0 to 6 always
     * stays in range.
     */
    private static final int[] trackColorIds = {
            R.color.track_01,
            R.color.track_02,
            R.color.track_03,
            R.color.track_04,
            R.color.track_05,
            R.color.track_06,
            R.color.track_07
    };
    private static final int[] speedThresholds = new int[] {
            5, 10, 20, 40, 60, 90
    };
    private int defaultTrackColor;
    private int[] trackColors;
    /**
     * Maps a TrackPoint to 3D for Simplify3D: x and y are pixels times 6, and z is the speed band
     * times (hitRadius - 1), so a change of speed band counts as distance and helps keep points
     * where the color changes.
     */
    private com.goebl.simplify.Point3DExtractor distanceMetric = new com.goebl.simplify.Point3DExtractor() {
        @Override
        public double getY(Object o) {
            return scaledY(((TrackPoint) o));
        }

        @Override
        public double getZ(Object o) {
            return levelOffset((TrackPoint) o);
        }

        @Override
        public double getX(Object o) {
            return scaledX(((TrackPoint) o));
        }

        public double scaledX(TrackPoint c) {
            return c.screenX * 6;
        }

        public double scaledY(TrackPoint c) {
            return c.screenY * 6;
        }

        // Counts the thresholds strictly below the speed; for example, speed 25 passes 5, 10 and
        // 20 and stops at 40, giving band 3, while speed 5 gives band 1 because 5 < 5 is false.
        public double levelOffset(TrackPoint c) {
            int speedIndex = 0;
            while (speedIndex < speedThresholds.length) {
                if (c.speed < speedThresholds[speedIndex]) {
                    break;
                }
                speedIndex++;
            }
            return (hitRadius - 1) * speedIndex;
        }
    };

    static class Track {
        // type: 0 - track colored by speed, otherwise route
        int type;
        /**
         * Holds projected pixels in tracks and scroll-adjusted view pixels in trackPaths, even
         * though the fields are named screenX and screenY.
         */
        TrackPoint[] points;
    }

    static class TrackPoint {
        int screenX;
        int screenY;
        /**
         * Taken from the source point's quality value in setTracks, and used both as the color
         * band input and as the speed shown in the balloon.
         */
        int speed;
        long time;

        TrackPoint() {
        }

        /**
         * Copy used by onLongPress so that clearing scroll from the found point does not alter the
         * stored track.
         */
        TrackPoint(TrackPoint p) {
            screenX = p.screenX;
            screenY = p.screenY;
            speed = p.speed;
            time = p.time;
        }
    }


    /**
     * One drawn marker or cluster in map pixels: count is the number of extra markers merged in,
     * score is the circle radius in pixels, and markerType is -1 for clusterable markers or else
     * the source radius, which draw uses as a rotation angle when positive.
     */
    static class MarkerItem {
        int screenX;
        int screenY;
        int count;
        String title;
        String snippet;
        int iconRes;
        int markerType;
        float score;
        boolean highlighted;
        boolean alternateIcon;

        /**
         * Compares every field so setMarkers can detect an unchanged list; titles and snippets are
         * compared after string concatenation, so two nulls are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (MarkerItem.class.isInstance(o)) {
                MarkerItem t = (MarkerItem) o;
                if (screenX != t.screenX)
                    return false;
                if (screenY != t.screenY)
                    return false;
                if (count != t.count)
                    return false;
                if (iconRes != t.iconRes)
                    return false;
                if (markerType != t.markerType)
                    return false;
                if (score != t.score)
                    return false;
                if (highlighted != t.highlighted)
                    return false;
                if (alternateIcon != t.alternateIcon)
                    return false;
                if (!("" + title).equals("" + t.title))
                    return false;
                if (!("" + snippet).equals("" + t.snippet))
                    return false;
                return true;
            }
            return false;
        }
    }

    // distance between two curve points
    static float distance(CurvePoint a, CurvePoint b) {
        int xD = a.screenX - b.screenX;
        int yD = a.screenY - b.screenY;
        return (float) Math.sqrt(xD * xD + yD * yD);
    }

    /**
     * Point of a curve run: the tangents are a third of the neighbor difference and segmentLength
     * scales the Bezier handles in drawCurve.
     */
    static class CurvePoint {
        int screenX;
        int screenY;
        float tangentX;
        float tangentY;
        float segmentLength;
        int color;

        CurvePoint(int x, int y, int color) {
            this.screenX = x;
            this.screenY = y;
            this.color = color;
        }
    }

    private Paint strokePaint = new Paint();
    private Path trackPath = new Path();
    private Point tmpScreenPoint = new Point();
    private Vector curveSegments = new Vector();

    private double distance(int px, int py, int qx, int qy) {
        return Math.sqrt((double) (px - qx) * (px - qx) + (double) (py - qy) * (py - qy));
    }

    /**
     * Dot product of (v - u) and (w - v); it is positive when w lies beyond v in the direction
     * from u to v.
     */
    private double dotProduct(int ux, int uy, int vx, int vy, int wx, int wy) {

        return (double) (vx - ux) * (wx - vx) + (double) (vy - uy) * (wy - vy);
    }

    private double squaredDistance(int ux, int uy, int vx, int vy) {
        return (double) (ux - vx) * (ux - vx) + (double) (uy - vy) * (uy - vy);
    }

    /**
     * Cross product of (v - u) and (w - u), which is twice the signed area of the triangle;
     * dividing it by |uv| gives the distance from w to the infinite line through u and v.
     */
    private double crossProduct(int ux, int uy, int vx, int vy, int wx, int wy) {

        return (double) (vx - ux) * (wy - uy) - (double) (vy - uy) * (wx - ux);
    }

    /**
     * With clamp set, points beyond an end use the distance to that end; for example, u=(0,0),
     * v=(10,0), w=(15,3): the line distance is 30/10=3, but dv=10*5=50>0, so the result is
     * |vw|=sqrt(25+9), about 5.83.
     */
    private double distanceToSegment(int ux, int uy, int vx, int vy, int wx, int wy, boolean clamp) {

        double length = distance(ux, uy, vx, vy);
        // degenerate segment: distance to its single point
        if (length == 0) {
            return distance(ux, uy, wx, wy);
        }

        double res = Math.abs(crossProduct(ux, uy, vx, vy, wx, wy) / length);

        if (clamp) {
            double dv = dotProduct(ux, uy, vx, vy, wx, wy);
            double dw = dotProduct(vx, vy, ux, uy, wx, wy);

            if (dv > 0)
                res = distance(vx, vy, wx, wy);
            else if (dw > 0)
                res = distance(ux, uy, wx, wy);
        }
        return res;
    }

    /**
     * Info window whose open and close hooks do nothing; callers set the TextView text before
     * calling open.
     */
    static class BalloonPopup extends InfoWindow {

        public BalloonPopup(int layout, org.osmdroid.views.MapView mapView) {
            super(layout, mapView);
        }

        @Override
        public void onOpen(Object item) {
        }

        @Override
        public void onClose() {
        }

    }

    /**
     * Builds a fresh balloon with 8dp padding and no pointer, replacing any earlier mInfoWindow;
     * marker long-presses use it.
     */
    private void prepareMarkerBalloon(org.osmdroid.views.MapView mapView) {
        int smallGap = Utils.dpToPx(8.0F, mapView.getResources());
        mInfoWindow = new BalloonPopup(R.layout.balloon_4, mapView);
        BalloonDrawable drawable = new BalloonDrawable(1);
        int color = androidx.core.content.ContextCompat.getColor(mapView.getContext(), R.color.balloon_background);
        drawable.setFillColor(color);
        drawable.setCornerRadius(Utils.dpToPx(6.0F, mapView.getResources()));
        drawable.setBorderWidth(1);
        drawable.setPadding(smallGap, smallGap, smallGap, smallGap);
        drawable.setPointerWidth(0);
        drawable.setPointerHeight(0);
        mInfoWindow.getView().setBackground(drawable);
    }

    /**
     * Same balloon with 6dp padding and a 12dp pointer, used for points found on a track.
     */
    private void prepareTrackBalloon(org.osmdroid.views.MapView mapView) {
        int smallGap = Utils.dpToPx(6.0F, mapView.getResources());
        mInfoWindow = new BalloonPopup(R.layout.balloon_4, mapView);
        BalloonDrawable drawable = new BalloonDrawable(1);
        int color = androidx.core.content.ContextCompat.getColor(mapView.getContext(), R.color.balloon_background);
        drawable.setFillColor(color);
        drawable.setCornerRadius(Utils.dpToPx(6.0F, mapView.getResources()));
        drawable.setBorderWidth(1);
        drawable.setPadding(smallGap, smallGap, smallGap, smallGap);
        int largeGap = Utils.dpToPx(12.0F, mapView.getResources());
        drawable.setPointerWidth(largeGap);
        drawable.setPointerHeight(largeGap);
        mInfoWindow.getView().setBackground(drawable);
    }

    /**
     * Picks the first band whose threshold is at or above the speed; for example, 15 passes 5 and
     * 10 and stops at 20, giving index 2, and anything above 90 gets index 6, the last color.
     */
    int getTrackColor(int speed) {
        int colorIndex = 0;
        while (colorIndex < speedThresholds.length) {
            if (speed <= speedThresholds[colorIndex]) {
                break;
            }
            colorIndex++;
        }
        return trackColors[colorIndex];
    }

    // draws the collected points as a smoothed path, blending colors where they change
    void drawCurve(Canvas canvas) {
        // A single point cannot form a segment; the buffer is still cleared so the next run starts
        // empty.
        if (curveSegments.size() <= 1) {
            curveSegments.clear();
            return;
        }

        // First pass: tangents for the end points come from their one neighbor, and inner points
        // use the central difference (next - previous) / 3 with half the chord from previous to
        // next as segmentLength.
        CurvePoint previous = (CurvePoint) curveSegments.get(0);
        CurvePoint current = (CurvePoint) curveSegments.get(1);
        previous.tangentX = (current.screenX - previous.screenX) / 3f;
        previous.tangentY = (current.screenY - previous.screenY) / 3f;
        previous.segmentLength = distance(previous, current);

        // previous and current slide forward, so each inner point reads its two neighbors before
        // they are reassigned.
        for (int i = 1; i < curveSegments.size() - 1; i++) {
            CurvePoint next = (CurvePoint) curveSegments.get(i + 1);
            current.tangentX = (next.screenX - previous.screenX) / 3f;
            current.tangentY = (next.screenY - previous.screenY) / 3f;
            current.segmentLength = distance(next, previous) / 2f;
            previous = current;
            current = next;
        }

        current = (CurvePoint) curveSegments.get(curveSegments.size() - 1);
        current.tangentX = (current.screenX - previous.screenX) / 3;
        current.tangentY = (current.screenY - previous.screenY) / 3;
        current.segmentLength = distance(current, previous);

        // Second pass: builds one path per color run and strokes it whenever the color changes.
        CurvePoint start = (CurvePoint) curveSegments.get(0);
        trackPath.rewind();
        trackPath.moveTo(start.screenX, start.screenY);

        for (int i = 1; i < curveSegments.size(); i++) {
            CurvePoint end = (CurvePoint) curveSegments.get(i);
            int graphXDistance = end.screenX - start.screenX;
            int graphYDistance = end.screenY - start.screenY;

            // Absolute offsets feed a Manhattan length that chooses between a straight and a
            // curved segment.
            if (graphXDistance < 0) {
                graphXDistance = -graphXDistance;
            }
            if (graphYDistance < 0) {
                graphYDistance = -graphYDistance;
            }


            // Before a color change, the path so far is stroked in the old color and restarted at
            // start, so the changing segment gets its own gradient stroke.
            if (end.color != start.color) {
                strokePaint.setColor(start.color);
                canvas.drawPath(trackPath, strokePaint);
                trackPath.rewind();
                trackPath.moveTo(start.screenX, start.screenY);
            }

            // Short segments (Manhattan length below 2*hitRadius) are straight; longer ones get a
            // cubic Bezier whose handles follow the tangents, scaled by chord/segmentLength capped
            // at 1, and quartered; for example, tangent 30, chord 90 and segmentLength 120 give a
            // handle offset of 0.75*30/4 = 5.625.
            if (graphXDistance + graphYDistance < hitRadius * 2) {
                trackPath.lineTo(end.screenX, end.screenY);
            } else {
                float stX = distance(end, start);
                float ctX1 = stX / start.segmentLength;
                if (ctX1 > 1) {
                    ctX1 = 1;
                }
                float ctX2 = stX / end.segmentLength;
                if (ctX2 > 1) {
                    ctX2 = 1;
                }
                trackPath.cubicTo(
                        start.screenX + ctX1 * start.tangentX / 4,
                        start.screenY + ctX1 * start.tangentY / 4,
                        end.screenX - ctX2 * end.tangentX / 4,
                        end.screenY - ctX2 * end.tangentY / 4,
                        end.screenX,
                        end.screenY
                );
            }

            // A clamped gradient from start color to end color covers just this segment; the
            // shader is removed afterwards so later runs draw in a solid color.
            if (end.color != start.color) {
                strokePaint.setShader(new LinearGradient(start.screenX, start.screenY, end.screenX, end.screenY,
                        start.color, end.color, Shader.TileMode.CLAMP));
                canvas.drawPath(trackPath, strokePaint);
                strokePaint.setShader(null);
                trackPath.rewind();
                trackPath.moveTo(end.screenX, end.screenY);
                strokePaint.setColor(end.color);
            }

            start = end;
        }

        // Strokes the last run; clearing the buffer here is what lets draw refill it for the next
        // track or run.
        strokePaint.setColor(start.color);
        canvas.drawPath(trackPath, strokePaint);
        curveSegments.clear();
    }

    /**
     * Converts each track from projected pixels to view pixels at the current projection and adds
     * the scroll back, so panning needs no rebuild while a zoom change does.
     */
    void buildTrackPaths(org.osmdroid.views.MapView mapView) {
        Track screenTrack;
        TrackPoint[] simpleTrackPoints;

        trackPaths.clear();

        // Scroll is read once; each point becomes view pixel plus scroll, which matches draw
        // subtracting the scroll again.
        int scrollX = mapView.getScrollX();
        int scrollY = mapView.getScrollY();
        org.osmdroid.views.Projection proj = mapView.getProjection();

        for (Object track : tracks) {
            screenTrack = new Track();
            Track srcTrack = ((Track) track);

            screenTrack.type = srcTrack.type;
            simpleTrackPoints = new TrackPoint[srcTrack.points.length];
            for (int i = 0; i < srcTrack.points.length; i++) {
                TrackPoint tp = srcTrack.points[i];
                sourcePoint.x = tp.screenX;
                sourcePoint.y = tp.screenY;
                proj.toPixelsFromProjected(sourcePoint, screenPoint);
                screenPoint.offset(scrollX, scrollY);

                TrackPoint trackPoint = new TrackPoint();
                trackPoint.screenX = screenPoint.x;
                trackPoint.screenY = screenPoint.y;
                trackPoint.speed = tp.speed;
                trackPoint.time = tp.time;
                simpleTrackPoints[i] = trackPoint;
            }

            // path simplification
            screenTrack.points = (TrackPoint[]) new com.goebl.simplify.Simplify3D(new TrackPoint[0], distanceMetric)
                    .simplify(simpleTrackPoints, hitRadius, false);

            // keep only one of the points lying closer than hitRadius (in metric units) to each other
            Vector dest = new Vector();
            // lastPoint is the last point kept, not the last one seen, so a run of nearby points
            // collapses to its first; for example, with hitRadius 48 the Manhattan limit of 48
            // scaled units is 8 pixels.
            TrackPoint lastPoint = null;
            for (TrackPoint t : screenTrack.points) {
                if (lastPoint != null) {
                    double dx = distanceMetric.getX(lastPoint) - distanceMetric.getX(t);
                    double dy = distanceMetric.getY(lastPoint) - distanceMetric.getY(t);
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (dx + dy < hitRadius) {
                        continue;
                    }
                }
                dest.add(t);
                lastPoint = t;
            }

            // Tracks left with fewer than two points are dropped, since draw reads points[0] and
            // needs at least one segment.
            if (dest.size() >= 2) {
                TrackPoint[] d = new TrackPoint[dest.size()];
                dest.toArray(d);
                screenTrack.points = d;
                trackPaths.add(screenTrack);
            }
        }

        // Saved so draw and onLongPress use trackPaths only while the zoom is unchanged.
        cachedZoom = mapView.getZoomLevel(false);
    }

    /**
     * Conservative visibility test: the segment's bounding box, grown by hitRadius to cover the
     * stroke width and round caps, is checked for overlap with visibleBounds; a box that overlaps
     * while the segment itself misses still counts as visible.
     */
    boolean intersectsVisibleArea(int ax, int ay, int bx, int by) {
        int t;
        if (ax > bx) {
            t = bx;
            bx = ax;
            ax = t;
        }
        if (ay > by) {
            t = by;
            by = ay;
            ay = t;
        }
        ax -= hitRadius;
        ay -= hitRadius;
        bx += hitRadius;
        by += hitRadius;

        return !(ax > visibleBounds.right
                || bx < visibleBounds.left
                || by < visibleBounds.top
                || ay > visibleBounds.bottom);
    }

    /**
     * Changes the color of all later text drawn by this overlay, including labels and counters.
     */
    public void setSelectedTextColor(boolean isSelected) {
        textPaint.setColor(isSelected ? selectedTextColor : textColor);
    }

    /**
     * Resolves sizes and colors from resources once; iconWidth and iconHeight from marker_point
     * are used for clustering and hit boxes whatever icon a marker really draws.
     */
    public MarkerTrackOverlay(Context ctx) {
        super(ctx);
        Resources res = ctx.getResources();

        fillPaint.setARGB(0, 255, 100, 100);
        fillPaint.setAntiAlias(true);

        textColor = res.getColor(android.R.color.primary_text_light);
        selectedTextColor = res.getColor(android.R.color.primary_text_dark);
        textPaint.setTextSize(Utils.spToPx(13.0F, res));
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);

        Drawable d = res.getDrawable(R.drawable.marker_point);
        iconWidth = d.getIntrinsicWidth();
        iconHeight = d.getIntrinsicHeight();
        hitRadius = Utils.dpToPx(16.0F, res);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is half of hitRadius wide, so the clip margin in intersectsVisibleArea covers
        // it.
        strokePaint.setStrokeWidth(hitRadius / 2.0F);
        strokePaint.setDither(true);

        trackPath.setFillType(Path.FillType.WINDING);

        // Resolves the seven speed colors in threshold order, matching the indices returned by
        // getTrackColor.
        trackColors = new int[trackColorIds.length];
        for (int i = 0; i < trackColorIds.length; i++) {
            trackColors[i] = res.getColor(trackColorIds[i]);
        }
        defaultTrackColor = res.getColor(R.color.track_route);
    }

    /**
     * Builds a new marker list in map pixels and merges clusterable markers that fall within one
     * icon width and half an icon height of an existing -1 item.
     */
    void setMarkers(org.osmdroid.views.MapView mapView, MapView.Marker[] markers) {
        Vector newMarkers = new Vector();
        org.osmdroid.views.Projection p = mapView.getProjection();

        for (MapView.Marker src : markers) {
            // Latitude and longitude go to projected pixels, then to view pixels, then to mercator
            // pixels at the current zoom, the frame draw later offsets by the negative scroll.
            p.toProjectedPixels(src.position.getLatitude(), src.position.getLongitude(), scratchPoint);
            p.toPixelsFromProjected(scratchPoint, projectedPoint);
            p.toMercatorPixels(projectedPoint.x, projectedPoint.y, projectedPoint);

            // marker score: marker size converted to pixels at the current zoom, drawn as circle radius
            float mScore = (float) src.size / (float) org.osmdroid.util.TileSystem.GroundResolution(
                    src.position.getLatitude(), mapView.getZoomLevel(false));

            // cluster markers
            if (src.radius == -1 && p.getZoomLevel() < mapView.getMaxZoomLevel()) {
                int i;
                MarkerItem m;
                for (i = 0; i < newMarkers.size(); i++) {
                    m = ((MarkerItem) newMarkers.get(i));
                    if (m.markerType == -1) {
                        int dx = projectedPoint.x - m.screenX;
                        int dy = projectedPoint.y - m.screenY;

                        if (dx < 0) {
                            dx = -dx;
                        }
                        if (dy < 0) {
                            dy = -dy;
                        }

                        // The first -1 item within range wins; a fixed marker that lands there is
                        // dropped, because the break leaves i below the size and the continue
                        // below skips creating it.
                        if (dx < iconWidth && dy < iconHeight / 2) {
                            if (src.isFixed()) {
                                break;
                            }

                            // Uses a running midpoint, not a weighted mean; for example, items at
                            // x=100 and 110 give 105, and a third at 120 then gives 112.
                            m.screenX = (m.screenX + projectedPoint.x) / 2;
                            m.screenY = (m.screenY + projectedPoint.y) / 2;
                            m.count++;
                            if (mScore > m.score) {
                                m.score = mScore;
                            }

                            String title = src.description != null ? src.description : src.title;

                            // On the first merge, the item's description moves into the title, and
                            // titles after that are joined with newlines; snippet becomes null, so
                            // merged clusters show no label below the icon.
                            if (m.snippet != null) {
                                m.title = m.snippet;
                                m.snippet = null;
                            }
                            if (m.title != null) {
                                if (title != null) {
                                    m.title += "\n";
                                    m.title += title;
                                }
                            } else {
                                m.title = title;
                            }
                            // A cluster stays highlighted only if every marker merged into it is
                            // selected.
                            m.highlighted = m.highlighted && src.isSelected();
                            m.markerType = -1;
                            break;
                        }
                    }
                }
                // Reached without a match, i equals the size and the marker falls through to get
                // an item of its own.
                if (i < newMarkers.size()) {
                    // marker merged into another or skipped, we are done
                    continue;
                }
            }
            MarkerItem m = new MarkerItem();
            m.screenX = projectedPoint.x;
            m.screenY = projectedPoint.y;
            m.score = mScore;
            m.iconRes = src.style;
            m.title = src.title;
            m.snippet = src.description;
            // Keeps the source radius, so -1 stays clusterable, while 0 and positive values select
            // the clustered drawables and a positive value also sets the rotation in degrees.
            m.markerType = src.radius;
            m.highlighted = src.isSelected();
            m.alternateIcon = src.isVisible();
            newMarkers.add(m);
        }

        // The list is replaced and a redraw posted only when the size or any item differs, so
        // repeated identical calls do not trigger a repaint.
        if (newMarkers.size() == this.markers.size()) {
            for (int i = 0; i < newMarkers.size(); i++) {
                MarkerItem mark1 = ((MarkerItem) newMarkers.get(i));
                MarkerItem mark2 = ((MarkerItem) this.markers.get(i));
                if (!mark1.equals(mark2)) {
                    this.markers = newMarkers;
                    mapView.postInvalidate();
                    return;
                }
            }
        } else {
            this.markers = newMarkers;
            mapView.postInvalidate();
        }
    }

    /**
     * Replaces all tracks: points are projected, any point within 1 pixel on both axes of the last
     * kept point is skipped, and tracks with fewer than three points are discarded before
     * buildTrackPaths rebuilds the pixel paths.
     */
    void setTracks(org.osmdroid.views.MapView mapView, MapView.Track[] tracks) {
        this.tracks.clear();

        org.osmdroid.views.Projection p = mapView.getProjection();
        Vector points;
        TrackPoint lastPoint;
        int dx, dy;

        for (MapView.Track route : tracks) {
            Track t = new Track();
            t.type = route.order;

            points = new Vector();
            lastPoint = null;

            for (MapView.TrackPoint src : route.points) {
                p.toProjectedPixels(src.position.getLatitude(), src.position.getLongitude(), scratchPoint);
                TrackPoint tp = new TrackPoint();
                tp.screenX = scratchPoint.x;
                tp.screenY = scratchPoint.y;
                tp.speed = src.quality;
                tp.time = src.time;
                if (lastPoint != null) {
                    dx = lastPoint.screenX - tp.screenX;
                    dy = lastPoint.screenY - tp.screenY;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dy < 0) {
                        dy = -dy;
                    }
                    // dx < 2 && dy < 2 drops a point only when it is close on both axes; the
                    // comparison is against the last kept point, not the previous source point.
                    if (dx < 2 && dy < 2) {
                        continue;
                    }
                }
                points.add(tp);
                lastPoint = tp;
            }
            if (points.size() >= 3) {
                t.points = (TrackPoint[]) points.toArray(new TrackPoint[points.size()]);
                this.tracks.add(t);
            }
        }
        buildTrackPaths(mapView);
    }

    /**
     * Draws in three layers: score circles on the map canvas, then, after inverting the canvas
     * scale and rotation, tracks and icons placed through rotateAndScalePoint so icons and text
     * stay upright and unscaled.
     */
    @Override
    public void draw(final Canvas c, final org.osmdroid.views.MapView osmv, boolean shadow) {
        final org.osmdroid.views.Projection pj = osmv.getProjection();
        // Negated scroll turns stored scroll-including pixels back into view pixels.
        int sX = -osmv.getScrollX();
        int sY = -osmv.getScrollY();
        int cX, cY;

        // draw clustering circles
        for (Object o : markers) {
            MarkerItem item = (MarkerItem) o;
            // A score below 1 pixel would draw an invisible circle, so it is skipped.
            if (item.score < 1) {
                continue;
            }
            cX = item.screenX + sX;
            cY = item.screenY + sY;
            fillPaint.setAlpha(50);
            fillPaint.setStyle(Paint.Style.FILL);
            c.drawCircle(cX, cY, item.score, fillPaint);
            fillPaint.setAlpha(150);
            fillPaint.setStyle(Paint.Style.STROKE);
            c.drawCircle(cX, cY, item.score, fillPaint);
        }

        // draw tracks

        int left, top;

        c.save();
        c.concat(pj.getInvertedScaleRotateCanvasMatrix());

        // When the zoom differs from cachedZoom, the stored paths would be misplaced, so tracks
        // are skipped until buildTrackPaths runs again.
        if (osmv.getZoomLevel(false) == cachedZoom
                && trackPaths.size() > 0) {

            int pX = 0;
            int pY = 0;
            int x, y;
            int color = 0;

            // The clip bounds are taken after concat, so they are in the same frame as the rotated
            // and scaled points.
            c.getClipBounds(visibleBounds);

            for (Object o : trackPaths) {
                Track track = ((Track) o);
                boolean wasInBounds = false;

                // x and y carry the previous point and pX and pY the current one; color always
                // belongs to the point most recently added.
                TrackPoint prevPoint = track.points[0];
                if (track.type == 0) {
                    color = getTrackColor(prevPoint.speed);
                } else {
                    color = defaultTrackColor;
                }

                pj.rotateAndScalePoint(prevPoint.screenX + sX, prevPoint.screenY + sY, tmpScreenPoint);
                x = tmpScreenPoint.x;
                y = tmpScreenPoint.y;

                for (int tpi = 1; tpi < track.points.length; tpi++) {
                    TrackPoint tp = track.points[tpi];

                    pj.rotateAndScalePoint(tp.screenX + sX, tp.screenY + sY, tmpScreenPoint);
                    pX = tmpScreenPoint.x;
                    pY = tmpScreenPoint.y;

                    if (intersectsVisibleArea(pX, pY, x, y)) {
                        // When a run enters view, the previous point is added first so the curve
                        // starts at the off-screen end of the segment.
                        if (!wasInBounds) {
                            curveSegments.add(new CurvePoint(x, y, color));
                            wasInBounds = true;
                        }
                        if (track.type == 0) {
                            color = getTrackColor(tp.speed);
                        } else {
                            color = defaultTrackColor;
                        }
                        curveSegments.add(new CurvePoint(pX, pY, color));
                    } else {
                        if (track.type == 0) {
                            color = getTrackColor(tp.speed);
                        } else {
                            color = defaultTrackColor;
                        }
                        // When a run leaves view, its exit point is added and the run drawn at
                        // once, so separate visible stretches are never joined across the hidden
                        // part.
                        if (wasInBounds) {
                            curveSegments.add(new CurvePoint(pX, pY, color));
                            drawCurve(c);
                            wasInBounds = false;
                        }
                    }
                    x = pX;
                    y = pY;
                }

                // Flushes the last run; drawCurve clears the buffer even when it holds a single
                // point.
                drawCurve(c);
            }
        }

        // Pass 0 draws highlighted markers and pass 1 the others, so unhighlighted markers end up
        // on top.
        for (int p = 0; p < 2; p++) {
            for (Object o : markers) {
                MarkerItem marker = (MarkerItem) o;

                if (p == 0 && !marker.highlighted
                        || p == 1 && marker.highlighted) {
                    continue;
                }

                pj.rotateAndScalePoint(marker.screenX + sX, marker.screenY + sY, tmpScreenPoint);
                int x = tmpScreenPoint.x;
                int y = tmpScreenPoint.y;

                float scale;
                if (marker.highlighted) {
                    scale = 1.0f;
                } else {
                    scale = unselectedScale;
                }
                Drawable drawable;
                float iconOffset;
                // Clustered drawables are centered on the point (offset of half the height), while
                // icon resources sit with their bottom on it; for example, height 40 at scale 1.6
                // gives top = y - 32 or y - 64.
                if (marker.markerType >= 0) {
                    int markerRes;
                    if (marker.alternateIcon) {
                        markerRes = R.drawable.clustered_marker_blue;
                    } else {
                        markerRes = R.drawable.clustered_marker_primary;
                    }
                    drawable = osmv.getContext().getResources().getDrawable(markerRes);
                    left = (int) (x - drawable.getIntrinsicWidth() * scale / 2.0F);
                    iconOffset = drawable.getIntrinsicHeight() * scale / 2.0F;
                } else {
                    drawable = osmv.getContext().getResources().getDrawable(marker.iconRes);
                    left = (int) (x - drawable.getIntrinsicWidth() * scale / 2.0F);
                    iconOffset = drawable.getIntrinsicHeight() * scale;
                }
                top = (int) (y - iconOffset);

                // label below the icon
                if (marker.snippet != null) {

                    Rect textBounds = new Rect();
                    textPaint.getTextBounds(marker.snippet, 0, marker.snippet.length(), textBounds);

                    c.drawText(marker.snippet,
                            left + drawable.getIntrinsicWidth() * scale / 2.0F - textBounds.centerX() - 2.0F,
                            top + drawable.getIntrinsicHeight() * scale + textBounds.height(),
                            textPaint);
                }

                // Positive types are rotated by markerType degrees around the anchor point and
                // drawn from the cached bitmap.
                if (marker.markerType > 0) {
                    c.save();
                    c.rotate(marker.markerType, x, y);

                    int biti = marker.highlighted ? 1 : 0;
                    biti += marker.alternateIcon ? 2 : 0;
                    Bitmap bitmap = markerBitmaps[biti];
                    // The scale follows highlighted, which is part of the index, so each slot
                    // always holds one size.
                    if (bitmap == null) {

                        int w = (int) (drawable.getIntrinsicWidth() * scale);
                        int h = (int) (drawable.getIntrinsicHeight() * scale);

                        bitmap = Bitmap.createBitmap(w, h,
                                Bitmap.Config.ARGB_8888);
                        Canvas tmpCanvas = new Canvas(bitmap);
                        // Starts from a fully transparent bitmap so only the drawable's pixels
                        // appear.
                        tmpCanvas.drawColor(0);

                        drawable.setBounds(0, 0, w, h);
                        drawable.draw(tmpCanvas);

                        markerBitmaps[biti] = bitmap;
                    }
                    c.drawBitmap(bitmap, left, top, null);
                    c.restore();

                } else {
                    drawable.setBounds(left, top, (int) (left + drawable.getIntrinsicWidth() * scale),
                            (int) (top + drawable.getIntrinsicHeight() * scale));
                    drawable.draw(c);
                }

                // draw counter
                if (marker.count > 0) {

                    // count holds only the merged extras, so two merged markers have count 1 and
                    // show "2".
                    String counter = "" + (marker.count + 1);

                    Rect textBounds = new Rect();
                    textPaint.getTextBounds(counter, 0, counter.length(), textBounds);

                    // The counter is centered horizontally and vertically at textOffsetFactor of
                    // the scaled icon height; for example, 40 * 1.6 * 0.35 = 22.4 pixels below the
                    // top.
                    c.drawText(counter,
                            left + drawable.getIntrinsicWidth() * scale / 2.0F - textBounds.centerX() + 1.0F,
                            top - textBounds.centerY() + (drawable.getIntrinsicHeight() * scale * textOffsetFactor),
                            textPaint);
                }
            }
        }

        // Matches the save before the matrix concat, so later overlays get the original canvas.
        c.restore();
    }

    /**
     * Hit-tests markers first and returns at the first one hit in list order; only when none is
     * hit does it look for the nearest point on a speed-colored track.
     */
    @Override
    public boolean onLongPress(MotionEvent event, org.osmdroid.views.MapView mapView) {

        if (mInfoWindow != null) {
            mInfoWindow.close();
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        // Adds the scroll so the touch is in the same frame as marker and track coordinates.
        int pX = x + mapView.getScrollX();
        int pY = y + mapView.getScrollY();
        int addI;
        org.osmdroid.views.Projection pj = mapView.getProjection();

        for (Object o : markers) {
            MarkerItem m = (MarkerItem) o;
            // Markers without a title have nothing to show, so they cannot be hit.
            if (m.title == null) {
                continue;
            }

            addI = iconWidth;
            int addLow = iconHeight;
            if (!m.highlighted) {
                // Compound assignment truncates back to int; for example, width 30 becomes 48.
                addI *= unselectedScale;
                addLow *= unselectedScale;
            }

            // The hit box is the scaled icon width plus hitRadius/2 on each side, and runs from
            // the icon top to hitRadius/2 below the anchor, which matches a bottom-anchored icon.
            if (pX < m.screenX - addI / 2 - hitRadius / 2
                    || pX > m.screenX + addI / 2 + hitRadius / 2) {
                continue;
            }
            if (pY < m.screenY - addLow - hitRadius / 2
                    || pY > m.screenY + hitRadius / 2) {
                continue;
            }

            prepareMarkerBalloon(mapView);
            TextView tv = (TextView) mInfoWindow.getView();
            tv.setText(Utils.formatText(m.title, true, null, null, null));
            // Converts back to view pixels minus the top padding before reading the position for
            // the balloon anchor, which sits iconHeight above the point.
            GeoPoint markerGeoP = (GeoPoint) pj.fromPixels(m.screenX - mapView.getScrollX(),
                    m.screenY - mapView.getScrollY() - mapView.getPaddingTop());
            mInfoWindow.open(this, markerGeoP, 0, -iconHeight);
            return true;
        }

        // Uses the same zoom guard as draw; only speed tracks (type 0) are searched, and
        // minDistance starts at hitRadius, so only segments closer than that are considered and
        // the nearest one across all tracks wins.
        if (mapView.getZoomLevel(false) == cachedZoom
                && trackPaths.size() > 0) {
            TrackPoint startPoint, endPoint;
            TrackPoint foundPoint = null;

            double minDistance = hitRadius;
            double distance;
            double xD;
            double totalDistance;
            double relD;

            for (Object o : trackPaths) {
                Track track = ((Track) o);
                if (track.type != 0) {
                    continue;
                }
                for (int tpi = 1; tpi < track.points.length; tpi++) {
                    startPoint = track.points[tpi - 1];
                    endPoint = track.points[tpi];

                    // Cheap rejection: skips segments whose bounding box, grown by hitRadius, does
                    // not contain the touch.
                    if (endPoint.screenX < startPoint.screenX) {
                        xD = startPoint.screenX;
                        if (pX < endPoint.screenX - hitRadius || pX > xD + hitRadius) {
                            continue;
                        }
                    } else {
                        xD = endPoint.screenX;
                        if (pX < startPoint.screenX - hitRadius || pX > xD + hitRadius) {
                            continue;
                        }
                    }

                    if (endPoint.screenY < startPoint.screenY) {
                        xD = startPoint.screenY;
                        if (pY < endPoint.screenY - hitRadius || pY > xD + hitRadius) {
                            continue;
                        }
                    } else {
                        xD = endPoint.screenY;
                        if (pY < startPoint.screenY - hitRadius || pY > xD + hitRadius) {
                            continue;
                        }
                    }

                    distance = distanceToSegment(startPoint.screenX, startPoint.screenY,
                            endPoint.screenX, endPoint.screenY, pX, pY, true);
                    if (distance < minDistance) {
                        // Position along the segment by Pythagoras: sqrt(|start-touch|^2 - d^2);
                        // for example, start (0,0), end (10,0), touch (4,3): d=3, 25-9=16, gives
                        // 4, relD=0.4, so x=4 and time and speed are interpolated 40% of the way.
                        xD = squaredDistance(startPoint.screenX, startPoint.screenY, pX, pY) - distance * distance;
                        totalDistance = Math.sqrt(xD);

                        xD = distance(startPoint.screenX, startPoint.screenY, endPoint.screenX, endPoint.screenY);
                        if (xD == 0) {
                            foundPoint = new TrackPoint(startPoint);
                        } else {
                            relD = totalDistance / xD;
                            // Ratios outside 0 to 1 snap to the nearer end point instead of
                            // extrapolating.
                            if (relD <= 0) {
                                foundPoint = new TrackPoint(startPoint);
                            } else if (relD >= 1) {
                                foundPoint = new TrackPoint(endPoint);
                            } else {
                                foundPoint = new TrackPoint();
                                foundPoint.screenX = (int) (startPoint.screenX + (endPoint.screenX - startPoint.screenX) * relD);
                                foundPoint.screenY = (int) (startPoint.screenY + (endPoint.screenY - startPoint.screenY) * relD);
                                foundPoint.time = (long) (startPoint.time + (endPoint.time - startPoint.time) * relD);
                                foundPoint.speed = (int) (startPoint.speed + (endPoint.speed - startPoint.speed) * relD);
                            }
                        }
                        minDistance = distance;
                    }
                }
            }

            // Removes the scroll to get view pixels again before converting the found point to a
            // geo position.
            if (foundPoint != null) {
                foundPoint.screenX -= mapView.getScrollX();
                foundPoint.screenY -= mapView.getScrollY();

                GeoPoint markerGeoP = (GeoPoint) pj.fromPixels(foundPoint.screenX, foundPoint.screenY);

                prepareTrackBalloon(mapView);

                // Balloon text is the formatted time on one line and the speed, through the
                // track_info_speed format string, on the next.
                String info = Utils.formatTime(mapView.getContext(), foundPoint.time) + "\n";
                info += String.format(mapView.getContext().getString(R.string.track_info_speed), foundPoint.speed);

                TextView tv = (TextView) mInfoWindow.getView();
                tv.setText(Utils.formatText(info, true, null, null, null));
                mInfoWindow.open(this, markerGeoP, - mapView.getPaddingLeft(), - mapView.getPaddingTop());
                return true;
            }
        }
        // Returning false lets other overlays handle the long-press when nothing was hit.
        return false;
    }
}
