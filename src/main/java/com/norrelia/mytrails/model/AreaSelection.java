/*
 * Holds a rectangular map area as two corner locations plus editing state. Corners are copied on
 * construction, so the selection never shares them with the caller. It converts to and from a
 * four-float array.
 */
package com.norrelia.mytrails.model;

public class AreaSelection {

    public BasicLocation topLeft;
    public BasicLocation bottomRight;
    /**
     * Stays -1 and editable stays false when built from an array.
     */
    public int selectedHandle = -1;
    public boolean editable = false;

    public AreaSelection( AreaSelection toCopy ) {
        this.topLeft = new BasicLocation( toCopy.topLeft );
        this.bottomRight = new BasicLocation( toCopy.bottomRight );
        this.selectedHandle = toCopy.selectedHandle;
        this.editable = toCopy.editable;
    }

    public float[] toFloatArray() {
        // The order is latitudes first, then longitudes: [top-left lat, bottom-right lat, top-left
        // lon, bottom-right lon], narrowed from double to float. The array constructor reads the
        // same indices back.
        return new float[] { (float) topLeft.latitude, (float) bottomRight.latitude, (float) topLeft.longitude, (float) bottomRight.longitude };
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder( "AreaSelection {" );
        sb.append( "bottomRight=" ).append( bottomRight );
        sb.append( ", topLeft=" ).append( topLeft );
        sb.append( ", selectedHandle=" ).append( selectedHandle );
        sb.append( ", editable=" ).append( editable );
        sb.append( '}' );
        return sb.toString();
    }

    public AreaSelection( BasicLocation topLeft, BasicLocation bottomRight, int handle ) {
        this.topLeft = new BasicLocation( topLeft );
        this.bottomRight = new BasicLocation( bottomRight );
        selectedHandle = handle;
        // Only this constructor marks a new selection as editable.
        editable = true;
    }

    public AreaSelection( float arr[] ) {
        topLeft = new BasicLocation( arr[0], arr[2] );
        bottomRight = new BasicLocation( arr[1], arr[3] );
    }

}
