package com.norrelia.mytrails.util;

import android.graphics.Color;

import com.norrelia.mytrails.TrackRender;

import java.util.Arrays;

/**
 * ColorRampInt provides an easy way to provide colour Ramps specified in integer units (such as velocity, or power).
 * 
 * A Colour Ramp is defined by a number of 'inflexion' points, and reds, blues, and greens (one value of each for each
 * inflexion). We then find the colour for any colour integer by linearly interpolating between the values on either
 * side.
 * 
 */

public class ColorRampInt implements Ramp
{
    int[] inflexions;
    int[] reds;
    int[] greens;
    int[] blues;
    boolean stepped;

    /**
     * Convenience constructor that calls the full constructor with stepped = false .
     */
    public ColorRampInt(int[] inflexions, int[] reds, int[] greens, int[] blues)
    {
        this(inflexions, reds, greens, blues, false);
    }

    /**
     * Constructor
     */

    public ColorRampInt(int[] inflexions, int[] reds, int[] greens, int[] blues, boolean stepped)
    {
        // No sanity checks are done here:
        //    1 - if there aren't the same number of each type of array can fail
        //    2 - if not ascending order, fail

        this.inflexions  = inflexions;
        this.reds        = reds;
        this.greens      = greens;
        this.blues       = blues;
        this.stepped     = stepped;
    }

    /*
     * Implementation of Ramp interface methods
     */
    
    @Override
    public float[] getPositions()
    {
        float[] positions = new float[inflexions.length];
        // m and b map the first inflexion to 0 and the last to 1. For inflexions {10, 20, 30}, m =
        // 1/20 and b = -0.5, giving positions {0, 0.5, 1}.
        float m = 1.0f / ((float) inflexions[inflexions.length - 1] - inflexions[0]);
        float b = -inflexions[0] * m;
        
        for (int i = 0; i < inflexions.length; i++)
        {
            positions[i] = m * inflexions[i] + b;
        }
        return positions;
    }
    
    @Override
    public int[] getColors()
    {
        int[] colors = new int[inflexions.length];
        for (int i = 0; i < inflexions.length; i++)
        {
            // Color.rgb packs the three channels with alpha 255. Each colour array needs at least
            // as many entries as inflexions.
            colors[i] = Color.rgb(reds[i], greens[i], blues[i]);
        }
        return colors;
    }

    /* Other methods */
    
    public int inflexionAt(int index) {
    	return inflexions[index];
    }
    
    /**
     * This is where the action happens. The calling client wants to know what colour they should draw the track section they are currently processing, which is
     * specified by the value of the colour int that is passed in.
     * 
     * @param tr the TrackRender object that holds the current track section
     * @param colorInt the value of the integer field the client wishes to use to determine colour, e.g. velocity
     */

    public void writeColorAt(TrackRender tr, int colorInt)
    {
        /* Since there may be multiple inflexion points between our min and max values, we'll need to search along
         * the arrays to find out what lies on either side of the point we're interested in.
         */

        if (colorInt < inflexions[0])
        {
            /* Special case, where we are off the scale. Use the first colour in the map. */

            tr.putColor((byte)(reds[0] & 0xff), (byte)(greens[0] & 0xff), (byte)(blues[0] & 0xff), (byte)255);
            return;
        }

        int last = inflexions.length - 1;
        // Start at 1 because values below inflexions[0] have already returned. The first inflexion
        // greater than colorInt picks the segment [i-1, i], so the inflexions must be ascending. A
        // value equal to the last inflexion matches nothing here and gets the last colour below.
        for (int i = 1; i <= last; i++)
        {
            if (colorInt < inflexions[i])
            {
                if (stepped)
                {
                    // In stepped mode the whole segment takes the colour of its lower inflexion,
                    // with no blending.
                    tr.putColor((byte)reds[i-1], (byte)greens[i-1], (byte)blues[i-1], (byte)0xff);
                }
                else
                {
                    // x is the fraction of the way through the segment, in [0, 1). For inflexions
                    // 10 and 20 with colorInt 15, x = 0.5, so reds 0 and 200 give 100.
                    float x = ((float)colorInt - inflexions[i-1]) / ((float)inflexions[i] - inflexions[i-1]);

                    // Only the low 8 bits of each channel are kept, and alpha is always opaque.
                    tr.putColor(
                            (byte)((int)(reds[i]*x + reds[i-1] * (1 - x)) & 0xff),
                            (byte)((int)(greens[i]*x + greens[i-1] * (1 - x)) & 0xff),
                            (byte)((int)(blues[i]*x + blues[i-1] * (1 - x)) & 0xff),
                            (byte)0xff
                            );
                }
                return;
            }
        }

        /* If we make it here we are off the top end of our range, so use the last value in the map. */

        tr.putColor((byte)(reds[last] & 0xff), (byte)(greens[last] & 0xff), (byte)(blues[last] & 0xff), (byte)255);
    }

   /**
    * Allows a client to change a value of an inflexion in question. The array must stay in strictly ascending
    * order, otherwise the lookup in writeColorAt() will fail.
    */

    public void setInflexion(int position, int value)
    {
        /* Should really do some sanity checking here to make sure we don't break the above rule! */

        inflexions[position] = value;
    }

    @Override
    public int size()
    {
        return inflexions.length;
    }

    @Override
    public String toString()
    {
        return "ColorRampInt{" +
               "inflexions=" + Arrays.toString(inflexions) +
               '}';
    }
}
