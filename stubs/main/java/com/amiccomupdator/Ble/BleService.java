/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: the updater's link to the band, reached through its BleManager.
 */
package com.amiccomupdator.Ble;

public class BleService {

    private final BleManager bleManager = new BleManager();

    public BleManager getBleManager() {
        return bleManager;
    }
}
