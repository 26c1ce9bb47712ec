/*
 * Gradient contract: normalized stop positions, matching colors, and stop count.
 */
package com.norrelia.mytrails.util;

public interface Ramp {
	public float[] getPositions();

	public int[] getColors();
	
	public int size();
}
