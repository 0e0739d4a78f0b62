/*
 * Stand-in for Google Play services' HistoryApi (com.google.android.gms), which needs Google's own
 * repository and a device with Play services: a plain stand-in that lets the app's Google Fit
 * upload run. insertData keeps each data set a connected client sends, so that a test can read the
 * points; a client that is not connected gets SIGN_IN_REQUIRED, as from the real service.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;

import java.util.ArrayList;
import java.util.List;

public class HistoryApi {

    private final List<DataSet> inserted = new ArrayList<DataSet>();

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<Status>(new Status(Status.SIGN_IN_REQUIRED));
        }
        // The data set is kept in memory here rather than sent to Google Fit; the lock lets
        // insert, read and clear run on different threads.
        synchronized (inserted) {
            inserted.add(dataSet);
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    /** The data sets inserted so far, oldest first. */
    public List<DataSet> getInsertedDataSets() {
        synchronized (inserted) {
            return new ArrayList<DataSet>(inserted);
        }
    }

    public void clear() {
        synchronized (inserted) {
            inserted.clear();
        }
    }
}
