/*
 * Checks that DeviceClassWrapper splits a Bluetooth class of device into its major class, minor
 * class and service bits, whether it is built from an Android BluetoothClass or from a raw
 * integer.
 */
package com.bluetooth.api;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceClassWrapperTest {
    @Test
    public void foundPhoneClasses() {
        int services = BluetoothClass.Service.TELEPHONY | BluetoothClass.Service.OBJECT_TRANSFER;
        DeviceClassWrapper cod = new DeviceClassWrapper(new BluetoothClass(BluetoothClass.Device.PHONE_SMART | services));
        assertEquals(BluetoothClass.Device.Major.PHONE, cod.getMajorDeviceClass());
        assertEquals(4, cod.getMinorDeviceClass());
        assertEquals(services, cod.getServiceClasses());
    }

    @Test
    public void recordClasses() {
        // The raw value 0x5a020c is expected to come back as service bits 0x5a0000 and major class
        // 0x200, both unshifted, and minor class 0x0c.
        DeviceClassWrapper cod = new DeviceClassWrapper(0x5a020c);
        assertEquals(0x200, cod.getMajorDeviceClass());
        assertEquals(0x0c, cod.getMinorDeviceClass());
        assertEquals(0x5a0000, cod.getServiceClasses());
    }
}
