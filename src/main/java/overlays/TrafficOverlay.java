/*
 * Traffic tile layer, zoom 0 to 19, 256-pixel PNG tiles, meant to lie over the map tiles.
 */
package overlays;

import android.content.Context;
import android.graphics.Color;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

// traffic layer drawn over the map tiles
public class TrafficOverlay extends TileOverlay {

    public TrafficOverlay(Context context) {
        super(context, new OnlineTileSourceBase("Traffic", 0, 19, 256, ".png",
                new String[]{"https://core-jams-rdr-cache.maps.yandex.net/1.1/tiles?trf&l=trf"}) {
            @Override
            public String getTileURLString(MapTile tile) {
                // The base URL already holds a query string, so x, y and z are each added with
                // '&'.
                return getBaseUrl() + "&x=" + tile.getX() + "&y=" + tile.getY() + "&z=" + tile.getZoomLevel();
            }
        });
        // A transparent loading background and grid let the map below show where traffic tiles
        // have not loaded yet.
        setLoadingBackgroundColor(Color.TRANSPARENT);
        setLoadingLineColor(Color.TRANSPARENT);
    }
}
