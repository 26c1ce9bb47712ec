/*
 * Shows every map known to MapManager as a list, with a visibility toggle on each row, and lets
 * the user add, edit, delete, reorder, show or hide, reset and clear maps, or purge a map's cache.
 * Menu events from the activity and from the list's context menu go to the fragment's
 * handleMenuItem. That method either calls MapManager directly and requeries the cursor, or calls
 * showDialog2, which runs through Activity.showDialog and the activity's onCreateDialog into the
 * fragment's createDialog. The static selectedMapId is set before the delete and reorder dialogs
 * are shown and is read when they are built. Slow deletions and resets run in AsyncTasks behind a
 * progress dialog and requery the list when they finish.
 */
package com.norrelia.mytrails;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.norrelia.mytrails.loader.LocalLoader;
import com.norrelia.mytrails.loader.LoaderBase;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.OfflineManager;
import com.norrelia.mytrails.manager.TileCacheManager;
import com.norrelia.mytrails.model.OfflineMap;
import com.norrelia.mytrails.offliner.Offliner;
import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Hosts MapOrganizerFragment and forwards legacy dialog creation and options-menu events to it,
 * after giving the navigation drawer the first chance at menu items.
 */
public class MapOrganizer extends AppCompatActivity {

    /**
     * Help page address passed to the help menu item built in onCreateOptionsMenu.
     */
    public static final String mapManagerHelpUrl = AppUtil.toFrenchUrl("https://www.vendor.example/manual/map_manager/?template=simple");

    /**
     * Toggle returned by setupDrawer in onCreate; it is null-checked in onPostCreate and handed to
     * onDrawerOptionsItemSelected.
     */
    ActionBarDrawerToggle drawerToggle;

