/*
 * Holds one track as parallel per-point buffers (latitude, longitude, accuracy, altitude, time
 * offset, speed, and optional pressure, temperature and altimeter) and derives everything else
 * from them on demand. allocate must run before the first addPoint; addPoint then appends a fix,
 * grows every buffer through ensureCapacity, clears the statistics cache and notifies the
 * registered listeners. Statistics are requested per Stat through getStat: some are computed
 * inline, and the rest on a StatComputer thread that fills the shared statCache and then calls
 * each listener's onStatsComputed. Per-point values (cumulative distance, computed and averaged
 * speed, grade, climb rate) are cached lazily in float buffers and exposed to the plotting library
 * through Series and ValueSource inner classes. saveToGpx writes the waypoints and points out as a
 * GPX 1.1 document with extra elements in the mytrails namespace.
 */
package com.norrelia.mytrails.model;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.GraphsFragment;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.TrackerService;
import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;
import com.norrelia.mytrails.util.UnitConversion;
import com.norrelia.mytrails.util.UnitConversion.Quantity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Subclasses supply the identity and metadata (title, name, id, rating, tags) and may override the
 * has* capability flags; this base class owns the storage, the caches, the statistics and the GPX
 * export.
 */
public abstract class Track {

    /**
     * Shared UTC formatters; saveToGpx uses isoFormat for waypoint and point times, which prints
     * whole seconds.
     */
    public static DateFormat isoFormat;
    public static DateFormat isoMillisFormat;
    public static DateFormat isoFormatNoZone;

    static {
        // Locale.US keeps the digits ASCII whatever the device locale, and pinning each format to
        // UTC makes the literal 'Z' in the first two patterns correct.
        Locale locale = Locale.US;
        Track.isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
        Track.isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Track.isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale);
        Track.isoMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Track.isoFormatNoZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        Track.isoFormatNoZone.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Per-point columns indexed 0..size-1. lats and lons are allocated by allocate in every case,
     * while the other columns stay null when the track lacks that kind of data, which is what
     * hasPressure, hasTemperature and hasAltimeter test.
     */
    FloatBuffer lats, lons;
    /**
     * speeds holds hundredths of the Location speed, so 1.234 is stored as 123; altitudes holds
     * whole units, with -1000 marking a break point and -1001 a fix that had no altitude.
     */
    ShortBuffer accuracies, altitudes, speeds;
    public ShortBuffer altimeters;
    /**
     * Offsets from initTimestamp: milliseconds for version 5 and below, tenths of a second above
     * that; getTimeOffset turns both back into milliseconds.
     */
    IntBuffer times;
    /**
     * pressures holds millibars*50 - 32768 (see setPressure) and -32768 for no reading;
     * temperatures holds whole degrees with -128 for no reading.
     */
    ShortBuffer pressures;
    ByteBuffer temperatures;
    /**
     * Lazily built per-point caches of the current capacity. distanceCache treats a stored 0 as
     * not yet computed; the other four use the buffer position as the highest computed index, plus
     * a Float.MIN_VALUE sentinel in slot 0.
     */
    FloatBuffer distanceCache, cSpeedCache, mavSpeedCache, slopeCache, ascentCache;

    protected boolean visibleGraphs = true;
    protected boolean visibleStats = true;

    /**
     * Storage format number: it selects the time unit in getTimeOffset and addPoint, enables
     * speeds from 7 and pressure, temperature and altimeter extras from 8; allocate turns 0 into
     * 8.
     */
    int version;
    int color;
    File file = null;
    /**
     * size counts stored points and capacity is the length shared by all buffers; ensureCapacity
     * keeps capacity at least size.
     */
    int size = 0, capacity = 0;
    /**
     * Written by computeRecordingDuration: the index just past the last break it found, where the
     * next recorded span starts.
     */
    public int lastBreakIndex;
    /**
     * Absolute time of the time-offset origin in milliseconds; Long.MIN_VALUE means unset, which
     * TIME_START reports as (byte) 2 and clear restores.
     */
    long initTimestamp = Long.MIN_VALUE;
    /**
     * Running total updated only by addPoint; getDistanceInt and the average-speed statistics read
     * it, whereas getDistance(i) keeps its own per-point cache.
     */
    float distance = 0;
    /**
     * Longest single step seen while getDistance fills distanceCache.
     */
    float maxSegmentDistance = 0;
    /**
     * Subtracted as seconds from the recording duration in getMovingDuration.
     */
    int pauseDuration = 0;
    boolean colorized = true;
    boolean collapsed = false;
    boolean normalized = false;
    boolean directions = false;
    /**
     * Cached result of computeRecordingDuration in milliseconds; -1 means not yet computed.
     */
    long recordingDuration = -1;

    /**
     * Registered observers; add, remove and notification synchronize on the set itself, and a
     * StatComputer stops taking new work once the set is empty.
     */
    final HashSet<TrackListener> listeners = new HashSet<Track.TrackListener>(0);
    /**
     * One slot per Stat ordinal, created on the first getStat or getStatRaw; null means not
     * computed, and addPoint nulls every slot.
     */
    Number[] statCache = null;
    /**
     * At most one background thread is started at a time; while it is alive further requests are
     * queued on it.
     */
    StatComputer statThread = null;

    /**
     * Used as the series title and in the StatComputer thread name.
     */
    public abstract String getTitle2();

    public abstract float[] getSamples();

    /**
     * @return The description to be used when saving the Track to GPX file.
     */
    public abstract String getDescription();

    /**
     * @return The name to be used when saving the Track to GPX file.
     */
    public abstract String getName();

    /**
     * Used to match waypoints to this track and to look up pause time in the waypoint manager.
     */
    public abstract int getId();

    /**
     * @return The rating, to be used when saving the Track to GPX file.
     */
    public abstract int getRating();

    public abstract String getTags();

    /**
     * @return The community Id, or null if not set. To be used when saving the Track to GPX file.
     */
    public String getCommunityId() {
        return null;
    }

    /**
     * The has* flags default to true; computeStat, getLocation, createSeries and saveToGpx consult
     * them before touching the matching buffer.
     */
    public boolean hasTime() {
        return true;
    }

    public boolean hasAccuracy() {
        return true;
    }

    public boolean hasAltitude() {
        return true;
    }

    public boolean hasSpeed() {
        return true;
    }

    public String getLink() {
        return null;
    }

    /**
     * @return the isVisibleStats
     */
    public boolean isVisibleStats() {
        return visibleStats;
    }

    public boolean isVisibleGraphs() {
        return visibleGraphs;
    }

    /**
     * Computes one statistic without consulting its own cache slot. (byte) 2 is returned when the
     * needed kind of data is absent, for stats without a case here and after any exception; (byte)
     * 1 comes from too few points or a zero duration; anything else is the value.
     */
    protected Number computeStat(Stat stat) {
        try {
            switch (stat) {
                // Altitude stats
                case ALTITUDE_DELTA:
                case ALTITUDE_MAX:
                case ALTITUDE_MIN:
                case ALTITUDE_CUM_P:
                case ALTITUDE_CUM_N:
                case CSPEED_AVG_P:
                case CSPEED_AVG_N:
                case DURATION_P:
                case DURATION_N:
                case DISTANCE_P:
                case DISTANCE_N:
                case NUM_P:
                case NUM_N:
                    // The whole altitude group is filled by one pass of computeAltitudeStats, so
                    // asking for any one of them also fills the others; the slot is then read
                    // back.
                    if (!hasAltitude())
                        return (byte) 2;
                    computeAltitudeStats();
                    return statCache[stat.ordinal()];
                    // Speed stats
                case SPEED_MAX:
                case SPEED_AVG:
                    // Mean and maximum are filled together by computeSpeedStats.
                    if (!hasSpeed())
                        return (byte) 2;
                    computeSpeedStats();
                    return statCache[stat.ordinal()];

                case ISPEED_AVG:
                    if (!hasSpeed())
                        return (byte) 2;
                    computeSpeedStats();
                    // ISPEED_AVG is the inverse of the mean stored speed: an average of 2.0 gives
                    // 0.5; a Byte marker left by computeSpeedStats is passed through, and a zero
                    // average gives (byte) 2 instead of dividing by zero.
                    Number speedAvg = statCache[Stat.SPEED_AVG.ordinal()];
                    if (speedAvg instanceof Byte) {
                        return speedAvg;
                    } else {
                        if (speedAvg.floatValue() == 0)
                            return (byte) 2;
                        return 1 / speedAvg.floatValue();
                    }
                case CSPEED_AVG_TOT:
                    if (!hasTime())
                        return (byte) 2;
                    // Running distance over the span from the time origin to the last point in
                    // whole seconds, e.g. 3600 over 1800 s gives 2.0.
                    if (size <= 1 || times.get(size - 1) == 0)
                        return (byte) 1;
                    return distance / (float) getDuration();
                case CSPEED_AVG_REC:
                    if (!hasTime())
                        return (byte) 2;
                    if (size <= 1 || getRecordingDuration() == 0)
                        return (byte) 1;
                    // On its main path getRecordingDuration counts milliseconds, hence the factor
                    // 1000: 1200 over 600000 ms gives 2.0.
                    return distance / (float) getRecordingDuration() * 1000;
                case CSPEED_AVG_MOV:
                    if (!hasTime())
                        return (byte) 2;
                    if (size <= 1 || getMovingDuration() == 0)
                        return (byte) 1;
                    // getMovingDuration is already in seconds, so no factor is applied.
                    return distance / (float) getMovingDuration();

                case CSPEED_MAX:
                    if (!hasTime())
                        return (byte) 2;
                    // computeMaxSpeed leaves the slot untouched when there are fewer than two
                    // points, so null comes back and getStat recomputes it on the next call.
                    computeMaxSpeed();
                    return statCache[stat.ordinal()];
                    // Time stats
                case DURATION_TOT:
                    if (!hasTime())
                        return (byte) 2;
                    return getDuration();
                case DURATION_REC:
                    if (!hasTime())
                        return (byte) 2;
                    // Milliseconds converted to whole seconds, the unit of DURATION_TOT and
                    // DURATION_MOV.
                    return getRecordingDuration() / 1000L;
                case DURATION_MOV:
                    if (!hasTime())
                        return (byte) 2;
                    return getMovingDuration();
                case TIME_START:
                    if (initTimestamp != Long.MIN_VALUE)
                        return initTimestamp;
                    return (byte) 2;
                    // Distance
                case DISTANCE_TOT:
                    return Track.this.getDistanceInt();

                case ASCENT_MAX:
                case ASCENT_MIN:
                case ASCENT_AVG:
                case ASCENT_AVG_P:
                case ASCENT_AVG_N:
                    // Both window-based groups need time and altitude; one compute call fills all
                    // five slots of its group.
                    if (hasTime() && hasAltitude()) {
                        computeAscentStats();
                        return statCache[stat.ordinal()];
                    }
                    else return (byte) 2;
                case SLOPE_AVG_N:
                case SLOPE_AVG_P:
                case SLOPE_AVG:
                case SLOPE_MIN:
                case SLOPE_MAX:
                    if (hasTime() && hasAltitude()) {
                        computeSlopeStats();
                        return statCache[stat.ordinal()];
                    }
                    return (byte) 2;

                    // Number of points
                case NUM_POINTS:
                    return Track.this.size2();
                default:
                    break;
            }
        }
        catch (Exception e) {
            // The exception is logged and execution falls through to the (byte) 2 return below.
            Logger.error("MyTrails", "Track: getStatInternal", e);
        }
        return (byte) 2;
    }

