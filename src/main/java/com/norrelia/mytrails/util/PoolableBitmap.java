/*
 * Wraps an Android Bitmap with an integer id, a used flag and a next link, so Poolable code can
 * chain instances and mark them taken.
 */
package com.norrelia.mytrails.util;

import android.graphics.Bitmap;

/**
 * An identifiable bitmap that can be linked into a linked list.
 */
public class PoolableBitmap implements Poolable<PoolableBitmap> {

    boolean used;
    public int id;
    PoolableBitmap next;
    public Bitmap bitmap;

    /**
     * Starts unused, unlinked and with no bitmap; callers assign the bitmap field themselves.
     */
    public PoolableBitmap(int id) {
        this.bitmap = null;
        this.next = null;
        this.used = false;
        this.id = id;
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
    public PoolableBitmap getNext() {
        return next;
    }

    @Override
    public void setNext(PoolableBitmap b) {
        next = b;
    }

    @Override
    public String toString() {
        return "PoolableBitmap{" +
            "id=" + id +
            '}';
    }
}
