/*
 * Abstract web tile source whose URLs need a session key from a remote session service. getUrl
 * authenticates lazily when no key is held. authenticate is serialized on sessionLock and either
 * stores a key or shows a dialog explaining the refusal. handleErrorCode clears the key on HTTP
 * 401 or 403 so that it is fetched again. The key uses 0 for "none yet", -1 for "refused by the
 * service" and any other value as a live key. Subclasses supply where the key is stored and can
 * react to the session response through onSessionData.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.MapOrganizer;
import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.offliner.Offliner;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.simple.JSONObject;

public abstract class NorreliaLoader extends WebLoader implements ItemIdHolder {
    /**
     * Static, so one flag is shared by every instance and gates all three dialogs until
     * initForRendering or loadParams clears it.
     */
    private static boolean dialogShown;
    String itemId;
    /**
     * When set, rows are sent counted from the bottom: at zoom 3, y 2 is sent as 8 - 2 - 1 = 5.
     */
    boolean flipY = false;
    /**
     * Set once and never cleared in this class, so each instance shows the connection toast at
     * most once.
     */
    private boolean connectionErrorShown = false;
    private final Object sessionLock = new Object();

    @Override
    public void initForRendering(int threadCount, int maxConnections, GLSurfaceView surfaceView) {
        super.initForRendering(threadCount, maxConnections, surfaceView);
        dialogShown = false;
    }

    @Override
    public String getUrl(TileKey key, int digits) {
        StringBuilder result = new StringBuilder();
        // With no key, the calling thread blocks on the network request in authenticate.
        if (getSessionKey() == 0)
            authenticate();
        // A key still 0 means authentication failed, and -1 means the service refused; in both
        // cases no URL is built.
        if (getSessionKey() == -1 || getSessionKey() == 0)
            return null;
        result.append("http://maps.mapvendor.example/tile?item_id=").append(itemId).append("&session_key=").append(getSessionKey()).append("&x=").append(key.x).append("&y=").append(flipY ? (1 << key.zoom) - key.y - 1 : key.y).append("&z=").append(key.zoom);
        return result.toString();
    }

    public abstract int getSessionKey();

    public abstract void setSessionKey(int sessionKey);

    /**
     * Hook called with the full session response after a key is stored; it does nothing by
     * default.
     */
    void onSessionData(JSONObject result) {

    }

    @Override
    public void handleErrorCode(Response response) {
        super.handleErrorCode(response);

        int error = response.code();
        Logger.debug("MyTrails", "NorreliaLoader: handleErrorCode " + error);
        // 401 clears the key and authenticates again at once on the thread handling the response,
        // while 403 only clears it so the next getUrl authenticates.
        if (error == 401) {
            setSessionKey(0);
            authenticate();
        } else if (error == 403) {
            Logger.debug("MyTrails", "NorreliaLoader: handleErrorCode session expired");
            setSessionKey(0);
        }
    }

    public void authenticate() {
        // Tile threads that waited on the lock find the key set by the first thread and return
        // without another request.
        synchronized (sessionLock) {
            if (getSessionKey() != 0)
                return;

            Logger.debug("MyTrails", "NorreliaLoader: authenticate");
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("https://maps.mapvendor.example/session?dev_id=").append(MyTrailsApp.getInstance().getAppUserId()).append("&item_id=").append(URLEncoder.encode(itemId)).append("&real_dev_id=").append(MyTrailsApp.getInstance().getAppDeviceId()).append("&locale=").append(URLEncoder.encode(Locale.getDefault().toString()));
                // "&offline=true" is added whenever isEnabled() is true.
                if (isEnabled())
                    builder.append("&offline=true");

                JSONObject result = AppUtil.fetchAndParse(builder.toString(), "authenticate", null, MyTrailsApp.debuggable);
                // A null response is turned into an exception so that it reaches the
                // connection-error path; the key stays 0 and the next getUrl tries again.
                if (result == null)
                    throw new IOException("null result");

                Logger.debug("MyTrails", "NorreliaLoader: authenticate " + result.toString());

                if (result.containsKey("error")) {
                    Logger.debug("MyTrails", "NorreliaLoader: authenticate error: " + result.get("error") + " - dev: " + MyTrailsApp.getInstance().getAppDeviceId() + " - user: " + MyTrailsApp.getInstance().getAppUserId());
                    // -1 stops getUrl from authenticating again until loadParams resets it to 0.
                    setSessionKey(-1);
                    // error_code 304 selects the too-many-tiles dialog. A missing error_code makes
                    // this cast throw, and the catch below then shows the connection error
                    // instead.
                    if (((Number) result.get("error_code")).intValue() == 304)
                        showTooManyTilesDialog((String) result.get("error"));
                    else
                        showInvalidMapDialog((String) result.get("error"), result.containsKey("offline_subscription_end"));
                } else if (result.containsKey("session_key")) {
                    setSessionKey(((Number) result.get("session_key")).intValue());

                    if (result.containsKey("trial")) {
                        // The trial value is milliseconds remaining, which matches the millisecond
                        // constants it is compared against.
                        long timeLeft = ((Number) result.get("trial")).longValue();
                        // 30 days
                        if (timeLeft < 2592000000L)
                            showTrialNotice(timeLeft);
                    }

                    onSessionData(result);
                } else
                    throw new IOException();

            } catch (Exception e) {
                Logger.error("MyTrails", "NorreliaLoader: authenticate", e);
                showConnectionError();
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void showTrialNotice(final long timeLeft) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyTrailsApp.instance);
        // 36 hours
        boolean showDialog = timeLeft <= 129600000L;
        // The first time 36 hours or less remain for an item, the preference is stored and a
        // banner is shown instead of a dialog; later sessions for that item get the dialog.
        if (!sharedPreferences.getBoolean("skipped_trial_psa_" + getItemId(), false)) {
            if (showDialog) {
                sharedPreferences.edit().putBoolean("skipped_trial_psa_" + getItemId(), true).apply();
                showDialog = false;
            }
        }
        // The dialog is also used when there is no main activity or map fragment to hold a banner.
        if (showDialog || MyTrails.getInstance() == null || MyTrails.getInstance().getMapFragment() == null) {
            if (MyTrailsApp.mainHandler == null || dialogShown)
                return;
            dialogShown = true;

            // authenticate runs on whatever thread requested the tile, so the dialog is posted to
            // the main thread's handler.
            MyTrailsApp.mainHandler.post(new Runnable() {
                @Override
                @SuppressLint("StringFormatInvalid")
                public void run() {
                    try {
                        new AlertDialog.Builder(MyTrails.getInstance())
                                .setMessage(MyTrailsApp.instance.getString(R.string.thorn_trial_message, new Date(System.currentTimeMillis() + timeLeft)))
                                .setTitle(R.string.thorn_trial_title)
                                .setNegativeButton(R.string.no, null)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        MyTrails.getInstance().startActivity(new Intent(MyTrails.getInstance(), MapOrganizer.class).putExtra("map_id", getLoaderId()));
                                    }
                                })
                                .show();
                    } catch (Throwable throwable) {
                        Logger.error("MyTrails", "NorreliaLoader: Could not display dialog", throwable);
                    }
                }
            });
        } else {
            // Whole days, truncated. For example, 200,000,000 ms is about 2.3 days and becomes 2,
            // which selects the plural string; 0 and 1 have their own strings.
            int daysLeft = (int) ((timeLeft / 24 / 3600 / 1000));
            MyTrails.getInstance().getMapFragment().showBanner(MyTrailsApp.instance.getString(daysLeft == 0 ? R.string.thorn_trial_psa_0 : daysLeft == 1 ? R.string.thorn_trial_psa_1 : R.string.thorn_trial_psa, daysLeft), false, 5, 10000);
        }

    }

    /**
     * Shows the service's error text with an OK button and a button that opens a help page in the
     * browser.
     */
    private void showTooManyTilesDialog(final String error) {
        if (MyTrailsApp.mainHandler == null || dialogShown)
            return;
        dialogShown = true;

        MyTrailsApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(MyTrails.getInstance())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(MyTrailsApp.instance.getString(R.string.thorn_too_many_tiles_message, error))
                            .setTitle(R.string.thorn_too_many_tiles_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyTrails.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mapapp.example/my-offline-download-pauses-after-24h/?template=simple")));
                                }
                            })
                            .show();
                } catch (Throwable throwable) {
                    Logger.error("MyTrails", "NorreliaLoader: Could not display dialog", throwable);
                }
            }
        });
    }

    /**
     * The message and buttons depend on the case. If an offline map already exists for this
     * source, the dialog offers to switch to it. Otherwise, if the response reported
     * offline_subscription_end, it offers to create an offline map. Otherwise it shows only the
     * message. The existing-map check is made first.
     */
    private void showInvalidMapDialog(final String error, final boolean offlineSubscriptionEnd) {
        if (MyTrailsApp.mainHandler == null || dialogShown)
            return;
        dialogShown = true;

        MyTrailsApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyTrails.getInstance())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.thorn_invalid_title)
                            .setNegativeButton(R.string.no, null);
                    final MapManager mapManager = MapManager.peekInstance();
                    final int mapId = mapManager.getMapIdForSourceId(getLoaderId());
                    if (mapId != -1)
                        builder
                                .setMessage(MyTrailsApp.instance.getString(R.string.thorn_invalid_message1, error))
                                .setNeutralButton(R.string.use_offline, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger.debug("MyTrails", "NorreliaLoader: Use offline map");
                                        try {
                                            mapManager.selectMap(mapId);
                                        } catch (ClassNotFoundException e) {
                                            Logger.error("MyTrails", "NorreliaLoader: ", e);
                                        }
                                    }
                                });
                    else if (offlineSubscriptionEnd)
                        builder
                                .setMessage(MyTrailsApp.instance.getString(R.string.thorn_invalid_message2, error))
                                .setNeutralButton(R.string.create_offline, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger.debug("MyTrails", "NorreliaLoader: Create offline map");
                                        // The activity is started from the application context,
                                        // which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                                        MyTrailsApp.instance.startActivity(new Intent(MyTrailsApp.instance, Offliner.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                });
                    else
                        builder.setMessage(MyTrailsApp.instance.getString(R.string.thorn_invalid_message, error));
                    // The positive button reads "configure online" only when an offline map exists
                    // and the subscription-end flag is absent; in every case it opens MapOrganizer
                    // for this loader.
                    builder
                            .setPositiveButton(mapId != -1 && !offlineSubscriptionEnd ? R.string.configure_online : R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        MyTrails.getInstance().startActivity(new Intent(MyTrails.getInstance(), MapOrganizer.class).putExtra("map_id", getLoaderId()));
                                    } catch (Throwable ignored) {
                                        Logger.error("MyTrails", "NorreliaLoader: ", ignored);
                                    }
                                }
                            })
                            .show();
                } catch (Throwable throwable) {
                    Logger.error("MyTrails", "NorreliaLoader: Could not display dialog", throwable);
                }
            }
        });
    }

    private void showConnectionError() {
        if (connectionErrorShown)
            return;
        connectionErrorShown = true;

        // Toasts are shown from the main thread, so the call is posted to its handler.
        MyTrailsApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyTrailsApp.instance, R.string.could_not_connect, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    @Override
    public void loadParams(ContentValues loadParams) {
        super.loadParams(loadParams);
        loadFallback(loadParams);
        // Reconfiguring clears the shared dialog flag and turns a refused key back into 0, so the
        // next getUrl tries authentication again.
        dialogShown = false;
        if (getSessionKey() == -1)
            setSessionKey(0);
    }

}
