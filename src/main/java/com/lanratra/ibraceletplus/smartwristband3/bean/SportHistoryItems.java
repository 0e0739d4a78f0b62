/*
 * Wraps one map of sport history records; the getter hands out the live map, so callers fill it
 * and read it in place.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

import java.util.HashMap;

/**
 * Sport history records keyed by their time ("yyyy-MM-dd HH:mm:ss"). A second record of another
 * type at the same time gets the key time + " " + type.
 */
public class SportHistoryItems {

    private final HashMap<String, SportHistoryItem> alHistoryItem = new HashMap<String, SportHistoryItem>();

    public HashMap<String, SportHistoryItem> getAlHistoryItem() {
        return alHistoryItem;
    }
}
