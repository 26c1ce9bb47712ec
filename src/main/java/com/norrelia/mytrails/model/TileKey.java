package com.norrelia.mytrails.model;

import com.norrelia.mytrails.util.MercatorProjection;

import java.util.Locale;

/**
 * Identifies one 256x256 tile. x is wrapped into the world width at this zoom, originalX/originalY
 * keep the coordinates as given (x can lie outside the map when the view crosses longitude 180).
 */
public class TileKey {

    public int x;
    public int y;
    public int zoom;
    public int originalX;
    public int originalY;
    /**
     * Cached hashCode, 0 while not computed (also filled by PoolableTile.hashCode).
     */
    public int hash;

    public TileKey(int x, int y, int zoom) {
        setTile(x, y, zoom);
    }

    public TileKey(TileKey tile) {
        x = tile.x;
        y = tile.y;
        zoom = tile.zoom;
        originalX = tile.originalX;
        originalY = tile.originalY;
    }

    public void setTile(int x, int y, int zoom) {
        originalX = x;
        originalY = y;
        if (zoom >= 0 && zoom < 31) {
            int n = MercatorProjection.tilesPerAxis(zoom);
            x = ((x % n) + n) % n;
        }
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        hash = 0;
    }

    public TileKey getParent() {
        return new TileKey(x / 2, y / 2, zoom - 1);
    }

    public TileKey getGrandparent() {
        return new TileKey(x / 4, y / 4, zoom - 2);
    }

    /**
     * EPSG:4326 bounding box in the WMS 1.1 order: west,south,east,north.
     */
    public String getBounds() {
        double[] b = bounds();
        return String.format(Locale.US, "%f,%f,%f,%f", b[0], b[1], b[2], b[3]);
    }

    /**
     * The bounding box with latitude first, as WMS 1.3 reads EPSG:4326: south,west,north,east.
     */
    public String getBoundsSorted() {
        double[] b = bounds();
        return String.format(Locale.US, "%f,%f,%f,%f", b[1], b[0], b[3], b[2]);
    }

    private double[] bounds() {
        BasicLocation nw = new BasicLocation();
        BasicLocation se = new BasicLocation();
        MercatorProjection.INSTANCE.fillLatLon(new MapPixel(x * 256, y * 256), zoom, nw);
        MercatorProjection.INSTANCE.fillLatLon(new MapPixel((x + 1) * 256, (y + 1) * 256), zoom, se);
        return new double[] { nw.longitude, se.latitude, se.longitude, nw.latitude };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TileKey)) return false;
        TileKey t = (TileKey) o;
        return x == t.x && y == t.y && zoom == t.zoom;
    }

    @Override
    public int hashCode() {
        // Same formula as PoolableTile.hashCode, which shares this cache.
        if (hash == 0) {
            hash = x;
            hash = 31 * hash + y;
            hash = 31 * hash + zoom;
        }
        return hash;
    }

    @Override
    public String toString() {
        return "TileKey{" + x + "," + y + "," + zoom + '}';
    }
}
