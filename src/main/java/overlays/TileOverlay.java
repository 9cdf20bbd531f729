/*
 * Tiles layer that creates its own basic tile provider for the given source; setCompleteHandler
 * passes a caller's Handler to that provider to be told when tile requests complete.
 */
package overlays;

import android.content.Context;
import android.os.Handler;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.overlay.TilesOverlay;

// map tile layer with its own tile provider
public class TileOverlay extends TilesOverlay {

    public TileOverlay(Context context, ITileSource source) {
        super(new MapTileProviderBasic(context, source), context);
    }

    public void setCompleteHandler(Handler handler) {
        mTileProvider.setTileRequestCompleteHandler(handler);
    }
}
