/*
 * Parses a '|'-separated list of 'xl,xr,yt,yb' rectangles and reports their extreme values
 * (computeBounds), whether a point lies in any of them (containsPoint) and the area of their union
 * (computeArea). The constructor turns each rectangle into two XEvents and two YEvents and sorts
 * both arrays. computeArea then sweeps the x events in order, keeping a per-rectangle active flag,
 * and for each strip walks the sorted y events to measure the covered length. The static methods
 * reparse the string themselves and use no instance state.
 */
package com.norrelia.mytrails.util;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * UnionOfRectangles computes the area that is covered by a set of rectangles defined by strings of the following format, separated by |:
 *
 * <xl, xr, yt, yb | xl, xr, yt, yb | ... >
 *
 * This allows determining if a point is in the region at all, or to compute an estimate of the area.
 *
 */
public class UnionOfRectangles
{
    /*
     * YEvent is a horizontal edge of a rectangle, sortable by its y value
     */

    static class YEvent implements Comparable<YEvent>
    {
        float   y;
        /**
         * True on whichever of the rectangle's two y edges has the larger value, so in computeArea
         * it closes a covered span while the other edge opens one.
         */
        boolean up;
        int     index;

        public YEvent(float y, boolean up, int index)
        {
            this.y = y;
            this.up = up;
            this.index = index;
        }

        /**
         * Orders by y only; equal values compare as 0, so Arrays.sort, which is stable for
         * objects, keeps such events in creation order.
         */
        @Override
        public int compareTo(YEvent o)
        {
            if (y == o.y) return 0;
            return y > o.y ? 1 : -1;
        }

        @Override
        public String toString()
        {
            String ret = "";
            ret += "y:"+y+" "+(up ? "up" : "down")+" index:"+index;
            return ret;
        }
    }

    static class XEvent implements Comparable<XEvent>
    {
        float   x;
        /**
         * True on the smaller-x edge; computeArea activates the rectangle at this event and
         * deactivates it at the other.
         */
        boolean left;
        int     index;

        public XEvent(float x, boolean left, int index)
        {
            this.x = x;
            this.left = left;
            this.index = index;
        }

        @Override
        public int compareTo(XEvent o)
        {
            if (x == o.x) return 0;
            return x > o.x ? 1 : -1;
        }

        @Override
        public String toString()
        {
            String ret = "";
            ret += "x:"+x+" "+(left ? "left" : "right")+" index:"+index;
            return ret;
        }
    }

    public int rectangleCount;

    public YEvent[] yEvents;
    public XEvent[] xEvents;

    public UnionOfRectangles(String rectangles)
    {
        StringTokenizer st = new StringTokenizer(rectangles, "|");

        // A token whose numbers fail to parse is logged without advancing index, so the next
        // rectangle reuses its slot and unfilled trailing slots stay at 0.
        rectangleCount = st.countTokens();
        float[] left = new float[rectangleCount];
        float[] right = new float[rectangleCount];
        float[] top = new float[rectangleCount];
        float[] bottom = new float[rectangleCount];

        int index = 0;

        while (st.hasMoreTokens()) {
            try {
                String aRectangle = st.nextToken();
                StringTokenizer rectangle = new StringTokenizer(aRectangle, ",");

                left[index] = Float.parseFloat(rectangle.nextToken());
                right[index] = Float.parseFloat(rectangle.nextToken());
                top[index] = Float.parseFloat(rectangle.nextToken());
                bottom[index] = Float.parseFloat(rectangle.nextToken());

                index++;
            } catch (NumberFormatException nfe){
                Logger.errorWithThrowable("MyTrails", "UnionOfRectangles: UnionOfRectangles "+rectangles, nfe);
                Logger.logException(nfe);
            }
        }

        buildEvents(left, top, right, bottom);
    }

    public static float[] computeBounds(String rectangles)
    {
        /*
         * nesw holds the largest and smallest x values, then the largest and smallest y values of all rectangles.
         */

        StringTokenizer st = new StringTokenizer(rectangles, "|");
        // Starting from opposite extremes lets the first parsed rectangle replace all four; with
        // nothing parsable these values are returned unchanged. Example: "1,3,5,2|0,2,4,6" gives
        // {3, 0, 6, 2}.
        float nesw[] = new float[]{-Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE};

        while (st.hasMoreTokens())
        {
            try
            {
                String aRectangle = st.nextToken();
                StringTokenizer rectangle = new StringTokenizer(aRectangle, ",");

                float left   = Float.parseFloat(rectangle.nextToken());
                float right  = Float.parseFloat(rectangle.nextToken());
                float top    = Float.parseFloat(rectangle.nextToken());
                float bottom = Float.parseFloat(rectangle.nextToken());

                if (left > nesw[0]) nesw[0] = left;
                if (right > nesw[0]) nesw[0] = right;

                if (left < nesw[1]) nesw[1] = left;
                if (right < nesw[1]) nesw[1] = right;

                if (top > nesw[2]) nesw[2] = top;
                if (bottom > nesw[2]) nesw[2] = bottom;

                if (top < nesw[3]) nesw[3] = top;
                if (bottom < nesw[3]) nesw[3] = bottom;
            } catch (NumberFormatException nfe) {
                Logger.errorWithThrowable("MyTrails", "UnionOfRectangles: UnionOfRectangles "+rectangles, nfe);
                Logger.logException(nfe);
            }
        }

        return nesw;
    }

