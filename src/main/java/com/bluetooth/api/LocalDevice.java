/*
 * Exposes the local Bluetooth adapter through LocalDevice, whose instance methods forward to the
 * single LocalDeviceImpl created in the static initializer. LocalDeviceImpl looks up the adapter
 * on construction and handles request results in consume by setting two flags. setDiscoverable and
 * getDiscoveryAgent start a system request activity and spin on those flags, so consume has to run
 * on another thread while they wait.
 */
package com.bluetooth.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import javax.microedition.io.Connection;

import org.meteoroid.plugin.device.MIDPDevice;

public class LocalDevice {
    /**
     * Request codes passed to startActivityForResult and matched again in consume.
     */
    private static final int REQUEST_DISCOVERABLE = 1;
    private static final int REQUEST_ENABLE = 2;

    private int discoverableMode;
    private DeviceClassWrapper deviceClass;
    String address;
    /**
     * Built when LocalDevice is initialized; its constructor looks up the adapter and may spin
     * until that is done.
     */
    public static final LocalDeviceImpl instance = new LocalDeviceImpl();

    /**
     * Always returns the static LocalDeviceImpl.
     */
    public static LocalDevice getInstance() {
        synchronized (instance) {
            Log.e("LocalDevice","获取本地蓝牙");
                return instance;
        }
    }

    /**
     * Whether the adapter is enabled.
     */
    public static boolean isPowerOn() {
        Log.e("LocalDevice","isPowerOn");
        // Throws NullPointerException if no adapter was found, since bluetoothAdapter is then
        // null.
        return LocalDeviceImpl.bluetoothAdapter.isEnabled();
    }

    /**
     * Only bluetooth.connected.devices.max is answered, with "7"; any other name gets an empty
     * string.
     */
    public static String getProperty(String propertyName) {

        String result = "";// 属性对应的值
        if (propertyName.equals("bluetooth.connected.devices.max")) {
            result = "7";
        } else {
            Log.e("LocalDevice","getProperty   = " + propertyName);
        }
        return result;
    }


    public static class LocalDeviceImpl extends LocalDevice implements org.meteoroid.core.h.a_2 {

        public static final int MSG_MYLOCALDEVICE_GETDEVICE = 0xfe01;

        /**
         * Static and shared by every LocalDevice; set by initAdapter, either directly or from the
         * posted Runnable.
         */
        public static volatile BluetoothAdapter bluetoothAdapter = null;
        /** Set once the lookup posted by initAdapter has run, whatever it found. */
        static volatile boolean adapterLookedUp;
        /**
         * Created lazily by getRecord and replaced by updateRecord.
         */
        ServiceRecordImpl serviceRecord;

        /**
         * Set from consume() and polled by busy loops. Both are cleared before each request, so
         * each wait ends with the answer to its own request.
         */
        volatile boolean requestAccepted = false;
        volatile boolean requestDenied = false;

        public LocalDeviceImpl() {
            org.meteoroid.core.h.a(this);
            org.meteoroid.core.h.e(MSG_MYLOCALDEVICE_GETDEVICE, "MSG_MYLOCALDEVICE_GETDEVICE");
            initAdapter();
        }

        @Override
        public boolean setDiscoverable(int option) {
            Log.e("LocalDevice","SetDiscoverable");
            boolean success = true;

            // Android offers no request to hide the device: NOT_DISCOVERABLE succeeds only if it is hidden.
            if (option == DiscoveryAgent.NOT_DISCOVERABLE)
                return bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
            // When the device is already discoverable, any option other than NOT_DISCOVERABLE
            // succeeds without a request, GIAC and LIAC alike.
            if (bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                Log.e("LocalDevice","getScanMode");
            } else {
                Log.e("LocalDevice","NOT getScanMode");
                // 系统本地设备为不可见时，通过以下Intent发起使本地设备可见的请求
                Intent discoverableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                // 180秒内本地设备均可被发现
                discoverableIntent
                        .putExtra(
                                BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                                180);
                // 使用Activity类的startActivityForResult(Intent intent, int
                // requestCode)方法启动Intent
                requestAccepted = requestDenied = false;
                // The request asks for 180 seconds; the loop below ends only when consume sees its
                // result.
                org.meteoroid.core.l.getActivity()
                        .startActivityForResult(discoverableIntent,
                                REQUEST_DISCOVERABLE);

                // 等待consume()收到请求结果
                while (requestAccepted == false && requestDenied == false)
                    ;
                // True when the user granted it, false when it was cancelled.
                success = requestAccepted;
                Log.e("LocalDevice","设置可查找 180秒");
            }

            return success;
        }

        @Override
        public ServiceRecord getRecord(Connection ref) {
             Log.e("LOcalDevice","getRecord");
            // The first call fixes the record; later calls return it whatever ref is.
            if (serviceRecord == null) {
                // Falls back to a fixed UUID string when BluetoothUuid.uuid is null.
                if (BluetoothUuid.uuid != null) {
                    serviceRecord = new ServiceRecordImpl(
                            BluetoothUuid.uuid.toString());
                }else {
                    serviceRecord = new ServiceRecordImpl(
                            "11111111-2222-3333-4444-555555555555");
                }

            }
            return serviceRecord;
        }

