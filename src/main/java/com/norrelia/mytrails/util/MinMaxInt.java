/*
 * Mutable holder for an int minimum, maximum and count; toString omits count.
 */
package com.norrelia.mytrails.util;

public class MinMaxInt {
    public int min;
    public int max;
    public int count;

    @Override
    public String toString() {
        return "MinMaxInt {min=" + min + ", max=" + max + '}';
    }
}
