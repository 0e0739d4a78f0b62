/*
 * Immutable once built: the constructor sets every field and only getters follow.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** One weight entry of the trend graph: row id, value in kg, start time ("yyyy-MM-dd HH:mm:ss") and dot colour. */
public class Bar {

    private int id;
    private float value;
    private String startTime;
    private int color;

    public Bar(int id, float value, String startTime, int color) {
        this.id = id;
        this.value = value;
        this.startTime = startTime;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public float getValue() {
        return value;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "Bar{id=" + id + ", value=" + value + ", startTime=" + startTime + "}";
    }
}
