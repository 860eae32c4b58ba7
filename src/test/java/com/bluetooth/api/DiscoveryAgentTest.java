/*
 * Drives DiscoveryAgent through Robolectric's Bluetooth shadows, using simulated ACTION_FOUND and
 * ACTION_DISCOVERY_FINISHED broadcasts for inquiries, the bonded-device list, two overlapping
 * service searches and cancelling. A Calls listener turns every callback into a line of text, so
 * each test compares the whole sequence of callbacks in one assertion.
 */
package com.bluetooth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.l;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryAgentTest {
    /**
     * The log is a concurrent list because the test waits for service-search callbacks with a
     * timeout, so they may arrive on another thread.
     */
    static class Calls implements DiscoveryListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        final CountDownLatch searched = new CountDownLatch(1);
        /** Holds each search's answer until the test has started both, so that both are pending at once. */
        final CountDownLatch bothAsked = new CountDownLatch(1);

        public void deviceDiscovered(RemoteDevice device, DeviceClassWrapper cod) {
            // A PHONE_SMART device logs major class 512, which is
            // BluetoothClass.Device.Major.PHONE (0x200).
            log.add("found " + device.bluetoothDevice.getAddress() + " " + cod.getMajorDeviceClass());
        }

        public void inquiryCompleted(int type) {
            log.add("inquiry " + type);
        }

        public void servicesDiscovered(int id, ServiceRecord[] records) {
            try {
                // Blocks until the test has started both searches, and carries on anyway after
                // five seconds.
                bothAsked.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ServiceRecordImpl r = (ServiceRecordImpl) records[0];
            log.add("services " + id + " " + r.device.getAddress() + " " + r.uuid);
        }

        public void serviceSearchCompleted(int id, int code) {
            log.add("search " + id + " " + code);
            searched.countDown();
        }
    }

    Calls calls = new Calls(), calls2 = new Calls();
    LocalDevice local = LocalDevice.getInstance();
    BluetoothAdapter adapter = LocalDevice.LocalDeviceImpl.bluetoothAdapter;
    BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    DiscoveryAgent agent;

    @Before
    public void setUp() {
        l.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter is enabled before the agent is fetched, because with the adapter off
        // getDiscoveryAgent first asks the user to switch it on.
        shadowOf(adapter).setEnabled(true);
        agent = local.getDiscoveryAgent();
        shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
    }

    /**
     * The phone is sent as EXTRA_DEVICE, and idling the main looper runs the registered receivers
     * before this returns, so the caller can assert at once.
     */
    void broadcast(String action) {
        l.activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inquiryReportsFoundDevicesAndCompletion() {
        assertTrue(agent.startInquiry(DiscoveryAgent.GIAC, calls));
        broadcast(BluetoothDevice.ACTION_FOUND);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // A device found after discovery has finished is not reported: the expected log has a
        // single found line, and inquiry 0 is INQUIRY_COMPLETED.
        broadcast(BluetoothDevice.ACTION_FOUND);
        assertEquals(List.of("found 00:11:22:33:44:55 512", "inquiry 0"), calls.log);
        assertTrue(agent.foundDevices.contains(phone));
    }

    @Test
    public void stopInquiry() {
        agent.startInquiry(DiscoveryAgent.GIAC, calls);
        assertTrue(agent.stopInquiry(calls));
        assertFalse(adapter.isDiscovering());
        // After stopInquiry, the finished broadcast is reported as INQUIRY_TERMINATED (5) instead
        // of completed.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertEquals(List.of("inquiry " + DiscoveryListener.INQUIRY_TERMINATED), calls.log);
    }

    @Test
    public void knownDevicesAreTheBondedOnes() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(phone));
        // PREKNOWN wraps the adapter's bonded devices and keeps the same BluetoothDevice objects.
        RemoteDevice[] known = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
        assertEquals(1, known.length);
        assertSame(phone, known[0].bluetoothDevice);
    }

    @Test
    public void searchesStartedTogetherEachReportTheirOwnRecordToTheirOwnListener() throws InterruptedException {
        // The short value 1101 is padded to 00001101 and joined to the base digits 0000 1000 8000
        // 00805F9B34FB, which UUID.toString prints in lowercase as the string checked below.
        BluetoothUuid[] uuids = {new BluetoothUuid("1101", true)};
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        int id = agent.searchServices(null, uuids, new RemoteDevice(phone), calls);
        int id2 = agent.searchServices(null, uuids, new RemoteDevice(other), calls2);
        // Each latch is released only after both searchServices calls have returned, so both
        // searches are pending at once and each listener must get its own device, UUID and
        // transaction id.
        calls.bothAsked.countDown();
        calls2.bothAsked.countDown();
        assertTrue(calls.searched.await(5, TimeUnit.SECONDS));
        assertTrue(calls2.searched.await(5, TimeUnit.SECONDS));
        String uuid = " 00001101-0000-1000-8000-00805f9b34fb";
        int done = DiscoveryListener.SERVICE_SEARCH_COMPLETED;
        assertEquals(List.of("services " + id + " 00:11:22:33:44:55" + uuid, "search " + id + " " + done), calls.log);
        assertEquals(List.of("services " + id2 + " 66:77:88:99:AA:BB" + uuid, "search " + id2 + " " + done), calls2.log);
    }

    @Test
    public void cancelSearchStopsDiscovery() {
        adapter.startDiscovery();
        // Cancelling a search also stops an adapter discovery that is running.
        assertTrue(agent.cancelSearch(0));
        assertFalse(adapter.isDiscovering());
    }
}
