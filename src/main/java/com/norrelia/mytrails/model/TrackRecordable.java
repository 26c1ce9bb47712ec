/*
 * Holds the track being recorded, keeping its points in memory and mirroring them to a binary file
 * made of a header (an int version, a long start timestamp and, in versions 2 and 3, one skipped
 * boolean) followed by fixed-size point records. New points arrive through addPoint, and
 * appendToFile writes only those past savedRecords, at most every 50 points or every minute.
 * saveAll rewrites the header and empties the file, and loadSavedTrack rebuilds the buffers from
 * it. Name, description, rating and tags live in the default SharedPreferences rather than in the
 * file. computeStat supplies the live statistics, returning Byte values instead of numbers where
 * no value can be given.
 */
package com.norrelia.mytrails.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.norrelia.mytrails.MyTrails;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.TrackerGps;
import com.norrelia.mytrails.TrackerService;
import com.norrelia.mytrails.manager.WaypointManager;
import com.norrelia.mytrails.state.TrackEvent;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * TrackRecordable is the track currently being recorded, backed by
 * a file to which new points are appended as they come in.
 */
public class TrackRecordable extends Track {
    
    /** Number of points already written to the file */
    int savedRecords = 0;
    /** Last time we wrote anything to the file */
    long lastSaveTime = 0L;
    /** If we are more than 500m from start */
    boolean farFromStart = false;
    /** If recording progressed since we last saved */
    boolean unsaved = false;
    /** If recording is paused */
    boolean paused = false;
    /**
     * Default preferences, read for the recording's metadata, its colour and the pressure,
     * temperature and altimeter switches that decide which optional buffers are allocated.
     */
    SharedPreferences prefs;

    public TrackRecordable(File file, Context ctx) {
    	prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      setFile(file);
  		// The colour comes from the preferences at construction, falling back to yellow when none
  		// is stored.
  		int defColor = prefs.getInt("track_color", Color.YELLOW);
  		color = defColor;
    }

    /**
     * The length of a single track point record, indexed by version number
     */
    final static int[] RECORD_SIZES = new int[] {4 + 4 + 2 + 2 + 4, 4 + 4 + 2 + 4 + 2 + 2, 4 + 4 + 2 + 4 + 2 + 2, 4 + 4 + 2 + 2 + 4 + 2, 4 + 4 + 2 + 2 + 4, 4 + 4 + 2 + 2 + 4, 4 + 4 + 2 + 2 + 2 + 4, 4 + 4 + 2 + 2 + 2 + 2 + 4 + 1 + 2};

    /**
     * The length of the file header, indexed by version number
     */
    final static int[] HEADER_SIZES = new int[] {4 + 8, 4 + 8 + 1, 4 + 8 + 1,  4 + 8, 4 + 8, 4 + 8, 4 + 8, 4 + 8};

    // -----------------------------------------------
    // Track specific methods
    // -----------------------------------------------
    
    @Override
    public String getDescription() {
        // Description, name, rating and tags are all read from preferences, so they survive a
        // reload even though the track file never stores them.
        return prefs.getString("recording_description", null);
    }

	/**
	 * Despite its name, this returns the bounding box of all points as {minLat, maxLat, minLon,
	 * maxLon}. The start values lie outside every valid coordinate, so an empty track returns
	 * {181, -181, 361, -361}.
	 */
	@Override
	public synchronized float[] getSamples() {
		float bbMaxLat = -181;
		float bbMinLat = 181;
		float bbMaxLon = -361;
		float bbMinLon = 361;
		for (int i = 0; i < size; ++i) {
			float lat = lats.get(i);
			if (lat > bbMaxLat)
				bbMaxLat = lat;
			if (lat < bbMinLat)
				bbMinLat = lat;
			float lon = lons.get(i);
			if (lon > bbMaxLon)
				bbMaxLon = lon;
			if (lon < bbMinLon)
				bbMinLon = lon;
		}
		return new float[] { bbMinLat, bbMaxLat, bbMinLon, bbMaxLon };
	}

	@Override
	public String getName() {
        return prefs.getString("recording_name", null);
	}

	@Override
	public String getTitle2() {
		return MyTrailsApp.getInstance().getString(R.string.current_recording);
	}
   
