/*
 * Holds a band's name, address, nickname and signal strength; only the name and rssi have setters,
 * so only those two can change after construction.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** A band: as stored when bound, or as seen by a scan (with its signal strength). */
public class BleDeviceItem {

    private String bleDeviceName;
    private String bleDeviceAddress;
    private String nickname;
    /**
     * Signal strength as the scan reports it; ComparatorBleDeviceItem puts higher values first.
     */
    private int rssi;

    /** description and deviceType (always "" and "power watch" here) are not kept: nothing reads them. */
    public BleDeviceItem(String bleDeviceName, String bleDeviceAddress, String nickname, String description,
            int rssi, String deviceType) {
        this.bleDeviceName = bleDeviceName;
        this.bleDeviceAddress = bleDeviceAddress;
        this.nickname = nickname;
        this.rssi = rssi;
    }

    public String getBleDeviceName() {
        return bleDeviceName;
    }

    public void setBleDeviceName(String bleDeviceName) {
        this.bleDeviceName = bleDeviceName;
    }

    /** "AA:BB:CC:DD:EE:FF", or null when no band is bound. */
    public String getBleDeviceAddress() {
        return bleDeviceAddress;
    }

    public String getNickname() {
        return nickname;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
