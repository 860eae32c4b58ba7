package com.bluetooth.api;

import android.bluetooth.BluetoothClass;
import android.util.Log;

public class DeviceClassWrapper {
    private int serviceClasses;
    private int majorClass;
    private int minorClass;
    BluetoothClass bluetoothClass;

    /**
     * An instance built this way has no bluetoothClass. The minor and major getters need the
     * BluetoothClass constructor.
     */
    public DeviceClassWrapper(int num) {
        Log.e("DeviceClass", "record = " + num);
    }

    protected DeviceClassWrapper(BluetoothClass bluetoothClass) {
        this.bluetoothClass = bluetoothClass;
    }

    public int getServiceClasses() {
        Log.e("DeviceClass", "getServiceClasses");
        return serviceClasses;
    }

    /**
     * Returns 4 for the two codes marked as phone, 12 for the code marked as computer, and 4 for
     * every other code.
     */
    public int getMinorDeviceClass() {
        int minor = 0x00;

        Log.e("DeviceClass", "getMinorDeviceClass = "
                + bluetoothClass.getDeviceClass());

        if (bluetoothClass.getDeviceClass() == 0x0204
                || bluetoothClass.getDeviceClass() == 0x020c) {
            minor = 4;// 手机
            Log.e("DeviceClass", "getMinorDeviceClass return 4");
        } else if (bluetoothClass.getDeviceClass() == 0x010c) {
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
                + bluetoothClass.getMajorDeviceClass());
        return bluetoothClass.getMajorDeviceClass();
    }
}