    /**
     * WARNING: may return 3 to signify that the stat is being computed in background.
     */
    public Number getStat(Stat stat) {
        // The cache array is created lazily, sized by the number of Stat constants.
        if (statCache == null)
            statCache = new Number[Stat.values().length];
        // Non-cacheable stats are recomputed on every call and never stored.
        if (!stat.cacheable)
            return computeStat(stat);
        Number result = statCache[stat.ordinal()];
        if (result == null) {
            // Background stats return (byte) 3 at once; the StatComputer fills the slot later and
            // listeners learn of it through onStatsComputed, after which a new getStat call finds
            // the value.
            if (stat.background) {
                startStatComputer(stat);
                return (byte) 3;
            }
            // Synchronous stats are computed and stored; a null result leaves the slot empty, so
            // it is computed again next time.
            result = computeStat(stat);
            statCache[stat.ordinal()] = result;
        }
        return result;
    }

    /**
     * Skips the cache lookup and the background thread and computes inline; the compute* helpers
     * still write their whole group into statCache as a side effect.
     */
    public Number getStatRaw(Stat stat) {
        if (statCache == null)
            statCache = new Number[Stat.values().length];
        return computeStat(stat);
    }

    /**
     * Starts a new StatComputer when none is alive; otherwise queues the stat on the running one.
     */
    protected void startStatComputer(Stat stat) {
        if (statThread == null || !statThread.isAlive()) {
            statThread = new StatComputer(stat);
            statThread.start();
        }
        else {
            statThread.enqueue(stat);
        }
    }

    /**
     * Plain mean and maximum over every stored speed, as returned by getSpeed2: speeds 1.0, 2.0
     * and 3.0 give an average of 2.0 and a maximum of 3.0. With no points both slots get (byte) 1.
     */
    public void computeSpeedStats() {
        if (hasSpeed() && size > 0) {
            float speedTot = 0;
            float speedMax = 0;
            for (int i = 0; i < size; i++) {
                float speed = getSpeed2(i);
                if (speed > speedMax)
                    speedMax = speed;
                speedTot += speed;
            }
            statCache[Stat.SPEED_AVG.ordinal()] = speedTot / (float) size;
            statCache[Stat.SPEED_MAX.ordinal()] = speedMax;
        }
        else {
            statCache[Stat.SPEED_AVG.ordinal()] = (byte) 1;
            statCache[Stat.SPEED_MAX.ordinal()] = (byte) 1;
        }
    }

    /**
     * Grade in percent over a look-back window of up to five minutes or 20 points
     * (findBackwardIndex): a 10 m rise across 200 m gives 5. Windows whose ends lie 1 m or less
     * apart are ignored, break points are skipped, and the averages are weighted by horizontal
     * distance.
     */
    public void computeSlopeStats() {
        if (hasAltitude() && hasTime() && size > 1) {
            int windowMs = 5 * 60 * 1000;
            float slopeMax = 0;
            float slopeMin = 0;
            float slopeWeight = 0;
            float slopeTot = 0;
            float slopePWeight = 0;
            float slopePTot = 0;
            float slopeNWeight = 0;
            float slopeNTot = 0;
            float[] distance = new float[1];
            for (int i = 1; i < size; i++) {
                // Break points are skipped; findBackwardIndex itself never steps back across a
                // break, so a window stays inside one segment.
                if (isBreak(i))
                    continue;
                int iS = findBackwardIndex(i, windowMs);
                Location.distanceBetween(getLatitude(iS), getLongitude(iS), getLatitude(i), getLongitude(i), distance);
                if (distance[0] > 1) {
                    float slope = ((float) getAltimeterOrAltitude(i) - (float) getAltimeterOrAltitude(iS))
                            / distance[0] * 100;
                    // Both extremes start at 0, so a value is either a new maximum or a candidate
                    // minimum, never both, which is why else-if suffices.
                    if (slope > slopeMax)
                        slopeMax = slope;
                    else if (slope < slopeMin)
                        slopeMin = slope;
                    // SLOPE_AVG weights the magnitude of each grade by its distance, so it
                    // averages steepness regardless of direction.
                    slopeWeight += Math.abs(slope) * distance[0];
                    slopeTot += distance[0];
                    if (slope > 0) {
                        slopePWeight += slope * distance[0];
                        slopePTot += distance[0];
                    }
                    else {
                        // A grade of exactly 0 lands in the descent totals.
                        slopeNTot += distance[0];
                        slopeNWeight -= slope * distance[0];
                    }
                }
            }
            statCache[Stat.SLOPE_MAX.ordinal()] = slopeMax;
            // The minimum is stored negated, so the steepest descent appears as a positive number.
            statCache[Stat.SLOPE_MIN.ordinal()] = -slopeMin;
            // Zero rather than a marker when no window exceeded 1 m.
            if (slopeTot != 0)
                statCache[Stat.SLOPE_AVG.ordinal()] = slopeWeight / slopeTot;
            else
                statCache[Stat.SLOPE_AVG.ordinal()] = 0;
            if (slopePTot != 0)
                statCache[Stat.SLOPE_AVG_P.ordinal()] = slopePWeight / slopePTot;
            else
                statCache[Stat.SLOPE_AVG_P.ordinal()] = 0;
            if (slopeNTot != 0)
                statCache[Stat.SLOPE_AVG_N.ordinal()] = slopeNWeight / slopeNTot;
            else
                statCache[Stat.SLOPE_AVG_N.ordinal()] = 0;
        }
        else {
            // Fewer than two points, or missing altitude or time, mark every slope slot with
            // (byte) 1.
            statCache[Stat.SLOPE_MAX.ordinal()] = (byte) 1;
            statCache[Stat.SLOPE_MIN.ordinal()] = (byte) 1;
            statCache[Stat.SLOPE_AVG.ordinal()] = (byte) 1;
            statCache[Stat.SLOPE_AVG_P.ordinal()] = (byte) 1;
            statCache[Stat.SLOPE_AVG_N.ordinal()] = (byte) 1;
        }
    }

    /**
     * Altitude change per minute over the same five-minute look-back: a 30 m rise across 300000 ms
     * gives 6. Averages are weighted by elapsed time; windows with no elapsed time, including
     * point 0 whose window is itself, are skipped.
     */
    public void computeAscentStats() {
        if (hasAltitude() && hasTime() && size > 1) {
            int windowMs = 5 * 60 * 1000;
            float ascentMax = 0;
            float ascentMin = 0;
            float ascentWeight = 0;
            long ascentTot = 0;
            float ascentPWeight = 0;
            long ascentPTot = 0;
            float ascentNWeight = 0;
            long ascentNTot = 0;
            for (int i = 0; i < size; i++) {
                if (isBreak(i))
                    continue;
                int iS = findBackwardIndex(i, windowMs);
                long timeS = getTimeAt(iS);
                long timeE = getTimeAt(i);
                long timeDiff = (timeE - timeS);
                if (timeDiff == 0)
                    continue;
                // Milliseconds to minutes through the factor 60000.
                float ascent = ((float) getAltimeterOrAltitude(i) - (float) getAltimeterOrAltitude(iS)) / timeDiff
                        * 60000;
                if (ascent > ascentMax)
                    ascentMax = ascent;
                else if (ascent < ascentMin)
                    ascentMin = ascent;
                ascentWeight += Math.abs(ascent) * timeDiff;
                ascentTot += timeDiff;
                if (ascent > 0) {
                    ascentPWeight += ascent * timeDiff;
                    ascentPTot += timeDiff;
                }
                else {
                    // A zero rate counts as descent time, as in computeSlopeStats.
                    ascentNTot += timeDiff;
                    ascentNWeight -= ascent * timeDiff;
                }
            }
            statCache[Stat.ASCENT_MAX.ordinal()] = ascentMax;
            // Stored negated so the fastest descent reads as a positive rate.
            statCache[Stat.ASCENT_MIN.ordinal()] = -ascentMin;
            if (ascentTot != 0)
                statCache[Stat.ASCENT_AVG.ordinal()] = ascentWeight / ascentTot;
            else
                statCache[Stat.ASCENT_AVG.ordinal()] = 0;
            if (ascentPTot != 0)
                statCache[Stat.ASCENT_AVG_P.ordinal()] = ascentPWeight / ascentPTot;
            else
                statCache[Stat.ASCENT_AVG_P.ordinal()] = 0;
            if (ascentNTot != 0)
                statCache[Stat.ASCENT_AVG_N.ordinal()] = ascentNWeight / ascentNTot;
            else
                statCache[Stat.ASCENT_AVG_N.ordinal()] = 0;
        }
        else {
            statCache[Stat.ASCENT_MAX.ordinal()] = (byte) 1;
            statCache[Stat.ASCENT_MIN.ordinal()] = (byte) 1;
            statCache[Stat.ASCENT_AVG.ordinal()] = (byte) 1;
            statCache[Stat.ASCENT_AVG_P.ordinal()] = (byte) 1;
            statCache[Stat.ASCENT_AVG_N.ordinal()] = (byte) 1;
        }
    }

