package com.bluetooth.api;

/**
 * JSR-82 DiscoveryListener: told of the devices an inquiry finds and the services a search finds.
 */
public interface DiscoveryListener {
    public static final int INQUIRY_COMPLETED = 0x00;
    public static final int INQUIRY_TERMINATED = 0x05;
    public static final int SERVICE_SEARCH_COMPLETED = 0x01;

    public abstract void deviceDiscovered(RemoteDevice btDevice, DeviceClassWrapper cod);

    public abstract void inquiryCompleted(int discType);

    public abstract void servicesDiscovered(int transID, ServiceRecord[] servRecord);

    public abstract void serviceSearchCompleted(int transID, int respCode);
}
