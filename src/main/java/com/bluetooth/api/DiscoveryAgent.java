/*
 * Runs device inquiry and service search for callers through DiscoveryListener callbacks.
 * startInquiry starts the adapter's discovery and registers two broadcast receivers. foundReceiver
 * reports each found device to the stored listener, and finishedReceiver reports completion and
 * unregisters both. searchServices queues a ServerEntry and returns its transaction id at once. It
 * then reports, on a new thread, a single record built from the device and BluetoothUuid.uuid.
 * retrieveDevices answers from the adapter's bonded devices.
 */
package com.bluetooth.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class DiscoveryAgent {
    public static final int GIAC = 0x9e8b33;
    public static final int LIAC = 0x9e8b00;
    /**
     * LocalDeviceImpl.setDiscoverable treats this value as the request to be hidden.
     */
    public static final int NOT_DISCOVERABLE = 0x0;
    public static final int CACHED = 0x0;
    public static final int PREKNOWN = 0x1;

    /**
     * The agent LocalDeviceImpl.getDiscoveryAgent hands out.
     */
    public static final DiscoveryAgent instance = new DiscoveryAgent();

    /**
     * Static, and every searchServices call overwrites it. Only searchThread reports to it; each
     * search started by searchServices reports to its own listener.
     */
    protected static DiscoveryListener discoveryListener;
    public UUID serviceUuid;
    /**
     * This class only appends smart phones found during an inquiry.
     */
    public Vector<BluetoothDevice> foundDevices;
    /**
     * Set by startInquiry and read by both receivers, so they need startInquiry to have run first.
     */
    DiscoveryListener listener;
    int accessCode;
    /**
     * startInquiry sets it to whether discovery started and stopInquiry clears it;
     * finishedReceiver reports completion only while it is true.
     */
    boolean started = false;

    protected final BroadcastReceiver foundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 开始搜索后，系统每搜索到一个设备会发送一个广播，广播的action就是BluetoothDevice.ACTION_FOUND
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d("DiscoveryAgent","发现设备");
                // 获得BluetoothDevice对象
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // 获得BluetoothDevice对应的RemoteDevice对象
                RemoteDevice remoteDevice = new RemoteDevice(
                        device);

                DeviceClassWrapper deviceClass = new DeviceClassWrapper(device
                        .getBluetoothClass());
                Log.d("DiscoveryAgent", "name = " + device.getName());
                Log.d("DiscoveryAgent", "add = " + device.getAddress());
                // Only devices whose major class is phone and whose class is smart phone are kept.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE &&
                        device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART) {//过滤智能手机设备
                    Log.d("DiscoveryAgent", "这是一个android手机设备.添加到vector");
                    foundDevices.add(device);
                }
                // Every found device is reported, kept or not.
                listener.deviceDiscovered(remoteDevice, deviceClass);

            }
        }
    };
    /**
     * Reports INQUIRY_COMPLETED, unless stopInquiry has already reported the end, and
     * unregisters both receivers, so each startInquiry registers them again.
     */
    protected final BroadcastReceiver finishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {//搜索结束
                if (started)
                    listener.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
                org.meteoroid.core.l.getActivity().unregisterReceiver(foundReceiver);
                org.meteoroid.core.l.getActivity().unregisterReceiver(finishedReceiver);
                Log.d("DiscoveryAgent", "设备搜索结束");
            }
        }
    };

    /**
     * Pairs a device with the transaction id searchServices returned for it.
     */
    protected class ServerEntry {
        int transId;
        RemoteDevice device;
    }

    /**
     * Counts up from 0, one id per searchServices call.
     */
    int nextTransId = 0;
    /**
     * searchServices adds each entry and its thread removes it after completion; searchThread
     * walks whatever is present.
     */
    Vector<ServerEntry> pendingServers = new Vector<ServerEntry>();

    /**
     * For each pending server, reports one record built from BluetoothUuid.uuid and then signals
     * completion with SERVICE_SEARCH_COMPLETED.
     */
    public Thread searchThread = new Thread() {
        public void run() {
            Log.d("DISCOVERYAGENT", "start");
            for (int i = 0; i < pendingServers.size(); i++) {
                // Do the services search and signal the result to the
                // client.

                try {
                    BluetoothDevice serverDevice = pendingServers.get(i).device.bluetoothDevice;
                    Log.d("DiscoveryAgent", "server name = " + serverDevice.getName());
                    ServiceRecordImpl[] records = new ServiceRecordImpl[1];
                    records[0] = new ServiceRecordImpl(serverDevice, BluetoothUuid.uuid.toString());

                    discoveryListener.servicesDiscovered(pendingServers.get(i).transId, records);
                } catch (Exception e) {
                    Log.d("DISCOVERYAGENT", "搜索服务器error = ", e);
                }


                // Completion is reported with the same transId even when building the record
                // failed.
                discoveryListener
                        .serviceSearchCompleted(pendingServers.get(i).transId, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
            }
            Log.d("DiscoveryAgent", "搜索服务完成");
        };
    };


    public DiscoveryAgent() {
        foundDevices = new Vector<>();
    }

    /**
     * CACHED and PREKNOWN give the same answer: every bonded device wrapped in iteration order, or
     * an empty array when there are none.
     */
    public RemoteDevice[] retrieveDevices(int option) {
        Log.d("DiscoveryAgent", "retrieveDevices");
        // 获得已配对的蓝牙设备集合
        Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter()
                .getBondedDevices();
        // 构建RemoteDevice[]对象
        RemoteDevice[] result = new RemoteDevice[devices.size()];

        // 从已经配对的设备中寻找匹配结果
        int i = 0;
        for (BluetoothDevice device : devices) {
            result[i]= new RemoteDevice(device);
            i++;
        }
        Log.d("DiscoveryAgent", "devicies.size = " + result.length);
        return result;
    }

    /**
     * Cancels the adapter's device discovery whatever searchId is, and returns what
     * cancelDiscovery returns; it does not stop a service-search thread.
     */
    public boolean cancelSearch(int searchId) {
        if (LocalDevice.instance.bluetoothAdapter.cancelDiscovery()) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized int searchServices(int[] attrSet,
                                           BluetoothUuid[] serviceClass, RemoteDevice device,
                                           DiscoveryListener listener) {

        Log.d("DiscoveryAgent", "开始搜索服务器");
        // Filled only by the first call that names one: it takes the last non-null uuid of that
        // call's serviceClass array.
        if (serviceUuid == null) {
            for (int i = 0; i < serviceClass.length; i++) {
                if (serviceClass[i].uuid != null) {
                    serviceUuid = serviceClass[i].uuid;
                }
            }
        }

        ServerEntry server = new ServerEntry();
        server.transId = nextTransId++;
        server.device = device;
        // The static field is overwritten on each call, so searchThread reports to the latest
        // listener.
        discoveryListener = listener;

        // pendingServers is a Vector, so adds and removes from several threads are each
        // synchronized.
        pendingServers.add(server);
        // Logs nextTransId after the increment, so the first call logs 1 for server.transId 0.
        Log.d("DiscoveryAgent", "add server = " + nextTransId);

        // Each call starts its own thread that serves the entry just added and removes it after
        // completion.
        new Thread() {
            public void run() {
                Log.d("DISCOVERYAGENT", "start");
                try {
                    // server and listener are this call's values, so concurrent searches report to
                    // their own listeners.
                    BluetoothDevice serverDevice = server.device.bluetoothDevice;
                    Log.d("DiscoveryAgent", "server name = " + serverDevice.getName());
                    ServiceRecordImpl[] records = new ServiceRecordImpl[1];
                    records[0] = new ServiceRecordImpl(serverDevice, BluetoothUuid.uuid.toString());

                    listener.servicesDiscovered(server.transId, records);
                } catch (Exception e) {
                    Log.d("DISCOVERYAGENT", "搜索服务器error = ", e);
                }


                // SERVICE_SEARCH_COMPLETED is sent even when building the record failed.
                listener
                        .serviceSearchCompleted(server.transId, DiscoveryListener.SERVICE_SEARCH_COMPLETED);

                // The entry leaves pendingServers only after both callbacks have run.
                pendingServers.remove(server);

                Log.d("DiscoveryAgent", "搜索服务完成");
            }

            ;
        }.start();
        // Returned after the thread has started, so callbacks can arrive before the caller stores
        // this id.
        return server.transId;
    }

    /**
     * Returns null whatever the arguments.
     */
    public String selectService(UUID serviceId, int security,
                                boolean master) {
        Log.d("DiscoveryAgent", "!!!!!!!!!!!!!!!!!!!!!!!1selectService");
        return null;
    }

    public boolean startInquiry(int accessCode, DiscoveryListener listener) {
        // Stored before discovery starts, since the receivers read this field.
        this.listener = listener;
        this.accessCode = accessCode;// 没有用到该字段
        Log.d("DiscoveryAgent", "开始搜索设备");

        // Discovery runs asynchronously; results arrive later as broadcasts.
        started = LocalDevice.instance.bluetoothAdapter.startDiscovery();
        // Without a discovery no finished broadcast would unregister the receivers.
        if (!started)
            return false;

        // 注册处理对应action的广播接收器
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered only after discovery has started.
        org.meteoroid.core.l.getActivity().registerReceiver(foundReceiver, foundFilter);

        IntentFilter finishedFilter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        org.meteoroid.core.l.getActivity().registerReceiver(finishedReceiver, finishedFilter);

        return started;
    }

    public boolean stopInquiry(DiscoveryListener listener) {
        // INQUIRY_TERMINATED is reported before cancelling and whatever the cancel returns. The
        // receivers stay registered until the finished broadcast arrives, which then reports
        // nothing more.
        started = false;
        // Reports to the listener passed in, which can differ from the one startInquiry stored.
        listener.inquiryCompleted(DiscoveryListener.INQUIRY_TERMINATED);
        return LocalDevice.instance.bluetoothAdapter.cancelDiscovery();
    }
}
