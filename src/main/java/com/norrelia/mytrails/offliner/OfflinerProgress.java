/*
 * Shows and controls an offline map download run by OfflinerService. onStart starts and binds the
 * service; once it connects, the activity registers itself as the progress listener and, if a
 * download is running, fills in map name, source, directory and status. onStop clears the listener
 * and unbinds. While bound, the service drives the screen through onTileLoaded, onPaused, onDone
 * and onFailed. The pause, cancel and open buttons act on the bound service, and the daily-limit
 * field writes straight to shared preferences.
 */
package com.norrelia.mytrails.offliner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.MapOrganizer;
import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

/**
 * Activity to monitor progress.
 */
public class OfflinerProgress extends Activity implements View.OnClickListener, OfflinerService.ProgressListener, TextWatcher {

  /**
   * Id of the finished map, set only by onDone and used by the Open button; it is kept across
   * recreation through the "map_id" state key, where -1 means unset.
   */
  Integer mapId = null;
  /**
   * Bound service, null before onServiceConnected and after onServiceDisconnected, so the button
   * and dialog handlers check it before use.
   */
  OfflinerService service;
  MapManager mapManager;
  SharedPreferences prefs;
  ServiceConnection connection;

  TextView mapNameView, mapSourceView, locationView, statusView;
  ProgressBar progressBar;
  Button pauseButton, cancelButton, openButton;
  EditText dailyLimitEdit;

  @SuppressLint("WrongViewCast")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Logger.debug("MyTrails", "OfflinerProgress: onCreate");
    super.onCreate(savedInstanceState);
    MyTrailsApp.getInstance().finishCreating();

    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    setContentView(R.layout.offliner_progress);

    mapManager = MapManager.getInstance(getApplicationContext());

