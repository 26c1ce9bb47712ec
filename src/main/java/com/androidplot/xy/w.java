/*
 * Its protected constructor passes null for all three superclass arguments.
 */
package com.androidplot.xy;

public class w extends i_2<e.b.e.r> {

	protected w() {
		super(null, null, null);
	}
}
