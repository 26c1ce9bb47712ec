package com.norrelia.mytrails;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;

/**
 * Started services under Robolectric (robolectric.properties), when services are created and bound
 * for real (robolectric.bindRealServices, as StartApp sets): Robolectric only records startService,
 * so a service that the app starts and binds was destroyed as soon as its last client unbound, and
 * the next screen bound a new, empty one. As on Android, a service of the app that was started stays
 * (held by a binding of the host's own) until it stops itself.
 */
@Implements(Instrumentation.class)
public class ShadowStartedServices extends ShadowInstrumentation {

    private static final Map<ComponentName, ServiceConnection> started = new HashMap<ComponentName, ServiceConnection>();

    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        Context app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("robolectric.bindRealServices") && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName()) && !started.containsKey(intent.getComponent())) {
            ServiceConnection hold = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            started.put(intent.getComponent(), hold);
            app.bindService(new Intent().setComponent(intent.getComponent()), hold, Context.BIND_AUTO_CREATE);
        }
        return name;
    }

    @Resetter
    public static void reset() {
        started.clear();
    }

    /** stopSelf: the host lets go of the service, which ends once no client is bound. */
    @Implements(Service.class)
    public static class ShadowStoppingService extends ShadowService {
        @RealObject
        Service service;

        @Override
        protected void stopSelf() {
            super.stopSelf();
            stopped();
        }

        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stopped();
        }

        @Override
        protected boolean stopSelfResult(int startId) {
            boolean result = super.stopSelfResult(startId);
            stopped();
            return result;
        }

        private void stopped() {
            ServiceConnection hold = started.remove(new ComponentName(service, service.getClass()));
            if (hold != null)
                RuntimeEnvironment.getApplication().unbindService(hold);
        }
    }
}
