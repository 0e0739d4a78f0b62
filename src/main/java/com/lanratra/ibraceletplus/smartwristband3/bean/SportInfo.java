/*
 * Holds one sport type's row for today's calorie chart. The constructor sets every value once and
 * the getters only read them. The progress array is stored as passed, so the caller and the chart
 * share the same array.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/**
 * One row of today's calories by sport type: the type's icon, name and colour, its total, and
 * its 96 quarter-hour values (24 * 4) with the largest of them, for a bar chart.
 */
public class SportInfo {

    private int type;
    private int decimals;
    private int icon;
    private float total;
    /**
     * Expected to hold 96 entries; the constructor does not check the length.
     */
    private float[] progress;
    private String name;
    private int color;
    private String unit;
    /**
     * The chart scale is supplied by the caller; nothing here derives it from progress.
     */
    private float max;

    /** decimals: the decimal places the total is shown with. */
    public SportInfo(int type, int decimals, int icon, float total, float[] progress, String name, int color,
            String unit, float max) {
        this.type = type;
        this.decimals = decimals;
        this.icon = icon;
        this.total = total;
        this.progress = progress;
        this.name = name;
        this.color = color;
        this.unit = unit;
        this.max = max;
    }

    public int getType() {
        return type;
    }

    public int getDecimals() {
        return decimals;
    }

    public int getIcon() {
        return icon;
    }

    public float getTotal() {
        return total;
    }

    public float[] getProgress() {
        return progress;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public String getUnit() {
        return unit;
    }

    public float getMax() {
        return max;
    }
}
