/*
 * Edits the settings of a WMS map source and keeps them consistent with what the server reports.
 * Edits to the URL always start a background capabilities fetch. Edits to username, password or
 * referer start one only when values aren't being loaded. A successful result is stored in
 * capabilities, which then drives the default location, the auto-filled version, layers, styles
 * and format, the server-address prompt, and the format, layer and style pickers.
 * loadFallbackValues fills the fields under the loadingValues flag, and saveValues writes them
 * back, storing or clearing the computed default location.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.rangebar.RangeBar;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

import androidx.appcompat.app.AlertDialog;

public class WmsLoaderEditor extends WebLoaderEditor implements TextWatcher, View.OnClickListener, RangeBar.OnRangeBarChangeListener
{
    /**
     * Zoom range picker; its thumb indices are the saved minimum and maximum zoom, 0 to 18 by
     * default.
     */
    private RangeBar zoomBar;

	public EditText versionEdit, layersEdit, stylesEdit, formatEdit, usernameEdit, passwordEdit;
	private EditText urlEdit;
	/**
	 * Last successful capabilities result; null until a fetch succeeds, and each picker and
	 * updateDefaultLocation does nothing while it is null.
	 */
	public WmsLoader.WmsCapabilities capabilities;
	public TextView statusView;
	/**
	 * Most recent fetch; afterTextChanged cancels it and replaces it on each change.
	 */
	public AsyncTask<String, Void, WmsLoader.WmsCapabilities> currentTask;
	
	/**
	 * Center taken from the first selected layer's extent; while it is null, saveValues removes
	 * the stored default coordinates.
	 */
	BasicLocation defaultLocation = null;

	/**
	 * loadingValues is true only while loadFallbackValues fills the fields; showUpdatePrompt turns
	 * false once the user declines the server-address dialog, after which a toast is shown
	 * instead.
	 */
	boolean loadingValues = false, showUpdatePrompt = true;

	/**
	 * Joins the entries of list whose positions are checked in listView with commas, in list
	 * order; e.g. list {a, b, c} with positions 0 and 2 checked gives "a,c", and nothing checked
	 * gives an empty string.
	 */
	public static String getCheckedItems(ListView listView, String[] list)
	{
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < list.length; i++)
			if (checked.get(i)) result.append(list[i]).append(",");
		return (result.length() == 0) ? result.toString() : result.substring(0, result.length() - 1);
	}

	/**
	 * Turns a comma-separated name string into per-index flags for list: tokens are trimmed and
	 * matched exactly, and unknown names are ignored, so "b, x" against {a, b, c} gives {false,
	 * true, false}. If a name occurs twice in list, only its last index is flagged.
	 */
	public static boolean[] toCheckedFlags(String str, String[] list)
	{
		boolean[] result = new boolean[list.length];
		HashMap<String, Integer> map = new HashMap<String, Integer>(list.length);
		for (int i = 0; i < list.length; i++)
		{
			map.put(list[i], i);
		}
		StringTokenizer st = new StringTokenizer(str, ",", false);
		while (st.hasMoreTokens())
		{
			Integer selected = map.get(st.nextToken().trim());
			if (selected != null) result[selected] = true;
		}
		return result;
	}

	// Centers the default location on the bounding box of the first selected layer
	private void updateDefaultLocation()
	{
		if (capabilities != null)
		{
			try
			{
				// Only the first token of the layers field counts; an empty field makes nextToken
				// throw, which the catch below logs, leaving defaultLocation unchanged.
				StringTokenizer tok = new StringTokenizer(layersEdit.getText().toString(), ",");
				String layerKey = tok.nextToken().trim();
				// The loop does not stop at a match, so if several layers share the name, the last
				// one with an extent wins.
				for (WmsLoader.WmsLayer layer : capabilities.layers)
				{
					if (layer.name.equals(layerKey) && layer.extent != null)
					{
						float[] b = layer.extent;
						// The midpoint of extent[0] and extent[1] becomes the first coordinate,
						// and that of extent[2] and extent[3] the second; e.g. extent {10, 20, 30,
						// 40} gives (15, 35).
						defaultLocation = new BasicLocation((b[1] + b[0]) / 2, (b[3] + b[2]) / 2);
						Logger.debug("MyTrails", "WmsLoaderEditor: updateDefaultLocation " + Arrays.toString(b) + " -> " + defaultLocation);
					}
				}
			}
			catch (Throwable t)
			{
				Logger.errorWithThrowable("MyTrails", "WmsLoaderEditor: updateDefaultLocation", t);
			}

		}
	}

	@Override
	@SuppressLint("StaticFieldLeak")
	public void afterTextChanged(Editable s)
	{
		// Captured now because loadFallbackValues clears the flag before this task finishes; a
		// fetch started while loading must not overwrite the values just loaded.
		final boolean finalLoadingValues = loadingValues;
		// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so an older,
		// slower response never replaces a newer one; the request itself is not interrupted.
		if (currentTask != null) currentTask.cancel(false);
		currentTask = new AsyncTask<String, Void, WmsLoader.WmsCapabilities>()
		{
			Throwable error = null;

			@Override
			protected WmsLoader.WmsCapabilities doInBackground(String... params)
			{
				try
				{
					// Arguments are url, username, password and referer, in the order passed to
					// executeOnExecutor below. Any failure is kept in error and null is returned,
					// and onPostExecute uses error to choose the status message.
					return WmsLoader.fetchCapabilities(params[0], params[1], params[2], params[3], this);
				}
				catch (Throwable t)
				{
					error = t;
				}
				return null;
			}

			@Override
			protected void onPostExecute(WmsLoader.WmsCapabilities caps)
			{
				try
				{
					if (caps != null)
					{
						// Stored before the auto-fill so updateDefaultLocation and the pickers see
						// the new result even while values are being loaded.
						capabilities = caps;
						updateDefaultLocation();
						if (!finalLoadingValues)
						{
							// Versions are compared as strings: a field of "1.3.0" against a
							// server version of "1.1.1" compares greater and is replaced, while an
							// empty field is always filled.
							if (versionEdit.getText().length() == 0 ||
								versionEdit.getText().toString().compareTo(capabilities.version) > 0)
							{
								versionEdit.setText(capabilities.version);
							}
							if (capabilities.layers.length > 0)
							{
								// Rebuilds the layers field, keeping only names the server knows,
								// in their order; lastObject ends up as the first kept layer that
								// has styles.
								String str = layersEdit.getText().toString();
								StringBuilder newStyle = new StringBuilder();
								StringTokenizer st = new StringTokenizer(str, ",", false);
								WmsLoader.WmsLayer lastObject = null;
								while (st.hasMoreTokens())
								{
									str = st.nextToken().trim();
									WmsLoader.WmsLayer obj = capabilities.findLayer(str);
									if (obj != null)
									{
										newStyle.append(str).append(",");
										if (lastObject == null && obj.styles != null && obj.styles.length != 0)
											lastObject = obj;
									}
								}
								// If no requested layer exists, the first server layer is selected
								// and supplies the style.
								if (newStyle.length() == 0)
								{
									layersEdit.setText(capabilities.layers[0].name);
									lastObject = capabilities.layers[0];
								}
								else
								{
									layersEdit.setText(newStyle.substring(0, newStyle.length() - 1));
								}
								// The style is reset to that layer's first style when the field is
								// empty or when a binary search of the layer's style array does
								// not find the current text.
								if (lastObject != null && lastObject.styles != null && lastObject.styles.length != 0
									&& (stylesEdit.getText().length() == 0
										|| Arrays.binarySearch(lastObject.styles, stylesEdit.getText().toString()) < 0))
								{
									stylesEdit.setText(lastObject.styles[0]);
								}
							}
							if (formatEdit.getText().length() == 0)
							{
								// Only an empty format is filled, with the server's first format.
								formatEdit.setText(capabilities.formats[0]);
							}
							// When the server reports a different service address, dialog 102 asks
							// about it, receiving the address in the bundle; once the user has
							// declined, a toast is shown instead.
							if (capabilities.url != null &&
								!capabilities.url.equals(urlEdit.getText().toString()))
							{
								if (showUpdatePrompt)
								{
									Bundle bundle = new Bundle();
									bundle.putString("url", capabilities.url);
									showDialog(102, bundle);
								}
								else
								{
									Toast.makeText(WmsLoaderEditor.this, R.string.wms_update_url_toast, Toast.LENGTH_LONG).show();
								}
							}
						}
						statusView.setText(getText(android.R.string.ok));
					}
					else
					{
						Logger.debugWithThrowable("MyTrails", "WmsLoaderEditor: onPostExecute exception", error);
						// A null error here means the fetch returned null without throwing, and it
						// is reported as a connection failure like an IOException. An IOException
						// whose message mentions authentication is reported as bad credentials.
						if (error == null || error instanceof IOException)
						{
							if (error != null && error.getMessage() != null
								&& error.getMessage().contains("authentication"))
							{
								statusView.setText(R.string.incorrect_authentication);
							}
							else
							{
								statusView.setText(getText(R.string.could_not_connect));
							}
						}
						else if (error instanceof SAXException)
						{
							statusView.setText(getText(R.string.could_not_parse));
						}
						else
						{
							statusView.setText(error.toString());
						}
					}
				}
				catch (Exception e)
				{
					Logger.errorWithThrowable("MyTrails", "WmsLoaderEditor: ", e);
				}
			}

			@Override
			protected void onPreExecute()
			{
				statusView.setText(getText(R.string.connecting));
			}
		};
		// The thread-pool executor lets this run without waiting behind an earlier, still-running
		// fetch, which the default serial executor would do.
		currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
			urlEdit.getText().toString(),
			usernameEdit.getText().toString(),
			passwordEdit.getText().toString(),
			refererField.getText().toString());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	protected void loadFallbackValues(ContentValues values)
	{
		// Set for the whole fill so the credential and referer watchers start no fetch; the URL is
		// set last, so the one fetch it triggers sees every other field already loaded.
		loadingValues = true;
		super.loadFallbackValues(values);
        // Zoom defaults to 0 through 18 when not stored, matching onCreate.
        zoomBar.setThumbIndices(LoaderBase.getIntValue(values, "minZoom", 0), LoaderBase.getIntValue(values, "maxZoom", 18));
        versionEdit.setText(LoaderBase.getStringValue(values, "version", ""));
		layersEdit.setText(LoaderBase.getStringValue(values, "layers", ""));
		stylesEdit.setText(LoaderBase.getStringValue(values, "styles", ""));
		formatEdit.setText(LoaderBase.getStringValue(values, "format", ""));
		usernameEdit.setText(LoaderBase.getStringValue(values, "username", ""));
		passwordEdit.setText(LoaderBase.getStringValue(values, "password", ""));
		// Falls back to a built-in server address when none is stored.
		urlEdit.setText(LoaderBase.getStringValue(values, "url", "http://www.idee.es/wms/MTN-Raster/MTN-Raster"));
		loadingValues = false;
	}

	@Override
	protected boolean saveValues()
	{
		// The result is true if the superclass or any string parameter changed; zoom and
		// default-location writes do not affect it.
		boolean saved = super.saveValues();
		saved |= mapManager.setStringParamIfChanged(mapId,  "url", urlEdit.getText().toString());
		mapManager.setIntParamIfChanged(mapId, "maxZoom", Math.round(zoomBar.getRightIndex()));
		mapManager.setIntParamIfChanged(mapId, "minZoom", Math.round(zoomBar.getLeftIndex()));
		saved |= mapManager.setStringParamIfChanged(mapId, "version", versionEdit.getText().toString());
		saved |= mapManager.setStringParamIfChanged(mapId, "layers", layersEdit.getText().toString());
		saved |= mapManager.setStringParamIfChanged(mapId, "styles", stylesEdit.getText().toString());
		saved |= mapManager.setStringParamIfChanged(mapId, "format", formatEdit.getText().toString());
		saved |= mapManager.setStringParamIfChanged(mapId, "username", usernameEdit.getText().toString());
		saved |= mapManager.setStringParamIfChanged(mapId, "password", passwordEdit.getText().toString());
		// Stores the computed center, or removes the stored coordinates when there is none, so
		// values from an earlier layer selection do not survive.
		if (defaultLocation != null)
		{
			mapManager.setParam(mapId, "defaultLatitude", Double.toString(defaultLocation.latitude), false);
			mapManager.setParam(mapId, "defaultLongitude", Double.toString(defaultLocation.longitude), false);
		}
		else {
			mapManager.removeParam(mapId, "defaultLatitude", false);
			mapManager.removeParam(mapId, "defaultLongitude", false);
		}
		return saved;
	}

	@SuppressLint("RestrictedApi")
	@Override
	public void onClick(View view)
	{
		Logger.debug("MyTrails", "WmsLoaderEditor: onClick " + view.getId());
		switch (view.getId())
		{
			case R.id.select_format:
			// Picking a format replaces the field with that entry; nothing opens before
			// capabilities arrive.
			if (capabilities != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setItems(capabilities.formats,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						formatEdit.setText(capabilities.formats[which]);
					}
				});
				builder.show();
			}
			break;
			case R.id.select_layers:
			if (capabilities != null && capabilities.layers != null)
			{
				// Multi-choice list of all server layers showing name and title; the current field
				// text preselects rows via toCheckedFlags.
				final ListView listView = new ListView(this);
				AppUtil.setDialogPaddingTop(listView);
				final String[] layers = capabilities.getLayerNames();
				final boolean[] checked = toCheckedFlags(layersEdit.getText().toString(), layers);
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setAdapter(new ArrayAdapter<WmsLoader.WmsLayer>(this, R.layout.checked_2line, capabilities.layers)
				{
					@Override
					public View getView(final int position, View view, ViewGroup parent) {
						View v = view;
						if (v == null)
							v = getLayoutInflater().inflate(R.layout.checked_2line, parent, false);

						WmsLoader.WmsLayer layer = getItem(position);
						((TextView) v.findViewById(android.R.id.text1)).setText(layer.name);
						((TextView) v.findViewById(android.R.id.text2)).setText(layer.title);

						// Applies the initial selection the first time a row is bound.
						if (checked[position])
						{
							listView.setItemChecked(position, true);
							// Cleared after use so a row rebound on scrolling does not re-check a
							// layer the user has unchecked.
							checked[position] = false;
						}

						return v;
					 }
				});
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(listView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Writes the checked names in server order and recenters the default
						// location on the new first layer.
						layersEdit.setText(getCheckedItems(listView, layers));
						updateDefaultLocation();
					}
				})
				.setCancelable(true)
				.show();
			}
			break;
			case R.id.select_styles:
			if (capabilities != null && capabilities.layers != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Offers the style names from the capabilities and preselects those already in the
				// field.
				final String[] styles = capabilities.getStyleNames();
				builder.setMultiChoiceItems(
					styles,
					toCheckedFlags(stylesEdit.getText().toString(), styles),
					new DialogInterface.OnMultiChoiceClickListener()
					{
						// Mirrors each toggle into the dialog's list view, so getCheckedItems
						// reads the current choice when OK is pressed.
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked)
						{
							((AlertDialog)dialog).getListView().setItemChecked(which, isChecked);
						}
					}
				)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						stylesEdit.setText(getCheckedItems(((AlertDialog)dialog).getListView(), styles));
					}
				})
				.setCancelable(true);
				builder.show();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout is set before the superclass setup; if that setup finishes the activity, no
		// views are wired.
		setContentView(R.layout.wms_loader);
		super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        zoomBar = findViewById(R.id.zoom);
        zoomBar.setOnRangeBarChangeListener(this);
        zoomBar.setThumbIndices(0, 18);

		// Credential and referer changes reload the capabilities unless values are being filled in
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s)
			{
				if (!loadingValues)
					WmsLoaderEditor.this.afterTextChanged(s);
			}
		};
		// URL edits always reach afterTextChanged directly, while username, password and referer
		// go through the gated watcher; version, layers, styles and format start no fetch.
		urlEdit = findViewById(R.id.url);
		urlEdit.addTextChangedListener(this);
		versionEdit = findViewById(R.id.version);
 		layersEdit = findViewById(R.id.layers);
 		stylesEdit = findViewById(R.id.styles);
 		formatEdit = findViewById(R.id.format);
		usernameEdit = findViewById(R.id.username);
		usernameEdit.addTextChangedListener(textWatcher);
		passwordEdit = findViewById(R.id.password);
		passwordEdit.addTextChangedListener(textWatcher);
		statusView = findViewById(R.id.status);
		EditText refererEdit = findViewById(R.id.referer);
		refererEdit.addTextChangedListener(textWatcher);

 		findViewById(R.id.select_format).setOnClickListener(this);
 		findViewById(R.id.select_layers).setOnClickListener(this);
 		findViewById(R.id.select_styles).setOnClickListener(this);
		DialogHelper.setHelpClickListener(this, findViewById(R.id.help_url));
		DialogHelper.setHelpClickListener(this, findViewById(R.id.help_auth));
	}

	/**
	 * Shows the current zoom range as the thumbs move.
	 */
	@Override
	public void onIndexChangeListener(RangeBar rangeBar, int leftIndex, int rightIndex)
	{
        ((TextView)findViewById(R.id.zoom_range)).setText(getString(R.string.offliner_zoom_range, leftIndex, rightIndex));
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		switch (id)
		{
			// The address prompt; Android reuses the created dialog, so onPrepareDialog refreshes
			// its message and the positive button's tag on each show.
			case 102:
				return new AlertDialog.Builder(this)
				.setTitle(R.string.wms_update_url_title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(getString(R.string.wms_update_url_message, bundle.getString("url")))
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Reads the address from the tag set in onPrepareDialog; setting the URL
						// field starts a fresh capabilities fetch.
						urlEdit.setText((CharSequence) ((AlertDialog) dialog).getButton(which).getTag());
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// After this, later address differences only show a toast.
						showUpdatePrompt = false;
					}
				}).create();
		}
		return super.onCreateDialog(id, bundle);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		if (id == 102)
		{
			((AlertDialog) dialog).setMessage(getString(R.string.wms_update_url_message, args.getString("url")));
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setTag(args.getString("url"));
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Makes the share item visible for this editor.
		menu.findItem(R.id.map_share).setVisible(true);
		return true;
	}
}
