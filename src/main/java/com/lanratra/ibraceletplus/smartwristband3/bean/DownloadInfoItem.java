/*
 * Immutable holder whose id and two keys are set once by the constructor, with only getters
 * afterwards.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** A history download task: server sync keys from currentkey up to targetkey. */
public class DownloadInfoItem {

    private int id;
    private int currentkey;
    private int targetkey;

    public DownloadInfoItem(int id, int currentkey, int targetkey) {
        this.id = id;
        this.currentkey = currentkey;
        this.targetkey = targetkey;
    }

    public int getId() {
        return id;
    }

    public int getCurrentkey() {
        return currentkey;
    }

    public int getTargetkey() {
        return targetkey;
    }
}
