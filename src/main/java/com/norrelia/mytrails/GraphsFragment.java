/*
 * Plots one or more tracks as line series on a zoomable XYPlot, with the x axis picked from
 * DomainMode and the y axis from RangeMode through two spinners. refresh inflates and styles the
 * plot once, then wires the spinners through setSeriesSpinners, which restores the saved axes and
 * calls updateGraph. updateGraph rebuilds everything from scratch: series, tick formats, axis
 * labels, per-track check boxes, an optional touch marker, and whether the plot, the empty text or
 * the pro notice is shown. Spinner picks, track toggles, loaded tracks and handle results all lead
 * back to it, and onStop saves the chosen axes by name.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlotZoomPan;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.norrelia.mytrails.iap.PurchaseActivity;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.model.Track;
import com.norrelia.mytrails.model.TrackReadOnly;
import com.norrelia.mytrails.model.TouchResult;
import com.norrelia.mytrails.uiutil.BundleCallback;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

public class GraphsFragment extends TrackListenerFragment implements
        TrackOverviewFragment.PageRefreshListener, AdapterView.OnItemSelectedListener, BundleCallback {

    /**
     * Null until refresh inflates it and again after onDestroyView; refresh treats a non-null plot
     * as already built and returns early.
     */
    XYPlotZoomPan plot;
    /**
     * Defaults to true; newInstanceForTracks may set it false so onCreateView leaves the view
     * empty until refresh is called. Being a plain field, it is not kept in the arguments bundle.
     */
    boolean needsLoad = true;
    /**
     * Constant order is the y spinner's item order, since positions map back through
     * values()[position]; proOnly marks modes shown locked to non-pro users.
     */
    public enum RangeMode {
        SPEED(false), ALTITUDE(false), CSPEED(true), MAV_SPEED(true), DISTANCE(false), ASCENT(true), SLOPE(true), GPS_ACCURACY(false), PRESSURE(true), TEMPERATURE(true), ALTIMETER(true);

        /**
         * Filled on first use and never cleared, so later calls return the first lookup whatever
         * context they pass.
         */
        private String cachedLabel = null;
        private static String cachedLabels[];

        boolean proOnly;

        private RangeMode(boolean proOnly) {
            this.proOnly = proOnly;
        }

        public String getLabel(Context context) {
            if (cachedLabel == null) {
                // Looks up a string resource named like graph_label_SLOPE; when none exists the id
                // is 0 and the constant name itself becomes the label.
                int id = context.getResources().getIdentifier("graph_label_" + name(), "string", context.getPackageName());
                if (id != 0)
                    cachedLabel = (String) context.getText(id);
                else
                    cachedLabel = name();
            }
            return cachedLabel;
        }

        public static String[] getLabels(Context context) {
            // Built once for all constants and shared by every later caller, including both
            // spinner adapters.
            if (cachedLabels == null) {
                RangeMode[] values = RangeMode.values();
                cachedLabels = new String[values.length];
                for (int i = 0; i < values.length; i++)
                    cachedLabels[i] = values[i].getLabel(context);
            }
            return cachedLabels;
        }

    };

    /**
     * Same label scheme as RangeMode, with order giving the x spinner's items; only DISTANCE is
     * pro-only here.
     */
    public enum DomainMode {
        TIME(false), DISTANCE(true), INDEX(false);

        private String cachedLabel = null;
        private static String cachedLabels[];

        boolean proOnly;

        private DomainMode(boolean proOnly) {
            this.proOnly = proOnly;
        }

        public String getLabel(Context context) {
            if (cachedLabel == null) {
                int id = context.getResources().getIdentifier("graph_label_" + name(), "string", context.getPackageName());
                if (id != 0)
                    cachedLabel = (String) context.getText(id);
                else
                    cachedLabel = name();
            }
            return cachedLabel;
        }

        public static String[] getLabels(Context context) {
            if (cachedLabels == null) {
                DomainMode[] values = DomainMode.values();
                cachedLabels = new String[values.length];
                for (int i = 0; i < values.length; i++)
                    cachedLabels[i] = values[i].getLabel(context);
            }
            return cachedLabels;
        }
    };
    /**
     * Set by setSeriesSpinners, either from the activity's action bar or from this fragment's own
     * layout; updateGraph and onStop read their selected positions.
     */
    Spinner xSpinner;
    Spinner ySpinner;
    /**
     * Assigned in onAttach, which runs before setSeriesSpinners reads the saved axes from it.
     */
    public SharedPreferences prefs;

    /**
     * Spinner adapter whose drop-down rows are enabled only when the pairing they would produce
     * has data in at least one track.
     */
    class AxisSpinnerAdapter extends ArrayAdapter<String> {

        private boolean domainAxis = true;

        public AxisSpinnerAdapter(Context context, int layout, String[] labels, boolean domainAxis) {
            super(context, layout, labels);
            this.domainAxis = domainAxis;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // A row's position supplies this adapter's axis and the other spinner's current
            // selection supplies the other one; for the y adapter, row 3 pairs MAV_SPEED with
            // whatever domain is selected now.
            DomainMode domain = DomainMode.values()[domainAxis ? position : xSpinner.getSelectedItemPosition()];
            RangeMode range = RangeMode.values()[domainAxis ? ySpinner.getSelectedItemPosition() : position];
            boolean hasData = false;
            for (Track track : collectTracks()) {
                if (track.createSeries(domain, range) != null) {
                    hasData = true;
                    break;
                }
            }
            // The pro lock wins over the data check, and only the axis this adapter owns is tested
            // for proOnly.
            if (!MyTrailsApp.isPro() && ((domainAxis && domain.proOnly) || (!domainAxis && range.proOnly))) {
                view.setEnabled(false);
                ((TextView)view).append(" " + getString(R.string.graph_pro));
            } else {
                view.setEnabled(hasData);
                if (!hasData)
                    ((TextView) view).append(" " + getString(R.string.graph_no_data));
            }
            return view;
        }

    }

    /**
     * Rebuilds the whole plot from the current spinner choices; without a track container it does
     * nothing.
     */
    private void updateGraph() {
    	if (trackContainer == null)
    		return;
        // Series, markers and check boxes are all cleared first, so repeated calls do not stack
        // duplicates.
        plot.clear();
        plot.removeMarkers();

        trackContainer.removeAllViews();

        FragmentActivity activity = getActivity();
        ArrayList<Track> tracks = collectTracks();
        DomainMode domain = DomainMode.values()[xSpinner.getSelectedItemPosition()];
        RangeMode range = RangeMode.values()[ySpinner.getSelectedItemPosition()];
        plot.setDomainLabel(domain.getLabel(activity));
        plot.getDomainLabelWidget().position(PixelUtils.dpToPix(0), XLayoutStyle.RELATIVE_TO_CENTER, PixelUtils.dpToPix(0), YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
                AnchorPosition.LEFT_BOTTOM);
        switch (domain) {
        case TIME:
            plot.setDomainValueFormat(timeFormat);
            break;
        case DISTANCE:
            plot.setDomainValueFormat(distanceFormat);
            break;
        case INDEX:
            plot.setDomainValueFormat(indexFormat);
            break;
        }
        // DISTANCE and GPS_ACCURACY set no unit, so their label is the plain mode name.
        Format rangeValueFormat = null;
        String rangeLabelUnit = null;
        switch (range) {
        case SPEED:
        case CSPEED:
        case MAV_SPEED:
            rangeValueFormat = speedFormat;
            rangeLabelUnit = UnitConversion.Quantity.SPEED.preferredLabel(getActivity());
            break;
        case ALTITUDE:
        case ALTIMETER:
            rangeValueFormat = altitudeFormat;
            rangeLabelUnit = UnitConversion.Quantity.ALTITUDE.preferredLabel(getActivity());
            break;
        case DISTANCE:
            rangeValueFormat = distanceOrAccuracyFormat;
            break;
        case ASCENT:
            rangeValueFormat = ascentFormat;
            rangeLabelUnit = UnitConversion.Quantity.ASCENT.preferredLabel(getActivity());
            break;
        case SLOPE:
            rangeValueFormat = NumberFormat.getIntegerInstance();
            rangeLabelUnit = UnitConversion.Quantity.SLOPE.preferredLabel(getActivity());
            break;
        case GPS_ACCURACY:
            rangeValueFormat = distanceOrAccuracyFormat;
            break;
        case PRESSURE:
            rangeValueFormat = pressureFormat;
            rangeLabelUnit = UnitConversion.Quantity.PRESSURE.preferredLabel(getActivity());
            break;
        case TEMPERATURE:
            rangeValueFormat = temperatureFormat;
            rangeLabelUnit = UnitConversion.Quantity.TEMPERATURE.preferredLabel(getActivity());
            break;
        }
        plot.setRangeValueFormat(rangeValueFormat);
        // With a unit the label comes from graph_label_name_unit filled with the mode label and
        // the unit label; without one it is the mode label alone.
        String rangeLabel = (rangeLabelUnit == null) ? range.getLabel(activity) : getString(
                R.string.graph_label_name_unit, range.getLabel(activity), rangeLabelUnit);
        plot.setRangeLabel(rangeLabel);

        for (Track track : tracks) {
            XYSeries series = track.createSeries(domain, range);
            // A lone track is drawn even when its graph visibility flag is off; with several
            // tracks only the ones whose flag is on are drawn.
            if (series != null && (track.isVisibleGraphs() || tracks.size() == 1)) {
                LineAndPointFormatter fmt = new LineAndPointFormatter(Integer.valueOf(track.getColor()), null, null, null);
                plot.addSeries(series, fmt);
            }
            // Several tracks get a check box each, enabled by whether a series exists; a single
            // track instead gets this fragment as its listener.
            if (tracks.size() > 1) {
                addTrackCheckBox(track, series != null, track.isVisibleGraphs());
            } else if (tracks.size() == 1) {
                tracks.get(0).addListener(this);
            }
        }
        
        // A touchResult in the arguments, possibly merged in by handle, marks the touched point
        // with a vertical marker on the x axis.
        TouchResult touchResult = null;
        if (getArguments() != null) {
	    	touchResult = getArguments().getParcelable("touchResult");
        }
    	if (touchResult != null) {
    		TrackManager.CachedTrack cachedTrack = TrackManager.getInstance().getCachedTrack(touchResult.trackId);
            if (cachedTrack != null && cachedTrack.track != null) {
            	TrackReadOnly track = cachedTrack.track;
            	// The marker is added only when updateFromTrack returns true, and its position
            	// uses the current domain's units.
            	if (touchResult.updateFromTrack(track))
	    			switch (domain) {
	    			case TIME:
	                    // timeFromStart is divided by 1000 to match the TIME axis values, so 90000
	                    // becomes 90.
	                    plot.addMarker(new XValueMarker(touchResult.timeFromStart / 1000, timeFormat.format(touchResult.timeFromStart / 1000)));
	    				break;
	    			case DISTANCE:
	                    plot.addMarker(new XValueMarker(touchResult.distanceFromStart, distanceFormat.format(touchResult.distanceFromStart)));
	    				break;
	    			case INDEX:
	                    plot.addMarker(new XValueMarker(touchResult.index, indexFormat.format(touchResult.index)));
	    				break;
	    			}
            }
		}
        // Runs after the loop, so it drops whichever child view was added to the container last.
        if (trackContainer.getChildCount() > 0)
        	trackContainer.removeViewAt(trackContainer.getChildCount() - 1);

        // Exactly one of plot, emptyView and proView ends up visible, and a locked pro axis takes
        // precedence over having data.
        if (!MyTrailsApp.isPro() && (domain.proOnly || range.proOnly)) {
            plot.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            proView.setVisibility(View.VISIBLE);
        } else {
            proView.setVisibility(View.GONE);
            // The plot is redrawn only when at least one series was added.
            if (plot.getSeriesSet().size() > 0) {
                plot.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                plot.redraw();
            } else {
                plot.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tick label formats used by the plot; each implements only format, and parseObject always
     * returns null, so none of them can parse text back.
     */
    Format timeFormat = new Format() {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // The value is truncated to an int before formatting, so 95.7 is shown as 95.
            buffer.append(UnitConversion.formatDurationShort(((Number) object).intValue(), getActivity()));
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    };

    Format distanceFormat = new Format() {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            buffer.append(UnitConversion.formatDistance(((Number) object).intValue(), getActivity()));
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    };

    Format indexFormat = NumberFormat.getIntegerInstance();

    Format speedFormat = new Format() {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // Speed keeps the float value and uses the preferred speed unit rather than
            // truncating.
            buffer.append(UnitConversion.formatSpeed(((Number) object).floatValue(), UnitConversion.Quantity.SPEED.preferredUnit()));
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    };

    Format altitudeFormat = new Format() {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            buffer.append(UnitConversion.formatAltitude(((Number) object).intValue(), UnitConversion.Quantity.ALTITUDE.preferredUnit()));
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    };

    /**
     * Shared by the DISTANCE and GPS_ACCURACY range modes; like distanceFormat, it truncates to an
     * int.
     */
    Format distanceOrAccuracyFormat = new Format() {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            buffer.append(UnitConversion.formatDistance(((Number) object).intValue(), getActivity()));
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    };

    Format ascentFormat = new Format() {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            buffer.append(UnitConversion.formatAscent(((Number) object).floatValue(), UnitConversion.Quantity.ASCENT.preferredUnit()));
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    };
    
    Format pressureFormat = new Format() {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            buffer.append(UnitConversion.formatPressure(((Number) object).floatValue(), UnitConversion.Quantity.PRESSURE.preferredUnit()));
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    };

    Format temperatureFormat = new Format() {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            buffer.append(UnitConversion.formatTemperature(((Number) object).floatValue(), UnitConversion.Quantity.TEMPERATURE.preferredUnit()));
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    };

    TextView emptyView;
    TextView proView;

    public static GraphsFragment newInstance(int trackId, boolean loadNow) {
        // Wraps a single id in an array, so one code path serves one or many tracks.
        return newInstanceForTracks(new int[] { trackId }, loadNow);
    }

    public static GraphsFragment newInstanceForTracks(int[] trackIds, boolean loadNow) {
        GraphsFragment frag = new GraphsFragment();
        Bundle args = new Bundle();
        args.putIntArray("trackIds", trackIds);
        frag.setArguments(args);
        frag.needsLoad = loadNow;
        return frag;
    }

    @Override
    public void onTrackToggled(Track track, boolean isChecked) {
        track.setVisibleGraphs(isChecked);
        if (!isChecked) {
            XYSeries selectedSeries = null;
            // find the series to remove
            for (XYSeries series : plot.getSeriesSet()) {
                // Every series on the plot is cast to Track.Series, so this relies on each series
                // coming from Track.createSeries.
                if (((Track.Series) series).getTrackId() == track.getId()) {
                    selectedSeries = series;
                    break;
                }
            }
            if (selectedSeries != null)
                plot.removeSeries(selectedSeries);
        } else
            updateGraph();
        return;
    }

    /**
     * Installs adapters on both spinners, restores the saved axes, attaches the listeners and then
     * draws at once. prefs must already be set.
     */
    public void setSeriesSpinners(Spinner xSpinner, Spinner ySpinner) {
    	Logger.debug("MyTrails", "GraphsFragment: setSeriesSpinners " + xSpinner + " - " + ySpinner);
        this.xSpinner = xSpinner;
        this.ySpinner = ySpinner;
        ArrayAdapter<String> adapter = new AxisSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, DomainMode.getLabels(getActivity()), true);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        xSpinner.setAdapter(adapter);
        adapter = new AxisSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, RangeMode.getLabels(getActivity()), false);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ySpinner.setAdapter(adapter);
        // Saved names fall back to TIME and ALTITUDE; valueOf throws IllegalArgumentException for
        // a name that is not a constant.
        xSpinner.setSelection(DomainMode.valueOf(prefs.getString("graph_x", DomainMode.TIME.name())).ordinal());
        ySpinner.setSelection(RangeMode.valueOf(prefs.getString("graph_y", RangeMode.ALTITUDE.name())).ordinal());
        xSpinner.setOnItemSelectedListener(this);
        ySpinner.setOnItemSelectedListener(this);
        updateGraph();
    }

    @Override
    public void onTrackChanged() {
        // Only redraws a plot that is currently shown, and does nothing once onDestroyView has
        // cleared it.
        if (plot != null && plot.getVisibility() == View.VISIBLE)
            plot.redraw();
    }

    @Override
    public void refresh(FrameLayout parent, LayoutInflater inflater) {
        Logger.debug("MyTrails", "GraphsFragment: loadNow " + getActivity());
        needsLoad = true;
        if (plot != null)
            return;

        if (parent == null) {
            parent = (FrameLayout) getView();
        }
        inflater.inflate(R.layout.graphs_fragment, parent, true);

        plot = (XYPlotZoomPan) parent.findViewById(R.id.plot);

        // allow zooming
        plot.setZoomEnabled(true);

        // tick spacing of 60dp on both axes
        plot.setDomainStep(XYStepMode.INCREMENT_BY_PIXELS, PixelUtils.dpToPix(60));
        plot.setRangeStep(XYStepMode.INCREMENT_BY_PIXELS, PixelUtils.dpToPix(60));

        // get rid of the legend
        plot.getLegendWidget().setVisible(false);

        // transparent general background
        plot.getGraphWidget().setBackgroundPaint(null);
        plot.getGraphWidget().setGridBackgroundPaint(null);
        plot.getGraphWidget().setMarginRight(PixelUtils.dpToPix(4));
        plot.getGraphWidget().setMarginTop(PixelUtils.dpToPix(4));
        plot.setBackgroundPaint(null);
        plot.setBorderPaint(null);

        plot.getGraphWidget().getRangeLabelPaint().setTextSize(PixelUtils.dpToPix(11));
        plot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(PixelUtils.dpToPix(11));
        plot.getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.dpToPix(11));
        plot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(PixelUtils.dpToPix(11));
        plot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(11));
        plot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(11));
        
        plot.getGraphWidget().setDomainAxisPosition(true, false, (int) PixelUtils.dpToPix(4), "1 day 2h");
        plot.getGraphWidget().setRangeAxisPosition(true, false, (int) PixelUtils.dpToPix(4), "30000");

        emptyView = (TextView) parent.findViewById(android.R.id.empty);
        proView = (TextView) parent.findViewById(R.id.pro);
        // Tapping the pro notice starts the purchase flow from the current activity.
        proView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseActivity.launchPurchase(getActivity(), "pro.pe");
            }
        });

        bindView(parent);
        // Under Graphs the activity supplies spinners in its action bar, so the layout's own
        // spinner row is hidden; elsewhere the layout's spinners are used.
        if (getActivity() instanceof Graphs)
            parent.findViewById(R.id.series_container).setVisibility(View.GONE);
        else
            setSeriesSpinners((Spinner) parent.findViewById(R.id.x), (Spinner) parent.findViewById(R.id.y));
    }

    @Override
    public void handle(Bundle result) {
        if (getArguments() == null)
            return;
        if (result != null)
            getArguments().putAll(result);
        updateGraph();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "GraphsFragment: onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.debug("MyTrails", "GraphsFragment: onAttach " + activity);
        // Set here, ahead of onCreateView, so any setSeriesSpinners call can read the saved axes.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("MyTrails", "GraphsFragment: onCreate");
        super.onCreate(savedInstanceState);
        MyTrailsApp.getInstance().finishCreating();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("MyTrails", "GraphsFragment: onCreateView");
        // An empty FrameLayout is returned even when loading is deferred, so refresh can inflate
        // into getView() later.
        FrameLayout parent = new FrameLayout(inflater.getContext());
        if (needsLoad)
            refresh(parent, inflater);
        return parent;
    }

    @Override
    public void onDestroyView() {
        Logger.debug("MyTrails", "GraphsFragment: onDestroyView");
        // Clearing plot lets a later refresh rebuild the view and makes onTrackChanged skip
        // redraws.
        plot = null;
        super.onDestroyView();
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        updateGraph();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onStatsComputed() {
    }

    @Override
    public void onStop() {
        super.onStop();
        if (xSpinner == null)
            return;
        DomainMode domain = DomainMode.values()[xSpinner.getSelectedItemPosition()];
        RangeMode range = RangeMode.values()[ySpinner.getSelectedItemPosition()];
        prefs.edit().putString("graph_x", domain.name()).putString("graph_y", range.name()).apply();
    }

    @Override
    public void onTrackLoaded(TrackReadOnly track) {
        Logger.debug("MyTrails", "GraphsFragment: onTrackLoaded " + track);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGraph();
            }
        });
    }

    @Override
    public void onTrackUnloaded(TrackReadOnly track) {
    }

}
