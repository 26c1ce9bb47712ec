package com.norrelia.mytrails.util;

import android.location.Location;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.MapPixel;
import com.norrelia.mytrails.model.TileKey;

/**
 * Utility class for doing coordinate conversions between Latitude/longitude values and pixel-based coordinates for a given zoom level.
 * 
 * At a zoom level z the whole world is (256 << z) pixels wide. Latitudes are clamped to about 85 to -85 degrees north-south.
 * 
 */
public class MercatorProjection
{
    /**
     * The latitude is clamped so sinLatitude never reaches ±1, where the log in the y formula
     * diverges.
     */
    public static double MIN_LATITUDE  = -85.05112878;
    public static double MAX_LATITUDE  = 85.05112878;
    /**
     * Longitudes beyond ±180 are allowed, so x can fall outside the map. A longitude of 360 gives
     * x = 1.5 * mapSize.
     */
    public static double MIN_LONGITUDE = -360;
    public static double MAX_LONGITUDE = 360;

    public static MercatorProjection INSTANCE = new MercatorProjection();

    protected MercatorProjection()
    {
    }

    /**
     * Convert from our internal representation of latitude and longitude to a pixel location at a given logical zoom level.
     * 
     * @param latLon
     *            the latitude and longitude to convert
     * @param zoomLevel
     *            the zoom level; each tile is 256 X 256
     * @return the pixel location at that zoom level
     */
    public MapPixel latLonToPixel(BasicLocation latLon, int zoomLevel)
    {
        MapPixel p = new MapPixel();
        fillPixel(latLon, zoomLevel, p);
        return p;
    }

    public MapPixel latLonToScaledPixel(BasicLocation latLon, int zoomLevel, float scale)
    {
    	MapPixel result = latLonToPixel(latLon, zoomLevel);
    	// Scaling happens after the pixel is already truncated to int.
    	result.x = (int) (result.x * scale);
    	result.y = (int) (result.y * scale);
    	return result;
    }
    
    public MapPixel locationToScaledPixel(Location loc, int zoomLevel, float scale)
    {
        MapPixel p = new MapPixel();
        fillPixelFromLocation(loc, zoomLevel, p);
    	p.x = (int) (p.x * scale);
    	p.y = (int) (p.y * scale);
        return p;
    }
    
    /**
     * Fill in a pixel coordinate, using an object reference to avoid creating too many objects.
     */

    public void fillScaledPixel(BasicLocation latLon, int zoomLevel, float scale, MapPixel pixel)
    {
        fillPixel(latLon, zoomLevel, pixel);
        // The compound assignment truncates the scaled value back to the pixel's type.
        pixel.x *= scale;
        pixel.y *= scale;
    }
    
