/*
 * Shows a single track by adding a TrackOverviewFragment on first creation, with the launching
 * intent's extras as its arguments, and acts as that fragment's host. The fragment reports unsaved
 * changes through onDirtyChanged. onBackPressed reads that flag together with a stored preference
 * to decide between finishing and showing a save reminder.
 */
package com.norrelia.mytrails;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norrelia.mytrails.util.Logger;

/**
 * Hosts the track overview fragment for a single track.
 */
public class TrackDetails extends AppCompatActivity implements TrackDetailsFragment.TrackDetailsHost {
    // Whether the track has changes the user should be reminded to save
    boolean modified = false;

    /**
     * Called by the hosted fragment; the flag it sets is read only when back is pressed.
     */
    @Override
    public void onDirtyChanged(boolean dirty) {
        modified = dirty;
    }

    @Override
    public void onBackPressed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The reminder never finishes the activity: OK only closes the dialog, so the user stays
        // here and a later back press asks again until the flag clears or the preference is set.
        if (modified && !prefs.getBoolean("never_remind_save", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.track_save_reminder_title)
                    .setMessage(R.string.track_save_reminder_message)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(
                            R.string.dont_ask,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Persisted so that every later back press skips the reminder
                                    // and finishes normally.
                                    prefs.edit().putBoolean("never_remind_save", true).apply();
                                }
                            }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "TrackDetails: onCreate");
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the existing fragment itself, so adding
        // it here again would stack a second copy.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            Fragment fragment = new TrackOverviewFragment();
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up in the action bar just finishes, without the unsaved-changes reminder that back
            // shows.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void requery() {
    }
}
