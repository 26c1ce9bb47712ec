/*
 * Holds a map point's name, notes, rating, time, color and location, links it to a track by id,
 * and caches its projected pixel. Negative track ids mark special owners: getTrack resolves -1
 * through the recorder service and -2, used for search results, to no track. Other ids go through
 * TrackManager, and the found Track is cached until setTrackId clears it. render reuses its pixel
 * until zoom, scale or renderer change, and the latitude, longitude and location setters force a
 * recomputation by resetting cachedZoom.
 */
package com.norrelia.mytrails.model;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.TrackerService;
import com.norrelia.mytrails.manager.TrackManager;
import com.norrelia.mytrails.search.SearchResult;
import com.norrelia.mytrails.state.TrackEvent;
import com.norrelia.mytrails.util.MercatorProjection;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

public class Waypoint implements Parcelable {

    /**
     * Stays -1 until setRowId assigns a database row.
     */
    int rowId = -1;
    /**
     * -5 marks a track id never assigned; setTrackId posts no events when leaving this value.
     */
    int trackId = -5;
    String name;
    String description;
    String tags;
    protected int rating = 0;
    long time = System.currentTimeMillis();
    int color = Color.RED;
    boolean useTrackColor = true;
    BasicLocation location = new BasicLocation();
    int photoCount = 0;

    /**
     * These transient fields are not written by writeToParcel, so an unparcelled waypoint starts
     * with these defaults.
     */
    transient MapPixel renderCache = new MapPixel();
    /**
     * -1 means no valid cached pixel; no real zoom equals it, so render always recomputes.
     */
    transient int cachedZoom = -1;
    transient float cachedScale = 0f;
    transient Track track = null;
    transient MercatorProjection renderer = null;
    transient boolean selected = true;

    // Parcelable
    public static final Parcelable.Creator<Waypoint> CREATOR = new Parcelable.Creator<Waypoint>() {
        public Waypoint createFromParcel(Parcel in) {
            return new Waypoint(in);
        }

        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };

    public void setAltitude(int altitude) {
        this.location.altitude = altitude;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLatitude(double latitude) {
        // Resets cachedZoom because the position changed and render's cached pixel would be stale.
        this.cachedZoom = -1;
        this.location.latitude = latitude;
    }

    public void setLocation(Location location) {
        this.cachedZoom = -1;
        this.location = new BasicLocation(location);
    }

    public void setLocation(BasicLocation location) {
        this.cachedZoom = -1;
        this.location = new BasicLocation(location);
    }

    public void setLongitude(double longitude) {
        this.cachedZoom = -1;
        this.location.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Leaving the unassigned value -5 posts nothing. Any other change posts TrackEvent code 2 for
     * both the old and the new id, e.g. moving from 3 to 7 posts events for 3 and 7. An unchanged
     * id returns before anything is touched.
     */
    public void setTrackId(int trackId) {
        if (trackId != this.trackId) {
            if (this.trackId != -5) {
                EventBus.getDefault().post(new TrackEvent(this.trackId, 2));
                EventBus.getDefault().post(new TrackEvent(trackId, 2));
            }
        } else
            return;
        this.trackId = trackId;
        this.track = null; // Force search for track upon next getTrack
    }

    public void setUseTrackColor(boolean useTrackColor) {
        this.useTrackColor = useTrackColor;
    }

    /**
     * Falls back to red when the track can't be resolved, e.g. for a search-result waypoint (id
     * -2) with useTrackColor still true.
     */
    public int getDisplayColor() {
        if (useTrackColor) {
            Track t = getTrack();
            if (t != null)
                return t.getColor();
            else
                return Color.RED;
        } else
            return color;
    }

    public int getAltitude() {
        return location.altitude;
    }

    /**
     * Returns the same renderCache instance every time and overwrites it on recomputation, so a
     * caller must not keep it across calls with a different zoom, scale or renderer. The renderer
     * is compared by identity.
     */
    public MapPixel render(MercatorProjection renderer, int zoom, float scale) {
        if (zoom != cachedZoom || scale != cachedScale || renderer != this.renderer) {
            renderer.fillScaledPixel(location, zoom, scale, renderCache);
            cachedZoom = zoom;
            cachedScale = scale;
            this.renderer = renderer;
        }
        return renderCache;
    }

    public Waypoint(int trackId) {
        super();
        this.trackId = trackId;
    }

    /**
     * Id -2 marks a search result. A non-empty location string becomes the name and the place name
     * becomes the description; otherwise the place name is the name.
     */
    public Waypoint(SearchResult place) {
        super();
        trackId = -2;
        if (place.location == null || place.location.length() == 0) {
            name = place.name;
        } else {
            name = place.location;
            description = place.name;
        }
        location = new BasicLocation(place.latitude, place.longitude);
    }

    /**
     * Id -1 links the waypoint to the track being recorded, which getTrack resolves through the
     * recorder.
     */
    public Waypoint(TouchResult touchResult) {
        super();
        trackId = -1;
        location = new BasicLocation(touchResult.location.latitude, touchResult.location.longitude);
    }

    /**
     * rowId and rating are not copied, so the copy starts with rowId -1 and rating 0.
     */
    public Waypoint(Waypoint other) {
        super();
        trackId = other.trackId;
        // Shares the other waypoint's resolved Track reference, so getTrack needs no lookup.
        track = other.track;
        name = other.name;
        description = other.description;
        tags = other.tags;
        time = other.time;
        color = other.color;
        useTrackColor = other.useTrackColor;
        location = new BasicLocation(other.location);
        photoCount = other.photoCount;
    }

    // Parcelable
    private Waypoint(Parcel in) {
        // Reads in exactly the order writeToParcel writes, and any change to one must be mirrored
        // in the other.
        rowId = in.readInt();
        trackId = in.readInt();
        name = in.readString();
        description = in.readString();
        tags = in.readString();
        rating = in.readInt();
        time = in.readLong();
        color = in.readInt();
        useTrackColor = in.readByte() != 0;
        location = in.readParcelable(BasicLocation.class.getClassLoader());
        photoCount = in.readInt();
    }

    public int getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A zoom of -1 leaves out the z parameter. Example: latitude 48.5, longitude 2.25, zoom 12 and
     * name "Hut A" give geo:48.5,2.25?z=12&q=48.5,2.25(Hut+A).
     */
    public String getGeoUri(int zoom) {
        String geo = "geo:" + getLatitude() + "," + getLongitude() + "?";
        if (zoom != -1) {
            geo += "z=" + zoom + "&";
        }
        geo += "q=" + getLatitude() + "," + getLongitude();
        if (getName() != null) {
            geo += "(" + URLEncoder.encode(getName()) + ")";
        }
        return geo;
    }

    public double getLatitude() {
        return location.latitude;
    }

    public BasicLocation getLocation() {
        return location;
    }

    public double getLongitude() {
        return location.longitude;
    }

    public String getName() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getRating() {
        return rating;
    }

    public int getRowId() {
        return rowId;
    }

    public String getTags() {
        return tags;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Waypoint{" +
                "description='" + description + '\'' +
                ", location=" + location +
                ", name='" + name + '\'' +
                ", rating='" + rating + '\'' +
                ", tags='" + tags + '\'' +
                ", rowId=" + rowId +
                ", trackId=" + trackId +
                '}';
    }

    /**
     * A null lookup result is not remembered, so the next call tries again; id -2 never looks
     * anything up.
     */
    public Track getTrack() {
        if (track != null) {
            return track;
        } else if (trackId != -2) {
            if (trackId == -1) {
                TrackerService trackerService = MyTrailsApp.getRecorder();
                if (trackerService != null)
                    track = trackerService.getTrack();
            } else
                track = TrackManager.getInstance().getLoadedTrack(trackId);
            return track;
        } else
            return null;
    }

    public int getTrackId() {
        return trackId;
    }

    /**
     * Altitudes of -1000 or below mean no altitude is known, the same cutoff ElevationOverlay
     * applies.
     */
    public boolean hasAltitude() {
        return location.altitude > -1000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the waypoint's fields to a Parcel, read back by the Parcel constructor.
     *
     * @param destination the destination parcel
     * @param flags       unused
     */
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeInt(rowId);
        destination.writeInt(trackId);
        destination.writeString(name);
        destination.writeString(description);
        destination.writeString(tags);
        destination.writeInt(rating);
        destination.writeLong(time);
        destination.writeInt(color);
        // The boolean goes out as a byte because the Parcel constructor reads it back with
        // readByte.
        destination.writeByte((byte) (useTrackColor ? 1 : 0));
        destination.writeParcelable(location, 0);
        destination.writeInt(photoCount);
    }

    public boolean hasPhotos() {
        return photoCount != 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean usesTrackColor() {
        return useTrackColor;
    }
}
