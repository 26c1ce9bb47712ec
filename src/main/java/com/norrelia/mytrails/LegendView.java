/*
 * Draws the colour legend for the current track colouring: a gradient bar built from the
 * TrackType's Ramp, a tick at each ramp position and unit-aware labels, or a waiting message when
 * there is no custom scale. setTrackType stores the type, toggles visibility in inside-labels mode
 * and posts a redraw through a main-looper Handler, with the view itself as the Runnable that
 * invalidates. While attached it listens for edition changes and reapplies the current type. The
 * bar is vertical for views at least as tall as wide, and horizontal otherwise or whenever
 * insideLabels is set.
 */
package com.norrelia.mytrails;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.norrelia.mytrails.track.ElevationOverlay;
import com.norrelia.mytrails.track.GradeType;
import com.norrelia.mytrails.track.RangeColorOverlay;
import com.norrelia.mytrails.track.SlopeOverlay;
import com.norrelia.mytrails.track.SpeedType;
import com.norrelia.mytrails.track.TrackType;
import com.norrelia.mytrails.util.ColorRampFloat;
import com.norrelia.mytrails.util.ColorRampInt;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Ramp;
import com.norrelia.mytrails.util.UnitConversion;

public class LegendView extends View implements Runnable, MyTrailsApp.EditionListener {
    
    /**
     * Bound to the main looper, so setTrackType and scheduleRedraw can be called from any thread
     * and still touch the view on the UI thread.
     */
    Handler handler;    
    SharedPreferences prefs;
    /**
     * Screen density; every size below is given in dp and multiplied by it.
     */
    float density;

    /**
     * Compact mode: the gradient fills the whole view, labels sit on it in one row, and visibility
     * follows the track type. Set it before setTrackType, because it does not trigger a redraw.
     */
    boolean insideLabels;
    /**
     * Null means nothing to show yet, and onDraw prints the waiting message.
     */
    TrackType trackType;
    
