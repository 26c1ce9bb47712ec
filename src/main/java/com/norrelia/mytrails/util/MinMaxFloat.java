package com.norrelia.mytrails.util;

/**
 * Represents a minimum (min) and maximum (max) value of floats, allowing the two
 * values to be passed around as a pair.
 */
public class MinMaxFloat {
    /**
     * Fields are public and mutable; nothing keeps min at or below max.
     */
    public float min;
    public float max;
}
