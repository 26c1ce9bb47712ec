/*
 * Reverse-geocodes a point, or the center of a rectangular area, through the search services
 * enabled in preferences, using a background AsyncTask. It lets the user pick one address from a
 * list. The choice reaches the target fragment as RESULT_OK with an "address" extra, and a cancel
 * reaches it as RESULT_CANCELED. Without default results, the caller creates the dialog and calls
 * startGeocoding, and the dialog is shown only once results arrive. With defaults, the dialog
 * opens listing them, onActivityCreated starts geocoding, and the results refill the open list.
 * Its state lives in the argument bundle under "location" or "extents", "dialog_tag",
 * "default_results" and "addresses".
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.search.GoogleApi;
import com.norrelia.mytrails.search.IgnApi;
import com.norrelia.mytrails.search.OsmApi;
import com.norrelia.mytrails.search.SearchResult;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

import java.util.ArrayList;

public class ReverseGeocodeDialog extends DialogFragment {
	/**
	 * Kept so cancelGeocoding can stop it and so onActivityCreated starts no second task.
	 */
	private AsyncTask<Void, Void, ArrayList<SearchResult>> geocodeTask;
	private ArrayAdapter resultAdapter;
    /**
     * Backs the adapter only in defaults mode, where onPostExecute refills it in place.
     */
    ArrayList<SearchResult> results = null;

	public static ReverseGeocodeDialog newInstance(Location l, String messageKey) {
        return ReverseGeocodeDialog.newInstanceWithDefaults(l, null, messageKey);
    }

    /**
     * Passing defaults selects the mode where the dialog opens first and geocodes while shown.
     * dialog_tag is the tag later used to show the dialog.
     */
    public static ReverseGeocodeDialog newInstanceWithDefaults(Location l, ArrayList<SearchResult> defaults, String messageKey) {
		final Bundle args = new Bundle();
		args.putParcelable("location", l);
        args.putString("dialog_tag", messageKey);
        if (defaults != null) args.putParcelableArrayList("default_results", defaults);

        final ReverseGeocodeDialog fragment = new ReverseGeocodeDialog();
		fragment.setArguments(args);

		return fragment;
    }

    /**
     * Corners are (extents[0], extents[2]) and (extents[1], extents[3]), going by how
     * doInBackground reads them. For example, {10, 20, 40, 50} gives the center (15, 45).
     */
    public static ReverseGeocodeDialog newExtentsInstance(float[] extents, String messageKey) {
        final Bundle args = new Bundle();
        args.putFloatArray("extents", extents);
        args.putString("dialog_tag", messageKey);

        final ReverseGeocodeDialog fragment = new ReverseGeocodeDialog();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * cancel(false) does not interrupt a service call already running. The later isCancelled
     * checks skip the remaining services and drop the result.
     */
    public void cancelGeocoding() {	if (geocodeTask != null) geocodeTask.cancel(false); }
    
	@SuppressLint("StaticFieldLeak")
	public void startGeocoding(final SharedPreferences prefs, final FragmentManager fm) {
		geocodeTask = new AsyncTask<Void, Void, ArrayList<SearchResult>>() {
			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected ArrayList<SearchResult> doInBackground(Void... unused) {
				BasicLocation bl;
                // Radius passed to IgnApi for a single point. For extents it is replaced by a size
                // taken from the area.
                int ignRadius = 30;
                if (ReverseGeocodeDialog.this.getArguments().containsKey("extents")) {
                    float[] extents = ReverseGeocodeDialog.this.getArguments().getFloatArray("extents");
                    bl = new BasicLocation((extents[0] + extents[1]) / 2, (extents[2] + extents[3]) / 2);
                    
                    float[] distance = new float[1];
                    UnitConversion.vincentyInverseChecked(extents[0], extents[2], extents[1], extents[3], distance);
                    // Half the corner-to-corner distance, so a 2000 diagonal gives a radius of
                    // 1000.
                    ignRadius = (int) (distance[0] / 2);
                } else bl = new BasicLocation((Location) ReverseGeocodeDialog.this.getArguments().getParcelable("location"));

				Logger.debug("MyTrails", "ReverseGeocodeDialog: Sending reverse-geocoding request for: " + bl);
				
				final ArrayList<SearchResult> addresses;
				// In defaults mode the copy starts with the list currently shown, and that copy is
				// what each enabled service is handed.
				if (ReverseGeocodeDialog.this.results == null) addresses = new ArrayList<>();
				else addresses = new ArrayList<>(ReverseGeocodeDialog.this.results);
				
				// Each service is checked for cancellation before it runs. Google is on unless
				// turned off, and IGN and OSM are off unless turned on.
				if (!isCancelled() && prefs.getBoolean("search_google", true)) GoogleApi.reverseGeocode(bl, addresses);
				if (!isCancelled() && prefs.getBoolean("search_ign", false)) IgnApi.reverseGeocode(bl, ignRadius, addresses);
				if (!isCancelled() && prefs.getBoolean("search_osm", false)) OsmApi.reverseGeocode(bl, addresses);
				Logger.debug("MyTrails", "ReverseGeocodeDialog: Geocoding results: " + addresses);
				
				return addresses;
			}
			
			@Override
			protected void onPostExecute(ArrayList<SearchResult> addresses) {
				try {
					if (!isCancelled()) {
						// Defaults mode: the dialog is already open, so its list is refreshed in
						// place. Storing "addresses" also marks geocoding as done, so
						// onActivityCreated will not restart it.
						if (ReverseGeocodeDialog.this.getArguments().containsKey("default_results")) {
							ReverseGeocodeDialog.this.getArguments().putParcelableArrayList("addresses", addresses);
							
							ReverseGeocodeDialog.this.results.clear();
							ReverseGeocodeDialog.this.results.addAll(addresses);
							resultAdapter.notifyDataSetChanged();
						} else if (addresses.isEmpty()) {
							Toast.makeText(MyTrailsApp.instance, R.string.reverse_no_result, Toast.LENGTH_LONG).show();
							onCancel(getDialog());
						} else {
							ReverseGeocodeDialog.this.getArguments().putParcelableArrayList("addresses", addresses);
							// The dialog first appears here, with onCreateDialog reading the
							// stored "addresses".
							show(fm, ReverseGeocodeDialog.this.getArguments().getString("dialog_tag"));
						}
					}
				} catch (Exception e) {
					// Failures, such as fragment state changing while the task ran, are only
					// logged.
					Logger.errorWithThrowable("MyTrails", "ReverseGeocodeDialog: onPostExecute", e);
				}
			}
		};
		
		geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Logger.debug("MyTrails", "ReverseGeocodeDialog: onActivityCreated");
    	// Runs once, in defaults mode only, and only before results are stored and while no task
    	// exists.
    	if (getArguments().containsKey("default_results") && !getArguments().containsKey("addresses") && this.geocodeTask == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            startGeocoding(settings, getActivity().getSupportFragmentManager());
    	}
    }
    
	@Override
	public void onCancel(DialogInterface dialog) {
		final Fragment targetFragment = getTargetFragment();
		// Sends a null Intent, so the target sees only the request code and RESULT_CANCELED.
		if (targetFragment != null) targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Logger.debug("MyTrails", "ReverseGeocodeDialog: onCreateDialog");
        // Before results arrive, the defaults are copied into a mutable list the adapter wraps, so
        // onPostExecute can replace its contents. Otherwise the adapter shows the stored
        // "addresses".
        if (getArguments().containsKey("default_results") && !getArguments().containsKey("addresses")) {
            results = new ArrayList<>(getArguments().getParcelableArrayList("default_results"));
            resultAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, ReverseGeocodeDialog.this.results);
        } else
            resultAdapter = new ArrayAdapter<SearchResult>(getActivity(), android.R.layout.select_dialog_item, 
        		ReverseGeocodeDialog.this.getArguments().<SearchResult>getParcelableArrayList("addresses"));
    	
    	// Use the Builder class for convenient dialog construction
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.select_address_title)
			.setIcon(android.R.drawable.ic_dialog_map)
			.setCancelable(true)
			.setAdapter(this.resultAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the chosen result's name is returned, under "address".
					final Fragment targetFragment = getTargetFragment();
					if (targetFragment != null) targetFragment.onActivityResult(
							getTargetRequestCode(), 
							Activity.RESULT_OK, 
							new Intent().putExtra("address", ((SearchResult) ReverseGeocodeDialog.this.resultAdapter.getItem(which)).name));					
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onCancel(dialog);
				}
			})
    		;
    	
    	// Create the AlertDialog object and return it
    	return builder.create();
    }
}
