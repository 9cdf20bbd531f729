/*
 * Tile layer that builds each tile URL from one of two base URLs, zoom 0 to 20, 256-pixel PNG
 * tiles, with the constructor's type character as the layer parameter.
 */
package overlays;

import android.content.Context;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

// Google tiles: type 'm' roads, 'y' hybrid (satellite)
public class GoogleTileOverlay extends TileOverlay {

    public GoogleTileOverlay(Context context, final char type) {
        super(context, new OnlineTileSourceBase("Google-" + type, 0, 20, 256, ".png",
                new String[]{"https://mt0.google.com/vt/", "https://mt1.google.com/vt/"}) {
            @Override
            public String getTileURLString(MapTile tile) {
                // The base URLs end in a slash, so the query follows directly; type 'm', tile
                // (3,5) at zoom 4 gives "...lyrs=m&x=3&y=5&z=4".
                return getBaseUrl() + "lyrs=" + type + "&x=" + tile.getX() + "&y=" + tile.getY() + "&z=" + tile.getZoomLevel();
            }
        });
    }
}