        @Override
        public void updateRecord(ServiceRecord serviceRecord) {
            // The cast requires a ServiceRecordImpl; any other ServiceRecord throws
            // ClassCastException.
            this.serviceRecord = (ServiceRecordImpl) serviceRecord;
        }

        @Override
        public DiscoveryAgent getDiscoveryAgent() {
            DiscoveryAgent agent = null;
            // When Bluetooth is off the user is asked to turn it on, and a refusal throws
            // NullPointerException instead of returning.
            if (!bluetoothAdapter.isEnabled()) {
                // 系统本地蓝牙为不可用时，通过以下Intent发起使本地设备可用的请求
                Intent enableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                requestAccepted = requestDenied = false;
                org.meteoroid.core.l.getActivity().startActivityForResult(enableIntent,
                        REQUEST_ENABLE);

                // 等待consume()收到请求结果
                while (requestAccepted == false && requestDenied == false)
                    ;
                if (requestAccepted)
                    agent = DiscoveryAgent.instance;
                else
                    throw new NullPointerException();
            } else
                agent = DiscoveryAgent.instance;

            return agent;
        }

        /**
         * On a RuntimeException, the lookup is retried in a Runnable posted to l.getHandler().
         * This thread then spins until that Runnable has run.
         */
        public void initAdapter() {
        try{
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }catch (RuntimeException e){
            org.meteoroid.core.l.getHandler().post(new Runnable() {
                // Runs the same lookup again and marks it done even if the adapter is still null.
                public void run() {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLookedUp = true;
                }
            });
            // adapterLookedUp is volatile, so this spin sees the Runnable's write; the adapter may
            // still be null afterwards.
            while (!adapterLookedUp)
                ;

        } catch (Exception e){
            e.printStackTrace();
            Log.e("LOcalDevice","setDevice ERROR");
        }

    }

        @Override
        public boolean consume(Message msg) {
            switch (msg.what) {

                // msg.obj is an Object[] whose first element is int[]{requestCode, resultCode}.
                // For enabling, only RESULT_OK counts as accepted. For discoverability, any
                // other result, which is the granted duration, counts as accepted and RESULT_CANCELED
                // as refusal.
                case 47880: {
                    // The casts assume that exact shape; a message with this id and another
                    // payload throws ClassCastException.
                    Object[] arrays = (Object[]) msg.obj;
                    int[] codes = (int[]) arrays[0];

                    int requestCode = codes[0];
                    int resultCode = codes[1];

                    // Results for other request codes change neither flag.
                    if (requestCode == REQUEST_ENABLE) {
                        if (resultCode == Activity.RESULT_OK)
                            requestAccepted = true;
                        else
                            requestDenied = true;
                    } else if (requestCode == REQUEST_DISCOVERABLE) {
                        if (resultCode == Activity.RESULT_CANCELED)
                            requestDenied = true;
                        else
                            requestAccepted = true;
                    }

                }

            }
            // Every message returns false, handled or not.
            return false;
        }
    }

    /**
     * instance overrides this, so the call runs LocalDeviceImpl's version rather than recursing.
     */
    public boolean setDiscoverable(int mode) {
        Log.e("LocalDevice","setDiscoverable" + instance);
           return instance.setDiscoverable(mode);
    }

    /**
     * As with setDiscoverable, getRecord, updateRecord and getDiscoveryAgent reach the overrides
     * in LocalDeviceImpl.
     */
    public ServiceRecord getRecord(Connection ref) {
        return instance.getRecord(ref);
    }

    public void updateRecord(ServiceRecord serviceRecord) {
        Log.e("LocalDevice","updateRecord");
        instance.updateRecord(serviceRecord);
    }

    public DiscoveryAgent getDiscoveryAgent() {
        return instance.getDiscoveryAgent();
    }

    public String getFriendlyName() {
        String friendlyName;
                    if (((MIDPDevice) org.meteoroid.core.c.su).uv != "") {
                        friendlyName = ((MIDPDevice) org.meteoroid.core.c.su).uv;
                    } else {
                        friendlyName = instance.bluetoothAdapter.getName();
                    }
                    return friendlyName;
    }

    public DeviceClassWrapper getDeviceClass() {
        return deviceClass;
    }

    /**
     * Returns DiscoveryAgent.GIAC whatever mode is set.
     */
    public int getGiac() {
        return DiscoveryAgent.GIAC;
    }

    public String getBluetoothAddress() {
        try{
            address =  instance.bluetoothAdapter.getAddress();
        }catch (RuntimeException e){
            // Unlike initAdapter, this does not wait. The call returns the address held before,
            // which is null if it was never set, and the posted lookup updates it for a later
            // call.
            org.meteoroid.core.l.getHandler().post(new Runnable() {
                public void run() {
                    address =  instance.bluetoothAdapter.getAddress();
                }
            });

        } catch (Exception e){
            e.printStackTrace();
            Log.e("LOcalDevice","setDevice ERROR");
        }
        return address;
    }

}
