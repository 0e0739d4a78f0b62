/*
 * Stand-in for Google Play services' OnDataPointListener (com.google.android.gms), which needs
 * Google's own repository and a device with Play services: a plain stand-in that lets the app's
 * Google Fit upload run. A listener for live sensor points (none arrive here).
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;

public interface OnDataPointListener {
    void onDataPoint(DataPoint dataPoint);
}
