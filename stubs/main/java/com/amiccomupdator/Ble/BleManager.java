/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: one GATT connection to the band over Android's BLE API. It discovers the
 * services once connected, writes characteristics, reads descriptors and turns on notifications
 * or indications, and reports descriptor reads and writes to the CallBack given for them.
 */
package com.amiccomupdator.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.amiccomupdator.CallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleManager {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;
    private CallBack descriptorCallBack;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            answer(descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            answer(descriptor, status);
        }
    };

    private void answer(BluetoothGattDescriptor descriptor, int status) {
        CallBack callBack = descriptorCallBack;
        descriptorCallBack = null;
        if (callBack != null) {
            callBack.callBack(descriptor, status == BluetoothGatt.GATT_SUCCESS ? 0 : status);
        }
    }

    public void connect(Context context, String address) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null || address == null) {
            return;
        }
        if (gatt != null) {
            gatt.close();
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        return gatt == null ? null : gatt.getService(uuid);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices();
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt != null && characteristic != null && gatt.writeCharacteristic(characteristic);
    }

    public void readDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack) {
        if (gatt == null || descriptor == null) {
            callBack.callBack(descriptor, BluetoothGatt.GATT_FAILURE);
            return;
        }
        descriptorCallBack = callBack;
        if (!gatt.readDescriptor(descriptor)) {
            answer(descriptor, BluetoothGatt.GATT_FAILURE);
        }
    }

    public void indicateCharacteristic(BluetoothGattCharacteristic characteristic) {
        enable(characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, null);
    }

    public void notifyCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, CallBack callBack) {
        enable(characteristic, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, callBack);
    }

    private void enable(BluetoothGattCharacteristic characteristic, byte[] value, CallBack callBack) {
        BluetoothGattDescriptor config = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (gatt == null || config == null) {
            if (callBack != null) {
                callBack.callBack(config, BluetoothGatt.GATT_FAILURE);
            }
            return;
        }
        gatt.setCharacteristicNotification(characteristic, value != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        config.setValue(value);
        descriptorCallBack = callBack;
        if (!gatt.writeDescriptor(config)) {
            answer(config, BluetoothGatt.GATT_FAILURE);
        }
    }
}
