/*
 * Turns an axis's step settings into tick spacing. a reads the domain or range step mode and value
 * from plot and passes them to b, with the boundaries' width for DOMAIN or their height for RANGE;
 * for any other axis value the result stays null. b derives three numbers (step count, step size
 * in pixels and step length) and passes them in that order to the t constructor; an unmatched mode
 * yields zeros.
 */
package com.androidplot.xy;

import android.graphics.RectF;

/**
 * Utility methods for calculating tick intervals and tick values
 * derived from XYPlot axis settings.
 */
public class u {
    
    public static t a(o plot, k_2 xyAxis, RectF boundaries, Number min, Number max) {
        t stepParams = null;
        switch (xyAxis) {
            case DOMAIN:
                stepParams = b(plot.getDomainStepMode(), boundaries.width(), plot.getDomainStepValue(), min, max);
                break;
            case RANGE:
                stepParams = b(plot.getRangeStepMode(), boundaries.height(), plot.getRangeStepValue(), min, max);
                break;
        }
        return stepParams;
    }
    
    public static t b(v stepMode, float plotLength, double stepValue, Number min, Number max) {
        float stepCount;
        double stepLength;
        float valueAxisStepSizePixels;
        
        switch (stepMode) {
            case INCREMENT_BY_VAL:
                // valueAxisStepSize should be in terms of axis values; convert it to pixels:
                double pixelsPerXValue = e.b.f.f_2.c(min.doubleValue(), max.doubleValue(), plotLength);
                valueAxisStepSizePixels = (float) (stepValue / pixelsPerXValue);
                stepCount = plotLength / valueAxisStepSizePixels;
                stepLength = stepValue;
                break;
            case INCREMENT_BY_PIXELS:
                valueAxisStepSizePixels = new Double(stepValue).floatValue();
                // With a 600 px axis and a 150 px step, stepCount is 600 / 150 = 4.
                stepCount = plotLength / valueAxisStepSizePixels;
                double pixelsPerValue = e.b.f.f_2.c(min.doubleValue(), max.doubleValue(), plotLength);
                stepLength = pixelsPerValue * valueAxisStepSizePixels;
                break;
            case SUBDIVIDE:
                // Here stepValue is the count itself. With 5 over 400 px the pixel step is 400 / 4
                // = 100, because 5 ticks bound 4 gaps; a stepValue of 1 makes this float division
                // divide by zero.
                stepCount = new Double(stepValue).floatValue();
                valueAxisStepSizePixels = plotLength / (stepCount - 1);
                double pixelsPerXValue2 = e.b.f.f_2.c(min.doubleValue(), max.doubleValue(), plotLength);
                stepLength = pixelsPerXValue2 * valueAxisStepSizePixels;
                break;
            default:
                stepCount = 0;
                valueAxisStepSizePixels = 0;
                stepLength = 0.0d;
                break;
        }
        return (new t(stepCount, valueAxisStepSizePixels, stepLength));
    }
}
