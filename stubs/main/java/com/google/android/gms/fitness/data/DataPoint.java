/*
 * Stand-in for Google Play services' DataPoint (com.google.android.gms), which needs Google's own
 * repository and a device with Play services: a plain stand-in that lets the app's Google Fit
 * upload run. A reading: a time or time interval and the values of its data type's fields.
 */
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataSource dataSource;
    private final Map<Field, Value> values = new LinkedHashMap<Field, Value>();
    private long startNanos;
    private long endNanos;

    /**
     * Package-private here, so points come only from DataSet.createDataPoint; the real class also
     * offers a public DataPoint.create.
     */
    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        for (Field field : dataSource.getDataType().getFields()) {
            values.put(field, new Value(field.getFormat()));
        }
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /** The value of a field of this point's data type; another field is refused, as by the real API. */
    public Value getValue(Field field) {
        Value value = values.get(field);
        if (value == null) {
            throw new IllegalArgumentException(field.getName() + " not a field of " + getDataType().getName());
        }
        return value;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        endNanos = unit.toNanos(timestamp);
        startNanos = 0;
        return this;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        startNanos = unit.toNanos(startTime);
        endNanos = unit.toNanos(endTime);
        return this;
    }

    public long getTimestamp(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }
}
