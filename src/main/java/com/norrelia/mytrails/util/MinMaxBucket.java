package com.norrelia.mytrails.util;

import java.util.Arrays;

/**
 * Keeps the highest and the lowest values added, each in a sorted array of a fixed capacity.
 */
public class MinMaxBucket {

    /**
     * Once full, both arrays are ascending: maxValues[0] is the lowest retained high value, and
     * minValues[capacity - 1] is the highest retained low value.
     */
    float[] minValues;
    float[] maxValues;
    /**
     * Counts every accepted value and keeps growing past capacity. Below capacity the bucket is
     * still filling and unsorted.
     */
    int size;
    int capacity;
    public int nextPosition;

    public MinMaxBucket(int capacity) {
        setCapacity(capacity);
    }

    public void add(float value) {
        // NaN and infinities are dropped so the sorted order stays meaningful.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return;
        }
        if (size < capacity) {
            // fill up bucket
            minValues[size] = value;
            maxValues[size] = value;

            size++;
            if (size == capacity) {
                // if full, sort so that we can then easily insert/replace into the array
                Arrays.sort(maxValues);
                Arrays.sort(minValues);
            }
            return;
        }
        // A value not above maxValues[0] cannot enter the retained highs.
        if (value > maxValues[0]) {
            // it's possible that the value is large enough for the max values.
            for (int i = 1; i <= capacity; i ++) {
                if ((i < capacity && value > maxValues[i]) || (i != capacity && !(value < maxValues[i]))) {
                    continue;
                }
                if (i > 1) {
                    // move the lowest value down, leaving a blank space where we want to insert
                    // the new max (ie. before the highest value in array is filled in)
                    System.arraycopy(maxValues, 1, maxValues, 0, i - 1);
                }
                maxValues[i - 1] = value;
                break;
            }
        }
        if (value < minValues[capacity - 1]) {
            // it's possible that the value is small enough for the minimum values
            for (int i = capacity - 2; i >= -1; i --) {
                if ((i > -1 && value < minValues[i]) || (i != -1 && !(value > minValues[i]))) {
                    continue;
                }
                if (i < capacity - 2) {
                    // move the higher values up, leaving a blank space where we want to insert
                    // the new min
                    System.arraycopy(minValues, i + 1, minValues, i + 2, capacity - i - 2);
                }
                minValues[i + 1] = value;
                break;
            }
        }

        size ++;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Returns the capacity-th highest value added: capacity 3 with inputs 1 to 10 gives 8.
     */
    public float getMax() {
        if (size < capacity) {
            // in case it hasn't been sorted yet
            Arrays.sort(maxValues, 0, size);
        }
        return maxValues[0];
    }

    /**
     * Likewise returns the capacity-th lowest: 3 for the same inputs.
     */
    public float getMin() {
        if (size < capacity) {
            // in case it hasn't been sorted yet
            Arrays.sort(minValues, 0, size);
        }
        return minValues[Math.min(size, capacity) - 1];
    }

    /**
     * Values below 1 become 1, and all stored values are discarded.
     */
    public void setCapacity(int capacity) {
        if (capacity < 1) {
            capacity = 1;
        }
        this.minValues = new float[capacity];
        this.maxValues = new float[capacity];
        this.capacity = capacity;
        this.size = 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MinMaxBucket");
        sb.append("{size=").append(size);
        sb.append(", capacity=").append(capacity);
        sb.append(", nextPosition=").append(nextPosition);
        sb.append(", max=").append(maxValues == null ? "null" : "");
        for (int i = 0; maxValues != null && i < maxValues.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(maxValues[i]);
        }
        sb.append(", min=").append(minValues != null ? "" : "null");
        for (int i = 0; minValues != null && i < minValues.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(minValues[i]);
        }
        sb.append('}');
        return sb.toString();
    }
}
