/*
 * Holds a track's point columns plus metadata, and keeps them in a binary cache file chosen by
 * track id. saveToCache writes a header of version, presence flags and start timestamp, followed
 * by one fixed-size record per point. loadFromCache reads that layout back, so both methods must
 * keep the same field order. Each point column is an optional buffer: null means absent, and
 * clearing one drops it from the next save. reverse and the TrackRecordable constructor build new
 * instances by copying columns and metadata. Waypoint and pause counts are fetched lazily from
 * WaypointManager.
 */
package com.norrelia.mytrails.model;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.compat.DocumentFileUtil;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

public class TrackReadOnly extends Track {
    /**
     * centerX and centerY are the midpoints of the bounds, set by updateBounds or by the setters.
     */
    private float centerX;
    private float centerY;
    /**
     * Set by updateBounds to the distance between opposite corners of the bounds, not the length
     * of the path.
     */
    protected float lengthMeters;
    protected float[] bounds = null;
    protected boolean visible = false;
    /**
     * Becomes true once either count setter runs; until then the count getters query
     * WaypointManager through refreshStats.
     */
    private boolean countsCached = false;
    private int startOffset;
    protected int trackId = -1;
    private int tempId = -1;
    private String gpxPath;
    private int numPauses;
    private int numWaypoints;
    private int numPoints;
    protected String sourceName;
    protected int sourceType;
    protected int sampleRate = 0;
    private String description;
    protected String label;
    private String name;
    protected String title;

    /**
     * Allocates 100 slots with altitude, time, accuracy and speed columns, unlike the id
     * constructor, which allocates nothing.
     */
    public TrackReadOnly() {
        super();
        version = 8;
        allocate(100, true, true, true, true);
        applyTrackColor();
    }

