/*
 * Public fields and no constructor, so each value stays 0 until a caller assigns it.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** Highest and lowest systolic (value) and diastolic (shrinkvalue) readings of a period; 0 when none. */
public class BloodPressureItem {

    public int valueMax;
    public int valueMin;
    public int shrinkvalueMax;
    public int shrinkvalueMin;
}
