/*
 * Extends osmdroid's GPS location provider so that a no-argument hook runs after the base class
 * handles each location. It also lets tracking start again once fine location permission is
 * granted. The consumer passed to startLocationProvider is remembered, so start can restart with
 * the same consumer later.
 */
package ru.lanmezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;

// the device's own location, shown on the map
public class LocationTracker extends GpsMyLocationProvider {

    private final Activity activity;
    private IMyLocationConsumer consumer;

    public LocationTracker(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Empty hook, called after each new location has been passed to the base provider.
     */
    void onLocationChanged() {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The base class handles the location first, and the hook runs after it.
        super.onLocationChanged(location);
        onLocationChanged();
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer consumer) {
        this.consumer = consumer;
        return super.startLocationProvider(consumer);
    }

    public void start() {
        // Without fine location permission start does nothing; onPermissionResult calls it again
        // after a grant.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // Until startLocationProvider has been called once, consumer is null here.
        startLocationProvider(consumer);
    }

    public void stop() {
        stopLocationProvider();
    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Bounding by both arrays handles lengths that differ. requestCode is not checked, so any
        // grant of fine location starts tracking.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                start();
        }
    }
}