	@Override
	public int getId() {
		// The recording always reports id -1; this value is posted in the TrackEvent and used to
		// count its waypoints and pauses.
		return -1;
	}
	
	@Override
	public void notifyListeners() {
		super.notifyListeners();
    	// If we're not actively recording currently and we have a stats cache
		if (MyTrails.getController() != null && !MyTrails.getController().isRecording() && statCache != null) {
			statCache[Track.Stat.TARGET_HEADING.ordinal()] = null; 
			statCache[Track.Stat.TARGET_DISTANCE.ordinal()] = null; 
			statCache[Track.Stat.TARGET_DURATION.ordinal()] = null; 
			statCache[Track.Stat.TARGET_ALTITUDE_DELTA.ordinal()] = null; 
			statCache[Track.Stat.ALTITUDE_CUR.ordinal()] = null;
			statCache[Track.Stat.SPEED_CUR.ordinal()] = null;
			statCache[Track.Stat.ISPEED_CUR.ordinal()] = null;
    	}
	}
	
	/**
	 * Compute the TARGET_x stats - distance, direction, time
	 */
	public void computeTargets() {
    	// Needs both a map target and a last fix; otherwise every target stat is set to Byte 2.
    	TrackerService trackerService = MyTrails.getController(); 
    	if (MyTrails.getInstance() != null && MyTrails.getInstance().getMapFragment() != null && MyTrails.getInstance().getMapFragment().getTarget() != null && 
    				trackerService != null && trackerService.getLastLocation() != null) {
    		
    		BasicLocation target = MyTrails.getInstance().getMapFragment().getTarget().getLocation();
    		BasicLocation geoLoc = trackerService.getLastGeoPoint();
    		final float results[] = new float[2];
    		// Fills results with the distance to the target in [0] and the heading in [1], which
    		// are stored below as TARGET_DISTANCE and TARGET_HEADING.
    		UnitConversion.vincentyInverseChecked(geoLoc.latitude, geoLoc.longitude, target.latitude, target.longitude, results);
    		
    		// The average speed can come back as a Byte when it is unavailable. The duration is
    		// distance divided by speed, for example 1200 m at 2 m/s gives 600; a Byte or a
    		// near-zero speed stores Byte 2 instead of dividing.
    		Number avgSpeed = getStat(Stat.CSPEED_AVG_CUR);
    		if (avgSpeed instanceof Byte || avgSpeed.floatValue() < .0001)
    			statCache[Track.Stat.TARGET_DURATION.ordinal()] = Byte.valueOf((byte) 2);
    		else
    			statCache[Track.Stat.TARGET_DURATION.ordinal()] = results[0] / avgSpeed.floatValue();
    		statCache[Track.Stat.TARGET_HEADING.ordinal()] = results[1];
    		statCache[Track.Stat.TARGET_DISTANCE.ordinal()] = results[0];
    		
    		// An altitude of -1000 or less is treated as absent, so both altitude stats fall back
    		// to Byte 2.
    		if (target.altitude > -1000) {
    			statCache[Track.Stat.TARGET_ALTITUDE.ordinal()] = target.altitude;
    			statCache[Track.Stat.TARGET_ALTITUDE_DELTA.ordinal()] = target.altitude - geoLoc.altitude;
    		} else {
    			statCache[Track.Stat.TARGET_ALTITUDE.ordinal()] = Byte.valueOf((byte) 2);;
    			statCache[Track.Stat.TARGET_ALTITUDE_DELTA.ordinal()] = Byte.valueOf((byte) 2);;
    		}	    		
    } else {
			statCache[Track.Stat.TARGET_HEADING.ordinal()] = Byte.valueOf((byte) 2);
			statCache[Track.Stat.TARGET_DISTANCE.ordinal()] = Byte.valueOf((byte) 2);
			statCache[Track.Stat.TARGET_DURATION.ordinal()] = Byte.valueOf((byte) 2);
			statCache[Track.Stat.TARGET_ALTITUDE.ordinal()] = Byte.valueOf((byte) 2);
			statCache[Track.Stat.TARGET_ALTITUDE_DELTA.ordinal()] = Byte.valueOf((byte) 2);			
    }
	}	
	
	@Override
	public int getRating() {
		return prefs.getInt("recording_rating", 0);
	}

	/**
	 * Resets the farFromStart flag
	 */
	public void resetFarFlag() {
		farFromStart = false;
	}	

