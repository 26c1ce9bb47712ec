package com.norrelia.mytrails.util;

import com.norrelia.mytrails.model.TileKey;

import java.util.Set;

/**
 * A mutable tile that can be used from a pool of tile objects.
 */
public class PoolableTile implements Poolable<PoolableTile> {

    public TileKey tile;
    PoolableTile next;
    // is used by the Pool class to ensure this tile is used or not
    boolean used;

    // Keeps this tile from being recycled by recycle() and recycleAll().
    boolean pinned;
    int priority;

    public int id;

    /**
     * Shared by all the static helpers below. Every obtain, including the ones inside getParent,
     * getGrandparent and getChildren, needs a matching recycle.
     */
    public static final FinitePool<PoolableTile> POOL = new FinitePool<PoolableTile>(new PoolFactory<PoolableTile>() {
        @Override
        public PoolableTile create(int id) {
            return new PoolableTile(id);
        }
    });

    public PoolableTile(int id) {
        this.tile = null;
        this.next = null;
        this.used = false;
        this.id = id;
        tile = new TileKey(0,0,0);
    }

    /**
     * Convenience method to get a changeable tile object from the global (shared) pool.
     */
    public static PoolableTile obtain(int x, int y, int zoom) {
        // Pooled tiles keep their old state, so priority and pinned are reset here.
        PoolableTile tile = POOL.acquire();
        tile.tile.setTile(x, y, zoom);
        tile.priority = Integer.MIN_VALUE;
        tile.pinned = false;
        return tile;
    }

    /**
     * Convenience method to recycle a collection of PoolableTiles to the global (shared) pool.
     */
    public static void recycleCollection(Set<PoolableTile> tiles) {
        // Unlike recycle and recycleAll, this ignores pinned.
        for (PoolableTile tile : tiles) {
            POOL.release(tile);
        }
    }

    /**
     * Convenience method to recycle a PoolableTile to the global (shared) pool.
     */
    public static void recycle(PoolableTile tile) {
        if (tile != null && !tile.pinned) {
            POOL.release(tile);
        }
    }

    /**
     * Convenience method to recycle an array of PoolableTiles to the global (shared) pool.
     */
    public static void recycleAll(PoolableTile... tiles) {
        for (PoolableTile tile : tiles) {
            if (tile != null && !tile.pinned) {
                POOL.release(tile);
            }
        }
    }

    @Override
    public boolean isUsed() {
        return used;
    }

    @Override
    public void setUsed(boolean used) {
        this.used = used;
    }

    @Override
    public boolean equals(Object o) {
        // Compares coordinates only; id, priority and pinned are ignored, in line with hashCode.
        if (o != null && o instanceof PoolableTile) {
            PoolableTile t = (PoolableTile)o;
            if (t.tile.x == tile.x && t.tile.y == tile.y && t.tile.zoom == tile.zoom) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PoolableTile getNext() {
        return next;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public int hashCode() {
        // 0 means the hash is not yet computed; the result is cached in the TileKey. x 1, y 2,
        // zoom 3 gives (1 * 31 + 2) * 31 + 3 = 1026.
        if (tile.hash == 0) {
            tile.hash = tile.x;
            tile.hash = 31 * tile.hash + tile.y;
            tile.hash = 31 * tile.hash + tile.zoom;
        }
        return tile.hash;
    }

    @Override
    public void setNext(PoolableTile b) {
        next = b;
    }

    /**
     * Setting a priority also pins the tile.
     */
    public PoolableTile setPriority(int priority) {
        this.priority = priority;
        pinned = true;
        return this;
    }

    public PoolableTile getParent() {
        // Uses integer division: x 5, y 3 gives a parent at 2, 1, one zoom lower.
        return PoolableTile.obtain(tile.x / 2, tile.y / 2, tile.zoom - 1);
    }

    public PoolableTile getGrandparent() {
        return PoolableTile.obtain(tile.x / 4, tile.y / 4, tile.zoom - 2);
    }

    public PoolableTile[] getChildren() {
        PoolableTile[] ret = {null, null, null, null};
        // Tile 3, 5 gives children spanning 6 to 7 by 10 to 11 at the next zoom.
        int x2 = tile.originalX * 2;
        int y2 = tile.originalY * 2;
        ret[0] = PoolableTile.obtain(x2, y2, tile.zoom + 1);
        ret[1] = PoolableTile.obtain(x2 + 1, y2, tile.zoom + 1);
        ret[2] = PoolableTile.obtain(x2, y2 + 1, tile.zoom + 1);
        ret[3] = PoolableTile.obtain(x2 + 1, y2 + 1, tile.zoom + 1);
        return ret;
    }

    public PoolableTile pin() {
        pinned = true;
        return this;
    }

    @Override
    public String toString() {
        return "PoolableBitmap{" +
            "id=" + id +
            " tile=" + tile +
            " priority=" + priority +
            " isUsed=" + pinned +
            '}';
    }
}
