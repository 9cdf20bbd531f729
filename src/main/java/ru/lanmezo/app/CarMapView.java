/*
 * Shows a group of cars as map markers, follows the selected car, and draws that car's recent
 * route as track slot 0. updateMarkers does most of the work. It rebuilds the markers of the
 * configured cars that have a location, recentres on the selected car while following is on,
 * starts track requests over WebSocketManager, and schedules run every 250 ms to slide moving
 * markers along their course between server updates. Track replies come back through
 * onRequestResult, and mergeTracks splices them into slot 0 and keeps a separate car marker after
 * the car markers in the marker array. Menu handlers switch traffic, interpolation, following and
 * own-location display, fit cars or the user's position into view, and loadTrackFile imports GPX
 * or OziExplorer tracks into slot 1.
 */
package ru.lanmezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.apache.commons.lang3.ArrayUtils;
import org.xmlpull.v1.XmlPullParser;
import overlays.TrafficOverlay;

/**
 * Acts as the click listener for the centring hint, as the listener for its own track requests,
 * and as the Runnable that the handler reposts to animate markers.
 */
public class CarMapView extends MapView implements View.OnClickListener, WebSocketManager.RequestListener, Runnable  {

    /**
     * Payload of a "tracks" request: begin is the time from which points are requested and is
     * copied from lastTrackTime; last is sent as 1.
     */
    static class TrackRequest implements Serializable {

        long begin;
        int last = 1;

    }

    /**
     * Dead-reckoning state for one car, stored by car id in interpolationStates. The velocities
     * are multiplied by elapsed milliseconds and passed to metersToPixels, so they act as meters
     * per millisecond. lastOffsetX and lastOffsetY hold the pixel offset at which updateMarkers
     * last placed the marker.
     */
    static class MarkerMotion {

        float velocityX, velocityY;
        IGeoPoint startLocation;
        long startTime, lastTimestamp;
        int lastOffsetX, lastOffsetY;

    }

    /**
     * Flags packed into one int by writeToParcel: autoCenter is 0x01, locationOverlayEnabled is
     * 0x02 and extraFlag is 0x04, so autoCenter together with the overlay is written as 3.
     */
    static class SavedState extends View.BaseSavedState {

        long savedAt;
        int trackedId;
        long lastTrackTime, lastMarkerTime;
        boolean autoCenter = true;
        boolean locationOverlayEnabled, extraFlag;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(savedAt);
            out.writeInt(trackedId);
            out.writeLong(lastTrackTime);
            out.writeLong(lastMarkerTime);
            int v = 0;
            if (autoCenter) {
                v |= 0x01;
            }
            if (locationOverlayEnabled) {
                v |= 0x02;
            }
            if (extraFlag) {
                v |= 0x04;
            }

            out.writeInt(v);
        }

        SavedState(Parcelable p) {
            super(p);
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. A new field must be
         * added to both at the same position, or every later value is read from the wrong place.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            savedAt = parcel.readLong();
            trackedId = parcel.readInt();
            lastTrackTime = parcel.readLong();
            lastMarkerTime = parcel.readLong();
            int flags = parcel.readInt();
            autoCenter = (flags & 0x01) != 0;
            locationOverlayEnabled = (flags & 0x02) != 0;
            extraFlag = (flags & 0x04) != 0;
        }

        /**
         * Lets the framework rebuild a SavedState from the parcel during restore.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    TrafficOverlay trafficOverlay;
    MyLocationNewOverlay locationOverlay;
    GpsMyLocationProvider locationProvider;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the view.
     */
    Handler handler = new Handler();
    /**
     * Motion state per car id. An entry exists only while that car's marker is being moved between
     * reports, and run keeps rescheduling itself while any entry remains.
     */
    androidx.collection.SparseArrayCompat interpolationStates
            = new androidx.collection.SparseArrayCompat();
    /**
     * True while the map follows the selected car. User scrolling, zoom-to-fit and file import
     * clear it.
     */
    boolean autoCenter;
    /**
     * Set by the location menu action. It is consumed by the first zoomToFitLocation call that
     * finds a known location.
     */
    boolean zoomToLocationPending;
    /**
     * Scratch point used by run and updateMarkers for pixel conversions of interpolated positions.
     */
    Point scratchPoint2 = new Point();
    /**
     * Marker at the end of the merged track. updateMarkers appends it after the car markers, and
     * clearTracks and mergeTracks treat the last array slot as its place.
     */
    Marker carMarker;
    /**
     * Id of the car whose track is in slot 0, or -1 after clearTracks.
     */
    int trackedId;
    /**
     * lastMarkerTime is the car report time that last triggered a track request. lastTrackTime is
     * the time of the newest merged track point, and it becomes the begin of the next request.
     */
    long lastMarkerTime, lastTrackTime;
    /**
     * Outstanding track request. It is cleared on a result or an error, and updateMarkers starts a
     * new request only while it is null.
     */
    WebSocketManager.Request pendingRequest;
    boolean locationOverlayEnabled;