	/**
	 * Recording duration for a recording is the entire duration, even if there were breaks.
	 */
	@Override
		public long getRecordingDuration() {
	    // Adds the span from the last break to the newest point. For example, offsets of 300000 at
	    // lastBreakIndex and 900000 at the end add 600000; nothing is added when the break is the
	    // last point.
	    long dur = computeRecordingDuration(false);
	    if (lastBreakIndex < size - 1)
	      dur += getTimeOffset(size - 1) - getTimeOffset(lastBreakIndex);
	    return dur;
		}

	/**
	 * Clear any stored metadata about this recording
	 */
	public void clearMetadata() {
    prefs.edit()
      .remove("recording_name")
      .remove("recording_description")
      .remove("recording_rating")
      .remove("recording_tags")
      .apply();
  }

	/**
	 * @return the amount of time since the start of the recording, in seconds
	 */
	public int getDurationSeconds() {
    // Long.MIN_VALUE marks that no point has been recorded yet. Otherwise this is the wall clock
    // time since the first fix, so a start 90500 ms ago gives 90.
    if (initTimestamp == Long.MIN_VALUE)
      return 0;
    return (int) ((System.currentTimeMillis() - initTimestamp) / 1000);
  }

	/**
	 * @return the current farFromStart flag
	 */
	public boolean isFarFromStart() {
		return farFromStart;
	}

	/**
	 * Adds the new point (if not paused)
	 * And saves a chunk of 50 if needed
	 */
	@Override
	public synchronized void addPoint(Location loc, boolean preventAdd) {
    // While paused, the point is discarded entirely, not merely left unwritten.
    if (paused) {
      if (TrackerService.trackerDebug)
        Logger.debug("MyTrails", "TrackRecordable: preventAdd " + AppUtil.describeLocation(loc));
      return;
    }
		
		// If we are saving the first point then save the header too
		if (initTimestamp == Long.MIN_VALUE) {
			// The first point sets the start timestamp and rewrites the header with it before any
			// record is stored, so the file begins with the real start time rather than
			// Long.MIN_VALUE.
			initTimestamp = loc.getTime();
			saveAll();
		}
		
		// Store the new point
		super.addPoint(loc, preventAdd);
		
		unsaved = true;

		// Check if we're far from the start
		if (!farFromStart && size > 1 && UnitConversion.distanceBetween(getLocation(0), loc) > 500) {
			farFromStart = true;
			de.greenrobot.event.EventBus.getDefault().post(new TrackEvent(getId(), 0));
		}

		// Flushes when more than 50 points are unwritten or 60 s have passed since the last write.
		// For example, savedRecords 100 and size 151 gives 51 and triggers a write. Because
		// lastSaveTime starts at 0, the time test passes on the first point once the device has
		// been up over a minute.
		if (!preventAdd && (size - savedRecords > 50 || SystemClock.elapsedRealtime() - lastSaveTime > 60 * 1000)) {
			appendToFile();
		}		
	}

	/**
	 * Removes any collected data 
	 * Reallocates space
	 * Writes the header
	 */
	public void reset() {
		// Puts the track back to an empty version-8 recording and writes a header whose timestamp
		// is still Long.MIN_VALUE; addPoint replaces it with the first fix's time.
		allocate(100, true, true, true, true);
		initTimestamp = Long.MIN_VALUE;
		version = 8;
		pauseDuration = 0;
		paused = false;
		saveAll();
	}
	
	public boolean isUnsaved() {
		return unsaved;
	}

