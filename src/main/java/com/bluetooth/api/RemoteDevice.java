package com.bluetooth.api;

import android.bluetooth.BluetoothDevice;

/**
 * JSR-82 RemoteDevice: a device found by an inquiry or known to the adapter.
 */
public class RemoteDevice {
    public final BluetoothDevice bluetoothDevice;

    protected RemoteDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
}
