package com.norrelia.mytrails.uiutil;

import android.os.Bundle;

/**
 * Callback receiving a Bundle
 */
public interface BundleCallback {

    /**
     * Single abstract method, so this can be implemented with a lambda.
     */
    public abstract void handle(Bundle b);

}
