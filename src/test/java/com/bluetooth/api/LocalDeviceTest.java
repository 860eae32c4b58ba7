/*
 * Checks LocalDevice's properties, names and address against Robolectric's adapter shadow.
 * Requests that need the user, making the device discoverable or turning Bluetooth on, go through
 * Host, which answers each one with a preset result. The tests then read the started Intent back
 * from the activity shadow to see what was asked.
 */
package com.bluetooth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.c;
import org.meteoroid.core.h;
import org.meteoroid.core.l;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class LocalDeviceTest {
    /** The host's activity: the user answers each request, the host passes it on as message 47880. */
    public static class Host extends Activity {
        int answer;

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Calling super keeps the intent visible to shadowOf(host).getNextStartedActivity().
            super.startActivityForResult(intent, requestCode);
            Message msg = Message.obtain();
            msg.what = 47880;
            // The payload pairs the request code with the preset answer, so the answer can be
            // matched to the request that asked for it.
            msg.obj = new Object[] {new int[] {requestCode, answer}};
            // It is delivered from a separate thread, so the answer does not depend on this call
            // returning first.
            new Thread(() -> h.deliver(msg)).start();
        }
    }

    Host host;
    LocalDevice device = LocalDevice.getInstance();
    BluetoothAdapter bluetooth = LocalDevice.LocalDeviceImpl.bluetoothAdapter;
    ShadowBluetoothAdapter adapter = shadowOf(bluetooth);

    @Before
    public void setUp() {
        l.activity = host = Robolectric.buildActivity(Host.class).setup().get();
        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
    }

    @Test
    public void property() {
        assertEquals("7", LocalDevice.getProperty("bluetooth.connected.devices.max"));
    }

    @Test
    public void unknownPropertyIsEmpty() {
        // A property the class does not know gives the empty string, not null.
        assertEquals("", LocalDevice.getProperty("bluetooth.sd.trans.max"));
    }

    @Test
    public void friendlyNameFromHostElseAdapter() {
        MIDPDevice midp = new MIDPDevice();
        c.su = midp;
        bluetooth.setName("Pixel");
        assertEquals("Pixel", device.getFriendlyName());
        // Setting uv to Hero takes precedence over the adapter name Pixel.
        midp.uv = "Hero";
        assertEquals("Hero", device.getFriendlyName());
    }

    @Test
    public void address() {
        adapter.setAddress("00:11:22:AA:BB:CC");
        assertEquals("00:11:22:AA:BB:CC", device.getBluetoothAddress());
    }

    @Test
    public void discoverableRequestAccepted() {
        // The request asks for 180 seconds, and an answer of 180 grants it, so setDiscoverable
        // returns true.
        host.answer = 180;
        assertTrue(device.setDiscoverable(DiscoveryAgent.GIAC));
        Intent request = shadowOf(host).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertEquals(180, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void eachRequestWaitsForItsOwnAnswer() {
        host.answer = 180;
        assertTrue(device.setDiscoverable(DiscoveryAgent.GIAC));
        host.answer = 0;
        // A second request answered 0 returns false, so the earlier answer of 180 is not reused.
        assertFalse(device.setDiscoverable(DiscoveryAgent.GIAC));
    }

    @Test
    public void discoveryAgentAfterEnableRequest() {
        adapter.setEnabled(false);
        assertFalse(LocalDevice.isPowerOn());
        // Answering RESULT_OK to the ACTION_REQUEST_ENABLE intent lets getDiscoveryAgent return
        // the shared DiscoveryAgent.instance.
        host.answer = Activity.RESULT_OK;
        assertSame(DiscoveryAgent.instance, device.getDiscoveryAgent());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test(expected = NullPointerException.class)
    public void enableRequestRefused() {
        adapter.setEnabled(false);
        host.answer = Activity.RESULT_CANCELED;
        // With the request refused, the test expects getDiscoveryAgent to end in a
        // NullPointerException.
        device.getDiscoveryAgent();
    }

    @Test
    public void serviceRecord() {
        // Constructing a BluetoothUuid sets the static uuid the local record is built from, and
        // the record is then kept, so the second getRecord returns the same object until
        // updateRecord replaces it.
        new BluetoothUuid("1101", true);
        ServiceRecord record = device.getRecord(null);
        assertEquals("00001101-0000-1000-8000-00805f9b34fb", ((ServiceRecordImpl) record).uuid);
        assertSame(record, device.getRecord(null));
        ServiceRecord other = new ServiceRecordImpl("0");
        device.updateRecord(other);
        assertSame(other, device.getRecord(null));
    }
}
