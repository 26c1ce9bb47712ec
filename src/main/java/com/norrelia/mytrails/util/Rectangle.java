/*
 * Holds axis-aligned rectangles built from four floats and parses them from a delimited string.
 */
package com.norrelia.mytrails.util;

import com.norrelia.mytrails.model.BasicLocation;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Rectangle {
	public boolean visible;
	public BasicLocation topLeft;
	public BasicLocation bottomRight;
	public int color;

	public Rectangle(float left, float right, float top, float bottom, int color) {
		this.color = -65536;

		this.visible = true;

		// Orders the corners whatever the argument order: topLeft gets the larger of left/right
		// and the smaller of top/bottom; bottomRight gets the opposite. For left 2, right 5, top
		// 8, bottom 3, topLeft is (5, 3) and bottomRight is (2, 8).
		this.topLeft = new BasicLocation(left > right?left:right, top > bottom?bottom:top);
		this.bottomRight = new BasicLocation(left < right?left:right, top < bottom?bottom:top);

		this.color = color;
	}

	/**
	 * Input is "|"-separated groups of "left,right,top,bottom"; tokens after the fourth are
	 * ignored. A missing or malformed number is logged and ends parsing, returning only the
	 * rectangles parsed so far.
	 */
	public static ArrayList<Rectangle> parse(String input, int color, boolean visible) {
		ArrayList<Rectangle> rectangles = new ArrayList<Rectangle>();
		try {
			StringTokenizer tokenizer = new StringTokenizer(input, "|");
			
			while (tokenizer.hasMoreTokens()) {
				String rect = tokenizer.nextToken();
				StringTokenizer rectTokenizer = new StringTokenizer(rect, ",");
				
				float left = Float.parseFloat(rectTokenizer.nextToken());
				float right = Float.parseFloat(rectTokenizer.nextToken());
				float top = Float.parseFloat(rectTokenizer.nextToken());
				float bottom = Float.parseFloat(rectTokenizer.nextToken());
				
				Rectangle r = new Rectangle(left, right, top, bottom, color);
				r.visible = visible;
				rectangles.add(r);
			}
		}	catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "Rectangle: ", e);
		}
		return rectangles;
	}
}