    /**
     * Looks up the fragment by its layout id and casts it, so the R.id.fragment container must
     * hold a MapOrganizerFragment; onCreateDialog and onOptionsItemSelected both depend on this
     * lookup.
     */
    private MapOrganizerFragment getMapFragment() {
        return (MapOrganizerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Runs before the drawer and layout setup below.
        MyTrailsApp.getInstance().finishCreating();

        // Tags later log and crash reports with this screen; the "open_id" key is filled in with a
        // map id by onActivityCreated when the screen is opened to edit a map.
        Logger.setStringKey("activity", "MapOrganizer");
        Logger.setCustomKey("open_id");

        // setupDrawer is given the layout resource and the action bar, and returns the toggle that
        // is kept for syncState and menu handling.
        drawerToggle = MyTrailsApp.getInstance().setupDrawer(this, R.layout.map_organizer, getSupportActionBar());
    }

    /**
     * List fragment that binds the map cursor to rows through its own setViewValue, builds every
     * dialog of the screen, and handles the add and create buttons.
     */
    static public class MapOrganizerFragment extends ListFragment implements android.view.View.OnClickListener, SimpleCursorAdapter.ViewBinder {
        /**
         * Map chosen for the delete (1) and reorder (7) dialogs, with -1 meaning none. It is
         * static, so the value set before showDialog2 is still there when the activity asks the
         * fragment to build the dialog.
         */
        static int selectedMapId = -1;
        /**
         * Cursor over all maps, or null if the query returned none; in that case no adapter is set
         * and requeryCursor does nothing.
         */
        private Cursor mapCursor;

        private MapManager mapManager;
        private OfflineManager offlineManager;

        /**
         * Builds the list adapter from queryAllMaps. setViewValue reads cursor columns by
         * position: 0 is the map id, 1 the name, 2 the visible flag and 3 the loader type, so the
         * query must keep that order.
         */
        private void loadMapList(Bundle state) {
            if ((mapCursor = mapManager.queryAllMaps()) != null) {
                // Lets the activity manage the cursor's lifecycle along with its own.
                getActivity().startManagingCursor(mapCursor);

                SimpleCursorAdapter mapAdapter = new SimpleCursorAdapter(getActivity(),
                        R.layout.map_list_item, mapCursor,
                        new String[]{"name", "visible"},
                        new int[]{R.id.name, R.id.visible});

                // Routes every bound column through setViewValue, which replaces the default text
                // binding for the name and visible views.
                mapAdapter.setViewBinder(this);
                setListAdapter(mapAdapter);
            }
        }

        /**
         * The row id supplied by the cursor adapter is the map id, which is narrowed to int for
         * the editor.
         */
        @Override
        public void onListItemClick(ListView parent, View v, int position, long id) {
            openEditor((int) id);
        }

        /**
         * Starts the editor activity class that MapManager chooses for this map, passing the id as
         * the "id" extra. Any failure, including a failed class lookup, is only logged, and the
         * user sees nothing.
         */
        protected void openEditor(int mapId) {
            try {
                startActivity(new Intent(getActivity(), mapManager.getEditorClass(mapId)).putExtra("id", mapId));
            } catch (Throwable e) {
                Logger.errorWithThrowable("MyTrails", "MapOrganizer: Couldn't invoke the getEditor method on map " + mapId, e);
            }
        }

        /**
         * Builds the dialog for ids 1, 2, 3, 4, 5 and 7 and returns null for any other id.
         * Activity.showDialog caches the dialog it gets here, so dialogs that depend on
         * selectedMapId are dropped through dismissDialog (removeDialog) when they close and are
         * rebuilt on the next show.
         */
        protected Dialog createDialog(int id, Bundle state) {
            Logger.debug("MyTrails", "MapOrganizer: onCreateDialog " + id);

            // Final copy for the clear dialog's click listener, whose own id parameter (the button
            // pressed) hides the method's id.
            final int dialogId = id;
            Dialog dialog = null;
            switch (id) {
                // Delete dialog: three checkboxes choose whether to remove the map definition,
                // delete the offline tile files and unregister a secure offline map.
                case 1: {
                    LayoutInflater li = getLayoutInflater(null);
                    // Inflated with no parent because the view is handed to the builder; the
                    // positive button reads the checkboxes from this same view.
                    final View view = li.inflate(R.layout.delete_map, null);

                    // The map to delete is fixed when the dialog is built
                    final int mapId = selectedMapId;
                    // With no map selected no dialog is built, and Activity.showDialog then shows
                    // nothing.
                    if (mapId == -1)
                        return null;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.delete_map_title, mapManager.getMapName(mapId)))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(true)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    // Removing the dialog on cancel makes the next delete build a
                                    // fresh dialog for whatever map is selected then.
                                    dismissDialog(1);
                                }
                            })
                            .setPositiveButton(R.string.delete_map, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    CheckBox unregisterCheckbox = view.findViewById(R.id.unregister);
                                    // Each choice counts only when its box is both checked and
                                    // enabled, so a box left checked after the enabling rules
                                    // below turned it off is ignored.
                                    final boolean unregister = unregisterCheckbox.isChecked() && unregisterCheckbox.isEnabled();
                                    CheckBox deleteOfflineCheckbox = view.findViewById(R.id.delete_offline);
                                    final boolean deleteOffline = deleteOfflineCheckbox.isChecked() && deleteOfflineCheckbox.isEnabled();
                                    CheckBox deleteDefinitionCheckbox = view.findViewById(R.id.delete_definition);
                                    final boolean deleteDefinition = deleteDefinitionCheckbox.isChecked() && deleteDefinitionCheckbox.isEnabled();
                                    // Defer the processing
                                    new AsyncTask<Void, Void, String>() {
                                        ProgressDialog mProgressDialog = null;

                                        @Override
                                        protected String doInBackground(Void... params) {
                                            // A null result means success, and a non-null result
                                            // is the message shown in a toast. A failed unregister
                                            // therefore skips both the file deletion and the
                                            // definition removal.
                                            String fail = null;
                                            if (unregister) {
                                                try {
                                                    // Any exception here, including one caused by a
                                                    // missing "path" parameter, is reported to the user
                                                    // as a connection failure.
                                                    OfflineMap offlineMap = new OfflineMap(new File(mapManager.getMapParam(mapId, "path")));
                                                    fail = offlineMap.unregister(MapOrganizerFragment.this.getActivity());
                                                } catch (Exception e) {
                                                    Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", e);
                                                    fail = getString(R.string.could_not_connect);
                                                }
                                            }
                                            if (fail == null && deleteOffline) {
                                                try {
                                                    // Deletes the tile files under the loader's file,
                                                    // then removes the offline-manager record found by
                                                    // that file's path and the name "MyTrails". A
                                                    // ClassNotFoundException only logs and leaves fail
                                                    // null, so the definition is still removed
                                                    // afterwards.
                                                    LocalLoader loader = (LocalLoader) mapManager.getLoader(mapId);

                                                    if (loader != null) {
                                                        Logger.debug("MyTrails", "MapOrganizer: Trying to delete " + mapId + " - " + loader);
                                                        TileCacheManager.deleteFiles(loader.getFile());
                                                        int offlineId = offlineManager.findIdByPathAndName(loader.getFile().getPath(), "MyTrails");
                                                        Logger.debug("MyTrails", "MapOrganizer: Remove offline " + offlineId);
                                                        offlineManager.deleteMap(offlineId);
                                                    } else {
                                                        Logger.debug("MyTrails", "MapOrganizer: Could not delete " + mapId);
                                                    }
                                                } catch (ClassNotFoundException e) {
                                                    Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", e);
                                                }
                                            }
                                            // Runs last, after the steps that look up this map's
                                            // path and loader by mapId.
                                            if (fail == null && deleteDefinition) {
                                                mapManager.removeMap(mapId);
                                            }
                                            return fail;
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            // Runs on the UI thread before the work starts; the
                                            // progress dialog cannot be cancelled, so the user
                                            // waits for the deletion to finish.
                                            mProgressDialog = new ProgressDialog(getActivity());
                                            mProgressDialog.setIndeterminate(true);
                                            mProgressDialog.setMessage(getString(R.string.deleting_map));
                                            mProgressDialog.setCancelable(false);
                                            mProgressDialog.show();
                                        }

                                        @Override
                                        protected void onPostExecute(String e) {
                                            try {
                                                // Any exception from dismissing is logged rather
                                                // than thrown, so the steps below still run.
                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                            } catch (Exception x) {
                                                Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", x);
                                            }
                                            // If the fragment has been detached, getActivity is
                                            // null, so the toast, the requery and the dialog
                                            // removal are all skipped.
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            if (e != null) {
                                                Toast.makeText(getActivity(), e, Toast.LENGTH_LONG).show();
                                            }
                                            // Refreshes the list to show the deletion, then drops
                                            // the cached dialog so the next delete rebuilds it.
                                            requeryCursor();
                                            dismissDialog(1);
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dismissDialog(1);
                                }
                            });
                    // The view must be set before create; the built alert is captured by the
                    // listener below so it can reach the positive button.
                    builder.setView(view);
                    AlertDialog alert = builder.create();

