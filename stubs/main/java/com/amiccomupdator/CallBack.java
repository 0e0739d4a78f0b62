/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: the answer to a descriptor read or write that BleManager started;
 * ret is 0 on success, else the GATT status.
 */
package com.amiccomupdator;

import android.bluetooth.BluetoothGattDescriptor;

public interface CallBack {
    void callBack(BluetoothGattDescriptor descriptor, int ret);
}
