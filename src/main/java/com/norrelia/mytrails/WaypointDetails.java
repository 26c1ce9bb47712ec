/*
 * Hosts the waypoint details fragment as an activity and guards the back button against losing
 * unsaved edits. The fragment reports its edit state through onEditStateChanged, and onBackPressed
 * reads that state. With unsaved changes and no opt-out preference, it shows a reminder dialog and
 * stays on the screen; otherwise it goes back normally. The fragment is built from the launching
 * intent's extras only on first creation.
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

public class WaypointDetails extends AppCompatActivity implements WaypointDetailsFragment.EditStateListener {
    boolean unsaved = false;

    @Override
    public void onEditStateChanged(boolean unsaved) {
        this.unsaved = unsaved;
    }

    @Override
    public void onBackPressed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // OK only closes the dialog and leaves the activity open so the user can still save; the
        // back press itself is not carried out.
        if (unsaved && !prefs.getBoolean("never_remind_save", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_save_reminder_title)
                    .setMessage(R.string.track_save_reminder_message)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.dont_ask, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Once stored, later back presses skip the dialog even when there are
                            // unsaved edits.
                            prefs.edit().putBoolean("never_remind_save", true).apply();
                        }
                    });
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "WaypointDetails: onCreate");

        // enable ActionBar app icon to behave as "up" button
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment details = null;

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            details = new WaypointDetailsFragment();
            details.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, details);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up finishes directly and does not go through the unsaved-changes check in
                // onBackPressed.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
