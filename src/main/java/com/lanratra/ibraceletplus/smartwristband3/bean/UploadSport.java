/*
 * Carries one sport_history row to be uploaded. The eight-argument constructor builds it in full,
 * the getters read it, and with no setters a record never changes after construction. The empty
 * constructor leaves every number 0 and adddate null.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** A sport_history record not yet uploaded (to the member server or to Google Fit). */
public class UploadSport {

    private int id;
    private String adddate;
    /**
     * In seconds, not milliseconds: multiply by 1000 before building a java.util.Date from it.
     */
    private long timestamp;
    private int step;
    private int calorie;
    private int heartrate;
    private int distance;
    /**
     * The row's sport type code; elsewhere 0 is the step type and 12 the sleep type.
     */
    private int type;

    public UploadSport() {
    }

    public UploadSport(int id, String adddate, long timestamp, int step, int calorie, int heartrate,
            int distance, int type) {
        this.id = id;
        this.adddate = adddate;
        this.timestamp = timestamp;
        this.step = step;
        this.calorie = calorie;
        this.heartrate = heartrate;
        this.distance = distance;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    /** The record's time as "yyyy-MM-dd HH:mm". */
    public String getAdddate() {
        return adddate;
    }

    /** Seconds since 1970. */
    public long getTimestamp() {
        return timestamp;
    }

    public int getStep() {
        return step;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getHeartrate() {
        return heartrate;
    }

    public int getDistance() {
        return distance;
    }

    public int getType() {
        return type;
    }
}
