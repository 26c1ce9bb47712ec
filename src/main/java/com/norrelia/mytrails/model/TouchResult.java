/*
 * Describes a touch on a track as a segment index plus a fraction toward the next point.
 * updateFromTrack later turns that into distance, time and location from the start, interpolating
 * between the neighbouring points. It then resolves the optional nested gpsResult against the same
 * track. describe formats the resolved values into a single line and can add the gap to the nested
 * result. Instances travel in a Parcel, with the fields written and read in one fixed order.
 */
package com.norrelia.mytrails.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnitConversion;

public class TouchResult implements Parcelable {
  public int touchDistance;
  public int trackId;
  public int index;
  /**
   * Fraction of the way from point index to point index + 1; 0 means exactly at index, so the next
   * point is never read.
   */
  public float interIndexRatio;

  /**
   * MIN_VALUE marks a value not yet resolved or, for time, a track without timestamps; describe
   * skips the duration parts while time holds this marker.
   */
  public long timeFromStart = Long.MIN_VALUE;
  public int distanceFromStart = Integer.MIN_VALUE;
  /**
   * Stays null until updateFromTrack resolves it; describe returns null while it is null, and
   * updateFromTrack uses it as its done flag.
   */
  public BasicLocation location = null;
  /**
   * Optional second result on the same track, resolved together with this one; describe reports
   * the distance and time between the two.
   */
  public TouchResult gpsResult;

  public String describe(Context context, boolean gps) {
      StringBuilder sb = new StringBuilder();

      if (location == null) {
          return null;
      }
      sb.append(UnitConversion.formatDistance(distanceFromStart, context));
      if (timeFromStart != Long.MIN_VALUE) {
          sb.append(" - ");
          // Divides by 60000 and drops the sign before formatting, e.g. 150000 becomes 2.
          sb.append(UnitConversion.formatDurationLong(Math.abs((int) (timeFromStart / 60000)), context));
      }
      sb.append(" ");
      sb.append(context.getString(R.string.waypoint_from_start));
      if (gpsResult != null && gps) {
          sb.append(" - ");
          // The gap is an absolute difference, so it reads the same whichever result lies further
          // along; e.g. 1500 and 900 give 600.
          sb.append(UnitConversion.formatDistance(Math.abs(distanceFromStart - gpsResult.distanceFromStart), context));
          if (timeFromStart != Long.MIN_VALUE) {
              sb.append(" - ");
              sb.append(UnitConversion.formatDurationLong(Math.abs((int) ((timeFromStart - gpsResult.timeFromStart) / 60000)), context));
          }
          sb.append(" ");
          sb.append(context.getString(R.string.waypoint_from_gps));
      }
      // Altitudes at or below -1000 are treated as absent and left out.
      if (location.altitude > -1000) {
          sb.append(" - ");
          sb.append(context.getString(R.string.track_altitude, UnitConversion.formatShortDistance(location.altitude, context)));
      }
      return sb.toString();
  }

  /**
   * Returns true once location is set; an already resolved result returns true without reading the
   * track again. When gpsResult exists, its outcome becomes the return value.
   */
  public boolean updateFromTrack(Track track) {
      if (location == null) {
          try {
              // A ratio of exactly 0 copies point index as is; otherwise, e.g. ratio 0.25 with
              // distance 100 at index and 200 at index + 1 gives 0.75*100 + 0.25*200 = 125, and
              // time, latitude, longitude and altitude use the same weights.
              if (interIndexRatio == 0) {
                  distanceFromStart = track.getDistance(index);
                  if (track.hasTime())
                      timeFromStart = track.getTimeAt(index);
                  location = track.getPoint(index);
              }
              else {
                  // Interpolate between the two neighbouring track points
                  distanceFromStart = (int)(
                          interIndexRatio * track.getDistance(index + 1)
                                  + (1 - interIndexRatio) * track.getDistance(index));
                  if (track.hasTime())
                      timeFromStart = (long)(
                              interIndexRatio * track.getTimeAt(index + 1)
                                      + (1 - interIndexRatio) * track.getTimeAt(index));
                  location = new BasicLocation();
                  location.latitude =
                          interIndexRatio * track.getLatitude(index + 1)
                                  + (1 - interIndexRatio) * track.getLatitude(index);
                  location.longitude =
                          interIndexRatio * track.getLongitude(index + 1)
                                  + (1 - interIndexRatio) * track.getLongitude(index);
                  if (track.hasAltitude()) {
                      location.altitude = (int)(
                              interIndexRatio * track.getAltitude(index + 1)
                                      + (1 - interIndexRatio) * track.getAltitude(index));
                  }
              }
              if (gpsResult != null) {
                  return gpsResult.updateFromTrack(track);
              }
          } catch (ArrayIndexOutOfBoundsException ae) {
              Logger.error("MyTrails", "TouchResult: Track not finished loading");
          }
      }
      if (location == null)
          return false;
      else
          return true;
  }

  @Override
  public String toString() {
      return "TouchResult{" +
              "touchDistance=" + touchDistance +
              ", trackId=" + trackId +
              ", index=" + index +
              ", interIndexRatio=" + interIndexRatio +
              ", timeFromStart=" + timeFromStart +
              ", distanceFromStart=" + distanceFromStart +
              ", location=" + location +
              ", gpsResult=" + gpsResult +
              '}';
  }

    /**
     * Only the touch data is set here; the resolved values keep their markers until
     * updateFromTrack runs.
     */
    public TouchResult(int trackId, int index, int touchDistance, float ratio) {
        this.trackId = trackId;
        this.index = index;
        this.touchDistance = touchDistance;
        this.interIndexRatio = ratio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the private Parcel constructor exactly, because Parcel
        // values are read back by position.
        dest.writeInt(touchDistance);
        dest.writeInt(trackId);
        dest.writeInt(index);
        dest.writeFloat(interIndexRatio);
        dest.writeLong(timeFromStart);
        dest.writeInt(distanceFromStart);
        // The nested gpsResult is written as a Parcelable too, so a chain of results round-trips
        // whole.
        dest.writeParcelable(location, 0);
        dest.writeParcelable(gpsResult, 0);
    }
    public static final Creator<TouchResult> CREATOR = new Creator<TouchResult>() {
        @Override
        public TouchResult createFromParcel(Parcel source) {
            return new TouchResult(source);
        }

        @Override
        public TouchResult[] newArray(int size) {
            return new TouchResult[size];
        }
    };

    private TouchResult(Parcel parcel) {
        this.touchDistance = parcel.readInt();
        trackId = parcel.readInt();
        index = parcel.readInt();
        interIndexRatio = parcel.readFloat();
        timeFromStart = parcel.readLong();
        distanceFromStart = parcel.readInt();
        // Each nested Parcelable is read with its own class's loader so the platform can find the
        // class.
        location = parcel.readParcelable(BasicLocation.class.getClassLoader());
        gpsResult = parcel.readParcelable(TouchResult.class.getClassLoader());
    }
}
