/*
 * Keeps each home-screen widget showing a map snapshot around the recorder's last location, drawn
 * offscreen by a separate renderer for each widget. Platform callbacks and tracking events all
 * lead into onUpdate. It reconciles the static widget-id map with the ids stored in preferences,
 * re-attaches to the current recorder, then draws every widget. All state lives in static fields
 * shared by every provider object, and only the first constructed object is registered as the
 * tracking listener. A render that yields no bitmap schedules run, which repeats the whole update
 * one second later.
 */
package com.norrelia.mytrails;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.norrelia.mytrails.loader.LoaderBase;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.PixelBuffer;
import com.norrelia.mytrails.util.TrackingListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

public class MapAppWidgetProvider extends AppWidgetProvider implements TrackingListener, Runnable {
	
	/**
	 * Per-widget cache holding the renderer, its offscreen buffer and a reusable result holder; it
	 * is created empty and filled in lazily by onUpdate.
	 */
	class WidgetState {
		MapRenderer renderer;
		PixelBuffer pixels;
		PixelBuffer.PixelResult pixelSettings;
	}
	
	public MapAppWidgetProvider() {
		Logger.debug("MyTrails", "MapAppWidgetProvider: new");
		// Only the first provider object becomes instance; later ones still receive callbacks, but
		// listener registration and removal always use instance.
		if (instance == null) {
			instance = this;
		} else {
			Logger.debug("MyTrails", "MapAppWidgetProvider: This instance will not be used");
		}
	}

	/**
	 * Gates updateAll; setEnabled(true) also triggers an immediate redraw.
	 */
	public static boolean enabled = true;
	static TrackerService tracker = null;
	public static MapAppWidgetProvider instance;
	static Handler handler = null;
	static Context context = null;
	static AppWidgetManager appWidgetManager = null;
	/**
	 * Keys are widget ids, and this key set is what saveWidgetIds persists.
	 */
	public static HashMap<Integer, WidgetState> caches = new HashMap<Integer, WidgetState>();
	
	/**
	 * Each existing renderer is destroyed before the map is emptied; entries that never got a
	 * renderer are skipped.
	 */
	void deleteCaches() {
		Logger.debug("MyTrails", "MapAppWidgetProvider: deleteCaches");
		for (WidgetState ws: caches.values()) {
			if (ws.renderer != null)
				ws.renderer.destroy();
		}
		caches.clear();
	}
	
	/**
	 * Passing nulls makes onUpdate fall back on the stored static context and manager and add no
	 * new ids.
	 */
	public void updateAll() {
		if (enabled)
			onUpdate(null, null, null);
	}
	
	public void setEnabled(boolean _enabled) {
		enabled = _enabled;
		if (enabled)
			updateAll();
	}

	/**
	 * Stores ids as a comma list, e.g. keys 3 and 7 give "3,7" once the trailing comma is cut. An
	 * empty map removes the key, so later restores add nothing.
	 */
	public void saveWidgetIds(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (caches.isEmpty())
			prefs.edit().remove("appWidgets").apply();
		else {
			StringBuilder sb = new StringBuilder();
			for (int appWidgetId: caches.keySet()) {
				sb.append(appWidgetId);
				sb.append(",");
			}
			prefs.edit().putString("appWidgets", sb.substring(0, sb.length() - 1)).apply();
		}
	}
	
	/* Tracking Listener */
	@Override
	public void onGpsEnabledChanged(boolean enabled_) {}

	@Override
	public void refresh() {}

	@Override
	public void onTrackerShutdown() {
		Logger.debug("MyTrails", "MapAppWidgetProvider: onTrackerShutdown");
		// Clearing tracker makes the next onUpdate see a mismatch with the recorder and register
		// again if one exists.
		tracker = null;
		updateAll();
	}

	@Override
	public void pauseTracking() {}

	@Override
	public void stopTracking() {}

	@Override
	public void resetTrack() {}

