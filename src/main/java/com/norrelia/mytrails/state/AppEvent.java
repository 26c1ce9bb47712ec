package com.norrelia.mytrails.state;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Base class of the events posted through the event bus.
 */
public class AppEvent {

    /**
     * Event tied to a particular context, which is only held weakly.
     */
    public static class ContextRef extends AppEvent {

        /**
         * Held weakly so a queued event never keeps its context from being garbage collected.
         */
        private final WeakReference<Context> contextRef;

        public ContextRef(final int reqCode, final Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * Compares by identity. Once the context has been collected, get() yields null, so only a
         * null contextLive matches.
         */
        public boolean matchesContext(final Context contextLive) {
            return contextLive == this.contextRef.get();
        }

    }

    public static class ImportEvent extends AppEvent {
    }

    public static class ShareEvent extends AppEvent {
    }

    public static class MapEntry extends AppEvent {
    }

    public static class SyncEvent extends AppEvent {
    }

}
