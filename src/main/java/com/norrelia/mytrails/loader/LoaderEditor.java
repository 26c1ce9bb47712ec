/*
 * Base activity for editing one map's loader settings, found through the "id" intent extra.
 * onCreate wires up a fallback selector whose whole state lives in tags on the select view: the
 * label view id, the message ids, the dialog title and the chosen fallback id. onStart fills the
 * name and fallback from the stored map params. Clicking the selector opens managed dialog 100,
 * which writes the picked id back into the tags. onPause saves the name and fallback through
 * MapManager and refreshes the loader. The resuming flag lets both steps be skipped.
 */
package com.norrelia.mytrails.loader;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.manager.MapManager;
import com.norrelia.mytrails.manager.MapManager.MapItem;
import com.norrelia.mytrails.util.Logger;

import java.util.ArrayList;

public abstract class LoaderEditor extends AppCompatActivity
{

	SharedPreferences preferences;
	MapManager mapManager;
	/**
	 * Defaults to 0 when the extra is missing; -1 makes onCreate finish at once.
	 */
	public int mapId;

	private EditText nameField;

	/**
	 * Rebuilt each time dialog 100 is created; its positions match the dialog rows, so a position
	 * maps directly to a MapItem id.
	 */
	protected ArrayList<MapItem> fallbackChoices;

	/**
	 * The select view whose click opened the dialog; the dialog reads its tags and stores the
	 * result back on it.
	 */
	View pendingView = null;

