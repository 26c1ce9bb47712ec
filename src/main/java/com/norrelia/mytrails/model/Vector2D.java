/*
 * Mutable 2D float vector. The static methods write into a caller-supplied result rather than
 * allocating, so the result may be one of the inputs. normalize and scale call those static forms
 * with this as both input and result, and return this for chaining.
 */
package com.norrelia.mytrails.model;

public class Vector2D {
	
	public float x;
	public float y;
	
	public Vector2D() {
		x = 0f;
		y = 0f;
	}
	
	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	// STATIC METHODS
	
	public static void add(Vector2D v1, Vector2D v2, Vector2D result) {
		result.x = v1.x + v2.x;
		result.y = v1.y + v2.y;
	}
	
	/**
	 * Rotates a quarter turn counterclockwise, e.g. (3, 4) becomes (-4, 3). The value -input.y is
	 * saved first because writing result.y overwrites input.y when result is input.
	 */
	public static void perpendicular(Vector2D input, Vector2D result) {
		float temp = -input.y;
		result.y = input.x;
		result.x = temp;
	}
	
	/**
	 * Input must have non-zero length; for the zero vector the float divisions give NaN.
	 */
	public static void normalizeTo(Vector2D input, Vector2D result) {
		float magnitude = input.length();
		result.x = input.x / magnitude;
		result.y = input.y / magnitude;
	}

	/**
	 * Scales direction by point·direction / |direction|², e.g. point (2, 3) onto direction (4, 0)
	 * gives factor 8/16 = 0.5 and result (2, 0).
	 */
	public static void project(Vector2D point, Vector2D direction, Vector2D result) {
		float factor = point.dot(direction) / (direction.x * direction.x + direction.y * direction.y);
		result.x = direction.x * factor;
		result.y = direction.y * factor;
	}

	public static void scaleInto(float scale, Vector2D input, Vector2D result) {
		result.x = input.x * scale;
		result.y = input.y * scale;
	}

	public static void subtract(Vector2D v1, Vector2D v2, Vector2D result) {
		result.x = v1.x - v2.x;
		result.y = v1.y - v2.y;
	}

	// INSTANCE METHODS
	
	public float dot(Vector2D other) {
		return this.x * other.x + this.y * other.y; 
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	public Vector2D normalize() {
		Vector2D.normalizeTo(this, this);
		return this;
	}

	public Vector2D scale(float factor) {
		Vector2D.scaleInto(factor, this, this);
		return this;
	}
	
	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public void copyFrom(Vector2D other) {
		this.x = other.x;
		this.y = other.y;
	}
	
	public float lengthSquared() {
		return this.x * this.x + this.y * this.y;
	}

	@Override
	public String toString() {
		return "[" + x + ", " + y + "]";
	}
}