    /**
     * Returns label, not the description field; getCommunityId is what returns description.
     */
    @Override
    public String getDescription() {
        return label;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Several overrides map to differently named fields: getDuration gives sourceType, getSamples
     * gives bounds, getRating gives sampleRate, getTags gives title and getLink gives name.
     * reverse and the TrackRecordable constructor rely on this mapping when copying.
     */
    @Override
    public int getDuration() {
        return sourceType;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public float[] getSamples() {
        return bounds;
    }

    public void setNameIfAbsent(String w) {
        if (name == null) {
            name = w;
        }
    }

    /**
     * The cache file is chosen by id, so trackId must be set before saveToCache or loadFromCache
     * touches the file.
     */
    @Override
    public File getFile() {
        return TrackManager.getInstance().gpxFile(getId());
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setBounds(float[] bounds) {
        this.bounds = bounds;
    }

    /**
     * Keeps the given array itself, then pairs bounds[0] with bounds[2] and bounds[1] with
     * bounds[3] as two corner points; res[0] receives the Vincenty inverse result between them as
     * lengthMeters. Needs at least four entries.
     */
    public void updateBounds(float[] bounds) {
        this.bounds = bounds;
        centerX = (bounds[0] + bounds[1]) / 2f;
        centerY = (bounds[2] + bounds[3]) / 2f;
        float res[] = new float[1];
        UnitConversion.vincentyInverseChecked(bounds[0], bounds[2], bounds[1], bounds[3], res);
        lengthMeters = res[0];
    }

    public void setGpxPath(String gpxPath) {
        this.gpxPath = gpxPath;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * Setting either count marks both as cached, so refreshStats must always set the two together.
     */
    public void setNumPauses(int numPauses) {
        this.numPauses = numPauses;
        countsCached = true;
    }

    /**
     * getName and getTitle2 both return sourceName; the name field is reachable only through
     * getLink.
     */
    @Override
    public String getName() {
        return sourceName;
    }

    public void setNumPoints(int numPoints) {
        this.numPoints = numPoints;
    }

    @Override
    public String getTitle2() {
        return sourceName;
    }

    public void setNumWaypoints(int numWaypoints) {
        this.numWaypoints = numWaypoints;
        countsCached = true;
    }

    public void setLengthMeters(float lengthMeters) {
        this.lengthMeters = lengthMeters;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Stores into recordingDuration; there is no separate timestamp field.
     */
    public void setTimestamp(long timestamp) {
        recordingDuration = timestamp;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    /**
     * Sized to the current capacity and only when missing, so existing altitude values are never
     * discarded.
     */
    public void allocateAltitude() {
        if (altitudes == null)
            altitudes = ShortBuffer.allocate(capacity);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getRating() {
        return sampleRate;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Nulling a column makes its has...() method return false and drops the column from the next
     * saveToCache.
     */
    public void clearAccuracy() {
        accuracies = null;
    }

    public void clearTemperature() {
        temperatures = null;
    }

    /**
     * Overwrites the cache file; on an I/O error the failure is only logged, and the file may hold
     * a partial write.
     */
    public synchronized void saveToCache() {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(getFile(), false));
            out.writeInt(version);
            // Each flag follows from whether its column buffer exists.
            boolean hasAltitude = (altitudes != null);
            boolean hasTime = (times != null);
            boolean hasAccuracy = (accuracies != null);
            boolean hasSpeed = (speeds != null);
            // Pressure, temperature and altimeter are written only for version 8 or later, because
            // older headers have no flags to announce them.
            boolean hasBarometricPressure = (pressures != null) && version >= 8;
            boolean hasTemperature = (temperatures != null) && version >= 8;
            boolean hasAltimeter = (altimeters != null) && version >= 8;
            out.writeBoolean(hasAltitude);
            out.writeBoolean(hasTime);
            out.writeBoolean(hasAccuracy);
            // The speed flag exists only from version 7; loadFromCache treats speed as absent
            // below that.
            if (version >= 7)
                out.writeBoolean(hasSpeed);
            if (hasTime)
                out.writeLong(initTimestamp);

            if (version >= 8) {
                out.writeBoolean(hasBarometricPressure);
                out.writeBoolean(hasTemperature);
                out.writeBoolean(hasAltimeter);
            }

            // Per-point order is lat, lon, accuracy, altitude, speed, time, pressure, temperature,
            // altimeter; loadFromCache reads in this same order, so any change must be made in
            // both. Absolute get(i) leaves the buffers' positions untouched.
            for (int i = 0; i < size; i++) {
                out.writeFloat(lats.get(i));
                out.writeFloat(lons.get(i));
                if (hasAccuracy)
                    out.writeShort(accuracies.get(i));
                if (hasAltitude)
                    out.writeShort(altitudes.get(i));
                if (hasSpeed)
                    out.writeShort(speeds.get(i));
                if (hasTime)
                    out.writeInt(times.get(i));
                if (hasBarometricPressure) {
                    out.writeShort(pressures.get(i));
                }

                if (hasTemperature) {
                    // Temperature takes one byte per point, the other optional columns take two,
                    // and time takes four.
                    out.writeByte(temperatures.get(i));
                }

                if (hasAltimeter) {
                    out.writeShort(altimeters.get(i));
                }

            }
            Logger.debug("MyTrails", "TrackReadOnly: Wrote to cache " + getFile() + " - " + size + " points. Distance = " + distance);
        } catch (IOException e) {
            Logger.warningWithThrowable("MyTrails", "TrackReadOnly: Can't append to temp track", e);
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public void clearAltitude() {
        altitudes = null;
    }

    @Override
    public int getId() {
        return trackId;
    }

    public void clearPressure() {
        pressures = null;
    }

    public void clearSpeed() {
        speeds = null;
    }

    public void clearAltimeter() {
        altimeters = null;
    }

    public void clearTimestamps() {
        times = null;
    }

    /**
     * These two create missing directories, unlike derivedFiles and getPreferredFile, which only
     * look up the paths.
     */
    public DocumentFile getNoPausesFile() {
        return noPausesVariant(getGpxFile(), true);
    }

    public DocumentFile getNormalizedFile() {
        return normalizedVariant(getGpxFile(), true);
    }

    /**
     * Waypoint and pause counts come from the lazily cached values; every other stat is left to
     * Track.
     */
    @Override
    protected Number computeStat(Track.Stat stat) {
        switch (stat) {
            case NUM_WAYPOINTS:
                return getNumWaypoints();
            case NUM_PAUSES:
                return getNumPauses();
            default:
                return super.computeStat(stat);
        }
    }

    public float getCenterX() {
        return centerX;
    }

    @Override
    public String getTags() {
        return title;
    }

    public float getCenterY() {
        return centerY;
    }

    public int getTempId() {
        return tempId;
    }

    public DocumentFile getGpxFile() {
        return DocumentFileUtil.file(gpxPath);
    }

    public String getGpxPath() {
        return gpxPath;
    }

    @Override
    public boolean hasAccuracy() {
        return accuracies != null;
    }

    /**
     * Prefers the normalized variant when it is non-empty, otherwise the original GPX file.
     */
    public DocumentFile getPreferredFile() {
        DocumentFile normalized = normalizedVariant(getGpxFile(), false);
        return (!DocumentFileUtil.isEmpty(normalized)) ? normalized : getGpxFile();
    }

    /**
     * File.lastModified returns 0 for a missing file, so that case and any thrown error both fall
     * back to the current time.
     */
    public long getGpxTimestamp() {
        try {
            long time = new File(gpxPath).lastModified();
            return time == 0 ? System.currentTimeMillis() : time;
        } catch (Throwable t) {
            Logger.errorWithThrowable("MyTrails", "TrackReadOnly: getGpxTimestamp", t);
            return System.currentTimeMillis();
        }
    }

    @Override
    public boolean hasAltitude() {
        return altitudes != null;
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * The first call without cached counts queries WaypointManager for both waypoints and pauses.
     */
    public int getNumPauses() {
        if (!countsCached) {
            refreshStats();
        }
        return numPauses;
    }

    @Override
    public boolean hasSpeed() {
        return speeds != null;
    }

    /**
     * Only the setter fills this; it is not refreshed from the database or the buffers.
     */
    public int getNumPoints() {
        return numPoints;
    }

    public int getNumWaypoints() {
        if (!countsCached) {
            refreshStats();
        }
        return numWaypoints;
    }

    @Override
    public boolean hasTime() {
        return times != null;
    }

    public float getLengthMeters() {
        return lengthMeters;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The random_track_color preference defaults to true. Saturation is drawn from 0.8 up to 1.0.
     * Hues strictly between 50 and 190 get a value of 0.55 up to 0.75 instead of 0.8 up to 1.0, so
     * e.g. h = 120 is drawn darker than h = 10. With the preference off, the stored track_color is
     * used.
     */
    void applyTrackColor() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyTrailsApp.getInstance());
        if (prefs.getBoolean("random_track_color", true)) {
            Random gen = new Random();
            float h = 360 * gen.nextFloat();
            float s = 0.8f + gen.nextFloat() * 0.2f;
            float v = (h > 50 && h < 190)? 0.55f + gen.nextFloat() * 0.2f : 0.8f + gen.nextFloat() * 0.2f;
            color = Color.HSVToColor(new float[] {h, s, v});
        } else {
            color = prefs.getInt("track_color", 0xFFFFFF00);
        }
    }

    /**
     * Reads the layout written by saveToCache for the given id, replacing size and the column
     * buffers; an IOException propagates to the caller.
     */
    public synchronized void loadFromCache(int trackId) throws IOException {
        this.trackId = trackId;
        DataInputStream in = new DataInputStream(new FileInputStream(getFile()));
        version = in.readInt();
        boolean hasAltitude = in.readBoolean();
        boolean hasTime = in.readBoolean();
        boolean hasAccuracy = in.readBoolean();
        boolean hasSpeed = false;
        if (version >= 7)
            hasSpeed = in.readBoolean();
        if (hasTime) initTimestamp = in.readLong();

        boolean hasBarometricPressure = false;
        boolean hasTemperature = false;
        boolean hasAltimeter = false;

        if (version >= 8) {
            hasBarometricPressure = in.readBoolean();
            hasTemperature = in.readBoolean();
            hasAltimeter = in.readBoolean();
        }

        size = 0;
        // Capacity is estimated from the whole file length, header included, so it is at least the
        // record count. A version 8 file with only time has a 19-byte header and 12-byte records
        // (8 + 4); 10 records give 139 bytes, and 139 / 12 = 11 slots.
        long fileLength = getFile().length();
        // byte per record = 8 b lat/lon + 2 b altitude + 2 b speed + 4 b time + 2 b accuracy + 2 b pressure + 1 b temperature + 2 b altimeter
        int bytePerRecord = 8 + (hasAltitude? 2: 0) + (hasSpeed? 2: 0) + (hasTime? 4: 0) + (hasAccuracy? 2: 0) + (hasBarometricPressure? 2: 0) + (hasTemperature? 1: 0) + (hasAltimeter? 2: 0);
        Logger.debug("MyTrails", "TrackReadOnly: fileLength " + fileLength + " version: " + version + " hasAltitude: " + hasAltitude +
                " hasTimestamp: " + hasTime + " hasAccuracy: " + hasAccuracy + " hasSpeed: " + hasSpeed +
                " hasBarometricPressure: " + hasBarometricPressure + " hasTemperature: " + hasTemperature + " hasAltimeter: " + hasAltimeter);
        Logger.debug("MyTrails", "TrackReadOnly: bytePerRecord " + bytePerRecord);
        allocate((int) fileLength / bytePerRecord, hasAltitude, hasTime, hasAccuracy, hasSpeed);
        allocateOptional(hasBarometricPressure, hasTemperature, hasAltimeter);

        // Stops at the first incomplete record or when capacity is full; relative puts advance
        // each buffer one slot per record.
        while (in.available() >= bytePerRecord && size < capacity) {
            lats.put(in.readFloat());
            lons.put(in.readFloat());
            if (hasAccuracy)
                accuracies.put(in.readShort());
            if (hasAltitude)
                altitudes.put(in.readShort());
            if (hasSpeed)
                speeds.put(in.readShort());
            if (hasTime)
                times.put(in.readInt());
            if (hasBarometricPressure)
                pressures.put(in.readShort());
            if (hasTemperature)
                temperatures.put(in.readByte());
            if (hasAltimeter)
                altimeters.put(in.readShort());
            size++;
        }
        in.close();
        Logger.debug("MyTrails", "TrackReadOnly: Read " + size + " record from file");
    }

    @Override
    public String getCommunityId() {
        return description;
    }

    /**
     * Sets both counts, which also marks them as cached.
     */
    private void refreshStats() {
        setNumWaypoints(WaypointManager.getInstance().countByTrack(getId()));
        setNumPauses(WaypointManager.getInstance().countPauses(getId()));
    }

    private DocumentFile getReversedFile() {
        return reversedVariant(getGpxFile(), true);
    }

    private static DocumentFile noPausesVariant(DocumentFile gpxFile, boolean mkDirs) {
        return DocumentFileUtil.withSuffix(gpxFile, "_no_pauses", mkDirs);
    }

    private static DocumentFile normalizedVariant(DocumentFile gpxFile, boolean mkDirs) {
        return DocumentFileUtil.withSuffix(gpxFile, "_normalized", mkDirs);
    }

    private static DocumentFile reversedVariant(DocumentFile gpxFile, boolean mkDirs) {
        return DocumentFileUtil.withSuffix(gpxFile, "_rev", mkDirs);
    }

    /**
     * Lists only the normalized and no-pauses variants, without creating directories; the reversed
     * file is not included.
     */
    public static DocumentFile[] derivedFiles(DocumentFile gpxFile) {
        return new DocumentFile[] {
                normalizedVariant(gpxFile, false),
                noPausesVariant(gpxFile, false)
        };
    }

    /**
     * Builds an unsaved copy with id -1 and the points in reverse order; returns null for an empty
     * track or if construction fails.
     */
    public TrackReadOnly reverse() {
        if (size == 0)
            return null;
        TrackReadOnly reversedTrack = null;
        try {
            // This constructor allocates nothing and sets no color, so both are done right after
            // it.
            reversedTrack = new TrackReadOnly(-1, false);
        } catch (IOException ioe) {
            Logger.errorWithThrowable("MyTrails", "TrackReadOnly: reverse", ioe);
            return null;
        }
        reversedTrack.version = 8;
        reversedTrack.applyTrackColor();
        reversedTrack.allocate(capacity, hasAltitude(), hasTime(), hasAccuracy(), hasSpeed());
        reversedTrack.allocateOptional(hasPressure(), hasTemperature(), hasAltimeter());

        reversedTrack.initTimestamp = initTimestamp;
        // Times become the span back from the last point. With last time 5000 and a point at 2000,
        // a version above 5 stores (5000 - 2000) / 100 = 30, so the reversed track starts at 0.
        long endTime = 0;
        if (times != null)
            endTime = getTime2(size - 1);
        for (int counter = size - 1; counter >= 0; counter--) {
            reversedTrack.lats.put(lats.get(counter));
            reversedTrack.lons.put(lons.get(counter));
            if (altitudes != null)
                reversedTrack.altitudes.put(altitudes.get(counter));
            if (speeds != null)
                reversedTrack.speeds.put(speeds.get(counter));
            if (accuracies != null)
                reversedTrack.accuracies.put(accuracies.get(counter));
            if (times != null)
                if (version > 5)
                    reversedTrack.times.put((int) ((endTime - getTime2(counter)) / 100));
                else
                    reversedTrack.times.put((int) (endTime - getTime2(counter)));
            if (pressures != null) {
                reversedTrack.pressures.put(pressures.get(counter));
            }
            if (altimeters != null) {
                reversedTrack.altimeters.put(altimeters.get(counter));
            }
            if (temperatures != null) {
                reversedTrack.temperatures.put(temperatures.get(counter));
            }
        }
        // Metadata is copied partly through the overridden getters, which map to sampleRate, title
        // and recordingDuration.
        reversedTrack.distance = distance;
        reversedTrack.pauseDuration = pauseDuration;
        reversedTrack.sampleRate = getRating();
        reversedTrack.title = getTags();
        reversedTrack.recordingDuration = getRecordingDuration();
        reversedTrack.size = size;
        // Points the copy at the _rev variant of this track's GPX file, creating directories as
        // needed.
        reversedTrack.gpxPath = getReversedFile().getUri().toString();
        reversedTrack.startOffset = 0;
        reversedTrack.sourceType = sourceType;
        reversedTrack.sourceName = sourceName;
        reversedTrack.label = label;
        reversedTrack.visible = false;
        // Passes this track's own bounds array, so both tracks share the same array object.
        reversedTrack.updateBounds(getSamples());
        return reversedTrack;
    }

    @Override
    public String getLink() {
        return name;
    }

    /**
     * Copies every column into new buffers of the recorder's capacity, so later writes to rec do
     * not change this track. Each of rec's buffers is rewound and read up to its limit, which
     * changes its position.
     */
    public TrackReadOnly(TrackRecordable rec, String gpx, String title2, String label) {
        applyTrackColor();
        version = rec.version;

        capacity = rec.capacity;
        // The cast to Buffer calls rewind as declared on Buffer, avoiding the covariant overrides
        // that newer JDKs add to the typed buffers.
        lats = rec.lats != null ? FloatBuffer.allocate(capacity).put((FloatBuffer) ((Buffer) rec.lats).rewind()) : null;
        lons = rec.lons != null ? FloatBuffer.allocate(capacity).put((FloatBuffer) ((Buffer) rec.lons).rewind()) : null;
        altitudes = rec.altitudes != null ? ShortBuffer.allocate(capacity).put((ShortBuffer) ((Buffer) rec.altitudes).rewind()) : null;
        speeds = rec.speeds != null ? ShortBuffer.allocate(capacity).put((ShortBuffer) ((Buffer) rec.speeds).rewind()) : null;
        accuracies = rec.accuracies != null ? ShortBuffer.allocate(capacity).put((ShortBuffer) ((Buffer) rec.accuracies).rewind()) : null;
        times = rec.times != null ? IntBuffer.allocate(capacity).put((IntBuffer) ((Buffer) rec.times).rewind()) : null;
        pressures = rec.pressures != null ? ShortBuffer.allocate(capacity).put((ShortBuffer) ((Buffer) rec.pressures).rewind()) : null;
        altimeters = rec.altimeters != null ? ShortBuffer.allocate(capacity).put((ShortBuffer) ((Buffer) rec.altimeters).rewind()) : null;
        temperatures = rec.temperatures != null ? ByteBuffer.allocate(capacity).put((ByteBuffer) ((Buffer) rec.temperatures).rewind()) : null;

        initTimestamp = rec.initTimestamp;
        distance = rec.distance;
        pauseDuration = rec.pauseDuration;
        sampleRate = rec.getRating();
        title = rec.getTags();
        recordingDuration = rec.getRecordingDuration();
        size = rec.size;
        gpxPath = gpx;
        startOffset = 0;
        sourceType = rec.getDuration();
        sourceName = title2;
        this.label = label;
        visible = false;
        updateBounds(rec.getSamples());
    }

    /**
     * With load true, the cache file for trackId is read and I/O errors propagate; otherwise only
     * the id is stored and no buffers are allocated.
     */
    public TrackReadOnly(int trackId, boolean load) throws IOException {
        super();
        if (load) {
            loadFromCache(trackId);
        } else {
            this.trackId = trackId;
        }
    }
}