    /**
     * Works on getAltimeterOrAltitude values, so the altimeter is preferred where present; any
     * value at or below -1000, a break or a fix without altitude, is handled as a gap.
     */
    public void computeAltitudeStats() {
        if (hasAltitude() && size > 0) {
            int altMin = Integer.MAX_VALUE;
            int altMax = Integer.MIN_VALUE;
            int cumP = 0, cumN = 0;
            // prevAlt is the last valid value, turnAlt the altitude at the current turning point
            // and prevI the index where the open segment began; a first value at or below -1000
            // sends the first valid point down the after-gap branch.
            int prevAlt = getAltimeterOrAltitude(0);
            int prevI = 0;
            int durationP = 0, distP = 0;
            int durationN = 0, distN = 0;
            int turnAlt = prevAlt;
            int numP = 0, numN = 0;
            /*
             * Counting ascent and descent: a segment runs from one turning point to the next. It is closed when the
             * altitude changes direction after having moved by more than the threshold, at a gap in the altitude
             * data, or at the last point. Its altitude change, distance and duration (minus pauses) are then added
             * to the ascent or descent totals.
             */
            // Threshold for counting a change of direction
            int altitudeThreshold;
            // The altimeter threshold applies when the track is normalized, or when it has
            // altimeter data and is either a TrackReadOnly or recorded with a recorder whose
            // hasPressureReading() is true. Every other case uses the GPS threshold.
            if (!normalized && (altimeters == null
                    || !(this instanceof TrackReadOnly) && (MyTrailsApp.getRecorder() == null || !MyTrailsApp
                            .getRecorder().hasPressureReading())))
                altitudeThreshold = Preference2.GPS_FILTER_CUM_CLIMB.getInt2();
            else
                altitudeThreshold = Preference2.ALTIMETER_FILTER_CUM_CLIMB.getInt2();

            // compute max, min; cumulative P, N
            int altCurrent;
            int altSegment = 0;
            Logger.debug("MyTrails", "Track: cacheAltitudeComputations " + normalized);
            // Example with threshold 10 and values 100, 120, 105, 130: at 105 the 20 climb since
            // 100 exceeds the threshold and closes as ascent; at 130, the last point, the 15 drop
            // since 120 also exceeds it and closes as descent, then the point is taken again and
            // the remaining 25 climb closes as ascent, giving cumP 45, cumN 15, numP 2 and numN 1.
            for (int i = 0; i < size; i++) {
                altCurrent = getAltimeterOrAltitude(i);
                // If break in altitude, compute statistics up to that point.
                if (altCurrent <= -1000) {
                    // Only the first gap point after valid data closes the segment; prevAlt is
                    // then set to -1000 so further gap points are passed over.
                    if (prevAlt > -1000) {
                        WaypointManager waypointManager = WaypointManager.getInstance();
                        // The open segment runs from the turning point to the last point before the gap
                        altSegment = prevAlt - turnAlt;
                        if (altSegment > 0) {
                            cumP += altSegment;
                            // Distance and time run from the segment start prevI to the gap point
                            // i, while the altitude change stops at the last valid point.
                            distP += (getDistance(i) - getDistance(prevI));
                            numP++;
                            if (hasTime()) {
                                long timeS = getTime2(i);
                                long timeE = getTime2(prevI);
                                long pause = waypointManager.getPauseTimeBetween(getId(), timeE, timeS);
                                // The value getPauseTimeBetween returns for this track over the
                                // span is removed, and the rest is converted from milliseconds to
                                // whole seconds.
                                durationP += (int) (timeS - timeE - pause) / 1000;
                            }
                        }
                        else {
                            // A change of zero counts as a descent segment.
                            cumN -= (altSegment);
                            distN += (getDistance(i) - getDistance(prevI));
                            numN++;
                            if (hasTime()) {
                                long timeS = getTime2(i);
                                long timeE = getTime2(prevI);
                                long pause = waypointManager.getPauseTimeBetween(getId(), timeE, timeS);
                                durationN += (int) (timeS - timeE - pause) / 1000;
                            }
                        }
                        prevAlt = -1000;
                    }
                    continue;

                }
                // Extremes take only valid values; if every point is a gap they keep their Integer
                // starting values.
                if (altCurrent > altMax)
                    altMax = altCurrent;
                if (altCurrent < altMin)
                    altMin = altCurrent;

                // First point after a gap
                if (prevAlt <= -1000) {
                    // The first valid point after a gap becomes both turning point and segment
                    // start.
                    turnAlt = prevAlt = altCurrent;
                    prevI = i;
                }
                else {
                    int direction = altCurrent - prevAlt;
                    // If sign of (direction) changes on this point or it is the last point, count cumulative ascent
                    int altDirection = prevAlt - turnAlt;
                    // A turn needs the direction to reverse and the run since the turning point to
                    // exceed the threshold; smaller wiggles stay inside the current segment.
                    boolean turn = (direction > 0 && altDirection < 0 || direction < 0 && altDirection > 0)
                            && Math.abs(altDirection) > altitudeThreshold;
                    // At a turn the segment runs from the turning point to the previous point, at
                    // the last point to the current one.
                    altSegment = turn ? altDirection : altCurrent - turnAlt;
                    if (i == size - 1 || turn) {
                        WaypointManager waypointManager = WaypointManager.getInstance();
                        if (altSegment > 0) {
                            cumP += altSegment;
                            distP += (getDistance(i) - getDistance(prevI));
                            numP++;
                            if (hasTime()) {
                                long timeS = getTime2(i);
                                long timeE = getTime2(prevI);
                                long pause = waypointManager.getPauseTimeBetween(getId(), timeE, timeS);
                                durationP += (int) (timeS - timeE - pause) / 1000;
                            }
                            // The point before the reversal becomes the new turning point.
                            turnAlt = prevAlt;
                        }
                        else {
                            turnAlt = prevAlt;
                            cumN -= (altSegment);
                            distN += (getDistance(i) - getDistance(prevI));
                            numN++;
                            if (hasTime()) {
                                long timeS = getTime2(i);
                                long timeE = getTime2(prevI);
                                long pause = waypointManager.getPauseTimeBetween(getId(), timeE, timeS);
                                durationN += (int) (timeS - timeE - pause) / 1000;
                            }
                        }
                        // The next segment's distance and duration are measured from here.
                        prevI = i;
                        // A turn at the last point leaves its last step open: the point is taken
                        // again to close it.
                        if (turn && i == size - 1) {
                            i--;
                            continue;
                        }
                    }
                    prevAlt = altCurrent;
                }
            }

            // ALTITUDE_DELTA is the full range between the extremes, not the net change from start
            // to end.
            statCache[Stat.ALTITUDE_MAX.ordinal()] = altMax;
            statCache[Stat.ALTITUDE_MIN.ordinal()] = altMin;
            statCache[Stat.ALTITUDE_DELTA.ordinal()] = (altMax - altMin);
            statCache[Stat.ALTITUDE_CUM_P.ordinal()] = cumP;
            statCache[Stat.ALTITUDE_CUM_N.ordinal()] = cumN;

            if (hasTime()) {
                // Mean speed while climbing: segment distance per second of non-paused ascent
                // time, e.g. 1500 over 1000 s gives 1.5; no ascent time gives (byte) 1. Descent
                // below works the same way.
                if (durationP == 0)
                    statCache[Stat.CSPEED_AVG_P.ordinal()] = (byte) 1;
                else
                    statCache[Stat.CSPEED_AVG_P.ordinal()] = (float) distP / durationP;
                if (durationN == 0)
                    statCache[Stat.CSPEED_AVG_N.ordinal()] = (byte) 1;
                else
                    statCache[Stat.CSPEED_AVG_N.ordinal()] = (float) distN / durationN;
                statCache[Stat.DURATION_P.ordinal()] = durationP;
                statCache[Stat.DURATION_N.ordinal()] = durationN;
            }
            else {
                // Without timestamps the time-based slots get (byte) 2, the value computeStat
                // returns for missing data, while distances and counts are still stored.
                statCache[Stat.CSPEED_AVG_P.ordinal()] = (byte) 2;
                statCache[Stat.CSPEED_AVG_N.ordinal()] = (byte) 2;
                statCache[Stat.DURATION_P.ordinal()] = (byte) 2;
                statCache[Stat.DURATION_N.ordinal()] = (byte) 2;
            }
            statCache[Stat.DISTANCE_P.ordinal()] = distP;
            statCache[Stat.DISTANCE_N.ordinal()] = distN;
            statCache[Stat.NUM_P.ordinal()] = numP;
            statCache[Stat.NUM_N.ordinal()] = numN;
        }
        else {
            // No points: every slot of the group gets (byte) 1.
            statCache[Stat.ALTITUDE_MAX.ordinal()] = (byte) 1;
            statCache[Stat.ALTITUDE_MIN.ordinal()] = (byte) 1;
            statCache[Stat.ALTITUDE_DELTA.ordinal()] = (byte) 1;
            statCache[Stat.ALTITUDE_CUM_P.ordinal()] = (byte) 1;
            statCache[Stat.ALTITUDE_CUM_N.ordinal()] = (byte) 1;

            statCache[Stat.CSPEED_AVG_P.ordinal()] = (byte) 1;
            statCache[Stat.CSPEED_AVG_N.ordinal()] = (byte) 1;
            statCache[Stat.DURATION_P.ordinal()] = (byte) 1;
            statCache[Stat.DURATION_N.ordinal()] = (byte) 1;
            statCache[Stat.DISTANCE_P.ordinal()] = (byte) 1;
            statCache[Stat.DISTANCE_N.ordinal()] = (byte) 1;
            statCache[Stat.NUM_P.ordinal()] = (byte) 1;
            statCache[Stat.NUM_N.ordinal()] = (byte) 1;
        }
    }

    /**
     * Peak speed over windows reaching 30 s to each side of every point (at most 20 points each
     * way), measured as straight-line distance between the window ends in metres over their time
     * difference; 90 m over 60000 ms gives 1.5.
     */
    private void computeMaxSpeed() {
        if (!hasTime() || size <= 1)
            return;
        int walkingTime = 30000;
        float speedMax = 0;
        float[] dist = new float[1];
        for (int i = 0; i < size; i++) {
            int iS = findBackwardIndex(i, walkingTime);
            int iE = findForwardIndex(i, walkingTime);
            Location.distanceBetween(getLatitude(iS), getLongitude(iS), getLatitude(iE), getLongitude(iE), dist);
            float speed = dist[0] / (float) (getTimeAt(iE) - getTimeAt(iS)) * 1000;
            if (speed > speedMax)
                speedMax = speed;
        }
        statCache[Stat.CSPEED_MAX.ordinal()] = speedMax;
    }

    /**
     * Bounds are checked against size, not capacity, so slots allocated but not yet filled are
     * rejected.
     */
    private void checkIndex(int j) {
        if (j < 0 || j >= size)
            throw new ArrayIndexOutOfBoundsException("index: " + j + " - size: " + size);
    }

    /**
     * A set, so registering the same listener twice keeps a single entry.
     */
    public void addListener(TrackListener fragment) {
        synchronized (listeners) {
            listeners.add(fragment);
        }
    }

    /**
     * Removing an unknown listener only logs; when the last one goes, the per-point caches are
     * released and a running StatComputer finishes after its current stat.
     */
    public void removeListener(TrackListener fragment) {
        synchronized (listeners) {
            if (!listeners.remove(fragment))
                Logger.debug("MyTrails", "Track: removeListener had already been changed to another listener");
            if (listeners.size() == 0) {
                // With no listener left, the per-point caches are dropped.
                dropPointCaches();
            }
        }
    }

    /**
     * Each getter allocates and fills its per-point cache again on next use.
     */
    private void dropPointCaches() {
        distanceCache = null;
        cSpeedCache = null;
        mavSpeedCache = null;
        slopeCache = null;
        ascentCache = null;
    }

    /**
     * Called from addPoint on the adding thread while holding the listener lock; an onTrackChanged
     * that added or removed a listener would change the set during this iteration.
     */
    public void notifyListeners() {
        synchronized (listeners) {
            for (TrackListener listener : listeners) {
                listener.onTrackChanged();
            }
        }
    }

