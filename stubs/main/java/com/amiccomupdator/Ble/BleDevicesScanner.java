/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: scans for LE devices until stopped, restarting the scan every scan period so
 * that a device advertising again is reported again. It scans through the adapter's
 * BluetoothLeScanner and hands each result to the LeScanCallback, as BluetoothAdapter.startLeScan
 * does.
 */
package com.amiccomupdator.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

public class BleDevicesScanner {

    private final BluetoothAdapter adapter;
    private final BluetoothAdapter.LeScanCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long scanPeriod = 10000;
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanning) {
                callback.onLeScan(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        }
    };

    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            if (!scanning) {
                return;
            }
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
            adapter.getBluetoothLeScanner().startScan(scanCallback);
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
        if (scanning || adapter == null || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        scanning = true;
        handler.postDelayed(restart, scanPeriod);
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    public void stop() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(restart);
        adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }
}
