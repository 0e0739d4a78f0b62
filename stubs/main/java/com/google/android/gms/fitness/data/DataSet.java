/*
 * Stand-in for Google Play services' DataSet (com.google.android.gms), which needs Google's own
 * repository and a device with Play services: a plain stand-in that lets the app's Google Fit
 * upload run. The points of one data source, as inserted into the history.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {

    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        if (dataSource == null) {
            throw new IllegalArgumentException("DataSource should be specified");
        }
        return new DataSet(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource);
    }

    /** Adds a point of this set's source; one with no time is refused, as by the real API. */
    public void add(DataPoint dataPoint) {
        // Sources are compared by identity here, so the point needs this set's own DataSource
        // object; the real class compares stream identifiers.
        if (dataPoint.getDataSource() != dataSource) {
            throw new IllegalArgumentException("Conflicting data sources found");
        }
        if (dataPoint.getEndTime(java.util.concurrent.TimeUnit.NANOSECONDS) <= 0) {
            throw new IllegalArgumentException("Data point does not have the timestamp set");
        }
        dataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }
}
