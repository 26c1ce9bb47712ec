/*
 * Maps a float value onto a color ramp: ascending inflexion values paired with red, green and blue
 * channels at the same index. applyColorAt interpolates linearly between the two surrounding stops
 * and writes an opaque color to a TrackRender. getPositions and getColors serve the same stops as
 * normalized gradient data through the Ramp interface.
 */
package com.norrelia.mytrails.util;

import android.graphics.Color;

import com.norrelia.mytrails.TrackRender;

import java.util.Arrays;

public class ColorRampFloat implements Ramp {
	public float[] inflexions;

	int[] reds, greens, blues;

	public ColorRampFloat(float[] inflexions, int[] reds, int[] greens, int[] blues) {
		this.inflexions = inflexions;

		this.reds = reds;
		this.greens = greens;
		this.blues = blues;
	}

	@Override
	public float[] getPositions() {
		float max = inflexions[(inflexions.length - 1)];
		// Rescales the stops into 0..1: for inflexions {10, 20, 30}, coeff is 0.05 and offset is
		// -0.5, giving positions 0, 0.5 and 1.
		float coeff = 1.0F / (max - inflexions[0]);
		float offset = -inflexions[0] * coeff;
		float[] results = new float[inflexions.length];
		for (int i = 0; i < inflexions.length; i++) {
			results[i] = (offset + inflexions[i] * coeff);
		}
		return results;
	}

	@Override
	public int[] getColors() {
		int[] results = new int[inflexions.length];
		for (int i = 0; i < inflexions.length; i++) {
			results[i] = Color.rgb(this.reds[i], this.greens[i], this.blues[i]);
		}

		return results;
	}

	public float getInflexion(int i) {
		return this.inflexions[i];
	}

	public void applyColorAt(TrackRender trackRender, float value) {
		// Values below the first stop, NaN and either infinity all take the first color; values at
		// or above the last stop take the last color after the loop.
		if ((value < inflexions[0]) || (Float.isNaN(value)) || (Float.isInfinite(value))) {
			trackRender.putColor(
					(byte) (reds[0] & 0xFF),
					(byte) (greens[0] & 0xFF),
					(byte) (blues[0] & 0xFF),
					(byte) -1);
			return;
		}

		int i = inflexions.length - 1;
		for (int j = 1; j <= i; j++) {
			if (value < inflexions[j]) {
				int k = j - 1;
				// The loop needs ascending inflexions. For stops 10 and 20 and value 15, coeff is
				// 0.5, so each channel is halfway between the two stop colors.
				float coeff = (value - (float)inflexions[k]) / ((float)inflexions[j] - (float)inflexions[k]);
				float invcoeff = 1.0F - coeff;
				trackRender.putColor(
						(byte) ((int) (coeff * reds[j] + invcoeff * reds[k]) & 0xFF),
						(byte) ((int) (coeff * greens[j] + invcoeff * greens[k]) & 0xFF),
						(byte) ((int) (coeff * blues[j] + invcoeff * blues[k]) & 0xFF),
						(byte) -1);
				return;
			}
		}
		trackRender.putColor(
				(byte) (reds[i] & 0xFF),
				(byte) (greens[i] & 0xFF),
				(byte) (blues[i] & 0xFF),
				(byte) -1);
	}

	@Override
	public int size() {
		return inflexions.length;
	}

	@Override
	public String toString() {
		return "ColorRampFloat{inflexions=" + Arrays.toString(inflexions) + '}';
	}
}
