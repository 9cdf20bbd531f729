/*
 * Extends osmdroid's scale bar so that the bar is drawn first, then a provider logo and
 * attribution text are painted at the map's bottom-left, inside its padding. setStyle stores the
 * logo and text and gives the bar and its text one colour. draw reads the stored values on each
 * non-shadow pass, so a null logo or text is just skipped.
 */
package overlays;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;

// scale bar with the tile provider's logo and attribution
public class ScaleOverlay extends ScaleBarOverlay {

    private Drawable logo;
    private String attribution;

    public ScaleOverlay(MapView mapView) {
        super(mapView);
    }

    public void setStyle(Drawable logo, int gravity, String attribution, int textColor) {
        this.logo = logo;
        this.attribution = attribution;
        getTextPaint().setColor(textColor);
        getBarPaint().setColor(textColor);
    }

    @Override
    public void draw(Canvas c, MapView mapView, boolean shadow) {
        super.draw(c, mapView, shadow);
        // On the shadow pass only the scale bar's own drawing runs.
        if (shadow)
            return;
        // screen coordinates, as the scale bar draws
        c.save();
        // Undoes the map's scale and rotation so the padding and height below are plain screen
        // pixels.
        c.concat(mapView.getProjection().getInvertedScaleRotateCanvasMatrix());
        int left = mapView.getPaddingLeft();
        int bottom = mapView.getHeight() - mapView.getPaddingBottom();
        if (logo != null) {
            logo.setBounds(left, bottom - logo.getIntrinsicHeight(), left + logo.getIntrinsicWidth(), bottom);
            logo.draw(c);
            // The text starts right of the logo: left padding 8 and a 40-pixel logo put it at
            // x=48.
            left += logo.getIntrinsicWidth();
        }
        if (attribution != null)
            c.drawText(attribution, left, bottom - getTextPaint().descent(), getTextPaint());
        c.restore();
    }
}
