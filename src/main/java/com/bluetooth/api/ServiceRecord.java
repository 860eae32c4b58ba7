package com.bluetooth.api;

/**
 * JSR-82 ServiceRecord: a service of a device, as LocalDevice.getRecord hands it out and
 * DiscoveryListener.servicesDiscovered reports it.
 */
public interface ServiceRecord {
}
