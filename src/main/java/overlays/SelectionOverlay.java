/*
 * Fills the rectangle between two fixed geographic corners with translucent blue on each
 * non-shadow draw. attachTo reports the corners to the listener once and asks the map to redraw
 * from any thread.
 */
package overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

// marks the selected area between two corners
public class SelectionOverlay extends Overlay {

    private final IGeoPoint min, max;
    private final ru.lanmezo.app.MapView.BoundsChangeListener listener;
    private final Paint paint = new Paint();
    /**
     * Reused by every draw call instead of allocating points per frame.
     */
    private final Point p1 = new Point(), p2 = new Point();

    public SelectionOverlay(Context context, IGeoPoint min, IGeoPoint max, ru.lanmezo.app.MapView.BoundsChangeListener listener) {
        super(context);
        this.min = min;
        this.max = max;
        this.listener = listener;
        // Alpha 60 of 255 leaves the map readable under the selection.
        paint.setColor(Color.argb(60, 0, 0, 255));
    }

    public void attachTo(ru.lanmezo.app.MapView mapView) {
        listener.changed(min, max);
        mapView.postInvalidate();
    }

    @Override
    public void draw(Canvas c, MapView mapView, boolean shadow) {
        if (shadow)
            return;
        mapView.getProjection().toPixels(min, p1);
        mapView.getProjection().toPixels(max, p2);
        // Taking min and max of the projected pixels orders the edges, since a larger latitude
        // projects to a smaller y and the corners may land in any screen order.
        c.drawRect(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), paint);
    }
}