	/**
	 * Load a saved track into this one.
	 * 
	 * @param task optional - if passed in and cancelled then reading stops early 
	 */
	public void loadSavedTrack(AsyncTask<?, ?, ?> task) {
    // With no file a new recording starts. Otherwise the whole read runs under the same lock as
    // addPoint and the file writers.
    if (file.exists()) {
    	DataInputStream dos = null;
      int count = 0;
    	try {
    		synchronized (this) { 
    			dos = new DataInputStream(new FileInputStream(getFile()));

    			version = dos.readInt();
    			Logger.info("MyTrails", "TrackRecordable: Reading saved track version: " + version);
    			// A non-positive version throws IllegalStateException, which is handled like any
    			// other read failure but is not passed to Logger.logException.
    			if (version <= 0)
    				throw new IllegalStateException("Version = 0");
    			initTimestamp = dos.readLong();
    			if (version > 1 && version < 4) {
    				dos.readBoolean(); // skipped
    			}
    			distance = 0;

    			unsaved = true;

          long fileLength = getFile().length();
          // The record count comes from the file length. A version-8 file of 12 + 23 * 10 = 242
          // bytes holds 10 records, and any bytes of a partial trailing record are dropped by the
          // integer division. A version above the table length throws and takes the failure path.
          int numRecords = (int) ((fileLength - HEADER_SIZES[version - 1]) / RECORD_SIZES[version - 1]);
          Logger.info("MyTrails", "TrackRecordable: File length: " + fileLength + "B - records: " + numRecords);

    			// The speed buffer is only requested for version 7 and later, which matches the
    			// files that carry a speed field.
    			allocate(numRecords + 100, true, true, true, version >= 7);
    			// Optional buffers follow the current preferences, not the file. When one is null
    			// its field is still read below and thrown away, keeping the stream aligned to the
    			// record size.
    			if (version >= 8)
    			  allocateOptional(prefs.getBoolean("pressure", false), prefs.getBoolean("temperature", false), prefs.getBoolean("altimeter", true));

    			float[] res = new float[1];
    			float lat2 = 0;
    			float lon2 = 0;
    			float startLat = 0;
    			float startLon = 0;

    			// Cancelling the task stops the loop between records, and count then holds only
    			// the records actually read.
    			for (int i = 0; i < numRecords; ++i) {
    			  if (task != null && task.isCancelled())
    			    break;

    			  float lat = dos.readFloat();
    				lats.put((float)lat);
    				float lon = dos.readFloat();
    				lons.put((float)lon);
    				accuracies.put(dos.readShort());
    				// Versions before 5 carry an extra short after the accuracy.
    				if (version < 5)
    					dos.readShort(); // skipped
    				short altitude = 0;
    				// Version 1 records have no altitude, so altitude stays 0 and no altitude is
    				// stored.
    				if (version > 1) {
    					altitude = dos.readShort();
    					altitudes.put(altitude);
    				}
            if (version >= 7)
              speeds.put(dos.readShort());
    				times.put(dos.readInt());

    				if (version >= 8) {
              if (pressures != null)
    				    pressures.put(dos.readShort());
              else
                dos.readShort();
              if (temperatures != null)
                temperatures.put(dos.readByte());
              else
                dos.readByte();
              if (altimeters != null)
                altimeters.put(dos.readShort());
              else
                dos.readShort();
    				}

    				// Distance and the far-from-start test skip the first point and points whose
    				// altitude is -1000. The previous position is still updated for those points,
    				// so the next segment is measured from them.
    				if (i > 0 && altitude != -1000) {
    					UnitConversion.vincentyInverseChecked(lat, lon, lat2, lon2, res);
    					distance += res[0];
    					if (!farFromStart) { 
    						UnitConversion.vincentyInverseChecked(lat, lon, startLat, startLon, res);
    						if (res[0] > 500) // 500 meters away
    							farFromStart = true;
    					}
    				}

    				if (i == 0) {
    					startLat = lat;
    					startLon = lon;
    				}

            lat2 = lat;
    				lon2 = lon;
            ++count;
    			}
          // Marking every loaded record as saved makes the next appendToFile write only points
          // added after loading.
          savedRecords = count;
          size = count;
          lastSaveTime = SystemClock.elapsedRealtime();
    			Logger.info("MyTrails", "TrackRecordable: Read " + count + " record from file. Distance = " + distance);
    			// Leftover bytes mean the file holds more than the whole records it was sized for;
    			// this is only logged.
    			if (dos.available() != 0) {
            Logger.setStringKey("cause", "File too long " + getFile() + " (read " + count + ", file size " + getFile().length()
                + ", records: " + numRecords + ", version:" + version + ") ");
    			  Logger.error("MyTrails", "TrackRecordable: Remaining " + dos.available() + " bytes (should trim the file)");
    			}
    			dos.close();
    		}
    	} catch (Throwable ex) {
        if (dos != null)
        try {
          dos.close();
        } catch (IOException e) {
          Logger.errorWithThrowable("MyTrails", "TrackRecordable: Trying to close file", e);
        }
    	  
        Logger.setStringKey("cause", "While trying to load saved track " + getFile() + " (read " + count + ", file size " + getFile().length() + ") ");
    		Logger.errorWithThrowable("MyTrails", "TrackRecordable: Failed to read from file (read " + count + ")", ex);
        Logger.error("MyTrails", "TrackRecordable: File size: " + getFile().length());

        Logger.info("MyTrails", "TrackRecordable: Trying to rename to .bak before overwriting");
        // Before a fresh header overwrites the file, the unreadable file is renamed to .bak. If
        // the rename fails, it is deleted.
        File bak = new File(file + ".bak");
        if (!file.renameTo(bak)) {
          Logger.setStringKey("cause1", "Could not rename " + file + " to " + bak);
          if (!file.delete())
            Logger.setStringKey("cause2", "Could not delete " + file);
        }
        
        if (!(ex instanceof IllegalStateException))
          Logger.logException(ex);
        
    		// Let's reset the recording
        reset();
    	}
    } else
      reset();
	}

