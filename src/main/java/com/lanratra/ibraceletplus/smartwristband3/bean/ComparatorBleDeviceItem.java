/*
 * Sorts by RSSI alone, descending.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

import java.util.Comparator;

/** Orders scanned bands by signal, strongest (highest RSSI) first. */
public class ComparatorBleDeviceItem implements Comparator<BleDeviceItem> {

    @Override
    public int compare(BleDeviceItem item1, BleDeviceItem item2) {
        // Reverse order by subtraction: -40 against -70 gives -70 - (-40) = -30, so the -40 band
        // comes first.
        return item2.getRssi() - item1.getRssi();
    }
}
