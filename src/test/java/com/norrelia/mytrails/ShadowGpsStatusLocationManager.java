package com.norrelia.mytrails;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host's LocationManager under Robolectric (robolectric.properties): Android blocks the GpsStatus
 * listener APIs only for apps that target an SDK above 30, Robolectric for every app on an SDK above 30.
 * The app targets 30, so here its GpsStatus listeners are accepted, as on a device.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> listeners = new LinkedHashSet<GpsStatus.Listener>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30)
            return super.addGpsStatusListener(listener);
        synchronized (listeners) {
            listeners.add(listener);
        }
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            super.removeGpsStatusListener(listener);
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