    private void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        handler = new Handler(context.getMainLooper());
        density = context.getResources().getDisplayMetrics().density;
    }
    
    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public LegendView(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * Posts this view, whose run() calls invalidate, so a redraw can be requested from outside the
     * UI thread.
     */
    public void scheduleRedraw() {
        handler.post(this);
    }
    
    @Override
    public void onEditionChanged() {
        // Reapplying the same type re-runs the visibility check, which depends on
        // MyTrailsApp.isPro().
        setTrackType(trackType);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getInstance() is checked for null before registering, and the listener is removed again
        // on detach.
        if (MyTrailsApp.getInstance() != null) {
            MyTrailsApp.getInstance().addEditionListener(this);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (MyTrailsApp.getInstance() != null) {
            MyTrailsApp.getInstance().removeEditionListener(this);
        }        
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        
        // A square view counts as vertical, but insideLabels always forces the horizontal layout.
        final boolean vertical = (w <= h && !insideLabels);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (insideLabels) {
            // In compact mode the text scales with the bar; for example h = 40 px gives 28 px
            // text.
            paint.setTextSize(h * 0.7f);
        } else {
            paint.setTextSize(20 * density);
        }
        if (trackType != null && trackType.hasCustomScale()) {                
            Ramp scale = trackType.getScale();

            // Each branch below builds one label per ramp inflexion, converted to the unit system
            // chosen by MyTrailsApp.metric.
            String [] labels = null;
            
            // Speed
            if (trackType instanceof SpeedType) {
                labels = new String[scale.size()];
                for (int i = 0; i < scale.size(); i++) {
                    if (MyTrailsApp.metric) {
                        // 3600000 turns a per-millisecond value into per-hour, and dividing by
                        // 1000 for kilometres leaves 3600; for example 0.001 × 3600 gives 3.6
                        // km/h.
                        labels[i] = getContext().getString(R.string.speed_km_h, ((ColorRampFloat) scale).getInflexion(i) * 3600);
                    } else {
                        labels[i] = getContext().getString(R.string.speed_mph, UnitConversion.metersToMiles(((ColorRampFloat) scale).getInflexion(i) * 3600000));                
                    }
                }
            // Vertical speed
            } else if (trackType instanceof SlopeOverlay) {
                labels = new String[scale.size()];
                for (int i = 0; i < scale.size(); i++) {
                    if (MyTrailsApp.metric) {
                        // 60000 scales a per-millisecond value to per-minute in the same way.
                        labels[i] = getContext().getString(R.string.speed_m_min, ((ColorRampFloat) scale).getInflexion(i) * 60000);
                    } else {
                        labels[i] = getContext().getString(R.string.speed_ft_min, UnitConversion.metersToFeet(((ColorRampFloat) scale).getInflexion(i) * 60000));                
                    }
                }
            // Accuracy
            } else if (trackType instanceof RangeColorOverlay) {
                // Accuracy uses three fixed labels regardless of scale.size().
                labels = new String[3];
                labels[0] = getContext().getString(MyTrailsApp.metric ? R.string.accuracy_high : R.string.accuracy_high_imperial);
                labels[1] = getContext().getString(MyTrailsApp.metric ? R.string.accuracy_medium : R.string.accuracy_medium_imperial);
                labels[2] = getContext().getString(MyTrailsApp.metric ? R.string.accuracy_low : R.string.accuracy_low_imperial);                
            // Elevation
            } else if (trackType instanceof ElevationOverlay) {
                labels = new String[scale.size()];
                for (int i = 0; i < scale.size(); i++) {
                    if (MyTrailsApp.metric) {
                        labels[i] = getContext().getString(R.string.distance_m, ((ColorRampInt) scale).inflexionAt(i));
                    } else {
                        // Elevation in feet is truncated to a whole number before formatting.
                        labels[i] = getContext().getString(R.string.distance_ft, (int) UnitConversion.metersToFeet(((ColorRampInt) scale).inflexionAt(i)));
                    }
                }                
            // Grade
            } else if (trackType instanceof GradeType) {
                labels = new String[scale.size()];
                for (int i = 0; i < scale.size(); i++) {
                    if (MyTrailsApp.metric) {
                        // The grade is shown as a truncated percentage; for example 0.125 becomes
                        // 12.
                        labels[i] = getContext().getString(R.string.slope_m, (int) (((ColorRampFloat) scale).getInflexion(i) * 100));
                    } else {
                        labels[i] = getContext().getString(R.string.slope_ft, (int) (((ColorRampFloat) scale).getInflexion(i) * 100));
                    }
                }                
            }
            
            float [] positions = scale.getPositions();
            
            // The widest label sets the side margin of the horizontal layout.
            int max_label_width = 0;
            for (String l : labels) {
                max_label_width = Math.max(max_label_width, (int) paint.measureText(l));
            }
            
            // Vertical scale
            if (vertical) {
                int margin = (int) (10 * density);
                int gradient_margin = (int) (10 * density);
                // Centring the origin horizontally lets the bar, ticks and labels be drawn
                // symmetrically around x = 0.
                canvas.translate(w / 2, 0);
                
                int bottom = h - margin;
                int offset = gradient_margin + margin;
                // The gradient runs upward, so position 0 is at the bottom of the bar; CLAMP
                // repeats the end colours beyond the gradient's ends.
                paint.setShader(new LinearGradient(0, bottom - gradient_margin,
                        0, offset, scale.getColors(), positions, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(new RectF(-10 * density, margin, 10 * density, bottom), 5 * density, 5 * density, paint);
                
                // Ticks
                paint.setShader(null);
                for (float p : positions) {
                    // With h = 400 and density 1, offset is 20, so p = 0 gives y = 380, p = 0.5
                    // gives y = 200 and p = 1 gives y = 20.
                    float y = h - offset - p * (h - 2 * offset);
                    canvas.drawLine(-15 * density, y, 15 * density, y, paint);
                }
                
                // Labels: even ones on the right, odd ones on the left, skipping those that would overlap
                float right_space = Float.MAX_VALUE;
                float left_space = Float.MAX_VALUE;
                for (int i = 0; i < positions.length; i++) {
                    float y = h - offset - positions[i] * (h - 2 * offset);
                    // Ascent is negative, so a baseline of y − ascent/2 centres the text on its
                    // tick; these are that text's top and bottom edges.
                    float text_top = paint.ascent() + y - paint.ascent() / 2;
                    float text_bottom = paint.descent() + y - paint.ascent() / 2;
                    // Each side remembers the top of its last drawn label. A new label is drawn
                    // only if its bottom is at or above that edge, so overlapping labels are
                    // dropped.
                    if (i % 2 == 0) {
                        if (text_bottom <= right_space) {
                            paint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(labels[i], 20f * density, y - paint.ascent() / 2, paint);
                            right_space = text_top;
                        }
                    } else if (text_bottom <= left_space) {
                        paint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(labels[i], -20f * density, y - paint.ascent() / 2, paint);
                        left_space = text_top;
                    }
                }
            // Horizontal scale
            } else {
                // In normal mode the bar is 20 dp high and starts halfway down the view, leaving
                // the top half for labels.
                int top = insideLabels ? 0 : h / 2;
                int gradient_margin = insideLabels ? 0 : (int) (20 * density);
                // Make room for labels
                int margin = (int) Math.max(10 * density, max_label_width / 2);
                int offset = gradient_margin + margin;
                float start = offset;
                // With w = 300 in that example, ticks run from x = 50 (p = 0) to 250 (p = 1); the
                // gradient ends at end − margin, which is the same point.
                int end = w - gradient_margin;
                
                paint.setShader(new LinearGradient(start, 0,
                        end - margin, 0, scale.getColors(), positions, Shader.TileMode.CLAMP));
            
                if (insideLabels) {
                    canvas.drawRect(0, 0, w, h, paint);                    
                } else {
                    canvas.drawRoundRect(new RectF(gradient_margin, top,
                            end, 20 * density + top), 5 * density, 5 * density, paint);
                }
                
                // Ticks
                paint.setShader(null);
                // In compact mode a white 3 dp stroke is drawn under each tick and label as a
                // halo, so they stay readable over the gradient.
                Paint thick = null;
                if (insideLabels) {
                    thick = new Paint(paint);
                    thick.setColor(Color.WHITE);
                    thick.setStyle(Paint.Style.STROKE);
                    thick.setStrokeWidth(3 * density);
                }
                
                for (float p : positions) {
                    float x = start + p * (w - 2 * offset);
                    if (insideLabels) {
                        canvas.drawLine(x, 0, x, h, thick);
                        canvas.drawLine(x, 0, x, h, paint);
                    } else {
                        canvas.drawLine(x, top - 5 * density, x, top + 25 * density, paint);    
                    }
                }
                
                // Labels: even ones above, odd ones below, skipping those that would overlap
                float last_space = -Float.MAX_VALUE;
                float magnet = -Float.MAX_VALUE;
                Rect bounds = new Rect();
                for (int i = 0; i < positions.length; i++) {
                    paint.getTextBounds(labels[i], 0, labels[i].length(), bounds);
                    float x = positions[i] * (w - 2 * offset) + start;
                    // bounds.width() / 2 is integer division, so odd widths lose half a pixel.
                    float left = x - bounds.width() / 2;
                    float right = x + bounds.width() / 2;
                    if (insideLabels) {
                        // Compact labels may touch the previous one (>=), while the two-row layout
                        // needs a strict gap.
                        if (left >= last_space) {
                            canvas.drawText(labels[i], left, h / 2 - paint.ascent() / 2, thick);
                            canvas.drawText(labels[i], left, h / 2 - paint.ascent() / 2, paint);
                            last_space = right;
                        }
                    } else if (i % 2 == 0) {
                        if (left > last_space) {
                            // Even labels sit above the bar, 15 dp over its top edge, measured
                            // from the text's descent.
                            canvas.drawText(labels[i], left, top - 15f * density - paint.descent(), paint);
                            last_space = right;
                        }
                    } else {
                        if (left > magnet) {
                            // Odd labels sit below the ticks, which end 25 dp under the bar's top.
                            canvas.drawText(labels[i], left, top + 30f * density - paint.ascent(), paint);
                            magnet = right;
                        }
                    }
                }
            }
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline (h − ascent)/2 centres the message vertically.
            canvas.drawText(getContext().getString(R.string.waiting_for_data), w / 2, (h - paint.ascent()) / 2, paint);
        }
    }
    
    @Override
    public void run() {
        invalidate();
    }  
    
    /**
     * Only stores the flag; the next setTrackType applies it to visibility and redraw.
     */
    public void setInsideLabels(boolean inside) {
        this.insideLabels = inside;
    }
    
    public void setTrackType(TrackType trackType) {
        Logger.debug("MyTrails", "LegendView: setTrackTypeId " + trackType);
        
        this.trackType = trackType;
        
        if (insideLabels) {
            // The legend is hidden for no type, a cumulative type or a non-pro edition. It is
            // shown only when the "show_legend" preference (default true) allows; otherwise
            // visibility is left as it was. Both changes are posted to the main looper.
            if (trackType == null || trackType.isCumulative() || !MyTrailsApp.isPro()) {
                handler.post(new Runnable() {
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });
            } else if (prefs.getBoolean("show_legend", true)) {
                handler.post(new Runnable() {
                    public void run() {
                        setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        
        // The redraw is requested in every case, including when the view is being hidden.
        scheduleRedraw();
    }
}
