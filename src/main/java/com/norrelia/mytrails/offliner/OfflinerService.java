/*
 * Downloads every tile of one or more geographic areas, zoom by zoom, and stores them in pack
 * files on disk, reporting progress to a bound client and to an ongoing notification. A client
 * binds, calls start(), and may set a ProgressListener. Downloading then runs on a background
 * AsyncTask thread while callbacks and notifications go through a main-looper Handler. The two
 * threads share the running, paused and counter fields, and the service object's monitor. The
 * worker waits on that monitor while paused, and pauseResume() or cancel() wakes it. Each pack
 * file holds a tile count, an index of fixed six-byte entries and then the tile data.
 */
package com.norrelia.mytrails.offliner;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.PreferenceNames;
import com.norrelia.mytrails.Preferences;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.loader.ItemIdHolder;
import com.norrelia.mytrails.loader.TileLoader;
import com.norrelia.mytrails.loader.WebLoader;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.OfflineManager;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.PoolableBitmap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Foreground service that downloads the tiles of an area into .mgm pack files.
 */
public class OfflinerService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "OfflinerService: ";
    private static final int TILES_PER_FILE_DEFAULT = 64;
    public static final boolean DEBUG = false;

    /**
     * Offline-map record for the current job, either passed to start() or created there; it
     * supplies the pack dimensions, the secure flag and the map and row ids.
     */
    OfflineMap offline;

    public NotificationManager notificationService;
    /**
     * Static so that isRunning() answers without binding. start() sets it, and cancel() or the end
     * of doInBackground clears it; the worker loop checks it before each tile.
     */
    static boolean running = false;
    public static boolean isRunning() { return running; }

    /**
     * Maximum tiles per day before an automatic pause, re-read whenever the preference changes; 0
     * disables the limit.
     */
    int dailyLimit = 0;
    /**
     * One-byte key XORed into every tile byte of a secure pack, taken from the offline map's token
     * hash when an overlay area is registered.
     */
    byte xor = 0;
    SharedPreferences sharedPreferences;
    WifiManager wifiManager;
    BasicLocation topLeft;
    BasicLocation bottomRight;
    Handler handler;

    /**
     * Progress counters written by the worker thread and read by the UI; tilesDone includes
     * skipped tiles, so it can reach totalTiles even when nothing new was fetched.
     */
    int totalTiles;
    int tilesDone;
    int tilesSkipped;
    int tilesDownloadedToday;
    int tilesError;
    long bytesDownloaded;
    /**
     * SystemClock.uptimeMillis() at the start of an area or at the last resume; it is the base for
     * the elapsed time and for the 24-hour daily-limit timer.
     */
    long timeStarted;

    File directory;
    String newMapName;
    TileLoader loader;
    BroadcastReceiver pauseReceiver;
    BroadcastReceiver wifiReceiver;
    NotificationCompat.Builder notification;
    String statusMessage;

    /**
     * Set only by cancel(); it suppresses the "done" notification in onPostExecute when no
     * listener is attached.
     */
    boolean cancelled;

    /**
     * Callbacks to the UI. onPaused, onFailed and onDone arrive on the main thread, as does
     * onTileLoaded when it comes from progress updates. setProgressListener calls onTileLoaded on
     * the caller's thread.
     */
    public interface ProgressListener {

        void onTileLoaded(int totalTiles, int tilesDone, int kb, int elapsedTime, int tilesSkipped, int tilesDownloaded, int tilesError);

        void onFailed();

        void onDone(int mapId);

        void onPaused(String message);

    }

    ProgressListener listener = null;
    /**
     * Shared between the UI thread, which toggles it, and the worker thread, which blocks in
     * onPause while it is true.
     */
    boolean paused = false;
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;

    private final IBinder mBinder = new LocalBinder();


    /**
     * Binder for clients in the same process; it hands out the service instance so they can call
     * start, cancel and pauseResume directly.
     */
    public class LocalBinder extends Binder {
        public OfflinerService getService() {
            return OfflinerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The Handler is bound to the main looper so that work posted from the download thread
     * (toasts, listener calls, notifications) runs on the UI thread.
     */
    @Override
    public void onCreate() {
        Logger.debug("MyTrails", TAG + "onCreate");
        handler = new Handler(Looper.getMainLooper());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        notificationService = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed; the download itself
     * only begins when a bound client calls start().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * When the service is destroyed while a job is still marked running, the foreground
     * notification is removed and an "aborted" notification is posted under the same id. That
     * notification is not ongoing, so the user can dismiss it.
     */
    @Override
    public void onDestroy() {
        Logger.debug("MyTrails", TAG + "onDestroy");

        if (pauseReceiver != null)
            unregisterReceiver(pauseReceiver);

        showNotification(false);

        if (running) {
            Logger.debug("MyTrails", TAG + "destroyed before it was done");

            CharSequence title = getText(R.string.offliner_notification_title_aborted);
            notification = new NotificationCompat.Builder(this, MyTrailsApp.ChannelType.offline.name());
            notification.setSmallIcon(android.R.drawable.stat_notify_error);
            notification.setContentTitle(title);
            notification.setContentText(getString(R.string.offliner_notification_text_aborted));
            notification.setTicker(title);
            notification.setOngoing(false);
            notification.setAutoCancel(false);
            notification.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, OfflinerProgress.class), 0));

            notificationService.notify(R.string.offliner_notification_title, notification.build());
        }

    }

    /**
     * Keeps dailyLimit current while a download runs, so a changed limit applies at the next tile
     * check without a restart.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if (key.equals("offliner_daily_limit")) {
            dailyLimit = sharedPreferences.getInt("offliner_daily_limit", 0);
        }
    }

    /**
     * Toggles the pause state. It is called from the notification's pause broadcast, the wifi
     * receiver and the daily-limit timer.
     */
    public void pauseResume() {
        paused = !paused;

        Logger.debug("MyTrails", TAG + "pauseResume paused: " + paused);

        // On resume the worker blocked in onPause is woken through the service monitor. The status
        // is cleared, and the wifi receiver is unregistered because waiting for wifi is no longer
        // needed.
        if (!paused) {
            synchronized (this) {
                notify();
            }
            statusMessage = null;
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is the case unless the pause was caused by losing wifi.
            try {
                unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException e) {
                Logger.debugWithThrowable("MyTrails", TAG + "pauseResume (exception is normal)", e);
            }
        }

        // Posted to the main thread because pauseResume can be called from a broadcast receiver or
        // a Handler callback, and the listener updates the UI.
        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPaused(statusMessage);
                }
            });

    }

    /**
     * Starts one download job and returns at once; the work runs on
     * AsyncTask.THREAD_POOL_EXECUTOR. urlAreaDefinition, when longer than two characters, replaces
     * topLeft and bottomRight with a list of areas. The starter is told onStarted after the first
     * tile is handled successfully, or onError if setup fails.
     */
    @SuppressLint("StaticFieldLeak")
    public void start(final TileLoader loader, final String newMapName, final boolean fallback, final File directory, OfflineMap offline, BasicLocation topLeft, BasicLocation bottomRight,
            final String urlAreaDefinition, final int minZoom, final int maxZoom, final int totalTiles, OnStartedListener starter) {

        // Only one job at a time. A second call is ignored and its starter is never called back.
        if (running) {
            Logger.error("MyTrails", TAG + "start but was already running");
            return;
        }

        this.loader = loader;
        this.newMapName = newMapName;
        this.directory = directory;
        this.totalTiles = totalTiles;
        this.starter = starter;
        running = true;
        paused = false;
        dailyLimit = sharedPreferences.getInt("offliner_daily_limit", 0);

        this.offline = offline;
        // When no offline map is passed, a new one is created in the target directory. If that
        // fails, the job is abandoned before any receiver or thread is started.
        if (offline == null)
            try {
                this.offline = new OfflineMap(directory, "MyTrails", false);
            } catch (IOException e2) {
                Logger.error("MyTrails", TAG, e2);
                running = false;
                this.starter = null;
                if (starter != null)
                    starter.onError();
                return;
            }

        this.topLeft = topLeft;
        this.bottomRight = bottomRight;

        // Receives the broadcast that the notification's pause/resume action sends (see
        // showNotification) and toggles the pause state.
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("MyTrails", TAG + "onReceive " + intent + " - " + AppUtil.describeBundle(intent.getExtras()));
                pauseResume();
            }
        };
        registerReceiver(pauseReceiver, new IntentFilter("com.norrelia.mytrails.offliner.pause"));

        // Background worker. State that must survive between downloadTile calls (pack cursor,
        // wifi-pause flag) lives in its fields.
        new AsyncTask<Void, Integer, Integer>() {

            // Once set, a missing wifi connection no longer pauses the job. It is set when a wifi
            // pause begins and cleared only by the wifi receiver after a reconnect, so a manual
            // resume continues over mobile data.
            private boolean dontPauseForWifi = false;
            private int tilesInPack;
            // Byte offset in the current pack where the next tile's data goes; each index entry
            // stores the end offset of its tile.
            private int pos;
            // True only when the job was started through an Offliner.OfflinerServiceConnection,
            // after its row id has been saved in preferences.
            private boolean removeResumeOnDone = false;

            @Override
            protected void onPreExecute() {
                showNotification(true);
            }

            // Reached after cancel(false) in doInBackground, instead of onPostExecute; passing
            // null makes onPostExecute report an error to the starter and stop the service.
            @Override
            protected void onCancelled() {
                Logger.debug("MyTrails", TAG + "onCancelled");
                onPostExecute(null);
            }

            // Returns true only when it has just paused the job for lack of wifi. It returns false
            // when the device reports no wifi interface, when wifi is connected, or when a wifi
            // pause has already happened without a reconnect since.
            private boolean testPauseForWifi(ConnectivityManager cm) {
                final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi == null || wifi.isConnected() || dontPauseForWifi)
                    return false;

                // The receiver is registered for both the supplicant-connection and
                // supplicant-state actions because either can signal that wifi is back.
                paused = true;
                dontPauseForWifi = true;

                setStatus(R.string.offliner_status_paused_wifi);
                registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
                registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));

                return true;
            }

            // Blocks the worker thread until the job is resumed or cancelled. The locks are
            // released for the wait so the device can sleep, and re-acquired afterwards. The
            // notification is rebuilt on the main thread both times so its pause/resume label
            // follows the state.
            @SuppressLint("WakelockTimeout")
            private void onPause() throws InterruptedException {
                releaseLocks();
                if (notification != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNotification(true);
                        }
                    });
                // The loop re-checks paused after each wake-up, so a notify that leaves paused
                // true does not resume the work. pauseResume and cancel both clear the flag before
                // notifying.
                synchronized (OfflinerService.this) {
                    Logger.debug("MyTrails", TAG + "onPause waiting to be unpaused");
                    while (paused)
                        OfflinerService.this.wait();
                    Logger.debug("MyTrails", TAG + "onPause unpaused");
                }
                // Every resume restarts the daily count and the elapsed-time base, so the daily
                // limit counts tiles since the last resume rather than since midnight.
                tilesDownloadedToday = 0;
                timeStarted = SystemClock.uptimeMillis();

                if (notification != null && running)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNotification(true);
                        }
                    });
                // The locks are null only if their creation in doInBackground was skipped.
                if (wakeLock != null)
                    wakeLock.acquire();
                if (wifiLock != null)
                    wifiLock.acquire();
            }

            // Pauses the job and schedules an automatic resume 24 hours after timeStarted. The
            // resume only happens if the job is still paused then; a manual resume in between
            // leaves the timer doing nothing.
            private void pauseForDailyLimit() {
                Logger.debug("MyTrails", TAG + "pauseForDailyLimit " + tilesDownloadedToday);
                paused = true;
                setStatus(R.string.offliner_status_paused_daily_limit);
                // postAtTime uses the uptimeMillis time base, which matches timeStarted. For
                // example, timeStarted of 5,000,000 ms schedules the resume at 91,400,000 ms.
                handler.postAtTime(new Runnable() {
                    public void run() {
                        if (paused)
                            pauseResume();
                    }
                }, timeStarted + 24 * 60 * 60 * 1000);
            }

            // Resolves a string resource and forwards it to the String version, which may be
            // called from the worker thread.
            private void setStatus(int messageId) {
                String msg = getString(messageId);
                setStatus(msg);
                Logger.debug("MyTrails", TAG + "setStatus " + msg);
            }

            // Stores the message for getStatusMessage(), then shows a toast and notifies the
            // listener on the main thread; the null check guards the toast.
            private void setStatus(final String message) {
                statusMessage = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null)
                            Toast.makeText(OfflinerService.this, message, Toast.LENGTH_LONG).show();
                        if (listener != null)
                            listener.onPaused(message);
                    }
                });
            }

            /**
             * Downloads a single tile and appends it to the pack file.
             * 
             * @param buffer
             *            a buffer where we store data from the HTTP response
             * @param mapFile
             *            the .mgm file that contains our tile
             * @param x
             *            tile x coordinate inside the pack
             * @param y
             *            tile y coordinate inside the pack
             * @param tilesTotal
             *            the tile coordinates and zoom level
             * @param subset
             *            if non-null, a list of already-downloaded tiles we want to skip
             * @param realLoader
             *            the TileLoader to download from
             * @param fallback
             *            the TileLoader to try when realLoader has no tile, may be null
             * @return false if the download failed and should be retried
             * @throws IOException
             */
            private boolean downloadTile(final byte[] buffer, RandomAccessFile mapFile, int x, int y, TileKey tilesTotal, HashSet<String> subset, TileLoader realLoader, TileLoader fallback)
                    throws IOException {
                // A true result means the tile is finished, whether stored, skipped or given up. A
                // false result makes the caller try once more and then pause. Fallback calls pass
                // null as their own fallback, so the recursion is at most one level deep.
                int bytesToRead;
                String tileName = x + "_" + y;

                // Tiles already indexed in an existing pack are counted as done and skipped, which
                // lets an interrupted job resume without fetching them again.
                if (subset != null && subset.contains(tileName)) {
                    tilesSkipped++;
                    tilesDone++;
                    return true;
                }

                // Only single-layer web loaders get their bytes stored exactly as downloaded; any
                // other loader goes through the bitmap path below, which re-encodes the tile as
                // JPEG.
                if (realLoader instanceof WebLoader && ((WebLoader) realLoader).layerCount == 1) {
                    HttpUrl httpUrl = null;
                    Response response = null;
                    try {
                        WebLoader webLoader = (WebLoader) realLoader;
                        // Zoom levels outside the loader's own range produce no URL. Such tiles go
                        // to the fallback loader if there is one, and are otherwise counted as
                        // skipped.
                        String url = (tilesTotal.zoom <= webLoader.getMaxZoom() && tilesTotal.zoom >= webLoader.getMinZoom()) ? webLoader.getUrl(tilesTotal, 0) : null;
                        if (url == null && fallback != null)
                            return downloadTile(buffer, mapFile, x, y, tilesTotal, subset, fallback, null);

                        if (url == null) {
                            tilesDone++;
                            tilesSkipped++;
                            return true;
                        }
                        httpUrl = HttpUrl.parse(url);
                        if (httpUrl == null) {
                            Logger.debug("MyTrails", TAG + "downloadTile invalid URL " + url);
                            return false;
                        }

                        final Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(httpUrl);

                        webLoader.addRequestHeaders(requestBuilder);

                        response = webLoader.getHttpClient().newCall(requestBuilder.build()).execute();
                        int statusCode = response.code();

                        final ResponseBody body = response.body();
                        if (body == null) {
                            Logger.debug("MyTrails", TAG + "downloadTile empty body " + url);
                            return false;
                        }

                        String contentType = (webLoader.getContentTypeOverride() != null) ? webLoader.getContentTypeOverride() : String
                                .valueOf(body.contentType());

                        // For a non-200 status the loader first handles the error code. A 404 goes
                        // to the fallback if there is one; any other error counts the tile as
                        // done, skipped and errored.
                        if (statusCode != 200) {
                            Logger.debug("MyTrails", TAG + "downloadTile got HTTP error: " + httpUrl + " - " + statusCode + " for " + tileName);

                            webLoader.handleErrorCode(response);
                            if (statusCode == 404 && fallback != null)
                                return downloadTile(buffer, mapFile, x, y, tilesTotal, subset, fallback, null);

                            tilesDone++;
                            tilesSkipped++;
                            tilesError++;
                            // A 403 is treated as a quota refusal: the job is paused until the
                            // next day and false is returned so the caller retries the tile.
                            if (statusCode == 403) {
                                pauseForDailyLimit();
                                return false;
                            }
                            return true;
                        }

                        /** If the response had an image in it, we store it */
                        if (contentType != null && (contentType.toLowerCase(Locale.US).startsWith("image"))) {
                            // Image bodies are copied to the pack. The MIME type may come from the
                            // loader's override instead of the response header.
                            InputStream content = body.byteStream();

                            // Tile data goes at the current data cursor; the index entry is
                            // written afterwards at its own fixed slot.
                            mapFile.seek(pos);
                            int total = 0;

                            // Secure packs mark each tile with the three bytes 'S','E','C' before
                            // the XORed data. The marker counts toward the tile's length, so a
                            // 1000-byte image takes 1003 bytes.
                            if (OfflinerService.this.offline.isSecure()) {
                                mapFile.write('S');
                                mapFile.write('E');
                                mapFile.write('C');
                                total += 3;
                            }

                            // XORs the buffer in place before writing, so the plain bytes never
                            // reach the file in a secure pack.
                            while ((bytesToRead = content.read(buffer)) != -1) {
                                if (OfflinerService.this.offline.isSecure())
                                    for (int i = 0; i < bytesToRead; i++)
                                        buffer[i] = (byte) (buffer[i] ^ xor);

                                mapFile.write(buffer, 0, bytesToRead);
                                total += bytesToRead;
                            }

                            // Index entry k starts at 2 + k*6 and holds x (1 byte), y (1 byte) and
                            // the tile's end offset (4 bytes). With 64 tiles per pack, data starts
                            // at 386, so a first tile of 1200 bytes gets entry {x, y, 1586} at
                            // offset 2.
                            mapFile.seek(2 + tilesInPack * 6);
                            mapFile.writeByte(x);
                            mapFile.writeByte(y);
                            // pos now points past this tile, which is both the end offset stored
                            // in the entry and the start of the next tile.
                            pos += total;
                            mapFile.writeInt(pos);

                            tilesInPack++;

                            bytesDownloaded += total;
                            tilesDone++;
                            tilesDownloadedToday++;
                            return true;
                        }

                        // A 200 response that is not an image is only logged. It returns true
                        // without counting the tile as done, so the caller moves on without
                        // retrying.
                        Logger.info("MyTrails", TAG + "Download error: " + httpUrl + " - " + statusCode + " - " + contentType);
                        return true;
                    } catch (SocketTimeoutException e) {
                        Logger.warningWithThrowable("MyTrails", TAG + "downloadTile timeout " + httpUrl, e);
                        WebLoader.onConnectionTimeout();
                        return false;
                    } catch (Exception e) {
                        Logger.error("MyTrails", TAG + "downloadTile failed " + httpUrl, e);
                        return false;
                    } finally {
                        // Runs on every exit from the web path, including the early returns and
                        // the fallback recursion, so each response is closed once.
                        AppUtil.closeQuietly(response);
                    }
                }

                // Loaders that produce a bitmap
                mapFile.seek(pos);
                // Bitmap path for overlays, multi-layer web loaders and non-web loaders. The file
                // is already positioned at pos, because the output stream below writes at the
                // current file position.
                PoolableBitmap holder = new PoolableBitmap(0);
                int result;
                // A status of 200 means success. Any other status, when a fallback loader exists,
                // sends the tile to that loader before the bitmap is checked.
                if (!(realLoader instanceof WebLoader))
                    result = realLoader.loadTileData(tilesTotal, holder);
                else
                    result = ((WebLoader) realLoader).loadMultiLayerBitmap(tilesTotal, null, holder);

                // Fallback to the secondary loader
                if (result != 200 && fallback != null)
                    return downloadTile(buffer, mapFile, x, y, tilesTotal, subset, fallback, null);

                // A tile with no bitmap is given up. False, and so a retry, is returned only for
                // -1 and for 403; every other status counts the tile as skipped.
                if (holder.bitmap == null) {
                    tilesDone++;
                    tilesSkipped++;
                    tilesError++;
                    return result != -1 && result != 403; // Stop loading if quota exceeded
                }

                // The stream writes the 'SEC' marker at once when the pack is secure and counts
                // those three bytes, so getBytesWritten gives the tile's full size on disk.
                RandomAccessOutputStream os = new RandomAccessOutputStream(mapFile, OfflinerService.this.offline.isSecure());
                // Tiles are re-encoded as JPEG at quality 90. The index entry is then written
                // exactly as in the raw path.
                if (holder.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                    mapFile.seek(2 + tilesInPack * 6);
                    mapFile.writeByte(x);
                    mapFile.writeByte(y);
                    pos += os.getBytesWritten();
                    mapFile.writeInt(pos);

                    tilesInPack++;

                    bytesDownloaded += os.getBytesWritten();
                    tilesDone++;
                    tilesDownloadedToday++;
                    return true;
                } else {
                    Logger.error("MyTrails", TAG + "downloadTile compress failed");
                    return false;
                }
            }

            // Runs the whole job: take locks, register areas and the map, then walk zoom levels,
            // pack files and tiles. It returns the map id on success and null on failure or
            // cancellation. The finally block always clears running, releases the locks, removes
            // the foreground notification and unregisters the wifi receiver.
            @SuppressLint({ "InlinedApi", "WakelockTimeout" })
            @Override
            protected Integer doInBackground(final Void... cause) {
                try {
                    // A partial wake lock keeps the CPU running, and a high-performance wifi lock
                    // keeps the radio awake, for as long as the job is not paused.
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wakeLock.acquire();
                    if (wifiManager != null) {
                        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "0 Backup wifi lock");
                        wifiLock.acquire();
                    }

                    final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                    // Created here but registered only by testPauseForWifi. Once wifi reconnects
                    // it polls every second until the connection is usable, then resumes the job.
                    wifiReceiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Logger.debug("MyTrails", "OfflinerService.WifiReceiver: onReceive checking wifi state\u2026 " + intent + " - " + AppUtil.describeBundle(intent.getExtras()));
                            // Either extra may signal reconnection, depending on which of the two
                            // registered actions was broadcast.
                            if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)
                                    || intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE) == SupplicantState.COMPLETED) {

                                Logger.debug("MyTrails", "OfflinerService.WifiReceiver: onReceive Wifi reconnecting");
                                unregisterReceiver(wifiReceiver);

                                // Wait for a more stable connection
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The paused check stops this polling if the user resumed
                                        // or cancelled in the meantime.
                                        if (paused) {
                                            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                            if (!wifi.isConnected()) {
                                                Logger.debug("MyTrails", "OfflinerService.WifiReceiver: Not yet connected, waiting a bit");
                                                handler.postDelayed(this, 1000);
                                            } else {
                                                dontPauseForWifi = false;
                                                pauseResume();
                                            }
                                        } else
                                            Logger.debug("MyTrails", "OfflinerService.WifiReceiver: Unpaused some other way: we're done");
                                    }
                                }, 1000);
                            }
                        }
                    };

                    // peekInstance may return an existing map manager; it is used below only when
                    // a new map has to be created or updated.
                    MapManager mgr = MapManager.peekInstance();
                    ArrayList<BasicLocation> topLefts = new ArrayList<>();
                    ArrayList<BasicLocation> bottomRights = new ArrayList<>();

                    // The area list uses the format "latMin,latMax,lonMin,lonMax" with areas
                    // separated by '|'. For example "45.1,45.3,6.0,6.4" gives topLeft (45.1, 6.0)
                    // and bottomRight (45.3, 6.4). A token with fewer than four numbers throws and
                    // lands in the outer catch.
                    if (urlAreaDefinition != null && urlAreaDefinition.length() > 2) {
                        StringTokenizer st = new StringTokenizer(urlAreaDefinition, "|");
                        while (st.hasMoreTokens()) {
                            StringTokenizer coordinates = new StringTokenizer(st.nextToken(), ",");
                            float latMin = Float.parseFloat(coordinates.nextToken());
                            float latMax = Float.parseFloat(coordinates.nextToken());
                            float lonMin = Float.parseFloat(coordinates.nextToken());
                            float lonMax = Float.parseFloat(coordinates.nextToken());
                            topLefts.add(new BasicLocation(latMin, lonMin));
                            bottomRights.add(new BasicLocation(latMax, lonMax));
                        }
                    } else {
                        topLefts.add(OfflinerService.this.topLeft);
                        bottomRights.add(OfflinerService.this.bottomRight);
                    }

                    // Each area is handled in full, with all its zoom levels, before the next; the
                    // counters below are reset for every area.
                    for (int area = 0; area < topLefts.size(); area++) {
                        OfflinerService.this.topLeft = topLefts.get(area);
                        OfflinerService.this.bottomRight = bottomRights.get(area);

                        // Overlay loaders are enabled and must register the area with the offline
                        // map first. A non-zero result stops the job with a status message. Such
                        // packs are always written as secure, with the XOR key taken from the
                        // map's token.
                        if (loader.isOverlay()) {
                            ItemIdHolder realLoader = (ItemIdHolder) loader;
                            loader.setEnabled(true);
                            OfflinerService.this.offline.setItemId(realLoader.getItemId());
                            int result = OfflinerService.this.offline.addDownloadedArea((float) OfflinerService.this.topLeft.latitude, (float) OfflinerService.this.bottomRight.latitude,
                                    (float) OfflinerService.this.topLeft.longitude, (float) OfflinerService.this.bottomRight.longitude, false);
                            if (result != 0) {
                                setStatus(getString(R.string.offliner_could_not_register, result));
                                return null;
                            }

                            OfflinerService.this.offline.setSecure(true);
                            xor = OfflinerService.this.offline.tokenHash();

                        } else {
                            // Non-overlay areas are only recorded locally; no result is checked.
                            OfflinerService.this.offline.addLocalArea((float) OfflinerService.this.topLeft.latitude, (float) OfflinerService.this.bottomRight.latitude,
                                    (float) OfflinerService.this.topLeft.longitude, (float) OfflinerService.this.bottomRight.longitude);
                        }

                        // A map id of -1 means no map entry exists yet. A new one is created with
                        // its name, pack path, projection class and loader id, so it can later be
                        // opened from the downloaded packs.
                        if (OfflinerService.this.offline.getMapId() == -1) {
                            int mapId = mgr.addNewMap(0);
                            mgr.renameMap(mapId, newMapName);
                            mgr.setParam(mapId, "mgm_name", "MyTrails", true);
                            mgr.setParam(mapId, "path", directory.getPath(), true);
                            mgr.setParam(mapId, "projection", loader.projection.getClass().getSimpleName(), true);
                            mgr.setIntParam(mapId, "source_id", loader.getLoaderId());
                            // With fallback on, the new map gets a fallback source. An overlay
                            // keeps its own loader only when at least one of its '|'-separated
                            // item ids reports a subscription_end; otherwise a built-in map is
                            // used. Failed subscription queries are logged and leave the default
                            // in place.
                            if (fallback) {
                                boolean subscribed = !loader.isOverlay();
                                if (loader.isOverlay()) {
                                    String itemId = ((ItemIdHolder) loader).getItemId();
                                    if (itemId != null)
                                        for (String item : itemId.split("\\|")) {
                                            Response response = null;
                                            try {
                                                String url = "https://maps.example/subscription?dev_id=" + MyTrailsApp.getInstance().getAppUserId() + "&item_id=" + item + "&locale="
                                                        + URLEncoder.encode(Locale.getDefault().toString());
                                                Logger.debug("MyTrails", TAG + "updateSubscription " + url);

                                                OkHttpClient httpClient = MyTrailsApp.getBaseHttpClient();
                                                final Request.Builder requestBuilder = new Request.Builder();
                                                requestBuilder.url(url);

                                                response = httpClient.newCall(requestBuilder.build()).execute();
                                                if (response.isSuccessful()) {
                                                    final JSONObject result = (JSONObject) JSONValue.parse(response.body().charStream());
                                                    Logger.debug("MyTrails", TAG + "updateSubscription " + result);

                                                    if (result.get("subscription_end") != null)
                                                        subscribed = true;
                                                } else {
                                                    Logger.debug("MyTrails", TAG + "updateSubscription response code " + response.code());
                                                }
                                            } catch (Throwable e) {
                                                Logger.error("MyTrails", TAG + "updateSubscription", e);
                                            } finally {
                                                AppUtil.closeQuietly(response);
                                            }
                                        }

                                }
                                // subscribed starts true for non-overlay loaders, so they always
                                // use their own loader as fallback.
                                mgr.setIntParam(mapId, "fallback", subscribed ? loader.getLoaderId() : mgr.getMapIdForBuiltinId(8));
                            }

                            OfflinerService.this.offline.setMapId(mapId);
                        } else {
                            mgr.setParam(OfflinerService.this.offline.getMapId(), "projection", loader.projection.getClass().getSimpleName(), true);
                        }

                        // A row id of -1 means the offline map has no database row yet. An insert
                        // that fails is taken as an existing row, and the row is updated instead.
                        OfflineManager mgr2 = OfflineManager.getInstance();
                        if (OfflinerService.this.offline.getRowId() != -1)
                            mgr2.updateMap(OfflinerService.this.offline);
                        else
                            try {
                                mgr2.insertMap(OfflinerService.this.offline);
                            } catch (Exception e) {
                                Logger.debugWithThrowable("MyTrails", TAG + " couldn't add, perhaps the offline already existed, overwriting...", e);
                                mgr2.updateMap(OfflinerService.this.offline);
                            }

                        // The row id is saved so a later session can find this offline map;
                        // removeResumeOnDone records that preferences were changed for this job.
                        if (OfflinerService.this.starter instanceof Offliner.OfflinerServiceConnection) {
                            sharedPreferences.edit().putInt("offliner.offline", OfflinerService.this.offline.getRowId()).apply();
                            removeResumeOnDone = true;
                        }

                        // Creating the directory and writing the cache configuration are the first
                        // disk writes; any IOException here sends the user to the storage-location
                        // preference.
                        try {
                            boolean exists = directory.exists();
                            Logger.debug("MyTrails", TAG + "doInBackground creating directory " + directory);
                            directory.mkdirs();

                            OfflinerService.this.offline.saveCacheConf();

                            // The marker files are created only when the directory did not exist
                            // before, so an existing directory is left as it is. .nomedia keeps
                            // media scanners out of the folder.
                            if (!exists) {
                                new File(directory, ".nomedia").createNewFile();
                                new File(directory, ".noscanandnomtp").createNewFile();
                            }
                        } catch (IOException e) {
                            Logger.error("MyTrails", TAG + "doInBackground", e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), R.string.offliner_change_location, Toast.LENGTH_LONG).show();
                                    startActivity(new Intent(getBaseContext(), Preferences.class).putExtra("preference_screen", PreferenceNames.OTHER)
                                            .putExtra("preference_item", "offline_map_location").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            });
                            // cancel(false) makes AsyncTask call onCancelled instead of
                            // onPostExecute, which turns the null result into an error report.
                            cancel(false);
                            return null;
                        }

                        // One TileKey and one 32 KB read buffer are reused for every tile;
                        // downloadTile overwrites the buffer on each read.
                        TileKey tile = new TileKey(0, 0, 0);
                        byte[] buffer = new byte[32 * 1024];
                        tilesDone = 0;
                        tilesSkipped = 0;
                        tilesError = 0;
                        bytesDownloaded = 0;
                        tilesDownloadedToday = 0;
                        timeStarted = SystemClock.uptimeMillis();

                        // Loaded once per area and passed to every downloadTile call; null
                        // disables every fallback branch there.
                        TileLoader fallbackLoader = (loader.getFallback() != null) ? loader.getFallback() : null;

                        // minZoom and maxZoom are both included.
                        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
                            Logger.info("MyTrails", TAG + "Starting zoom level " + zoom);

                            File zoomDirectory = new File(directory, "MyTrails_" + zoom);
                            zoomDirectory.mkdirs();

                            // Both area corners are projected to tile coordinates at this zoom.
                            // Min/max then order them, so the corners may be given in either
                            // orientation.
                            TileKey tilesFrom = MercatorProjection.pixelToTile(loader.projection.latLonToPixel(OfflinerService.this.topLeft, zoom), zoom);
                            TileKey tilesTo = MercatorProjection.pixelToTile(loader.projection.latLonToPixel(OfflinerService.this.bottomRight, zoom), zoom);

                            int iMin = Math.min(tilesFrom.x, tilesTo.x);
                            int iMax = Math.max(tilesFrom.x, tilesTo.x);
                            int jMin = Math.min(tilesFrom.y, tilesTo.y);
                            int jMax = Math.max(tilesFrom.y, tilesTo.y);

                            // Pack indices are widened by one pack on each side, with the low side
                            // clamped at 0. For 8 tiles per row and tiles 20 to 30, packs 1 to 4
                            // are visited. Packs holding no tile in range never open a file,
                            // because their tiles are skipped before that point.
                            int imin = Math.max(iMin / OfflinerService.this.offline.tilesPerFileX - 1, 0);
                            int imax = iMax / OfflinerService.this.offline.tilesPerFileX + 1;
                            int jmin = Math.max(jMin / OfflinerService.this.offline.tilesPerFileY - 1, 0);
                            int jmax = jMax / OfflinerService.this.offline.tilesPerFileY + 1;
                            tile.zoom = zoom;

                            for (int i = imin; i <= imax; i++)
                                for (int j = jmin; j <= jmax; j++) {
                                    // The per-pack cursor is reset. Data starts after the 2-byte
                                    // count and tilesPerFile six-byte index entries, which leaves
                                    // room for a full index.
                                    tilesInPack = 0;
                                    pos = OfflinerService.this.offline.tilesPerFile * 6 + 2;
                                    File mgmFile = new File(zoomDirectory, i + "_" + j + ".mgm");

                                    // Start a new map file
                                    RandomAccessFile mapFile = null;
                                    HashSet<String> tilesDownloadedInFile = null;
                                    // Set when the current tile has to be tried again after a pause
                                    boolean retry = false;

                                    try {
                                        int x = -1;
                                        // x and y are positions inside the pack, written as single
                                        // bytes in the index, while xActual and yActual are global
                                        // tile numbers. retry keeps the position unchanged so the
                                        // same tile is tried again after a pause.
                                        while (x < OfflinerService.this.offline.tilesPerFileX - 1) {
                                            if (!retry)
                                                x++;
                                            int xActual = OfflinerService.this.offline.tilesPerFileX * i + x;
                                            // Tiles outside the requested range are skipped
                                            // without any network or disk work.
                                            if (xActual < iMin || xActual > iMax)
                                                continue;

                                            int y = -1;
                                            // The "|| retry" keeps the inner loop going when the
                                            // last y of a column must be retried after a pause.
                                            while (y < OfflinerService.this.offline.tilesPerFileY - 1 || retry) {
                                                if (!retry)
                                                    y++;
                                                int yActual = OfflinerService.this.offline.tilesPerFileY * j + y;
                                                if (yActual < jMin || yActual > jMax)
                                                    continue;

                                                // Pause if we don't have wifi and downloading over 3g is not allowed
                                                if (sharedPreferences.getBoolean("offline_disallow_3g", true))
                                                    testPauseForWifi(cm);

                                                // Check the available storage space every 10 tiles
                                                if (tilesDone % 10 == 0 && AppUtil.getFreeSpace(directory.getPath()) < 1000) {
                                                    // A free-space check on every tenth tile; a low
                                                    // value pauses the job with a storage message until
                                                    // the user resumes it.
                                                    paused = true;
                                                    setStatus(R.string.offliner_status_storage_full);
                                                }

                                                // The daily check uses >=, so with a limit of 500
                                                // the pause starts just before the 501st downloaded
                                                // tile; skipped tiles do not count.
                                                if (dailyLimit != 0 && tilesDownloadedToday >= dailyLimit)
                                                    pauseForDailyLimit();
                                                // A pause from any source (manual, wifi, storage,
                                                // daily limit) blocks here, then repeats the same
                                                // tile on resume.
                                                if (paused) {
                                                    onPause();
                                                    retry = true;
                                                    continue;
                                                }
                                                // The pack file is opened lazily at its first
                                                // in-range tile, so packs with nothing to download
                                                // are never created. A new file gets a zero count;
                                                // an existing one is read so its stored tiles can be
                                                // skipped.
                                                if (running && mapFile == null) {
                                                    Logger.info("MyTrails", TAG + "Starting MGM file " + mgmFile.getPath());

                                                    boolean isNew = !mgmFile.exists();
                                                    try {
                                                        mapFile = new RandomAccessFile(mgmFile, "rw");
                                                        if (isNew) {
                                                            mapFile.writeChar(0);
                                                        } else {
                                                            try {
                                                                // Reading an existing pack loads its count and each
                                                                // index entry as an "x_y" key. Appending starts at
                                                                // the file's current end, so new data never
                                                                // overwrites stored tiles.
                                                                tilesInPack = mapFile.readUnsignedShort();
                                                                Logger.debug("MyTrails", TAG + "MGM file already exists: " + tilesInPack + " tile");

                                                                tilesDownloadedInFile = new HashSet<String>(tilesInPack);

                                                                for (int inPack = 0; inPack < tilesInPack; inPack++) {
                                                                    int mx = mapFile.readUnsignedByte();
                                                                    int my = mapFile.readUnsignedByte();
                                                                    tilesDownloadedInFile.add(mx + "_" + my);
                                                                    mapFile.readInt();
                                                                }
                                                                pos = (int) mapFile.length();
                                                            } catch (Exception e) {
                                                                // An unreadable pack is reset to empty, with count 0
                                                                // and the data cursor at the header end, and its old
                                                                // content is no longer indexed.
                                                                Logger.error("MyTrails", TAG, e);
                                                                tilesInPack = 0;
                                                                pos = OfflinerService.this.offline.tilesPerFile * 6 + 2;
                                                                mapFile.seek(0);
                                                                mapFile.writeChar(0);
                                                                tilesDownloadedInFile = null;
                                                            }
                                                        }
                                                    } catch (IOException e) {
                                                        Logger.error("MyTrails", TAG, e);
                                                        paused = true;
                                                        setStatus(R.string.offliner_status_storage_full_or_locked);
                                                        onPause();
                                                        retry = true;
                                                        continue;
                                                    }
                                                }

                                                // Cancelled: store the tile count and stop
                                                if (!running) {
                                                    // Cancellation writes the tile count so the pack
                                                    // stays readable with what it holds, and deletes it
                                                    // if it holds nothing.
                                                    if (mapFile != null) {
                                                        try {
                                                            mapFile.seek(0);
                                                            mapFile.writeChar(tilesInPack);
                                                            mapFile.close();
                                                        } catch (IOException e) {
                                                            Logger.error("MyTrails", TAG, e);
                                                        }
                                                    }
                                                    if (tilesInPack == 0 && mapFile != null) {
                                                        Logger.debug("MyTrails", TAG + "Empty pack, deleting");
                                                        mgmFile.delete();
                                                    }
                                                    // Listener and notification changes are posted to
                                                    // the main thread before the worker returns null.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Logger.debug("MyTrails", TAG + "Canceling");
                                                            showNotification(false);
                                                            if (listener != null)
                                                                listener.onFailed();
                                                        }
                                                    });
                                                    return null;
                                                }

                                                // The tile key carries global coordinates for the
                                                // loader, while x and y stay pack-relative for the
                                                // index.
                                                tile.x = xActual;
                                                tile.y = yActual;
                                                // Each tile gets two attempts. When both fail, the
                                                // job pauses for wifi if that applies, or else with
                                                // an error status, and the tile is retried after
                                                // resume. Nothing is attempted once cancel() has
                                                // cleared running.
                                                if (!downloadTile(buffer, mapFile, x, y, tile, tilesDownloadedInFile, loader, fallbackLoader)
                                                        && running
                                                        && !downloadTile(buffer, mapFile, x, y, tile, tilesDownloadedInFile, loader, fallbackLoader)) {
                                                    if (!testPauseForWifi(cm)) {
                                                        paused = true;
                                                        setStatus(R.string.offliner_status_paused_error);
                                                    }
                                                    onPause();
                                                    retry = true;
                                                    continue;
                                                }

                                                // The starter is told of success only once, after
                                                // the first tile that did not fail, and then
                                                // dropped; if the job fails before that,
                                                // onPostExecute reports onError to it instead.
                                                if (OfflinerService.this.starter != null) {
                                                    OfflinerService.this.starter.onStarted();
                                                    OfflinerService.this.starter = null;
                                                }

                                                // Elapsed time is sent in milliseconds;
                                                // onProgressUpdate turns it into seconds. Kilobytes
                                                // are whole KB of stored tile bytes.
                                                publishProgress(tilesDone, (int) (bytesDownloaded / 1024), (int) (SystemClock.uptimeMillis() - timeStarted), tilesSkipped, tilesDownloadedToday);

                                                // Cleared only after a tile is handled, so the loops
                                                // advance again.
                                                retry = false;
                                            }
                                        }

                                        // Go back to the beginning of the file and write out the final tile count
                                        if (mapFile != null) {
                                            // The count in the header is written only when the
                                            // pack is finished or cancelled; until then it holds
                                            // the value written when the pack was opened.
                                            mapFile.seek(0);
                                            mapFile.writeChar(tilesInPack);
                                        }
                                    } finally {
                                        if (mapFile != null) {
                                            try {
                                                mapFile.close();
                                            } catch (IOException e) {
                                                Logger.error("MyTrails", TAG + "doInBackground can't close raf", e);
                                            }
                                        }
                                    }

                                    // A pack opened but left empty, for example because every tile
                                    // failed or was skipped, is removed so it does not remain as
                                    // an empty file.
                                    if (tilesInPack == 0 && mapFile != null) {
                                        Logger.debug("MyTrails", TAG + "Empty pack, deleting");
                                        mgmFile.delete();
                                    }
                                }
                        }
                    }
                    // Reached only when every area and zoom finished; the map id goes to
                    // onPostExecute.
                    return OfflinerService.this.offline.getMapId();

                } catch (Throwable e) {
                    // Any error or exception is logged with the free space left, and the task is
                    // cancelled so onCancelled reports failure.
                    Logger.error("MyTrails", TAG + "doInBackground", e);
                    Logger.setCustomKey("reason", "OfflinerService");
                    Logger.setCustomKey("space_left", AppUtil.getFreeSpace(directory.getPath()) + "kB");
                    Logger.logException(e);
                    cancel(false);
                } finally {
                    // Runs on every exit path, including cancellation and early returns, so locks
                    // and the foreground notification are never left behind.
                    running = false;
                    releaseLocks();
                    wakeLock = null;
                    wifiLock = null;
                    showNotification(false);
                    try {
                        // The receiver may never have been registered, so the exception is
                        // ignored.
                        unregisterReceiver(wifiReceiver);
                    } catch (Exception e) { /* ignore */ }
                }
                return null;
            }

            // Runs on the main thread. values holds tilesDone, KB, elapsed ms, skipped and
            // downloaded-today, in the order of publishProgress.
            @Override
            protected void onProgressUpdate(Integer... values) {
                if (listener != null)
                    listener.onTileLoaded(totalTiles, values[0], values[1], values[2] / 1000, values[3], values[4], tilesError);
                // The notification is rebuilt on every tenth tile and logged on every fiftieth.
                if (tilesDone % 10 == 0) {
                    updateNotification();
                    if (tilesDone % 50 == 0)
                        Logger.debug("MyTrails", TAG + "onProgressUpdate " + totalTiles + " - " + values[0] + " - " + values[1] + " - " + values[2] / 1000 + " - " + values[3] + " - "
                                + values[4] + " - " + tilesError);
                }
            }

            // Runs on the main thread for both success and, through onCancelled, failure; either
            // way the service stops itself at the end.
            @Override
            protected void onPostExecute(Integer mapId) {
                showNotification(false);
                try {
                    if (mapId != null) {
                        // Removes the saved resume entry only when this job saved one.
                        if (removeResumeOnDone)
                            sharedPreferences.edit().remove("offliner.mapId").apply();

                        // A bound listener receives the result directly. Without one, and if the
                        // job was not cancelled, a dismissible "done" notification opens the map
                        // by its id.
                        if (listener != null)
                            listener.onDone(mapId);
                        else if (!cancelled) {
                            CharSequence title = getText(R.string.offliner_notification_title_done);
                            PendingIntent contentIntent = PendingIntent.getActivity(OfflinerService.this, R.string.offliner_notification_title_done,
                                    new Intent(OfflinerService.this, MyTrails.class).putExtra("map_id", mapId).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                            NotificationCompat.Builder done = new NotificationCompat.Builder(OfflinerService.this, MyTrailsApp.ChannelType.offline.name());
                            done.setSmallIcon(android.R.drawable.stat_sys_download_done);
                            done.setContentTitle(title);
                            done.setTicker(title);
                            done.setContentText(getText(R.string.offliner_notification_text_done));
                            done.setUsesChronometer(false);
                            done.setWhen(System.currentTimeMillis());
                            done.setAutoCancel(true);
                            done.setContentIntent(contentIntent);
                            notificationService.notify(R.string.offliner_notification_title_done, done.build());
                        }
                    } else {
                        // A null map id means failure before completion; the starter hears onError
                        // only if it was never told onStarted.
                        if (OfflinerService.this.starter != null) {
                            OfflinerService.this.starter.onError();
                            OfflinerService.this.starter = null;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("MyTrails", TAG, e);
                }
                stopSelf();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Releases both locks while keeping the objects, so onPause can acquire them again; failures
     * are logged rather than thrown.
     */
    final void releaseLocks() {
        if (wakeLock != null)
            try {
                wakeLock.release();
            } catch (Exception e1) {
                Logger.error("MyTrails", TAG, e1);
            }
        if (wifiLock != null)
            try {
                wifiLock.release();
            } catch (Exception e1) {
                Logger.error("MyTrails", TAG, e1);
            }
    }

    /**
     * Refreshes text and progress of the current notification. It does nothing after
     * showNotification(false) has set notification to null.
     */
    protected void updateNotification() {
        try {
            if (notification != null && notificationService != null) {
                notification.setContentText(paused ? getText(R.string.offliner_notification_text_paused) : getString(R.string.offliner_notification_text, tilesDone, totalTiles));
                notification.setProgress(totalTiles, tilesDone, false);
                notificationService.notify(R.string.offliner_notification_title, notification.build());
            }
        } catch (Exception e) {
            Logger.error("MyTrails", TAG + "updateNotification", e);
        }
    }

    /**
     * true builds the foreground notification with pause/resume and cancel actions; false removes
     * it from the foreground. Called again on each pause change so the action label matches
     * isPaused().
     */
    protected void showNotification(boolean shown) {
        Logger.debug("MyTrails", TAG + "showNotification " + shown);

        if (shown) {
            CharSequence title = getText(R.string.offliner_notification_title);

            notification = new NotificationCompat.Builder(this, MyTrailsApp.ChannelType.offline.name());
            notification.setSmallIcon(android.R.drawable.stat_sys_download);
            notification.setContentTitle(title);
            notification.setTicker(title);
            // The notification is ongoing only while a job runs, and dismissible otherwise.
            notification.setOngoing(running);
            notification.setAutoCancel(!running);
            notification.setOnlyAlertOnce(true);

            // The PendingIntent to launch our activity if the user selects this notification
            notification.setContentIntent(
                    PendingIntent.getActivity(this, 0, new Intent(this, OfflinerProgress.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            0));

            // Sends the same broadcast that pauseReceiver listens for, so the action toggles pause
            // without opening the UI.
            notification.addAction(R.drawable.ic_stat_pause, getString(isPaused() ? R.string.offliner_resume : R.string.offliner_pause),
                    PendingIntent.getBroadcast(this, 1, new Intent("com.norrelia.mytrails.offliner.pause"), 0));

            // Cancel opens the progress activity with a cancel action; no broadcast is involved,
            // so the activity decides whether to call cancel().
            notification.addAction(R.drawable.ic_stat_clear, getString(R.string.offliner_cancel),
                    PendingIntent.getActivity(this, 2, new Intent(this, OfflinerProgress.class).setAction("com.norrelia.mytrails.offliner.cancel")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0));

            // The progress notification id doubles as the foreground id, and onDestroy reuses it
            // for the aborted notification.
            startForeground(R.string.offliner_notification_title, notification.build());

            // Fills the text and progress bar right away, using the current counters.
            updateNotification();

        } else {
            // true also removes the notification from the status bar.
            stopForeground(true);
            notification = null;
        }
    }

    /**
     * A newly set listener gets the current counters at once, with elapsed time already in
     * seconds, so a UI that binds mid-job shows progress without waiting for the next tile.
     */
    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
        if (listener != null)
            listener.onTileLoaded(totalTiles, tilesDone, (int) (bytesDownloaded / 1024), (int) ((SystemClock.uptimeMillis() - timeStarted) / 1000), tilesSkipped, tilesDownloadedToday, tilesError);
    }

    public OfflineMap getOffline() {
        return offline;
    }

    public File getDirectory() {
        return directory;
    }

    public String getNewMapName() {
        return newMapName;
    }

    public TileLoader getLoader() {
        return loader;
    }

    public int getTotalTiles() {
        return totalTiles;
    }

    /**
     * Only sets flags; the worker notices at its next tile check. A paused worker is woken first,
     * so it can see that running is false.
     */
    public void cancel() {
        Logger.debug("MyTrails", TAG + "cancel");
        running = false;
        cancelled = true;
        if (paused) {
            paused = false;
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Told once of the first successful tile, or of a failure before that.
     */
    public interface OnStartedListener {
        void onStarted();

        void onError();
    }

    /**
     * Cleared after either callback, so each starter hears at most one of them.
     */
    OnStartedListener starter = null;

    /**
     * An output stream that a) counts the number of bytes written, b) if "secure", XORs them before writing
     */
    class RandomAccessOutputStream extends OutputStream {
        RandomAccessFile raf;
        boolean secure;
        int bytesWritten;

        /**
         * Writes go at the file's current position. For secure packs the constructor writes the
         * three marker bytes at once and counts them.
         */
        RandomAccessOutputStream(RandomAccessFile raf, boolean secure) throws IOException {
            super();
            this.raf = raf;
            this.secure = secure;
            this.bytesWritten = 0;
            if (secure) {
                raf.write('S');
                raf.write('E');
                raf.write('C');
                bytesWritten += 3;
            }
        }

        int getBytesWritten() {
            return bytesWritten;
        }

        /**
         * Only the low eight bits of the XORed value reach the file, as with any
         * RandomAccessFile.write(int).
         */
        @Override
        public void write(int b) throws IOException {
            raf.write(secure ? b ^ xor : b);
            bytesWritten++;
        }

        /**
         * XORs the caller's array in place, so after the call the buffer holds encoded bytes.
         */
        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            if (secure)
                for (int i = 0; i < count; i++)
                    buffer[i + offset] = (byte) (buffer[i + offset] ^ xor);
            raf.write(buffer, offset, count);
            bytesWritten += count;
        }

    }
}