                    CheckBox deleteDefinitionCheckbox = view.findViewById(R.id.delete_definition);
                    CheckBox deleteOfflineCheckbox = view.findViewById(R.id.delete_offline);
                    CheckBox unregisterCheckbox = view.findViewById(R.id.unregister);

                    // Enabling rules: the offline box is enabled only while the definition box is
                    // checked, and the unregister box only while both are checked. The delete
                    // button is enabled when any effective choice remains. For example, with the
                    // definition box unchecked and the offline box checked, the offline box
                    // becomes disabled, so the button is disabled.
                    CompoundButton.OnCheckedChangeListener checkBoxesListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            deleteOfflineCheckbox.setEnabled(deleteDefinitionCheckbox.isChecked());
                            unregisterCheckbox.setEnabled(deleteDefinitionCheckbox.isChecked() && deleteOfflineCheckbox.isChecked());
                            // AlertDialog creates its buttons when it is first shown, so before
                            // that getButton returns null and only the enabled state of the
                            // checkboxes is updated.
                            Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (b != null) {
                                b.setEnabled(deleteDefinitionCheckbox.isChecked() ||
                                        (deleteOfflineCheckbox.isChecked() && deleteOfflineCheckbox.isEnabled()) ||
                                        (unregisterCheckbox.isChecked() && unregisterCheckbox.isEnabled()));
                            }
                        }
                    };

                    // One shared listener reapplies all the rules whenever any of the three boxes
                    // changes.
                    deleteDefinitionCheckbox.setOnCheckedChangeListener(checkBoxesListener);
                    deleteOfflineCheckbox.setOnCheckedChangeListener(checkBoxesListener);
                    unregisterCheckbox.setOnCheckedChangeListener(checkBoxesListener);

                    // Applies the enabling rules to the checkbox states that come from the layout
                    // before the dialog is shown.
                    checkBoxesListener.onCheckedChanged(null, false);

                    // Only maps with a local loader get the extra sections, and each section stays
                    // hidden unless its condition below holds.
                    if (mapManager.isLocalLoader(mapId)) {
                        OfflineMap offlineMap = null;
                        try {
                            offlineMap = new OfflineMap(new File(mapManager.getMapParam(mapId, "path")));
                        } catch (Exception e) {
                            Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", e);
                        }
                        // offlineMap is null when building it threw, and in that case the
                        // unregister section stays hidden.
                        if (offlineMap != null && offlineMap.isSecure()) {
                            view.findViewById(R.id.unregister_group).setVisibility(View.VISIBLE);
                            DialogHelper.setHelpClickListenerWithUrl(getActivity(), view.findViewById(R.id.unregister_help), "https://www.vendor.example/i-deleted-a-premium-map-from-my-phone-how-do-i-get-the-credits-back/?template=simple");
                        }
                        String path = mapManager.getMapParam(mapId, "path");
                        // The offline section is shown only when the path's last segment is not
                        // "sdcard" in any letter case and the folder holds a cache.conf file; for
                        // example, a path ending in "/SDCard" is excluded.
                        if (path != null && !new File(path).getName().toLowerCase(Locale.US).equals("sdcard")
                                && new File(path, "cache.conf").exists()) {
                            view.findViewById(R.id.offline_group).setVisibility(View.VISIBLE);
                            // A warning is shown when other maps share this path, since deleting
                            // the files affects them too.
                            if (mapManager.countMapIdsUsingPath(path) > 1) {
                                view.findViewById(R.id.delete_offline_warning).setVisibility(View.VISIBLE);
                            }
                            TextView location = view.findViewById(R.id.offline_location);
                            String pathText = getString(R.string.offline_location, path);
                            location.setText(pathText);
                        }
                        TextView deleteDefHelp = view.findViewById(R.id.delete_definition_help);
                        deleteDefHelp.setText(R.string.delete_definition_local_help);
                    }
                    // A warning is shown when other maps refer to this one.
                    if (mapManager.countMapIdsReferringTo(mapId) > 0) {
                        view.findViewById(R.id.delete_definition_warning).setVisibility(View.VISIBLE);
                    }

                    dialog = alert;
                }
                break;

                // Add-map dialog: the index of the chosen loader description is passed to
                // addNewMap, and the new map is listed and then opened in the editor. If building
                // the dialog throws, the error is logged and reported, and null is returned.
                case 2: {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.add_map_title)
                                .setIcon(android.R.drawable.ic_dialog_map)
                                .setCancelable(true)
                                .setItems(R.array.loader_descriptions, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        int mapId = mapManager.addNewMap(which);
                                        requeryCursor();
                                        openEditor(mapId);
                                    }
                                });
                        dialog = builder.create();
                    } catch (Throwable e) {
                        Logger.debugWithThrowable("MyTrails", "MapOrganizer: onCreateDialog Add Map ID exception caught", e);
                        Logger.setStringKey("error", e.getMessage());
                        Logger.logException(e);
                    }
                }
                break;

                // Reset dialog: clears the default maps and reloads them in the background, then
                // refreshes the list.
                case 3: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.reset_maps_title)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(true)
                            .setMessage(R.string.reset_maps_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Defer the processing
                                    new AsyncTask<Void, Void, Void>() {
                                        ProgressDialog mProgressDialog = null;

                                        @Override
                                        protected Void doInBackground(Void... args) {
                                            mapManager.clearDefaults();
                                            mapManager.loadDefaultMaps(true, true);
                                            return null;
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            mProgressDialog = new ProgressDialog(getActivity());
                                            mProgressDialog.setIndeterminate(true);
                                            mProgressDialog.setMessage(getString(R.string.deleting_maps));
                                            mProgressDialog.setCancelable(false);
                                            mProgressDialog.show();
                                        }

                                        @Override
                                        protected void onPostExecute(Void x) {
                                            try {
                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", e);
                                            }
                                            requeryCursor();
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);

                    dialog = builder.create();
                }
                break;

                // Ids 4 and 5 share one dialog that differs only in title, message and action: 4
                // clears every map and 5 clears only the defaults. The work runs on the UI thread
                // as soon as OK is pressed.
                case 4:
                case 5: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle((id == 4) ? R.string.clear_all_maps : R.string.clear_default_maps)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(true)
                            .setMessage((id == 4) ? R.string.clear_all_maps_message : R.string.clear_default_maps_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Uses dialogId, because id here is the pressed button.
                                    if (dialogId == 4) {
                                        mapManager.clear();
                                    } else {
                                        mapManager.clearDefaults();
                                    }
                                    requeryCursor();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);

                    dialog = builder.create();
                }
                break;

                // Reorder dialog: lists every map except the selected one, and picking an entry
                // moves the selected map relative to that target.
                case 7: {
                    final ArrayList<MapManager.MapItem> items = mapManager.getMapItemsExcluding(selectedMapId);
                    ArrayAdapter<MapManager.MapItem> adapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.select_dialog_item,
                            items);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(R.string.reorder_map_to)
                            .setCancelable(true)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dismissDialog(7);
                                }
                            })
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is removed first so the next reorder rebuilds the
                                    // list without the map selected at that time.
                                    dismissDialog(7);
                                    // Reads the picked item back from the dialog's own list
                                    // adapter, which holds the items list given to setAdapter.
                                    int id = ((MapManager.MapItem) ((AlertDialog) dialog).getListView().getAdapter().getItem(which)).id;
                                    mapManager.moveMap(selectedMapId, id);
                                    requeryCursor();
                                }
                            });
                    dialog = builder.create();
                }
                break;
            }
            return dialog;
        }

        /**
         * Shared by the options menu, which passes mapId 0, and the context menu, which passes the
         * row's map id. Returns true when the item was handled so callers skip their fallback; the
         * map-specific items (edit, delete, hide_all, reorder, purge_cache) act on mapId.
         */
        public boolean handleMenuItem(int id, int mapId) {
            switch (id) {
                case R.id.edit:
                    openEditor(mapId);
                    return true;

                // The map id must be stored before showDialog2, because createDialog reads it from
                // the static field.
                case R.id.delete:
                    selectedMapId = mapId;
                    showDialog2(1);
                    return true;

                case R.id.reset:
                    showDialog2(3);
                    return true;

                case R.id.clear_all:
                    showDialog2(4);
                    return true;

                case R.id.clear_default:
                    showDialog2(5);
                    return true;

                case R.id.show_all:
                    mapManager.showAllMaps();
                    requeryCursor();
                    return true;

                case R.id.hide_all:
                    mapManager.hideAllBut(mapId);
                    requeryCursor();
                    return true;

                case R.id.hide_other_countries:
                    mapManager.hideOtherCountries();
                    requeryCursor();
                    return true;

                case R.id.reorder:
                    selectedMapId = mapId;
                    showDialog2(7);
                    return true;

                case R.id.purge_cache:
                    // Purge cache: notifyChanged is called for the map in the background behind a
                    // progress dialog. Errors are only logged, and the list is not requeried
                    // because nothing in it changes.
                    new AsyncTask<Integer, Void, Void>() {
                        ProgressDialog mProgressDialog = null;

                        @Override
                        protected Void doInBackground(Integer... args) {
                            try {
                                LoaderBase.notifyChanged(args[0]);
                            } catch (Throwable t) {
                                Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", t);
                            }
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            mProgressDialog = new ProgressDialog(getActivity());
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setMessage(getString(R.string.deleting_cache_title));
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }

                        @Override
                        protected void onPostExecute(Void x) {
                            try {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", e);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mapId);
                    return true;

                case R.id.more_maps:
                    AppUtil.startActivityOrUrl(getActivity(), AppUtil.toFrenchUrl("https://www.vendor.example/tag/maps/?template=simple"), null);
                    return true;

                case R.id.premium:
                    startActivity(new Intent(getActivity(), PremiumMaps.class));
                    return true;
            }
            // Unknown items return false, so the calling menu handler falls back to its
            // superclass.
            return false;
        }

        /**
         * Calls removeDialog rather than dismissDialog, which drops the cached dialog so the next
         * showDialog builds it again through createDialog.
         */
        public void dismissDialog(int id) {
            getActivity().removeDialog(id);
        }

        /**
         * Called after each change to MapManager so the list reflects it; does nothing when no
         * cursor was loaded.
         */
        public void requeryCursor() {
            if (mapCursor != null) {
                mapCursor.requery();
            }
        }

        /**
         * Shows the dialog through the activity's legacy dialog API, which calls the activity's
         * onCreateDialog and from there createDialog.
         */
        public void showDialog2(int id) {
            getActivity().showDialog(id);
        }

        /**
         * The managers are set up first because the dialogs, menus and row binder all use them. A
         * "map_id" extra opens that map's editor and finishes this screen, a "delete_id" extra
         * opens the delete dialog, and then the list is loaded and wired up.
         */
        @Override
        public void onActivityCreated(Bundle state) {
            super.onActivityCreated(state);

            Context appContext = getActivity().getApplicationContext();

            mapManager = MapManager.getInstance(appContext);
            offlineManager = OfflineManager.init(appContext);
            PreferenceManager.getDefaultSharedPreferences(appContext);

            int id = getActivity().getIntent().getIntExtra("map_id", -1);
            if (id != -1) {
                Logger.debug("MyTrails", "MapOrganizer: onCreate editing mapId " + id);
                Logger.setStringKey("open_id", "" + id);
                try {
                    startActivity(new Intent(getActivity(), mapManager.getEditorClass(id)).putExtra("id", id));
                    // Finishing keeps the organizer from staying behind the editor, and the return
                    // skips the list setup; if the editor can't be started, the screen stays and
                    // continues setup.
                    getActivity().finish();
                    return;
                } catch (Throwable t) { }  // Just stay
            }
            id = getActivity().getIntent().getIntExtra("delete_id", -1);
            if (id != -1) {
                // The delete dialog needs only selectedMapId and MapManager, so it can be
                // requested before the list is loaded.
                selectedMapId = id;
                showDialog2(1);
            }

            loadMapList(state);

            // Scrolls the list to the row of the map whose loader is currently in use.
            setSelection(mapManager.getMapLocation(mapManager.getCurrentLoader().getLoaderId()));

            getView().findViewById(R.id.add_map).setOnClickListener(this);
            getView().findViewById(R.id.create_map).setOnClickListener(this);

            // Long-pressing a row opens the per-map context menu built in onCreateContextMenu.
            registerForContextMenu(getListView());
        }

        /**
         * Handles the two buttons wired in onActivityCreated: add map opens dialog 2, and create
         * map starts the Offliner screen.
         */
        public void onClick(View v) {
            Logger.debug("MyTrails", "MapOrganizer: onClick " + v.getId());
            switch (v.getId()) {
                case R.id.add_map:
                    showDialog2(2);
                    break;
                case R.id.create_map:
                    startActivity(new Intent(getActivity(), Offliner.class));
                    break;
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            Logger.debug("MyTrails", "MapOrganizer: onContextItemSelected " + AppUtil.describeMenuItem(item));
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Logger.debug("MyTrails", "MapOrganizer: info: " + info);
            // info.id is the pressed row's map id, and 0 is used when there is no menu info.
            return handleMenuItem(item.getItemId(), info == null ? 0 : (int) info.id) || super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            Logger.debug("MyTrails", "MapOrganizer: onCreateContextMenu " + v);
            super.onCreateContextMenu(menu, v, menuInfo);

            MenuInflater inflater = getActivity().getMenuInflater();
            if (v instanceof ListView) {
                inflater.inflate(R.menu.map_context_menu, menu);
                // Delete is disabled when only one map exists.
                if (mapManager.getMapCount() == 1) {
                    menu.findItem(R.id.delete).setEnabled(false);
                }
                try {
                    // Purging the cache is disabled for maps whose loader is a LocalLoader. If the
                    // loader class can't be found, the error is logged and the item stays enabled.
                    boolean local = LocalLoader.class.isAssignableFrom(mapManager.getLoaderClass((int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id));
                    menu.findItem(R.id.purge_cache).setEnabled(!local);
                } catch (Throwable t) {
                    Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", t);
                }
            } else if (v instanceof TableLayout) {
                inflater.inflate(R.menu.map_menu, menu);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Not attached here, because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.map_organizer_fragment,
                    container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Requeries on return so changes made in the editor or other screens appear in the
            // list.
            requeryCursor();
        }

        /**
         * Returns true when this method bound the view and false to let the adapter apply its
         * default binding. A cursor position below zero is logged and treated as handled so
         * nothing is bound.
         */
        public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
            if (cursor.getPosition() < 0) {
                Logger.warning("MyTrails", "MapOrganizer: setViewValue bad cursor!");
                return true;
            }

            try {
                // Column 0 holds the map id, which the toggle listener captures for this row.
                final int mapId = (int) cursor.getLong(0);

                switch (columnIndex) {
                    // Visible column: the old listener is removed before setChecked so that
                    // setting the state of a reused row doesn't toggle another map. The new
                    // listener flips this row's map and requeries.
                    case 2: {
                        ((ToggleButton) v).setOnCheckedChangeListener(null);
                        ((ToggleButton) v).setChecked(cursor.getInt(columnIndex) != 0);
                        ((ToggleButton) v).setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                mapManager.toggleVisible(mapId);
                                requeryCursor();
                            }
                        });
                    }
                    return true;

                    // Name column: built-in loader types get a star prefix, and the map currently
                    // in use is shown in bold through Html. For example, "Topo" becomes "★ Topo",
                    // and then "<b>★ Topo</b>" if it is the current map.
                    case 1: {
                        String name = cursor.getString(1);
                        String loader = cursor.getString(3);
                        if (MapManager.builtinLoaderTypes.contains(loader)) {
                            name = "★ " + name;
                        }
                        if (mapId == mapManager.getCurrentLoader().getLoaderId()) {
                            name = "<b>" + name + "</b>";
                            ((TextView) v).setText(Html.fromHtml(name));
                        } else {
                            ((TextView) v).setText(name);
                        }
                    }
                    return true;

                    default:
                        return false;
                }
            } catch (Throwable t) {
                // Errors are logged and the method still returns true, so the adapter doesn't
                // overwrite the view with its default binding.
                Logger.errorWithThrowable("MyTrails", "MapOrganizer: ", t);
            }
            return true;
        }
    }

    /**
     * Every legacy dialog request from showDialog2 lands here and is built by the fragment.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle state) {
        return getMapFragment().createDialog(id, state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The options menu uses the same map_menu items, which handleMenuItem handles with mapId
        // 0, plus a help entry.
        getMenuInflater().inflate(R.menu.map_menu, menu);
        MyTrailsApp.addHelpMenuItemWithUrl(this, menu, R.string.help_map, mapManagerHelpUrl);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens a context menu on the for_context view. The view is
        // registered just for this call and unregistered right after, so a long press on it
        // doesn't open the menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Logger.debug("MyTrails", "MapOrganizer: onKeyDown menu");
            View view = findViewById(R.id.for_context);
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle is checked first; otherwise the fragment handles the item with no map
        // id, and anything left over goes to the superclass.
        boolean handled = MyTrailsApp.getInstance().onDrawerOptionsItemSelected(this, drawerToggle, item);
        if (!handled) {
            handled = getMapFragment().handleMenuItem(item.getItemId(), 0);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        // Registers this activity with the app as the current one before the superclass resume
        // runs.
        MyTrailsApp.getInstance().setCurrentActivity(this);
        super.onResume();
    }
}
