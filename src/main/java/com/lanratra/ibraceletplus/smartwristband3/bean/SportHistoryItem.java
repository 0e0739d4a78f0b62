/*
 * Immutable after construction: every field comes from the constructor and only getters follow.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/**
 * One record of sport_history (or a day's sum of them). For sleep records (type 12) the step
 * field holds the sleep level. Calories are stored x1000.
 */
public class SportHistoryItem {

    private int type;
    private int step;
    private int distance;
    /**
     * In thousandths, so 12500 stands for 12.5.
     */
    private int calorie;
    private int heartrate;

    public SportHistoryItem(int type, int step, int distance, int calorie, int heartrate) {
        this.type = type;
        this.step = step;
        this.distance = distance;
        this.calorie = calorie;
        this.heartrate = heartrate;
    }

    public int getType() {
        return type;
    }

    /**
     * For type 12 this holds the sleep level, not a step count, so check getType before adding
     * steps together.
     */
    public int getStep() {
        return step;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getHeartrate() {
        return heartrate;
    }
}
