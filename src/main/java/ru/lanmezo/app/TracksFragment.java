/*
 * Shows the trips of the car selected in MainActivity for the chosen day. createRequest asks for
 * the "tracks" of that car over a span of one day. onResult parses the reply into tracks, draws
 * them on the activity's map view, and lists one row per trip with its start time, end time and
 * length. Tapping a row narrows the map to that trip.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Vector;

import org.json.JSONObject;

// tracks tab: the selected car's trips of the selected day, drawn on the map
public class TracksFragment extends RefreshFragment {

    static class TrackSegment {
        String track;
    }

    static class TracksReport {
        TrackSegment[] tracks;
        boolean park_begin;
    }

    static class DayRequest implements Serializable {
        long begin;
        long end;
    }

    @Override
    int id() {
        MainActivity activity = (MainActivity) getActivity();
        // Gives 0 while the fragment is detached from its activity.
        if (activity == null)
            return 0;
        return activity.getSelectedId();
    }

    @Override
    WebSocketManager.Request createRequest() {
        DayRequest params = new DayRequest();
        params.begin = date();
        // The end is 24 × 60 × 60 × 1000 = 86,400,000 ms after the start of the day.
        params.end = params.begin + 24 * 60 * 60 * 1000L;
        return new WebSocketManager.KeyedRequest("tracks", id(), params);
    }

    @Override
    void onResult(JSONObject result) {
        TracksReport report = new TracksReport();
        ConfigStore.update(report, result);
        Vector<MapView.Track> list = new Vector<>();
        if (report.tracks != null)
            for (TrackSegment segment : report.tracks) {
                MapView.Track track = new MapView.Track(segment.track);
                // Tracks with fewer than two points are dropped. This also keeps points[0] and the
                // last point defined for every row below.
                if (track.points.length > 1)
                    list.add(track);
            }
        final MapView.Track[] tracks = list.toArray(new MapView.Track[0]);
        final MapView mapView = ((MainActivity) getActivity()).mapView;
        mapView.filterTracks(tracks, 0);
        // With no usable track, the map is cleared to the empty set and an error text replaces the
        // list.
        if (tracks.length == 0) {
            error(getString(R.string.no_tracks), false);
            return;
        }
        mapView.fitToTracks();

        ScrollView scroll = new ScrollView(getContext());
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        int padding = Utils.dpToPx(12.0F, getResources());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        for (final MapView.Track track : tracks) {
            MapView.TrackPoint first = track.points[0];
            MapView.TrackPoint last = track.points[track.points.length - 1];
            double distance = 0;
            // The length is the sum of the straight legs in metres and is shown in km. Example:
            // legs of 400 m and 600 m give 1.0.
            for (int i = 1; i < track.points.length; i++)
                distance += Utils.distance(track.points[i - 1].position.getLatitude(), track.points[i - 1].position.getLongitude(),
                        track.points[i].position.getLatitude(), track.points[i].position.getLongitude());
            TextView row = new TextView(getContext());
            row.setPadding(padding, padding, padding, padding);
            row.setText(String.format(getString(R.string.track_row), timeFormat.format(first.time), timeFormat.format(last.time), distance / 1000));
            // a trip's row shows that trip alone on the map
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapView.filterTracks(new MapView.Track[]{track}, 0);
                    mapView.fitToTracks();
                }
            });
            rows.addView(row);
        }
        setView(scroll);
    }

    @Override
    void setArgs(Bundle args) {
    }
}