    protected void ensureCapacity(int numPoints) {
        int oldcapacity = capacity;
        if (numPoints <= oldcapacity)
            return;
        // Grows by half plus one (10 becomes 16), or straight to numPoints if that is larger. Each
        // buffer is rewound and limited to size so only the filled part is copied. The copy leaves
        // the new buffer's position at the copied count, so the per-point caches get their
        // "computed up to" marker set back afterwards. Calls go through Buffer so they bind to the Buffer methods
        // rather than the covariant overrides that newer Java versions add to FloatBuffer and its
        // siblings.
        int newcapacity = oldcapacity * 3 / 2 + 1;
        if (newcapacity < numPoints)
            newcapacity = numPoints;
        ((Buffer) lats).rewind();
        ((Buffer) lats).limit(size);
        // lats and lons are dereferenced without a null check, so allocate must have run before
        // the first growth.
        lats = FloatBuffer.allocate(newcapacity).put(lats);
        ((Buffer) lons).rewind();
        ((Buffer) lons).limit(size);
        lons = FloatBuffer.allocate(newcapacity).put(lons);
        if (accuracies != null) {
            ((Buffer) accuracies).rewind();
            ((Buffer) accuracies).limit(size);
            accuracies = ShortBuffer.allocate(newcapacity).put(accuracies);
        }
        if (altitudes != null) {
            ((Buffer) altitudes).rewind();
            ((Buffer) altitudes).limit(size);
            altitudes = ShortBuffer.allocate(newcapacity).put(altitudes);
        }
        // speeds is limited to its own capacity as well as to size, so a speed buffer shorter than
        // size copies only what it holds.
        if (speeds != null) {
            ((Buffer) speeds).rewind();
            ((Buffer) speeds).limit(Math.min(size, speeds.capacity()));
            speeds = ShortBuffer.allocate(newcapacity).put(speeds);
        }
        if (times != null) {
            ((Buffer) times).rewind();
            ((Buffer) times).limit(size);
            times = IntBuffer.allocate(newcapacity).put(times);
        }
        if (pressures != null) {
            ((Buffer) pressures).rewind();
            ((Buffer) pressures).limit(size);
            pressures = ShortBuffer.allocate(newcapacity).put(pressures);
        }
        if (altimeters != null) {
            ((Buffer) altimeters).rewind();
            ((Buffer) altimeters).limit(size);
            altimeters = ShortBuffer.allocate(newcapacity).put(altimeters);
        }
        if (temperatures != null) {
            ((Buffer) temperatures).rewind();
            ((Buffer) temperatures).limit(size);
            temperatures = ByteBuffer.allocate(newcapacity).put(temperatures);
        }
        // distanceCache needs no position restore: its not-computed marker is a zero value, not
        // the position.
        if (distanceCache != null) {
            ((Buffer) distanceCache).rewind();
            ((Buffer) distanceCache).limit(size);
            distanceCache = FloatBuffer.allocate(newcapacity).put(distanceCache);
        }
        if (cSpeedCache != null) {
            int cSpeedPos = ((Buffer) cSpeedCache).position();
            ((Buffer) cSpeedCache).rewind();
            ((Buffer) cSpeedCache).limit(size);
            cSpeedCache = FloatBuffer.allocate(newcapacity).put(cSpeedCache);
            ((Buffer) cSpeedCache).position(cSpeedPos);
        }
        if (mavSpeedCache != null) {
            int mavSpeedPos = ((Buffer) mavSpeedCache).position();
            ((Buffer) mavSpeedCache).rewind();
            ((Buffer) mavSpeedCache).limit(size);
            mavSpeedCache = FloatBuffer.allocate(newcapacity).put(mavSpeedCache);
            ((Buffer) mavSpeedCache).position(mavSpeedPos);
        }
        if (slopeCache != null) {
            int slopePos = ((Buffer) slopeCache).position();
            ((Buffer) slopeCache).rewind();
            ((Buffer) slopeCache).limit(size);
            slopeCache = FloatBuffer.allocate(newcapacity).put(slopeCache);
            ((Buffer) slopeCache).position(slopePos);
        }
        if (ascentCache != null) {
            int ascentPos = ((Buffer) ascentCache).position();
            ((Buffer) ascentCache).rewind();
            ((Buffer) ascentCache).limit(size);
            ascentCache = FloatBuffer.allocate(newcapacity).put(ascentCache);
            ((Buffer) ascentCache).position(ascentPos);
        }
        // Updated last, once every buffer has the new length.
        capacity = newcapacity;
    }

    /**
     * Writes this track to a GPX file
     * 
     * @param destinationFile
     * @param task
     * @throws FileNotFoundException
     */
    public void saveToGpx(DocumentFile destinationFile, AsyncTask task) throws FileNotFoundException {
        // Delegates with no waypoint collection, so this track's own waypoints are fetched, and
        // with pauses kept.
        saveToGpxWithWaypoints(destinationFile, task, null, false);
    }

    public File getFile() {
        return file;
    }

    public long getInitTimestamp() {
        return initTimestamp;
    }

