/*
 * A plain result holder with public fields, filled by the query and read directly by the caller.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** Average, minimum and maximum of a period's readings; all 0 when there are none. */
public class heartMaxMinItem {

    public int average;
    public int max;
    public int min;
}
