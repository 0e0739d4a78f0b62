/*
 * getAllItems returns the live HashMap itself, so callers add and clear entries directly, and a
 * band put under an existing id replaces the one there.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

import java.util.HashMap;
import java.util.Map;

/** The bound bands, by their row id. */
public class BleDeviceItems {

    private final Map<Integer, BleDeviceItem> allItems = new HashMap<Integer, BleDeviceItem>();

    public Map<Integer, BleDeviceItem> getAllItems() {
        return allItems;
    }
}
