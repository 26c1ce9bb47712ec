package com.norrelia.mytrails.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * BitmapFactory options that can be linked into a linked list.
 */
public class PoolableBitmapOptions extends BitmapFactory.Options implements Poolable<PoolableBitmapOptions> {

    boolean used;
    PoolableBitmapOptions next;

    // mutable, so that the decoded bitmap can be reused through inBitmap
    public PoolableBitmapOptions(int id) {
        // Decodes at the stored pixel size, with no density scaling or subsampling.
        this.inScaled = false;
        // A 16 KiB scratch buffer kept with these options and reused across decodes.
        this.inTempStorage = new byte[16 * 1024];
        this.inSampleSize = 1;
        this.inMutable = true;

        this.next = null;
        this.used = false;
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
    public PoolableBitmapOptions getNext() {
        return next;
    }

    /**
     * Passing null turns reuse off for the next decode.
     */
    public void setInBitmap(Bitmap bitmapToReuse) {
        this.inBitmap = bitmapToReuse;
    }

    @Override
    public void setNext(PoolableBitmapOptions b) {
        next = b;
    }
}