    mapNameView = (TextView) findViewById(R.id.map_name);
    mapSourceView = (TextView) findViewById(R.id.map_source);
    locationView = (TextView) findViewById(R.id.location);
    statusView = (TextView) findViewById(R.id.status);
    progressBar = (ProgressBar) findViewById(R.id.progress);
    pauseButton = (Button) findViewById(R.id.pause);
    pauseButton.setOnClickListener(this);
    cancelButton = (Button) findViewById(R.id.cancel);
    cancelButton.setOnClickListener(this);
    openButton = (Button) findViewById(R.id.open);
    openButton.setOnClickListener(this);
    dailyLimitEdit = (EditText) findViewById(R.id.daily_limit);
    // Shows the stored daily limit as text, with 0 when the preference has never been written.
    dailyLimitEdit.setText("" + prefs.getInt("offliner_daily_limit", 0));
    // The watcher is added only after setText, so loading the initial value does not fire
    // afterTextChanged and rewrite the preference.
    dailyLimitEdit.addTextChangedListener(this);
    DialogHelper.setHelpClickListener(this, findViewById(R.id.daily_limit_help));
    // Keeps the soft keyboard closed on entry even though the screen contains an editable field.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    if (savedInstanceState != null) {
      int id = savedInstanceState.getInt("map_id", -1);
      // -1 is the same marker onSaveInstanceState produces by omitting the key, so a restored
      // state without a finished map leaves mapId null.
      mapId = (id == -1 ? null : id);
    }
    // Routes the launching intent through onNewIntent so a cancel action is handled both on first
    // launch and when the activity is re-delivered an intent.
    onNewIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Logger.debug("MyTrails", "OfflinerProgress: onNewIntent " + intent + " - " + AppUtil.describeBundle(intent.getExtras()));

    // An intent carrying the cancel action opens the same confirmation dialog as the Cancel button
    // (dialog id 1).
    if ("com.norrelia.mytrails.offliner.cancel".equals(intent.getAction())) {
      showDialog(1);
    }
  }

  private void updatePauseButton() {
    // Only reached from onServiceConnected and from the onPaused callback, both of which run after
    // service has been assigned.
    if (service.isPaused()) {
      pauseButton.setText(R.string.offliner_resume);
    }
    else {
      pauseButton.setText(R.string.offliner_pause);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog;
    switch(id) {
      // Id 1 is the only dialog built here; both showDialog calls use it.
      case 1: // cancel
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Continue only dismisses the dialog. Keep map cancels the download and closes the screen.
        // Delete map also cancels, then asks MapOrganizer to delete the offline map by its id.
        builder.setTitle(R.string.offliner_cancel)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.offliner_cancel_confirm)
            .setNegativeButton(R.string.offliner_continue_download, null)
            .setNeutralButton(R.string.offliner_keep_map, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                if (OfflinerProgress.this.service != null) {
                  OfflinerProgress.this.service.cancel();
                }
                OfflinerProgress.this.finish();
              }
            })
            .setPositiveButton(R.string.offliner_delete_map, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // With no bound service there is no map id to hand over, so the activity just
                // closes and nothing is deleted.
                if (OfflinerProgress.this.service != null) {
                  OfflinerProgress.this.service.cancel();
                  startActivity(new Intent(OfflinerProgress.this, MapOrganizer.class).putExtra("delete_id", OfflinerProgress.this.service.getOffline().getMapId()));
                }
                OfflinerProgress.this.finish();
              }
            });
        dialog = builder.create();
        break;
      default:
        dialog = super.onCreateDialog(id, args);
        break;
    }
    return dialog;
  }

  @Override
  public void onClick(View view) {
    switch(view.getId()) {
      case R.id.pause:
        if (service != null) {
          service.pauseResume();
        }
        break;
      case R.id.cancel:
        showDialog(1);
        break;
      case R.id.open:
        // mapId is set only after onDone, so before completion this button just opens the main
        // screen without selecting a map.
        if (mapId != null) {
          try {
            mapManager.selectMap(mapId);
          }
          catch (ClassNotFoundException e) {
            Logger.errorWithThrowable("MyTrails", "OfflinerProgress: onClick", e);
          }
        }
        startActivity(new Intent(this, MyTrails.class));
        break;
    }
  }

  @Override
  protected void onStart() {
    Logger.debug("MyTrails", "OfflinerProgress: onStart");
    super.onStart();

    // Create service connection
    connection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((OfflinerService.LocalBinder)binder).getService();
        service.setProgressListener(OfflinerProgress.this);
        // Configure view
        if (OfflinerService.isRunning()) {
          // The bar's maximum is the total tile count, matching the loaded-tile values later
          // passed to setProgress.
          progressBar.setMax(service.getTotalTiles());
          mapNameView.setText(service.getNewMapName());
          mapSourceView.setText(service.getLoader().getName());
          locationView.setText(service.getDirectory().toString());
          String status = service.getStatusMessage();
          if (status != null) {
            statusView.setText(status);
          }
          if (service.getOffline().hasWarning()) {
            findViewById(R.id.warning).setVisibility(View.VISIBLE);
          }
          updatePauseButton();
        }
        else {
          Logger.debug("MyTrails", "OfflinerProgress: onServiceConnected the service is no longer running");
          try {
            // Any error from stopForeground is only logged, so the notification is still cleared
            // and the redirect still happens.
            service.stopForeground(true);
          }
          catch (Throwable e) {
            Logger.errorWithThrowable("MyTrails", "OfflinerProgress: onServiceConnected", e);
          }
          ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.offliner_notification_title); // clear notification
          startActivity(new Intent(OfflinerProgress.this, Offliner.class));
          finish();
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        service = null;
      }
    };

    Intent serviceIntent = new Intent(this, OfflinerService.class);
    // Starting the service before binding keeps it alive after onStop unbinds, so the download
    // continues while this screen is hidden.
    startService(serviceIntent);
    bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nothing is stored while mapId is null, so onCreate reads its -1 default.
    if (mapId != null) {
      outState.putInt("map_id", mapId);
    }
  }

  @Override
  protected void onStop() {
    Logger.debug("MyTrails", "OfflinerProgress: onStop");
    super.onStop();

    // Detaching the listener before unbinding stops the service from updating the views of a
    // stopped activity.
    if (service != null) {
      service.setProgressListener(null);
    }

    // Unbinding errors, such as a bind that never registered, are logged instead of crashing
    // onStop.
    try {
      if (connection != null) {
        unbindService(connection);
      }
    }
    catch (Exception e) {
      Logger.errorWithThrowable("MyTrails", "OfflinerProgress: onStop", e);
    }
  }

  @Override
  public void onTileLoaded(int total, int loaded, int downloaded, int speed, int counter, int limit, int pause) {
    // A zero limit would divide by zero. Setting both speed and limit to 1 makes the estimate
    // equal to the remaining tile count.
    if (limit == 0) {
      speed = limit = 1;
    }
    // Estimate = speed × remaining tiles ÷ limit, computed in long to avoid overflow. For example,
    // total 1000, loaded 400, speed 3 and limit 2 gives 3 × 600 / 2 = 900, which is then formatted
    // as a duration.
    String remaining = UnitConversion.formatDuration((int) (((long)speed * (total - loaded)) / limit), this);
    String kilobytes = UnitConversion.formatKilobytes(downloaded, this);
    statusView.setText(getString(R.string.offliner_status_tiles_loaded, loaded, total, kilobytes, remaining, counter, pause));
    progressBar.setProgress(loaded);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  @Override
  public void afterTextChanged(Editable s) {
    try {
      // Text that is empty, non-numeric or outside int range falls to the catch and stores 0, the
      // same value onCreate shows by default.
      int limit = Integer.parseInt(s.toString());
      prefs.edit().putInt("offliner_daily_limit", limit).apply();
    }
    catch (NumberFormatException e) {
      prefs.edit().putInt("offliner_daily_limit", 0).apply();
    }
  }

  @Override
  public void onDone(int result) {
    // The service reports the new map's id as the result, which the Open button then selects.
    mapId = result;
    statusView.setText(R.string.offliner_status_tiles_done);
    pauseButton.setVisibility(View.GONE);
    cancelButton.setVisibility(View.GONE);
    openButton.setVisibility(View.VISIBLE);
    // Fills the bar completely whatever the last tile update was.
    progressBar.setProgress(service.getTotalTiles());
  }

  @Override
  public void onPaused(String message) {
    // A null message clears the status line rather than showing the text "null".
    statusView.setText(message == null ? "" : message);
    updatePauseButton();
  }

  @Override
  public void onFailed() {
    // After a failure every button is hidden, so pause, cancel and open are all unavailable.
    statusView.setText(R.string.offliner_status_tiles_error);
    pauseButton.setVisibility(View.GONE);
    cancelButton.setVisibility(View.GONE);
    openButton.setVisibility(View.GONE);
  }
}