  public void markUnsaved()
	{
    unsaved = true;
	}
	
	/**
	 * Set the description string
	 */
	public void setDescription(String description) {
    prefs.edit().putString("recording_description", description).apply();
  }
	
	/**
	 * Set the name string
	 */
	public void setName(String name) {
    prefs.edit().putString("recording_name", name).apply();
  }

  /**
   * Get a statistic
   * @param stat the statistic
   */
	@Override
	protected Number computeStat(Stat stat) {
    // Any exception thrown in the switch is logged and falls through to super.computeStat.
    try {
	  TrackerService trackerService = MyTrails.getController();
    
		switch (stat) {
    case TARGET_HEADING:
    case TARGET_DISTANCE:
    case TARGET_DURATION:
    case TARGET_ALTITUDE:
    case TARGET_ALTITUDE_DELTA:
      // computeTargets fills all five target entries at once, and the one asked for is then read
      // from the cache.
      computeTargets();
      return statCache[stat.ordinal()];
			case ALTITUDE_CUR: {
				// When not recording, the value comes from the service's last fix. A null service
				// or fix throws inside the inner try and yields Byte 1.
				if (trackerService == null || !trackerService.isRecording()) {
          try {
            Location loc = trackerService.getLastLocation();
            if (loc.hasAltitude())
              return loc.getAltitude();
            return Byte.valueOf((byte) 1);
          } catch (Exception ex) {
            return Byte.valueOf((byte) 1);
          }
				}
				
				// While recording, a track without altitudes returns Byte 2 and an empty one
				// returns Byte 1.
				if (!hasAltitude())
					return Byte.valueOf((byte) 2);
				if (size == 0)
					return Byte.valueOf((byte) 1);					
				return getAltitudeSafe(size - 1);				
			}
			case SPEED_CUR: { // in m/s
        if (trackerService == null || !trackerService.isRecording()) {
          try {
            Location loc = trackerService.getLastLocation();
            if (loc.hasSpeed())
              return loc.getSpeed();
            return Byte.valueOf((byte) 1);
          } catch (Exception ex) {
            return Byte.valueOf((byte) 1);
          }
        }

        if (!hasSpeed())
          return Byte.valueOf((byte) 2);
				if (size == 0)
					return Byte.valueOf((byte) 1);					
				return Float.valueOf(getSpeed2(size - 1));
			}
			// Seconds per metre are the inverse of speed, so 2 m/s gives 0.5. A zero speed returns
			// Byte 1 instead of dividing by zero.
			case ISPEED_CUR: { // in s/m
        if (trackerService == null || !trackerService.isRecording()) {
          try {
            float speed = trackerService.getLastLocation().getSpeed();
            if (speed == 0)
              return Byte.valueOf((byte) 1);
            return Float.valueOf(1 / speed);
          } catch (Exception ex) {
            return Byte.valueOf((byte) 1);
          }
        }
        
        if (!hasSpeed())
          return Byte.valueOf((byte) 2);
				if (size == 0)
					return Byte.valueOf((byte) 1);					
        float curSpeed = getSpeed2(size - 1);
        if (curSpeed == 0)
          return Byte.valueOf((byte) 1);
        return Float.valueOf(1 / curSpeed);
			}
			case SPEED_AVG_CUR: { // in m/s
        if (!hasSpeed())
          return Byte.valueOf((byte) 2);
				if (size == 0)
					return Byte.valueOf((byte) 1);
				
				float sum = 0;
				// Averages the stored speeds over the points from the index findBackwardLimit
				// gives for 60000 ms up to the newest point.
				final int firstPoint = findBackwardLimit(size - 1, 60 * 1000);
				for (int i = firstPoint; i < size; ++i)
					sum += getSpeed2(i);
				return sum / (size - firstPoint);
			}
			case CSPEED_CUR: { // in m/s
        if (!hasTime())
          return Byte.valueOf((byte) 2);
				if (size < 2)
					return Byte.valueOf((byte) 1);

				int firstPoint = findBackwardLimit(size - 1, 30 * 1000);
				float[] res = new float[1];
				// Straight-line distance between the window's ends, divided by the time in ms and
				// scaled to seconds. For example, 45 m over 30000 ms gives 1.5 m/s.
				Location.distanceBetween(getLatitude(firstPoint), getLongitude(firstPoint), getLatitude(size - 1), getLongitude(size - 1), res);
				long timeDiff = getTimeAt(size - 1) - getTimeAt(firstPoint);
				if (timeDiff == 0)
					return Byte.valueOf((byte) 1);
				return res[0] / timeDiff * 1000;
			}
			case CSPEED_AVG_CUR: { // in m/s
        if (!hasTime())
         return Byte.valueOf((byte) 2);
				if (size < 2)
					return Byte.valueOf((byte) 1);

				int firstPoint = findBackwardLimit(size - 1, 60 * 1000);
				float[] res = new float[1];
				float sum = 0;
				// Unlike CSPEED_CUR, this sums the path length point by point across the window,
				// so turns count toward the speed.
				for (int i = firstPoint + 1; i < size; ++i) {
					Location.distanceBetween(getLatitude(i - 1), getLongitude(i - 1), getLatitude(i), getLongitude(i), res);
					sum += res[0];
				}
				long timeDiff = getTimeAt(size - 1) - getTimeAt(firstPoint);
				if (timeDiff == 0)
					return Byte.valueOf((byte) 1);
				return sum / timeDiff * 1000;
			}
			case DURATION_TOT: {
        if (!hasTime())
          return Byte.valueOf((byte) 2);
				return getDurationSeconds();
			}
			case TIME_CUR: {
			  return System.currentTimeMillis();
			}
			case ASCENT_CUR: { // in m/min
        if (!hasTime() || !hasAltitude())
          return Byte.valueOf((byte) 2);
				if (size < 2)
					return Byte.valueOf((byte) 1);
				
				int firstPoint = findBackwardLimit(size - 1, 60 * 1000);
				
				long timeDiff = getTimeAt(size - 1) - getTimeAt(firstPoint);
				if (timeDiff == 0)
					return Byte.valueOf((byte) 1);
				// The altitude change per ms is scaled by 60000 to a per-minute rate. For example,
				// 12 m over 120000 ms gives 6 m/min.
				return ((float) getAltimeterOrAltitude(size - 1) - getAltimeterOrAltitude(firstPoint)) / timeDiff * 1000 * 60; 
			}
			case SLOPE_CUR: { // in percents
        if (!hasTime() || !hasAltitude())
         return Byte.valueOf((byte) 2);
				if (size < 2)
					return Byte.valueOf((byte) 1);
				
				int firstPoint = findBackwardLimit(size - 1, 60 * 1000);
				
        float[] res = new float[1];
        // Slope is the altitude change over the horizontal distance in percent, for example 5 m
        // over 100 m gives 5. Spans of 1 m or less return 0 to avoid dividing by a near-zero
        // distance.
        Location.distanceBetween(getLatitude(firstPoint), getLongitude(firstPoint), getLatitude(size-1), getLongitude(size-1), res);
        if (res[0] > 1)
          return ((float) getAltimeterOrAltitude(size - 1) - getAltimeterOrAltitude(firstPoint)) / res[0] * 100;
        else
          return 0;
      }
      case NUM_WAYPOINTS: {
        return WaypointManager.getInstance().countByTrack(getId());
      }
      case NUM_PAUSES: {
        return WaypointManager.getInstance().countPauses(getId());
      }
			case GPS_ACCURACY_H: {
        try {
          Location loc = trackerService.getLastLocation();
          if (loc.hasAccuracy())
            return (int) loc.getAccuracy();
          return Byte.valueOf((byte) 1);
        } catch (Exception ex) {
          return Byte.valueOf((byte) 1);
        }
    	}
			case GPS_SATELLITES: {
        try {
          // A service that is not a TrackerGps throws on the cast and yields Byte 2, while a count
          // of -1 yields Byte 1.
          int count = ((TrackerGps)trackerService).countUsedSatellites();
          if (count == -1)
            return Byte.valueOf((byte) 1);
          return count;
        } catch (Exception ex) {
          return Byte.valueOf((byte) 2);
        }
    	}
      case BEARING_COMPASS: {
        try {
          return ((TrackerGps)trackerService).getHeadingNumber();
        } catch (Exception ex) {
          return Byte.valueOf((byte) 1);
        }
      }
      case BEARING_GPS: {
        try {
          Location loc = trackerService.getLastLocation();
          if (loc.hasBearing())
            return (int) loc.getBearing();
          return Byte.valueOf((byte) 1);
        } catch (Exception ex) {
          return Byte.valueOf((byte) 1);
        }
      }
      case TIME_SINCE_LAST_FIX: {
        try {
          // From API 17 the age uses the monotonic elapsed-realtime clock in nanoseconds divided
          // by 10^9. Older versions subtract the fix's wall clock time in ms and divide by 1000;
          // both give seconds.
          if (Build.VERSION.SDK_INT >= 17)
            return (int) ((SystemClock.elapsedRealtimeNanos() - trackerService.getLastLocation().getElapsedRealtimeNanos()) / 1000000000);
          else
            return (int) (System.currentTimeMillis() - trackerService.getLastLocation().getTime()) / 1000;
        } catch (Exception ex) {
          return Byte.valueOf((byte) 1);
        }
      }
      case PRESSURE_CUR: {
        try {
          if (trackerService == null || trackerService.getLastLocation() == null)
            return Byte.valueOf((byte) 1);
          if (!trackerService.hasPressureReading())
            return Byte.valueOf((byte) 2);
          // A reading of 0 in the location extras is treated as no reading and returns Byte 1; the
          // same rule applies to temperature and altimeter.
          float pres = trackerService.getLastLocation().getExtras().getFloat("pressure");
          if (pres != 0)
            return pres;
          return Byte.valueOf((byte) 1);
        } catch (Exception ex) {
          Logger.errorWithThrowable("MyTrails", "TrackRecordable: getStatInternal", ex);
          return Byte.valueOf((byte) 1);
        }
      }
      case TEMPERATURE_CUR: {
        try {
          if (trackerService == null || trackerService.getLastLocation() == null)
            return Byte.valueOf((byte) 1);
          if (!trackerService.isReadingTemperature())
            return Byte.valueOf((byte) 2);
          float temp = trackerService.getLastLocation().getExtras().getFloat("temperature");
          if (temp != 0)
            return temp;
          return Byte.valueOf((byte) 1);
        } catch (Exception ex) {
          Logger.errorWithThrowable("MyTrails", "TrackRecordable: getStatInternal", ex);
          return Byte.valueOf((byte) 1);
        }
      }
      case ALTITUDE_BARO_CUR: {
        try {
          if (trackerService == null || trackerService.getLastLocation() == null)
            return Byte.valueOf((byte) 1);
          if (!trackerService.hasPressureReading())
            return Byte.valueOf((byte) 2);
          // The barometric altitude is only reported once the service says the altimeter is
          // calibrated.
          if (!trackerService.isAltimeterCalibrated())
            return Byte.valueOf((byte) 1);
          else {
            float altim = trackerService.getLastLocation().getExtras().getFloat("altimeter");
            if (altim != 0)
              return altim;
            return Byte.valueOf((byte) 1);
          }
        } catch (Exception ex) {
          Logger.errorWithThrowable("MyTrails", "TrackRecordable: getStatInternal", ex);
          return Byte.valueOf((byte) 1);
        }
      }
		}
    } catch (Exception ex) {
      Logger.errorWithThrowable("MyTrails", "TrackRecordable: getStatInternal", ex);
    }
		
		// Reached for stats not handled above and after a caught exception.
		return super.computeStat(stat);
	}

