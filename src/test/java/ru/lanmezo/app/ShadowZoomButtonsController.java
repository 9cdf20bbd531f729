package ru.lanmezo.app;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric the framework's ZoomButtonsController comes without its ZoomControls, so osmdroid's MapView
 * (which sets the buttons' state from setTileSource and every zoom) fails; the buttons' state is dropped here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
    /**
     * Both setters do nothing, so the enabled state is never stored and the absent ZoomControls
     * are never touched.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
