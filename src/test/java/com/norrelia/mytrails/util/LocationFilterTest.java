/*
 * Checks the small filters used on location fixes against hand-computed numbers. They are a Kalman
 * filter that blends each fix into a running estimate by accuracy and elapsed time, a fixed-window
 * moving average, and a min/max bucket. One helper builds the fixes, so each test sets only
 * position, accuracy and time.
 */
package com.norrelia.mytrails.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location filters that the tracker applies to each fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {

    /**
     * Builds a gps fix with altitude left unset, so hasAltitude is false unless a test sets it.
     */
    private static Location fix(double lat, double lng, float accuracy, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void kalmanBlendsByAccuracyAndElapsedTime() {
        KalmanLocationFilter filter = new KalmanLocationFilter(3);
        Location first = fix(10, 20, 10, 0);
        // The first fix has nothing to blend with and keeps its own position.
        filter.updateFromLocation(first);
        assertEquals(10, first.getLatitude(), 1e-9);

        // same time and accuracy: variance 100 against 100, the estimate moves halfway
        Location second = fix(11, 21, 10, 0);
        filter.updateFromLocation(second);
        assertEquals(10.5, second.getLatitude(), 1e-9);
        assertEquals(20.5, second.getLongitude(), 1e-9);

        // 2 s later the variance grows by 2000 * 9 / 1000 = 18: 50 + 18 = 68, K = 68 / 168
        Location third = fix(12, 22, 10, 2000);
        filter.updateFromLocation(third);
        // Latitude 12 pulls the estimate of 10.5 by 68/168 of the 1.5 gap, about 0.607, to about
        // 11.107.
        assertEquals(10.5 + 68.0 / 168 * 1.5, third.getLatitude(), 1e-6);

        filter.reset();
        Location restart = fix(40, 50, 5, 3000);
        // After reset, the next fix is again taken as is.
        filter.updateFromLocation(restart);
        assertEquals(40, restart.getLatitude(), 1e-9);
    }

    @Test
    public void kalmanAltitudeMissingOnEitherSide() {
        KalmanLocationFilter filter = new KalmanLocationFilter(3);
        filter.update(10, 20, -1000, 10, 0);
        filter.update(10, 20, 100, 10, 0);
        Location withAltitude = fix(0, 0, 10, 0);
        withAltitude.setAltitude(5);
        // After the two updates the filter's altitude is 100, and applyTo writes that over the
        // fix's 5.
        filter.applyTo(withAltitude);
        assertEquals(100, withAltitude.getAltitude(), 1e-9);
        Location noAltitude = fix(0, 0, 10, 0);
        filter.applyTo(noAltitude);
        // A fix with no altitude gets none from applyTo.
        assertTrue(!noAltitude.hasAltitude());
    }

    @Test
    public void movingAverageOverPartialAndFullWindow() {
        // With a window of 3, sample 3 gives 3, then (3+6)/2 = 4.5, then (3+6+9)/3 = 6. Sample 12
        // then pushes out 3 for (6+9+12)/3 = 9.
        MovingAverage average = new MovingAverage(3);
        assertTrue(average.isEmpty());
        assertEquals(3f, average.addSample(3), 1e-6f);
        assertEquals(4.5f, average.addSample(6), 1e-6f);
        average.addSample(9);
        assertEquals(9f, average.addSample(12), 1e-6f);
        // clear empties the window, so the next sample is averaged alone.
        average.clear();
        assertTrue(average.isEmpty());
        assertEquals(2f, average.addSample(2), 1e-6f);
    }

    @Test
    public void minMaxBucketKeepsLowestAndReadsAPartialBucket() {
        // descending values each go below every retained low; a bucket not yet full reads its own values only
        MinMaxBucket bucket = new MinMaxBucket(3);
        for (int v = 10; v >= 1; v--)
            bucket.add(v);
        assertEquals(3f, bucket.getMin(), 0f);
        MinMaxBucket partial = new MinMaxBucket(5);
        partial.add(2);
        partial.add(3);
        assertEquals(2f, partial.getMax(), 0f);
    }
}
