/*
 * Checks MercatorProjection with fixed numbers: one location is projected to zoom-12 pixels, then
 * to a tile and back to degrees within 0.001; tile centres, quad keys and scale are compared with
 * hand-worked values.
 */
package com.norrelia.mytrails.util;

import static org.junit.Assert.assertEquals;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.MapPixel;
import com.norrelia.mytrails.model.TileKey;

import org.junit.Test;

/** Tile maths: degrees to pixels and tiles and back, quad keys, scale. */
public class MercatorProjectionTest {

    @Test
    public void pixelsTilesAndBack() {
        MercatorProjection projection = MercatorProjection.INSTANCE;
        BasicLocation paris = new BasicLocation(48.8584, 2.2945);
        MapPixel pixel = projection.latLonToPixel(paris, 12);
        TileKey tile = MercatorProjection.pixelToTile(pixel, 12);
        // the OSM tile of the Eiffel tower at zoom 12
        assertEquals(2074, tile.x);
        assertEquals(1409, tile.y);
        assertEquals(12, tile.zoom);
        BasicLocation back = projection.pixelToLatLon(pixel, 12);
        assertEquals(paris.latitude, back.latitude, 0.001);
        assertEquals(paris.longitude, back.longitude, 0.001);

        // Tile x 1, y 2 covers pixels 256 to 511 across and 512 to 767 down, so its centre is 384,
        // 640.
        MapPixel centre = MercatorProjection.tileCenterPixel(new TileKey(1, 2, 3));
        assertEquals(384, centre.x);
        assertEquals(640, centre.y);
    }

    @Test
    public void quadKeyAndScale() {
        // Quad-key digits pair the bits of x and y from the top: x 3 is 011 and y 5 is 101, giving
        // 0+2, 1+0 and 1+2, so "213"; zoom 0 has no digits.
        assertEquals("213", MercatorProjection.toQuadKey(new TileKey(3, 5, 3)));
        assertEquals("", MercatorProjection.toQuadKey(new TileKey(0, 0, 0)));
        assertEquals(156543, MercatorProjection.metersPerPixel(0, new BasicLocation(0, 0)), 1);
        assertEquals(1000, MercatorProjection.pixelsToMeters(
                MercatorProjection.metersToPixels(1000, 15, new BasicLocation(45, 0)), 15, new BasicLocation(45, 0)), 4);
    }
}
