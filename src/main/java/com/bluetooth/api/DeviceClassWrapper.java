package com.bluetooth.api;

import android.bluetooth.BluetoothClass;
import android.util.Log;

public class DeviceClassWrapper {
    private int serviceClasses;
    private int majorClass;
    private int minorClass;
    BluetoothClass bluetoothClass;

    /**
     * An instance built this way has no bluetoothClass: its getters answer from the record's
     * service, major and minor bits.
     */
    public DeviceClassWrapper(int record) {
        Log.e("DeviceClass", "record = " + record);
        serviceClasses = record & 0xFFE000;
        majorClass = record & 0x1F00;
        minorClass = record & 0xFC;
    }

    protected DeviceClassWrapper(BluetoothClass bluetoothClass) {
        this.bluetoothClass = bluetoothClass;
        majorClass = bluetoothClass.getMajorDeviceClass();
        // The service classes are bits 13 to 23 of the class.
        for (int service = 0x2000; service <= 0x800000; service <<= 1) {
            if (bluetoothClass.hasService(service)) {
                serviceClasses |= service;
            }
        }
    }

    public int getServiceClasses() {
        Log.e("DeviceClass", "getServiceClasses");
        return serviceClasses;
    }

    /**
     * For a BluetoothClass, returns 4 for PHONE_CELLULAR and PHONE_SMART, 12 for COMPUTER_LAPTOP,
     * and 4 for every other code.
     */
    public int getMinorDeviceClass() {
        if (bluetoothClass == null) {
            return minorClass;
        }
        int minor = 0x00;

        Log.e("DeviceClass", "getMinorDeviceClass = "
                + bluetoothClass.getDeviceClass());

        if (bluetoothClass.getDeviceClass() == BluetoothClass.Device.PHONE_CELLULAR
                || bluetoothClass.getDeviceClass() == BluetoothClass.Device.PHONE_SMART) {
            minor = 4;// 手机
            Log.e("DeviceClass", "getMinorDeviceClass return 4");
        } else if (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP) {
            minor = 12;// 电脑
        } else {
            minor = 4;
            Log.e("DeviceClass", "getMinorDeviceClass 不是已知类型,实际类型是"
                    + bluetoothClass.getDeviceClass());
        }

        return minor;
    }

    /**
     * Passes the Android major class through unchanged.
     */
    public int getMajorDeviceClass() {
        Log.e("DeviceClass", "getMajorDeviceClass = "
                + majorClass);
        return majorClass;
    }
}