	public View.OnClickListener fallbackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			pendingView = v;
			showDialog(100);
		}
	};

	/**
	 * The saved argument is not used; any Throwable from the refresh is logged, so a failing
	 * refresh does not escape onPause.
	 */
	protected void refreshLoader(final boolean saved)
	{
		try
		{
			Logger.debug("MyTrails", "LoaderEditor: Refreshing already-loaded loader");
			mapManager.refreshCurrent(mapId);
		}
		catch (final Throwable e)
		{
			Logger.error("MyTrails", "LoaderEditor: Failed to set config", e);
		}
	}

	/**
	 * Returns the id kept in the R.id.fallback_id tag, or -1 when the view is not in the layout.
	 */
	public int getFallbackIdFromView(final int fallbackSelectViewId)
	{
		int fallbackId = -1;
		final View fallbackView = findViewById(fallbackSelectViewId);
		if (fallbackView != null)
		{
			fallbackId = (Integer) fallbackView.getTag(R.id.fallback_id);
		}
		return fallbackId;
	}

	/**
	 * A missing "fallback" param arrives as -1, so the selector shows its none message.
	 */
	protected void loadFallbackValues(final ContentValues params)
	{
		nameField.setText(mapManager.getMapName(mapId));

		final int fallbackId = LoaderBase.getIntValue(params, "fallback", -1);
		updateFallbackView(R.id.fallback_select, fallbackId);
	}

	/**
	 * Removes the "fallback" param when no fallback is chosen (-1) instead of storing -1. Returns
	 * false, which onPause passes to refreshLoader.
	 */
	protected boolean saveValues()
	{
		mapManager.renameMap(mapId, nameField.getText().toString());

		final int fallbackId = getFallbackIdFromView(R.id.fallback_select);
		if (fallbackId != -1)
			mapManager.setIntParamIfChanged(mapId, "fallback", fallbackId);
		else
			mapManager.removeParam(mapId, "fallback", true);

		return false;
	}

	/**
	 * Stores the id, then sets the label: -1, or an id with no map name, shows the none message.
	 * Otherwise it shows the message formatted with the name, or just the name when the message
	 * tag is -1; for example, id 7 named "Topo" gives getString(fallback_to, "Topo").
	 */
	public void updateFallbackView(final int fallbackSelectViewId, final int fallbackId)
	{
		Logger.debug("MyTrails", "LoaderEditor: setFallback " + fallbackSelectViewId + " - " + fallbackId);
		final View fallbackSelectView = findViewById(fallbackSelectViewId);
		if (fallbackSelectView != null)
		{
			fallbackSelectView.setTag(R.id.fallback_id, fallbackId);
			final TextView labelView = (TextView) findViewById((Integer) fallbackSelectView.getTag(R.id.fallback_label));
			Logger.debug("MyTrails", "LoaderEditor: setFallback " + labelView);
			if (fallbackId != -1)
			{
				final String fallbackName = mapManager.getMapName(fallbackId);
				if (fallbackName != null)
				{
					final int messageId = (Integer) fallbackSelectView.getTag(R.id.fallback_message);
					labelView.setText(messageId != -1 ? getString(messageId, fallbackName) : fallbackName);
				}
				else
					labelView.setText((Integer) fallbackSelectView.getTag(R.id.fallback_message_none));
			}
			else
			{
				labelView.setText((Integer) fallbackSelectView.getTag(R.id.fallback_message_none));
			}
		}
	}

	/**
	 * Keeping the configuration in tags lets one activity host several selectors. A -1 none
	 * message or dialog title picks the built-in defaults, and a null listener uses
	 * fallbackClickListener. Nothing happens if either view is missing.
	 */
	public void setupFallbackView(final int labelViewId, final int fallbackSelectViewId, final int messageId, final int messageIdNone,
			final int dialogTitleId, final int dialogNoneLabelId, final View.OnClickListener listener)
	{
		final TextView fallbackLabelView = (TextView) findViewById(labelViewId);
		final View fallbackSelectView = findViewById(fallbackSelectViewId);
		Logger.debug("MyTrails", "LoaderEditor: setupFallback " + labelViewId + ": " + fallbackLabelView + " - " + fallbackSelectViewId + ": " + fallbackSelectView);
		if (fallbackLabelView != null && fallbackSelectView != null)
		{
			fallbackSelectView.setTag(R.id.fallback_label, fallbackLabelView.getId());
			fallbackSelectView.setTag(R.id.fallback_message, messageId);
			fallbackSelectView.setTag(R.id.fallback_message_none, messageIdNone == -1 ? R.string.fallback_none_1 : messageIdNone);
			fallbackSelectView.setTag(R.id.fallback_dialog_title, dialogTitleId == -1 ? R.string.select_fallback_map_title : dialogTitleId);
			fallbackSelectView.setTag(R.id.fallback_dialog_label_none, dialogNoneLabelId);
			fallbackSelectView.setOnClickListener(listener == null ? fallbackClickListener : listener);
		}
	}

	/**
	 * When true, onStart skips reloading the values and onPause skips saving them; onStart resets
	 * it to false.
	 */
	boolean resuming = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mapManager = MapManager.getInstance(getApplicationContext());

		mapId = getIntent().getIntExtra("id", 0);
		Logger.setStringKey("activity", "Editor: " + getClass().getName());

		// Finishes before any view setup, so nameField stays unset for this instance.
		if (mapId == -1)
		{
			Logger.debug("MyTrails", "LoaderEditor: onCreate: invalid mapId");
			Toast.makeText(this, R.string.cant_edit_map, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setTitle(mapManager.getDescription(mapId));

		nameField = (EditText) findViewById(R.id.name);

		setupFallbackView(R.id.fallback_label, R.id.fallback_select, R.string.fallback_to, R.string.fallback_none_online, R.string.select_fallback_map_title, R.string.fallback_none_1,
				fallbackClickListener);
	}

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args)
	{
		switch (id)
		{
			// The list excludes the edited map so it cannot fall back to itself. A "none" row with
			// id -1 is put at position 0 only when the opener's none-label tag is not -1.
			case 100:
				fallbackChoices = mapManager.getMapItemsExcluding(mapId);
				if (pendingView == null)
					return null;
				final int labelNoneId = (Integer) pendingView.getTag(R.id.fallback_dialog_label_none);
				if (labelNoneId != -1)
					fallbackChoices.add(0, new MapItem(getString(labelNoneId), -1));
				// Rows start unchecked; onPrepareDialog checks the current choice.
				final ArrayAdapter<MapItem> adapter = new ArrayAdapter<MapItem>(this, android.R.layout.select_dialog_singlechoice, fallbackChoices);
				final AlertDialog.Builder builder = new AlertDialog.Builder(LoaderEditor.this);
				builder.setTitle((Integer) pendingView.getTag(R.id.fallback_dialog_title)).setIcon(android.R.drawable.ic_dialog_map).setCancelable(true)
						.setSingleChoiceItems(adapter, -1, null)
						.setPositiveButton(R.string.select_map_select, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton)
							{
								int fallback = -1;
								final int selPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
								// No checked item (-1) yields no fallback, and so does the none
								// entry at position 0 (id -1) when the dialog has one.
								if (selPos < 0)
									fallback = -1;
								else
									fallback = fallbackChoices.get(selPos).id;
								Logger.debug("MyTrails", "LoaderEditor: onClick " + fallback);
								// removeDialog discards the cached dialog, so the next click
								// rebuilds fallbackChoices from scratch.
								updateFallbackView(pendingView.getId(), fallback);
								removeDialog(100);
							}
						});
				return builder.create();

		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPause()
	{
		Logger.debug("MyTrails", "LoaderEditor: onPause " + resuming);
		super.onPause();
		if (!resuming)
			refreshLoader(saveValues());
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args)
	{
		switch (id)
		{
			case 100:
				// Checks the row whose id matches the stored fallback; an id not in the list
				// leaves nothing checked. A -1 id checks position 0, which is the "none" row when
				// one was added.
				final ListView lv = ((AlertDialog) dialog).getListView();
				final ListAdapter adapter = lv.getAdapter();
				if (adapter instanceof ArrayAdapter<?>)
					((ArrayAdapter<?>) adapter).notifyDataSetChanged();

				final int fallbackIndex = (Integer) pendingView.getTag(R.id.fallback_id);
				if (fallbackIndex != -1)
				{
					for (int i = 0; i < fallbackChoices.size(); ++i)
						if (fallbackChoices.get(i).id == fallbackIndex)
						{
							lv.setItemChecked(i, true);
							break;
						}
				}
				else
					lv.setItemChecked(0, true);

				break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void onStart()
	{
		Logger.debug("MyTrails", "LoaderEditor: onStart " + resuming);
		super.onStart();
		// Values are reloaded from the stored params on every start unless resuming is set.
		if (!resuming)
			loadFallbackValues(mapManager.getMapParams(mapId));
		resuming = false;
	}
}
