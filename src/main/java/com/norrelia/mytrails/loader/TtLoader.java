/*
 * Shared base for loaders that cover a fixed latitude/longitude box. Subclasses set startCorner
 * and endCorner in their constructors, and this class derives the validity test and the default
 * center from them. It also fixes the subtitle, a zoom range of 12 to 15 and the overlay flag.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;

import com.norrelia.mytrails.model.BasicLocation;

public abstract class TtLoader extends NorreliaLoader {
    public BasicLocation startCorner;
    public BasicLocation endCorner;
    
    @Override
	public boolean isValidAt(BasicLocation location) {
	    // Using min and max makes the corner order irrelevant: a start latitude of 37.07 with an
	    // end of 36.85 gives the same range as the reverse, and points on the edges count as
	    // inside.
	    return location.latitude >= Math.min(startCorner.latitude, endCorner.latitude) && location.latitude <= Math.max(startCorner.latitude, endCorner.latitude) &&
	            location.longitude >= Math.min(startCorner.longitude, endCorner.longitude) && location.longitude <= Math.max(startCorner.longitude, endCorner.longitude);
	}
	
	@Override
	public BasicLocation getDefaultCenter() {
	    // Returns the plain midpoint of the corners, which must already be set because both are
	    // dereferenced.
	    return new BasicLocation((startCorner.latitude + endCorner.latitude)/2, (startCorner.longitude + endCorner.longitude)/2);
	}
	
	@SuppressLint("MissingSuperCall")
    @Override
	public String getSubtitle() {
        return "https://www.maps.example/mobile-pages/tour-trail-legend/?template=simple";
	}
	
	@Override
    public int getMaxZoom()
    {
        return 15;
    }
    
    @Override
    public int getMinZoom()
    {
        return 12;
    }

    @Override
    public boolean isOverlay()
    {
        return true;
    }

    public BasicLocation getEndCorner() {
        return endCorner;
    }

    public BasicLocation getStartCorner() {
        return startCorner;
    }

}
