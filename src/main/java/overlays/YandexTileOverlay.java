/*
 * Road map tile layer, zoom 0 to 19, 256-pixel PNG tiles, from a single base URL.
 */
package overlays;

import android.content.Context;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class YandexTileOverlay extends TileOverlay {

    public YandexTileOverlay(Context context) {
        super(context, new OnlineTileSourceBase("Yandex", 0, 19, 256, ".png",
                new String[]{"https://core-renderer-tiles.maps.yandex.net/tiles?l=map"}) {
            @Override
            public String getTileURLString(MapTile tile) {
                // The base URL already ends in a query, so tile (3,5) at zoom 4 appends
                // "&x=3&y=5&z=4".
                return getBaseUrl() + "&x=" + tile.getX() + "&y=" + tile.getY() + "&z=" + tile.getZoomLevel();
            }
        });
    }
}
