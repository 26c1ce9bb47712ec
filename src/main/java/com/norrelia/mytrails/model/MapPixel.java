/*
 * Holds integer x/y map pixel coordinates; two pixels are equal only when both coordinates match,
 * and the copy constructor takes both values from another pixel.
 */
package com.norrelia.mytrails.model;

public class MapPixel {

    public int x;
    public int y;

    @Override
    public boolean equals( Object obj ) {

        if ( obj != null && obj instanceof MapPixel ) {
            MapPixel l = (MapPixel) obj;
            if ( l.x == x && l.y == y )
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "MapPixel{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }

    public MapPixel() {
    }

    public MapPixel( int x, int y ) {
        this.x = x;
        this.y = y;
    }

    public MapPixel( MapPixel toCopy ) {
        x = toCopy.x;
        y = toCopy.y;
    }

}