    public boolean hasDirections() {
        return directions;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isNormalized() {
        return normalized;
    }

    /**
     * Streams a complete GPX document: header, this track's waypoints, then one trk whose trkseg
     * is split at every break point. Cancelling task stops the point loop but the closing tags are
     * still written, so the document ends early yet stays well formed.
     */
    public void saveToGpxWithWaypoints(DocumentFile destinationFile, AsyncTask task, Collection<Waypoint> waypoints,
            boolean removePauses) throws FileNotFoundException {
        Logger.debug(
                "MyTrails",
                "Track: saveToGpx file: " + AppUtil.describeFile(destinationFile) + " - waypoints: " + waypoints
                        + " - stripPauses: " + removePauses);
        // A PrintWriter over a stream encodes with the platform default charset, which on Android
        // is UTF-8, matching the declared encoding.
        PrintWriter writer = new PrintWriter(DocumentFileUtil.outputStream(destinationFile));
        // http://www.topografix.com/GPX/1/1/gpx.xsd
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gpx version=\"1.1\"\n" +
                " creator=\"MyTrails 2.1.11 - http://www.trailsapp.example/mytrails\"\n" +
                " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                " xmlns:mytrails=\"http://www.trailsapp.example/mytrails\"\n" +
                " xmlns=\"http://www.topografix.com/GPX/1/1\"\n" +
                " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
        // With no collection passed, waypoints come from the manager's cache when this track is
        // loaded, otherwise they are loaded by this track's id; the id filter below applies in
        // both cases.
        if (waypoints == null) {
            WaypointManager waypointManager = WaypointManager.getInstance();
            if (TrackManager.getInstance().isLoaded(getId())) {
                waypoints = waypointManager.getCachedWaypoints();
                Logger.debug("MyTrails", "Track: saveToGpx using already loaded waypoints");
            }
            else {
                waypoints = waypointManager.loadWaypointsByTracks(getId());
                Logger.debug("MyTrails", "Track: saveToGpx loaded waypoints: " + waypoints.size());
            }
        }
        // A read-only track whose points are not in memory is filled from the track cache first,
        // so size may change here.
        if (size == 0 && this instanceof TrackReadOnly) {
            TrackManager.getInstance().readTrackFromCache((TrackReadOnly) this);
        }
        for (Waypoint w : waypoints) {
            // Waypoints of other tracks are skipped, and with removePauses so are waypoints that
            // have photos.
            if (w.getTrackId() != getId())
                continue;
            if (removePauses && w.hasPhotos())
                continue;
            writer.write("<wpt lat=\"" + w.getLatitude() + "\" lon=\"" + w.getLongitude() + "\">");
            if (w.hasAltitude())
                writer.write("<ele>" + w.getAltitude() + "</ele>");
            writer.write("<time>" + isoFormat.format(new Date(w.getTime())) + "</time>");
            if (!TextUtils.isEmpty(w.getName()))
                writer.write("<name><![CDATA[" + w.getName() + "]]></name>");
            // Tags stand in for the description when it is empty.
            if (!TextUtils.isEmpty(w.getDescription()))
                writer.write("<desc><![CDATA[" + w.getDescription() + "]]></desc>");
            else if (!TextUtils.isEmpty(w.getTags()))
                writer.write("<desc><![CDATA[" + w.getTags() + "]]></desc>");
            writer.write("<fix>3d</fix>");
            // The extension block is written only for waypoints with photos or their own colour;
            // tags inside it depend on that, so other waypoints carry tags only through desc.
            if (w.hasPhotos() || !w.usesTrackColor()) {
                writer.write("<extensions>");
                // The photo count is written as the mytrails:pause element.
                if (w.hasPhotos())
                    writer.write("<mytrails:pause>" + w.getPhotoCount() + "</mytrails:pause>");
                if (!w.usesTrackColor())
                    writer.write("<mytrails:color>" + w.getColor() + "</mytrails:color>");
                if (!TextUtils.isEmpty(w.getTags()))
                    writer.write("<mytrails:tags><![CDATA[" + w.getTags() + "]]></mytrails:tags>");
                writer.write("</extensions>");
            }
            writer.write("</wpt>\n");
        }
        // A track with no points writes only waypoints.
        if (size != 0) {
            writer.write("<trk>\n");
            if (getName() != null && getName().length() != 0)
                writer.write("<name><![CDATA[" + getName() + "]]></name>\n");
            if (getDescription() != null && getDescription().length() != 0)
                writer.write("<desc><![CDATA[" + getDescription() + "]]></desc>\n");
            writer.write("<extensions>\n");
            // Track-level extensions carry the colour, a fixed format number, the recording
            // duration, the rating and the optional directions flag, community id and tags.
            writer.write("<mytrails:color>" + getColor() + "</mytrails:color>\n");
            writer.write("<mytrails:version>14415</mytrails:version>\n");
            writer.write("<mytrails:recording_time>" + getRecordingDuration() + "</mytrails:recording_time>\n");
            writer.write("<mytrails:rating>" + getRating() + "</mytrails:rating>\n");
            if (hasDirections())
                writer.write("<mytrails:directions/>");
            if (!TextUtils.isEmpty(getCommunityId()))
                writer.write("<mytrails:community_id>" + getCommunityId() + "</mytrails:community_id>\n");
            if (!TextUtils.isEmpty(getTags()))
                writer.write("<mytrails:tags><![CDATA[" + getTags() + "]]></mytrails:tags>\n");
            writer.write("</extensions>\n");
            if (!TextUtils.isEmpty(getLink()))
                writer.write("<link>" + getLink() + "</link>\n");
            writer.write("<trkseg>\n");
            // Capability flags are read once instead of for every point.
            boolean hasAlt = hasAltitude();
            boolean hasTime = hasTime();
            boolean hasAccuracy = hasAccuracy();
            boolean hasSpeed = hasSpeed();
            boolean hasPressure = hasPressure();
            boolean hasTemperature = hasTemperature();
            boolean hasAltimeter = hasAltimeter();

            for (int i = 0; i < size; i++) {
                if (task != null && task.isCancelled())
                    break;
                // A break point writes no trkpt: it closes the current segment and opens a new
                // one.
                if (isBreak(i)) {
                    writer.write("</trkseg>\n");
                    writer.write("<trkseg>\n");
                }
                else {
                    writer.write("<trkpt lat=\"" + lats.get(i) + "\" lon=\"" + lons.get(i) + "\">");

                    if (hasAlt) {
                        short altitude = altitudes.get(i);
                        // Altitudes at or below -1000 are left out rather than written as
                        // elevations.
                        if (altitude > -1000)
                            writer.write("<ele>" + altitude + "</ele>");
                    }
                    if (hasTime) {
                        long offset = getTimeOffset(i);
                        // Absolute time is initTimestamp plus the point's offset, printed in UTC
                        // without milliseconds.
                        writer.write("<time>" + isoFormat.format(new Date(initTimestamp + offset)) + "</time>");
                    }
                    writer.write("<fix>3d</fix>");
                    if (hasAccuracy) {
                        // The stored accuracy value is written as is in the hdop element.
                        writer.write("<hdop>" + accuracies.get(i) + "</hdop>");
                    }
                    if (hasSpeed || hasPressure || hasTemperature || hasAltimeter) {
                        writer.write("<extensions>");
                        // Speed goes back from hundredths to the Location unit.
                        if (hasSpeed)
                            writer.write("<mytrails:speed>" + (((float) speeds.get(i)) / 100) + "</mytrails:speed>");
                        if (hasPressure)
                            writer.write("<mytrails:baro>" + getPressure(i) + "</mytrails:baro>");
                        if (hasTemperature)
                            writer.write("<mytrails:temp>" + getTemperature(i) + "</mytrails:temp>");
                        // getAltimeterSafe replaces a missing reading with the nearest valid one,
                        // or with the GPS altitude when there is none.
                        if (hasAltimeter)
                            writer.write("<mytrails:ele_alt>" + (int) getAltimeterSafe(i) + "</mytrails:ele_alt>");
                        writer.write("</extensions>");
                    }
                    writer.write("</trkpt>\n");
                }
            }
            // Closes the last segment whether the loop finished or was cancelled.
            writer.write("</trkseg>\n");
            writer.write("</trk>\n");
        }
        writer.write("</gpx>");
        writer.close();
        Logger.info("MyTrails", "Track: Saved track to " + AppUtil.describeFile(destinationFile));
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setInitTimestamp(long timestamp) {
        initTimestamp = timestamp;
    }

    public void setDirections(boolean directions) {
        this.directions = directions;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    /**
     * Only this setter checks the index against size; the other setters rely on the buffer's own
     * capacity check.
     */
    public void setAltitude(int index, short altitude) {
        checkIndex(index);
        altitudes.put(index, altitude);
    }

    /**
     * The altimeters buffer must exist; it is only created by allocateOptional.
     */
    public void setAltimeter(int index, short altimeter) {
        altimeters.put(index, altimeter);
    }

    /**
     * Stores millibars*50 offset by -32768, so the short range covers 0 to about 1310.7 mb in
     * steps of 0.02: 1013.25 becomes 17894 and reads back as 1013.24.
     */
    public void setPressure(int index, float millibars) {
        pressures.put(index, (short) ((millibars) * 50 - 32768));
    }

    public void setTemperature(int index, byte celsius) {
        temperatures.put(index, celsius);
    }

    public void setVisibleGraphs(boolean b) {
        visibleGraphs = b;
    }

    public void setVisibleStats(boolean b) {
        visibleStats = b;
    }

    public void setPauseDuration(int pauseDuration) {
        this.pauseDuration = pauseDuration;
    }
    
    public boolean isColorized() {
        return colorized;
    }

    public void setColorized(boolean colorized) {
        this.colorized = colorized;
    }
    
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Get index for point @minTime millisecs before point i, at most 20 points back
     * 
     * @param i
     * @param minTimeMs minimum time back
     */
    public int findBackwardIndex(int i, int minTimeMs) {
        // Walks back from i while the previous point is still within minTimeMs of point i and is
        // not a break, at most 20 steps. With offsets 0, 10000, 20000 and so on, i = 10 and
        // minTimeMs = 30000 give a limit of 70000 and return 7. Without timestamps it returns five
        // points back, clamped at 0.
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException();
        if (!hasTime())
            return Math.max(i - 5, 0);
        long time = getTimeOffset(i) - minTimeMs;
        int minI = Math.max(i - 20, 0);
        while (i != minI && getTimeOffset(i - 1) >= time && !isBreak(i - 1))
            i--;
        return i;
    }

    /**
     * Get index for point @minTime millisecs before point i, at most @minPoints points back
     * 
     * @param i
     * @param minTime in millisecs
     * @param minPoints
     */
    public int findBackwardStop(int i, int minTime, int minPoints) {
        // The same walk with the step limit supplied as minPoints; without timestamps it steps
        // minPoints back.
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException();
        if (!hasTime())
            return Math.max(i - minPoints, 0);
        long time = getTimeOffset(i) - minTime;
        int minI = Math.max(i - minPoints, 0);
        while (i != minI && getTimeOffset(i - 1) >= time && !isBreak(i - 1))
            i--;
        return i;
    }

    /**
     * Get index for point {@code time} millisecs before point i, with no limit on the number of points
     *
     * @param i
     * @param time
     */
    public int findBackwardLimit(int i, int time) {
        // The same walk with no step limit, so it can reach index 0 or the point after the nearest
        // break; the cost grows with the span covered.
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException();
        if (!hasTime())
            return Math.max(i - 5, 0);
        long ctime = getTimeOffset(i) - time;
        int minI = 0;
        while (i != minI && getTimeOffset(i - 1) >= ctime && !isBreak(i - 1))
            i--;
        return i;
    }
    
    /**
     * Get index for point @minTime millisecs after point i, at most 20 points ahead
     * 
     * @param i
     * @param minTime
     */
    public int findForwardIndex(int i, int minTime) {
        // Mirror of findBackwardIndex: walks forward while the next point is within minTime and is
        // not a break, at most 20 points and never past the last point.
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException();
        if (!hasTime())
            return Math.min(i + 5, size - 1);
        long time = getTimeOffset(i) + minTime;
        int maxi = Math.min(i + 20, size2() - 1);
        while (i != maxi && getTimeOffset(i + 1) <= time && !isBreak(i + 1))
            i++;
        return i;
    }

    /**
     * Get index for point @minTime millisecs after point i, at most @minPoints points ahead
     * 
     * @param i
     * @param minTime
     * @param minPoints
     */
    public int findForwardStop(int i, int minTime, int minPoints) {
        // Forward walk with the step limit supplied as minPoints.
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException();
        if (!hasTime())
            return Math.min(i + minPoints, size - 1);
        long time = getTimeOffset(i) + minTime;
        int maxi = Math.min(i + minPoints, size2() - 1);
        while (i != maxi && getTimeOffset(i + 1) <= time && !isBreak(i + 1))
            i++;
        return i;
    }

    /**
     * Same as the size field; Series.size reads the field directly.
     */
    public int size2() {
        return size;
    }

    /**
     * Needs at least one point; only position and time are set.
     */
    public Location getLastLocation() {
        Location l = new Location("Track: ");
        l.setLatitude(lats.get(size - 1));
        l.setLongitude(lons.get(size - 1));
        l.setTime(initTimestamp + getTimeOffset(size - 1));
        return l;
    }

    public BasicLocation getLastPoint() {
        return getPoint(size - 1);
    }

    public BasicLocation getPoint(int i) {
        checkIndex(i);
        // A missing accuracy column reads as 0 and a missing altitude column as -1001, the marker
        // addPoint uses for a fix without altitude.
        return new BasicLocation(lats.get(i), lons.get(i), accuracies == null ? 0 : accuracies.get(i), altitudes == null ? -1001 : altitudes
                .get(i));
    }

    public float getLatitude(int i) {
        checkIndex(i);
        return lats.get(i);
    }

    public float getLongitude(int i) {
        checkIndex(i);
        return lons.get(i);
    }

    /**
     * Only the fields whose has* flag is true are set; speed is converted back from hundredths.
     */
    public Location getLocation(int i) {
        checkIndex(i);
        Location l = new Location("Track: ");
        l.setLatitude(lats.get(i));
        l.setLongitude(lons.get(i));
        if (hasTime())
            l.setTime(initTimestamp + getTimeOffset(i));
        if (hasAccuracy())
            l.setAccuracy(accuracies.get(i));
        if (hasAltitude())
            l.setAltitude(altitudes.get(i));
        if (hasSpeed())
            l.setSpeed(((float) speeds.get(i)) / 100);
        return l;
    }

    /**
     * Return true if the point at pos i indicates a break in the track
     * 
     * @param i
     * @return
     */
    public boolean isBreak(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("isBreak i=" + i + " - size=" + size);
        // A break is a point whose altitude is exactly -1000; a track without an altitude buffer
        // has no breaks, and -1001 (no altitude) is not a break.
        return altitudes != null && altitudes.get(i) == -1000;
    }

    public short getAltitude(int i) {
        checkIndex(i);
        return altitudes.get(i);
    }

    /**
     * Nearest valid altitude, searching first at and before i, then after it, else 0; needs the
     * altitudes buffer.
     */
    public short getAltitudeSafe(int i) {
        checkIndex(i);
        for (int j = i; j >= 0; --j) {
            short alt = altitudes.get(j);
            if (alt > -1000)
                return alt;
        }
        for (int j = i; j < size; ++j) {
            short alt = altitudes.get(j);
            if (alt > -1000)
                return alt;
        }
        return 0;
    }

    /**
     * Prefers the altimeter reading, but returns a break as -1000 so callers still see it. A
     * missing altimeter reading (-32768) falls back to the GPS altitude, and when that is also
     * missing (-1001) the result is 0.
     */
    public short getAltimeterOrAltitude(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("getAltimeterOrAltitude i=" + i + " - size=" + size);
        short alt = altitudes.get(i);
        if (altimeters == null || alt == -1000)
            return alt;
        short altimeter = altimeters.get(i);
        if (altimeter == -32768)
            if (alt == -1001)
                // GPS altitude is also in error
                return 0;
            else
                return alt;
        return altimeter;
    }

    /**
     * Nearest valid altimeter reading, first backwards then forwards; with none in the whole track
     * the GPS altitude from getAltitudeSafe is used.
     */
    public short getAltimeterSafe(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("getAltimeterSafe i=" + i + " - size=" + size);
        // Search backwards for valid value
        for (int j = i; j >= 0; --j) {
            short alt = altimeters.get(j);
            if (alt != -32768)
                return alt;
        }
        // Search forwards for valid value
        for (int j = i; j < size; ++j) {
            short alt = altimeters.get(j);
            if (alt != -32768)
                return alt;
        }
        return getAltitudeSafe(i);
    }
    
    /**
     * Raw reading, -32768 when that fix had no altimeter value.
     */
    public short getAltimeter(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("getAltimeter i=" + i + " - size=" + size);
        return altimeters.get(i);
    }

    public short getAccuracy(int i) {
        checkIndex(i);
        return accuracies.get(i);
    }

    /**
     * Stored hundredths back to the Location unit: 123 reads as 1.23.
     */
    public float getSpeed2(int i) {
        checkIndex(i);
        return (float) speeds.get(i) / 100;
    }

    /**
     * Speed from positions: distance from UnitConversion.vincentyInverseChecked between the ends
     * of a window reaching 30 s to each side (at most 20 points), over their time difference,
     * times 1000 for milliseconds; 60 over 30000 ms gives 2.0.
     */
    public float getCSpeed(int i) {
        checkIndex(i);

        // A freshly allocated buffer reads 0, which is also a valid speed, so slot 0 holds
        // Float.MIN_VALUE until it is computed.
        if (cSpeedCache == null) {
            cSpeedCache = FloatBuffer.allocate(capacity);
            cSpeedCache.put(0, Float.MIN_VALUE);
        }
        // A value is computed when i lies beyond the highest computed index; any index at or below
        // that position is read from the cache as is, so requests are expected to go upward.
        if (i > cSpeedCache.position() || i == 0 && cSpeedCache.get(0) == Float.MIN_VALUE) {
            // Compute the cache if needed
            float[] distance = new float[1];
            
            int walkingTime = 30000;
            int iS = findBackwardIndex(i, walkingTime);
            int iE = findForwardIndex(i, walkingTime);
            UnitConversion.vincentyInverseChecked(getLatitude(iS), getLongitude(iS), getLatitude(iE), getLongitude(iE),
                    distance);
            long timeDiff = (getTimeAt(iE) - getTimeAt(iS));
            float cspeed;
            // Equal times at both window ends, such as a single-point window, give 0 instead of a
            // division by zero.
            if (timeDiff == 0)
                cspeed = 0;
            else 
                cspeed = (distance[0]) / timeDiff * 1000;
            // Mark the cache as filled up to this index
            cSpeedCache.put(i, cspeed);
            ((Buffer) cSpeedCache).position(i);
        }
        return cSpeedCache.get(i);
    }

    /**
     * Moving average of stored speeds over a window reaching 15 s and at most 4 points to each
     * side, so at most 9 samples: speeds 1, 2 and 3 give 2.0. Cached with the same position scheme
     * as getCSpeed.
     */
    public float getMavSpeed(int i) {
        checkIndex(i);

        if (mavSpeedCache == null) {
            mavSpeedCache = FloatBuffer.allocate(capacity);
            mavSpeedCache.put(0, Float.MIN_VALUE);
        }
        if (i > mavSpeedCache.position() || i == 0 && mavSpeedCache.get(0) == Float.MIN_VALUE) {
            // Compute the cache if needed
            int walkingTime = 15000;
            int walkingDist = 4;
            int iS = findBackwardStop(i, walkingTime, walkingDist);
            int iE = findForwardStop(i, walkingTime, walkingDist);
            float mavSpeed = 0;
            for (int j = iS; j <= iE; j++)
                mavSpeed += getSpeed2(j);
            // The count iE - iS + 1 is at least 1, since both window ends include i itself.
            mavSpeed /= iE - iS + 1;
            // Mark the cache as filled up to this index
            mavSpeedCache.put(i, mavSpeed);
            ((Buffer) mavSpeedCache).position(i);
        }
        return mavSpeedCache.get(i);
    }

    /**
     * Cumulative distance from the first point, cached in distanceCache where 0 means not yet
     * computed; slot 0 is never written, so point 0 reads 0. The incremental path adds 0.0001 to
     * each entry so that even a zero-length step leaves a nonzero, computed-looking value.
     */
    public int getDistance(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("getDistance i=" + i + " - size=" + size);

        if (distanceCache == null)
            distanceCache = FloatBuffer.allocate(capacity);
        float cDist = distanceCache.get(i);
        if (i != 0 && cDist == 0) {
            float[] distance = new float[1];
            float prevCDist = distanceCache.get(i - 1);
            float latPrev = 0, lonPrev = 0;
            
            // When the previous entry is also uncomputed, the code searches back to the last
            // computed entry (or index 0) and fills every slot up to i in one pass.
            if (prevCDist == 0 && i > 1) {
                // Backtrack to find last cached distance value
                int iS = i - 2;
                // The search stops at index 0 at the latest, whose 0 is the true start value.
                while (iS > 0 && distanceCache.get(iS) == 0)
                    iS--;
                latPrev = lats.get(iS);
                lonPrev = lons.get(iS);
                cDist = distanceCache.get(iS);

                // Now there's a good iS, put the cDist there
                for (int j = iS + 1; j <= i; j++) {
                    float latCur = lats.get(j);
                    float lonCur = lons.get(j);
                    // At a break the total is held for the break point and for the point after it,
                    // and the walk resumes from that next point's position, so no distance is
                    // counted across the gap.
                    if (isBreak(j)) {
                        // Break in track
                        // Keep the distance unchanged at the break
                        distanceCache.put(j, cDist);
                        // Now, advance to next, and put cDist there
                        j++;
                        if (j <= i) {
                            distanceCache.put(j, cDist);
                            latPrev = lats.get(j);
                            lonPrev = lons.get(j);
                        }
                        else {
                            latPrev = latCur;
                            lonPrev = lonCur;
                        }
                    }
                    else {
                        // Compute distance and accumulate to cDist
                        UnitConversion.vincentyInverseChecked(latPrev, lonPrev, latCur, lonCur, distance);
                        cDist += distance[0];
                        if (distance[0] > maxSegmentDistance)
                            maxSegmentDistance = distance[0];

                        distanceCache.put(j, cDist);
                        latPrev = latCur;
                        lonPrev = lonCur;
                    }
                }
            }
            else {
                // A step that touches a break adds only the 0.0001 marker.
                if (isBreak(i) || isBreak(i - 1))
                    // Element before is break, so we just copy the value
                    cDist = prevCDist + 0.0001f;
                else {
                    // In the common case, we can compute incrementally
                    UnitConversion.vincentyInverseChecked(lats.get(i - 1), lons.get(i - 1), lats.get(i), lons.get(i), distance);
                    // Common case: previous total plus this step, e.g. 150.3 plus 12.5 stores
                    // 162.8001 and returns 162.
                    cDist = (float) (prevCDist + distance[0] + 1e-4f);
                    if (distance[0] > maxSegmentDistance)
                        maxSegmentDistance = distance[0];
                }

                distanceCache.put(i, cDist);
            }
        }
        // The cached float is truncated to an int.
        return (int) cDist;
    }

    /**
     * Grade in percent between the ends of a window reaching 150 s to each side: a 15 rise across
     * 300 gives 5. Ends 1 or less apart give 0, and break points repeat the previous point's
     * value. Cached with the same position scheme as getCSpeed.
     */
    public float getAscent(int i) {
        checkIndex(i);

        if (ascentCache == null) {
            ascentCache = FloatBuffer.allocate(capacity);
            ascentCache.put(0, Float.MIN_VALUE);
        }
        if (i > ascentCache.position() || i == 0 && ascentCache.get(0) == Float.MIN_VALUE) {
            // Compute the cache if needed
            float ascent;
            // A break copies the previous point's value, which may recurse back through a run of
            // consecutive breaks.
            if (isBreak(i))
                ascent = (i > 0) ? getAscent(i - 1) : 0;
            else {
                float[] distance = new float[1];
                
                long ascentTime = 150000;
                int iS = findBackwardIndex(i, (int) ascentTime);
                int iE = findForwardIndex(i, (int) ascentTime);
                UnitConversion.vincentyInverseChecked(getLatitude(iS), getLongitude(iS), getLatitude(iE),
                        getLongitude(iE), distance);
                if (distance[0] > 1
                // No gradient for less than 1m
                )
                    ascent = ((float) getAltimeterOrAltitude(iE) - (float) getAltimeterOrAltitude(iS)) / distance[0] * 100;
                else
                    ascent = 0;
            }
            ascentCache.put(i, ascent);
            ((Buffer) ascentCache).position(i);
        }
        return ascentCache.get(i);
    }

    /**
     * Altitude change per minute between the ends of a window reaching 150 s to each side: a 20
     * rise over 300000 ms gives 4. Any altitude at or below -1000, a break or a fix without
     * altitude, repeats the previous point's value.
     */
    public float getSlope(int i) {
        checkIndex(i);

        if (slopeCache == null) {
            slopeCache = FloatBuffer.allocate(capacity);
            // A sentinel value so that we know we haven't cached anything before
            slopeCache.put(0, Float.MIN_VALUE);
        }
        if (i > slopeCache.position() || i == 0 && slopeCache.get(0) == Float.MIN_VALUE) {
            // Compute the cache if needed
            float slope;
            if (getAltitude(i) <= -1000)
                // In case of break, look at previous value
                slope = (i > 0) ? getSlope(i - 1) : 0;
            else {
                long time = 150000;
                int iS = findBackwardIndex(i, (int) time);
                int iE = findForwardIndex(i, (int) time);
                long elapsed = getTimeAt(iE) - getTimeAt(iS);
                if (elapsed != 0)
                    slope = ((float) getAltimeterOrAltitude(iE) - (float) getAltimeterOrAltitude(iS)) / elapsed * 60000;
                else
                    slope = 0;
            }
            slopeCache.put(i, slope);
            ((Buffer) slopeCache).position(i);
        }
        return slopeCache.get(i);
    }

    /**
     * @param i index of the point to query
     * @return Barometric pressure
     */
    public float getPressure(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("getBarometricPressure i=" + i + " - size=" + size);
        short pressure = pressures.get(i);
        // Reverses setPressure; a missing reading stored as -32768 reads as 0.
        return ((float) pressure + 32768) / 50;
    }

    /**
     * Get the temperature at point i. If there is none, get the one directly preceding the point, or the first one
     * following it.
     * 
     * @param i index of the point
     * @return temperature
     */
    public byte getTemperature(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("getTemperatureSafe i=" + i + " - size=" + size);
        // Search backwards for valid value
        for (int j = i; j >= 0; --j) {
            byte temperature = temperatures.get(j);
            // -128 marks no reading; when no point has one the result is 0.
            if (temperature != -128)
                return temperature;
        }
        // Search forwards for valid value
        for (int j = i; j < size; ++j) {
            byte temperature = temperatures.get(j);
            if (temperature != -128)
                return temperature;
        }
        return 0;
    }

    /**
     * Gets the index of the first point at least @param{minAge} ms before now, looking back at most 20 points.
     */
    public int getPastIndex(int minAge) {
        // Walks back from the last point while that point is not older than minAge before now, at
        // most 20 points and never past a break. With now - initTimestamp = 600000 and minAge
        // 60000 it stops at the first point, going backwards, whose offset is below 540000. An
        // empty track with time returns -1; errors are logged and the index reached so far is
        // returned.
        int i = size - 1;
        if (!hasTime())
            return Math.max(i - 5, 0);
        int searched = (int) (System.currentTimeMillis() - initTimestamp - minAge);
        int delta = 20;
        int minI = Math.max(i - delta, 0);
        try {
            while (i > minI && (getTimeOffset(i) >= searched) && !isBreak(i - 1)) {
                i--;
            }
        }
        catch (Throwable t) {
            Logger.error("MyTrails", "Track: getPastIndex", t);
        }
        return i;
    }

    /**
     * Offsets are int milliseconds from initTimestamp; for version 6 and up the stored tenths of a
     * second are multiplied by 100, so 123 reads as 12300.
     */
    protected int getTimeOffset(int i) {
        if (version > 5)
            return times.get(i) * 100;
        return times.get(i);
    }

    /**
     * An offset from initTimestamp in milliseconds, not an absolute time; getTime2 adds the
     * origin.
     */
    public long getTimeAt(int i) {
        checkIndex(i);
        return getTimeOffset(i);
    }

    public long getTime2(int i) {
        checkIndex(i);
        return initTimestamp + getTimeOffset(i);
    }

    /**
     * Recording duration in whole seconds minus pauseDuration; 0 for fewer than two points.
     */
    public int getMovingDuration() {
        if (size > 1)
            return (int) (getRecordingDuration() / 1000 - pauseDuration);
        else
            return 0;
    }

    /**
     * The last point's offset from initTimestamp in whole seconds; 0 for fewer than two points.
     */
    public int getDuration() {
        if (size > 1)
            return getTimeOffset(size - 1) / 1000;
        else
            return 0;
    }

    public int getPauseDuration() {
        return pauseDuration;
    }

    /**
     * Appends one fix: adds to the running distance, grows the buffers, stores every column,
     * clears all cached statistics and notifies listeners. The altitudes buffer is written for
     * every fix and initTimestamp must already be set, since time offsets are taken from it;
     * accuracies must exist whenever a fix has accuracy.
     */
    public void addPoint(Location location, boolean computeDistance) {
        // Accumulate the distance unless the new or the previous point is a break
        if (size > 0 // are there previous points?
                && location.getAltitude() != -1000 && (altitudes == null || altitudes.get(size - 1) != -1000)) {
            // No distance is added to or from a break, that is a fix or previous point with
            // altitude exactly -1000.
            float[] dist_vincenty = new float[1];
            UnitConversion.vincentyInverseChecked(lats.get(size - 1), lons.get(size - 1), location.getLatitude(),
                    location.getLongitude(), dist_vincenty);
            distance += dist_vincenty[0];
            if (TrackerService.trackerDebug)
                Logger.debug("MyTrails", "Track: add " + distance + " - " + location.toString());

        }

        ensureCapacity(size + 1);
        lats.put(size, (float) location.getLatitude());
        lons.put(size, (float) location.getLongitude());
        // Accuracy is truncated to a whole number; a fix without accuracy leaves the slot as it
        // was.
        if (location.hasAccuracy())
            accuracies.put(size, (short) location.getAccuracy());
        // A fix without altitude is stored as -1001, which the statistics treat as a gap but
        // isBreak does not.
        if (location.hasAltitude())
            altitudes.put(size, (short) location.getAltitude());
        else
            altitudes.put(size, (short) -1001);

        // For version 6 and up a fix 12345 ms after initTimestamp stores 123, which later reads as
        // 12300.
        if (version > 5)
            times.put(size, (int) ((location.getTime() - initTimestamp) / 100));
        else
            times.put(size, (int) (location.getTime() - initTimestamp));
        // Speed is kept from version 7 on, in hundredths: 1.234 becomes 123.
        if (version >= 7) {
            if (location.hasSpeed())
                speeds.put(size,
                        (short) (location.getSpeed() * 100));
        }
        if (version >= 8) {
            // Extras go only into buffers that allocateOptional created, and a missing key gets
            // that column's no-reading marker; without an extras bundle these slots are left as
            // they were.
            if (location.getExtras() != null) {
                if (pressures != null) {
                    if (location.getExtras().containsKey("pressure"))
                        setPressure(size, location.getExtras().getFloat("pressure"));
                    else
                        pressures.put(size, (short) -32768);
                }

                if (temperatures != null) {
                    if (location.getExtras().containsKey("temperature"))
                        setTemperature(size, (byte) location.getExtras().getFloat("temperature"));
                    else
                        temperatures.put(size, (byte) -128);
                }
                if (altimeters != null) {
                    if (location.getExtras().containsKey("altimeter"))
                        setAltimeter(size, (short) location.getExtras().getFloat("altimeter"));
                    else
                        altimeters.put(size, (short) -32768);
                }
            }
        }
        // size is increased only after every column for the new index has been written.
        size++;
        // Invalidate stat caches
        if (statCache != null)
            Arrays.fill(statCache, null);
        // Per-point caches are not reset here: the new index lies beyond each cache's computed
        // position, or reads 0 in distanceCache, so it is computed on first request.
        notifyListeners();
    }

    /**
     * Uses the current capacity, so it must follow allocate; ensureCapacity then grows these
     * buffers with the rest.
     */
    public void allocateOptional(boolean hasPressure, boolean hasTemperature, boolean hasAltimeter) {
        if (hasPressure)
            pressures = ShortBuffer.allocate(capacity);
        if (hasTemperature)
            temperatures = ByteBuffer.allocate(capacity);
        if (hasAltimeter)
            altimeters = ShortBuffer.allocate(capacity);
    }

    /**
     * Sets up the coordinate buffers and the requested optional ones, all with the same length. A
     * version still at 0 becomes 8, which enables tenth-of-second times, speeds and extras in
     * addPoint.
     */
    public void allocate(int newcapacity, boolean hasAltitude, boolean hasTime, boolean hasAccuracy, boolean hasSpeed) {
        capacity = newcapacity;
        lats = FloatBuffer.allocate(newcapacity);
        lons = FloatBuffer.allocate(newcapacity);
        if (hasAccuracy)
            accuracies = ShortBuffer.allocate(newcapacity);
        if (hasAltitude)
            altitudes = ShortBuffer.allocate(newcapacity);
        if (hasSpeed)
            speeds = ShortBuffer.allocate(newcapacity);
        if (hasTime)
            times = IntBuffer.allocate(newcapacity);
        if (version == 0)
            version = 8;
    }

    public synchronized void clear(boolean keepAllocs) {
        // The counters are reset and the per-point caches dropped. The buffers stay allocated and
        // are overwritten by later addPoint calls.
        size = 0;
        dropPointCaches();
        // The statistics cache is left as it is until the next addPoint clears it.
        distance = 0;
        pauseDuration = 0;
        recordingDuration = -1;
        // initTimestamp goes back to its unset marker, so it must be set again before points are
        // added.
        initTimestamp = Long.MIN_VALUE;
    }

    @Override
    public String toString() {
        return "Track {capacity=" + capacity + ", color=" + color + ", colorized=" + colorized + ", directions="
                + directions + ", distance=" + distance + ", file=" + file + ", initTimestamp=" + initTimestamp
                + ", normalized=" + normalized + ", pauseDuration=" + pauseDuration + ", recordingDuration="
                + recordingDuration + ", size=" + size + ", version=" + version + ", hasAltitude=" + hasAltitude()
                + ", hasAccuracy=" + hasAccuracy() + ", hasTimestamp=" + hasTime() + ", hasSpeed=" + hasSpeed()
                + ", visibleStats=" + isVisibleStats() + ", visibleGraphs=" + isVisibleGraphs() + "}";
    }

    /**
     * Running distance over getMovingDuration in seconds; 0 for fewer than two points.
     */
    public float getAverageSpeed() {
        if (size > 1)
            return distance / getMovingDuration();
        else
            return 0;
    }

    /**
     * @return The total distance of the track
     */
    public int getDistanceInt() {
        return (int) distance;
    }

    /**
     * @return the recordingDuration
     */
    public long getRecordingDuration() {
        return computeRecordingDuration(true);
    }

    /**
     * Sums the spans between breaks in milliseconds and caches the result until
     * resetRecordingDuration. Without time or with fewer than two points it returns 0, and without
     * altitude it returns getDuration(), neither of which is cached. Example: ten points with a
     * break at index 5 add offset(4) - offset(0), set lastBreakIndex to 6, then add offset(9) -
     * offset(6).
     */
    protected synchronized long computeRecordingDuration(boolean save) {
        if (recordingDuration == -1) {
            if (!hasTime() || size < 2)
                return 0;
            if (!hasAltitude())
                return getDuration();
            recordingDuration = 0;
            lastBreakIndex = 0;
            for (int i = 1; i < size; i++) {
                if (isBreak(i)) {
                    if (i > lastBreakIndex) {
                        recordingDuration += getTimeOffset(i - 1) - getTimeOffset(lastBreakIndex);
                        // Incrementing i also skips the point after the break, which becomes the
                        // start of the next span.
                        lastBreakIndex = ++i;
                    }
                }
            }
            // The trailing span is added only when save is true and it covers at least three
            // points.
            if (save && lastBreakIndex < size - 2)
                recordingDuration += getTimeOffset(size - 1) - getTimeOffset(lastBreakIndex);
        }
        return recordingDuration;
    }

    /**
     * Forces the next getRecordingDuration to rescan; addPoint does not reset the cached value.
     */
    public void resetRecordingDuration() {
        recordingDuration = -1;
    }

    public int getColor() {
        return color;
    }

    /**
     * X values as cumulative distance from getDistance.
     */
    public class DistanceSource implements ValueSource {
        @Override
        public Number valueAt(int index) {
            return getDistance(index);
        }
    }

    /**
     * Pairs an x source chosen by domainMode with a y series chosen by rangeMode; null when either
     * needs data this track lacks, for example TIME without timestamps or PRESSURE without a
     * pressure buffer.
     */
    public com.androidplot.xy.XYSeries createSeries(GraphsFragment.DomainMode domainMode, GraphsFragment.RangeMode rangeMode) {
        
        ValueSource source;
        switch (domainMode) {
        case INDEX:
            source = new IndexSource();
            break;
        case DISTANCE:
            source = new DistanceSource();
            break;
        case TIME:
            if (hasTime())
                source = new TimeSource();
            else
                source = null;
            break;
        default:
            source = null;
        }
        if (source == null)
            return null;
        Series series;
        switch (rangeMode) {
        case ALTIMETER:
            if (hasAltimeter())
                series = new AltimeterSeries();
            else
                series = null;
            break;
        case ALTITUDE:
            if (hasAltitude())
                series = new AltitudeSeries();
            else
                series = null;
            break;
        // The ASCENT range uses AscentSeries, which plots getSlope, the altitude change per
        // minute.
        case ASCENT:
            if (hasAltitude() && hasTime())
                series = new AscentSeries();
            else
                series = null;
            break;
        case CSPEED:
            if (hasTime())
                series = new CSpeedSeries();
            else
                series = null;
            break;
        case DISTANCE:
            series = new DistanceSeries();
            break;
        case SPEED:
            if (hasSpeed())
                series = new SpeedSeries();
            else
                series = null;
            break;
        case MAV_SPEED:
            if (hasSpeed())
                series = new MavSpeedSeries();
            else
                series = null;
            break;
        case GPS_ACCURACY:
            if (hasAccuracy())
                series = new AccuracySeries();
            else
                series = null;
            break;
        case PRESSURE:
            if (hasPressure())
                series = new PressureSeries();
            else
                series = null;
            break;
        // The SLOPE range uses SlopeSeries, which plots getAscent, the distance-based grade in
        // percent.
        case SLOPE:
            if (hasAltitude())
                series = new SlopeSeries();
            else
                series = null;
            break;
        case TEMPERATURE:
            if (hasTemperature())
                series = new TemperatureSeries();
            else
                series = null;
            break;
        default:
            series = null;
        }
        if (series == null)
            return null;
        series.setSource(source);
        return series;
    }

    public class IndexSource implements ValueSource {
        @Override
        public Number valueAt(int index) {
            return index;
        }
    }

    /**
     * Whole seconds since initTimestamp.
     */
    public class TimeSource implements ValueSource {
        @Override
        public Number valueAt(int index) {
            return (int) (getTimeAt(index) / 1000);
        }
    }

    /**
     * Optional columns are present exactly when their buffer was allocated.
     */
    public boolean hasPressure() {
        return pressures != null;
    }

    public boolean hasAltimeter() {
        return altimeters != null;
    }

    public boolean hasTemperature() {
        return temperatures != null;
    }

    /**
     * Breaks and fixes without altitude are replaced by the nearest valid altitude, checking one
     * step back then one step forward at growing distance, else 0.
     */
    public class AltitudeSeries extends Series {
        @Override
        public Number getY(int index) {
            short alt = altitudes.get(index);
            if (alt > -1000)
                return alt;
            else {
                // Use the nearest valid altitude on either side
                for (int i = 1; i < size; ++i) {
                    if (index - i >= 0 && index - i < size) {
                        alt = altitudes.get(index - i);
                        if (alt > -1000)
                            return alt;
                    }
                    if (index + i > 0 && index + i < size) {
                        alt = altitudes.get(index + i);
                        if (alt > -1000)
                            return alt;
                    }
                }
            }
            return (short) 0;
        }
    }

    public class AltimeterSeries extends Series {
        @Override
        public Number getY(int index) {
            return getAltimeterSafe(index);
        }
    }

    /**
     * Reads the raw speed buffer directly and converts hundredths back.
     */
    public class SpeedSeries extends Series {
        @Override
        public Number getY(int index) {
            short speed = speeds.get(index);
            return ((float) speed) / 100;
        }
    }

    public class MavSpeedSeries extends Series {
        @Override
        public Number getY(int index) {
            return getMavSpeed(index);
        }
    }

    public class CSpeedSeries extends Series {
        @Override
        public Number getY(int index) {
            return getCSpeed(index);
        }
    }

    /**
     * Plots getAscent: grade in percent over a 150 s window to each side.
     */
    public class SlopeSeries extends Series {
        @Override
        public Number getY(int index) {
            return getAscent(index);
        }
    }

    /**
     * Plots getSlope: altitude change per minute over a 150 s window to each side.
     */
    public class AscentSeries extends Series {
        @Override
        public Number getY(int index) {
            return getSlope(index);
        }
    }

    public class DistanceSeries extends Series {
        @Override
        public Number getY(int index) {
            return getDistance(index);
        }
    }

    public class AccuracySeries extends Series {
        @Override
        public Number getY(int index) {
            return getAccuracy(index);
        }

    }

    public class PressureSeries extends Series {
        @Override
        public Number getY(int index) {
            return getPressure(index);
        }
    }

    public class TemperatureSeries extends Series {
        @Override
        public Number getY(int index) {
            return getTemperature(index);
        }
    }

    public interface ValueSource {
        Number valueAt(int index);
    }

    /**
     * Base for every plotted series: size and title come from the enclosing track, x values from
     * the ValueSource set by createSeries, y values from the subclass.
     */
    public abstract class Series implements com.androidplot.xy.XYSeries {

        ValueSource source;

        @Override
        public int size() {
            return Track.this.size;
        }

        @Override
        public Number getX(int index) {
            // source is null until setSource, so series must be built through createSeries.
            return source.valueAt(index);
        }

        public int getTrackId() {
            return Track.this.getId();
        }

        @Override
        public String getTitle() {
            return Track.this.getTitle2();
        }

        protected void setSource(ValueSource source) {
            this.source = source;
        }
    }

    /**
     * notifyListeners, called from addPoint, runs onTrackChanged on the adding thread;
     * onStatsComputed runs on the StatComputer thread.
     */
    public interface TrackListener {

        void onTrackChanged();

        void onStatsComputed();
    }

    /**
     * Computes stats in a background thread.
     */
    class StatComputer extends Thread {
        /**
         * Pending stats, guarded by the queue's own lock.
         */
        LinkedList<Stat> queue = new LinkedList<Stat>();

        public StatComputer(Stat stat) {
            // The thread name includes the subclass's getTitle2, which runs during construction.
            super("BackgroundStatComputer " + getTitle2());
            enqueue(stat);
        }

        public void enqueue(Stat stat) {
            synchronized (queue) {
                queue.add(stat);
            }
        }

        @Override
        public void run() {
            // Ends when the queue is empty or no listener remains; in both cases listeners get
            // onStatsComputed once afterwards.
            while (queue.size() != 0 && listeners.size() != 0) {
                try {
                    Stat stat;
                    synchronized (queue) {
                        stat = queue.removeFirst();
                    }
                    // Stats already filled, for example by a group compute for an earlier stat in
                    // the queue, are skipped.
                    if (statCache[stat.ordinal()] == null) {
                        statCache[stat.ordinal()] = computeStat(stat);
                    }
                }
                catch (Exception e) {
                    // On error the rest of the queue is dropped; those slots stay null and are
                    // requested again by later getStat calls.
                    Logger.error("MyTrails", "BackgroundStatComputer: run", e);
                    synchronized (queue) {
                        queue.clear();
                    }
                }
            }
            synchronized (listeners) {
                for (TrackListener listener : listeners) {
                    listener.onStatsComputed();
                }
            }
        }
    }

    /**
     * Each constant names a statistic and its Quantity. Flags default to cacheable, not background
     * and window Integer.MAX_VALUE; constants built with (quantity, true, true) are handed by
     * getStat to the StatComputer thread, and those with cacheable false are recomputed on every
     * getStat call.
     */
    public enum Stat {
        TARGET_HEADING(UnitConversion.Quantity.HEADING), 
        TARGET_DISTANCE(UnitConversion.Quantity.DISTANCE), 
        TARGET_DURATION(UnitConversion.Quantity.DURATION),         
        TARGET_ALTITUDE(UnitConversion.Quantity.ALTITUDE),        
        TARGET_ALTITUDE_DELTA(UnitConversion.Quantity.ALTITUDE), 
        ALTITUDE_MIN(UnitConversion.Quantity.ALTITUDE, true, true), 
        ALTITUDE_MAX(UnitConversion.Quantity.ALTITUDE, true, true), 
        ALTITUDE_CUR(UnitConversion.Quantity.ALTITUDE),
        ALTITUDE_DELTA(UnitConversion.Quantity.ALTITUDE, true, true), 
        ALTITUDE_CUM_P(UnitConversion.Quantity.ALTITUDE, true, true), 
        ALTITUDE_CUM_N(UnitConversion.Quantity.ALTITUDE, true, true), 
        SPEED_CUR(UnitConversion.Quantity.SPEED), 
        SPEED_AVG_CUR(UnitConversion.Quantity.SPEED), 
        SPEED_AVG(UnitConversion.Quantity.SPEED, true, true), 
        SPEED_MAX(UnitConversion.Quantity.SPEED, true, true), 
        CSPEED_AVG_TOT(UnitConversion.Quantity.SPEED), 
        CSPEED_AVG_REC(UnitConversion.Quantity.SPEED), 
        CSPEED_AVG_MOV(UnitConversion.Quantity.SPEED), 
        CSPEED_CUR(Quantity.SPEED),
        CSPEED_AVG_CUR(Quantity.SPEED),
        CSPEED_MAX(UnitConversion.Quantity.SPEED, true, true), 
        CSPEED_AVG_P(UnitConversion.Quantity.SPEED, true, true),        
        CSPEED_AVG_N(UnitConversion.Quantity.SPEED, true, true),        
        ISPEED_CUR(Quantity.ISPEED),
        ISPEED_AVG(Quantity.ISPEED, true, true),        
        
        /**
         * The fourth argument sets window, which this class only exposes through getWindow.
         */
        DURATION_TOT(UnitConversion.Quantity.DURATION, false, false, 1), 
        DURATION_REC(UnitConversion.Quantity.DURATION, true, false, 1), 
        DURATION_MOV(UnitConversion.Quantity.DURATION, true, false, 1), 
        TIME_START(UnitConversion.Quantity.ABS_TIME), 
        TIME_CUR(UnitConversion.Quantity.ABS_TIME, false, false, 30), 
        DURATION_P(UnitConversion.Quantity.DURATION, true, true),        
        DURATION_N(UnitConversion.Quantity.DURATION, true, true),        
        
        DISTANCE_TOT(Quantity.DISTANCE),        
        DISTANCE_P(Quantity.DISTANCE, true, true),
        DISTANCE_N(Quantity.DISTANCE, true, true),        
        
        ASCENT_CUR(Quantity.ASCENT, true, true),        
        ASCENT_MAX(Quantity.ASCENT, true, true),            
        ASCENT_MIN(Quantity.ASCENT, true, true),        
        ASCENT_AVG(UnitConversion.Quantity.ASCENT, true, true),        
        ASCENT_AVG_P(UnitConversion.Quantity.ASCENT, true, true),        
        ASCENT_AVG_N(UnitConversion.Quantity.ASCENT, true, true),        
        SLOPE_CUR(Quantity.SLOPE, true, true),
        SLOPE_MAX(UnitConversion.Quantity.SLOPE, true, true),        
        SLOPE_MIN(UnitConversion.Quantity.SLOPE, true, true),        
        SLOPE_AVG(Quantity.SLOPE, true, true),        
        SLOPE_AVG_P(UnitConversion.Quantity.SLOPE, true, true),        
        SLOPE_AVG_N(UnitConversion.Quantity.SLOPE, true, true),        
        NUM_POINTS(Quantity.NONE),
        NUM_WAYPOINTS(Quantity.NONE),    
        NUM_PAUSES(Quantity.NONE),
        NUM_P(Quantity.NONE, true, true),
        NUM_N(Quantity.NONE, true, true),        
        
        GPS_ACCURACY_H(Quantity.DISTANCE, false), 
        GPS_SATELLITES(Quantity.NONE, false),
        BEARING_COMPASS(Quantity.HEADING, false, false, 1), 
        BEARING_GPS(Quantity.HEADING, false),
        TIME_SINCE_LAST_FIX(Quantity.DURATION, false, false, 1),  
        PRESSURE_CUR(Quantity.PRESSURE, false),
        TEMPERATURE_CUR(UnitConversion.Quantity.TEMPERATURE, false),
        ALTITUDE_BARO_CUR(Quantity.ALTITUDE, false);        
        
        /**
         * Labels are cached on the enum constant, so the first Context's resources fix the text
         * for the rest of the process.
         */
        private String cachedLabel = null;
        private String cachedShortLabel = null;
        private String cachedHudLabel = null;
        private boolean cacheable = true;
        private boolean background = false;
        private int window = Integer.MAX_VALUE;
        private Quantity category;

        private Stat(Quantity quantity) {
            this.category = quantity;
        }

        private Stat(Quantity quantity, boolean cacheable) {
            this.category = quantity;
            this.cacheable = cacheable;
        }

        private Stat(Quantity quantity, boolean cacheable, boolean background) {
            this(quantity, cacheable, background, Integer.MAX_VALUE);
        }

        private Stat(Quantity quantity, boolean cacheable, boolean background, int window) {
            this.category = quantity;
            this.cacheable = cacheable;
            this.background = background;
            this.window = window;
        }

        /**
         * @return the label
         */
        public String getLabel(Context ctx) {
            // Looks up a string resource named stat_label_ plus the constant name, falling back to
            // the name itself.
            if (cachedLabel == null) {
                int resId = ctx.getResources().getIdentifier("stat_label_" + name(), "string", ctx.getPackageName());
                if (resId != 0) {
                    cachedLabel = (String) ctx.getText(resId);
                }
                else
                    cachedLabel = this.name();
            }
            return cachedLabel;
        }

        public String getHudLabel(Context ctx) {
            if (cachedHudLabel == null) {
                int resId = ctx.getResources().getIdentifier("stat_label_hud_" + name(), "string",
                        ctx.getPackageName());
                if (resId != 0) {
                    cachedHudLabel = (String) ctx.getText(resId);
                }
                else
                    cachedHudLabel = this.name();
            }
            return cachedHudLabel;
        }

        /**
         * @return the label
         */
        public String getShortLabel(Context ctx) {
            // Falls back to the full label when the short resource is missing or empty.
            if (cachedShortLabel == null) {
                int resId = ctx.getResources().getIdentifier("stat_label_short_" + name(), "string",
                        ctx.getPackageName());
                if (resId != 0) {
                    cachedShortLabel = (String) ctx.getText(resId);
                    if (cachedShortLabel.length() == 0)
                        cachedShortLabel = getLabel(ctx);
                }
                else
                    cachedShortLabel = getLabel(ctx);
            }
            return cachedShortLabel;
        }

        public int getWindow() {
            return window;
        }

        /**
         * @return the quantity
         */
        public Quantity getCategory() {
            return category;
        }

    }
}
