/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: a bound service that takes the LE scan results of a BleDevicesScanner and
 * hands each to its listener, with the device address as key. Needs a <service> entry in the
 * app's manifest.
 */
package com.amiccomupdator.Ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BleScanCallback extends Service implements BluetoothAdapter.LeScanCallback {

    public interface BleServiceListener {
        void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String key);
    }

    public class LocalBinder extends Binder {
        public BleScanCallback getService() {
            return BleScanCallback.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BleServiceListener serviceListener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setServiceListener(BleServiceListener listener) {
        serviceListener = listener;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BleServiceListener listener = serviceListener;
        if (listener != null) {
            listener.onLeScanListener(device, rssi, scanRecord, device.getAddress());
        }
    }
}