	/**
	 * Set the paused state. If paused then when a point is added it is not saved
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Set the rating
	 */
	public void setRating(int rating) {
    prefs.edit().putInt("recording_rating", rating).apply();
	}

	/**
	 * Clear (reset) the recording instance.
	 */
	@Override
	public synchronized void clear(boolean saveAll) {
		super.clear(saveAll);
		// Files older than version 7 were loaded without a speed buffer, so one is allocated
		// before the track is upgraded to version 8.
		if (version < 7)
		  speeds = ShortBuffer.allocate(capacity);
		if (version < 8 && saveAll)
		  allocateOptional(prefs.getBoolean("pressure", false), prefs.getBoolean("temperature", false), prefs.getBoolean("altimeter", true));
		// The version must be set before saveAll so the new header says 8, the layout appendToFile
		// will then write.
		version = 8;
		unsaved = false;
		savedRecords = 0;
		farFromStart = false;
		paused = false;
		if (saveAll)
			saveAll();
		// Cached stats belong to the cleared points and are dropped so that each one is
		// recomputed.
		if (statCache != null)
			Arrays.fill(statCache, null);
	}

	/**
	 * Get the tags string
	 */
	@Override
	public String getTags() {
    return prefs.getString("recording_tags", "");
	}

	/**
	 * Set the tags string
	 */
	public void setTags(String tags) {
    prefs.edit().putString("recording_tags", tags).apply();
	}
	