    /**
     * Adds to addTo either the point itself or two corners of a square around it. A bounding box
     * built from the list then covers the accuracy radius.
     */
    private void addAccuracyBounds(List addTo, double lat, double lon, float accuracy) {
        // GroundResolution is meters per pixel at this latitude and zoom, so dividing by it turns
        // the accuracy into pixels. For example, 30 at 2.5 meters per pixel gives an offset of 12
        // pixels.
        int offset = (int)(accuracy / (float) org.osmdroid.util.TileSystem.GroundResolution(lat, getZoomLevel()));
        // A radius under one pixel truncates to 0, so the bare point is enough.
        if (offset <= 0) {

            addTo.add(new GeoPoint(lat, lon));

        } else {

            // paddedPoint is reused as scratch. The point's pixel position is shifted by the
            // offset both ways to get its north-west and south-east corners.
            org.osmdroid.views.Projection proj = getProjection();
            proj.toPixels(new GeoPoint(lat, lon), paddedPoint);
            addTo.add(proj.fromPixels(paddedPoint.x - offset, paddedPoint.y - offset));
            addTo.add(proj.fromPixels(paddedPoint.x + offset, paddedPoint.y + offset));

        }

    }

    public CarMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The traffic overlay exists only when the setting is on. Otherwise trafficOverlay stays
        // null until toggleTraffic creates it.
        if (SettingsStore.get().isShowTraffic()) {
            trafficOverlay = new TrafficOverlay(context);
            getOverlayManager().add(0, trafficOverlay);
        }
        // Following starts on, so the first updateMarkers centres on the selected car.
        autoCenter = true;
    }

    @Override
    public boolean prepareMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(R.menu.menu_map, menu);
        SettingsStore settings = SettingsStore.get();

        MenuItem traffic = menu.findItem(R.id.action_traffic);
        if (traffic != null) {
            traffic.setChecked(settings.isShowTraffic());
        }
        // Zoom-to-all is offered only when two or more cars are configured.
        if (settings.getIds().length < 2) {
            menu.removeItem(R.id.action_zoom_all);
        }

        // alertString stays null unless the centring hint should show. Passing null to showAlert
        // hides any alert that is showing.
        String alertString = null;
        if (autoCenter) {
            MenuItem row2Button = menu.findItem(R.id.action_row2);
            if (row2Button != null) {
                row2Button.setIcon(R.drawable.ic_lock);
            }
        } else {
            // The hint appears only while not following, before the user has dismissed it (onClick
            // sets the flag), and while the selected car is moving, shown by last_stand below
            // zero.
            if (!settings.isCenter_message()) {
                CarState car = CarState.get(((MainActivity)getContext()).getSelectedId());
                if (car.getLast_stand() < 0) {
                    alertString = getContext().getString(R.string.center_hint);
                }
            }
        }

        // menu_map must contain action_interpolate, because the item is used without a null check.
        MenuItem item = menu.findItem(R.id.action_interpolate);
        item.setChecked(settings.isInterpolate());

        ((MainActivity) getContext()).showAlert(alertString, this);

        // The import and own-location items are removed when the matching runtime permission is
        // missing.
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            menu.removeItem(R.id.menu_import);
        }
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            menu.removeItem(R.id.action_location);
        }

        return super.prepareMenu(menu, menuInflater);

    }

    @Override
    void notifyContext() {
        ((MainActivity) getContext()).updateMenu();
    }

    /**
     * Builds a "lat,lon,speed,time" string, which the TrackPoint constructor takes, and adds the
     * point to track slot 0. A car with no location adds nothing.
     */
    void appendTrackPoint(int id) {
        CarState car = CarState.get(id);
        IGeoPoint location = car.getLocation();
        if (location == null) {
            return;
        }
        String s = location.getLatitude() + "," + location.getLongitude();
        s += "," + car.getSpeed();
        s += "," + car.getTime();
        addTrackPoint(0, new MapView.TrackPoint(s));
    }

    @Override
    public void onUserScroll(int dx, int dy) {
        // Following ends before the scroll is applied, so the next updateMarkers does not pull the
        // map back to the car.
        stopFollowing();
        super.onUserScroll(dx, dy);
    }

    void stopFollowing() {
        // Does nothing when not following, so the menu is refreshed only when the state really
        // changes.
        if (!autoCenter) {
            return;
        }
        autoCenter = false;
        keepCentered = false;
        Context context = getContext();
        if (context instanceof ActivityCallback) {
            ((ActivityCallback)context).updateMenu();
        }
    }

    /**
     * Drops the live track. It cancels any pending request, resets the tracking fields so the next
     * moving report starts over, and removes the car marker.
     */
    public void clearTracks() {

        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        trackedId = -1;
        lastTrackTime = 0;
        lastMarkerTime = 0;
        // Removes the last marker, which is where updateMarkers and mergeTracks put carMarker.
        if (carMarker != null) {
            Marker[] markers = getMarkers();
            markers = ArrayUtils.subarray(markers, 0, markers.length - 1);
            setMarkers(markers);
            carMarker = null;
        }
        // Empties slot 0. Imported tracks in slot 1 are passed to filterTracks under slot index 1
        // and are left alone here.
        filterTracks(new Track[0], 0);
        postInvalidate();

    }

    /**
     * setLocationProvider must have been called first. The overlay is created once and inserted at
     * overlay index 0, and later calls only re-enable it with the current provider.
     */
    void enableLocationOverlay() {
        locationOverlayEnabled = true;
        if (locationOverlay == null) {
            locationOverlay = new MyLocationNewOverlay(locationProvider, this);
            locationOverlay.enableMyLocation();
            getOverlayManager().add(0, locationOverlay);
        }
        locationOverlay.enableMyLocation(locationProvider);
    }

    /**
     * Fits both the user's fix and the selected car, each padded by its accuracy, into the view.
     * It runs only when the location menu action is pending.
     */
    public void zoomToFitLocation() {
        if (!zoomToLocationPending) {
            return;
        }
        Location location = locationProvider.getLastKnownLocation();
        if (location == null) {
            return;
        }
        // The flag is cleared only once a fix exists. A request made before any fix is therefore
        // completed by a later updateMyLocation.
        zoomToLocationPending = false;
        stopFollowing();

        List points = new Vector();
        addAccuracyBounds(points, location.getLatitude(), location.getLongitude(), location.getAccuracy());
        CarState car = CarState.get(((MainActivity) getContext()).getSelectedId());
        IGeoPoint position = car.getLocation();
        if (position != null) {
            // The car's hdop serves as its uncertainty radius, in the same way as the fix accuracy
            // above.
            addAccuracyBounds(points, position.getLatitude(), position.getLongitude(), car.getHdop());
        }

        BoundingBox box = BoundingBox.fromGeoPoints(points);

        org.osmdroid.views.Projection proj = getProjection();
        // paddedPoint is overwritten by each toPixels call, so the x and y of each corner are read
        // out before the next conversion.
        proj.toPixels(new GeoPoint(box.getLatNorth(), box.getLonEast()), paddedPoint);
        int minY = paddedPoint.y;
        int maxX = paddedPoint.x;
        proj.toPixels(new GeoPoint(box.getLatSouth(), box.getLonWest()), paddedPoint);
        int maxY = paddedPoint.y;
        int minX = paddedPoint.x;
        // Absolute values make the size independent of which corner maps to the smaller pixel
        // coordinate.
        int sizeX = maxX - minX;
        if (sizeX < 0) {
            sizeX = -sizeX;
        }
        int sizeY = maxY - minY;
        if (sizeY < 0) {
            sizeY = -sizeY;
        }
        // Adds one eighth as a margin.
        sizeX += sizeX / 8;
        sizeY += sizeY / 8;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // Doubles while both sides fit in half the view, then halves while either side overflows.
        // For example, a padded size of 112 by 90 in a 1000 by 800 view goes to 224 by 180, 448 by
        // 360 and 896 by 720, which is 3 levels in, and the second loop leaves it there.
        int zoom = getZoomLevel();
        while (sizeX < width / 2 && sizeY < height / 2 &&
                zoom < getMaxZoomLevel()) {
            zoom++;
            sizeX *= 2;
            sizeY *= 2;
        }
        while ((sizeX > width || sizeY > height) && zoom > getMinZoomLevel()) {
            zoom--;
            sizeX /= 2;
            sizeY /= 2;
        }
        centerAndZoom(box.getCenter(), zoom);
    }

    boolean isCentering() {
        // True while a scroll or fly animation is still running.
        return !getScroller().isFinished();
    }

    public void updateMyLocation() {
        // Called when a new own-location fix arrives; it finishes a pending zoom to location and
        // redraws.
        zoomToFitLocation();
        postInvalidate();
    }

    public void resetTrackState() {
        clearTracks();
    }

    public void requestTrack(int id) {
        // Cancelling first means at most one track request is outstanding. pendingRequest stays
        // null if the car is standing.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        pendingRequest = null;

        // Standing cars, with last_stand zero or more, get no track request.
        if (CarState.get(id).getLast_stand() >= 0) {
            return;
        }

        TrackRequest request = new TrackRequest();
        // Starting from lastTrackTime requests only points after the last merge. After clearTracks
        // the value is 0.
        request.begin = lastTrackTime;
        pendingRequest = new WebSocketManager.KeyedRequest("tracks", id, request);
        pendingRequest.setListener(this);
        WebSocketManager.getInstance().subscribe(pendingRequest);
    }

    /**
     * Turns on following, with following choosing whether the car is kept centred. For the row2
     * button, a first tap while not following sets autoCenter with keepCentered false, and a
     * second tap sets keepCentered true. After that, calls return early unless resume is set.
     */
    void setFollowing(boolean following, boolean resume) {
        if (autoCenter && keepCentered == following && !resume) {
            return;
        }

        autoCenter = true;
        keepCentered = following;
        // Before layout, the mode is only stored and the map is not moved.
        if (!laidOut) {
            return;
        }

        MainActivity context = (MainActivity) getContext();
        CarState car = CarState.get(context.getSelectedId());
        // With current data the view goes through applyView with the car's hdop. Otherwise the map
        // is only centred on the car.
        if (context.getCurrentStatus() == MainActivity.DataStatus.OK) {
            applyView(car.getLocation(), car.getHdop(), following);
        } else {
            setCenter(car.getLocation());
        }
        Context context_ = getContext();
        if (context_ instanceof ActivityCallback) {
            ((ActivityCallback)context_).updateMenu();
        }

    }

    @Override
    public void onClick(View v) {
        // Tapping the centring hint dismisses it for good by storing the setting, which
        // prepareMenu checks.
        SettingsStore.get().setCenter_message(true);
        ((MainActivity)getContext()).showAlert(null, null);
    }

    @Override
    public void onRequestError(WebSocketManager.Request request, String error, int statusCode) {
        // Clearing the field lets updateMarkers start a new request on the next report.
        pendingRequest = null;
    }

    @Override
    public void onRequestResult(WebSocketManager.Request request, final JSONObject result) {
        // The reply is parsed into a TracksReport on the calling thread, and the view state is
        // changed only inside runOnUiThread.
        final TracksFragment.TracksReport report = new TracksFragment.TracksReport();
        ConfigStore.update(report, result);
        // The context is cast to Activity, so the view must live in one.
        Activity context = (Activity) getContext();
        if (context == null) {
            return;
        }
        final int deviceId = ((WebSocketManager.KeyedRequest)request).carId;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity context = (MainActivity) getContext();
                if (context == null) {
                    return;
                }
                // Replies for a car that is no longer selected are ignored.
                if (deviceId != context.getSelectedId()) {
                    return;
                }
                pendingRequest = null;
                if (report.tracks != null && report.tracks.length > 0) {
                    // park_begin is passed as replace, so such a reply drops the old points before
                    // the received range.
                    mergeTracks(context.getSelectedId(), report.tracks, report.park_begin);
                }
            }
        });

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState state_ = (SavedState)state;
        super.onRestoreInstanceState(state_.getSuperState());
        // autoCenter and the overlay flag are always restored, while the track fields are restored
        // only for a fresh save.
        autoCenter = state_.autoCenter;
        locationOverlayEnabled = state_.locationOverlayEnabled;

        // Track data older than a few seconds is dropped rather than restored
        if (state_.savedAt < new Date().getTime() - 5000) {
            setTracks(new MapView.Track[0]);
        } else {
            trackedId = state_.trackedId;
            lastTrackTime = state_.lastTrackTime;
            lastMarkerTime = state_.lastMarkerTime;
        }

        // The overlay object is not saved, so it is rebuilt from the flag. This needs
        // locationProvider to be set before restore.
        if (locationOverlayEnabled) {
            enableLocationOverlay();
        }

        // Rebuilds the markers from the restored state.
        updateMarkers();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        // The save time lets restore judge whether the track fields are still current.
        state.savedAt = new Date().getTime();
        state.trackedId = trackedId;
        state.lastTrackTime = lastTrackTime;
        state.lastMarkerTime = lastMarkerTime;
        state.autoCenter = autoCenter;
        state.locationOverlayEnabled = locationOverlayEnabled;
        return state;
    }

    /**
     * Merges received points into track slot 0 and moves the car marker to the newest point. Any
     * exception is logged and leaves the fields as they were up to the point of failure.
     */
    void mergeTracks(int id, TracksFragment.TrackSegment[] segments, boolean replace) {
        try {
            // Only the last segment of the reply is used, and an empty one changes nothing.
            Track added = new Track((segments[segments.length - 1]).track);
            if (added.points.length == 0) {
                return;
            }
            long begin = (added.points[0]).time;
            long time = (added.points[added.points.length - 1]).time;
            Track old = getTrack(0);
            Track[] newTracks = new Track[] { added };
            if (old != null) {
                // Splice the received points into the existing track by time
                int end = old.points.length;
                int start = 0;
                // start ends up one past the last old point earlier than begin, and end is the
                // first old point later than time. With old times 1 to 5 and added 3 to 4, start
                // is 2 and end is 4, giving 1, 2, added and then 5. With replace set, it gives
                // added and then 5.
                for (int i = 0; i < old.points.length; i++) {
                    long itemTime = (old.points[i]).time;
                    if (itemTime < begin) {
                        start = i + 1;
                    }
                    if (itemTime > time) {
                        end = i;
                        break;
                    }
                }
                // Old points inside the received time range are dropped in favour of the new ones.
                TrackPoint[] newPoints = new TrackPoint[(old.points.length - end) + added.points.length + (replace ? 0 : start)];
                int pos = 0;
                if (start > 0 && !replace) {
                    pos = start;
                    System.arraycopy(old.points, 0, newPoints, 0, start);
                }
                System.arraycopy(added.points, 0, newPoints, pos, added.points.length);
                pos += added.points.length;
                if (end < old.points.length) {
                    System.arraycopy(old.points, end, newPoints, pos, old.points.length - end);
                }
                added.points = newPoints;
            }

            // The newest received time becomes the begin of the next request.
            lastTrackTime = time;
            filterTracks(newTracks, 0);

            TrackPoint last = newTracks[0].points[newTracks[0].points.length - 1];
            Marker[] markers = getMarkers();
            boolean dirty = false;
            if (carMarker != null) {
                // Compares references, so a new Marker is built and put into the last slot when
                // the track end is a different point object.
                if (carMarker.position != last.position) {
                    carMarker = new Marker(last.position, 0, R.drawable.ic_car,
                            5, 0, -1, null, null);
                    markers[markers.length - 1] = carMarker;
                    dirty = true;
                }
            } else {
                carMarker = new Marker(last.position, 0, R.drawable.ic_car,
                        5, 0, -1, null, null);
                if (markers == null) {
                    markers = new Marker[] { carMarker };
                } else {
                    markers = ArrayUtils.add(markers, carMarker);
                }
                dirty = true;
            }
            if (dirty) {
                setMarkers(markers);
            }
            postInvalidate();

            // Requests again if the car has reported newer data since the last request was made.
            if (trackedId >= 0) {
                CarState car = CarState.get(trackedId);
                if (car.getTime() > lastMarkerTime) {
                    lastMarkerTime = car.getTime();
                    requestTrack(trackedId);
                }
            }
        } catch (Exception e) {
            Utils.logError(e);
        }
    }

    /**
     * Fits every configured car that has a location into the view and pads each car by its hdop
     * when that is more than one pixel.
     */
    void zoomToFitCars() {
        int[] ids = SettingsStore.get().getIds();
        org.osmdroid.views.Projection proj = getProjection();
        // Starts with inverted bounds. If no car has a location they stay inverted, and the check
        // below then returns.
        double minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
        double minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;

        for (int i = 0; i < ids.length; i++) {
            CarState car = CarState.get(ids[i]);
            IGeoPoint position = car.getLocation();
            if (position == null) {
                continue;
            }
            // Converts hdop to pixels at the car's latitude and the current zoom, as in
            // addAccuracyBounds.
            int offset = (int)(car.getHdop() / (float) org.osmdroid.util.TileSystem.GroundResolution(position.getLatitude(), getZoomLevel()));
            if (offset <= 1) {
                double lat = position.getLatitude();
                double lon = position.getLongitude();
                if (lat < minLat) {
                    minLat = lat;
                }
                if (lat > maxLat) {
                    maxLat = lat;
                }
                if (lon < minLon) {
                    minLon = lon;
                }
                if (lon > maxLon) {
                    maxLon = lon;
                }
            } else {
                // The corners one offset up-left and down-right widen the bounds.
                proj.toPixels(position, paddedPoint);
                IGeoPoint lp1 = proj.fromPixels(paddedPoint.x - offset, paddedPoint.y - offset);
                IGeoPoint lp2 = proj.fromPixels(paddedPoint.x + offset, paddedPoint.y + offset);
                double lat = lp1.getLatitude();
                double lon = lp1.getLongitude();
                if (lat < minLat) {
                    minLat = lat;
                }
                if (lon < minLon) {
                    minLon = lon;
                }
                lat = lp2.getLatitude();
                lon = lp2.getLongitude();
                if (lat > maxLat) {
                    maxLat = lat;
                }
                if (lon > maxLon) {
                    maxLon = lon;
                }
            }
        }

        // No car had a location, so the view is left as it is.
        if (minLat > maxLat) {
            return;
        }
        proj.toPixels(new GeoPoint(minLat, minLon), paddedPoint);
        int maxX = paddedPoint.x;
        int minY = paddedPoint.y;
        proj.toPixels(new GeoPoint(maxLat, maxLon), paddedPoint);
        int minX = paddedPoint.x;
        int maxY = paddedPoint.y;
        // Absolute values make the box size independent of the direction of the pixel axes.
        int width = maxX - minX;
        if (width < 0) {
            width = -width;
        }
        int height = maxY - minY;
        if (height < 0) {
            height = -height;
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Uses the same doubling and halving search as zoomToFitLocation, without the one-eighth
        // margin.
        int zoom = getZoomLevel();
        while (width < viewWidth / 2 && height < viewHeight / 2 &&
                zoom < getMaxZoomLevel()) {
            zoom++;
            width *= 2;
            height *= 2;
        }
        while ((width > viewWidth || height > viewHeight) && zoom > getMinZoomLevel()) {
            zoom--;
            width /= 2;
            height /= 2;
        }
        // Centres on the midpoint of the bounds.
        centerAndZoom(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2), zoom);
    }

    /**
     * Imports a track file as GPX if it parses as one, otherwise as an OziExplorer track. It zooms
     * to the points read and places the segments in slot 1.
     */
    public void loadTrackFile(Uri uri) {
        List tracks = new Vector();
        List points = new Vector();
        // Bounds start inverted and are widened by each parsed point.
        double minLat = 180, maxLat = -180;
        double minLon = 180, maxLon = -180;
        InputStreamReader reader = null;
        BufferedReader reader_ = null;
        try {

            InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
            boolean isGpx = false;
            try {
                reader = new InputStreamReader(inputStream);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(reader);
                parser.nextTag();
                // require throws when the root element is not gpx. The catch below then leaves
                // isGpx false, and the Ozi path is tried.
                parser.require(XmlPullParser.START_TAG, null, "gpx");

                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        if (parser.getEventType() == XmlPullParser.END_TAG) {
                            // At the end of each trkseg, a segment with more than one point
                            // becomes a track, and the point list is cleared either way.
                            if (parser.getName().equals("trkseg")) {
                                if (points.size() > 1) {
                                    Track newTrack = new Track();
                                    newTrack.order = 1;
                                    newTrack.points = (TrackPoint[]) points.toArray(new TrackPoint[points.size()]);
                                    tracks.add(newTrack);
                                }
                                points.clear();
                            }
                        }
                        continue;
                    }
                    if (!parser.getName().equals("trkpt")) {
                        continue;
                    }
                    try {
                        // A trkpt whose lat or lon fails to parse is skipped, and the rest of the
                        // file is still read.
                        double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                        double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                        points.add(new TrackPoint(lat, lon));
                        if (lat > maxLat) {
                            maxLat = lat;
                        }
                        if (lat < minLat) {
                            minLat = lat;
                        }
                        if (lon > maxLon) {
                            maxLon = lon;
                        }
                        if (lon < minLon) {
                            minLon = lon;
                        }
                    } catch (Exception ignored) {}
                }
                // Reached only when parsing ran to END_DOCUMENT without throwing.
                isGpx = true;
            } catch (Exception ignored) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {}
                }
            }

            // Not a complete GPX file: read it as an OziExplorer track instead
            if (!isGpx) {
                // The first stream was consumed by the XML parser, so the file is opened again.
                inputStream = getContext().getContentResolver().openInputStream(uri);
                reader = new InputStreamReader(inputStream);
                reader_ = new BufferedReader(reader);
                String line = reader_.readLine();
                if (!line.equals("OziExplorer Track Point File Version 2.1")) {
                    throw new Exception("Unknown file type");
                }
                // The five lines after the header are skipped unread.
                for (int i = 0; i < 5; i++) {
                    reader_.readLine();
                }
                // The Calendar starts at the current time with milliseconds set to zero, and every
                // field down to seconds is then overwritten from the line.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MILLISECOND, 0);
                long prevTS = 0;
                while ((line = reader_.readLine()) != null) {
                    String[] parts = line.split(",");
                    long ts;

                    try {
                        // Fields 5 and 6 hold date and time as dash-separated parts. The month is
                        // reduced by one because Calendar months start at 0. A line whose date or
                        // time fails to parse is skipped entirely, including its coordinates.
                        String[] dateParts = parts[5].split("-");
                        calendar.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
                        calendar.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));
                        String[] timeParts = parts[6].split("-");
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
                        calendar.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));
                        ts = calendar.getTimeInMillis();
                    } catch (Exception ignored) {
                        continue;
                    }
                    // A gap of more than two minutes starts a new segment
                    if (ts > prevTS + 120000) {
                        // prevTS starts at 0, so the first dated line always closes an empty list
                        // and begins the first segment.
                        try {
                            if (points.size() > 1) {
                                Track newTrack = new Track();
                                newTrack.order = 1;
                                newTrack.points = (TrackPoint[]) points.toArray(new TrackPoint[points.size()]);
                                tracks.add(newTrack);
                            }
                            points.clear();
                        } catch (Exception ignored) {
                            continue;
                        }
                    }
                    prevTS = ts;

                    try {
                        // Fields 0 and 1 hold the latitude and longitude.
                        double lat = Double.parseDouble(parts[0]);
                        double lon = Double.parseDouble(parts[1]);
                        if (lat > maxLat) {
                            maxLat = lat;
                        }
                        if (lat < minLat) {
                            minLat = lat;
                        }
                        if (lon > maxLon) {
                            maxLon = lon;
                        }
                        if (lon < minLon) {
                            minLon = lon;
                        }
                        points.add(new TrackPoint(lat, lon));
                    } catch (Exception ignored) {}
                }
                // Closes the final segment, which no later time gap would end.
                if (points.size() > 1) {
                    Track newTrack = new Track();
                    newTrack.order = 1;
                    newTrack.points = (TrackPoint[]) points.toArray(new TrackPoint[points.size()]);
                    tracks.add(newTrack);
                }
                reader_.close();
            }

            // Uses the same fitting as zoomToFitCars, and following is turned off so later updates
            // keep the imported area in view.
            org.osmdroid.views.Projection proj = getProjection();
            proj.toPixels(new GeoPoint(minLat, minLon), paddedPoint);
            int maxX = paddedPoint.x;
            int minY = paddedPoint.y;
            proj.toPixels(new GeoPoint(maxLat, maxLon), paddedPoint);
            int minX = paddedPoint.x;
            int maxY = paddedPoint.y;
            int width = maxX - minX;
            if (width < 0) {
                width = -width;
            }
            int height = maxY - minY;
            if (height < 0) {
                height = -height;
            }
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            int zoom = getZoomLevel();
            while (width < viewWidth / 2 && height < viewHeight / 2 &&
                    zoom < getMaxZoomLevel()) {
                zoom++;
                width *= 2;
                height *= 2;
            }
            while ((width > viewWidth || height > viewHeight) && zoom > getMinZoomLevel()) {
                zoom--;
                width /= 2;
                height /= 2;
            }
            autoCenter = false;
            keepCentered = false;
            centerAndZoom(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2), zoom);

        } catch (Exception e) {
            // Any failure, including an unrecognised header, is shown as a toast with the
            // exception's message.
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (reader_ != null) {
                try {
                    reader_.close();
                } catch (Exception ignored) {}
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {}
            }
        }
        // Runs even after a failure, showing whatever segments were read. Imported tracks use slot
        // 1, while the live track uses slot 0.
        filterTracks((Track[]) tracks.toArray(new Track[tracks.size()]), 1);
        postInvalidate();
    }

    @Override
    public void run() {
        // Before layout nothing moves, but the timer keeps rescheduling.
        if (laidOut) {

            MainActivity context = (MainActivity) getContext();
            if (context == null) {
                return;
            }
            org.osmdroid.views.Projection proj = getProjection();
            long now = System.currentTimeMillis();
            for (int i = 0; i < interpolationStates.size(); i++) {
                int id = interpolationStates.keyAt(i);
                CarState car = CarState.get(id);
                // Offline cars lose their motion state. i is stepped back because removeAt shifts
                // the later entries down.
                if (!car.isOnline()) {
                    interpolationStates.removeAt(i);
                    i--;
                    continue;
                }
                MarkerMotion state = (MarkerMotion) interpolationStates.valueAt(i);
                int offsetX = Math.round(proj.metersToPixels(state.velocityX * (now - state.startTime)));
                int offsetY = Math.round(proj.metersToPixels(state.velocityY * (now - state.startTime)));
                // Skips the marker move when the offset equals the one stored by updateMarkers.
                if (offsetX == state.lastOffsetX && offsetY == state.lastOffsetY) {
                    continue;
                }

                proj.toPixels(state.startLocation, scratchPoint2);
                IGeoPoint location = proj.fromPixels(scratchPoint2.x + offsetX, scratchPoint2.y + offsetY);
                moveMarker(id, location);

                // Keeps the followed car in view as its marker moves.
                if (id == context.getSelectedId() && autoCenter && location != null) {
                    if (context.getCurrentStatus() == MainActivity.DataStatus.OK) {
                        setCenter(location);
                    } else {
                        applyView(location, car.getHdop(), keepCentered);
                    }
                }

            }

        }
        if (interpolationStates.size() > 0) {
            handler.postDelayed(this, 250);
        }
    }

    void toggleInterpolate() {
        SettingsStore settings = SettingsStore.get();
        settings.setInterpolate(!settings.isInterpolate());
        // Dropping all motion state makes the markers show reported positions again on the next
        // update.
        interpolationStates.clear();
        notifyContext();
    }

    public void setLocationProvider(GpsMyLocationProvider locationProvider) {
        // Must be set before enableLocationOverlay or any location menu action uses it.
        this.locationProvider = locationProvider;
    }

    @Override
    public boolean handleMenuItem(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case R.id.action_row2:
                // Passes the current autoCenter as following, so repeated taps step through the
                // modes described at setFollowing.
                setFollowing(autoCenter, false);
                return true;

            case R.id.action_traffic:
                toggleTraffic();
                return true;

            case R.id.action_zoom_all:
                zoomToFitCars();
                // Following is stopped after the zoom so updates don't pull the view back to one
                // car.
                stopFollowing();
                return true;

            case R.id.action_location:
                enableLocationOverlay();
                // Without a last known fix, the zoom waits for updateMyLocation.
                zoomToLocationPending = true;
                if (locationProvider.getLastKnownLocation() != null) {
                    zoomToFitLocation();
                }
                return true;

            case R.id.action_interpolate:
                toggleInterpolate();
                // Unlike the other cases, this one goes on to the superclass after toggling.
                break;

        }

        return super.handleMenuItem(menuItem);

    }

    void toggleTraffic() {
        SettingsStore settings = SettingsStore.get();
        // Switches both the stored setting and the overlay so the two stay in step.
        if (settings.isShowTraffic()) {
            settings.setShowTraffic(false);
            getOverlayManager().remove(trafficOverlay);
            trafficOverlay = null;
        } else {
            settings.setShowTraffic(true);
            trafficOverlay = new TrafficOverlay(getContext());
            // Added at overlay index 1 here, whereas the constructor uses index 0.
            getOverlayManager().add(1, trafficOverlay);
        }
        postInvalidate();
        notifyContext();
    }

    public void updateMarkers() {
        // Rebuilds all markers from CarState. Along the way it drives tracking, track requests,
        // following and interpolation, and it must be called again after each data update.
        MainActivity context = (MainActivity) getContext();

        List markers = new Vector();
        SettingsStore settings = SettingsStore.get();
        int[] ids = settings.getIds();
        int selectedId = context.getSelectedId();

        // A change of selected car throws away the old car's track.
        if (trackedId >= 0 && selectedId != trackedId) {
            clearTracks();
        }

        long now = System.currentTimeMillis();
        for (int i = 0; i < ids.length; i++) {

            int id = ids[i];
            CarState car = CarState.get(id);
            IGeoPoint location = car.getLocation();
            if (location == null) {
                continue;
            }

            // Motion state is dropped once new data arrives or the car goes offline
            MarkerMotion state = (MarkerMotion) interpolationStates.get(id);
            if (state != null) {
                // Motion state is stale once the car has sent a new report, because the report
                // time differs, or once the car has gone offline.
                if (state.lastTimestamp != car.getTime() || !car.isOnline()) {
                    interpolationStates.remove(id);
                    state = null;
                }
            }
            // Places the marker at the dead-reckoned position and stores the offset that run
            // compares against.
            if (state != null) {
                org.osmdroid.views.Projection proj = getProjection();
                int offsetX = Math.round(proj.metersToPixels(state.velocityX * (now - state.startTime)));
                int offsetY = Math.round(proj.metersToPixels(state.velocityY * (now - state.startTime)));
                proj.toPixels(state.startLocation, scratchPoint2);
                location = proj.fromPixels(scratchPoint2.x + offsetX, scratchPoint2.y + offsetY);
                state.lastOffsetX = offsetX;
                state.lastOffsetY = offsetY;
            }

            int icon;
            boolean invalid = false;
            int course = -1;

            // State colour 3 gives yellow, 4 gives red, and 1 or any other value gives the default
            // icon.
            switch (car.getStateColor()) {

                case 1:
                default:
                    icon = R.drawable.ic_car;
                    break;

                case 3:
                    icon = R.drawable.ic_car_yellow;
                    break;

                case 4:
                    icon = R.drawable.ic_car_red;
                    break;

            }

            MainActivity.DataStatus status = context.getStateFor(id);
            // Only the selected car's marker gets an accuracy radius.
            int hdop = 0;
            if (id == selectedId) {
                hdop = car.getHdop();
            }
            if (status == MainActivity.DataStatus.OK) {
                // Treated as moving when not parked, or when it has a valid fix with speed above
                // 7.
                if (car.getLast_stand() < 0 ||
                        (car.isGps_valid() && car.getSpeed() > 7)) {

                    course = car.getCourse();
                    if (course != -1) {
                        // A known course on an offline car is flagged invalid.
                        invalid = !car.isOnline();
                    }

                    if (id == selectedId) {

                        // Switching tracking to this car creates an empty slot 0 track if there is
                        // none yet.
                        if (trackedId != selectedId) {
                            trackedId = selectedId;
                            if (getTrack(0) == null) {
                                filterTracks(new Track[] { new Track() }, 0);
                            }
                        }

                        // A new request goes out only when none is pending and the car's report
                        // time has changed since the last one.
                        if (pendingRequest == null) {
                            if (lastMarkerTime != car.getTime()) {
                                lastMarkerTime = car.getTime();
                                requestTrack(selectedId);
                            }
                        }

                        // The reported point is appended only when no interpolation is under way
                        // for this car.
                        if (state == null) {
                            appendTrackPoint(selectedId);
                        }

                    }

                } else {

                    // A parked selected car has its track cleared.
                    if (id == selectedId) {
                        clearTracks();
                    }

                }
            } else {

                if (id == selectedId) {
                    clearTracks();
                }
                // Without current data, the marker is grey and the selected car's track is
                // dropped.
                icon = R.drawable.ic_car_gray;

            }
            // Flag 1 marks a car that is not selected, and flag 2 marks an invalid course.
            int flags = 0;
            if (id != selectedId) {
                flags |= 1;
            }
            if (invalid) {
                flags |= 2;
            }
            // Name labels appear only when more than one car is configured.
            Marker marker = new Marker(location, id, icon, flags, hdop, course, null, ids.length > 1 ? car.getName() : null);
            if (id == selectedId) {
                // The selected car goes first and the others follow in id order.
                markers.add(0, marker);
                if (autoCenter && location != null) {
                    if (context.getCurrentStatus() == MainActivity.DataStatus.OK) {
                        // A running animation is stopped so that its target doesn't override the
                        // new centre.
                        if (isCentering()) {
                            getController().stopAnimation(false);
                            getController().setCenter(toMapPoint(location));
                        } else {
                            setCenter(location);
                        }
                    } else {
                        applyView(location, car.getHdop(), keepCentered);
                    }
                }
            } else {
                markers.add(marker);
            }

            // Start moving the marker along its course between server updates
            if (settings.isInterpolate() && state == null && car.getLast_stand() < 0) {
                // For course 90 and speed 36, velocityX is 36 / 3600, which is 0.01, and velocityY
                // is about 0. After 1000 ms, run therefore asks metersToPixels for 10 eastwards. A
                // course of 0 gives a negative velocityY, which moves the marker up the screen.
                int v = car.getCourse();
                if (course != -1) {
                    int speed = car.getSpeed();
                    if (speed != 0 && car.isOnline()) {
                        state = new MarkerMotion();
                        state.velocityX = (float)Math.sin(Math.toRadians(v)) * speed / 3600;
                        state.velocityY = -(float)Math.cos(Math.toRadians(course)) * speed / 3600;
                        state.startLocation = car.getLocation();
                        state.startTime = now;
                        state.lastTimestamp = car.getTime();
                        interpolationStates.append(id, state);
                    }
                }
            }

        }

        // carMarker goes last, which is where clearTracks and mergeTracks expect it.
        Marker[] mArray = (Marker[]) markers.toArray(new Marker[markers.size()]);
        if (carMarker != null) {
            mArray = ArrayUtils.addAll(mArray, new Marker[]{ carMarker });
        }
        setMarkers(mArray);

        // Removing pending posts first keeps a single run chain instead of starting a second one
        // on every update.
        handler.removeCallbacks(this);
        if (interpolationStates.size() > 0) {
            handler.postDelayed(this, 250);
        }
    }

}
