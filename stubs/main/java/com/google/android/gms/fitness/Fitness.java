/*
 * Stand-in for Google Play services' Fitness (com.google.android.gms), which needs Google's own
 * repository and a device with Play services: a plain stand-in that lets the app's Google Fit
 * upload run. The APIs the client can be built with, and the history API that takes the data sets.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {

    public static final Api SENSORS_API = new Api("Fitness.SENSORS_API");
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final Api RECORDING_API = new Api("Fitness.RECORDING_API");

    /**
     * One shared instance here, so inserts from every client gather in one list.
     */
    public static final HistoryApi HistoryApi = new HistoryApi();
}
