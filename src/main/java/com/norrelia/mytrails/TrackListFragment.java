/*
 * Lists the stored tracks from a cursor, either full screen or, through newInstance, as a dialog
 * that can add "no track" and "current recording" rows at the top. Rows come from TrackManager
 * using the filter, sort and direction preferences, and restartLoader queries again after each
 * change this fragment makes, such as visibility, colour, deletion, reversal or loaded files. A
 * multi-select action mode runs batch work like export, share, reverse and elevation
 * normalization; the slow jobs run on AsyncTasks behind a progress dialog that the user cannot
 * cancel. File picker results come back by request code in onActivityResult. TrackManager reports
 * loading progress to this fragment as its listener from onStart until onStop clears it.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.view.ActionMode;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.iap.PurchaseActivity;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.offliner.Offliner;
import com.norrelia.mytrails.search.GoogleApi;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.FilePickerBuilder;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;
import com.norrelia.mytrails.util.UnitConversion;

import io.github.yavski.fabspeeddial.FabSpeedDial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackListFragment extends ListFragment implements TrackManager.GpxLoadListener {

	/**
	 * queryCursor picks the sort column by indexing this array with the int track_sort preference.
	 * Index 0 sorts by _id and index 4 by distance, and any stored value outside 0 to 10 would
	 * throw.
	 */
	public static final String TRACK_COLUMNS[] = { "_id", "recording_timestamp", "name", "duration", "distance", "rating", "visible", "gps_distance",
			"map_distance", "cum_climb", "gpx_filename" };

	private TrackManager trackManager;
    @BindView(R.id.loading_status)
    View loadingStatus;
    @BindView(R.id.loading_text)
    TextView loadingText;
	/**
	 * Read from track_filename_display in onCreate. When it is true, bindCursor shows a readable
	 * GPX file name in place of the track name.
	 */
	boolean showFilenames = false;

    /**
     * Builds the dialog form of the list. The arguments are read back elsewhere; for example,
     * show_global makes queryCursor add the two pseudo rows at the top.
     */
    public static DialogFragment newInstance(int selectedId, String title, boolean showGlobal) {
        TrackListFragment fragment = new TrackListFragment();

        Bundle args = new Bundle();
        args.putBoolean("dialog_mode", true);
        args.putString("title", title);
        args.putInt("selected_id", selectedId);
        args.putBoolean("show_global", showGlobal);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("StaticFieldLeak")
	private void exportTracks(final DocumentFile target, final TrackReadOnly... tracks) {
		new AsyncTask<Void, Track, Void>() {
			ProgressDialog progressDialog = null;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					for (TrackReadOnly track : tracks) {
						// publishProgress passes the track to onProgressUpdate on the UI thread,
						// which puts its name in the dialog as the message.
						publishProgress(track);
						track.saveToGpx(tracks.length == 1 ? target : target.createFile("application/gpx+xml", DocumentFileUtil.describeName(track.getGpxFile())), this);
					}
				} catch (Throwable ex) {
					Logger.errorWithThrowable("MyTrails", "TrackListFragment: doInBackground", ex);
					showToast(R.string.track_saving_failed);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The dialog is dismissed only if it still exists and is showing, and any error
				// during dismissal is only logged, so a destroyed activity does not crash the
				// callback.
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "TrackListFragment: ", e);
				}
			}

			@Override
			protected void onProgressUpdate(Track... values) {
				Logger.debug("MyTrails", "TrackListFragment: onProgressUpdate " + Arrays.toString(values));
				progressDialog.setMessage(values[0].getName());
			}

			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before doInBackground starts, so
				// progressDialog is set before any onProgressUpdate reads it.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setTitle(R.string.saving_track);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	protected ActionMode.Callback createActionModeCallback() {

		// Callback for multi-select mode. It builds the batch menu, enables or disables items by
		// selection count, sends each item to its action, and resets the selection when the mode
		// ends.
		return new com.bignerdranch.android.multiselector.ModalMultiSelectorCallback(selector) {

			MapFragment mapFragment;
			// Holds the enabled state last given to the single-track items. onPrepareActionMode
			// returns false (menu unchanged) unless the count moves between exactly one and some
			// other number.
			boolean lastMenuEnabled = false;

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				Logger.debug("MyTrails", "TrackListFragment: onCreateActionMode");
				actionMode.getMenuInflater().inflate(R.menu.track_actionmode_menu, menu);
				MyTrailsApp.markProMenuItem(getActivity(), menu, R.id.upload);
				MyTrailsApp.markProMenuItem(getActivity(), menu, R.id.normalize);
				MyTrailsApp.markProMenuItem(getActivity(), menu, R.id.reverse);
				// Fills the upload item's submenu with the upload services. Each entry carries an
				// intent that onActionItemClicked tags with the checked ids.
				addServiceMenuItems(menu, R.id.upload, true);
				// In two-pane mode a map of the tracks checked when the mode starts replaces the
				// overview pane.
				if (multiChoice) {
					mapFragment = MapFragment.newTrackInstance(getCheckedIds(), true);
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.track_overview, mapFragment);
					transaction.commit();
				}
				
				return true;
			}

			@Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				Logger.debug("MyTrails", "TrackListFragment: onPrepareActionMode " + AppUtil.describeActionMode(actionMode));
				int nr = getCheckedCount();
				// No checked tracks ends the mode, which runs onDestroyActionMode and clears the
				// overview.
				if (nr == 0) {
					actionMode.finish();
					return false;
				}

				updateTitle(actionMode);
				// Example: going from 1 to 2 checked tracks turns menuEnabled false, disables the
				// offliner item and returns true. Going from 2 to 3 returns false before the menu
				// is touched.
				boolean menuEnabled = nr == 1;
				if (menuEnabled == lastMenuEnabled)
					return false;
				menu.findItem(R.id.offliner).setEnabled(menuEnabled);
				lastMenuEnabled = menuEnabled;

				return true;

			}

			@Override
			@SuppressLint("StaticFieldLeak")
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				Logger.debug("MyTrails", "TrackListFragment: onActionItemClicked " + AppUtil.describeMenuItem(item));
				int nr = getCheckedCount();
				if (nr == 0)
					return false;

				// Service entries from addServiceMenuItems carry an intent and get the checked ids
				// here. No case in the switch matches them, so the default returns false and the
				// menu then starts that intent.
				if (item.getIntent() != null)
					item.getIntent().putExtra("trackIds", getCheckedIds());

				switch (item.getItemId()) {

				// For pro users nothing happens here, because the actual service entries sit in
				// this item's submenu.
				case R.id.upload:
					if (!MyTrailsApp.isPro())
						PurchaseActivity.launchPurchase(getActivity(), "pro.pe");
					return true;
				
				case R.id.reverse:
					if (MyTrailsApp.isPro()) {
						// Each checked track is read in full and reversed into a new track named
						// after the original. The new track is written to the database, the cache
						// and its own GPX file. If one id fails, a toast is shown and the loop
						// goes on to the next id; touch runs once after the loop.
						new AsyncTask<Void, Void, Void>() {
							ProgressDialog progressDialog = null;

							@Override
							protected Void doInBackground(Void... params) {
								for (int id : getCheckedIds()) {
									try {
										TrackReadOnly orig = trackManager.getOrReadTrackFull(id);
										TrackReadOnly track = orig.reverse();
										track.setSourceName(getString(R.string.reversed_map_name, orig.getName()));

										trackManager.writeTrackToDb(track);
										track.saveToCache();
										track.saveToGpx(track.getGpxFile(), this);
									} catch (Exception ex) {
										Logger.errorWithThrowable("MyTrails", "TrackListFragment: doInBackground", ex);
										showToast(R.string.reversion_failed);
									}
								}
								trackManager.touch();
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								try {
									if (progressDialog != null && progressDialog.isShowing())
										progressDialog.dismiss();
									// The list is reloaded after the dialog is dismissed so the
									// reversed copies appear. Both steps sit in one try, so an
									// error in dismissal also skips the reload.
									restartLoader();
								} catch (Exception e) {
									Logger.errorWithThrowable("MyTrails", "TrackListFragment: ", e);
								}
							}

							@Override
							protected void onPreExecute() {
								progressDialog = new ProgressDialog(getActivity());
								progressDialog.setIndeterminate(true);
								progressDialog.setMessage(getString(R.string.reversing_track));
								progressDialog.setCancelable(false);
								progressDialog.show();
							}

						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					} else
						PurchaseActivity.launchPurchase(getActivity(), "pro.pe");
					return true;

				case R.id.normalize:
					if (MyTrailsApp.isPro()) {
						new AsyncTask<Void, Void, Void>() {
							ProgressDialog progressDialog = null;

							@Override
							protected Void doInBackground(Void... params) {
								// Missing tracks are skipped with a toast, and a failed elevation
								// lookup shows a toast and leaves the track unchanged. A
								// successful one is marked normalized, cached, written to its
								// separate normalized GPX file and then updated in full in the
								// manager.
								for (int id : getCheckedIds()) {
									TrackReadOnly orig = trackManager.getOrReadTrackFull(id);
									if (orig == null) {
										showToast(R.string.track_not_found);
										continue;
									}

									if (GoogleApi.normalizeTrackElevation(orig)) {
										orig.setNormalized(true);
										orig.saveToCache();
										// The dialog is a view and must be changed on the UI
										// thread, so the title change is posted to handler. Any
										// error is ignored in case the dialog is already gone.
										handler.post(new Runnable() {
											@Override
											public void run() {
												try {
													progressDialog.setTitle(R.string.saving_track);
												} catch (Exception ignored) {
												}
											}
										});

										try {
											orig.saveToGpx(orig.getNormalizedFile(), this);
										} catch (IOException e) {
											Logger.debugWithThrowable("MyTrails", "TrackListFragment: doInBackground", e);
											showToast(R.string.track_saving_failed);
										}

										trackManager.updateTrackFull(orig);
									} else {
										showToast(R.string.normalization_failed);
									}
								}
								// Unlike reverse, this task's onPostExecute does not call
								// restartLoader, so the list is not reloaded here.
								trackManager.touch();
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								try {
									if (progressDialog != null && progressDialog.isShowing())
										progressDialog.dismiss();
								} catch (Exception e) {
									Logger.errorWithThrowable("MyTrails", "TrackListFragment: ", e);
								}
							}

							@Override
							protected void onPreExecute() {
								progressDialog = new ProgressDialog(getActivity());
								progressDialog.setIndeterminate(true);
								progressDialog.setMessage(getString(R.string.normalizing_track));
								progressDialog.setCancelable(false);
								progressDialog.show();
							}

						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					} else
						PurchaseActivity.launchPurchase(getActivity(), "pro.pe");
					return true;
					

				case R.id.save:
					// One checked track opens a save-file picker with request 2, filled in with
					// the track name. Several tracks open a directory picker with request 3. Both
					// pickers start in the last save location, and onActivityResult handles the
					// results.
					if (nr == 1) {
						TrackReadOnly orig = trackManager.getOrReadTrackFull(getCheckedId());
						FilePickerBuilder picker = new FilePickerBuilder();
						picker.setMode(FilePickerBuilder.PickerMode.SAVE);
						picker.setSaveId("save_track");
						picker.setDefaultFilename(orig.getName());
						picker.setDefaultDirectory(prefs.getString("track_save_location", null));
						picker.setMimeTypes("application/gpx+xml");
						startActivityForResult(picker.build(getActivity()), 2);
					} else {
						FilePickerBuilder picker = new FilePickerBuilder();
						picker.setPrompt(getText(R.string.save_multiple_title));
						picker.setMode(FilePickerBuilder.PickerMode.DIRECTORY);
						picker.setSaveId("save_track");
						picker.setDefaultDirectory(prefs.getString("track_save_location", null));
						picker.setMimeTypes("application/gpx+xml");
						startActivityForResult(picker.build(getActivity()), 3);

					}
					return true;

				case R.id.share:
					// Each checked track gets its own chooser, so sharing three tracks starts
					// three chooser activities one after another. The text holds the name, the
					// tags or the "none" string, the formatted distance, the file name and the
					// description, with an empty string when there is no description.
					for (int id : getCheckedIds()) {
						TrackReadOnly orig = trackManager.getOrReadTrack(id);
						DocumentFile readable = orig.getPreferredFile();

						// When readable.exists() is false, the GPX is written first so the share intent
						// has a stream to point at.
						if (!readable.exists()) {
							try {
								orig.setTrackId(id);
								orig.saveToGpx(readable, null);
							} catch (IOException e) {
								Logger.errorWithThrowable("MyTrails", "TrackListFragment: ", e);
								Toast.makeText(getActivity(), R.string.track_saving_failed, Toast.LENGTH_LONG).show();
							}
						}

						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.putExtra(Intent.EXTRA_SUBJECT, orig.getName());
						sharingIntent.putExtra(Intent.EXTRA_TEXT,
								getString(R.string.share_track_message, orig.getName(), orig.getTags() != null ? orig.getTags() : getString(R.string.none), UnitConversion.formatDistance(orig.getDistanceInt(), getActivity()), DocumentFileUtil.describeName(orig.getGpxFile()), orig.getDescription() == null ? "" : orig.getDescription()));
						// The intent is typed text/plain to match the message, with the preferred
						// GPX file attached as its stream.
						sharingIntent.putExtra(Intent.EXTRA_STREAM, DocumentFileUtil.share(readable));
						sharingIntent.setType("text/plain");
						startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_track_prompt)));
					}
					return true;
					
				case R.id.hide:
				case R.id.show:
					// Hide and show share one call. The boolean is true only for show, and the
					// list is queried again to update the switches.
					trackManager.setVisibleMany(getCheckedIds(), item.getItemId() == R.id.show);
					restartLoader();
					return true;
					
				case R.id.select_all:
					// Toggles the whole selection. If any row is unchecked, all rows get checked;
					// if all rows are checked, all are cleared. For example, 5 of 5 checked clears
					// the selection.
					setAllChecked(adapter.getItemCount() != nr);
					return true;

				case R.id.offliner:
					Intent offlinerIntent = new Intent(getActivity(), Offliner.class);
					// onPrepareActionMode enables this item only when the selection count is one,
					// so getCheckedId names that single track.
					offlinerIntent.putExtra("trackId", getCheckedId());
					offlinerIntent.putExtra("mode", "track");
					startActivity(offlinerIntent);
					return true;

				case R.id.forget:
					Bundle bundle = new Bundle();
					bundle.putIntArray("trackIds", getCheckedIds());
					// Dialog 24 is built by createDialog and filled by prepareDialog from this
					// bundle. The ids then reach the delete button through the message view's tag.
					getActivity().showDialog(24, bundle);
					return true;
					
				case R.id.zoom:
					// Opens the main map showing the checked tracks and closes this activity.
					getActivity().startActivity(new Intent(getActivity(), MyTrails.class).putExtra("trackIds", getCheckedIds()));
					
					getActivity().finish();
					return true;

				default:
					return false;
				}

			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				Logger.debug("MyTrails", "TrackListFragment: onDestroyActionMode");
				// Drops the stored action mode, turns selection mode off, and calls
				// selectTrack(-1) to clear the checks and, in two-pane mode, the overview pane.
				actionMode = null;
				selector.setSelectable(false);
				selectTrack(-1);
				mapFragment = null;
			}
			
			private void updateTitle(ActionMode mode) {
				int nr = getCheckedCount();
				if (nr == 1)
					mode.setTitle(R.string.track_selected_one);
				else
					mode.setTitle(getString(R.string.track_selected_several, nr));
				// Free users can use show only when exactly one track is checked.
				if (!MyTrailsApp.isPro())
					mode.getMenu().findItem(R.id.show).setEnabled(nr == 1);
			}

		};
	}

	@Override
	protected CursorListAdapter createAdapter() {
		return new TrackAdapter();
	}

	@Override
	protected Cursor queryCursor() {
		// When the launching intent carries trackIds, only those tracks are listed, and the
		// filter, sort and global-row settings are not used.
		if (isFilterEnabled())
			return trackManager.queryTracksByIds(getActivity().getIntent().getIntArrayExtra("trackIds"));

		// Filter text and sort column are used only while filtering is on; otherwise both are
		// null. The direction is always passed, so it takes effect only together with a sort
		// column.
		boolean filterOn = prefs.getBoolean("track_filtering", false);
		String filterText = filterOn ? prefs.getString("track_filter", "") : null;
		String sortRaw = filterOn ? TRACK_COLUMNS[prefs.getInt("track_sort", 0)] : null;
		boolean asc = prefs.getBoolean("track_asc", true);

		Cursor trackCursor = trackManager.queryTracks(filterText, sortRaw, asc);
		if (getArguments() != null && getArguments().getBoolean("show_global", false)) {
			// Rows with ids -2 and -1 for "no track" and "current recording"
			MatrixCursor globalRows = new MatrixCursor(TrackManager.COLUMNS);
			globalRows.addRow(new Object[]{null, null, null, null, null, null, null, null, -2, null, null, null, null, null});
			globalRows.addRow(new Object[]{null, null, null, null, null, null, null, null, -1, null, null, null, null, null});
			// MergeCursor puts the two pseudo rows ahead of the tracks. TrackAdapter gives them
			// view type 0 because their ids are negative.
			return new MergeCursor(new Cursor[]{globalRows, trackCursor});
		} else
			return trackCursor;
	}

	@Override
	protected boolean isFilterEnabled() {
		return getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("trackIds");
	}

	@Override
	public void updateEmptyView() {
		// The plain empty text with the open icon is shown unless filtering is on and the filter
		// text is not empty, so an empty filter counts as no filter.
		if (!prefs.getBoolean("track_filtering", false) || prefs.getString("track_filter", "").length() == 0) {
			empty.setText(R.string.track_empty_list);
			empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_open_w, 0);
		} else {
			empty.setText(R.string.track_empty_list_filter);
			empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

    /**
     * id 0 adds items straight to menu, as the FAB does; any other id fills that item's submenu.
     * The three arrays must be the same length and in the same order. Each intent entry is a class
     * name under com.norrelia.mytrails.account.
     */
    public void addServiceMenuItems(Menu menu, int id, boolean upload) {
        Menu targetMenu;
        if (id == 0)
            targetMenu = menu;
        else
            targetMenu = menu.findItem(id).getSubMenu();

        // Only a submenu is cleared, so calling this again does not add duplicate services. With
        // id 0 the caller's menu keeps its existing items and the services are added after them.
        if (targetMenu != menu)
            targetMenu.clear();
        if (MyTrailsApp.isPro()) {
            String[] array = getResources().getStringArray(upload ? R.array.upload_track_services : R.array.download_track_services);
            String[] icons = getResources().getStringArray(upload ? R.array.upload_track_services_icon : R.array.download_track_services_icons);
            String[] intents = getResources().getStringArray(upload ? R.array.upload_track_services_intent : R.array.download_track_services_intent);
            // Entries are added only for pro users. Icons are looked up by drawable name in this
            // package, and a class name that cannot be found leaves that entry without an intent,
            // so tapping it does nothing.
            for (int i = 0; i < array.length; i++) {
                MenuItem mi = targetMenu.add(array[i]);

                mi.setIcon(getResources().getIdentifier(icons[i], "drawable", getActivity().getPackageName()));
                try {
                    mi.setIntent(new Intent(getActivity(), Class.forName("com.norrelia.mytrails.account." + intents[i])));
                } catch (ClassNotFoundException e) {
                    Logger.errorWithThrowable("MyTrails", "TrackListFragment: addShare", e);
                }
            }
        }
    }
	
	/**
	 * Creates the dialogs that the activity's showDialog ids ask for: 24 to forget tracks, 20 to
	 * download from a service and 5 for the free-version warning. Any other id returns null.
	 */
	protected Dialog createDialog(int id) {
		Logger.debug("MyTrails", "TrackListFragment: onCreateDialog");
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		// Forget tracks
		case 24:
			View layout = getActivity().getLayoutInflater().inflate(R.layout.delete_track, null);
			builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true).setView(layout).setTitle(R.string.forget_tracks_title_1).setPositiveButton(R.string.waypoint_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads the ids from the tag that prepareDialog set on the message view, so
					// the dialog acts on the ids from its latest showDialog call. GPX files are
					// deleted only if the box is checked, and before the track rows, then the
					// selection is cleared and the list queried again.
					AppCompatDialog alertDialog = (AlertDialog) dialog;
					boolean deleteGpx = ((CheckBox) alertDialog.findViewById(R.id.delete_tracks_storage)).isChecked();
					int[] ids = ((Bundle) alertDialog.findViewById(R.id.delete_tracks_message).getTag()).getIntArray("trackIds");
					if (deleteGpx)
						trackManager.deleteGpxFiles(ids);
					trackManager.deleteTracks(ids);
					setAllChecked(false);
					restartLoader();
				}
			}).setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;

		// Download from a service
		case 20:
			builder = new AlertDialog.Builder(getActivity());
			// The position of the tapped item indexes the download intent array, so both string
			// arrays must keep the same length and order.
			builder.setTitle(R.string.download_title).setIcon(android.R.drawable.ic_dialog_info).setCancelable(true).setItems(R.array.download_track_services, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String[] intents = getResources().getStringArray(R.array.download_track_services_intent);
					try {
						startActivity(new Intent(getActivity(), Class.forName("com.norrelia.mytrails.account." + intents[which])));
					} catch (ClassNotFoundException e) {
						Logger.errorWithThrowable("MyTrails", "TrackListFragment: addShare", e);
					}
				}
			});
			dialog = builder.create();
			break;

		// Free version warning
		case 5:
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.free_warning_title).setMessage(R.string.track_free_warning_message).setIcon(android.R.drawable.ic_dialog_info).setCancelable(true).setPositiveButton(R.string.open_market, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PurchaseActivity.launchPurchase(getActivity(), "pro.pe");
				}
			}).setNegativeButton(android.R.string.ok, null);
			dialog = builder.create();
			break;
		}
        return dialog;
	}

    /**
     * Fills dialog 24 before it is shown. A missing or empty id list dismisses it at once.
     * Otherwise it chooses singular or plural texts (3 ids gives the plural message with 3),
     * always unchecks the storage box, and shows the warning only when isDuplicateGpx returns true
     * for these ids.
     */
    public void prepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == 24) {
			int[] ids = args.getIntArray("trackIds");
			if (ids == null || ids.length == 0) {
				getActivity().dismissDialog(24);
				return;
			}
			dialog.setTitle(ids.length > 1 ? R.string.forget_tracks_title_1 : R.string.forget_track_title_1);
			TextView tv = (TextView) dialog.findViewById(R.id.delete_tracks_message);
			tv.setText(ids.length > 1 ? getString(R.string.delete_tracks_message, ids.length) : getString(R.string.delete_track_message));
			// This bundle is what the delete button reads back in createDialog.
			tv.setTag(args);
			((CheckBox) dialog.findViewById(R.id.delete_tracks_storage)).setChecked(false);
			View warning = dialog.findViewById(R.id.delete_tracks_warning);
			warning.setVisibility(trackManager.isDuplicateGpx(ids) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * index is an adapter position, and -1 clears the selection. In two-pane mode a real row
	 * replaces the overview pane; in single-pane mode it opens TrackDetails.
	 */
	public void selectTrack(int index) {
		selectPosition(index);
		if (index == -1) {
			selector.clearSelections();
			if (multiChoice) {
                // In two-pane mode the overview fragment is removed and the placeholder message is
                // shown again.
                Fragment overviewFragment = getParentFragmentManager().findFragmentById(R.id.track_overview);
                if (overviewFragment != null) {
                    FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
                    tr.remove(overviewFragment);
                    tr.commit();
                }
                getActivity().findViewById(R.id.message).setVisibility(View.VISIBLE);
            }
			return;
		}
		// Turns the position into a track id through the adapter's item id. It then takes the
		// first touch result in the launching intent whose trackId matches; if none matches, tr
		// stays null and none is passed on.
		int trackId = (int) adapter.getItemId(index);
		TouchResult tr = null;
		if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("touchResults")) {
			for (TouchResult trIt : getActivity().getIntent().<TouchResult>getParcelableArrayListExtra("touchResults")) {
				if (trIt.trackId == trackId) {
					tr = trIt;
					break;
				}
			}
		}
		if (multiChoice) {
			getActivity().findViewById(R.id.message).setVisibility(View.GONE);
			int page = -1;
			Fragment existingFrag = getParentFragmentManager().findFragmentById(R.id.track_overview);
            TrackOverviewFragment to = null;
            if (existingFrag instanceof TrackOverviewFragment)
                to = (TrackOverviewFragment) existingFrag;
			// Selecting the track that is already shown does nothing. A different track gets a new
			// overview on the page the old one was showing, or -1 when no overview existed.
			if (to != null && to.getTrackId() == trackId)
				return;
			if (to != null)
				page = to.getCurrentPage();
			TrackOverviewFragment trackOverview = TrackOverviewFragment.newTrackInstance(trackId, page, tr);
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.track_overview, trackOverview);
			transaction.setTransition(0);
			transaction.commit();
		} else
			startActivity(new Intent(getActivity(), TrackDetails.class).putExtra("trackId", trackId).putExtra("touchResult", tr));

	}

	@Override
	public void onLoadingChanged(final boolean loading) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("MyTrails", "TrackListFragment: onLoading " + loading);
				setLoadingVisible(loading);
                if (loading) {
                    int nrQueued = trackManager.getPendingCount();
                    if (nrQueued > 0)
                        loadingText.setText(getString(R.string.loading_gpx, trackManager.getLoaderCurrentName(), nrQueued));
                    else
                        loadingText.setText(getString(R.string.loading_gpx_last, trackManager.getLoaderCurrentName()));
                }
                loadingStatus.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		});
	}

    @OnClick(android.R.id.empty)
    protected void loadTracks() {
        FilePickerBuilder picker = new FilePickerBuilder();
        picker.setPrompt(getString(R.string.load_title));
        picker.setMode(FilePickerBuilder.PickerMode.FILES);
        picker.setButtonLabel(getString(R.string.load_select));
        picker.setDefaultDirectory(prefs.getString("track_save_location", MyTrailsApp.getGpxDirectory()));
        picker.setSaveId("track");
        picker.setExtensions("GPX");
        picker.setMimeTypes("*/*");
        startActivityForResult(picker.build(getActivity()), 1);
    }

	@Override
	public void onLoaded(final DocumentFile file) {
		// Every loaded file reloads the list on the UI thread, so loading ten files queries again
		// ten times.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("MyTrails", "TrackListFragment: onLoaded " + AppUtil.describeFile(file));
				restartLoader();
			}
		});
	}

	@Override
	public int getLayoutResId() {
		return R.layout.track_list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        View overviewLayout = getActivity().findViewById(R.id.track_overview);
        // multiChoice is true only when the activity has a visible overview pane. It selects the
        // simple row layout, the overview fragment and the turned-off colour picker.
        multiChoice = overviewLayout != null && overviewLayout.getVisibility() == View.VISIBLE;

		// An intent action of "download" opens the service dialog 20 at once, but only for pro
		// users.
		if ("download".equals(getActivity().getIntent().getStringExtra("action")) && MyTrailsApp.isPro())
			getActivity().showDialog(20);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("MyTrails", "TrackListFragment: onActivityResult " + requestCode + " - " + resultCode + " - " + AppUtil.describeIntent(data));

		// Cancelled picks and results without data go to the superclass unhandled.
		if (resultCode != Activity.RESULT_OK || data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {

			// Save a single track
			case 2: {
                // Exports the single checked track. The picked name gets the gpx extension through
                // withExtension, and a missing track or missing name only logs and returns.
                TrackReadOnly orig = trackManager.getOrReadTrackFull(getCheckedId());
                String name = data.getStringExtra("extra_result_string");

                if (orig == null) {
                    Logger.error("MyTrails", "TrackListFragment: onActivityResult where did the track go? " + getCheckedId());
                    return;
                }
                if (name == null) {
                    Logger.error("MyTrails", "TrackListFragment: onActivityResult why did we get an empty name?");
                    return;
                }

                exportTracks(DocumentFileUtil.withExtension(DocumentFileUtil.file(name), "gpx"), orig);
				break;
            }

            // Save several tracks into a directory
            case 3: {
                // Selected positions are turned into track ids through the adapter, so the list
                // must still match the selection when the picker returns.
                List<Integer> checked = selector.getSelectedPositions();
                int n = checked.size();
                TrackReadOnly[] orig = new TrackReadOnly[n];
                String name = data.getStringExtra("extra_result_string");

                if (name == null) {
                    Logger.error("MyTrails", "TrackListFragment: onActivityResult why did we get an empty name?");
                    return;
                }
                for (int i = 0; i < n; i++)
                    orig[i] = trackManager.getOrReadTrackFull((int) adapter.getItemId(checked.get(i)));
                exportTracks(DocumentFileUtil.directory(name), orig);
				break;
            }

			// Load track files
			case 1: {
                // Each picked file is queued through queueIfStale. Progress then comes back
                // through onLoadingChanged, onLoaded and onLoadFailed.
                ArrayList<String> files = data.getStringArrayListExtra("extra_result_array_list");
                if (files != null) {
                    for (String file : files)
                        trackManager.queueIfStale(DocumentFileUtil.file(file));
                } else
                    Logger.warning("MyTrails", "TrackListFragment: onActivityResult why did we get an empty array list?");
                break;
            }

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Besides reading the filename preference, this gives the base list its track-specific
		// sort labels and the preference keys for sort, direction and filter.
		showFilenames = prefs.getBoolean("track_filename_display", false);
		trackManager = TrackManager.getOrCreate(getActivity().getApplicationContext());
		sortEntriesRes = R.array.track_sort;
		sortPrefKey = "track_sort";
		directionPrefKey = "track_asc";
		filterPrefKey = "track_filter";
		filterVisiblePrefKey = "track_filtering";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.debug("MyTrails", "TrackListFragment: onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);

		// When the intent fixes the ids, the track menu and help item are not added, because
		// filtering and loading do not apply to that list.
		if (!isFilterEnabled()) {
			inflater.inflate(R.menu.track_menu, menu);
			MyTrailsApp.addHelpMenuItem(getActivity(), menu, R.string.help_track);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view == null)
			return null;

        final FabSpeedDial fab = (FabSpeedDial) view.findViewById(R.id.fab_speed_dial);
        fab.setMenuListener(new io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter() {
            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                Logger.debug("MyTrails", "TrackListFragment: onMenuItemSelected " + AppUtil.describeMenuItem(item));
                // FAB items go through onOptionsItemSelected, so service intents, loading and
                // filtering act the same as from the options menu.
                return onOptionsItemSelected(item) || super.onMenuItemSelected(item);
            }

            @Override
            @SuppressLint("RestrictedApi")
            public boolean onPrepareMenu(com.google.android.material.internal.NavigationMenu menu) {
                // Pro users get the download services straight in the FAB in place of the single
                // download entry. Free users see that entry marked as pro, and it opens the
                // purchase flow.
                if (MyTrailsApp.isPro()) {
                    menu.removeItem(R.id.download_track);
                    addServiceMenuItems(menu, 0, false);
                } else
                    MyTrailsApp.markProMenuItem(getActivity(), menu, R.id.download_track);
                return true;
            }

        });
        if (isDialogMode())
            fab.setVisibility(View.GONE);
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
		    @Override
		    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		        super.onScrolled(recyclerView, dx, dy);
		    
		        // Scrolling down hides the FAB and scrolling up shows it; a dy of 0 leaves it as
		        // it is.
		        if (dy > 0) {
		            if (fab.isShown())
		                fab.hide();
		        } else if (dy < 0) 
		            fab.show();
		    }
		});

		// Shows the loading indicator at once if the manager is already busy when the view is
		// created.
		setLoadingVisible(trackManager.isLoaderBusy());

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.debug("MyTrails", "TrackListFragment: onOptionsItemSelected " + AppUtil.describeMenuItem(item));
		// Any item that carries an intent, such as a service entry, starts it directly and skips
		// the switch.
		if (item.getIntent() != null) {
			startActivity(item.getIntent());
			return true;
		}

		switch (item.getItemId()) {
		case R.id.load_track_file:
			loadTracks();
			return true;

		case R.id.filter:
			// Flips the filtering preference, shows or hides the filter panel from the new value,
			// and queries again so the filter and sort are applied or dropped.
			prefs.edit().putBoolean("track_filtering", !prefs.getBoolean("track_filtering", false)).apply();
			filterPanel.setVisibility(prefs.getBoolean("track_filtering", false) ? View.VISIBLE : View.GONE);
			restartLoader();
			return true;

		case R.id.download_track:
			PurchaseActivity.launchPurchase(getActivity(), "pro.pe");
			return true;

		default:
			return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listener callbacks touch views and the activity, so the fragment is registered here and
		// the listener is set to null in onStop.
		trackManager.setLoadListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		trackManager.setLoadListener(null);
	}

	@Override
	public void onLoadFailed(DocumentFile handle) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Toast.makeText(getActivity(), R.string.could_not_load_track, Toast.LENGTH_LONG).show();
            }
		});
	}

    @OnClick(R.id.stop_loading)
    protected void stopLoading() {
        trackManager.cancelPending();
    }

    class TrackHolder extends SwappableHolder {

		/**
		 * Whichever of the two switches the constructor chose. Binding and enabling use only this
		 * one.
		 */
		private final CompoundButton visibleSwitch;
        @BindView(R.id.distance_duration)
		TextView metadataTV;
        @BindView(R.id.description)
		TextView descriptionTV;
        @BindView(R.id.color)
		View colorV;
        @BindView(R.id.name)
		TextView nameTV;

		int color;
		/**
		 * True while bindCursor sets the switch, so onCheckedChanged ignores the change caused by
		 * binding and does not write it back to the manager.
		 */
		boolean updating = false;

		TrackHolder(View v) {
			super(v);
			CompoundButton simpleSwitch = (CompoundButton) v.findViewById(R.id.visible1);
			// The simple switch is used only when the preference is on and the layout contains it.
			// The unused switch is made invisible, so it keeps its space in the layout.
			if (Preference2.SIMPLE_SHOWN_SWITCH.getBoolean2() && simpleSwitch != null) {
				visibleSwitch = simpleSwitch;
				v.findViewById(R.id.visible).setVisibility(View.INVISIBLE);
			} else {
				visibleSwitch = (CompoundButton) v.findViewById(R.id.visible);
				if (simpleSwitch != null)
					simpleSwitch.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		void bindCursor(Cursor cursor) {
			updating = true;
			// position is set to the track id from _id, not the adapter position. The switch and
			// colour handlers pass it to the manager as that id.
			position = (int) cursor.getLong(cursor.getColumnIndex("_id"));
			color = cursor.getInt(cursor.getColumnIndex("color"));
			// Any visible value other than 0 checks the switch.
			visibleSwitch.setChecked(cursor.getInt(cursor.getColumnIndex("visible")) == 0 ? false : true);
			colorV.setBackgroundColor(color);
			
			if (showFilenames) {
				try {
					String gpxFilename = cursor.getString(cursor.getColumnIndex("gpx_filename"));
					nameTV.setText(DocumentFileUtil.describeName(DocumentFileUtil.file(gpxFilename), true));
				} catch (Exception ex) {
					Logger.errorWithThrowable("MyTrails", "TrackListFragment: setViewValue", ex);
				}
			} else {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				nameTV.setText(name);
			}
			
            String descString = cursor.getString(cursor.getColumnIndex("description"));
            if (TextUtils.isEmpty(descString)) {
            	descriptionTV.setVisibility(View.GONE);
            } else {
            	descriptionTV.setVisibility(View.VISIBLE);
            	descriptionTV.setText(descString);
            }
            
            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
			int nrPoints = cursor.getInt(cursor.getColumnIndex("nr_points"));
            int rating = cursor.getInt(cursor.getColumnIndex("rating"));
            int cumClimb = cursor.getInt(cursor.getColumnIndex("cum_climb"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            StringBuilder builder = new StringBuilder();
            // Takes the first min(rating, 5) characters of the five-character string. Rating 3
            // gives three characters and rating 7 is capped at five.
            if (rating != 0)
            	builder.append("\u2605\u2605\u2605\u2605\u2605".substring(0, Math.min(rating, 5))).append(" ");

            builder.append(UnitConversion.formatDistance(cursor.getInt(cursor.getColumnIndex("distance")), getActivity()));
            if (duration != 0)
            	builder.append(" - ").append(UnitConversion.formatDurationLong(duration/60, getActivity()));
            // Climb, point count and tags are added only when positive or not empty. Each part is
            // joined with " - " after the distance, which is always shown.
            if (cumClimb > 0)
                builder.append(" - ").append(getString(R.string.track_cum_climb_short, UnitConversion.formatShortDistance(cumClimb, getActivity())));
			if (nrPoints > 0)
				builder.append(" - ").append(getString(R.string.track_points_short, nrPoints));
            if (!TextUtils.isEmpty(tags))
            	builder.append(" - ").append(getString(R.string.track_tags, tags));

            metadataTV.setText(builder.toString());
			updating = false;
		}

		@Override
		public void setActivatedState(boolean activated) {
			super.setActivatedState(activated);
			// The switch is locked while the row is activated (selected) and always in dialog
			// mode.
			visibleSwitch.setEnabled(!activated && !isDialogMode());
		}

		@OnCheckedChanged({R.id.visible1, R.id.visible})
		public void onCheckedChanged(boolean isChecked) {
			// Skips calls caused by bindCursor. Otherwise it saves visibility by track id and
			// queries the list again.
			if (updating)
				return;
			Logger.debug("MyTrails", "TrackListFragment: onCheckedChanged " + position + " - " + isChecked);
			trackManager.setVisible(position, isChecked);
			restartLoader();
			
			// Warn free users once
			if (isChecked && !MyTrailsApp.isPro() && !prefs.getBoolean("track_free_warning", false)) {
				prefs.edit().putBoolean("track_free_warning", true).apply();
				getActivity().showDialog(5);
			}			
		}

        @OnClick(R.id.color)
        void onColorClick() {
			// Colour editing is off in two-pane and dialog modes, where the simple row layout is
			// used.
			if (multiChoice || isDialogMode())
				return;

			com.jaredrummler.android.colorpicker.ColorPickerDialog.Builder templatePickerBuilder = com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder();
			templatePickerBuilder.setColor(color);
            com.jaredrummler.android.colorpicker.ColorPickerDialog templateColorPicker = templatePickerBuilder.create();
            templateColorPicker.setColorPickerDialogListener(new com.jaredrummler.android.colorpicker.ColorPickerDialogListener() {

                @Override
                public void onColorSelected(int dialogId, int selectedColor) {
                    // The new colour is kept in the holder, saved for the track id and painted at
                    // once, and then the list is queried again.
                    color = selectedColor;
                    trackManager.setColor(position, color);
                    colorV.setBackgroundColor(color);
                    restartLoader();
                }

                @Override
                public void onDialogDismissed(int dialogId) {
                }
            });
			templateColorPicker.show(getActivity().getSupportFragmentManager(), "color-picker-dialog");
        }

		@Override
		void onRowClick(int position) {
			selectTrack(position);
		}
		
	}
	
	/**
	 * Row for the two pseudo entries. Id -1 shows the current-recording label and any other id
	 * shows the no-track label; clicks do nothing.
	 */
	class BasicHolder extends SwappableHolder {

        @BindView(R.id.name)
		TextView nameTV;

		@Override
		void bindCursor(Cursor cursor) {

			position = (int) cursor.getLong(cursor.getColumnIndex("_id"));
			nameTV.setText(position == -1 ? R.string.current_recording : R.string.waypoint_no_track);
		}

		BasicHolder(View v) {
			super(v);
		}

		@Override
		void onRowClick(int position) {			
		}
		
	}
	
	private class TrackAdapter extends CursorListAdapter {

		// View type 0 is used for the rows with negative ids
		@Override
		public int getItemViewType(int position) {
			// Negative ids, which come only from the pseudo rows, give view type 0 and therefore
			// BasicHolder; all other rows give type 1 and TrackHolder.
			return getItemId(position) < 0 ? 0 : 1;
		}

		@Override
		public SwappableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			int resId;
			// Pseudo rows use the basic layout. Track rows use the simple layout in two-pane or
			// dialog mode and the full layout otherwise.
			if (viewType == 0)
				resId = R.layout.track_list_item_basic;
			else
				resId = multiChoice || isDialogMode() ? R.layout.track_list_item_simple : R.layout.track_list_item;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(resId, parent, false);
			return viewType == 0 ? new BasicHolder(v) : new TrackHolder(v);
		}
		
	}

}