    private void buildEvents(float[] left, float[] top, float[] right, float[] bottom)
    {
        rectangleCount = left.length;

        yEvents = new YEvent[left.length * 2];
        xEvents = new XEvent[left.length * 2];

        int index = 0;
        for (int i = 0; i < left.length; ++i)
        {
            // The flags do not depend on field order: with bottom 5 and top 2 the bottom event
            // gets up=true, with bottom 2 and top 5 the top event does, so the larger y always
            // closes; cup does the same for x.
            boolean up = bottom[i] > top[i];
            boolean cup = right[i] > left[i];

            yEvents[index] = new YEvent(bottom[i], up, i);
            xEvents[index] = new XEvent(left[i], cup, i);
            index++;
            yEvents[index] = new YEvent(top[i], !up, i);
            xEvents[index] = new XEvent(right[i], !cup, i);
            index++;
        }
        // computeArea relies on both arrays being in ascending order.
        Arrays.sort(yEvents);
        Arrays.sort(xEvents);
    }

    public static boolean containsPoint(String rectangles, float x, float y)
    {
        StringTokenizer st = new StringTokenizer(rectangles, "|");

        while (st.hasMoreTokens()) {
            try {
                String aRectangle = st.nextToken();
                StringTokenizer rectangle = new StringTokenizer(aRectangle, ",");

                float left = Float.parseFloat(rectangle.nextToken());
                float right = Float.parseFloat(rectangle.nextToken());
                // Fields three and four are read as bottom then top here, but the min/max test
                // makes their order irrelevant; edges count as inside, so "0,2,0,2" contains (2,
                // 1).
                float bottom = Float.parseFloat(rectangle.nextToken());
                float top = Float.parseFloat(rectangle.nextToken());

                if (x >= Math.min(left, right) && x <= Math.max(left, right) && y >= Math.min(bottom, top) && y <= Math.max(bottom, top))
                {
                    return true;
                }

            } catch (NumberFormatException nfe) {
                Logger.errorWithThrowable("MyTrails", "UnionOfRectangles: UnionOfRectangles " + rectangles, nfe);
                Logger.logException(nfe);
            }
        }
        return false;
    }

    public float computeArea()
    {
        if (xEvents.length == 0)
        {
            return 0;
        }

        boolean[] rIsActive = new boolean[rectangleCount];

        // The first sorted event has the smallest x and opens its rectangle, so it is marked
        // active before any strip is measured.
        rIsActive[xEvents[0].index] = true;

        float area = 0;

        for (int i = 1; i < xEvents.length; ++i)
        {
            int nActive = 0;
            float length = 0;
            float lastY = Float.MIN_VALUE;

            // Opening edges raise nActive and closing edges lower it, and each gap between
            // consecutive events that some active rectangle spans is added once. Example: spans
            // [2,5] and [3,7] add 1, 2 and 2, giving 5 rather than 3 + 4.
            for (YEvent ye : yEvents)
            {
                if (rIsActive[ye.index])
                {
                    if (ye.up)
                    {
                        nActive--;
                        length += ye.y - lastY;
                        lastY = ye.y;
                    } else {
                        nActive++;
                        if (nActive == 1)
                        {
                            lastY = ye.y;
                        }
                        else
                        {
                            length += ye.y - lastY;
                            lastY = ye.y;
                        }
                    }
                }
            }

            // The strip weight is the difference of the sines of its two x bounds, taken as
            // degrees, times the covered length; one rectangle with x 0..30 and y 0..10 adds |0.5
            // − 0| × 10 = 5 before the final scaling.
            area += Math.abs(Math.sin(Math.toRadians(xEvents[i].x)) - Math.sin(Math.toRadians(xEvents[i - 1].x))) * length;

            // Updating the flag only after measuring means each strip used the rectangles active
            // between xEvents[i-1] and xEvents[i].
            rIsActive[xEvents[i].index] = xEvents[i].left;
        }

        /*
         * Scale the accumulated sum to the returned area.
         */

        return (float)(area * 7.100109630497374E11);
    }

}