	/**
	 * Append the records not yet saved to the file
	 */
	public synchronized void appendToFile() {
		DataOutputStream dos = null;
		try {
			// Opened in append mode after the header. Each record is written in the order
			// loadSavedTrack reads it. For versions from 8 on, a zero is written where an optional
			// buffer is null, so every record keeps the fixed size that the load's length division
			// depends on.
			dos = new DataOutputStream(new FileOutputStream(getFile(), true));
			for (int i = savedRecords; i < size; ++i) {
				dos.writeFloat(lats.get(i));
				dos.writeFloat(lons.get(i));
				dos.writeShort(accuracies.get(i));
				if (version < 5)
					dos.writeShort(0);
				if (version > 1)
					dos.writeShort(altitudes.get(i));
        if (version >= 7)
    			dos.writeShort(speeds.get(i));
				dos.writeInt(times.get(i));
				if (version >= 8) {
	    		if (pressures != null)
	    		  dos.writeShort(pressures.get(i));
	    		else
	    		  dos.writeShort(0);
	        if (temperatures != null)
	          dos.writeByte(temperatures.get(i));
	        else
	          dos.writeByte(0);
	        if (altimeters != null)
	          dos.writeShort(altimeters.get(i));
	        else
	          dos.writeShort(0);
				}
			}
			Logger.debug("MyTrails", "TrackRecordable: Wrote " +  size + " points (" + (size - savedRecords) + 
			    " increment). Distance = " + distance);
			// Advanced only after every write succeeded. On an IOException savedRecords is
			// unchanged, so the next call starts again from the same index.
			savedRecords = size;
			lastSaveTime = SystemClock.elapsedRealtime();
		} catch (IOException ex) {
			Logger.warningWithThrowable("MyTrails", "TrackRecordable: Can't append to temp track", ex);
		}
		finally {
			if (dos != null) {
				try {
				  dos.flush();
					dos.close();
				} catch (IOException ex) {}
			}
		}
	}

	/**
	 * Write the header, replacing any previous content of the file.
	 */
	public synchronized void saveAll() {
		DataOutputStream dos = null;
		try {
			// Opening without append empties the file, so afterwards it holds only the 12-byte
			// header.
			dos = new DataOutputStream(new FileOutputStream(getFile(), false));
			dos.writeInt(version);
			dos.writeLong(initTimestamp);
		}
		catch (IOException ex) {
			Logger.warningWithThrowable("MyTrails", "TrackRecordable: Can't write new temp track " + getFile(), ex);
		}
		finally {
			if (dos != null) {
				try {
				  dos.flush();
					dos.close();
				} catch (IOException ex) {}
			}
		}
		// Runs even when the write failed, so the next appendToFile writes every in-memory point
		// after this header.
		savedRecords = 0;
		unsaved = false;
	}
}
