/*
 * Stand-in for Google Play services' Value (com.google.android.gms), which needs Google's own
 * repository and a device with Play services: a plain stand-in that lets the app's Google Fit
 * upload run. One field's value in a data point.
 */
package com.google.android.gms.fitness.data;

public final class Value {

    private final int format;
    private boolean set;
    private float value;

    Value(int format) {
        this.format = format;
    }

    public void setInt(int v) {
        if (format != Field.FORMAT_INT32) {
            throw new IllegalStateException("Value is not in int format");
        }
        value = v;
        set = true;
    }

    public void setFloat(float v) {
        if (format != Field.FORMAT_FLOAT) {
            throw new IllegalStateException("Value is not in float format");
        }
        value = v;
        set = true;
    }

    /**
     * No format check here, unlike the real asInt; ints are kept as a float, so beyond 16777216
     * they can come back changed.
     */
    public int asInt() {
        return (int) value;
    }

    public float asFloat() {
        return value;
    }

    public boolean isSet() {
        return set;
    }
}
