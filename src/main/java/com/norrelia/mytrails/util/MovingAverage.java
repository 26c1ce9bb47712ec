package com.norrelia.mytrails.util;

import java.util.Arrays;

//Calculates the moving average
public class MovingAverage
{
    boolean filled;
    int position;
    float[] window;
    float sum;

    public MovingAverage(int length)
    {
        // Ensure that all values start at 0
        this.filled = false;
        this.position = 0;
        this.sum = 0;

        // Initialise the sample list to the length
        window = new float[length];
    }

    /**
     * Example with length 3 and samples 3, 6, 9, 12: the 12 replaces the 3, so sum is 27 and the
     * average is 9.
     */
    public synchronized float addSample(float sample)
    {
        // Remove the current index sample from the sum and replace it.
        sum = sum - window[position] + sample;
        // Store the sample data in the window.
        window[position] = sample;

        ++position;

        // You've filled the window, reset it.
        if (position == window.length) {
            filled = true;
            position = 0;
        }

        return getAverage();
    }

    /**
     * Returns to the empty state, so isEmpty is true again.
     */
    public synchronized void clear() {
        Arrays.fill(window, 0);
        this.filled = false;
        this.position = 0;
        this.sum = 0;
    }

    // Get the average.  Note the trap is if filled is false, then the value needed to be
    // divided is the samples added, not the length of the array
    public synchronized float getAverage()
    {
        // With no samples the divisor is 0 and the result is NaN (0 / 0).
        float divisor = filled ? window.length : position;
        return sum / divisor ;
    }

    public boolean isEmpty() {
        return !filled && position == 0;
    }

}
