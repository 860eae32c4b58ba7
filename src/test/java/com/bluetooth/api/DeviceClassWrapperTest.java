package com.bluetooth.api;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceClassWrapperTest {
    @Test
    public void phoneClasses() {
        DeviceClassWrapper cod = new DeviceClassWrapper(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
        assertEquals(BluetoothClass.Device.Major.PHONE, cod.getMajorDeviceClass());
        assertEquals(4, cod.getMinorDeviceClass());
        assertEquals(0, cod.getServiceClasses());
    }
}
