/*
 * Shows the pending uploads stored by PendingManager as a list and processes them one at a time,
 * either a single tapped entry or the whole queue in sequence. runPending looks up an entry and
 * creates an UploadHandler by reflection from the entry's uploader class. It then performs the
 * upload on a background thread, and onPostExecute handles the response on the UI thread, removes
 * the entry and, in run-all mode, starts the next one. The fields pendingId, runningAll and
 * stopRequested are shared by the click handlers, the task callbacks and setViewValue, and
 * updateButtons derives every button and list state from them. The hosting activity sets up the
 * drawer and starts a run-all when it is launched with the run_all action.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.norrelia.mytrails.account.UploadData;
import com.norrelia.mytrails.account.UploadHandler;
import com.norrelia.mytrails.manager.PendingManager;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.lang.reflect.Method;

public class PendingOrganizer extends AppCompatActivity {
    /**
     * Returned by setupDrawer; onPostCreate checks it for null before syncing.
     */
    ActionBarDrawerToggle drawerToggle;

    /**
     * Acts as its own view binder and click listener, so row binding and all three buttons are
     * handled by the methods below.
     */
    public static class PendingFragment extends ListFragment implements
            SimpleCursorAdapter.ViewBinder, View.OnClickListener {

        Button runAllButton;
        Button stopAllButton;
        Button deleteAllButton;
        /**
         * Cursor over all pending entries; it is requeried in updateButtons and onResume so the
         * list follows additions and removals.
         */
        private Cursor cursor;

        private PendingManager manager;

        /**
         * Binds the query's description column to the row text; when queryAll returns null, no
         * adapter is set.
         */
        private void initList(Bundle savedInstanceState) {
            cursor = manager.queryAll();
            if (cursor != null) {
                // Ties the cursor's lifecycle to the activity.
                getActivity().startManagingCursor(cursor);

                SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                        getActivity(), R.layout.pending_list_item, cursor,
                        PendingManager.DESCRIPTION_AND_ID_COLUMNS,
                        new int[] { R.id.description });
                // Routes every row binding through setViewValue, which also reads the id column
                // and shows progress for the running entry.
                adapter.setViewBinder(this);
                setListAdapter(adapter);
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, final int position,
                final long id) {
            Logger.debug("MyTrails", "PendingOrganizer: onListItemClick " + id
                    + " - " + position);
            // The adapter's row id is cast to int and used as the pending id, so a tap processes
            // just that entry and does not enter run-all mode.
            runPending((int) id);
        }

        /**
         * Set by the stop button; it is checked only after a successful upload in run-all mode, so
         * the current upload finishes but no next one starts.
         */
        boolean stopRequested = false;
        /**
         * Id of the entry being uploaded, or -1 when idle; while it is not -1, the list and the
         * run-all button are disabled.
         */
        int pendingId = -1;
        /**
         * True while the queue is being worked through entry after entry.
         */
        boolean runningAll = false;

        /**
         * An argument of -1 means run all: it takes getFirstId, or resets to idle if that is also
         * -1. For example, if getFirstId returns 4, entry 4 uploads; on success it is removed, so
         * the next runPending(-1) gets whatever id is now first, and once getFirstId returns -1
         * the state resets.
         */
        @SuppressLint("StaticFieldLeak")
        public void runPending(int aPendingId) {
            if (aPendingId == -1) {
                runningAll = true;
                aPendingId = manager.getFirstId();
                if (aPendingId == -1) {
                    runningAll = false;
                    pendingId = -1;
                    updateButtons();
                    return;
                }
            }
            pendingId = aPendingId;
            // Refreshing before the upload starts requeries the list, so the running row shows its
            // progress view and the controls are disabled at once.
            updateButtons();

            final PendingManager.PendingInfo info = manager.getPendingInfo(pendingId);
            if (info != null) {
                Analytics.logEvent("pending_processed");
                // The handler created in doInBackground is kept in a field so that onPostExecute
                // can use it to process the response.
                new AsyncTask<Void, Void, UploadData>() {
                    UploadHandler handler = null;

                    @Override
                    protected UploadData doInBackground(Void... params) {
                        try {
                            // The uploader class must expose a public static no-argument
                            // createUploadHandler, because invoke(null) only works on a static
                            // method; any reflection failure lands in the catch below and yields
                            // null.
                            Method m_createUploadHandler = info.uploader
                                    .getMethod("createUploadHandler");
                            handler = (UploadHandler) m_createUploadHandler
                                    .invoke(null);
                            UploadData uploadData = handler.performUpload(
                                    PendingFragment.this.getActivity(), null,
                                    info.trackId);
                            // Runs the tweet-specific handling on this background thread before
                            // the result reaches the UI thread.
                            finishUpload(PendingFragment.this.getActivity(),
                                    handler, uploadData, info.trackId, this);
                            return uploadData;
                        } catch (Throwable t) {
                            Logger.errorWithThrowable("MyTrails",
                                    "PendingOrganizer: runPending", t);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(
                            UploadData uploadData) {
                        Logger.debug("MyTrails",
                                "PendingOrganizer: onPostExecute "
                                        + uploadData);
                        // A null result still removes the entry from the queue, ends any run-all
                        // and shows a failure toast.
                        if (uploadData == null) {
                            manager.removeById(pendingId);
                            runningAll = false;
                            pendingId = -1;
                            stopRequested = false;
                            Toast.makeText(PendingFragment.this.getActivity(),
                                    R.string.uploading_failed, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                // Called here on the UI thread with true; finishUpload calls it
                                // with false for tweet uploads.
                                handler.handleUploadResponse(
                                        PendingFragment.this.getActivity(),
                                        uploadData, true);
                                // Only SUCCESS removes the entry and records the community link;
                                // any other status leaves the entry queued and ends run-all.
                                if (uploadData.status == UploadData.Status.SUCCESS) {
                                    manager.removeById(pendingId);

                                    // Tweets only when a web link exists and the "tweet" upload
                                    // value, read as a Boolean, is true.
                                    if (uploadData.webLink != null
                                            && (Boolean) uploadData.uploadValues
                                                    .get("tweet")) {
                                        MyTrailsApp
                                                .getInstance()
                                                .tweetTrack(
                                                        uploadData.webLink,
                                                        info.trackId);
                                    }

                                    TrackManager.getOrCreate(
                                            PendingFragment.this.getActivity())
                                            .updateCommunity(info.trackId,
                                                    uploadData.webLink,
                                                    uploadData.communityId);

                                    // Continuing with runPending(-1) picks up the next first id; a
                                    // stop request takes effect only at this point, between
                                    // uploads.
                                    if (runningAll && !stopRequested)
                                        runPending(-1);
                                    else {
                                        runningAll = false;
                                        pendingId = -1;
                                        stopRequested = false;
                                    }
                                } else {
                                    runningAll = false;
                                    pendingId = -1;
                                    stopRequested = false;
                                }
                            } catch (Throwable t) {
                                Logger.errorWithThrowable("MyTrails",
                                        "PendingOrganizer: runPending", t);
                                runningAll = false;
                                pendingId = -1;
                                stopRequested = false;
                            }
                        }
                        // Errors from refreshing the buttons after the task ends are logged, not
                        // propagated.
                        try {
                            updateButtons();
                        } catch (Exception e) {
                            Logger.errorWithThrowable("MyTrails",
                                    "PendingOrganizer: onPostExecute: ", e);
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Logger.debug("MyTrails",
                        "PendingOrganizer: runPending can't find pending for id "
                                + pendingId);
                runningAll = false;
                pendingId = -1;
                updateButtons();
            }
        }

        /**
         * Requeries so rows rebind, then shows either run-all or stop depending on runningAll.
         * Example: run-all is uploading id 4 with two items queued: stop is visible and enabled,
         * run-all is hidden, the list is disabled, and delete-all is enabled.
         */
        public void updateButtons() {
            cursor.requery();
            if (runningAll) {
                runAllButton.setVisibility(View.GONE);
                stopAllButton.setVisibility(View.VISIBLE);
            } else {
                runAllButton.setVisibility(View.VISIBLE);
                stopAllButton.setVisibility(View.GONE);
            }
            boolean hasItems = manager.count() != 0;
            runAllButton.setEnabled(pendingId == -1 && hasItems);
            stopAllButton.setEnabled(!stopRequested);
            getListView().setEnabled(pendingId == -1);
            deleteAllButton.setEnabled(hasItems);
        }

        /**
         * The manager must be set before initList and updateButtons, since both use it.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            runAllButton = (Button) getView().findViewById(R.id.run_all);
            runAllButton.setOnClickListener(this);
            stopAllButton = (Button) getView().findViewById(R.id.stop_all);
            stopAllButton.setOnClickListener(this);
            deleteAllButton = (Button) getView().findViewById(R.id.delete_all);
            deleteAllButton.setOnClickListener(this);

            PreferenceManager
                    .getDefaultSharedPreferences(getActivity()
                            .getApplicationContext());

            manager = PendingManager.getInstance(getActivity()
                    .getApplicationContext());

            initList(savedInstanceState);

            updateButtons();
        }

        @Override
        public void onClick(View view) {
            // Stop only raises the flag and disables its own button; the running upload continues
            // to the end.
            switch (view.getId()) {
            case R.id.run_all:
                runPending(-1);
                break;
            case R.id.stop_all:
                stopRequested = true;
                stopAllButton.setEnabled(false);
                break;
            case R.id.delete_all:
                // Removes every pending entry, then refreshes the list and buttons.
                manager.clear();
                updateButtons();
                break;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater
                    .inflate(R.layout.pending_organizer_fragment, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Requeries so that entries added while the screen was away, for example by
            // NormalizeNotifier, appear in the list.
            cursor.requery();
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // A cursor not positioned on a row is skipped but still reported as handled.
            if (cursor.getPosition() < 0) {
                Logger.warning("MyTrails",
                        "PendingOrganizer: setViewValue bad cursor!");
                return true;
            }
            int id = (int) cursor.getLong(1);

            View parent = (View) view.getParent();
            parent.setTag(id);

            TextView text = (TextView) view;
            text.setText(cursor.getString(0));

            View progress = parent.findViewById(R.id.progress);
            if (id == pendingId) {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                progress.setVisibility(View.VISIBLE);

                // Requests a redraw of the progress view after it is made visible.
                progress.postInvalidate();
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        android.R.drawable.ic_media_play, 0);
                progress.setVisibility(View.GONE);
            }

            return true;
        }

    }

    /**
     * Acts only on tweet uploads: it handles the response with false and, on SUCCESS, attaches the
     * track's stored screenshot to uploadData. When no screenshot is stored, it reads the full
     * track and writes uploadData.screenshot back only if it is non-null.
     */
    public static void finishUpload(Context context, UploadHandler handler,
            UploadData uploadData, int trackId, AsyncTask task) {
        if (uploadData.isTweet()) {
            handler.handleUploadResponse(context, uploadData, false);

            if (uploadData.status == UploadData.Status.SUCCESS) {
                TrackManager trackManager = TrackManager
                        .getOrCreate(context);

                uploadData.screenshot = trackManager
                        .getScreenshot(trackId);

                if (uploadData.screenshot == null) {
                    trackManager.getOrReadTrackFull(trackId);

                    if (uploadData.screenshot != null) {
                        trackManager.setScreenshot(trackId,
                                uploadData.screenshot);
                    }
                }
            }
        }
    }

    /**
     * onNewIntent is called with the launching intent, so a run_all launch is handled the same way
     * as a later intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "PendingOrganizer: onCreate " + AppUtil.describeIntent(getIntent()));

        super.onCreate(savedInstanceState);

        MyTrailsApp.getInstance().finishCreating();

        Logger.setStringKey("activity", "PendingOrganizer");

        drawerToggle = MyTrailsApp.getInstance().setupDrawer(this, R.layout.pending_organizer, getSupportActionBar());

        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            Logger.debug("MyTrails", "PendingOrganizer: onNewIntent " + intent + " - " + AppUtil.describeBundle(intent.getExtras()));
            if ("com.norrelia.mytrails.run_all".equals(intent.getAction())) {
                // Posting defers the fragment lookup until after the current callback; a run
                // starts only when the fragment is idle, so a repeated intent does not start a
                // second run.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        PendingFragment fragment = (PendingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                        if (fragment.pendingId == -1)
                            fragment.runPending(-1);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance to consume the item.
        return MyTrailsApp.getInstance().onDrawerOptionsItemSelected(this, drawerToggle, item)
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        Logger.debug("MyTrails", "PendingOrganizer: onResume");

        // Registers this activity as current before the framework resume.
        MyTrailsApp.getInstance().setCurrentActivity(this);

        super.onResume();
    }

}
