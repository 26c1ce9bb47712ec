/*
 * Shows a grid of track statistics, one cell per chosen stat, where each cell holds the formatted
 * value for every shown track in that track's color. It also lets the user choose which stats
 * appear in the grid, the HUD list and the wear list. onAttach loads the three stat lists from
 * shared preferences and falls back to defaults. The grid adapter reads statsList directly, so
 * edits made by AddStatDialog or by long clicks appear after notifyDataSetChanged. refresh
 * inflates the grid and calls connectToTracks, which gathers the tracks and calls onTrackChanged;
 * that method reformats each cell through updateStatView and reschedules itself on a Handler using
 * the shortest stat window.
 */
package com.norrelia.mytrails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norrelia.mytrails.iap.PurchaseActivity;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.Track.Stat;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;
import com.norrelia.mytrails.util.UnitConversion.Quantity;
import com.norrelia.mytrails.util.UnitConversion.Unit;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

public class StatsFragment extends TrackListenerFragment implements TrackOverviewFragment.PageRefreshListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * Fallback contents for the HUD and wear lists, passed to loadStatList when no custom list is
	 * used.
	 */
	public static final Track.Stat[] DEFAULT_HUD_STATS = {Track.Stat.ALTITUDE_CUR, Track.Stat.SPEED_CUR, Track.Stat.CSPEED_AVG_MOV};
	public static final Track.Stat[] DEFAULT_WEAR_STATS = {Track.Stat.DURATION_MOV, Track.Stat.SPEED_CUR, Track.Stat.ALTITUDE_CUR};
	GridView grid;
    public ArrayAdapter<Track.Stat> adapter;
    /**
     * Set by connectToTracks from collectTracks; updateStatView reads it by index, so its order
     * fixes the order of the values inside each cell.
     */
    public ArrayList<Track> tracks;
    public SharedPreferences prefs;
    boolean ignoreTrackLoads = false;
    boolean autoLoad = true;
    /**
     * Upper bound on the HUD list, read from the "hud_size" preference in onAttach; it stays 3
     * when that string does not parse as an int.
     */
    int hudSize = 3;
    
    /**
     * Does nothing until trackContainer exists. With several tracks, each gets a toggle reflecting
     * isVisibleStats; with exactly one track, this fragment registers itself as that track's
     * listener instead.
     */
    private void connectToTracks() {
    	Logger.debug("MyTrails", "StatsFragment: connectToTracks " + this.trackContainer);
    	if (this.trackContainer != null) {
    		this.trackContainer.removeAllViews();
    		this.tracks = collectTracks();
    		Iterator<Track> iterator;
    		if (this.tracks.size() > 1) {
    			iterator = this.tracks.iterator();
    			while (iterator.hasNext()) {
    				Track track = iterator.next();
    				addTrackCheckBox(track, true, track.isVisibleStats());
    			}
    		} else if (this.tracks.size() == 1) {
    			this.tracks.get(0).addListener(this);
    		}
    		// Drops the last view left in trackContainer after the checkboxes are added, when
    		// there is any.
    		if (this.trackContainer.getChildCount() > 0) {
    			this.trackContainer.removeViewAt(this.trackContainer.getChildCount() - 1);
    		}
    		// Repaints the grid at once against the new track list and schedules the next timed
    		// update.
    		onTrackChanged();
    	}
    }
	
	/**
	 * Fills one grid cell from the stat stored in its tag and returns that stat's refresh window
	 * in seconds. It returns Integer.MAX_VALUE when the cell has no stat, when no tracks are set,
	 * or when the early loading exit below is taken, so onTrackChanged ignores that cell when
	 * picking its delay.
	 */
	private int updateStatView(View view) {
        Track.Stat stat;
        if (view.getTag() == null) {
            stat = null;
        } else {
            stats_item sti = (stats_item)view.getTag();
            stat = sti.stat;
        }
        int i = Integer.MAX_VALUE;
        if (stat != null && this.tracks != null) {
            int trackCount = this.tracks.size();
            Number[] numbers = new Number[trackCount];
            boolean loading = false;
            for (int i2=0; i2 < trackCount; i2 = i2 + 1) {
                Track track = this.tracks.get(i2);
                // A lone track is always shown; with several, only tracks whose stats toggle is on
                // get a value, and hidden ones stay null and are skipped when formatting.
                if (track.isVisibleStats() || this.tracks.size() == 1) {
                    numbers[i2] = track.getStat(stat);
                    // The value TextView is only cached after a first full pass, so on a fresh
                    // cell this check is skipped and the cell still gets drawn once. After that, a
                    // Byte 3 from any shown track leaves the cell's previous text untouched.
                    if (((stats_item)view.getTag()).value != null && (numbers[i2] instanceof Byte) && numbers[i2].byteValue() == 3) {
                        loading = true;
                    }
                }
            }
            if (loading) {
                return i;
            }
            // Reading the compass stat while the recorder exists but recording is not allowed
            // turns on the recorder's keep-alive.
            if (stat == Stat.BEARING_COMPASS && MyTrailsApp.getRecorder() != null && !MyTrailsApp.getRecorder().isRecordingAllowed()) {
                MyTrailsApp.getRecorder().setKeepAlive(true);
            }
            Quantity category = stat.getCategory();
            Unit distanceUnitFor;
            // Distances pick one unit from all tracks' numbers together, so every value in the
            // cell shares one unit label; other categories use their preferred unit.
            switch (category) {
                case DISTANCE:
                    distanceUnitFor = UnitConversion.distanceUnitFor(numbers);
                    break;
                default:
                    distanceUnitFor = category.preferredUnit();
                    break;
            }
            String label = distanceUnitFor != null ? distanceUnitFor.getLabel(getActivity()) : null;
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Each non-null value is appended and colored with its own track's color, since the
            // span covers only that value's characters.
            for (int i3 = 0; i3 < trackCount; i3 = i3 + 1) {
                if (numbers[i3] != null) {
                    String str;
                    if (numbers[i3] instanceof Byte) {
                        // Byte values are status markers, not stat values
                        str = numbers[i3].byteValue() != 2 ? "…" : null;
                    } else {
                        switch (category) {
                            case PRESSURE:
                                str = UnitConversion.formatPressure(numbers[i3].shortValue(), distanceUnitFor);
                                break;
                            case TEMPERATURE:
                                str = UnitConversion.formatTemperature(numbers[i3].byteValue(), distanceUnitFor);
                                break;
                            case DISTANCE:
                                str = UnitConversion.formatDistanceIn(numbers[i3].intValue(), distanceUnitFor);
                                break;
                            case SPEED:
                                str = UnitConversion.formatSpeed(numbers[i3].floatValue(), distanceUnitFor);
                                break;
                            case ISPEED:
                                str = UnitConversion.formatPace(numbers[i3].floatValue(), distanceUnitFor);
                                break;
                            case ALTITUDE:
                                str = UnitConversion.formatAltitude(numbers[i3].intValue(), distanceUnitFor);
                                break;
                            case ASCENT:
                                str = UnitConversion.formatAscent(numbers[i3].floatValue(), distanceUnitFor);
                                break;
                            case SLOPE:
                                str = UnitConversion.formatSlope(numbers[i3].floatValue());
                                break;
                            case DURATION:
                                str = UnitConversion.formatDurationShort(numbers[i3].intValue(), getActivity());
                                break;
                            case AREA:
                                str = UnitConversion.formatAreaValue(numbers[i3].longValue(), distanceUnitFor);
                                break;
                            case HEADING:
                                str = UnitConversion.formatHeading(numbers[i3].intValue());
                                break;
                            case ABS_TIME:
                                Pair unitizeValue = UnitConversion.formatValue(numbers[i3], Quantity.ABS_TIME, getActivity());
                                str = (String) unitizeValue.first;
                                // Absolute times supply their own unit text, which replaces the
                                // label chosen above.
                                label = (String) unitizeValue.second;
                                break;
                            case NONE:
                                str = numbers[i3].toString();
                                break;
                            default:
                                str = null;
                                break;
                        }
                    }
                    if (str != null) {
                        spannableStringBuilder.append(str);
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(this.tracks.get(i3).getColor()), spannableStringBuilder.length() - str.length(), spannableStringBuilder.length(), 0);
                        // Values are joined by a space when there is a unit and by a newline
                        // otherwise. For example, two tracks with speeds formatted as "12.3" and
                        // "14.0" give "12.3 14.0 " before the trim below.
                        if (distanceUnitFor != null) {
                            spannableStringBuilder.append(" ");
                        } else {
                            spannableStringBuilder.append("\n");
                        }
                    }
                }
            }
            // Removes the single trailing separator added after the last value; an empty builder
            // is left as is.
            if (spannableStringBuilder.length() > 0) {
                spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
            }
            // The TextViews are looked up once per tag and cached on it; getView sets a fresh tag
            // on each call, so the lookup repeats after each rebind.
            if (((stats_item)view.getTag()).title == null) {
                ((stats_item)view.getTag()).title = (TextView)view.findViewById(R.id.name);
                ((stats_item)view.getTag()).value = (TextView)view.findViewById(R.id.value);
                ((stats_item)view.getTag()).unit = (TextView)view.findViewById(R.id.unit);
            }
            ((stats_item)view.getTag()).value.setText(spannableStringBuilder, TextView.BufferType.EDITABLE);
            ((stats_item)view.getTag()).title.setText(stat.getShortLabel(getActivity()));
            // Shows the unit view only when a label exists; otherwise it is GONE, so it takes no
            // space in the cell.
            if (label != null) {
                if (((stats_item)view.getTag()).unit.getVisibility() != View.VISIBLE) {
                    ((stats_item)view.getTag()).unit.setVisibility(View.VISIBLE);
                }
                ((stats_item)view.getTag()).unit.setText(label);
            } else {
                ((stats_item)view.getTag()).unit.setVisibility(View.GONE);
            }
            // The caller treats this as seconds until the next refresh.
            return stat.getWindow();
        }
        return i;
    }

	@Override
	public int[] getTrackIds() {
		// Reads the ids stored by newInstance; it yields null when the fragment has no arguments.
		return getArguments() == null ? null : getArguments().getIntArray("trackIds");
	}
	
	@Override
	public void onTrackToggled(Track track, boolean isChecked) {
		// Only stores the flag on the track; the grid picks it up on the next onTrackChanged.
		track.setVisibleStats(isChecked);
	}

	public static StatsFragment forTrack(int trackId, boolean autoLoad) {
        return newInstance(new int[] {trackId}, autoLoad);
    }

    /**
     * autoLoad is set on the instance, not in the arguments Bundle. A fragment recreated by the
     * system therefore starts with the field's default of true.
     */
    public static StatsFragment newInstance(int[] trackIds, boolean autoLoad) {
        StatsFragment df = new StatsFragment();
        Bundle args = new Bundle();
        args.putIntArray("trackIds", trackIds);
        df.setArguments(args);
        df.autoLoad = autoLoad;
        return df;
    }
    
    public void showAddStatDialog(int menuId) {
    	// Passes this fragment's id so the dialog can find it again in the same fragment manager,
    	// including after recreation.
    	AddStatDialog asd = AddStatDialog.newInstance(getId(), menuId); 
    	asd.show(getParentFragmentManager(), "dialog");
    }
    
	/**
	 * Edits one of the fragment's three stat lists in place, chosen by the menu id it was created
	 * with. It needs the StatsFragment to be findable by id when onCreate runs.
	 */
	public static class AddStatDialog extends DialogFragment {
		public static AddStatDialog newInstance(int fragmentId, int menuItemId) {
            Bundle args = new Bundle();
            args.putInt("fragmentId", fragmentId);
            args.putInt("menuId", menuItemId);
            AddStatDialog f = new AddStatDialog();
            f.setArguments(args);
            return f;
        }
		
		StatsFragment fragment; 
		
		@Override
        public void onCreate(Bundle savedInstanceState) {
			Logger.debug("MyTrails", "AddStatDialog: onCreate " + AppUtil.describeBundle(savedInstanceState));
            super.onCreate(savedInstanceState);
            // Every later step dereferences this field, so a missing fragment would fail in
            // onCreateDialog.
            this.fragment = (StatsFragment) getParentFragmentManager().findFragmentById(getArguments().getInt("fragmentId"));
        }

		DragSortListView lv;
		
        @SuppressLint("NewApi")
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	Logger.debug("MyTrails", "AddStatDialog: onCreateDialog");
            View dragSortListView = getActivity().getLayoutInflater().inflate(R.layout.stat_select, null);
            final EditText filter = (EditText) dragSortListView.findViewById(R.id.filter);
        	this.lv = (DragSortListView) dragSortListView.findViewById(R.id.stat_list);
            this.lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            final MatrixCursor allStats = new MatrixCursor(new String[]{"_id"});
            final ArrayList<Stat> alreadySelectedStats;
            int implicitLastToast;
            final String prefName;
            final String prefActive;
            final CheckBox activeCheckBox;
            int dialogTitle;
			activeCheckBox = (CheckBox) dragSortListView.findViewById(R.id.activate);
        	// Picks the list to edit, the warning limit, the preference keys and the title. For
        	// the HUD the limit is the fragment's hudSize, for wear it is 10, and the main list
        	// has no effective limit and no activation checkbox.
        	switch (getArguments().getInt("menuId")) {
	        	case R.id.add_hud: 
	                alreadySelectedStats = this.fragment.hudStats; 
	                activeCheckBox.setText(R.string.prefs_show_hud);
	                implicitLastToast = this.fragment.hudSize;
	                prefName = "stats_list_hud"; 
	                prefActive = "show_hud";
	                dialogTitle = R.string.edit_hud;
	        		break;
	        	case R.id.add_wear:
	        		alreadySelectedStats = this.fragment.wearStats;
	        		activeCheckBox.setText(R.string.prefs_extended_notification);
	        		implicitLastToast = 10;
	        		prefName = "stats_list_wear";
	        		prefActive = "extended_notification";
	        		dialogTitle = R.string.edit_wear;
	        		break;
	        	default:
	        		alreadySelectedStats = this.fragment.statsList;
	        		activeCheckBox.setVisibility(View.GONE);
	        		implicitLastToast = Integer.MAX_VALUE;
	        		prefName = "stats_list";
	        		prefActive = null;
	        		dialogTitle = R.string.stats_add_title;
	        		break;
	        	
        	}
        	// The checkbox starts from the stored flag, true when unset; the main stats list has
        	// no such flag.
        	if (prefActive != null) { 
        		activeCheckBox.setChecked(this.fragment.prefs.getBoolean(prefActive, true));
        	}
        	// Cursor rows hold stat ordinals as "_id": the already chosen stats come first in
        	// their saved order, then every other stat in enum order. Each stat thus appears once
        	// when the chosen list has no duplicates.
        	for (Stat st : alreadySelectedStats) {
        		allStats.newRow().add(st.ordinal());
        	}
        	for (Stat st : Stat.values()) {
        		if (!alreadySelectedStats.contains(st)) {
        			allStats.newRow().add(st.ordinal());
        		}
        	}
        	
        	// Maps each cursor row back to its Stat by ordinal and builds a two-line row from the
        	// labels and preferred unit.
        	final com.mobeta.android.dslv.DragSortCursorAdapter listAdapter = new com.mobeta.android.dslv.DragSortCursorAdapter(getActivity(), allStats) { 
        		public LayoutInflater inflater;
        		
        		@Override
                public void bindView(View view, Context context, Cursor cursor) {
        			Stat thisStat = Stat.values()[cursor.getInt(0)]; 
        			String thisPrimaryText = thisStat.getLabel(context);
        			((TextView)view.findViewById(android.R.id.text1)).setText(thisPrimaryText);
        			// The short label is added only when it differs from the full label, for
        			// example "Short | HUD | unit".
        			String thisSecondaryText = "";
        			if (!thisStat.getShortLabel(context).equals(thisPrimaryText)) {
        				thisSecondaryText += thisStat.getShortLabel(context) + " | ";
        			}
        			thisSecondaryText +=  thisStat.getHudLabel(context); 
        			String unit = thisStat.getCategory().preferredLabel(context);
        			if (unit != null) {
        				thisSecondaryText += " | " + unit;
        			}
        			((TextView)view.findViewById(android.R.id.text2)).setText(thisSecondaryText);
        			// The filter tag holds the accent-stripped query. Rows containing it in either
        			// line get a blue outline instead of being hidden, and the match is a plain
        			// contains.
        			String strippedFilter = (String)filter.getTag();
        			if (strippedFilter != null && (AppUtil.stripAccents(thisPrimaryText).contains(strippedFilter) || AppUtil.stripAccents(thisSecondaryText).contains(strippedFilter))) {
        				view.setBackgroundResource(R.drawable.blue_outline);
        			} else {
        				view.setBackgroundResource(0);
        			}
        		}

        		@Override
        		public View newView(Context context, Cursor cursor, ViewGroup parent) {
        			// The inflater is fetched once and reused for every row this adapter creates.
        			if (this.inflater == null) {
        				this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			}
        			return this.inflater.inflate(R.layout.checked_draggable_2line, parent, false);
        		}
        	};
        	this.lv.setAdapter(listAdapter);
        	// Each edit stores the stripped query, or null when empty, and rebinds all rows so the
        	// outlines follow the text.
        	filter.addTextChangedListener(new TextWatcher() {
        		@Override
        		public void afterTextChanged(Editable s) {
        			if (TextUtils.isEmpty(s)) {
        				filter.setTag(null);
        			} else {
        				filter.setTag(AppUtil.stripAccents(s.toString()));
        			}
        			listAdapter.notifyDataSetChanged();
        		} 

        		@Override
        		public void beforeTextChanged(CharSequence s, int start,
        				int count, int after) {
        		}

        		@Override
        		public void onTextChanged(CharSequence s, int start, int before,
        				int count) {
        		}
        	});
            
            // Checks the first N list positions, where N is the number of already chosen stats,
            // because those rows were placed first in the cursor.
            for (int selected=0; selected<Stat.values().length; selected++) {
                this.lv.setItemChecked(selected, selected < alreadySelectedStats.size());
            }
            // Copied into a final local so the click listener below can read it.
            final int Hint = implicitLastToast;
            this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Going over the limit only shows a long toast naming the limit; the extra
                    // check is kept.
                    if (AddStatDialog.this.lv.getCheckedItemCount() > Hint) {
                        Toast.makeText(AddStatDialog.this.getActivity(), AddStatDialog.this.getString(R.string.stats_select_too_many, new Object[]{Integer.valueOf(Hint)}), 1).show();
                    }
                }
            });
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setView(dragSortListView).setTitle(dialogTitle).setNegativeButton(android.R.string.cancel, null);
            // Only pro users can save; others get a positive button that opens the purchase flow
            // instead.
            if (MyTrailsApp.isPro()) {
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Rebuilds the fragment's own list object in place, so the grid adapter
                    	// and contains checks see the new choice without reassignment.
                    	alreadySelectedStats.clear();
                        SparseBooleanArray checked = AddStatDialog.this.lv.getCheckedItemPositions();
                        for (int i=0; i<Stat.values().length; i++) {
                            if (checked.get(i)) {
                                // getCursorPosition translates a list position, which may have
                                // changed through dragging, into the cursor row it shows. The
                                // order of checked positions therefore becomes the saved order.
                                allStats.moveToPosition(listAdapter.getCursorPosition(i));
                                alreadySelectedStats.add(Stat.values()[allStats.getInt(0)]);
                            }
                        }
                        // The list is saved under its own key, then the grid is rebound to redraw
                        // cells and badges.
                        AddStatDialog.this.fragment.saveStatList(alreadySelectedStats, prefName);
                        AddStatDialog.this.fragment.adapter.notifyDataSetChanged();
                        if (prefActive != null) {
                        	AddStatDialog.this.fragment.prefs.edit().putBoolean(prefActive, activeCheckBox.isChecked()).apply();
                    	}
                    }
                });
            } else {
                dialog.setPositiveButton(R.string.available_in_pro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PurchaseActivity.launchPurchase(AddStatDialog.this.getActivity(), "pro.pe");
                    }
                });
            }
            return dialog.create();
        }
    }
    
    /**
     * The same objects live for the fragment's lifetime; the grid adapter and AddStatDialog keep
     * references to them rather than copies.
     */
    ArrayList<Stat> statsList = new ArrayList<Stat>();
	ArrayList<Stat> hudStats = new ArrayList<Stat>();
	ArrayList<Stat> wearStats = new ArrayList<Stat>(); 
	
	/**
	 * Appends to list the stats named in the stored comma-separated value, but only for pro users.
	 * Unknown names are logged and skipped. Otherwise it appends defaultList and marks the result
	 * dirty. The incoming dirty flag is passed through, so calls can be chained.
	 */
	public static boolean loadStatList(boolean dirty, String prefs_name, ArrayList<Stat> list, SharedPreferences prefs, Stat... defaultList) {
   		String custom = prefs.getString(prefs_name, null);
    	if (custom != null && MyTrailsApp.isPro()) {
    		StringTokenizer tok = new StringTokenizer(custom, ",");
			while (tok.hasMoreTokens()) {
				String token = tok.nextToken();
				try {
					list.add(Stat.valueOf(token));
				} catch (IllegalArgumentException e) {
					Logger.debugWithThrowable("MyTrails", "StatsFragment: StatsFragment no such stat: " + token, e);
				}
			}
    	} else {
    		Collections.addAll(list, defaultList);
    		dirty = true;
    	}
    	return dirty;
    }
	
	public void loadStatLists() {
    	boolean dirty = false;
    	// Each call carries the dirty flag forward, so a save happens when any one of the three
    	// lists fell back to defaults.
    	dirty = loadStatList(dirty, "stats_list", this.statsList, this.prefs, Stat.ALTITUDE_CUR, Stat.SPEED_CUR, Stat.CSPEED_AVG_MOV, Stat.SPEED_MAX, Stat.CSPEED_AVG_TOT, Stat.ALTITUDE_MIN, Stat.ALTITUDE_MAX, Stat.ALTITUDE_CUM_P, Stat.DISTANCE_TOT, Stat.DURATION_TOT, Stat.DURATION_MOV, Stat.TIME_START, Stat.TIME_CUR, Stat.GPS_ACCURACY_H, Stat.GPS_SATELLITES, Stat.BEARING_GPS);
    	dirty = loadStatList(dirty, "stats_list_hud", this.hudStats, this.prefs, DEFAULT_HUD_STATS);
    	dirty = loadStatList(dirty, "stats_list_wear", this.wearStats, this.prefs, DEFAULT_WEAR_STATS);
    	// For a non-pro user all three lists use defaults and dirty is true, but saveStatLists
    	// writes nothing for them.
    	if (dirty) {
    		this.saveStatLists();
    	}
    }
	
	/**
	 * Writes each stat's enum name followed by a comma under pref_name; loadStatList reads it back
	 * with a comma StringTokenizer, which skips empty tokens.
	 */
	public void saveStatList(ArrayList<Stat> stats, String pref_name) {
	    StringBuilder sb = new StringBuilder();
	    for (Stat stat : stats) {
	        sb.append(stat.name());
	        sb.append(',');
	    }
	    if (sb.length() != 0) {
	        sb.substring(0, sb.length() - 1);
	    }
	    prefs.edit().putString(pref_name, sb.toString()).apply();
	}
	
	/**
	 * Writes all three lists only for pro users; for others this is a no-op.
	 */
	public void saveStatLists() {
		if (MyTrailsApp.isPro()) {
			saveStatList(statsList, "stats_list");
			saveStatList(hudStats, "stats_list_hud");
			saveStatList(wearStats, "stats_list_wear");
		}
    }
	
	/**
	 * Created with the looper of the thread that constructs the fragment; both timed and posted
	 * updates run there.
	 */
	Handler handler = new Handler();
	/**
	 * Shared by timed refreshes and onStatsComputed, and by removeCallbacks in onTrackChanged,
	 * which needs this exact instance to cancel a pending run.
	 */
	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				onTrackChanged();
			} catch (Throwable t) {
				Logger.error("MyTrails", "StatsFragment: This can happen when stat calculations end after view is removed", t);
			}
		}
	};
	
	@Override
	public void onTrackChanged() {
		// Starts at Integer.MAX_VALUE so that cells returning no window leave it unchanged; if no
		// cell has a window, nothing is scheduled.
		int delay = Integer.MAX_VALUE;
    	if (this.grid != null) {	
    		// Walks the visible grid children only, taking the smallest window among them as the
    		// next delay in seconds.
    		int n = this.grid.getChildCount()-1;
    		while (n >= 0) {
    			int tmp = updateStatView(this.grid.getChildAt(n));
    			if (tmp < delay) delay = tmp;
    			n--;
    		}
    	}
    	if (delay < Integer.MAX_VALUE) {
			// Removing the pending run first keeps at most one timed update queued. With windows of 1
			// and 5 seconds, the next run comes in 1000 ms.
			handler.removeCallbacks(updateRunnable);
			handler.postDelayed(updateRunnable, delay*1000);
		}
    }
	
	@Override
	public void onStatsComputed() {
		// Posting, instead of calling onTrackChanged directly, runs the update on the handler's
		// thread. A runnable of its own: a pass of onTrackChanged still running when the stats end
		// removes updateRunnable to reschedule it, which would drop this update.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateRunnable.run();
			}
		});
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.debug("MyTrails", "StatsFragment: onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
    
	@Override
	public void onAttach(Activity activity) {
		Logger.debug("MyTrails", "StatsFragment: onAttach " + activity);
		// Preferences and the stat lists must be ready before any view is built, because refresh
		// hands statsList to the adapter.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		try {
			// hud_size is stored as a string, so it is parsed here; a bad value is logged and the
			// field keeps its previous value.
			this.hudSize = Integer.parseInt(this.prefs.getString("hud_size", "3"));
		} catch (NumberFormatException e) {
			Logger.error("MyTrails", "StatsFragment: onAttach", e);
		}
		loadStatLists();
		super.onAttach(activity);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Logger.debug("MyTrails", "StatsFragment: onCreate");
    	super.onCreate(savedInstanceState);
    	MyTrailsApp.getInstance().finishCreating();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Logger.debug("MyTrails", "StatsFragment: onCreateView");
    	
    	// Returns an empty FrameLayout; when autoLoad is false, the grid is filled later by a
    	// refresh call from the page.
    	FrameLayout frameLayout = new FrameLayout(inflater.getContext());
    	if (this.autoLoad) {
    		refresh(frameLayout, inflater);
    	}
    	return frameLayout;
    }
    
    @Override
    public void onDestroyView() {
    	Logger.debug("MyTrails", "StatsFragment: onDestroyView");
    	// Nulling the grid makes onTrackChanged skip the view walk and lets refresh inflate a new
    	// grid when the view returns.
    	this.grid = null;
    	super.onDestroyView();
    }
    
    @Override
    public void refresh(FrameLayout container, LayoutInflater localContext) {
    	Logger.debug("MyTrails", "StatsFragment: loadNow");
    	this.autoLoad = true;
    	if (this.grid == null) {
	    	if (container == null) {
	    		container = (FrameLayout) getView();
	    	}
	    	localContext.inflate(R.layout.stats_fragment, container, true);
	    	this.bindView(container);
	        this.grid = (GridView)container.findViewById(R.id.grid);
	        // Backed by statsList itself, so changes to that list show after notifyDataSetChanged
	        // without a new adapter.
	        this.adapter = new ArrayAdapter<Track.Stat>(getActivity(), R.layout.stat, R.id.name, this.statsList) {
	        	@Override
	        	public View getView(int position, View convertView, ViewGroup parent) {
	        		View view = super.getView(position, convertView, parent);
	        		Stat stat = StatsFragment.this.statsList.get(position);
	        		// Each bind puts a new tag holding the stat for this position; updateStatView
	        		// reads the stat from it.
	        		view.setTag(new stats_item(stat));
	        		// In the Stats activity for pro users, a cell in the HUD or wear list gets the
	        		// selected frame and a badge for H, W or both; in every other case the badge
	        		// is left untouched.
	        		if ( getActivity() instanceof Stats && MyTrailsApp.isPro() ) {
	        			boolean hud = StatsFragment.this.hudStats.contains(stat);
	        			boolean wear = StatsFragment.this.wearStats.contains(stat);
	        			((ViewGroup)view).getChildAt(0).setBackgroundResource(hud || wear ? R.drawable.stat_frame_selected : R.drawable.stat_frame);
	        			if (hud || wear) {
	        				TextView badge = (TextView)view.findViewById(R.id.badge);
	        				badge.setVisibility(View.VISIBLE);
	        				if (hud && wear) {
	        					badge.setText(R.string.badge_h_w);
	        				} else if (hud) {
	        					badge.setText(R.string.badge_h);
	        				} else {
	        					badge.setText(R.string.badge_w);
	        				}
	        			} else {
	        				view.findViewById(R.id.badge).setVisibility(View.GONE);
	        			}
	        		}
	        		updateStatView(view);
					return view;
	        	}
	        };
	        this.grid.setAdapter(this.adapter);
	        // Short clicks name the stat in a toast; long clicks, which edit the HUD list, are
	        // wired only in the Stats activity.
	        this.grid.setOnItemClickListener(this);
	        if ( getActivity() instanceof Stats ) {
	        	this.grid.setOnItemLongClickListener(this);
	        }
	        // Runs after the adapter is set, so the first onTrackChanged can find the new cells.
	        this.connectToTracks();
    	}
    }
    
    /**
     * Per-cell tag holding the cell's stat and its three TextViews, which updateStatView fills in
     * on first use.
     */
    static class stats_item {
        
		stats_item(Stat s) {
			stat = s;
        }
    	
		TextView title, value, unit;	
    	Track.Stat stat;
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The stat is looked up through the adapter by the clicked position; the 0 duration is a
        // short toast.
        Toast.makeText(getActivity(), this.adapter.getItem(arg2).getLabel(getActivity()), 0).show();
	}

    /**
     * For pro users it toggles the stat in the HUD list. When the list is already at hudSize, the
     * oldest entry is dropped first, so with hudSize 3 and [A, B, C], long-pressing D gives [B, C,
     * D].
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        if (MyTrailsApp.isPro()) {
        	Stat stat = this.adapter.getItem(arg2);
            if (this.hudStats.contains(stat)) {
                this.hudStats.remove(stat);
            } else {
                if (this.hudStats.size() >= this.hudSize) {
                	this.hudStats.remove(0);
                }
                this.hudStats.add(stat);
            }
            saveStatLists();
            this.adapter.notifyDataSetChanged();
        }
		// Shows the HUD hint for at most five long clicks, counting them in
		// "stats_list_hud_prompt"; non-pro users still see it.
		if (this.prefs.getInt("stats_list_hud_prompt", 0) < 5) {
        	Toast.makeText(getActivity(), R.string.edit_hud_prompt, 0).show();
        	this.prefs.edit().putInt("stats_list_hud_prompt", this.prefs.getInt("stats_list_hud_prompt", 0) + 1).apply();
        }
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
	}

    @Override
    public void onTrackLoaded(TrackReadOnly arg0) {
    	Logger.debug("MyTrails", "StatsFragment: onTrackLoaded " + arg0);
    	// The reconnect runs on the UI thread because it rebuilds views in trackContainer.
    	if (!this.ignoreTrackLoads) {
    		getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectToTracks();
				}    			
            });
    	}
	}

	@Override
	public void onTrackUnloaded(TrackReadOnly track) {
	}
}
