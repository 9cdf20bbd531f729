/*
 * Handles geofence events delivered by intent: an error is logged with its code, an exit
 * transition marks the car named by the "ID" extra for notification and schedules its update, and
 * any other transition is ignored.
 */
package ru.lanmezo.app;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceTransitionsIntentService extends IntentService {
    public GeofenceTransitionsIntentService() {
        super("GeoFeneces");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event == null) {
                return;
            }
            if (event.hasError()) {
                Utils.log("Fences error", event.getErrorCode());
            } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Defaults to -1 when the extra is missing; the value is used as given.
                int car_id = intent.getIntExtra("ID", -1);
                Utils.log("Fence exit", car_id);
                CarState.get(car_id).setNotify_card(true);
                UpdateJob.schedule(this, car_id, false, false);
            }
        } catch (Exception e) {
            Utils.logError(e);
        }
    }
}
