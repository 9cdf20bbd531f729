/*
 * Tile layer backed by osmdroid's stock MAPNIK source through TileOverlay's own provider.
 */
package overlays;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class OsmTileOverlay extends TileOverlay {

    public OsmTileOverlay(Context context) {
        super(context, TileSourceFactory.MAPNIK);
    }
}
