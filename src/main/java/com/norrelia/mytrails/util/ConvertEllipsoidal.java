package com.norrelia.mytrails.util;

import android.location.Location;

import com.norrelia.mytrails.model.BasicLocation;
import com.norrelia.mytrails.model.MapPixel;

/**
 * Mercator projection on an ellipsoid
 */
public class ConvertEllipsoidal extends MercatorProjection {
    // first eccentricity of the ellipsoid
    protected final double eccentricity = Math.sqrt(0.00669438);

    /**
     * Shared instance. The constructor is protected, so outside code uses this instance.
     */
    static public MercatorProjection instance = new ConvertEllipsoidal();

    protected ConvertEllipsoidal() {
    }

    @Override
    public void fillPixelFromLocation(Location l, int zoom, MapPixel pixel) {
        double lat = l.getLatitude();
        double lon = l.getLongitude();
        int size = MercatorProjection.tileSize(zoom);

        // Clamping the latitude keeps the log finite near the poles.
        double latrad = Math.toRadians(clampDouble(lat, MIN_LATITUDE, MAX_LATITUDE));
        double SMN = -Math.log(isometricT(latrad, Math.sin(latrad)));

        // Worked example with size 256: the equator gives t=1 and SMN=0. That becomes 0, and the
        // shift makes it 127. The north ends up at 127 or less, and the south at 129 or more,
        // capped at 255.
        pixel.y = (int) (SMN * size / (2 * Math.PI));
        pixel.y *= -1;
        // 0 is the equator before this shift
        pixel.y += (size / 2) - ((pixel.y <= 0) ? 1 : -1);
        pixel.y = Math.min(pixel.y, size - 1);

        lon = clampDouble(lon, MIN_LONGITUDE, MAX_LONGITUDE);
        lon = (180 + lon) / 360;
        // With size 256, longitude 0 gives 128 and longitude -180 gives 0.
        pixel.x = (int) (lon * size);
    }

    /**
     * This is the same computation as fillPixelFromLocation, for a BasicLocation. Keep the two in
     * step.
     */
    @Override
    public void fillPixel(BasicLocation l, int zoom, MapPixel pixel) {
        double lat = l.latitude;
        double lon = l.longitude;
        int size = MercatorProjection.tileSize(zoom);

        double latrad = Math.toRadians(clampDouble(lat, MIN_LATITUDE, MAX_LATITUDE));
        double SMN = -Math.log(isometricT(latrad, Math.sin(latrad)));

        pixel.y = (int) (SMN * size / (2 * Math.PI));
        pixel.y *= -1;
        // 0 is the equator before this shift
        pixel.y += (size / 2) - ((pixel.y <= 0) ? 1 : -1);
        pixel.y = Math.min(pixel.y, size - 1);

        lon = clampDouble(lon, MIN_LONGITUDE, MAX_LONGITUDE);
        lon = (180 + lon) / 360;
        pixel.x = (int) (lon * size);
    }

    /**
     * Isometric latitude term t for the given latitude (in radians) and its sine
     */
    private double isometricT(double lat, double sin_lat) {
        double esinLat = sin_lat * eccentricity;
        return Math.tan((Math.PI / 2.0 - lat) * 0.5) / Math.pow((1.0 - esinLat) / (1.0 + esinLat), eccentricity * 0.5);
    }

    /**
     * Iteratively inverts isometricT, throws if it does not converge
     */
    private double latitudeFromIsometric(double t) throws Exception {
        // Fixed-point iteration that stops once a step is 1e-10 rad or less. If it has not
        // converged after 15 rounds it throws, and fillLatLon then uses the spherical result.
        final int ITERATIONS = 15;

        double GPHIT, DLAT, ZPHI, PHI;

        PHI = (Math.PI / 2) - 2 * Math.atan(t);

        for (int i = 0; i < ITERATIONS; i++) {
            ZPHI = eccentricity * Math.sin(PHI);

            GPHIT = (Math.PI / 2) - 2 * Math.atan(Math.pow((1 - ZPHI) / (1 + ZPHI), eccentricity * 0.5) * t);

            DLAT = (GPHIT - PHI);

            PHI += DLAT;

            if (Math.abs(DLAT) <= 1e-10)
                return PHI;
        }

        throw new Exception();
    }

    /**
     * Converts a pixel back to lat/lon, falling back to the spherical
     * projection if the iteration does not converge
     *
     * @param latLon
     *            out variable to hold the result to minimize GC pressure
     */
    @Override
    public void fillLatLon(MapPixel pixel, int zoom, BasicLocation latLon) {
        int size = tileSize(zoom);
        // x is wrapped into the tile and centred to -0.5..0.5, then scaled by 360 to give degrees.
        double x = (double) wrapCoordinate(pixel.x, size) / size - 0.5;
        // The clamped y is measured from the map centre, with positive values to the north.
        double y = -(clampInt(pixel.y, 0, size) - size / 2);
        double t = Math.exp(y / pixelsPerRadian(zoom));
        try {
            // For north (t > 1) the iteration returns a negative angle, so it is negated.
            latLon.latitude = -Math.toDegrees(latitudeFromIsometric(t));
            latLon.longitude = x * 360;
        } catch (Exception e) {
            super.fillLatLon(pixel, zoom, latLon);
        }
    }

}
