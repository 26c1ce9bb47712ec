/*
 * Adds a referer field, a share-by-URL action and a tile preview dialog to the loader editor
 * screen. The referer is read from the loader parameters into the field, and written back through
 * mapManager together with the base class's values. The options menu calls showDialog(99). The
 * first time, onCreateDialog builds a MapTestDialog. On every showing, onPrepareDialog saves the
 * form, builds a fresh loader and passes it to the dialog. The dialog turns a lat/lon position and
 * zoom into a tile, fetches that tile in the background, and moves the position one tile at a time
 * when the arrow buttons are clicked.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.TileKey;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.MercatorProjection;
import com.norrelia.mytrails.util.PoolableBitmap;

import java.io.IOException;
import java.net.URLEncoder;

public abstract class WebLoaderEditor extends LoaderEditor {

	/**
	 * Null when the layout has no R.id.referer view; both loadFallbackValues and saveValues check
	 * for null, so layouts without the field still work.
	 */
	EditText refererField;

	@Override
	protected void refreshLoader(boolean cleanCache) {
		super.refreshLoader(cleanCache);

		// The progress dialog only wraps the LoaderBase.notifyChanged call for this map, and only
		// when the cache is being cleaned.
		if (cleanCache) {
			ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.cleaning_cache), true);
			progressDialog.show();

			LoaderBase.notifyChanged(mapId);

			progressDialog.dismiss();
		}
	}

	@Override
	protected void loadFallbackValues(ContentValues loaderParams) {
		super.loadFallbackValues(loaderParams);
		if (refererField != null) {
			// A map with no stored referer shows an empty field.
			refererField.setText(LoaderBase.getStringValue(loaderParams, "referer", ""));
		}
	}

	@Override
	protected boolean saveValues() {
		boolean mapChanged = super.saveValues();

		if (refererField != null) {
			// The |= keeps the result true if either the base values or the referer were changed.
			mapChanged |= mapManager.setStringParamIfChanged(mapId, "referer", refererField.getText().toString());
		}

		return mapChanged;
	}

	public void shareMapUrl() {
		// Saving first means the shared URL includes edits not yet saved from the form.
		saveValues();

		ContentValues loaderParams = mapManager.getMapParams(mapId);

		try {
			StringBuilder urlBuilder = new StringBuilder("http://maps.tilesharing.example/map");
			urlBuilder.append("?name=").append(URLEncoder.encode(mapManager.getMapName(mapId)));
			urlBuilder.append("&loader=").append(URLEncoder.encode(mapManager.getLoaderClass(mapId)
					.getSimpleName()));
			// Each loader parameter becomes its own query argument. For example, key "referer"
			// with value "a b" adds "&param_referer=a+b".
			for (String key : loaderParams.keySet()) {
				urlBuilder.append("&param_").append(key).append("=")
						.append(URLEncoder.encode(loaderParams.getAsString(key)));
			}
			MyTrailsApp.getInstance().shareContent(null, mapManager.getMapName(mapId), urlBuilder.toString(),
					null);
		}
		catch (ClassNotFoundException e) {
			// If the map's loader class cannot be resolved, nothing is shared and the error is
			// only logged.
			Logger.errorWithThrowable("MyTrails", "WebLoaderEditor: shareMapUrl", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			// If the base onCreate has already finished the activity, the view lookup is skipped.
			return;
		}

		refererField = (EditText) findViewById(R.id.referer);
	}

	/**
	 * Preview dialog that shows the single tile under the current position at the current zoom,
	 * with buttons for zooming and moving one tile.
	 */
	class MapTestDialog extends Dialog implements android.view.View.OnClickListener {

		LoaderBase loader;
		ImageView tileView;
		Button zoomInButton;
		Button zoomOutButton;
		TextView zoomText;
		/**
		 * Kept between the loader's min and max zoom chain by onClick.
		 */
		int zoom;
		/**
		 * Stays null until setLoader runs, so updateView must not be called before then.
		 */
		BasicLocation position;
		/**
		 * The most recent fetch, kept so that a newer fetch can cancel it.
		 */
		AsyncTask<Void, Void, Bitmap> tileTask;

		public MapTestDialog(Context context, LoaderBase loader) {
			super(context);
			this.loader = loader;

			getWindow().setFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM, LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.map_test);

			tileView = (ImageView) findViewById(R.id.tile);
			zoomInButton = (Button) findViewById(R.id.in);
			zoomOutButton = (Button) findViewById(R.id.out);
			findViewById(R.id.left).setOnClickListener(this);
			findViewById(R.id.right).setOnClickListener(this);
			findViewById(R.id.up).setOnClickListener(this);
			findViewById(R.id.down).setOnClickListener(this);
			zoomInButton.setOnClickListener(this);
			zoomOutButton.setOnClickListener(this);
			zoomText = (TextView) findViewById(R.id.zoom);

			// Zoom starts at the maximum and is not reset when the dialog is shown again; only the
			// position is.
			zoom = loader.getMaxZoomChain();
		}

		@SuppressLint("MissingPermission")
		public void setLoader(LoaderBase loader) {
			this.loader = loader;
			// The position is reset each time the dialog is prepared, so the preview starts at the
			// loader's default center.
			position = loader.getDefaultCenter();
			if (position == null) {
				// No default center: use the last GPS fix, or a fixed point if there is none
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location location = null;
				try {
					// getLastKnownLocation can throw when location permission is missing; the
					// catch logs it and the fixed point below is used instead.
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "WebLoaderEditor: setLoader", e);
				}
				if (location == null) {
					position = new BasicLocation(48.8583899, 2.294509);
				}
				else {
					position = new BasicLocation(location);
				}
			}
			tileView.setImageResource(R.drawable.loading);
			updateView();
		}

		@SuppressLint("StaticFieldLeak")
		public void updateView() {
			zoomText.setText(getString(R.string.test_zoom, zoom));

			tileView.setImageResource(R.drawable.loading);
			// The zoom buttons are disabled at the limits, so a click cannot normally go past
			// them.
			zoomInButton.setEnabled(zoom < loader.getMaxZoomChain());
			zoomOutButton.setEnabled(zoom > loader.getMinZoomChain());

			if (tileTask != null) {
				// cancel(false) does not interrupt a download already running, but AsyncTask then
				// skips onPostExecute, so an outdated tile cannot replace the new one.
				tileTask.cancel(false);
			}
			tileTask = new AsyncTask<Void, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... params) {
					try {
						// The position is projected to a pixel at the current zoom, then to the
						// tile that contains it.
						TileKey tile = MercatorProjection.pixelToTile(loader.projection.latLonToPixel(position, zoom), zoom);

						PoolableBitmap bitmap = new PoolableBitmap(0);
						try {
							if (((WebLoader) loader).layerCount == 1) {
								((WebLoader) loader).loadSingleLayerBitmap(tile, null, bitmap);
							}
							else {
								((WebLoader) loader).loadMultiLayerBitmap(tile, null, bitmap);
							}
						}
						catch (Exception e) {
							// Load errors are only logged; bitmap.bitmap is still returned and may
							// be null.
							Logger.errorWithThrowable("MyTrails", "WebLoaderEditor: doInBackground", e);
						}

						return bitmap.bitmap;
					}
					catch (Exception e) {
						Logger.errorWithThrowable("MyTrails", "WebLoaderEditor: doInBackground", e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					try {
						if (result != null) {
							tileView.setImageBitmap(result);
						}
						else {
							// A null result, whether from a failed load or an exception, shows the
							// missing image.
							tileView.setImageResource(R.drawable.missing);
						}
					}
					catch (Exception e) {
						Logger.errorWithThrowable("MyTrails", "WebLoaderEditor: ", e);
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void onClick(View v) {
			tileView.setImageResource(R.drawable.loading);
			// The zoom buttons change only the zoom; the arrow buttons change only the position,
			// at the current zoom.
			if (v.getId() == R.id.in || v.getId() == R.id.out) {
				switch (v.getId()) {
				case R.id.in:
					zoom++;
					break;
				case R.id.out:
					zoom--;
					break;
				}
				// This clamp still applies if a click arrives after a limit is reached; for
				// example, with a maximum of 18, zooming in from 18 gives 19, which is set back to
				// 18.
				if (zoom > loader.getMaxZoomChain()) {
					zoom = loader.getMaxZoomChain();
				}
				else if (zoom < loader.getMinZoomChain()) {
					zoom = loader.getMinZoomChain();
				}
			}
			else {
				TileKey tile = MercatorProjection.pixelToTile(loader.projection.latLonToPixel(position, zoom), zoom);

				switch (v.getId()) {
				case R.id.left:
					tile.x--;
					break;
				case R.id.right:
					tile.x++;
					break;
				case R.id.up:
					tile.y--;
					break;
				case R.id.down:
					tile.y++;
					break;
				}
				// The new position is the center of the neighboring tile, so each click moves
				// exactly one tile; for example, tile (10,20) with right clicked becomes (11,20),
				// and its center is the new position.
				position = loader.projection.pixelToLatLon(MercatorProjection.tileCenterPixel(tile), zoom);
			}
			updateView();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		// The dialog built here is reused on later showings, so loader and position setup happen
		// in onPrepareDialog rather than here.
		case 99:
			try {
				return new MapTestDialog(this, mapManager.getLoader(mapId));
			}
			catch (ClassNotFoundException e) {
				return null;
			}

		default:
			return super.onCreateDialog(id, args);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The base menu items are kept, and the web loader items are added after them.
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_loader, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.map_test:
			showDialog(99);
			return true;
		case R.id.map_share:
			shareMapUrl();
			return true;
		}

		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		Logger.debug("MyTrails", "WebLoaderEditor: onPrepareDialog");
		switch (id) {
		case 99:
			// Form edits are saved before the loader is built, so the preview uses the current
			// values.
			saveValues();
			try {
				LoaderBase loader = mapManager.getLoader(mapId);
				((MapTestDialog) dialog).setLoader(loader);
			}
			catch (ClassNotFoundException e) {
				Logger.errorWithThrowable("MyTrails", "WebLoaderEditor: onPrepareDialog could not instantiate loader", e);
			}
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
		}
	}

}
