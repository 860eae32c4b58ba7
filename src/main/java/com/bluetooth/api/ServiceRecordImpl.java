package com.bluetooth.api;

import android.bluetooth.BluetoothDevice;

/**
 * A service record: the service's UUID and the device that offers it (null for the local device).
 */
public class ServiceRecordImpl implements ServiceRecord {
    final BluetoothDevice device;
    final String uuid;

    public ServiceRecordImpl(String uuid) {
        this(null, uuid);
    }

    public ServiceRecordImpl(BluetoothDevice device, String uuid) {
        this.device = device;
        this.uuid = uuid;
    }
}