    public void fillPixelFromLocation(Location loc, int zoomLevel, MapPixel pixel)
    {
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();
        /*
         * Convert from our internal representation of latitude and longitude to a pixel location at a given logical zoom level, and puts it in the pixel
         * object.
         */

        latitude = clampDouble(latitude, MIN_LATITUDE, MAX_LATITUDE);
        longitude = clampDouble(longitude, MIN_LONGITUDE, MAX_LONGITUDE);

        double sinLatitude = Math.sin(latitude * Math.PI / 180);

        int mapSize = tileSize(zoomLevel);
        // At zoom 0, mapSize is 256, so longitude 0 gives x = 128 and latitude 0 gives y = 128.
        // North gives a smaller y.
        pixel.x = (int) (((longitude + 180) / 360) * mapSize);
        pixel.y = (int) ((0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize);
    }


    public void fillPixel(BasicLocation latLon, int zoomLevel, MapPixel pixel)
    {
        /*
         * Convert from our internal representation of latitude and longitude to a pixel location at a given logical zoom level, and puts it in the pixel
         * object.
         */

        double latitude = clampDouble(latLon.latitude, MIN_LATITUDE, MAX_LATITUDE);
        double longitude = clampDouble(latLon.longitude, MIN_LONGITUDE, MAX_LONGITUDE);

        double sinLatitude = Math.sin(latitude * Math.PI / 180);

        int mapSize = tileSize(zoomLevel);
        pixel.x = (int) (((longitude + 180) / 360) * mapSize);
        pixel.y = (int) ((0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize);
    }

    /**
     * Convenience method, takes x,y coordinates and figures out the tile containing the element.
     * 
     * @param location
     *            a pixel in the space covered by all the tiles for the entire zoom level
     * @param zoomLevel
     *            the zoom level of the pixel
     * @return the key of the tile containing the pixel
     */
    public static TileKey pixelToTile(MapPixel location, int zoomLevel)
    {
        // Each tile is 256 pixels wide, so pixel (300, 600) is in tile (1, 2).
        return new TileKey((int) Math.floor(location.x / 256), (int) Math.floor(location.y / 256), zoomLevel);
    }

    /**
     * Pixel at the centre of the given tile.
     */
    public static MapPixel tileCenterPixel(TileKey tile)
    {
        // Tile (1, 2) is centred at pixel (384, 640).
        return new MapPixel(tile.x * 256 + 128, tile.y * 256 + 128);
    }

    protected double pixelsPerRadian(int zoomLevel)
    {
        return tileSize(zoomLevel) / (2 * Math.PI);
    }

    /**
     * Converts a pixel at the given zoom level to latitude and longitude, and puts them in latLon.
     */
    public void fillLatLon(MapPixel pixel, int zoomLevel, BasicLocation latLon)
    {
        int mapSize = tileSize(zoomLevel);

        // x is wrapped into the world and centred to -0.5..0.5, so the longitude comes out between
        // -180 and 180.
        double xLat = wrapCoordinate(pixel.x, mapSize) / (double) mapSize - 0.5;
        // y is clamped to the map. y = 0 gives yLat = -0.5, which maps back to about 85.05 degrees
        // north.
        double yLat = clampInt(pixel.y, 0, mapSize) / (double) mapSize - 0.5;

        // This is the inverse of the y formula in fillPixel.
        latLon.latitude = 90 - 360 * Math.atan(Math.exp(yLat * 2 * Math.PI)) / Math.PI;
        latLon.longitude = 360 * xLat;
    }

    
    public BasicLocation scaledPixelToLatLon(MapPixel pixel, int level, float scale)
    {
    	// The caller's pixel is divided in place and stays changed after the call.
    	pixel.x /= scale;
    	pixel.y /= scale;
    	return pixelToLatLon(pixel, level);
    }
    
    public void fillScaledLatLon(MapPixel pixel, int level, float scale, BasicLocation latLon)
    {
    	pixel.x /= scale;
    	pixel.y /= scale;
    	fillLatLon(pixel, level, latLon);
    }
   
    
    public BasicLocation pixelToLatLon(MapPixel pixel, int zoomLevel)
    {
        BasicLocation result = new BasicLocation();
        fillLatLon(pixel, zoomLevel, result);
        return result;
    }

    public static int tilesPerAxis(int zoomLevel)
    {
        return 1 << zoomLevel;
    }

    public static int tileSize(int zoomLevel)
    {
        // Zoom 0 is 256 pixels and zoom 3 is 2048. From zoom 23 on, the shift exceeds the int
        // range.
        return 256 << zoomLevel;
    }

    public static int wrapCoordinate(int coordinate, int size)
    {
        /* Some coordinates have numbers outside the size of the world */

        if (size != 0)
        {
            /* Wrap around */

            if (coordinate > size)
            {
                coordinate = coordinate % size;
            }
            else if (coordinate < size)
            {
                // Adding 2 * size makes negative inputs down to -2 * size non-negative before the
                // modulo. With size 256, -10 becomes 246.
                coordinate = (coordinate + size * 2) % size;
            }

        }
        return coordinate;
    }

    public static double clampDouble(double coordinate, double min, double max)
    {
        if (coordinate > max)
        {
            coordinate = max;
        }
        else if (coordinate < min)
        {
            coordinate = min;
        }
        return coordinate;
    }

    public static int clampInt(int coordinate, int min, int max)
    {
        if (coordinate > max)
        {
            coordinate = max;
        }
        else if (coordinate < min)
        {
            coordinate = min;
        }
        return coordinate;
    }

    public static int metersToPixels(int meters, int zoomLevel, BasicLocation basicLocation)
    {
        return (int)(meters / metersPerPixel(zoomLevel, basicLocation));
    }

    public static float pixelsToMeters(int pixels, int zoomLevel, BasicLocation basicLocation)
    {
        return pixels * metersPerPixel(zoomLevel, basicLocation);
    }

    public static float metersPerPixel(int zoomLevel, BasicLocation basicLocation)
    {
        // The equatorial circumference in metres, scaled by cos(latitude). At zoom 0 on the
        // equator this gives about 156543 m per pixel.
        double distanceAtLatitude = Math.cos(Math.toRadians(basicLocation.latitude)) * 4.0075016E07;

        return (float)(distanceAtLatitude / (tileSize(zoomLevel)) );
    }

    /**
     * Takes a value, and returns it wrapped to fit into the range 0-wrapAround.
     */
    public static double wrapValue(double value, double wrapAround)
    {
        if (value > wrapAround)
        {
            value = value % wrapAround;
        }
        else if (value < wrapAround)
        {
            // With wrapAround 360, -30 becomes 330.
            value = (value + 2 * wrapAround) % wrapAround;
        }
        return value;
    }



    /**
     * Each zoom level adds one digit, from the most significant bit down: 1 for an x bit, 2 for a
     * y bit. Tile x = 3, y = 5 at zoom 3 gives "213", and zoom 0 gives no digits.
     */
    public static String toQuadKey(final TileKey tile) {
        final StringBuilder quadKey = new StringBuilder();
        for (int i = tile.zoom; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tile.x & mask) != 0) {
                digit++;
            }
            if ((tile.y & mask) != 0) {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

}