	@Override
	public void onLocationUpdate(Location location, int sourceCount,
			int sourceUsed, boolean isNetworkLocation) {
		Logger.debug("MyTrails", "MapAppWidgetProvider: onLocationChanged");
		// Every location fix redraws all widgets.
		updateAll();
		
	}

	@Override
	public void setZoom(float newZoom) {}

	@Override
	public void setSmoothing(boolean value) {}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Logger.debug("MyTrails", "MapAppWidgetProvider: onAppWidgetOptionsChanged " + AppUtil.describeBundle(newOptions));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Saves the widget's maximum size, defaulting to 256; onUpdate multiplies it by screen
		// density.
		prefs.edit().putInt("widget_" + appWidgetId + "_width", newOptions.getInt("appWidgetMaxWidth", 256)).
					 putInt("widget_" + appWidgetId + "_height", newOptions.getInt("appWidgetMaxHeight", 256)).apply();
		// A widget first seen through an options change gets a cache entry and is persisted
		// immediately.
		if (!caches.containsKey(appWidgetId)) {
			caches.put(appWidgetId, new WidgetState());
			saveWidgetIds(context);
		}
		onUpdate(context, appWidgetManager, null);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Logger.debug("MyTrails", "MapAppWidgetProvider: onDeleted " + Arrays.toString(appWidgetIds));
		for (int appWidgetId: appWidgetIds) {
			WidgetState ws = caches.remove(appWidgetId);
			if (ws != null && ws.renderer != null)
				ws.renderer.destroy();
		}
		saveWidgetIds(context);

