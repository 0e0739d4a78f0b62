/*
 * Plain holder with public fields set by the constructor; both values are floats, so whole-number
 * readings are kept exactly.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/**
 * One health reading: heart rate (value = bpm, shrinkvalue = 0) or blood pressure (value =
 * systolic, shrinkvalue = diastolic), with its time "yyyy-MM-dd HH:mm:ss".
 */
public class HealthDataHistoryInfoItem {

    public float value;
    public float shrinkvalue;
    public String addDate;

    public HealthDataHistoryInfoItem(float value, float shrinkvalue, String addDate) {
        this.value = value;
        this.shrinkvalue = shrinkvalue;
        this.addDate = addDate;
    }
}
