/*
 * Tests the car map inside a Robolectric-run MainActivity against a test CarServer. Each test
 * seeds car 1 from a server car, builds and lays out the map with tile downloads off, then drives
 * it through updateMarkers, menu items, file loading or direct merges. It then checks the
 * resulting tracks, markers and written GPX. The map helper sets the shared activity field, so
 * file, which registers content on that activity's resolver, must only be called after map. Tests
 * that wait for server replies poll with TestEnv.idleUntil until the track or marker appears.
 */
package ru.lanmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import overlays.OsmTileOverlay;
import overlays.TrafficOverlay;
import ru.lanmezo.stub.CarServer;

/** The map (MainActivity's CarMapView), live tracks, map tools, tracks tab. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Set by map; file and the share and export checks read it, so it is null until map has run.
     */
    MainActivity activity;

    /** car 1 seeded from the stand-in's state and selected in a started MainActivity; its CarMapView laid out
     *  at 800x1200 (Robolectric lays out no window here), no tile downloads */
    CarMapView map(CarServer.Car c) throws Exception {
        CarState car = CarState.create(1);
        car.setKey(c.key);
        ConfigStore.update(car, c.state);
        // Settings are written before the activity is built, so it starts with car 1 as its only
        // id and with the OSM map type.
        SettingsStore.get().setIds(new int[]{1});
        SettingsStore.get().setMap_type("OSM");
        activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
        // The selection is forced after create and start, by reflection on MainActivity's private
        // selectedId field.
        select(activity);
        CarMapView map = activity.mapView;
        // Tile downloads are switched off before the first measure and layout.
        offline(map);
        // Exact 800x1200 specs give the map a size, since no window lays it out; the bitmaps the
        // tests draw into use the same size.
        map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 800, 1200);
        return map;
    }

    /**
     * Each open of uri gets a fresh stream over the string's bytes in the platform default
     * charset.
     */
    void file(Uri uri, String content) {
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content.getBytes()));
    }

    static void select(MainActivity activity) throws Exception {
        java.lang.reflect.Field id = MainActivity.class.getDeclaredField("selectedId");
        id.setAccessible(true);
        id.setInt(activity, 1);
        // Key 1 is put with a null value.
        activity.carStates.put(1, null);
    }

    /**
     * The data connection is turned off on the map, on every TilesOverlay in the overlay list, and
     * on the manager's own tiles overlay through its getter.
     */
    static void offline(MapView map) {
        map.setUseDataConnection(false);
        for (Overlay o : map.getOverlayManager().overlays())
            if (o instanceof TilesOverlay)
                ((TilesOverlay) o).setUseDataConnection(false);
        map.getOverlayManager().getTilesOverlay().setUseDataConnection(false);
    }

    /**
     * Three points of lat,lon,quality,time joined by "|", 30 s apart; track(1000) gives the times
     * 1000, 31000 and 61000.
     */
    static String track(long t0) {
        return "55.750,37.610,30," + t0 + "|55.751,37.615,35," + (t0 + 30000) + "|55.752,37.620,40," + (t0 + 60000);
    }

    /** the map of a car driving now at 40 km/h on this course, the server holding this track */
    CarMapView movingCar(CarServer server, int course, String track) throws Exception {
        CarServer.Car c = server.addCar("u", "p");
        // time is now, so the car counts as current; course becomes the marker radius checked
        // below.
        c.state.put("last_stand", -1).put("speed", 40).put("course", course).put("time", System.currentTimeMillis());
        c.tracks.put(new JSONObject().put("track", track));
        return map(c);
    }

    // a moving car subscribes to "tracks" over HTTP; the reply is merged into track 0, with the car marker,
    // its course and accuracy
    @Test
    public void liveTrackOfMovingCar() throws Exception {
        CarServer server = TestEnv.server();
        long now = System.currentTimeMillis();
        // Starting 120 s ago, the points fall at now-120000, now-90000 and now-60000, so the
        // newest, now-60000, is the expected lastTrackTime.
        CarMapView map = movingCar(server, 90, track(now - 120000));

        map.updateMarkers();
        // Waits until the reply has filled track 0 with at least three points and the car marker
        // exists.
        TestEnv.idleUntil(() -> map.getTrack(0) != null && map.getTrack(0).points.length >= 3 && map.carMarker != null);

        assertEquals("http", server.last("tracks").getString("transport"));
        assertEquals(0, server.last("tracks").getLong("begin"));
        MapView.Marker selected = map.getMarkers()[0];
        // The radius is the course of 90 passed to movingCar.
        assertEquals(90, selected.radius);
        assertEquals(8, selected.size);
        assertEquals(now - 60000, map.lastTrackTime);
        // the car stands at the track's newest point
        MapView.TrackPoint[] points = map.getTrack(0).points;
        assertEquals(points[points.length - 1].position, map.carMarker.position);
        // Passes as long as drawing throws nothing.
        map.draw(new Canvas(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888)));
    }

    // a car driving due north: its track's segments stand one above the other and are drawn as a line
    @Test
    public void trackDueNorthIsDrawn() throws Exception {
        long now = System.currentTimeMillis();
        // Latitude rises from 55.745 to 55.755 at a fixed longitude of 37.618, so each segment
        // lies straight north of the previous one, matching course 0.
        CarMapView map = movingCar(TestEnv.server(), 0, "55.745,37.618,30," + (now - 120000) + "|55.750,37.618,35," + (now - 90000)
                + "|55.755,37.618,40," + (now - 60000));
        map.updateMarkers();
        TestEnv.idleUntil(() -> map.getTrack(0) != null && map.carMarker != null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        // The shadow records each drawn path. Path.approximate yields fraction, x, y triples, and
        // none may be NaN.
        org.robolectric.shadows.ShadowLegacyCanvas drawn = org.robolectric.shadow.api.Shadow.extract(canvas);
        assertTrue(drawn.getPathPaintHistoryCount() > 1);
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++)
            for (float v : drawn.getDrawnPath(i).approximate(1))
                assertFalse(Float.isNaN(v));
    }

    // map type, traffic layer, zoom to all cars, follow, my location, GPX import and GPX share through the FileProvider
    @Test
    public void mapTools() throws Exception {
        CarServer server = TestEnv.server();
        CarMapView map = map(server.addCar("u", "p"));

        // handleMenuItem returns true for an item it handles.
        assertTrue(map.handleMenuItem(new RoboMenuItem(R.id.menu_map_osm)));
        map.handleMenuItem(new RoboMenuItem(R.id.menu_map_google));
        assertEquals("Google", SettingsStore.get().getMap_type());
        map.handleMenuItem(new RoboMenuItem(R.id.menu_map_osm));
        assertTrue(map.getOverlayManager().getTilesOverlay() instanceof OsmTileOverlay);
        map.handleMenuItem(new RoboMenuItem(R.id.action_traffic));
        assertTrue(map.getOverlayManager().contains(map.trafficOverlay) && map.trafficOverlay instanceof TrafficOverlay);
        // The overlays added by the type and traffic items are switched offline again.
        offline(map);
        map.handleMenuItem(new RoboMenuItem(R.id.action_zoom_all));
        assertFalse(map.autoCenter);
        map.handleMenuItem(new RoboMenuItem(R.id.action_row2));
        assertTrue(map.autoCenter);

        // The permission is granted before the location item, and the fix is then fed straight to
        // the activity's tracker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.handleMenuItem(new RoboMenuItem(R.id.action_location));
        Location here = new Location("gps");
        here.setLatitude(55.76);
        here.setLongitude(37.62);
        here.setAccuracy(50);
        activity.locationTracker.onLocationChanged(here);
        assertTrue(map.getOverlayManager().contains(map.locationOverlay));
        assertFalse(map.zoomToLocationPending);
        assertFalse(map.autoCenter);

        Uri gpx = Uri.parse("content://files/track.gpx");
        file(gpx, "<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=\"55.70\" lon=\"37.50\"/><trkpt lat=\"55.71\" lon=\"37.52\"/>"
                + "<trkpt lat=\"55.72\" lon=\"37.54\"/></trkseg></trk></gpx>");
        // One trkseg of three trkpt gives one track of three points, with order 1.
        map.loadTrackFile(gpx);
        assertEquals(1, map.tracks.length);
        assertEquals(1, map.tracks[0].order);
        assertEquals(3, map.tracks[0].points.length);

        // A known three-point track replaces the GPX one, so the shared file must hold exactly
        // three trkpt.
        map.setTracks(new MapView.Track[]{new MapView.Track(track(1700000000000L))});
        map.fitToTracks();
        map.shareTrack();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.lanmezo.app", uri.getAuthority());
        // The shared URI's last segment names the written file inside the activity's files
        // directory.
        String written = new String(Files.readAllBytes(new File(activity.getFilesDir(), uri.getLastPathSegment()).toPath()));
        assertEquals(3, written.split("<trkpt ").length - 1);
    }

    // the tracks tab asks "tracks" for the selected day and draws the day's trips on the map
    @Test
    public void tracksTabShowsDay() throws Exception {
        CarServer server = TestEnv.server();
        CarServer.Car c = server.addCar("u", "p");
        // The first track starts one hour into the day and the second two days later, so only the
        // first belongs to the selected day.
        long day = 1700000000000L;
        c.tracks.put(new JSONObject().put("track", track(day + 3600000)));
        c.tracks.put(new JSONObject().put("track", track(day + 2 * 86400000L)));
        map(c);
        // The date is set after map, so the fragment reads it when it is attached.
        activity.selectedDate = day;

        TracksFragment fragment = new TracksFragment();
        // commitNow attaches the fragment at once, so its "tracks" request starts before the wait.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TestEnv.idleUntil(() -> activity.mapView.getTrack(0) != null);

        assertEquals(day, server.last("tracks").getLong("begin"));
        assertEquals(1, activity.mapView.tracks.length);
        // The single track is the one starting at day + 3600000; the later one is left out.
        assertEquals(day + 3600000, activity.mapView.getTrack(0).points[0].time);

        // export: the document the user creates gets the day's track in view as GPX
        activity.mapView.handleMenuItem(new RoboMenuItem(R.id.menu_mapExport));
        ShadowActivity.IntentForResult create;
        // Other activities started for a result are skipped until the create-document request is
        // found.
        while (!Intent.ACTION_CREATE_DOCUMENT.equals((create = shadowOf(activity).getNextStartedActivityForResult()).intent.getAction()))
            ;
        java.io.File gpx = java.io.File.createTempFile("track", ".gpx");
        // Answering RESULT_OK with a temp file's URI makes the map write the GPX into that file.
        shadowOf(activity).receiveResult(create.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        String written = new String(java.nio.file.Files.readAllBytes(gpx.toPath()));
        assertEquals(3, written.split("<trkpt").length - 1);
    }

    // the reply's last segment is spliced into track 0 by time; park_begin replaces what came before it
    @Test
    public void mergeSplicesLastSegment() throws Exception {
        CarServer server = TestEnv.server();
        CarMapView map = map(server.addCar("u", "p"));
        // Times run 1000 to 5000 in steps of 1000. The segment covers 3000 and 4000, so without
        // park_begin the result is 1000, 2000, then the segment's 3000 and 4000, then the old
        // 5000: five points.
        String old = "55.0,37.0,10,1000|55.1,37.1,10,2000|55.2,37.2,10,3000|55.3,37.3,10,4000|55.4,37.4,10,5000";
        TracksFragment.TrackSegment segment = new TracksFragment.TrackSegment();
        segment.track = "56.2,38.2,50,3000|56.3,38.3,60,4000";

        map.setTracks(new MapView.Track[]{new MapView.Track(old)});
        map.mergeTracks(0, new TracksFragment.TrackSegment[]{segment}, false);
        MapView.TrackPoint[] points = map.getTrack(0).points;
        assertEquals(5, points.length);
        assertEquals(56.2, points[2].position.getLatitude(), 1e-9);
        assertEquals(60, points[3].quality);
        assertEquals(5000, points[4].time);

        map.setTracks(new MapView.Track[]{new MapView.Track(old)});
        // With park_begin the points before the segment's first time, 1000 and 2000, are dropped,
        // leaving 3000, 4000 and 5000.
        map.mergeTracks(0, new TracksFragment.TrackSegment[]{segment}, true);
        assertEquals(3, map.getTrack(0).points.length);
        assertEquals(3000, map.getTrack(0).points[0].time);
        assertNotNull(map.carMarker);
    }

    // an OziExplorer track: a gap of more than two minutes starts a new segment; a file of another kind is refused
    @Test
    public void oziTrackSplitsOnGaps() throws Exception {
        CarServer server = TestEnv.server();
        CarMapView map = map(server.addCar("u", "p"));
        // Six header lines come before the points; each point line holds lat, lon, three numbers,
        // a date and a time.
        StringBuilder ozi = new StringBuilder("OziExplorer Track Point File Version 2.1\nWGS 84\nAltitude is in Feet\nReserved 3\n0,2,255,x,0,0,2,8421376\n0\n");
        // The gap from 10-01-00 to 10-20-00 exceeds two minutes, so the points split into three
        // and two.
        String[] times = {"10-00-00", "10-00-30", "10-01-00", "10-20-00", "10-20-30"};
        for (int i = 0; i < times.length; i++)
            ozi.append(55.7 + i * 0.01).append(',').append(37.5).append(",0,100,0,2024-05-01,").append(times[i]).append('\n');
        Uri uri = Uri.parse("content://files/track.plt");
        file(uri, ozi.toString());
        map.loadTrackFile(uri);
        assertEquals(2, map.tracks.length);
        assertEquals(3, map.tracks[0].points.length);
        assertEquals(2, map.tracks[1].points.length);

        Uri other = Uri.parse("content://files/other.txt");
        file(other, "hello\n");
        map.loadTrackFile(other);
        // A file of another kind leaves no tracks, replacing the two loaded before.
        assertEquals(0, map.tracks.length);
    }
}