		// Stops listening to the recorder once the last widget is gone.
		if (caches.isEmpty() && tracker != null) {
			tracker.removeListener(instance);
			tracker = null;
		}
	}	
	
	@Override
	public void onDisabled(Context context) {
		Logger.debug("MyTrails", "MapAppWidgetProvider: onDisabled");
		// With these cleared, a later argument-less onUpdate hits the first bailout and drops all
		// caches.
		MapAppWidgetProvider.context = null;
		MapAppWidgetProvider.appWidgetManager = null;
		
		deleteCaches();

		if (tracker != null)
			tracker.removeListener(instance);
	}

	@Override
	public void onEnabled(Context context) {
		Logger.debug("MyTrails", "MapAppWidgetProvider: onEnabled");
		
		if (MapAppWidgetProvider.context == null) {
			MapAppWidgetProvider.context = context;		
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Restores widget ids saved by saveWidgetIds; a non-numeric token would make parseInt
		// throw.
		String appWidgets = prefs.getString("appWidgets", "");
		StringTokenizer st = new StringTokenizer(appWidgets, ",");
		while (st.hasMoreTokens()) {
			int appWidgetId = Integer.parseInt(st.nextToken());
			if (!caches.containsKey(appWidgetId)) {
				caches.put(appWidgetId, new WidgetState());
			}
		}		
		onUpdate(context, AppWidgetManager.getInstance(context), null);
	}	
	
	@Override
	public void onUpdate(Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Fills the statics only when unset, so calls from updateAll, which pass nulls, reuse the
		// stored ones.
		if (MapAppWidgetProvider.context == null) {
			MapAppWidgetProvider.context = context;
		}
		if (MapAppWidgetProvider.appWidgetManager == null) {
			MapAppWidgetProvider.appWidgetManager = appWidgetManager;
		}
		Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate " + this + " - " + MapAppWidgetProvider.context + " - " + MapAppWidgetProvider.appWidgetManager + " - " + Arrays.toString(appWidgetIds));

		// Re-syncs the listener whenever the app's recorder object changes. If the recorder is
		// gone, all caches are dropped, and the block below refills them from preferences as empty
		// entries.
		if (MyTrailsApp.getRecorder() != tracker) {
			Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate new tracker " + MyTrailsApp.getRecorder());
			if (tracker != null)
				tracker.removeListener(instance);
			tracker = MyTrailsApp.getRecorder();
			if (tracker != null)
				tracker.addListener(instance);
			else
				deleteCaches(); 
		}
		
		if (MapAppWidgetProvider.context == null || MapAppWidgetProvider.appWidgetManager == null) {
			Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate bailout 1");
			deleteCaches();
			return;
		}
		final Context _context = MapAppWidgetProvider.context;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		
		// Rebuilds entries from preferences after deleteCaches or a fresh process, so widgets
		// still get a "not running" view.
		if (caches.isEmpty()) {
			String appWidgets = prefs.getString("appWidgets", "");
			StringTokenizer st = new StringTokenizer(appWidgets, ",");
			while (st.hasMoreTokens()) {
				int appWidgetId = Integer.parseInt(st.nextToken());
				if (!caches.containsKey(appWidgetId)) {
					caches.put(appWidgetId, new WidgetState());
				}
			}
		}
		
		// Ids reported by the platform that are not yet known are added and persisted in one
		// write.
		if (appWidgetIds != null) {
			boolean added = false;
			for (int appWidgetId: appWidgetIds) {
				if (!caches.containsKey(appWidgetId)) {
					caches.put(appWidgetId, new WidgetState());
					added = true;
				}
			}
			if (added)
				saveWidgetIds(_context);
		}
			
		if (caches.isEmpty()) {
			if (tracker != null)
				tracker.removeListener(instance);
			tracker = null;
		}
		
		// Skips widget rendering entirely while the app's own map fragment is showing.
		if (MyTrails.getInstance() != null && MyTrails.getInstance().getMapFragment() != null && MyTrails.getInstance().getMapFragment().isShowing()) {
			Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate bailout 2");
			return;
		}
		
		Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate " + caches);

		for (Integer widgetKey : caches.keySet()) {
			int appWidgetId = widgetKey;
			// Widget layout; tapping the message or the map opens the app
			RemoteViews views = new RemoteViews(_context.getPackageName(), R.layout.appwidget);
            Intent getIntent = new Intent(_context, MyTrails.class);
            // Every widget uses the layout id as the request code, with the same intent and flags
            // 0.
            PendingIntent pIntent = PendingIntent.getActivity(_context,
                 R.layout.appwidget, getIntent, 0);
            views.setOnClickPendingIntent(R.id.message, pIntent);
            views.setOnClickPendingIntent(R.id.map_view, pIntent);
            
    		// Without a tracker, an app instance or a first fix, this widget shows the "not
    		// running" text and the loop moves on.
    		if (tracker == null || MyTrails.getInstance() == null || tracker.lastLocation == null) {            
                views.setViewVisibility(R.id.message, View.VISIBLE);
                views.setTextViewText(R.id.message, _context.getString(R.string.not_running));
                views.setViewVisibility(R.id.map_view, View.GONE);
	    		Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate bailout no tracker");
    	        
    			MapAppWidgetProvider.appWidgetManager.updateAppWidget(appWidgetId, views);
            	continue;
            }

    		MapManager mapManager = MapManager.peekInstance();
    		if (mapManager == null) {
    			Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate " + appWidgetId + " bailout no map manager");
    			// Returns rather than continues, so the remaining widgets keep their previous
    			// views in this pass.
    			return;
    		}
            
    		float density = _context.getResources().getDisplayMetrics().density;
    		int margin = (int) _context.getResources().getDimension(R.dimen.widget_margin);

    		WidgetState cache = caches.get(appWidgetId);
            if (cache.renderer == null)
            	cache.renderer = new MapRenderer(null, prefs, _context, false, true);
            if (cache.renderer.getTrack() != tracker.getTrack()) {
            	cache.renderer.setTrack(tracker.getTrack());
            }
    		
            // Converts the stored size to pixels and subtracts the margin, then forces even
            // values. For example, 250 at density 1.5 with an 8 px margin gives 367, which is
            // trimmed to 366.
            int w = (int) (prefs.getInt("widget_" + appWidgetId + "_width", 256) * density - margin);
            int h = (int) (prefs.getInt("widget_" + appWidgetId + "_height", 256) * density - margin);
            if (w % 2 != 0) w -= 1;
            if (h % 2 != 0) h -= 1;
            
            PixelBuffer pixels = cache.pixels;
            // The buffer is recreated and rebound to the renderer whenever the size changes or it
            // was discarded after a lost GL context.
            if (pixels == null || pixels.width != w || pixels.height != h) {
            	pixels = cache.pixels = new PixelBuffer(w, h);
            	pixels.setRenderer(cache.renderer);
            }
            
            LoaderBase loader = cache.renderer.loader;
            // Switches to the map manager's current loader when the id differs;
            // ClassNotFoundException skips only this widget.
            if (loader == null || loader.getLoaderId() != mapManager.getCurrentLoader().getLoaderId()) {
            	Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate changing loader");
            	try {
					cache.renderer.setLoader(mapManager.getLoader(mapManager.getCurrentLoader().getLoaderId()));
				} catch (ClassNotFoundException e) {
		    		Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate " + appWidgetId + " bailout no loader");  
		    		continue;
		   	}
            }
            
            // The widget's zoom follows the app's map fragment when one exists.
            if (MyTrails.getInstance().getMapFragment() != null && cache.renderer.getZoomLevel() != MyTrails.getInstance().getMapFragment().getZoomLevel()) {
            	Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate changing zoom");
            	cache.renderer.setZoomLevel(MyTrails.getInstance().getMapFragment().getZoomLevel());
            }
            
            // Feeds the renderer a copy of the last location rather than the tracker's own object.
            cache.renderer.onLocationUpdate(new Location(tracker.lastLocation), 0, 0, false);
            cache.renderer.requestRender();
            try {
		        if (cache.pixelSettings == null)
		        	cache.pixelSettings = new PixelBuffer.PixelResult();
		        boolean renders = false;
		        try {
					// Waits on the buffer with a 1000 timeout argument. A lost GL context leaves
					// renders false and nulls the buffer so the next pass rebuilds it.
					renders = pixels.getBitmapPersistent(cache.pixelSettings, 1000);
				} catch (PixelBuffer.GLContextLostException e1) {
		    		Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate GL context lost, regenerating");
		    		cache.pixels = null;
				}
		        if (!renders) {
		    		Logger.debug("MyTrails", "MapAppWidgetProvider: onUpdate " + appWidgetId + " bailout no bitmap");
    				// The handler is created lazily on the calling thread. Removing callbacks
    				// before posting keeps at most one retry pending.
    				if (handler == null)
    					handler = new Handler();
    				handler.removeCallbacks(this);
    				handler.postDelayed(this, 1000);
		            views.setViewVisibility(R.id.message, View.VISIBLE);
		            views.setTextViewText(R.id.message, _context.getString(R.string.loading));
		            views.setViewVisibility(R.id.map_view, View.GONE);
	    			MapAppWidgetProvider.appWidgetManager.updateAppWidget(appWidgetId, views);
		        } else {
		            views.setImageViewBitmap(R.id.map_view, cache.pixelSettings.bitmap);
		            views.setViewVisibility(R.id.message, View.GONE);
		            views.setViewVisibility(R.id.map_view, View.VISIBLE);
	    			MapAppWidgetProvider.appWidgetManager.updateAppWidget(appWidgetId, views);
		        }
            } catch (OutOfMemoryError e) {
            	Logger.warningWithThrowable("MyTrails", "MapAppWidgetProvider: ", e);
	            views.setViewVisibility(R.id.message, View.VISIBLE);
	            views.setTextViewText(R.id.message, _context.getString(R.string.out_of_memory));
	            views.setViewVisibility(R.id.map_view, View.GONE);
    			MapAppWidgetProvider.appWidgetManager.updateAppWidget(appWidgetId, views);
	        }
		}
		return;
	}

	@Override
	public void run() {
		// Retry entry posted by the handler; it still respects enabled.
		updateAll();		
	}
}
