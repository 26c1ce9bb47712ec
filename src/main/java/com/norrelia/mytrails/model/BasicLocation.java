/*
 * Stores a latitude/longitude pair with optional accuracy and altitude, and converts between
 * Android Location, search results, geo URIs and Parcels. An altitude of -1001 means "no
 * altitude". toLocation honours that by setting altitude only above -1000. Equality compares
 * coordinates within a small tolerance and ignores accuracy and altitude.
 */
package com.norrelia.mytrails.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrelia.mytrails.search.SearchResult;

/**
 * A class that contains a latitude, a longitude and (optionally) an altitude.
 */
public class BasicLocation implements Parcelable {

    public double latitude;
    public double longitude;

    /**
     * Whole metres, truncated from Location's float accuracy; stays 0 when no accuracy is given.
     */
    public int accuracy;

    /**
     * Marker for "no altitude"; any value at or below -1000 is treated the same way by toLocation.
     */
    public int altitude = -1001;

    public BasicLocation() {

    }

    public BasicLocation( double latitude, double longitude ) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public BasicLocation( double latitude, double longitude, int accuracy, int altitude ) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.altitude = altitude;
    }

    public BasicLocation( Location loc ) {
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        accuracy = (int) loc.getAccuracy();
        // Without an altitude the marker -1001 is kept; otherwise the value is truncated toward
        // zero, so 123.9 m becomes 123.
        if ( loc.hasAltitude() )
            altitude = (int) loc.getAltitude();
    }

    public BasicLocation( BasicLocation toCopy ) {
        latitude = toCopy.latitude;
        longitude = toCopy.longitude;
        accuracy = toCopy.accuracy;
        altitude = toCopy.altitude;
    }

    /**
     * Search results supply only coordinates, so accuracy stays 0 and altitude stays -1001.
     */
    public BasicLocation( SearchResult searchResult ) {
        latitude = searchResult.latitude;
        longitude = searchResult.longitude;
    }


    @Override
    public String toString() {
        return "BasicLocation{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                '}';
    }

    public String toGeoUri( int z ) {
        String s = "geo:" + latitude + "," + longitude;
        // Passing -1 leaves out the zoom; for example 47.5, 8.25 with z 14 gives
        // "geo:47.5,8.25?z=14".
        if ( z != -1 )
            s += "?z=" + z;
        return s;
    }

    public Location toLocation() {
        Location l = new Location( "Conversion" );
        l.setLatitude( latitude );
        l.setLongitude( longitude );
        // Skips the -1001 marker, so the resulting Location reports no altitude.
        if ( altitude > -1000 )
            l.setAltitude( altitude );
        l.setAccuracy( accuracy );
        return l;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        // The field order here must match readFromParcel exactly, or values are read back into the
        // wrong fields.
        out.writeDouble( latitude );
        out.writeDouble( longitude );
        out.writeInt( accuracy );
        out.writeInt( altitude );
    }

    private BasicLocation( Parcel in ) {
        readFromParcel( in );
    }

    public static final Parcelable.Creator<BasicLocation> CREATOR = new Parcelable.Creator<BasicLocation>() {
        public BasicLocation createFromParcel( Parcel in ) {
            return new BasicLocation( in );
        }

        public BasicLocation[] newArray( int size ) {
            return new BasicLocation[size];
        }
    };

    public void readFromParcel( Parcel in ) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readInt();
        altitude = in.readInt();
    }

    @Override
    public boolean equals( Object obj ) {

        if ( obj != null && obj instanceof BasicLocation ) {
            BasicLocation l = (BasicLocation) obj;
            // Both differences must be under 0.00001 degrees, roughly a metre of latitude, so
            // 47.000004 and 47.0 count as equal.
            if ( ( Math.abs( l.longitude - longitude ) < 0.00001 ) && ( Math.abs( l.latitude - latitude ) < 0.00001 ) )
                return true;
        }
        return false;
    }
}
