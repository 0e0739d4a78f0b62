/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: scans for LE devices until stopped, restarting the scan every scan period so
 * that a device advertising again is reported again.
 */
package com.amiccomupdator.Ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

public class BleDevicesScanner {

    private final BluetoothAdapter adapter;
    private final BluetoothAdapter.LeScanCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long scanPeriod = 10000;
    private boolean scanning;

    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            if (!scanning) {
                return;
            }
            adapter.stopLeScan(callback);
            adapter.startLeScan(callback);
            handler.postDelayed(this, scanPeriod);
        }
    };

    public BleDevicesScanner(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public void start() {
        if (scanning || adapter == null) {
            return;
        }
        scanning = true;
        adapter.startLeScan(callback);
        handler.postDelayed(restart, scanPeriod);
    }

    public void stop() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(restart);
        adapter.stopLeScan(callback);
    }
}
