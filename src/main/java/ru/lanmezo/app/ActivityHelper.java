/*
 * Wraps the platform zoom button controller for the app's MapView. attach creates the controller
 * and forwards its taps to mapView.onZoom. setVisible shows or hides it, and setBounds and
 * setCenter enable each button from the map's zoom limits. Every one of these returns early until
 * attach has run.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.widget.ZoomButtonsController;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;

// zoom buttons of the map
public class ActivityHelper {

    public interface ZoomListener {
        void onZoom(boolean zoomIn);
    }

    private final Activity activity;
    private ZoomButtonsController controller;
    private MapView mapView;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void attach(final MapView mapView) {
        this.mapView = mapView;
        controller = new ZoomButtonsController(mapView);
        controller.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
            }

            @Override
            public void onZoom(boolean zoomIn) {
                mapView.onZoom(zoomIn);
            }
        });
    }

    public void setVisible(boolean visible) {
        // Nothing is shown once the activity is finishing.
        if (controller == null || activity.isFinishing())
            return;
        controller.setVisible(visible);
    }

    public void setBounds(BoundingBox bounds) {
        if (controller == null)
            return;
        controller.setZoomInEnabled(mapView.canZoomIn());
        controller.setZoomOutEnabled(mapView.canZoomOut());
    }

    public void setCenter(IGeoPoint center) {
        // The centre is ignored; only the enabled state of the buttons is refreshed.
        setBounds(null);
    }
}
